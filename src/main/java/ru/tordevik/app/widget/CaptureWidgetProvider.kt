/*
 * Draws the home-screen capture widget from two pieces of process-wide state, a hidden flag and
 * the recording start time, and redraws every placed instance whenever setHidden or update changes
 * either one. render picks one of three looks: an invisible root while hidden, a recording look
 * with a running timer, or the idle look with an optional hint. The hint is read once per redraw
 * from Widgets.content and turned into display strings by Shown.of. It appears only on variants at
 * least WIDE_DP dp wide, and tapping it opens its note.
 */
package ru.tordevik.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import ru.tordevik.app.MainActivity
import ru.tordevik.app.R
import ru.tordevik.app.capture.CaptureNotification
import ru.tordevik.app.capture.TextCaptureActivity
import ru.tordevik.app.data.CaptureSource

/**
 * Виджет на рабочий стол: три точки входа — голос, текст и открыть
 * TordeVik. На широких вариантах показывает ещё ближайшее дело или заметку.
 */
class CaptureWidgetProvider : AppWidgetProvider() {

    /**
     * The system's update broadcast is passed on to Widgets.refresh with only the context.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Widgets.refresh(context)
    }

    /**
     * A resize re-renders just this instance, so below API 31 the width test in render sees the
     * new appWidgetMinWidth.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        render(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    companion object {
        /**
         * Width threshold in dp for the hint variant. On API 31+ it is a key of the size map;
         * below that it is compared with appWidgetMinWidth, so 250 dp shows the hint and 180 dp
         * does not.
         */
        private const val WIDE_DP = 220f

        /**
         * Companion state is shared by every widget instance and lives only in process memory, so
         * a new process starts unhidden and not recording.
         */
        private var hidden: Boolean = false
        /**
         * Null means no recording; otherwise it is the chronometer base, which RemoteViews reads
         * in the SystemClock.elapsedRealtime timebase.
         */
        private var recordingSince: Long? = null

        fun setHidden(context: Context, hide: Boolean) {
            hidden = hide
            refresh(context)
        }

        /**
         * Passing null switches every instance back to the idle look and rereads widget content.
         */
        fun update(context: Context, recordingSince: Long?) {
            this.recordingSince = recordingSince
            refresh(context)
        }

        /**
         * Перерисовать все виджеты.
         */
        fun refresh(context: Context) {
            val mgr  = AppWidgetManager.getInstance(context)
            val self = ComponentName(context, CaptureWidgetProvider::class.java)
            val ids  = mgr.getAppWidgetIds(self)
            if (ids.isEmpty()) return
            render(context, mgr, ids)
        }

        /** Стоит ли вообще виджет на экране. */
        fun isPlaced(context: Context): Boolean {
            val mgr = AppWidgetManager.getInstance(context)
            return mgr.getAppWidgetIds(ComponentName(context, CaptureWidgetProvider::class.java)).isNotEmpty()
        }

        // ── отрисовка ─────────────────────────────────────────────

        private fun render(context: Context, mgr: AppWidgetManager, ids: IntArray) {
            // While hidden, no content is read and one RemoteViews goes to all ids at once.
            if (hidden) {
                val hiddenViews = RemoteViews(context.packageName, R.layout.widget_capture)
                // Скрытый виджет: корень невидим, но место остаётся занятым.
                hiddenViews.setViewVisibility(R.id.widget_root, View.INVISIBLE)
                mgr.updateAppWidget(ids, hiddenViews)
                return
            }

            // Содержимое читается один раз для всех вариантов; во время записи не нужно.
            val rec   = recordingSince
            // While recording, content stays null, so shown is null and no hint appears on any
            // variant.
            val content = if (rec == null) Widgets.content(context) else null

            // A task hint wins; the note hint is used only without one, and if both are null the
            // idle label shows.
            val shown = content?.hint()?.let { Shown.of(it) }
                ?: content?.noteHint()?.let { Shown.of(it) }

            val theme = WidgetTheme.of(context)

            for (id in ids) {
                // On API 31+ both variants are sent and the launcher chooses between them by the
                // instance's size.
                val views = if (Build.VERSION.SDK_INT >= 31) {
                    // Система сама выбирает вариант по размеру.
                    RemoteViews(
                        mapOf(
                            SizeF(0f, 0f)      to build(context, theme, rec, null),
                            SizeF(WIDE_DP, 0f) to build(context, theme, rec, shown),
                        ),
                    )
                } else {
                    // Bundle.getInt gives 0 when the option is missing, which falls to the narrow
                    // variant.
                    val widthDp = mgr.getAppWidgetOptions(id).getInt("appWidgetMinWidth")
                    build(context, theme, rec, if (widthDp >= WIDE_DP) shown else null)
                }
                mgr.updateAppWidget(id, views)
            }
        }

