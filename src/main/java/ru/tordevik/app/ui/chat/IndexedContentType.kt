package ru.tordevik.app.ui.chat

import ru.tordevik.app.data.ChatMessage

/**
 * Reading items still throws for an index outside the list.
 */
class IndexedContentType(private val items: List<ChatMessage>) : (Int) -> Any? {
    // Тип содержимого не задан: элемент только читается, результат всегда null.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
