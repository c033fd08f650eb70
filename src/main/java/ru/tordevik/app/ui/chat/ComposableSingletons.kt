package ru.tordevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * One shared lambda that shows Thinking as a list item.
 */
object ComposableSingletons {
  // Элемент списка с индикатором Thinking.
  @get:JvmName("getLambda\$1478486878\$app")
  val thinkingItem: @Composable LazyItemScope.() -> Unit = {
    Thinking()
  }
}
