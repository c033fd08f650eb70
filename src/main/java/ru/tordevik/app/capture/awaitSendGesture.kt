package ru.tordevik.app.capture

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import ru.tordevik.app.data.NoteCategory

/**
 * One send-button touch, start to finish: a tap sends with no category;
 * a long press opens the menu and lets the same touch slide onto an
 * option (releasing over one sends that category, releasing anywhere
 * else sends nothing).
 */
private suspend fun AwaitPointerEventScope.awaitSendGesture(
    haptic: HapticFeedback,
    threshold: Float,
    currentEnabled: State<Boolean>,
    currentOnSend: State<(NoteCategory?) -> Unit>,
    menuOpen: MutableState<Boolean>,
    selected: MutableState<NoteCategory?>,
) {

    val down = awaitFirstDown()
    // Read after the press has landed, so the current enabled state applies.
    if (!currentEnabled.value) return
    // The hold ends at liftoff, cancellation, or when the long-press timeout runs out.
    var cancelled = false
    val tap = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        val up = waitForUpOrCancellation()
        // A cancelled press also gives null here; the flag separates it from a timeout.
        if (up == null) cancelled = true
        up
    }
    if (tap != null) {
        currentOnSend.value(null)
        return
    }
    if (cancelled) return

    menuOpen.value = true
    // Clear any option left over from an earlier gesture.
    selected.value = null
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)

    var pointer = awaitPointerEvent()
    while (true) {
        val change = pointer.changes.firstOrNull { it.id == down.id } ?: break
        val direction = directionOf(change.position - down.position, threshold)
        // Tick only on entering a new option, not on every move or on leaving.
        if (direction != selected.value) {
            selected.value = direction
            if (direction != null) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
        change.consume()
        // The release event's position is applied first, so it decides the final option.
        if (!change.pressed) break
        pointer = awaitPointerEvent()
    }

    menuOpen.value = false
    // Released outside every option: nothing is sent.
    selected.value?.let { currentOnSend.value(it) }
}
