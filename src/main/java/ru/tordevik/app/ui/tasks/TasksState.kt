package ru.tordevik.app.ui.tasks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.Settings
import ru.tordevik.app.ui.note.NotePreset

/**
 * Состояние таба «Дела»: активный вид (запоминается между запусками) и выбранная дата.
 */
class TasksState(private val zone: ZoneId = ZoneId.systemDefault()) {
    // Вид восстанавливается из настроек; неизвестное значение — Список.
    var view: TasksView by mutableStateOf(
        runCatching { TasksView.valueOf(Settings.tasksView) }.getOrDefault(TasksView.LIST),
    )
        /**
         * Change the view only through show(), so it is persisted.
         */
        private set

    var selected: LocalDate by mutableStateOf(LocalDate.now(zone))

    // Счётчик-сигнал: каждое увеличение просит список прокрутиться наверх.
    var scrollToTop by mutableIntStateOf(0)
        private set

    fun requestScrollToTop() { scrollToTop++ }

    fun show(v: TasksView) {
        // Tracking fires only on a real change, but saving always happens.
        if (v != view) Analytics.track("tasks_view", "mode" to v.name.lowercase())
        view = v
        Settings.saveTasksView(v.name)
    }

    /** Преднаполнение нового дела: в Неделе/Месяце — выбранный день в 9:00 (если это время прошло — следующий час от текущего), в Списке — без срока. */
    fun newTaskPreset(now: LocalDateTime = LocalDateTime.now(zone)): NotePreset =
        if (view == TasksView.LIST) {
            NotePreset(NoteCategory.TASK)
        } else {
            val at = selected.atTime(LocalTime.of(9, 0))
            // isAfter is strict. With now at 9:00 or 10:20 on the selected day, the due time
            // becomes 10:00 or 11:00. A past selected day also falls back to the next hour after
            // now.
            val due = if (at.isAfter(now)) at else now.truncatedTo(ChronoUnit.HOURS).plusHours(1)
            NotePreset(NoteCategory.TASK, due.atZone(zone).toInstant().toEpochMilli())
        }
}
