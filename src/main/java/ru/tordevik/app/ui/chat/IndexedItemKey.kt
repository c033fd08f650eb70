/*
 * Turns an index into a key by calling key with the index and that message.
 */
package ru.tordevik.app.ui.chat

import ru.tordevik.app.data.ChatMessage

class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
