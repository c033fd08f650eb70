package ru.tordevik.app.ui

import ru.tordevik.app.data.Note

/**
 * Two matches or two misses compare equal. An empty query matches every title.
 */
internal class NotesMasonrySearchComparator(private val query: String) : Comparator<Note> {
    // Descending order: notes whose title contains the query come first.
    override fun compare(a: Note, b: Note): Int =
        compareValues(b.title.contains(query, ignoreCase = true), a.title.contains(query, ignoreCase = true))
}
