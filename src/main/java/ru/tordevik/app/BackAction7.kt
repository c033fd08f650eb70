package ru.tordevik.app

import ru.tordevik.app.ui.nav.Navigator

/**
 * Named back handler bound to one navigator; invoking it forwards to back.
 */
private class BackAction7(private val nav: Navigator<Screen>) : () -> Unit { override fun invoke() = back(nav) }
