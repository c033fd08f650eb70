package ru.tordevik.app.data

/**
 * Состояние фрагмента.
 */
enum class FragmentState {
    /** Идёт расшифровка. */
    TRANSCRIBING,

    /** Обработка. */
    PROCESSING,

    /** Ожидание. */
    WAITING,

    /** Готов. */
    DONE,
}
