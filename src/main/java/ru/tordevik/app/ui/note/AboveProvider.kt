package ru.tordevik.app.ui.note

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Позиция попапа над якорем: центр якоря минус половина ширины самого
 * попапа. `coerceIn` не даёт уйти за края окна с учётом той же ширины.
 * Вертикально попап ставится над верхом якоря с отступом [gap].
 */
internal class AboveProvider(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // coerceAtLeast(0) keeps the range valid when the popup is wider than the window;
        // otherwise coerceIn would throw. Example: anchor centre 100, width 300, window 1000 gives
        // x = 0.
        val x = (anchorBounds.center.x - popupContentSize.width / 2)
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        return IntOffset(x, anchorBounds.top - popupContentSize.height - gap)
    }
}
