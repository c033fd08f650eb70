package ru.tordevik.app.ui.note

import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred

/**
 * Context-menu provider that exposes the current menu request as state (as
 * [request]) so the editor can render its own menu, and completes the request
 * to dismiss it.
 */
class SelectionMenuState : TextContextMenuProvider {
    private var done: CompletableDeferred<Unit>? = null
    var request: TextContextMenuDataProvider? by mutableStateOf(null)
        private set

    /** Session handed to the provider; closing it dismisses the current menu. */
    val session: TextContextMenuSession = object : TextContextMenuSession {
        override fun close() {
            this@SelectionMenuState.close()
        }
    }

    override suspend fun showTextContextMenu(dataProvider: TextContextMenuDataProvider) {
        val deferred = CompletableDeferred<Unit>()
        // The superseded call resumes, and its finally leaves request alone because it no longer
        // matches.
        done?.complete(Unit)          // supersede any pending request
        done = deferred
        request = dataProvider
        try {
            // Cancellation of the caller also reaches finally and clears request.
            deferred.await()          // stay "open" until the menu is dismissed
        } finally {
            // The identity check keeps a newer request visible when an older call finishes later.
            if (request === dataProvider) request = null
        }
    }

    /** Dismiss the current menu (resolves the awaiting request). */
    fun close() { done?.complete(Unit) }
}
