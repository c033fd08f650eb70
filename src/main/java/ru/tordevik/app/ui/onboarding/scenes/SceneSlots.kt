/*
 * Holds composable lambdas as object-level vals, so each slot is one instance built when its
 * object first loads.
 */
package ru.tordevik.app.ui.onboarding.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.tordevik.app.R

/**
 * Holder class for composable singleton instances
 */
object SceneSlots {
  object SceneKit {
    internal val emptyLockContent: @Composable (ColumnScope.() -> Unit) = { }

    internal val emptyContent: @Composable (ColumnScope.() -> Unit) = { }

  }

  object CaptureScenes {
    internal val captureNotification: @Composable () -> Unit = @Composable {
      // Inflates notif_capture under the "capture" key at full width, pairing the notif_voice view
      // with the "voice" key.
      Inflated(
        R.layout.notif_capture,
        "capture",
        Modifier.fillMaxWidth(),
        listOf(R.id.notif_voice to "voice"),
      )
    }

    internal val savedNotification: @Composable () -> Unit = @Composable {
      SavedNotification()
    }

    internal val savedNotificationLayout: @Composable () -> Unit = @Composable {
      // Inflates notif_saved under "saved" with no child views paired.
      Inflated(R.layout.notif_saved, "saved", Modifier.fillMaxWidth())
    }

    /**
     * Same body as savedNotification, but a separate lambda instance.
     */
    internal val savedNotificationCopy: @Composable () -> Unit = @Composable {
      SavedNotification()
    }

  }

}
