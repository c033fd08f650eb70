/*
 * Exposes tabRoot as a function object that maps each tab to its root screen.
 */
package ru.tordevik.app

import ru.tordevik.app.ui.nav.Tab

/**
 * A stateless singleton, so one shared instance can serve every caller.
 */
private object TabRootMapper : (Tab) -> Screen { override fun invoke(tab: Tab) = tabRoot(tab) }
