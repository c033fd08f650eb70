package ru.tordevik.app.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.tordevik.app.gesture.GestureOverlayService

/**
 * После перезагрузки и обновления приложения заново показывает idle-уведомление
 * и синхронизирует [GestureOverlayService]; ошибки синхронизации игнорируются.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> {
                // Shown first so the notification appears even when the overlay sync throws.
                CaptureNotification.showIdle(context)
                runCatching { GestureOverlayService.sync(context) }
            }
        }
    }
}
