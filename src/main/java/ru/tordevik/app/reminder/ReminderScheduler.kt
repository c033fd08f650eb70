package ru.tordevik.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.getSystemService
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Objects
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.DueParser
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteItem
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings

/**
 * Планирует системные напоминания: для каждого пункта заметки — несколько
 * сигналов вокруг его срока.
 */
object ReminderScheduler {

    private const val MAX_ITEMS = 8        // пунктов заметки, обрабатываемых за раз
    private const val MAX_SLOTS = 4        // сигналов на одну задачу (см. кодирование кодов)
    private const val LATE_MS = 15 * 60_000L   // насколько поздно ещё можно доиграть пропущенный сигнал

    // Виды сигналов, которые доигрываются с опозданием, если их время уже прошло.
    private val EXACT = setOf(
        ReminderPlan.Kind.SOON,
        ReminderPlan.Kind.START,
        ReminderPlan.Kind.DUE,
        ReminderPlan.Kind.NUDGE,
    )

    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    fun sync(context: Context, note: Note) {
        // Clear every request code for this note first, so signals that were removed or moved do
        // not stay armed. Each sync starts with nothing scheduled for the note.
        cancelAll(context, note.id)
        val am = context.getSystemService<AlarmManager>() ?: return
        val now = System.currentTimeMillis()
        if (note.items.isEmpty()) {
            val at = note.dueAt
            if (at == null || !note.hasPlainReminder) {
                // Срока нет или это не простое напоминание — пробуем свой разбор текста заметки.
                provisional(context, am, note, now); return
            }
            if (!Settings.noteRemindEnabled || at <= now) return
            scheduleOne(context, am, note, item = null, idx = 0, slot = 0,
                triggerAt = at, label = "Напоминание")
            return
        }

        val warnings = Settings.reminderPrefs()
        val zone = ZoneId.systemDefault()
        note.items.take(MAX_ITEMS).forEachIndexed { idx, item ->
            val remind = if (item.isEvent) Settings.eventRemindEnabled
                         else Settings.taskRemindEnabled
            if (!remind) return@forEachIndexed

            // The window starts LATE_MS back, so signals up to 15 minutes old are still returned
            // and can be played late. For example, at 12:00 anything from 11:45 on is kept. The
            // slot index is the position in this trimmed list (0..MAX_SLOTS-1), which is the range
            // cancelAll clears.
            val signals = ReminderPlan.signals(item, now - LATE_MS, zone, warnings, note.createdAt)
                .take(MAX_SLOTS)
            // один «будильник» — главная веха, только в будильниковом режиме
            val alarming = if (Settings.alarmEvents) ReminderPlan.alarmSignal(item, signals) else null
            // Последняя веха, которая уже прошла: ответственное «проснись» не теряем —
            // разошлём его сразу, если ещё ни разу не слали (ключ «отправлено» это гарантирует).
            val lastDue = signals.lastOrNull { it.at <= now && it.kind in EXACT }

            // Future signals are scheduled. Among past ones, only lastDue is played late, and
            // every earlier past signal is dropped.
            signals.forEachIndexed { slot, sig ->
                val soft = sig.kind == ReminderPlan.Kind.NUDGE      // назойливое — без будильника
                if (sig.at > now) {
                    scheduleOne(context, am, note, item, idx, slot, sig.at, sig.label,
                        alarm = sig == alarming, soft = soft)
                } else if (sig == lastDue) {
                    // Просроченный ответственный сигнал — доигрываем «поздно», один раз.
                    fireLate(context, note, item, sig.at, sig == alarming, soft)
                }
            }
        }
        // пункты вне первых MAX_ITEMS не планируются
    }

    /**
     * Предварительное напоминание по тексту заметки, пока ИИ её не разобрал:
     * свой парсер, время создания заметки — опорная точка
     * («сегодня 20:00», а не «сегодня 20:00 в следующем году»).
     */
    private fun provisional(context: Context, am: AlarmManager, note: Note, now: Long) {
        if (note.aiStatus == "done") return                 // ИИ уже сказал — он главный
        if (!Settings.taskRemindEnabled) return
        // Only notes created in the last 24 hours (86 400 000 ms) get a provisional reminder.
        if (now - note.createdAt > 24 * 3_600_000L) return  // текст старее суток — не лезем
        val due = DueParser.parse(note.title + " " + note.body, note.createdAt) ?: return
        // A time without a clock part, or one more than LATE_MS in the past, gives nothing. A time
        // between now - LATE_MS and now is played late below.
        if (!due.hasTime || due.at <= now - LATE_MS) return
        if (due.at > now) {
            scheduleOne(context, am, note, item = null, idx = 0, slot = 0,
                triggerAt = due.at, label = "Пора",
                alarm = Settings.alarmEvents, dueAt = due.at)
        } else {
            // заметку поздно подняли: время уже наступило — сигналим сразу, один раз
            fireLate(context, note, null, due.at, Settings.alarmEvents)
        }
    }

