package ru.tordevik.app.capture

import android.app.NotificationManager
import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ru.tordevik.app.widget.CaptureWidgetProvider

/**
 * Раз в 15 минут возвращает кнопку быстрой записи в шторку, когда её слот
 * опустел (истекло «Сохранено», уведомление смахнули), и обновляет виджет
 * захвата.
 */
class CaptureRefreshWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val shown = ctx.getSystemService(NotificationManager::class.java)
            .activeNotifications.any { it.id == CaptureNotification.ID }
        // A notification still in the slot (the idle one, or "saved" inside its undo window) stays.
        if (!shown) CaptureNotification.showIdle(ctx)
        CaptureWidgetProvider.refresh(ctx)
        return Result.success()
    }

    companion object {
        private const val NAME = "capture_refresh"

        fun schedulePeriodic(context: Context) {
            // KEEP: each app start finds the schedule already there and leaves it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<CaptureRefreshWorker>(15, TimeUnit.MINUTES).build(),
            )
        }
    }
}
