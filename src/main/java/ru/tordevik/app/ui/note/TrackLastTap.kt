package ru.tordevik.app.ui.note

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown

/**
 * Remembers the most recent pointer-down in [RichEditorState.lastTap], so the
 * state can correct the caret placed by that tap.
 */
internal suspend fun AwaitPointerEventScope.trackLastTap(state: RichEditorState) {
    while (true) {
        // The Initial pass observes the down before descendants react to it, and nothing is
        // consumed.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val down = event.changes.firstOrNull()
        // Only the first pointer is checked, so multi-touch records one position.
        if (down != null && down.changedToDown()) state.lastTap = down.position
    }
}
