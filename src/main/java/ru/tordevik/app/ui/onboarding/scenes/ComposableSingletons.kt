package ru.tordevik.app.ui.onboarding.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.tordevik.app.R

/**
 * Holder class for composable singleton instances
 */
object ComposableSingletons {
  object SceneKitKt {
    /**
     * Empty content slots that draw nothing.
     */
    internal val `lambda$-852668245`: @Composable (ColumnScope.() -> Unit) = { }

    internal val `lambda$36705046`: @Composable (ColumnScope.() -> Unit) = { }

  }

  object CaptureScenesKt {
    /**
     * Inflates the capture notification layout at full width and pairs the voice view id with the
     * key "voice".
     */
    internal val `lambda$-1449740539`: @Composable () -> Unit = @Composable {
      Inflated(
        R.layout.notif_capture,
        "capture",
        Modifier.fillMaxWidth(),
        listOf(R.id.notif_voice to "voice"),
      )
    }

    internal val `lambda$161656607`: @Composable () -> Unit = @Composable {
      SavedNotification()
    }

    /**
     * The saved notification layout inflated at full width under the key "saved".
     */
    internal val `lambda$1023468917`: @Composable () -> Unit = @Composable {
      Inflated(R.layout.notif_saved, "saved", Modifier.fillMaxWidth())
    }

    internal val `lambda$2020201992`: @Composable () -> Unit = @Composable {
      SavedNotification()
    }

  }

}
