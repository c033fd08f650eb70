/*
 * Draws one row of a lazy list of notes as a card inside a swipeable row. Content looks the note
 * up by index in items. The end swipe hands the note to onDelete. The start swipe and the checkbox
 * both store a copy whose done flag is flipped. Tapping the card passes the note to onOpen.
 */
package ru.tordevik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.theme.Ds

class TaskListItem(
    private val items: List<Note>,
    private val onDelete: (Note) -> Unit,
    private val onOpen: (Note) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be a valid position in items.
        val note = items[index]
        SwipeableRow(
            key = note.id,
            contentFingerprint = note.updatedAt,
            endAction = { onDelete(note) },
            // Swiping toggles the task's done state.
            startAction = { NotesStore.update(note.copy(done = !note.done)) },
            startIcon = "✅",
            startColor = Ds.colors.accent.copy(alpha = 0.18f),
        ) {
            // A new OpenNoteAction is built on each composition and bound to this row's note.
            LegacyCard(modifier = Modifier.fillMaxWidth().clickable(onClick = OpenNoteAction(onOpen, note))) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The checked value is ignored; the current state is flipped instead.
                    Checkbox(checked = note.done, onCheckedChange = { NotesStore.update(note.copy(done = !note.done)) })
                    Spacer(Modifier.width(4.dp))
                    // weight(1f) gives the note content the width left after the checkbox and
                    // spacer.
                    NoteContent(note, Modifier.weight(1f).padding(top = 8.dp), note.done, false)
                }
            }
        }
    }
}
