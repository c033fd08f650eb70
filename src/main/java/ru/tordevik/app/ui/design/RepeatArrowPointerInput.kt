/*
 * Handles press-and-hold on an arrow: each press calls the current step at once and, while held,
 * repeats it from a coroutine launched in the caller's scope until the pointer is released. step
 * is read through State, so every repeat uses the latest lambda.
 */
package ru.tordevik.app.ui.design

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Автоповтор: одиночный шаг мгновенно, удержание — ускоряющийся повтор в переданном scope.
 */
internal class RepeatArrowPointerInput(
    private val pointerInput: PointerInputScope,
    private val step: State<() -> Unit>,
) {
    suspend operator fun invoke(scope: CoroutineScope) = with(pointerInput) {
        detectTapGestures(onPress = {
            step.value.invoke()
            val repeatJob = scope.launch {
                // After a 400 ms hold, repeats start 120 ms apart and the gap shrinks by 10 ms
                // each time, staying at the 40 ms floor from the ninth repeat on.
                delay(400)
                var delayMs = 120L
                while (true) {
                    step.value.invoke()
                    delay(delayMs)
                    delayMs = (delayMs - 10L).coerceAtLeast(40L)
                }
            }
            tryAwaitRelease()
            repeatJob.cancel()
        })
    }
}
