/*
 * Revokes one connection by id off the main thread. On success it reloads the list through the
 * shared loading, connections and error states. On failure it stores the error text in error.
 */
package ru.tordevik.app.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.tordevik.app.api.McpConnections

/**
 * Revoke a connection (disconnect), then refresh the list on success.
 */
internal suspend fun revokeConnection(
    context: Context,
    connection: McpConnections.Connection,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    connections: MutableState<List<McpConnections.Connection>?>,
    error: MutableState<String?>,
) {
    // The revoke runs on the IO dispatcher and any exception is wrapped in a Result, so this
    // function itself does not throw.
    val result = withContext(Dispatchers.IO) {
        runCatching { McpConnections.revoke(context, connection.id) }
    }
    if (result.isSuccess) reload(scope, loading, context, connections, error)
    // On success this line does nothing, so an earlier error message stays set after a revoke
    // succeeds.
    result.exceptionOrNull()?.let { error.value = it.errorText() }
}
