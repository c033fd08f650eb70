package ru.tordevik.app.reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.time.ZonedDateTime
import kotlin.random.Random
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.RevisitStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.widget.Widgets

/**
 * Ежедневные подсказки в [Settings.todayHour]: просроченное, дела на весь день сегодня,
 * иначе — вернуться к заметке. Не больше одной подсказки в день; после срабатывания
 * ставится следующая.
 */
class DailyNudges : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // Ресивер может подняться на свежем процессе — инициализируем синглтоны здесь.
        NotesStore.init(app)
        Settings.init(app)
        post(app, System.currentTimeMillis())
        schedule(app)
    }

    companion object {
        const val CHANNEL_ID = "nudges"
        private const val REQ = 666_666
        private const val NOTIF_ID = 779

        /** Ставит ближайшую подсказку на todayHour:00; всё выключено — снимает её. */
        fun schedule(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            val pi = PendingIntent.getBroadcast(
                context, REQ, Intent(context, DailyNudges::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            am.cancel(pi)
            Settings.init(context)
            if (!Settings.nudgeOverdue && !Settings.nudgeToday && !Settings.nudgeComeback) return
            val now = ZonedDateTime.now()
            var at = now.withHour(Settings.todayHour).withMinute(0).withSecond(0).withNano(0)
            if (!at.isAfter(now)) at = at.plusDays(1)
            val millis = at.toInstant().toEpochMilli()
            val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
            runCatching {
                if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
            }.onFailure { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi) }
        }

        /** Показывает первую подходящую подсказку: просроченное, сегодня, возвращение. */
        private fun post(context: Context, now: Long) {
            val notes = NotesStore.notes.toList()
            val fire = Random.nextInt(1, Int.MAX_VALUE)
            // Намерение «срабатывания»: из него открытие заметки берёт nudge и fire.
            fun fired(kind: String) = Intent()
                .putExtra(ReminderReceiver.EXTRA_NUDGE, kind)
                .putExtra(ReminderReceiver.EXTRA_FIRE, fire)

            val overdue = if (Settings.nudgeOverdue) Nudges.overdue(notes, now) else null
            if (overdue != null) {
                val (item, count) = overdue
                val more = if (count > 1) " · ещё ${count - 1}" else ""
                notify(context, "overdue", fire, "Просрочено", Widgets.title(item) + more,
                    ReminderReceiver.openNoteIntent(context, item.note.id, fired("overdue")))
                return
            }
            val today = if (Settings.nudgeToday) Nudges.todayAllDay(notes, now) else emptyList()
            if (today.isNotEmpty()) {
                notify(context, "today", fire, "Сегодня", today.joinToString(", ") { Widgets.title(it) },
                    ReminderReceiver.openNoteIntent(context, today.first().note.id, fired("today")))
                return
            }
            if (!Settings.nudgeComeback) return
            val hint = Nudges.comeback(
                notes, now, Settings.lastOpenedAt,
                revisit = RevisitStore.all(context),
                reminderToday = RevisitStore.reminderFiredToday(context),
            ) ?: return
            val note = hint.note
            val open = ReminderReceiver.openNoteIntent(context, note.id, fired("comeback"))
            if (hint.question) {
                notify(context, "question", fire, "Уточни, чтобы не ошибиться",
                    note.aiQuestion?.text ?: Widgets.title(note), open)
                return
            }
            RevisitStore.markShown(context, note.uuid, now)
            // «Больше не напоминать» выключает всплытие этой заметки.
            val off = PendingIntent.getBroadcast(
                context, REQ,
                Intent(context, ReminderReceiver::class.java)
                    .setAction(ReminderReceiver.ACTION_REVISIT_OFF)
                    .putExtra(ReminderReceiver.EXTRA_ID, note.id)
                    .putExtra(ReminderReceiver.EXTRA_NOTIF, NOTIF_ID),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            notify(context, "comeback", fire, "Вспомни",
                note.aiSummary?.ifBlank { null } ?: Widgets.title(note), open) {
                addAction(R.drawable.ic_check, "Больше не напоминать", off)
            }
        }

        private fun notify(
            context: Context, kind: String, fire: Int, title: String, text: String,
            open: PendingIntent, extra: NotificationCompat.Builder.() -> Unit = {},
        ) {
            val nm = context.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Подсказки", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "Просроченное, дела на сегодня и заметки, к которым стоит вернуться" },
                )
            }
            val n = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(open)
                .apply(extra)
                .build()
            nm.notify(NOTIF_ID, n)
            Analytics.track("nudge_sent", "kind" to kind, "fire" to fire)
        }
    }
}
