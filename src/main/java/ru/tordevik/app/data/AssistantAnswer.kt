package ru.tordevik.app.data

/** An AI reply: the answer text and the notes it was grounded in. */
data class AssistantAnswer(val text: String, val sources: List<ChatSource>)
