package ru.tordevik.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.tordevik.app.api.McpConnections

/** Looks up the approval the entered code points at, catching any failure into the result. */
internal fun lookupApprovalResult(context: Context, aiCode: MutableState<String>) =
    runCatching { McpConnections.lookup(context, aiCode.value) }