    /**
     * Просроченное «проснись» — мгновенно, под анти-дубль FiredSignals.
     * [soft] — назойливое, без будильника; для точных вех будильник даёт явный [alarm].
     */
    private fun fireLate(
        context: Context, note: Note, item: NoteItem?, at: Long, alarm: Boolean, soft: Boolean = false,
    ) {
        // This key has the same shape as the "signal" extra scheduleOne puts in its intent.
        // Repeated syncs inside the late window therefore find it and do not send the signal
        // again.
        val key = FiredSignals.key(note.uuid, item?.id, at)
        if (FiredSignals.has(context, key)) return
        // The key is marked before sending, so a second call never gets past the check above, even
        // if the broadcast itself fails.
        FiredSignals.mark(context, key)
        val label = if (soft) "Не забыть"
                else "Было в " + clock.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()))
        // FLAG_RECEIVER_FOREGROUND asks for foreground-priority delivery, so the late signal is
        // not queued behind background broadcasts.
        context.sendBroadcast(
            signalIntent(context, note, item, label, alarm,
                dueAt = if (soft) null else at, key = key, soft = soft)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        )
    }

    /** Перепланировать все заметки. */
    fun syncAll(context: Context) {
        NotesStore.notes.forEach { sync(context, it) }
    }

    /**
     * Переключить будильниковый режим событий: сохраняем настройку и сразу
     * всё перепланируем.
     */
    fun setAlarmEvents(context: Context, on: Boolean, from: String) {
        Settings.saveAlarmEvents(on)
        Analytics.track("alarm_events", "on" to on, "from" to from)
        syncAll(context)
    }

    /**
     * Планирует тестовый сигнал через [ReminderReceiver] примерно через 8 секунд:
     * обычное напоминание или, при [alarm], будильник.
     */
    fun scheduleTest(context: Context, alarm: Boolean = false) {
        val am = context.getSystemService<AlarmManager>() ?: return
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("id", -1L)
            putExtra("title", if (alarm) "Проверка будильника" else "Проверка напоминаний")
            putExtra("label", if (alarm) "Так звенит дело, когда пора" else "Так будет приходить напоминание")
            putExtra("dueAt", 0L)
            putExtra("alarm", alarm)
        }
        // Each variant has its own request code, so scheduling one test does not overwrite the
        // other through FLAG_UPDATE_CURRENT.
        val reqCode = if (alarm) 999998 else 999999   // свой код для каждого варианта
        val pi = pendingIntent(context, reqCode, intent)
        val at = System.currentTimeMillis() + 8_000L
        // Before Android 12 (S), exact alarms need no permission. From S on,
        // canScheduleExactAlarms decides.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        try {
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (_: Throwable) {
            // If the exact call throws, for example a SecurityException after the permission is
            // revoked, the test still goes out as an inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    fun cancelAll(context: Context, id: Long) {
        val am = context.getSystemService<AlarmManager>() ?: return
        for (idx in 0 until MAX_ITEMS) for (slot in 0 until MAX_SLOTS) {
            // AlarmManager.cancel matches by Intent.filterEquals, which ignores extras. A bare
            // intent to ReminderReceiver with the same request code therefore cancels the
            // scheduled one.
            am.cancel(pendingIntent(context, requestCode(id, idx, slot), null))
        }
        // также коды вида id + slot
        for (slot in 0 until MAX_SLOTS) am.cancel(pendingIntent(context, (id.toInt() + slot), null))
    }

    /**
     * The result depends only on (id, idx, slot), so cancelAll can rebuild the same codes without
     * knowing what was scheduled.
     */
    private fun requestCode(id: Long, idx: Int, slot: Int): Int =
        Objects.hash(id, idx, slot)

    private fun scheduleOne(
        context: Context, am: AlarmManager, note: Note, item: NoteItem?,
        idx: Int, slot: Int, triggerAt: Long,
        label: String, alarm: Boolean = false, dueAt: Long? = null, soft: Boolean = false,
    ) {
        val key = FiredSignals.key(note.uuid, item?.id, triggerAt)
        val intent = signalIntent(context, note, item, label, alarm, dueAt, key, soft)
        // Reusing the same request code makes a reschedule replace the earlier PendingIntent and
        // its extras, instead of adding a second alarm.
        val pi = pendingIntent(context, requestCode(note.id, idx, slot), intent)
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        try {
            if (exact && alarm) {
                // Настоящий будильник: setAlarmClock будит устройство ровно в triggerAt
                // и показывает значок будильника.
                am.setAlarmClock(
                    AlarmManager.AlarmClockInfo(triggerAt, ReminderReceiver.openNoteIntent(context, note.id)),
                    pi,
                )
            } else if (exact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        } catch (_: Throwable) {
            // An exact or alarm-clock call that throws falls back to an inexact wake-up at the
            // same time, so the signal is delayed rather than lost.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }

    private fun signalIntent(
        context: Context, note: Note, item: NoteItem?,
        label: String, alarm: Boolean, dueAt: Long?, key: String, soft: Boolean = false,
    ) = Intent(context, ReminderReceiver::class.java).apply {
        putExtra("id", note.id)
        putExtra("item", item?.id)
        putExtra("title", item?.text ?: note.title)
        // The explicit dueAt wins, then the item's due time, then the note's. If none is set, 0 is
        // sent.
        putExtra("dueAt", dueAt ?: item?.dueAt ?: note.dueAt ?: 0L)
        putExtra("label", label)
        putExtra("category", item?.kind?.name)
        putExtra("source", item?.source ?: note.dueSource)
        putExtra("alarm", alarm)
        putExtra("signal", key)
        putExtra("soft", soft)
    }

    /**
     * Every PendingIntent here uses FLAG_UPDATE_CURRENT: when the request code matches, the extras
     * of the existing one are replaced.
     */
    private fun pendingIntent(context: Context, requestCode: Int, intent: Intent?): PendingIntent =
        PendingIntent.getBroadcast(
            context, requestCode, intent ?: Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
