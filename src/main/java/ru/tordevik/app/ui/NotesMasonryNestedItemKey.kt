/*
 * Turns a grid index into the key that the key function gives the note there.
 */
package ru.tordevik.app.ui

import ru.tordevik.app.data.Note

internal class NotesMasonryNestedItemKey(
    private val key: (Note) -> String,
    private val items: List<Note>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
