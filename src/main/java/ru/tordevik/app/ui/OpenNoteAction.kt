/*
 * Runs the given onOpen callback with the note bound at construction.
 */
package ru.tordevik.app.ui

import ru.tordevik.app.data.Note

internal class OpenNoteAction(
    private val onOpen: (Note) -> Unit,
    private val note: Note,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(note)
    }
}
