package ru.tordevik.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import ru.tordevik.app.MainActivity
import ru.tordevik.app.data.AgendaItem
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.RevisitStore
import ru.tordevik.app.ui.design.previewOf
import ru.tordevik.app.ui.tasks.TasksFormat

/**
 * Общая часть виджетов: обновление размещений, снимок данных, подписи строк
 * и отметки напоминаний, поставленных из виджета.
 */
object Widgets {
    /** Акцентный цвет виджетов. */
    const val ACCENT_COLOR = 0xFF0088FF.toInt()

    /** Цвет просроченных пунктов. */
    const val OVERDUE_COLOR = 0xFFE5393B.toInt()

    private val main = Handler(Looper.getMainLooper())

    private var appContext: Context? = null

    /**
     * The context is read when the runnable fires, so it uses the one from the latest call.
     */
    private val refreshLater = Runnable { appContext?.let(::refresh) }

    /**
     * Отложенное обновление: серия изменений за 500 мс сводится к одному
     * вызову [refresh].
     */
    fun notesChanged(context: Context) {
        appContext = context.applicationContext
        // Removing the pending run before posting restarts the 500 ms window, so only the last
        // call in a burst triggers a refresh.
        main.removeCallbacks(refreshLater)
        main.postDelayed(refreshLater, 500)
    }

    /** Перестроить размещения обоих провайдеров и переставить будильник. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        CaptureWidgetProvider.refresh(app)
        TasksWidgetProvider.refresh(app)
        scheduleTick(app)
    }

    /**
     * Снимок заметок и закреплений для виджетов; NotesStore перед этим
     * инициализируется.
     */
    fun content(context: Context): WidgetContent {
        NotesStore.init(context.applicationContext)
        return WidgetContent(
            notes = NotesStore.notes.toList(),
            now = System.currentTimeMillis(),
            revisit = RevisitStore.all(context),
        )
    }

    /**
     * Однократный будильник на ближайшую смену содержимого; если ни одного
     * виджета не размещено, он снимается.
     */
    private fun scheduleTick(context: Context) {
        val mgr = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, TasksWidgetProvider::class.java).setAction("ru.tordevik.app.WIDGETS_REFRESH"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Cancelling needs the same request code and intent as when the alarm was set, so the
        // PendingIntent is built first in both branches.
        if (!CaptureWidgetProvider.isPlaced(context) && !TasksWidgetProvider.isPlaced(context)) {
            mgr.cancel(pending)
            return
        }
        // RTC does not wake the device; a sleeping device refreshes on its next wake after the
        // time.
        mgr.set(AlarmManager.RTC, content(context).nextChange(), pending)
    }

    // Режим ленты задач (срочное или всё) хранится в префсах виджета.

    private fun widgetPrefs(context: Context) = context.getSharedPreferences("widget_tasks", Context.MODE_PRIVATE)

    /**
     * Urgent mode is the default until the first toggle.
     */
    fun tasksUrgent(context: Context) = widgetPrefs(context).getBoolean("urgent", true)

    fun toggleTasksMode(context: Context) {
        val p = widgetPrefs(context)
        p.edit().putBoolean("urgent", !p.getBoolean("urgent", true)).apply()
    }

    /** Заголовок строки: название заметки, иначе её превью, иначе заглушка. */
    fun title(note: Note): String = note.title.ifBlank { previewOf(note).ifBlank { "Без названия" } }

    fun title(item: AgendaItem): String = item.title.ifBlank { title(item.note) }

    /** Подпись времени пункта; null, если у пункта нет начала. */
    fun due(item: AgendaItem, withDay: Boolean): String? {
        val s = item.start ?: return null
        if (item.allDay) return if (withDay) TasksFormat.day(TasksFormat.date(s)) else "весь день"
        val main = if (withDay) TasksFormat.dayTime(s) else TasksFormat.time(s)
        // End time applies only to events that end after they start.
        val end = item.endAt?.takeIf { item.kind == AgendaItem.Kind.EVENT && it > s }
        // A range is shown only within one date; otherwise only the start.
        return if (end != null && TasksFormat.date(end) == TasksFormat.date(s)) {
            "$main – ${TasksFormat.time(end)}"
        } else {
            main
        }
    }

    /** Тап по строке открывает заметку в приложении. */
    fun openNoteIntent(context: Context, noteId: Long) = Intent(context, MainActivity::class.java)
        .putExtra("ru.tordevik.app.HIGHLIGHT_NOTE", noteId)
        .putExtra("ru.tordevik.app.FROM", "widget")
        .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP,
        )

    // Напоминания, поставленные из виджета: ключ пункта → время его начала.

    private fun alarms(context: Context) = context.getSharedPreferences("widget_alarms", Context.MODE_PRIVATE)

    /** Напоминание на этот пункт с тем же началом уже поставлено. */
    fun alarmSet(context: Context, item: AgendaItem): Boolean {
        item.start ?: return false
        // The -1 default never matches a real start, and a match needs the same start, so a moved
        // item reads as having no reminder.
        return alarms(context).getLong(item.key, -1L) == item.start
    }

    /** Запомнить напоминание на пункт; записи с уже прошедшим временем удаляются. */
    fun markAlarm(context: Context, item: AgendaItem) {
        val start = item.start ?: return
        val p = alarms(context)
        val now = System.currentTimeMillis()
        val edit = p.edit()
        // Values that are not Long count as 0 and are dropped with the entries whose time has
        // already passed, so the file stays limited to upcoming reminders.
        for ((k, v) in p.all) if ((v as? Long ?: 0L) < now) edit.remove(k)
        edit.putLong(item.key, start).apply()
    }
}
