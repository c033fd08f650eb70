package ru.tordevik.app.data

/**
 * ИИ для режимов заметок. Реализация выбирается в [current].
 */
interface VoiceAi {
    /** Обработать сырую диктовку [verbatim] с учётом [format]. */
    suspend fun process(verbatim: String, format: FragmentFormat): String

    /** Умная вставка диктовки [verbatim] в текст [body]. */
    suspend fun smartInsert(body: String, verbatim: String): SmartInsert?

    companion object {
        /**
         * Volatile so a replacement assigned on one thread is seen by callers on other threads.
         */
        @Volatile var current: VoiceAi = LocalVoiceAi
    }
}
