/*
 * Lazy-list item content that draws the message at an index as a Bubble.
 */
package ru.tordevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.tordevik.app.data.ChatMessage
import ru.tordevik.app.data.ChatSource

class ChatItemContent(
    private val items: List<ChatMessage>,
    private val openSource: (ChatSource) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; openSource is passed through unchanged.
        Bubble(items[index], openSource)
    }
}
