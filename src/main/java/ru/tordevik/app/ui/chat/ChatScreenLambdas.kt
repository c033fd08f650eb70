/*
 * Holds one shared lazy-list item lambda that shows the Thinking indicator, created once with the
 * object.
 */
package ru.tordevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ChatScreenLambdas {
  // Элемент списка с индикатором Thinking.
  val thinkingItem: @Composable LazyItemScope.() -> Unit = {
    Thinking()
  }
}
