/*
 * Sets a single daily alarm that sends a broadcast to ReviewReceiver at the hour and minute stored
 * in Settings. ReviewReceiver calls scheduleNext again after every firing, which keeps the alarm
 * repeating.
 */
package ru.tordevik.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.getSystemService
import java.time.ZonedDateTime
import ru.tordevik.app.data.Settings

/**
 * Ежедневное напоминание «разобрать мысли за день» во время из настроек.
 * Перепланируется после каждого срабатывания.
 */
object ReviewScheduler {

    private const val REQ = 888_888

    fun scheduleNext(context: Context) {
        val am = context.getSystemService<AlarmManager>() ?: return
        val pi = pendingIntent(context)
        // The old alarm is cancelled before the enabled check, so turning review off also removes
        // any alarm that is already pending.
        am.cancel(pi)
        if (!Settings.reviewEnabled) return

        val now = ZonedDateTime.now()
        var at = now
            .withHour(Settings.reviewHour)
            .withMinute(Settings.reviewMinute)
            .withSecond(0).withNano(0)
        // If the set time is now or already past, the alarm moves to tomorrow. For example, at
        // 21:00:30 a setting of 21:00 gives 21:00 tomorrow.
        if (!at.isAfter(now)) at = at.plusDays(1)
        val millis = at.toInstant().toEpochMilli()

        // Exact alarms are used below API 31, or when exact scheduling is allowed, and inexact
        // alarms otherwise.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        try {
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
        } catch (_: Throwable) {
            // If the call throws anything, the code falls back to an inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
        }
    }

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, REQ, Intent(context, ReviewReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
