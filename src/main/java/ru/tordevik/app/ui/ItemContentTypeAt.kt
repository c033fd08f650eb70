package ru.tordevik.app.ui

import ru.tordevik.app.data.Note

class ItemContentTypeAt(
    private val contentType: Function1<Note, Any?>,
    private val items: List<Note>,
) : Function1<Int, Any?> {
    /**
     * Maps a position to its note's content type; p1 must index items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
