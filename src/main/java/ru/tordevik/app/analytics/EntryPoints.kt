/*
 * Maps where a capture or screen was opened from onto a small fixed set of labels. The Activity
 * overload reads the launching intent. For the quick-capture screen it falls back to the
 * CaptureSource overload, so both paths yield the same label set.
 */
package ru.tordevik.app.analytics

import android.app.Activity
import android.content.Intent
import ru.tordevik.app.MainActivity
import ru.tordevik.app.capture.Capture
import ru.tordevik.app.capture.QuickCaptureActivity
import ru.tordevik.app.data.CaptureSource

/**
 * Единая номенклатура источника запуска — закрытый набор значений.
 */
object EntryPoints {
    /**
     * The when has no else branch, so every CaptureSource constant must be listed here, or the
     * code won't compile.
     */
    fun of(source: CaptureSource): String = when (source) {
        CaptureSource.WIDGET -> "widget"
        CaptureSource.TILE -> "tile"
        CaptureSource.SHORTCUT -> "shortcut"
        CaptureSource.SHARE -> "share"
        CaptureSource.GESTURE -> "gesture"
        CaptureSource.NOTIFICATION -> "notification"
        CaptureSource.APP -> "launcher"
        CaptureSource.SELECTION, CaptureSource.MCP -> "other"
    }

    fun of(activity: Activity): String {
        val intent = activity.intent
        return when (activity) {
            is MainActivity -> when {
                // Checks run top to bottom and the first match wins. For example, FROM "widget"
                // together with openReview true gives "widget". A null intent fails every check
                // and yields "launcher".
                intent?.getStringExtra("ru.tordevik.app.FROM") == "reminder" -> "notification"
                intent?.getStringExtra("ru.tordevik.app.FROM") == "widget" -> "widget"
                intent?.getBooleanExtra("openReview", false) == true -> "notification"
                intent?.getBooleanExtra("openMorning", false) == true -> "notification"
                intent?.getBooleanExtra("openPrompt", false) == true -> "notification"
                else -> "launcher"
            }
            is QuickCaptureActivity -> when (intent?.action) {
                // Any other action, including null, is passed to Capture.sourceOf with APP as the
                // fallback argument. The result is then mapped by the overload above.
                Intent.ACTION_SEND -> "share"
                else -> of(Capture.sourceOf(intent, CaptureSource.APP))
            }
            else -> "other"
        }
    }
}
