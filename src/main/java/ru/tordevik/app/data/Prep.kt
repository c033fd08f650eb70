/*
 * Lists the kinds of note preparation, each with an api code and a display label. of maps a code
 * back to its entry.
 */
package ru.tordevik.app.data

/** Свод подготовки заметки. */
enum class Prep(val api: String, val label: String) {
    CALL("call", "Созвон"),
    OUTING("outing", "Выезд, встреча"),
    TRAVEL("travel", "Поездка"),
    TIMED_TASK("timed_task", "Задача ко времени"),
    DEADLINE("deadline", "Дедлайн");

    companion object {
        /**
         * Returns null when the code is null or unknown.
         */
        fun of(api: String?) = entries.firstOrNull { it.api == api }
    }
}
