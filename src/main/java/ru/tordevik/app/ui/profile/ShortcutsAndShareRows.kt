/*
 * Renders info rows inside a column for the SHORTCUTS and SHARE entries of CaptureChannel, each
 * built from its title and hint, with a Divider between them.
 */
package ru.tordevik.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val shortcutsAndShareRows: @Composable ColumnScope.() -> Unit = {
    InfoRow(CaptureChannel.SHORTCUTS.title, CaptureChannel.SHORTCUTS.hint)
    Divider()
    InfoRow(CaptureChannel.SHARE.title, CaptureChannel.SHARE.hint)
}
