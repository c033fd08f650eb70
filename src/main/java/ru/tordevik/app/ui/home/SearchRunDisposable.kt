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
        val count = lastCount.value
        // For example, a count of 3 gives "1-5", 12 gives "6+", and null leaves results empty.
        Analytics.track(
            "search_run",
            "typed" to (count != null || outcome.value == "ask"),
            "results" to count?.let { if (it == 0) "0" else if (it <= 5) "1-5" else "6+" },
            "outcome" to outcome.value,
        )
    }
}
