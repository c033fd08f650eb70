package ru.tordevik.app.ui.note

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Запрашивает фокус со следующего кадра, когда поле уже привязано; ошибка запроса проглатывается
 * через `runCatching`.
 */
fun CoroutineScope.requestFocusLater(focus: FocusRequester) {
    launch {
        withFrameNanos { }
        // A requester still not attached to a composable throws; that failure is dropped.
        runCatching { focus.requestFocus() }
    }
}
