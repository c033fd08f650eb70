/*
 * Resolves the entered code to an approval off the main thread, then either passes it to
 * onApproval or stores the error text.
 */
package ru.tordevik.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.tordevik.app.api.McpConnections

/** Looks the code up on the IO dispatcher, then passes the result on. */
internal suspend fun lookupAndHandle(
    context: Context,
    aiCode: MutableState<String>,
    aiBusy: MutableState<Boolean>,
    connectionsError: MutableState<String?>,
    onApproval: (McpConnections.Approval) -> Unit,
) {
    val result = withContext(Dispatchers.IO) { lookupApprovalResult(context, aiCode) }
    // This runs before either branch, so aiBusy is cleared on both success and failure.
    aiBusy.value = false
    result.onSuccess(onApproval).onFailure { connectionsError.value = it.errorText() }
}
