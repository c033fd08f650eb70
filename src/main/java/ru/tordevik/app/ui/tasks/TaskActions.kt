/*
 * Applies row actions to an agenda item through NotesStore, which covers marking it done and
 * accepting a suggested due date.
 */
package ru.tordevik.app.ui.tasks

import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.AgendaItem
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore

/** Три жеста строки в одном месте. */
class TaskActions(val open: (Note) -> Unit) {
    fun setDone(
        item: AgendaItem,
        done: Boolean,
    ) {
        // The analytics event is sent before the store write and is tagged with the source
        // "tasks".
        Analytics.taskToggled(item.note, done, "tasks")
        // When a sub-item is present, only that sub-item is toggled; otherwise the note's own done
        // flag is replaced.
        if (item.item != null) {
            NotesStore.setItemDone(item.note.id, item.item.id, done)
        } else {
            NotesStore.update(item.note.id) { n -> n.copy(done = done) }
        }
    }

    fun acceptSuggestion(item: AgendaItem) {
        if (item.item != null) {
            NotesStore.updateItem(item.note.id, item.item.id) { i -> i.copy(suggested = false) }
        } else {
            // Accepting moves suggestedDueAt into dueAt and clears the suggestion. When there is
            // no suggestion, nothing is written.
            item.note.suggestedDueAt?.let { due ->
                NotesStore.update(item.note.id) { n -> n.copy(dueAt = due, suggestedDueAt = null) }
            }
        }
    }
}
