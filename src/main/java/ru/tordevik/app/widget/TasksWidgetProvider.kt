/*
 * Draws the home-screen tasks widget and handles taps on it. Rendering runs refresh, then build,
 * then header and item, which turn the rows of Widgets.content into RemoteViews pushed to every
 * placed widget of this provider. Each tap inside a row is a broadcast back to this provider,
 * built by broadcast with the note id and an optional item id. onReceive routes it by action, and
 * target resolves it back to a note or an item. done and alarm change state and then call refresh,
 * so the widget shows the result. The mode button toggles between urgent and undated tasks before
 * the same redraw.
 */
package ru.tordevik.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import java.util.Objects
import ru.tordevik.app.MainActivity
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.capture.TextCaptureActivity
import ru.tordevik.app.data.AgendaGroup
import ru.tordevik.app.data.AgendaItem
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.reminder.ReminderReceiver

/**
 * Виджет «Дела»: повестка по группам (срочное — просрочено, сегодня, завтра; или всё без
 * срока), у строки — отметка «сделано» и будильник на ближайшие сутки.
 */
class TasksWidgetProvider : AppWidgetProvider() {

    /**
     * System update requests go to the shared Widgets.refresh, not to this class's own refresh.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Widgets.refresh(context)
    }

    /**
     * The widget's own actions are matched first. Anything else, including the system's widget
     * update broadcast, goes to the base class, which passes updates on to onUpdate.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Будильник на смену содержимого: полночь, начало и конец событий.
            ACTION_REFRESH -> Widgets.refresh(context)
            // The mode is stored before redrawing, because build reads it back through
            // Widgets.tasksUrgent.
            ACTION_MODE -> {
                Widgets.toggleTasksMode(context)
                refresh(context)
            }
            ACTION_DONE -> done(context, intent)
            ACTION_ALARM -> alarm(context, intent)
            else -> super.onReceive(context, intent)
        }
    }

    companion object {
        /**
         * Public, so code outside the class can refer to it. The other three actions are private,
         * since only this class builds intents for them.
         */
        const val ACTION_REFRESH = "ru.tordevik.app.WIDGETS_REFRESH"
        private const val ACTION_MODE = "ru.tordevik.app.WIDGET_TASKS_MODE"
        private const val ACTION_DONE = "ru.tordevik.app.WIDGET_TASK_DONE"
        private const val ACTION_ALARM = "ru.tordevik.app.WIDGET_TASK_ALARM"

        /** Сколько строк (с заголовками групп) помещается в виджет. */
        private const val MAX_ROWS = 12

