/*
 * Sorts notes for the board and renders them as a lazy staggered grid of stickers. boardOrder puts
 * pinned notes first and then orders by newest updatedAt, while noteBoard shows notes in the order
 * it is given. Toggling done or a checklist line logs an analytics event and then writes straight
 * to NotesStore. Opening, moving, pinning and deleting are handed to the shared NoteActions.
 */
package ru.tordevik.app.ui.home

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.items
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.design.NoteSticker

/** Канвас: закреплённые первыми, дальше новизна. */
fun boardOrder(notes: List<Note>): List<Note> =
    notes.sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.updatedAt })

/** Сетка-канвас заметок: каждый стикер рисуется в [NoteSticker]. */
internal fun LazyStaggeredGridScope.noteBoard(
    notes: List<Note>,
    actions: NoteActions,
) {
    // Items are keyed by note id, so each sticker keeps its identity when notes reorder, and ids
    // must be unique because the grid rejects duplicate keys.
    items(notes, key = { it.id }) { note ->
        NoteSticker(
            note = note,
            onOpen = { actions.open(note) },
            onToggleDone = {
                Analytics.taskToggled(note, done = !note.done, from = "board")
                NotesStore.update(note.id) { it.copy(done = !it.done) }
            },
            onToggleCheck = { line ->
                Analytics.track("checklist_check", "from" to "board")
                NotesStore.update(note.id) {
                    // The new body comes from the note passed into the update lambda rather than
                    // the captured one, so the toggle applies to the text NotesStore holds at that
                    // moment.
                    it.copy(body = NoteFormat.toggleCheck(it.body, line))
                }
            },
            onMoveToFolder = { actions.moveToFolder(note) },
            onTogglePin = { actions.togglePin(note) },
            onDelete = { actions.delete(note) },
        )
    }
}
