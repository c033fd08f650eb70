package ru.tordevik.app.ui.profile

import android.content.Context
import ru.tordevik.app.api.McpConnections

/** Sets write access for one connection, catching any failure into the result. */
internal fun setWriteResult(
    context: Context,
    connection: McpConnections.Connection,
    value: Boolean,
) = runCatching { McpConnections.setWrite(context, connection.id, value) }
