/*
 * Reads pointer events in the final pass, without end. Presses update origin.point. Only while the
 * recorder is holding do moves and releases steer the recording. A move that returns Cancel
 * cancels it with a snack, and a release calls finishRecording.
 */
package ru.tordevik.app

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.voice.VoiceRecorder

internal class AppHostPointerLoop(
    private val origin: OpenOrigin,
    private val recorder: VoiceRecorder,
    private val cancelPx: Float,
    private val lockPx: Float,
    private val snacks: Snacks,
    private val nav: Navigator<Screen>,
) {
    // Extension on the scope so it may be called from the restricted awaitPointerEventScope block
    suspend operator fun AwaitPointerEventScope.invoke() {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            // An event with no changes is skipped, and only the first pointer is read, so extra
            // fingers have no effect.
            val change = event.changes.firstOrNull() ?: continue
            if (event.type == PointerEventType.Press) origin.point = change.position
            // The press position is stored before this check, so it is saved even when no
            // recording is active.
            if (!recorder.holding) continue
            when (event.type) {
                PointerEventType.Move -> {
                    val action = recorder.onHoldMove(change.position, cancelPx, lockPx)
                    if (action == VoiceRecorder.HoldAction.Cancel) {
                        recorder.cancel()
                        snacks.show("Запись отменена")
                    }
                }
                PointerEventType.Release -> finishRecording(recorder, nav, snacks)
                else -> Unit
            }
        }
    }
}
