/*
 * Immutable pairing of a note category with an optional dueAt value, null by default.
 */
package ru.tordevik.app.ui.note

import ru.tordevik.app.data.NoteCategory

data class NotePreset(
    val category: NoteCategory,
    val dueAt: Long? = null,
)
