/*
 * Draws one cell of a staggered grid. invoke reads the note at the index from items and hands
 * NoteCard that note, callbacks that capture it, and its related count.
 */
package ru.tordevik.app.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.tordevik.app.data.Note

internal class NotesMasonryNestedItemContent(
    private val items: List<Note>,
    private val showCategory: Boolean,
    private val onOpen: (Note) -> Unit,
    private val onDelete: (Note) -> Unit,
    private val onTogglePin: (Note) -> Unit,
    private val relatedCounts: Map<Long, Int>
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // An index outside items raises IndexOutOfBoundsException.
        val note = items[index]
        // animateItem is reached through with(scope) because it belongs to the grid item scope,
        // and ids missing from relatedCounts count as 0.
        NoteCard(
            note = note,
            showCategory = showCategory,
            onOpen = { onOpen(note) },
            onDelete = { onDelete(note) },
            onTogglePin = { onTogglePin(note) },
            relatedCount = relatedCounts[note.id] ?: 0,
            modifier = with(scope) { Modifier.animateItem() }
        )
    }
}
