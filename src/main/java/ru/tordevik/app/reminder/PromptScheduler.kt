package ru.tordevik.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import kotlin.random.Random
import ru.tordevik.app.data.Settings

/**
 * Plans exactly one write prompt at a time, non-repeating. The prompt is set for a random minute
 * within a fixed day window ([WINDOW_START_HOUR, WINDOW_END_HOUR)) on the first day that is at
 * least [INACTIVE] after the app was last opened (or after now, if it was never opened), and
 * never in the past.
 */
object PromptScheduler {

    private const val WINDOW_START_HOUR = 11   // 11:00
    private const val WINDOW_END_HOUR = 20     // 20:00 (exclusive)
    /**
     * The same request code and intent are used by scheduleNext and scheduleTest, so both resolve
     * to one PendingIntent and a test alarm replaces the planned prompt.
     */
    private const val REQ = 555555

    fun scheduleNext(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val pi = pendingIntent(context)
        // Cancelling before the toggle check keeps at most one prompt pending and clears it when
        // prompts are disabled.
        am.cancel(pi)
        if (!Settings.promptEnabled) return

        val now = ZonedDateTime.now()
        val sinceLast = if (Settings.lastOpenedAt > 0)
            // Opened Monday 10:00 gives Wednesday 22:00, so the target day is Wednesday and the
            // prompt fires there at 11:00–19:59.
            Instant.ofEpochMilli(Settings.lastOpenedAt).atZone(now.zone)
                .plus(INACTIVE)
        else
            now.plus(INACTIVE)

        // Earliest target day: INACTIVE after the last open, but never before now.
        val date = if (sinceLast.isBefore(now)) now else sinceLast
        var fire = randomTimeOn(date)
        // A random time on the current day may already have passed, so re-roll on the next day
        // until it is strictly after now.
        while (!fire.isAfter(now)) {
            fire = randomTimeOn(fire.plusDays(1))
        }
        val triggerAt = fire.toInstant().toEpochMilli()

        val canExact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
        val ok = runCatching {
            if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }.isSuccess
        // If the first attempt throws, retry once inexact; a throw here propagates.
        if (!ok) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
    }

    private fun randomTimeOn(date: ZonedDateTime): ZonedDateTime {
        val start = WINDOW_START_HOUR * 60
        val end = WINDOW_END_HOUR * 60
        // The end is exclusive, so the minute falls in 660..1199, latest 19:59.
        val minute = Random.nextInt(start, end)
        return date.withHour(0).withMinute(0).withSecond(0).withNano(0)
            .plusMinutes(minute.toLong())
    }

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, REQ,
            Intent(context, PromptReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private val INACTIVE: Duration get() = Duration.ofHours(60)

    /** Schedules a prompt ~8 s from now regardless of window/lastOpenedAt/toggle, so
     *  the notification can be verified on-device. */
    fun scheduleTest(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val triggerAt = System.currentTimeMillis() + 8_000
        val canExact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
        val ok = runCatching {
            if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context))
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context))
        }.isSuccess
        if (!ok) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context))
    }
}
