package ru.tordevik.app.data

/** Ветка чата: общая или своя под конкретную заметку. */
sealed interface ChatThread {
    val key: String

    /** Общая ветка. */
    data object General : ChatThread {
        override val key = "general"
    }

    /** Ветка одной заметки. */
    data class OfNote(val noteId: Long) : ChatThread {
        /**
         * Decimal digits, possibly with a minus sign, so this never equals "general".
         */
        override val key = noteId.toString()
    }
}
