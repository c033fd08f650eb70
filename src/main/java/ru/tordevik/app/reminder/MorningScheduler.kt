/*
 * Schedules a single wake-up alarm that broadcasts to MorningReceiver at the configured morning
 * hour and minute. scheduleNext always cancels the previous alarm first and only then checks
 * whether the morning setting is enabled, so turning it off leaves nothing pending. It then picks
 * the next occurrence, today or tomorrow, and chooses exact or inexact delivery depending on what
 * the platform allows.
 */
package ru.tordevik.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.ZonedDateTime
import ru.tordevik.app.data.Settings

object MorningScheduler {

    /**
     * Fixed request code, so cancel and reschedule always address the same PendingIntent.
     */
    private const val REQ = 777777

    fun scheduleNext(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = pendingIntent(context)
        alarmManager.cancel(pending)

        if (!Settings.morningEnabled) return

        val now = ZonedDateTime.now()
        // A time equal to or before now moves to tomorrow, e.g. 07:00 computed at 07:30 becomes
        // 07:00 the next day.
        val next = now
            .withHour(Settings.morningHour)
            .withMinute(Settings.morningMinute)
            .withSecond(0)
            .withNano(0)
            .let { if (!it.isAfter(now)) it.plusDays(1) else it }
        val triggerAt = next.toInstant().toEpochMilli()

        // Before Android 12 exact alarms need no grant; from 12 on, canScheduleExactAlarms
        // decides.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        runCatching {
            if (canExact) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        }.getOrElse {
            // If scheduling throws, for example when exact-alarm access is refused, the inexact
            // variant is used instead.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        }
    }

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQ,
            Intent(context, MorningReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
