package ru.tordevik.app.ui.note

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Запрашивает фокус; ошибка запроса проглатывается через `runCatching`.
 */
fun CoroutineScope.requestFocusLater(focus: FocusRequester) {
    // A requester not yet attached to a composable throws; that failure is dropped.
    runCatching { focus.requestFocus() }
}