        /** Перерисовать все размещённые виджеты дел. */
        fun refresh(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, TasksWidgetProvider::class.java))
            // With no widget placed, the content is never built.
            if (ids.isEmpty()) return
            // Every id gets the same RemoteViews, so all placed copies show the same mode and
            // rows.
            mgr.updateAppWidget(ids, build(context))
        }

        /** Стоит ли виджет дел на экране. */
        fun isPlaced(context: Context): Boolean =
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, TasksWidgetProvider::class.java)).isNotEmpty()

        /**
         * Reads the theme, the current mode and the agenda once, then fills the header, the three
         * buttons and the row list from them.
         */
        private fun build(context: Context): RemoteViews {
            val theme = WidgetTheme.of(context)
            val urgent = Widgets.tasksUrgent(context)
            val content = Widgets.content(context)
            val views = RemoteViews(context.packageName, R.layout.widget_tasks)
            views.setInt(R.id.widget_tasks_root, "setBackgroundResource", theme.background)
            views.setTextColor(R.id.widget_tasks_title, theme.label)
            val count = content.count(urgent)
            // A zero count leaves the badge empty rather than showing "0".
            views.setTextViewText(R.id.widget_tasks_count, if (count > 0) count.toString() else "")
            views.setTextColor(R.id.widget_tasks_count, theme.labelSecondary)
            views.setTextViewText(R.id.widget_tasks_mode_text, if (urgent) "Срочное" else "Без срока")
            views.setTextColor(R.id.widget_tasks_mode_text, theme.labelSecondary)
            views.setInt(R.id.widget_tasks_mode_icon, "setColorFilter", theme.icon)
            views.setInt(R.id.widget_tasks_add, "setColorFilter", theme.icon)
            views.setInt(R.id.widget_tasks_open, "setColorFilter", theme.icon)
            // Slot 0 with no item gives the mode button a request code of its own.
            views.setOnClickPendingIntent(R.id.widget_tasks_mode, broadcast(context, ACTION_MODE, 0, null))

            val add = Intent(context, TextCaptureActivity::class.java)
                .putExtra("ru.tordevik.app.SOURCE", "WIDGET")
                .putExtra("ru.tordevik.app.CATEGORY", "TASK")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Fixed request codes 5 and 6 keep the add and open PendingIntents apart.
            // FLAG_UPDATE_CURRENT refreshes their extras on each build, and FLAG_IMMUTABLE stops
            // other apps from filling in the intent.
            views.setOnClickPendingIntent(R.id.widget_tasks_add, PendingIntent.getActivity(
                context, 5, add, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ))
            val open = Intent(context, MainActivity::class.java)
                .putExtra("ru.tordevik.app.OPEN_TASKS", true)
                .putExtra("ru.tordevik.app.FROM", "widget")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            views.setOnClickPendingIntent(R.id.widget_tasks_open, PendingIntent.getActivity(
                context, 6, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ))

            // The cap counts group headers as rows: three groups with three items each fill all
            // 12.
            val rows = content.rows(urgent).take(MAX_ROWS)
            // The list is emptied before rows are added, so it holds exactly the rows of this
            // build.
            views.removeAllViews(R.id.widget_tasks_list)
            for (row in rows) {
                views.addView(R.id.widget_tasks_list, when (row) {
                    is WidgetContent.Row.Header -> header(context, theme, row)
                    is WidgetContent.Row.Item -> item(context, theme, row)
                })
            }
            // The empty text is filled in for both modes but shown only when there are no rows,
            // and its wording follows the mode.
            views.setViewVisibility(R.id.widget_tasks_list, if (rows.isEmpty()) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.widget_tasks_empty, if (rows.isEmpty()) View.VISIBLE else View.GONE)
            views.setTextViewText(R.id.widget_tasks_empty, if (urgent) "Срочных дел нет" else "Дел без срока нет")
            views.setTextColor(R.id.widget_tasks_empty, theme.labelSecondary)
            return views
        }

        private fun header(context: Context, theme: WidgetTheme, row: WidgetContent.Row.Header): RemoteViews =
            RemoteViews(context.packageName, R.layout.widget_tasks_header).apply {
                setTextViewText(R.id.widget_group_title, row.group.title)
                // Only the overdue group's title uses the overdue colour; every other group uses
                // the theme's secondary label colour.
                setTextColor(R.id.widget_group_title,
                    if (row.group == AgendaGroup.OVERDUE) Widgets.OVERDUE_COLOR else theme.labelSecondary)
                setTextViewText(R.id.widget_group_count, row.count.toString())
                setTextColor(R.id.widget_group_count, theme.labelTertiary)
            }

        private fun item(context: Context, theme: WidgetTheme, row: WidgetContent.Row.Item): RemoteViews {
            val item = row.item
            val v = RemoteViews(context.packageName, R.layout.widget_tasks_row)
            v.setTextViewText(R.id.widget_row_title, Widgets.title(item))
            v.setTextColor(R.id.widget_row_title, theme.label)
            // Сегодняшним хватает времени; остальным нужен и день.
            val due = Widgets.due(item, withDay = row.group != AgendaGroup.TODAY)
            // Rows without a due value hide the meta line entirely instead of leaving a blank gap.
            v.setTextViewText(R.id.widget_row_meta, due ?: "")
            v.setViewVisibility(R.id.widget_row_meta, if (due != null) View.VISIBLE else View.GONE)
            // The due text is coloured by the row's own overdue flag, whatever group it is in.
            v.setTextColor(R.id.widget_row_meta, if (row.overdue) Widgets.OVERDUE_COLOR else theme.labelSecondary)
            // Событие не отмечают выполненным: вместо галочки — цветная полоска.
            if (item.kind == AgendaItem.Kind.EVENT) {
                // No click handler is set on the bar, so tapping it does nothing.
                v.setImageViewResource(R.id.widget_row_check, R.drawable.widget_event_bar)
            } else {
                v.setImageViewResource(R.id.widget_row_check, theme.check)
                v.setOnClickPendingIntent(R.id.widget_row_check, broadcast(context, ACTION_DONE, 1, item))
            }
            v.setViewVisibility(R.id.widget_row_alarm, if (row.canAlarm) View.VISIBLE else View.GONE)
            if (row.canAlarm) {
                // The alarm icon switches to the "on" drawable when Widgets reports an alarm
                // already set for this item.
                val set = Widgets.alarmSet(context, item)
                v.setImageViewResource(R.id.widget_row_alarm, if (set) R.drawable.widget_alarm_on else theme.alarm)
                v.setOnClickPendingIntent(R.id.widget_row_alarm, broadcast(context, ACTION_ALARM, 2, item))
            }
            // Hashing the item key with 3 gives each row's open-note intent its own request code,
            // so the rows do not replace one another's target note.
            v.setOnClickPendingIntent(R.id.widget_row, PendingIntent.getActivity(
                context, Objects.hash(item.key, 3), Widgets.openNoteIntent(context, item.note.id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ))
            return v
        }

        /** Нажатие внутри виджета — широковещательное намерение сюда же; код свой у каждой строки. */
        private fun broadcast(context: Context, action: String, slot: Int, item: AgendaItem?): PendingIntent {
            // An explicit component, so the tap is delivered to this provider only.
            val intent = Intent(context, TasksWidgetProvider::class.java).setAction(action)
            if (item != null) {
                // item.item?.id is null when the row stands for a whole note, and target then
                // treats the tap as aimed at the note.
                intent.putExtra(ReminderReceiver.EXTRA_ID, item.note.id)
                intent.putExtra(ReminderReceiver.EXTRA_ITEM, item.item?.id)
            }
            // Extras are ignored when PendingIntents are matched, so intents with the same action
            // and component differ only by request code. Hashing the item key with the slot (0
            // mode, 1 done, 2 alarm) gives each row and button its own code, so
            // FLAG_UPDATE_CURRENT does not overwrite one row's ids with another's.
            return PendingIntent.getBroadcast(
                context, Objects.hash(item?.key, slot), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** Пункт (или заметка без пунктов), к которому относится нажатие. */
        private fun target(context: Context, intent: Intent): AgendaItem? {
            // The store is set up with the application context before reading, because this runs
            // from a broadcast and not from the app's screens.
            NotesStore.init(context.applicationContext)
            // A missing id reads as 0L. A note that cannot be found yields null, and the tap is
            // ignored.
            val note = NotesStore.get(intent.getLongExtra(ReminderReceiver.EXTRA_ID, 0L)) ?: return null
            // No item id means the tap is for the note as a whole.
            val itemId = intent.getStringExtra(ReminderReceiver.EXTRA_ITEM) ?: return AgendaItem(note, null)
            // An item id no longer present in the note, such as a deleted item, also yields null.
            return note.items.find { it.id == itemId }?.let { AgendaItem(note, it) }
        }

        private fun done(context: Context, intent: Intent) {
            val target = target(context, intent) ?: return
            // Logged before the change is stored.
            Analytics.taskToggled(target.note, true, "widget")
            val itemId = target.item?.id
            // A row for an item marks only that item done, and a whole-note row marks the note
            // itself.
            if (itemId != null) NotesStore.setItemDone(target.note.id, itemId, true)
            else NotesStore.update(target.note.id) { it.copy(done = true) }
            // Redrawn at once so the widget reflects the new state.
            refresh(context)
        }

        /** Будильник на начало пункта: тот же ReminderReceiver, что и у напоминаний, в режиме будильника. */
        private fun alarm(context: Context, intent: Intent) {
            val target = target(context, intent) ?: return
            // Only a future start can be scheduled, so a past or missing start leaves the tap
            // without effect.
            val start = target.start?.takeIf { it > System.currentTimeMillis() } ?: return
            // Without the AlarmManager service nothing is scheduled or recorded.
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            // The category is EVENT for events and TASK for everything else.
            val fire = Intent(context, ReminderReceiver::class.java)
                .putExtra(ReminderReceiver.EXTRA_ID, target.note.id)
                .putExtra(ReminderReceiver.EXTRA_ITEM, target.item?.id)
                .putExtra(ReminderReceiver.EXTRA_TITLE, Widgets.title(target))
                .putExtra(ReminderReceiver.EXTRA_DUE, start)
                .putExtra(ReminderReceiver.EXTRA_CATEGORY, if (target.kind == AgendaItem.Kind.EVENT) "EVENT" else "TASK")
                .putExtra(ReminderReceiver.EXTRA_ALARM, true)
            // The request code comes from the item key and a fixed tag, so tapping the same row
            // again updates its one pending alarm instead of adding a second.
            val pi = PendingIntent.getBroadcast(
                context, Objects.hash(target.key, "widget-alarm"), fire,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // setAlarmClock нужен для точного будильника; без разрешения — неточный.
            runCatching {
                // AlarmClockInfo also carries the intent that opens the note, which the system
                // uses when the user taps the alarm it shows.
                am.setAlarmClock(
                    AlarmManager.AlarmClockInfo(start, ReminderReceiver.openNoteIntent(context, target.note.id)), pi,
                )
            }.onFailure { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pi) }
            // Recorded after scheduling, then the widget is redrawn.
            Widgets.markAlarm(context, target)
            refresh(context)
        }
    }
}
