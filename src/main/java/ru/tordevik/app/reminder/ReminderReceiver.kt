/*
 * Receives both scheduled reminder firings and the taps on the notifications it posts, and tells
 * them apart by the intent action: a null action is a firing, and a set action is a tap. A firing
 * marks its signal as fired and skips item reminders whose item is gone or done. It then posts a
 * notification on the reminder or alarm channel. The action, open and alarm-screen intents on that
 * notification are copies of the fired intent, so every later tap comes back here with the same
 * extras plus an action. Alarms also start ringing and vibration, schedule a timeout broadcast and
 * may open AlarmActivity over other apps. Taps update the note or item through NotesStore, report
 * to Analytics and cancel the notification by the id it was shown under.
 */
package ru.tordevik.app.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Objects
import kotlin.random.Random
import ru.tordevik.app.MainActivity
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.RevisitStore

class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An id of 0 (also the default when absent) means the reminder has no note. For such a
        // reminder, store updates, the item check, the Done button, the Snooze button (except on
        // an alarm, which rings again) and the reminder_fired event are all skipped.
        val noteId = intent.getLongExtra(EXTRA_ID, 0)
        val itemId = intent.getStringExtra(EXTRA_ITEM)
        val title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "Напоминание"
        val dueAt = intent.getLongExtra(EXTRA_DUE, 0)
        val category = intent.getStringExtra(EXTRA_CATEGORY)
        // A blank label counts as none, so it neither replaces the default text nor changes the
        // notification id.
        val label = intent.getStringExtra(EXTRA_LABEL)?.takeIf { it.isNotBlank() }
        val nm = context.getSystemService(NotificationManager::class.java)
        // Only the exact strings "EVENT" and "TASK" change behaviour; any other or missing
        // category gets the generic text and no Done button.
        val isEvent = category == "EVENT"
        val isAlarm = intent.getBooleanExtra(EXTRA_ALARM, false)
        val isSoft = intent.getBooleanExtra(EXTRA_SOFT, false)

        // сигнал отмечается сработавшим только при самом срабатывании, не при действиях из уведомления
        if (intent.action == null) intent.getStringExtra(EXTRA_SIGNAL)?.let { FiredSignals.mark(context, it) }
        // Counted only for firings tied to a note.
        if (intent.action == null && noteId > 0) RevisitStore.markReminderFired(context)
        // любое действие из уведомления закрывает экран будильника
        if (intent.action != null) AlarmActivity.close()
        // любое действие по будильнику глушит звонок
        if (isAlarm && intent.action != null) TordevikVibe.stopAlarm(context)
        // A handled alarm drops its pending timeout, so the timeout can't silence a later alarm.
        if (isAlarm && intent.action != null && intent.action != ACTION_ALARM_TIMEOUT) PendingIntent.getBroadcast(
            context, Objects.hash(noteId, itemId, intent.getStringExtra(EXTRA_LABEL), ACTION_ALARM_TIMEOUT),
            Intent(intent).setClass(context, ReminderReceiver::class.java).setAction(ACTION_ALARM_TIMEOUT),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )?.let { context.getSystemService(AlarmManager::class.java)?.cancel(it) }

        // id уведомления, которое снимают действия
        val notifId = intent.getIntExtra(EXTRA_NOTIF, notifId(noteId, itemId, label))
        // A missing or zero number becomes null, so analytics get no fire number rather than 0.
        val fire = intent.getIntExtra(EXTRA_FIRE, 0).takeIf { it > 0 }
        val nudgeId = intent.getStringExtra(EXTRA_NUDGE)
        // Built before the fresh number below is written into the intent, so on a tap it holds the
        // number the earlier firing attached to its action intents.
        val reminder = listOf(
            EXTRA_ALARM to isAlarm,
            EXTRA_FIRE to fire,
            EXTRA_NUDGE to nudgeId,
        )

        // Every listed action ends with return; only a firing or an action not listed here goes on
        // to post a notification.
        when (intent.action) {
            // время звонка вышло: звонок уже заглушён выше
            ACTION_ALARM_TIMEOUT -> return
            ACTION_DISMISS -> {
                // учитываем, только если действие пришло не с открытого экрана
                if (!intent.getBooleanExtra(EXTRA_OPENED, false)) {
                    Analytics.actedOutsideApp("notification")
                    Analytics.track("reminder_action", "action" to "dismiss", *reminder.toTypedArray())
                }
                nm.cancel(notifId)
                return
            }
            ACTION_TOMORROW -> {
                Analytics.actedOutsideApp("notification")
                Analytics.track("reminder_action", "action" to "tomorrow", *reminder.toTypedArray())
                if (noteId > 0) {
                    // NotesStore.init precedes every store call in this receiver.
                    NotesStore.init(context)
                    // Keeps the clock time and moves the date, e.g. due 14:30 on any day becomes
                    // 14:30 tomorrow; the task is also reopened.
                    if (itemId != null) NotesStore.updateItem(noteId, itemId) { it.copy(dueAt = tomorrow(it.dueAt), done = false) }
                    else NotesStore.update(noteId) { it.copy(dueAt = tomorrow(it.dueAt), done = false) }
                }
                nm.cancel(notifId)
                return
            }
            ACTION_DONE -> {
                Analytics.actedOutsideApp("notification")
                Analytics.track("reminder_action", "action" to "done", *reminder.toTypedArray())
                if (noteId > 0) {
                    NotesStore.init(context)
                    // The note is read before the change and reported as toggled to done.
                    NotesStore.get(noteId)?.let { Analytics.taskToggled(it, true, "notification") }
                    if (itemId != null) {
                        NotesStore.setItemDone(noteId, itemId, true)
                    } else {
                        NotesStore.update(noteId) { n -> n.copy(done = true) }
                    }
                }
                nm.cancel(notifId)
                return
            }
            ACTION_SNOOZE -> {
                Analytics.actedOutsideApp("notification")
                Analytics.track("reminder_action", "action" to "snooze", *reminder.toTypedArray())
                if (noteId > 0) {
                    NotesStore.init(context)
                    // Soft item reminders move only their nudge time, while events and alarms ring
                    // again in ten minutes. Anything else moves its due time an hour from now,
                    // e.g. a tap at 14:05 sets 15:05.
                    when {
                        isSoft && itemId != null -> {
                            // мягкое напоминание переносится на «позже»
                            val later = laterNudge()
                            NotesStore.updateItem(noteId, itemId) { it.copy(nudgeAt = later) }
                        }
                        // Stored times stay as they are; the next ring comes only from the alarm
                        // set in snoozeAgain.
                        isEvent || isAlarm -> snoozeAgain(context, intent)
                        else -> {
                            val at = System.currentTimeMillis() + SNOOZE_MINUTES * 60_000L
                            // An item also loses allDay, since it now has an exact time.
                            if (itemId != null) NotesStore.updateItem(noteId, itemId) { it.copy(dueAt = at, allDay = false, done = false) }
                            else NotesStore.update(noteId) { it.copy(dueAt = at, done = false) }
                        }
                    }
                } else if (isAlarm) snoozeAgain(context, intent)
                nm.cancel(notifId)
                return
            }
            ACTION_REVISIT_OFF -> {
                Analytics.actedOutsideApp("notification")
                Analytics.track("nudge_action", "action" to "revisit_off")
                if (noteId > 0) {
                    NotesStore.init(context)
                    // A revisit score of 0 turns resurfacing off for this note.
                    NotesStore.update(noteId) { it.copy(revisit = 0) }
                }
                nm.cancel(notifId)
                return
            }
        }

        // Channels are ensured before notify on every firing, because on Android 8+ a notification
        // on a missing channel is not shown.
        if (isAlarm) ensureAlarmChannel(context) else ensureChannel(context)
        val defaultLabel = when {
            isEvent -> "Событие"
            category == "TASK" -> "Задача"
            else -> "Напоминание"
        }
        // пункт удалён или уже выполнен — не показываем
        if (noteId > 0 && itemId != null) {
            NotesStore.init(context)
            val item = NotesStore.get(noteId)?.items?.find { it.id == itemId }
            if (item == null || item.done) return
        }
        // E.g. a TASK with no label due at 09:30 gives "Задача в 09:30"; with dueAt 0 the trailing
        // space is trimmed to "Задача".
        val defaultText = label
            ?: ("$defaultLabel " + (if (dueAt > 0) "в ${timeFmt.format(Instant.ofEpochMilli(dueAt))}" else "")).trim()

        // свежий номер срабатывания уходит в действия уведомления
        val freshFire = Random.nextInt(1, Int.MAX_VALUE)
        // Written into the fired intent before any PendingIntent is built from it, so every
        // action, the open intent and the alarm screen carry the same number logged in
        // reminder_fired below. The range starts at 1 because the tap path treats 0 as absent.
        intent.putExtra(EXTRA_FIRE, freshFire)

        val channelId = if (isAlarm) ALARM_CHANNEL_ID else CHANNEL_ID
        val n = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notif_logo)
            .setContentTitle(title)
            .setContentText(defaultText)
            .setPriority(if (isAlarm) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (isAlarm) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openNoteIntent(context, noteId, intent))

        // Same formula as the fallback at the top, so taps can recompute this id.
        val shownId = this.notifId(noteId, itemId, label)
        if (isAlarm) {
            if (category == "TASK" && noteId > 0) n.addAction(R.drawable.ic_check, "Сделано", actionIntent(context, ACTION_DONE, intent))
            n.addAction(R.drawable.ic_undo, "Через 10 мин", actionIntent(context, ACTION_SNOOZE, intent))
            n.addAction(R.drawable.ic_check, "Выключить", actionIntent(context, ACTION_DISMISS, intent))
            // Request code shownId keeps alarm screens of different reminders apart. The null
            // action makes AlarmActivity's copy look like a firing, not a tap.
            val alarmScreen = PendingIntent.getActivity(
                context, shownId,
                Intent(intent).setClass(context, AlarmActivity::class.java).setAction(null)
                    .putExtra(EXTRA_NOTIF, shownId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The full-screen intent lets the system launch the alarm screen directly, e.g. over
            // the lock screen.
            n.setFullScreenIntent(alarmScreen, true)
                // даже попав в шторку, плашка ведёт на тот же экран с кнопками, а не в открытую заметку
                .setContentIntent(alarmScreen)
                // смахнул уведомление — выключил будильник
                .setDeleteIntent(actionIntent(context, ACTION_DISMISS, intent))
            // уведомление будильника снимается само через ALARM_RING_MS
            n.setTimeoutAfter(ALARM_RING_MS)
        } else if (noteId > 0) {
            // Labels mirror the Snooze branch: soft gives a later nudge, an event
            // EVENT_SNOOZE_MINUTES, and anything else SNOOZE_MINUTES, which is 60.
            val snoozeLabel = when {
                isSoft -> "Позже"
                isEvent -> "Через $EVENT_SNOOZE_MINUTES мин"
                else -> "Отложить 1 ч"
            }
            n.addAction(R.drawable.ic_undo, snoozeLabel, actionIntent(context, ACTION_SNOOZE, intent))
            if (category == "TASK") {
                n.addAction(R.drawable.ic_check, "Выполнено", actionIntent(context, ACTION_DONE, intent))
            }
        }

        val notification = n.build()
        // звук канала повторяется, пока уведомление не снято
        if (isAlarm) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        // Posting under shownId replaces an earlier notification for the same note, item and label
        // instead of stacking a second one.
        nm.notify(shownId, notification)
        // Ringing starts only after the notification is posted, and the timeout is scheduled at
        // once so the sound stops even if nothing is tapped.
        if (isAlarm) {
            TordevikVibe.startAlarm(context)
            stopAfterTimeout(context, intent)
            // на весь экран поверх чужого приложения — но не над выключенным экраном и не без спроса
            showOverApps(context, intent, shownId)
        } else {
            TordevikVibe.vibrateForNotification(context, CHANNEL_ID)
        }
        if (noteId > 0) {
            // Any source other than "ai", including none, is reported as user.
            val source = if (intent.getStringExtra(EXTRA_SOURCE) == "ai") "ai" else "user"
            Analytics.track("reminder_fired", "source" to source, "kind" to (if (itemId != null) "item" else "note"), "alarm" to isAlarm, EXTRA_FIRE to freshFire)
        }
    }

    /**
     * Builds a tap intent as a copy of the fired intent with the given action, so all reminder
     * extras and the fresh fire number come back to onReceive. The request code mixes note, item,
     * label and action, giving each button its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the
     * extras when one is reused.
     */
    private fun actionIntent(context: Context, action: String, fired: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            Objects.hash(fired.getLongExtra(EXTRA_ID, 0), fired.getStringExtra(EXTRA_ITEM), fired.getStringExtra(EXTRA_LABEL), action),
            Intent(fired).setClass(context, ReminderReceiver::class.java).setAction(action)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** Отложить продолжаем тем же будильником через десять минут, сколько бы раз его ни нажали. */
    private fun snoozeAgain(context: Context, fired: Intent) {
        // Without an AlarmManager the snooze does nothing.
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val again = PendingIntent.getBroadcast(
            context,
            Objects.hash(fired.getLongExtra(EXTRA_ID, 0), fired.getStringExtra(EXTRA_ITEM), fired.getStringExtra(EXTRA_LABEL), "again"),
            Intent(fired).setClass(context, ReminderReceiver::class.java).setAction(null),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // E.g. a tap at 07:00 rings again at 07:10. Each later tap replaces the pending alarm,
        // because the request code and intent stay the same.
        val at = System.currentTimeMillis() + EVENT_SNOOZE_MINUTES * 60_000L
        // setExactAndAllowWhileIdle throws a SecurityException when the exact-alarm permission is
        // missing. The fallback is an inexact alarm that can still fire in Doze.
        runCatching { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, again) }
            .onFailure { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, again) }
    }

    /**
     * Экран будильника поверх других приложений — только при включённом экране
     * и с разрешением на наложение.
     */
    private fun showOverApps(context: Context, fired: Intent, notifId: Int) {
        if (!context.getSystemService(PowerManager::class.java).isInteractive) return
        if (!Settings.canDrawOverlays(context)) return
        val screen = Intent(fired).setClass(context, AlarmActivity::class.java).setAction(null)
            .putExtra(EXTRA_NOTIF, notifId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        // A refused launch, such as a blocked background start, is swallowed; the notification's
        // full-screen intent remains the route to the screen.
        runCatching { context.startActivity(screen) }
    }

    /** Через ALARM_RING_MS присылает ALARM_TIMEOUT, который глушит звонок. */
    private fun stopAfterTimeout(context: Context, fired: Intent) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val gone = PendingIntent.getBroadcast(
            context,
            Objects.hash(fired.getLongExtra(EXTRA_ID, 0), fired.getStringExtra(EXTRA_ITEM), fired.getStringExtra(EXTRA_LABEL), ACTION_ALARM_TIMEOUT),
            Intent(fired).setClass(context, ReminderReceiver::class.java).setAction(ACTION_ALARM_TIMEOUT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // An inexact alarm, so the stop may land somewhat after ALARM_RING_MS.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_RING_MS, gone)
    }

    /** «Чтобы не забыть» напоминает через три часа — но не ночью: тогда в 10:00. */
    private fun laterNudge(): Long {
        // Three hours ahead in the system zone; hours 8 to 21 are kept as they are.
        val at = ZonedDateTime.now().plusHours(3)
        val hour = at.hour
        return if (hour in 8..21) at.toInstant().toEpochMilli()
        else (if (at.hour >= 22) at.plusDays(1) else at).withHour(10).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli()
    }

    /**
     * Takes the clock time of the old due date, or 09:00 when there is none, and puts it on the
     * day after today, not on the day after the old due date.
     */
    private fun tomorrow(due: Long?): Long {
        val zone = ZoneId.systemDefault()
        val time = due?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalTime() } ?: LocalTime.of(9, 0)
        return LocalDate.now(zone).plusDays(1).atTime(time).atZone(zone).toInstant().toEpochMilli()
    }

    /** Id уведомления по заметке, пункту и подписи. */
    private fun notifId(noteId: Long, itemId: String?, label: String?): Int =
        ("rem" + noteId + (itemId ?: "") + (label ?: "")).hashCode()

    companion object {
        // ensureChannel and ensureAlarmChannel delete the old ids, so only these channels stay in
        // system settings.
        const val CHANNEL_ID = "reminders_v2"
        const val ALARM_CHANNEL_ID = "alarms_v2"
        // старые каналы удаляются при создании новых
        private const val OLD_CHANNEL_ID = "reminders"
        private const val OLD_ALARM_CHANNEL_ID = "alarms"

        /** Будильник затыкается сам, если его не снять вовремя. */
        const val ALARM_RING_MS = 10 * 60_000L
        const val EXTRA_ID = "id"
        const val EXTRA_ITEM = "item"
        const val EXTRA_TITLE = "title"
        const val EXTRA_DUE = "dueAt"
        const val EXTRA_CATEGORY = "category"
        const val EXTRA_LABEL = "label"
        /** Сработало по будильнику, а не по напоминанию: полный экран поверх / во всю шторку. */
        const val EXTRA_ALARM = "alarm"
        /** Номер срабатывания. */
        const val EXTRA_FIRE = "fire"
        /** Сигнал, который при срабатывании отмечается сработавшим. */
        const val EXTRA_SIGNAL = "signal"
        /** Id нуджа, если уведомление пришло от него. */
        const val EXTRA_NUDGE = "nudge"
        /** Источник напоминания: «ai» или пользователь. */
        const val EXTRA_SOURCE = "source"
        /** Мягкое напоминание: вместо отложения — «Позже». */
        const val EXTRA_SOFT = "soft"
        /** Id показанного уведомления, которое снимают действия. */
        const val EXTRA_NOTIF = "notif"
        /** Действие пришло с открытого экрана — в аналитике «снаружи приложения» не учитывается. */
        const val EXTRA_OPENED = "opened"

        const val ACTION_DISMISS = "ru.tordevik.app.REMINDER_DISMISS"
        const val ACTION_DONE = "ru.tordevik.app.REMINDER_DONE"
        const val ACTION_SNOOZE = "ru.tordevik.app.REMINDER_SNOOZE"
        const val ACTION_TOMORROW = "ru.tordevik.app.REMINDER_TOMORROW"
        /** Выключить всплытие этой заметки. */
        const val ACTION_REVISIT_OFF = "ru.tordevik.app.REVISIT_OFF"
        private const val ACTION_ALARM_TIMEOUT = "ru.tordevik.app.ALARM_TIMEOUT"
        // The delay for plain reminders and tasks, and the source of the "Отложить 1 ч" label.
        private const val SNOOZE_MINUTES = 60

        /** На столько минут откладываются событие и будильник. */
        private const val EVENT_SNOOZE_MINUTES = 10

        // Formats due times as hours and minutes in the system default zone.
        private val timeFmt: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm", Locale("ru")).withZone(ZoneId.systemDefault())

        // The request code is the note id, so all notifications of one note share this
        // PendingIntent. FLAG_UPDATE_CURRENT gives it the extras of the latest firing.
        fun openNoteIntent(context: Context, noteId: Long, fired: Intent? = null): PendingIntent =
            PendingIntent.getActivity(
                context, noteId.toInt(), openIntent(context, noteId, fired),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        /** С данными срабатывания, если они есть. */
        fun openIntent(context: Context, noteId: Long, fired: Intent?): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra("ru.tordevik.app.HIGHLIGHT_NOTE", noteId)
                .putExtra("ru.tordevik.app.FROM", "reminder")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply {
                    // The fire data lets MainActivity tie an open to the firing that caused it.
                    if (fired != null) {
                        putExtra(EXTRA_FIRE, fired.getIntExtra(EXTRA_FIRE, 0))
                        putExtra(EXTRA_SOURCE, fired.getStringExtra(EXTRA_SOURCE))
                        putExtra(EXTRA_ITEM, fired.getStringExtra(EXTRA_ITEM))
                        putExtra(EXTRA_ALARM, fired.getBooleanExtra(EXTRA_ALARM, false))
                        putExtra(EXTRA_NUDGE, fired.getStringExtra(EXTRA_NUDGE))
                    }
                }

        // Runs in full on every alarm firing. Once the channel exists, the system keeps its sound
        // and importance as the user left them.
        fun ensureAlarmChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.deleteNotificationChannel(OLD_ALARM_CHANNEL_ID)
            // системный звук будильника, а если его нет — рингтон
            val builtIn = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // High importance lets the notification pop up as a heads-up.
            val channel = NotificationChannel(ALARM_CHANNEL_ID, "Будильник на дела", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    description = "Встречи и задачи со временем — звенит, пока не выключишь"
                    // USAGE_ALARM plays the sound on the alarm stream, so it follows alarm volume
                    // rather than notification volume.
                    setSound(builtIn, AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    // вибрацию даёт TordevikVibe, не канал
                    enableVibration(false)
                }
            nm.createNotificationChannel(channel)
        }

        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.deleteNotificationChannel(OLD_CHANNEL_ID)
            // Created only when absent, so the user's changes to the channel are left alone.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(CHANNEL_ID, "Напоминания", NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        description = "Напоминания о задачах и событиях"
                        // вибрацию даёт TordevikVibe, не канал
                        enableVibration(false)
                    }
                nm.createNotificationChannel(channel)
            }
        }
    }
}
