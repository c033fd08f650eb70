/*
 * Turns the fixed drag thresholds into pixels for the current density and runs AppHostPointerLoop
 * inside a pointer-event scope. Every gesture then updates the shared origin and, while a hold is
 * active, drives the recorder, snacks and navigator.
 */
package ru.tordevik.app

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.voice.VoiceRecorder

internal class AppHostPointerHandler(
    private val density: Density,
    private val origin: OpenOrigin,
    private val recorder: VoiceRecorder,
    private val snacks: Snacks,
    private val nav: Navigator<Screen>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Computed once per invocation from density: 120 dp at density 3 gives 360 px, and 90 dp
        // gives 270 px for locking.
        val cancelPx = with(density) { 120.dp.toPx() }
        val lockPx = with(density) { 90.dp.toPx() }
        awaitPointerEventScope {
            AppHostPointerLoop(origin, recorder, cancelPx, lockPx, snacks, nav).run { invoke() }
        }
    }
}
