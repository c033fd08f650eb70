package ru.tordevik.app.ui.onboarding.scenes

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event at the Initial pass, so no touch reaches the
// content inside the device.
internal object DevicePointerHandler : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() =
    awaitPointerEventScope {
      // Loops until the pointer-input coroutine is cancelled.
      while (true) {
        // The Initial pass runs before children get the event, so consuming here hides it from
        // them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
      }
    }
}
