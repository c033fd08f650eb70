/*
 * Sends a rejecting decision for one pending request on the IO dispatcher, leaving allowWrite to
 * the decide default.
 */
package ru.tordevik.app.ui.profile

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.tordevik.app.api.McpConnections

/** Deny a pending approval; failures are ignored. */
internal suspend fun denyApproval(
    context: Context,
    approval: McpConnections.Approval,
) {
    withContext(Dispatchers.IO) {
        // The Result is dropped, so neither the user nor the caller learns of a failed denial, and
        // no reload follows.
        runCatching {
            McpConnections.decide(
                context,
                approval.requestId,
                approve = false,
            )
        }
    }
}
