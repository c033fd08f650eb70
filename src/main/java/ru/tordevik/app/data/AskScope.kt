package ru.tordevik.app.data

/**
 * An AI question bound to one source note. `similar` asks about the note's
 * neighbors; `history` is the conversation so far.
 */
data class AskScope(
    val noteUuid: String,
    val similar: Boolean,
    val history: List<ChatMessage>,
)
