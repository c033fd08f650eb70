package ru.tordevik.app.data

/**
 * One chat turn; fromUser is sent as "from_user" in the assistant history.
 */
data class ChatMessage(
    val fromUser: Boolean,
    val text: String,
    val createdAt: Long,
    /** Cited notes for an assistant answer — empty by default. */
    val sources: List<ChatSource> = emptyList(),
)
