package ru.tordevik.app.data

/** One note an assistant answer cited. */
data class ChatSource(
    val noteUuid: String,
    val title: String,
    val snippet: String,
)
