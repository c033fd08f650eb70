package ru.tordevik.app.ui.note

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Увеличение и панорамирование. Масштаб держится в пределах 1–6×; при возврате к 1× сдвиг
 * сбрасывается, иначе к нему прибавляется смещение жеста.
 */
internal class ImageViewerTransformHandler(
    private val scale: MutableState<Float>,
    private val shift: MutableState<Offset>,
) : PointerInputEventHandler {
    /**
     * With panZoomLock off, panning and zooming can happen in the same gesture.
     */
    override suspend fun PointerInputScope.invoke(): Unit = detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
        val next = (scale.value * zoom).coerceIn(1f, 6f)
        scale.value = next
        // The clamp can land on exactly 1f. For example, 1.5 × 0.5 = 0.75 becomes 1, and the
        // accumulated shift is dropped.
        shift.value = if (next == 1f) Offset.Zero else shift.value + pan
    }
}
