/*
 * Posts a morning summary notification and keeps the daily chain going. On each broadcast it loads
 * notes and settings, groups the agenda at the current time, and counts the items due today and
 * the overdue ones. When either count is above zero, it makes sure the channel exists, builds a
 * tap intent into MainActivity with a random fire number, and posts under a fixed id. It then
 * sends an analytics event with the same number. Either way, it asks MorningScheduler for the next
 * run, so the chain continues on empty days too.
 */
package ru.tordevik.app.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import kotlin.random.Random
import ru.tordevik.app.MainActivity
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.Agenda
import ru.tordevik.app.data.AgendaGroup
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings

/** Утренний пульс: сколько дел на сегодня (и сколько просрочено), и ставит следующий. */
class MorningReceiver : BroadcastReceiver() {
    /**
     * Called for each morning broadcast; it has no result of its own and ends by scheduling the
     * next one.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Ресивер может подняться на свежем процессе — инициализируем синглтоны здесь.
        NotesStore.init(context.applicationContext)
        Settings.init(context.applicationContext)
        // Groups a copy of the notes against the current moment; toMap turns the groups into a map
        // keyed by AgendaGroup for direct lookup.
        val groups = Agenda(NotesStore.notes.toList()).grouped(System.currentTimeMillis()).toMap()
        // If a group is absent from the map, orEmpty makes its count 0 instead of failing.
        val today = groups[AgendaGroup.TODAY].orEmpty().size
        val overdue = groups[AgendaGroup.OVERDUE].orEmpty().size
        // Уведомляем, только если на сегодня есть дела.
        if (today + overdue > 0) {
            // The channel must exist before notify, because the builder below refers to
            // CHANNEL_ID.
            ensureChannel(context)
            // A value in 1 until Int.MAX_VALUE; the same number goes into the tap intent and the
            // analytics event, so both carry it.
            val fire = Random.nextInt(1, Int.MAX_VALUE)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and each run
            // overwrites its extras with the newest fire value.
            val pi = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_MORNING, true)
                    .putExtra("nudge", "morning")
                    .putExtra("fire", fire),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val text = buildString {
                // Example: today = 0, overdue = 3 gives "На сегодня дел нет, просрочено 3"; today
                // = 2, overdue = 0 gives "Сегодня 2 дела".
                append(if (today > 0) "Сегодня $today ${pluralTasks(today)}" else "На сегодня дел нет")
                if (overdue > 0) append(", просрочено $overdue")
            }
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_logo)
                .setContentTitle("Доброе утро")
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pi)
                .build()
            // Тот же id 778, что у разбора и повода записать: новое заменяет прежнее.
            context.getSystemService(NotificationManager::class.java).notify(778, notif)
            Analytics.track("nudge_sent", "kind" to "morning", "fire" to fire)
        }
        // Следующее утро планируется и тогда, когда сегодня ничего не показали.
        MorningScheduler.scheduleNext(context)
    }

    /** 1, 21 → «дело»; 2–4, 22–24 → «дела»; остальное → «дел». */
    private fun pluralTasks(n: Int): String = when {
        // 21 → "дело"; 11 has n % 10 == 1, but n % 100 == 11 rules it out, and it falls through to
        // "дел".
        n % 10 == 1 && n % 100 != 11 -> "дело"
        // 22 → "дела"; 12 and 112 have n % 100 in 12..14 and get "дел".
        n % 10 in 2..4 && (n % 100 !in 12..14) -> "дела"
        else -> "дел"
    }

    /**
     * Creates the channel only if the id is not yet registered, so later runs leave the existing
     * channel as it is.
     */
    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Утренний пульс", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Утром — сколько дел на сегодня" },
            )
        }
    }

    /**
     * The channel id is used both for creation and by the builder; the extra key marks a tap that
     * came from this notification.
     */
    companion object {
        const val CHANNEL_ID = "morning"
        const val EXTRA_MORNING = "openMorning"
    }
}
