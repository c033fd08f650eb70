package ru.tordevik.app.ui

import ru.tordevik.app.data.Note

class ItemContentTypeAt(
    private val contentType: Function1<Note, Any?>,
    private val items: List<Note>,
) : Function1<Int, Any?> {
    /**
     * Maps a position to its note's content type; position must index items.
     */
    override fun invoke(position: Int): Any? = contentType(items[position])
}
