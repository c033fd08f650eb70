/*
 * Sends an approving decision for one pending request off the main thread, carrying the current
 * allowWrite choice. On success it shows a toast and reloads the connection list. Any failure
 * lands in the shared error state instead.
 */
package ru.tordevik.app.ui.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.tordevik.app.api.McpConnections

/** Approve a pending approval, with write access if it was allowed. */
internal suspend fun approveApproval(
    context: Context,
    approval: McpConnections.Approval,
    allowWrite: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    connections: MutableState<List<McpConnections.Connection>?>,
    error: MutableState<String?>,
) {
    // The decide call runs on the IO dispatcher, and the code below resumes in the caller's
    // context.
    val result = withContext(Dispatchers.IO) {
        // runCatching turns a thrown exception from decide into a failed Result instead of letting
        // it escape this function.
        runCatching {
            McpConnections.decide(
                context,
                approval.requestId,
                approve = true,
                allowWrite = allowWrite.value,
            )
        }
    }
    if (result.isSuccess) {
        // Tell the user to return to the assistant.
        Toast.makeText(
            context,
            "Готово — вернись в ассистент",
            Toast.LENGTH_LONG,
        ).show()
        reload(scope, loading, context, connections, error)
    }
    // Only a failure writes error, so after a success the previous error text stays as it was.
    result.exceptionOrNull()?.let { error.value = it.errorText() }
}
