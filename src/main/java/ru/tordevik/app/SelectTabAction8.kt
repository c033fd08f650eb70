package ru.tordevik.app

import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.nav.Tab

/**
 * Tab-selection handler bound to one navigator; forwards the chosen tab to selectTab.
 */
private class SelectTabAction8(private val nav: Navigator<Screen>) : (Tab) -> Unit { override fun invoke(tab: Tab) = selectTab(nav, tab) }
