package ru.tordevik.app.data

/**
 * Формат фрагмента. [PARAGRAPH], [TASKS] и [QUOTE] носят те же подписи, что [THESES],
 * и сводятся к нему через [choice].
 */
enum class FragmentFormat(val title: String, val hint: String) {
    THESES("Конспект", "Те же слова, разложенные для чтения"),

    /**
     * Shows the THESES labels, and choice maps it to THESES.
     */
    PARAGRAPH("Конспект", "Те же слова, разложенные для чтения"),

    TASKS("Конспект", "Те же слова, разложенные для чтения"),

    QUOTE("Конспект", "Те же слова, разложенные для чтения"),

    VERBATIM("Дословно", "Как сказал, без обработки");

    /** Вариант, к которому сводится формат: [VERBATIM] или [THESES]. */
    val choice: FragmentFormat get() = if (this == VERBATIM) VERBATIM else THESES

    /**
     * MENU holds exactly the two values choice can return, so every format maps to a menu item.
     */
    companion object {
        /** Форматы, показываемые в меню. */
        val MENU = listOf(THESES, VERBATIM)
    }
}
