/*
 * Wraps a SnackbarHostState in a coroutine scope so plain code can show a snackbar and get a
 * callback for its outcome.
 */
package ru.tordevik.app.ui.design

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Показ snackbar: текущий закрывается, затем показывается новый; нажатие на action
 * вызывает onAction, иначе — onDismissed.
 */
class Snacks(
    private val scope: CoroutineScope,
    val host: SnackbarHostState,
) {
    fun show(message: String, action: String? = null, onDismissed: () -> Unit = {}, onAction: () -> Unit = {}) {
        scope.launch {
            // Dismissing first makes the new message replace the current one immediately instead
            // of waiting in the queue.
            host.currentSnackbarData?.dismiss()
            when (host.showSnackbar(message, action, withDismissAction = false, duration = SnackbarDuration.Short)) {
                SnackbarResult.ActionPerformed -> onAction()
                else -> onDismissed()
            }
        }
    }
}
