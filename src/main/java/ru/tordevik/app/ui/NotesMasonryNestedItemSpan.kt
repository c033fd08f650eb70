/*
 * Turns a grid index into the span that the span function returns for the note there, and a bad
 * index throws.
 */
package ru.tordevik.app.ui

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import ru.tordevik.app.data.Note

internal class NotesMasonryNestedItemSpan(
    private val span: (Note) -> StaggeredGridItemSpan,
    private val items: List<Note>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
