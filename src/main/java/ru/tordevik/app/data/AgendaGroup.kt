package ru.tordevik.app.data

/** Groups produced by [Agenda.grouped], in display order; empty ones are dropped there. */
enum class AgendaGroup(val title: String) {
    /**
     * Declaration order is the display order of Agenda.grouped.
     */
    OVERDUE("Просрочено"),
    TODAY("Сегодня"),
    TOMORROW("Завтра"),
    THIS_WEEK("На этой неделе"),
    LATER("Позже"),
    NO_DATE("Без срока"),
    FINISHED("Завершённые"),
}