        /**
         * @param hint заполнен только на широких вариантах, и то если было чего показать.
         */
        private fun build(
            context: Context,
            theme: WidgetTheme,
            recordingSince: Long?,
            hint: Shown?,
        ): RemoteViews {
            val voice = CaptureNotification.voiceServiceIntent(context, CaptureSource.WIDGET)

            val typeIntent = Intent(context, TextCaptureActivity::class.java).apply {
                putExtra("ru.tordevik.app.SOURCE", "WIDGET")
                putExtra("ru.tordevik.app.HIDE_WIDGET", true)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Request codes 2, 3 and 4 keep the text, app and note PendingIntents apart.
            // FLAG_UPDATE_CURRENT puts the newest extras into an existing one with the same code.
            val type = PendingIntent.getActivity(
                context, 2, typeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val appIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                putExtra("ru.tordevik.app.FROM", "widget")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val app = PendingIntent.getActivity(
                context, 3, appIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val views = RemoteViews(context.packageName, R.layout.widget_capture)
            // Set explicitly so that leaving the hidden state shows the root again.
            views.setViewVisibility(R.id.widget_root, View.VISIBLE)
            views.setInt(R.id.widget_root, "setBackgroundResource", theme.background)
            views.setTextColor(R.id.widget_label, theme.label)
            views.setTextColor(R.id.widget_hint_title, theme.label)
            views.setTextColor(R.id.widget_hint_next, theme.labelSecondary)
            views.setInt(R.id.widget_divider, "setBackgroundColor", theme.separator)
            views.setInt(R.id.widget_text, "setColorFilter", theme.icon)

            views.setOnClickPendingIntent(R.id.widget_voice, voice)
            views.setOnClickPendingIntent(R.id.widget_text, type)
            views.setOnClickPendingIntent(R.id.widget_app, app)

            // Recording look: the hint is removed on every width, the label asks for a tap to save
            // and the mic shows a stop icon. The mic keeps the same voice PendingIntent.
            if (recordingSince != null) {
                // Counts upward from recordingSince, so the shown time is elapsedRealtime minus
                // that base.
                views.setChronometer(R.id.widget_timer, recordingSince, null, true)
                views.setViewVisibility(R.id.widget_timer, View.VISIBLE)
                views.setViewVisibility(R.id.widget_label, View.VISIBLE)
                views.setViewVisibility(R.id.widget_hint, View.GONE)
                views.setTextViewText(R.id.widget_label, "Нажми — сохранить")
                views.setImageViewResource(R.id.widget_mic, R.drawable.ic_stop)
                views.setInt(R.id.widget_mic, "setBackgroundResource", R.drawable.widget_mic_bg_rec)
            } else {
                views.setChronometer(R.id.widget_timer, 0, null, false)
                views.setViewVisibility(R.id.widget_timer, View.GONE)
                views.setImageViewResource(R.id.widget_mic, R.drawable.ic_mic)
                views.setInt(R.id.widget_mic, "setBackgroundResource", R.drawable.widget_mic_bg)

                if (hint != null) {
                    views.setViewVisibility(R.id.widget_label, View.GONE)
                    views.setViewVisibility(R.id.widget_hint, View.VISIBLE)
                    views.setTextViewText(R.id.widget_hint_meta, hint.meta)
                    views.setTextColor(R.id.widget_hint_meta, if (hint.overdue) Widgets.OVERDUE_COLOR else Widgets.ACCENT_COLOR)
                    views.setTextViewText(R.id.widget_hint_title, hint.title)
                    views.setTextViewText(R.id.widget_hint_next, hint.next ?: "")
                    views.setViewVisibility(R.id.widget_hint_next, if (hint.next != null) View.VISIBLE else View.GONE)
                    // The title gets two lines only when there is no next line to take the second.
                    views.setInt(R.id.widget_hint_title, "setMaxLines", if (hint.next != null) 1 else 2)

                    val note = PendingIntent.getActivity(
                        context, 4, Widgets.openNoteIntent(context, hint.noteId),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    views.setOnClickPendingIntent(R.id.widget_hint, note)
                } else {
                    views.setViewVisibility(R.id.widget_hint, View.GONE)
                    views.setViewVisibility(R.id.widget_label, View.VISIBLE)
                    views.setTextViewText(R.id.widget_label, "Записать мысль")
                }
            }
            return views
        }

        /** То, что виджет готов показать: уже разложено по строкам. */
        private class Shown(
            val meta: String,
            val title: String,
            val noteId: Long,
            val overdue: Boolean = false,
            val next: String? = null,
        ) {
            companion object {
                fun of(hint: WidgetContent.Hint): Shown {
                    // The next item gets its own line, so it is taken out of the count: more 3
                    // with a next item gives "ещё 2", and more 1 gives 0 and no suffix.
                    val more = hint.more - if (hint.next != null) 1 else 0
                    // Branches are checked in order: overdue first, then no start time, then a
                    // start already reached, else a later start today.
                    val meta = when {
                        hint.overdue -> "Просрочено" + if (more > 0) ", ещё $more" else ""
                        hint.item.start == null -> "Сегодня"
                        hint.item.start <= System.currentTimeMillis() -> "Идёт сейчас"
                        else -> "Сегодня в ${Widgets.due(hint.item, false)}"
                    }
                    val next = hint.next?.let { s ->
                        val whenTxt = when {
                            // Overdue and all-day next items show no time. Otherwise the time and
                            // " · " go before the title, or nothing when Widgets.due gives null.
                            hint.overdue || s.allDay -> ""
                            else -> Widgets.due(s, false)?.let { "$it · " } ?: ""
                        }
                        whenTxt + Widgets.title(s)
                    }
                    return Shown(meta, Widgets.title(hint.item), hint.item.note.id, hint.overdue, next)
                }

                /** Подсказка по заметке: вопрос для уточнения или заметка без срока. */
                fun of(hint: WidgetContent.NoteHint): Shown {
                    val note = hint.note
                    // A question hint shows the AI question, or the note title when there is none,
                    // with overdue false and no next line.
                    if (hint.question) {
                        return Shown(
                            meta = "Уточни, чтобы не ошибиться",
                            title = note.aiQuestion?.text ?: Widgets.title(note),
                            noteId = note.id,
                        )
                    }
                    // A note with items is labelled as having no deadline; one without items is a
                    // plain thought.
                    val kind = if (note.items.isNotEmpty()) "Без срока" else "Мысль"
                    // Counts whole 24-hour spans, not calendar days: 30 hours ago gives 1
                    // ("вчера"), and 23 hours gives 0 ("сегодня").
                    val days = ((System.currentTimeMillis() - note.createdAt) / 86_400_000L).toInt()
                    val ago = when (days) {
                        0    -> "сегодня"
                        1    -> "вчера"
                        else -> "$days дн. назад"
                    }
                    // A blank or missing AI summary falls back to the note title.
                    return Shown(
                        meta   = "$kind, $ago",
                        title  = note.aiSummary?.ifBlank { null } ?: Widgets.title(note),
                        noteId = note.id,
                    )
                }
            }
        }
    }
}
