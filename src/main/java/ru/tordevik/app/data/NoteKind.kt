package ru.tordevik.app.data

/** The shape of a note's body. */
enum class NoteKind {
    /** Plain text. */
    TEXT,

    /** A voice note. */
    VOICE,
}
