package ru.tordevik.app.ui

import ru.tordevik.app.data.Note

internal class NotesMasonryNestedItemType(
    private val items: List<Note>
) : (Int) -> Any? {
    // Items share no content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, as the key and span lookups do.
        items[index]
        return null
    }
}
