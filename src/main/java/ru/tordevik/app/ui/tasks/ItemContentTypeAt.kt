/*
 * Maps a list index to a content type by applying the supplied function to the item at that index.
 */
package ru.tordevik.app.ui.tasks

private class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
