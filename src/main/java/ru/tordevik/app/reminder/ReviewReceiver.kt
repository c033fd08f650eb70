/*
 * Runs when the daily review alarm fires: it loads NotesStore and Settings, counts the notes
 * created on today's local date and, if there are any, posts a notification that opens
 * MainActivity with the review extras. Either way it then calls ReviewScheduler.scheduleNext, so
 * the daily alarm is set again even on days with nothing to show.
 */
package ru.tordevik.app.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.random.Random
import ru.tordevik.app.MainActivity
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings

/** Показывает напоминание разобрать мысли дня и ставит следующее. */
class ReviewReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ресивер может подняться на свежем процессе — инициализируем синглтоны здесь.
        NotesStore.init(context.applicationContext)
        Settings.init(context.applicationContext)
        // Уведомляем, только если сегодня есть о чём поразмыслить.
        val today = LocalDate.now()
        // Each createdAt is turned into a local date in the system time zone and compared with
        // today, so a note made at 23:50 yesterday does not count.
        val count = NotesStore.notes.count {
            Instant.ofEpochMilli(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() == today
        }
        if (count > 0) {
            ensureChannel(context)
            // The same random value goes into the activity intent and the analytics event, so a
            // tap can be matched to the notification that was sent.
            val fire = Random.nextInt(1, Int.MAX_VALUE)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
            // notification replaces the extras of the previous one.
            val pi = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_REVIEW, true)
                    .putExtra("nudge", "review")
                    .putExtra("fire", fire),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_logo)
                .setContentTitle("Вечерний разбор")
                .setContentText("$count ${pluralThoughts(count)} за день — разобрать")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pi)
                .build()
            // The fixed id 778 makes a new review notification replace an unread one instead of
            // stacking.
            context.getSystemService(NotificationManager::class.java).notify(778, notif)
            Analytics.track("nudge_sent", "kind" to "review", "fire" to fire)
        }
        // This runs outside the count check, so the alarm chain continues even when no
        // notification was posted.
        ReviewScheduler.scheduleNext(context)
    }

    /**
     * This applies Russian plural forms: 1 and 21 give "мысль", 2 to 4 and 22 give "мысли", and 5
     * and 11 to 14 give "мыслей". For example, 11 has n % 10 == 1 but n % 100 == 11, so it gets
     * "мыслей".
     */
    private fun pluralThoughts(n: Int): String = when {
        n % 10 == 1 && n % 100 != 11 -> "мысль"
        n % 10 in 2..4 && (n % 100 !in 12..14) -> "мысли"
        else -> "мыслей"
    }

    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // The channel is created only if it is missing, so later calls do not reset settings the
        // user has changed.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "Вечерний разбор",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply { description = "Ежедневное напоминание разобрать мысли за день" },
            )
        }
    }

    companion object {
        const val CHANNEL_ID = "review"
        const val EXTRA_REVIEW = "openReview"
    }
}
