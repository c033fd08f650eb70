package ru.tordevik.app

import ru.tordevik.app.ui.nav.Navigator

/**
 * Callback form of back navigation; each call runs appHostBack(nav).
 */
internal class AppHostBackRef52(private val nav: Navigator<Screen>) : () -> Unit {
    override fun invoke() {
        appHostBack(nav)
    }
}
