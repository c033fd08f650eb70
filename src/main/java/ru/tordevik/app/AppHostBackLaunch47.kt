package ru.tordevik.app

import kotlinx.coroutines.CoroutineScope

import ru.tordevik.app.ui.nav.Navigator

/**
 * Suspending back navigation; runs back(nav) directly on the caller's coroutine.
 */
internal class AppHostBackLaunch47(private val nav: Navigator<Screen>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        back(nav)
    }
}
