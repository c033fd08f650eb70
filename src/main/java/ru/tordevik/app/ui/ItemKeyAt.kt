package ru.tordevik.app.ui

import ru.tordevik.app.data.Note

class ItemKeyAt(
    private val key: Function1<Note, Any>,
    private val items: List<Note>,
) : Function1<Int, Any> {
    /**
     * Maps a position to its note's key; position must index items.
     */
    override fun invoke(position: Int): Any = key(items[position])
}
