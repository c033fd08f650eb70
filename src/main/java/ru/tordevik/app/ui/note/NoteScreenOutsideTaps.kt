package ru.tordevik.app.ui.note

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Закрывает панель выбранного фрагмента при нажатии вне её. События наблюдаются на проходе
 * Initial и не поглощаются, так что нажатие всё равно доходит до цели.
 */
internal suspend fun AwaitPointerEventScope.watchOutsideTaps(
    fragments: FragmentController,
    host: MutableState<LayoutCoordinates?>,
) {
    while (true) {
        // The Initial pass sees the press before child elements do. Nothing is consumed here.
        val pressed = awaitPointerEvent(PointerEventPass.Initial)
        // Only the first pointer of a multi-touch event is checked.
        val change = pressed.changes.firstOrNull() ?: continue
        if (!change.changedToDown() || fragments.selected == null) continue
        // Until host is laid out, presses are ignored. Comparing with panelBounds requires window
        // coordinates.
        val offset = host.value?.localToWindow(change.position) ?: continue
        val panel = fragments.panelBounds
        // If there are no panel bounds yet, any press closes the panel.
        if (panel == null || !panel.contains(offset)) fragments.closePanel()
    }
}
