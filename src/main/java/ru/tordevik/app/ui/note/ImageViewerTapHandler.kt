package ru.tordevik.app.ui.note

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Двойной тап сбрасывает вид к исходному.
 * Тянет с собой изменяемые [scale] и [shift] для сброса состояния.
 */
internal class ImageViewerTapHandler(
    private val scale: MutableState<Float>,
    private val shift: MutableState<Offset>,
) : PointerInputEventHandler {
    /**
     * Only a double tap is handled. It resets scale and shift together, so the image is never left
     * offset at 1×.
     */
    override suspend fun PointerInputScope.invoke(): Unit = detectTapGestures(
        onDoubleTap = {
            scale.value = 1f; shift.value = Offset.Zero
        },
    )
}
