/*
 * Creates a connection named by the current draft and writes the outcome into Compose state. A
 * failure only sets the error text and leaves created and the list unchanged.
 */
package ru.tordevik.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.tordevik.app.api.McpConnections

/** Creates a connection with the entered name on the IO dispatcher, then reloads the list. */
internal suspend fun createAiConnection(
    context: Context,
    nameDraft: MutableState<String>,
    created: MutableState<McpConnections.Created?>,
    connectionsError: MutableState<String?>,
    scope: CoroutineScope,
    connectionsLoading: MutableState<Boolean>,
    connections: MutableState<List<McpConnections.Connection>>,
) {
    // Only the call itself runs on IO. runCatching turns a throw into a Result, so the state
    // writes below run back on the caller's context.
    withContext(Dispatchers.IO) {
        runCatching { McpConnections.create(context, nameDraft.value) }
    }.onSuccess {
        created.value = it
        connectionsError.value = null
        reload(scope, connectionsLoading, context, connections, connectionsError)
    }.onFailure {
        connectionsError.value = it.errorText()
    }
}
