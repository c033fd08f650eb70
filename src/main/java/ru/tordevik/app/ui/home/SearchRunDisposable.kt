/*
 * Sends the search outcome and the last result count to analytics when the owning DisposableEffect
 * is disposed.
 */
package ru.tordevik.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.tordevik.app.analytics.Analytics

/** Итог поиска шлём один раз, когда его покидают. */
internal class SearchRunDisposable(
    private val lastCount: State<Int?>,
    private val outcome: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Both states are read at dispose time, so the latest values are sent.
        Analytics.searchClosed(outcome.value, lastCount.value)
    }
}
