/*
 * Names where a recording is saved: a new note or an existing note.
 */
package ru.tordevik.app.ui.voice

/**
 * Куда сохранить запись.
 */
sealed interface RecordTarget {
    data class NewNote(val folder: String?) : RecordTarget
    data class Existing(val noteId: Long) : RecordTarget
}
