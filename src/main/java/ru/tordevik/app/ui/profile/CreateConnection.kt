package ru.tordevik.app.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.tordevik.app.api.McpConnections

/**
 * Create a connection named after the trimmed input, falling back to a
 * default name when the input is blank.
 */
internal fun createConnection(
    context: Context,
    name: MutableState<String>,
): Result<McpConnections.Created> = runCatching {
    // Trimming first sends whitespace-only input to the default name. For example, "  " gives the
    // default name and " Bot " gives "Bot".
    val trimmed = name.value.trim()
    McpConnections.create(context, trimmed.ifEmpty { "ИИ-ассистент" })
}
