package ru.tordevik.app.ui.profile

import android.content.Context
import ru.tordevik.app.api.McpConnections

/** Lists the connections, catching any failure into the result. */
internal fun listConnectionsResult(context: Context) = runCatching { McpConnections.list(context) }
