package ru.tordevik.app

import ru.tordevik.app.ui.nav.Navigator

/**
 * Callback form of back navigation; each call runs back(nav).
 */
internal class AppHostBackRef29(private val nav: Navigator<Screen>) : () -> Unit {
    override fun invoke() {
        back(nav)
    }
}
