/*
 * Renders the agenda as a lazily built list of task, event and reminder rows, grouped by the
 * Agenda at the current time. TaskListView reads the clock once and passes that same timestamp to
 * every TaskRow, so grouping, overdue colouring and chips agree within one composition. Whether
 * the finished group is expanded is kept in saveable state and toggled through its GroupHeader.
 * Each row forwards user actions to TaskActions: opening the note, marking done with an undo
 * snackbar, and accepting a suggested date through the Suggestion chip.
 */
package ru.tordevik.app.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.tordevik.app.R
import ru.tordevik.app.data.Agenda
import ru.tordevik.app.data.AgendaGroup
import ru.tordevik.app.data.AgendaItem
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.EmptyState
import ru.tordevik.app.ui.design.LocalSnacks
import ru.tordevik.app.ui.design.previewOf
import ru.tordevik.app.ui.onboarding.LocalTour
import ru.tordevik.app.ui.onboarding.TourTarget
import ru.tordevik.app.ui.onboarding.tourTarget
import ru.tordevik.app.ui.theme.Ds

/** Список дел по группам; завершённые свёрнуты. */
@Composable
fun TaskListView(agenda: Agenda, actions: TaskActions, scrollToTop: Int = 0) {
    val listState = rememberLazyListState()
    // The effect is keyed on scrollToTop, so a caller triggers a scroll by passing a new value
    // greater than zero. Repeating the same value does nothing, and 0 never scrolls, including on
    // first composition with the default.
    LaunchedEffect(scrollToTop) { if (scrollToTop > 0) listState.animateScrollToItem(0) }
    // Nothing re-reads this on a timer, so grouping and overdue state only change when the list
    // recomposes.
    val now = System.currentTimeMillis()
    val groups = agenda.grouped(now)
    // rememberSaveable keeps the finished-group toggle across configuration changes, and it starts
    // collapsed.
    var showFinished by rememberSaveable { mutableStateOf(false) }

    // The empty state shows only when grouped() returns no groups. Any group that is returned
    // still renders its header.
    if (groups.isEmpty()) {
        // Its 120dp bottom padding equals the list's content padding, so the message is centred
        // over the same area the list would use.
        Box(Modifier.fillMaxSize().padding(bottom = 120.dp), contentAlignment = Alignment.Center) {
            EmptyState(
                title = "Дел пока нет",
                message = "Здесь соберутся задачи и события из заметок. Добавить дело — «+».",
            )
        }
        return
    }

    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 120.dp)) {
        groups.forEach { (group, items) ->
            val finished = group == AgendaGroup.FINISHED
            // Header keys are "h-" plus the group name. LazyColumn needs every key in the list to
            // be unique, so item keys must never collide with this form.
            item(key = "h-${group.name}") {
                // Only the finished group receives an onToggle. Every other header gets null,
                // which makes it non-clickable, hides the chevron and keeps it always open.
                GroupHeader(
                    group, items.size, open = !finished || showFinished,
                    onToggle = if (finished) ({ showFinished = !showFinished }) else null,
                )
            }
            // Collapsed finished items are left out of the list entirely. The header count still
            // reports them, because it uses items.size.
            if (!finished || showFinished) {
                // Keys come from AgendaItem.key, so rows keep their identity when items move.
                // Duplicate keys anywhere in the list make LazyColumn throw.
                items(items.size, key = { items[it].key }) { i ->
                    val p = items[i]
                    Column {
                        // Inside TODAY the header already implies the day, so chips show only the
                        // time. Every other group passes showDay = true.
                        TaskRow(
                            item = p, actions = actions, now = now, showDay = group != AgendaGroup.TODAY,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun GroupHeader(group: AgendaGroup, count: Int, open: Boolean, onToggle: (() -> Unit)?) {
    // Overdue and today headers get the destructive and accent colours. All other groups use the
    // secondary label colour.
    val color = when (group) {
        AgendaGroup.OVERDUE -> Ds.colors.destructive
        AgendaGroup.TODAY -> Ds.colors.accent
        else -> Ds.colors.labelSecondary
    }
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onToggle != null) Modifier.clickable(onClick = onToggle) else Modifier)
            .padding(start = 20.dp, top = 18.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(group.title, style = Ds.type.footnoteStrong, color = color)
        // Weight 1f lets the count take the remaining width, which pushes the chevron to the end
        // edge.
        Text("  $count", style = Ds.type.footnote, color = Ds.colors.labelTertiary, modifier = Modifier.weight(1f))
        if (onToggle != null) {
            // The chevron uses the "less" icon when open and the "more" icon when collapsed.
            DsIcon(
                if (open) R.drawable.ic_m_expand_less else R.drawable.ic_m_expand_more,
                size = 20.dp, tint = Ds.colors.labelTertiary,
            )
        }
    }
}

/** Строка дела. [showDay] — показывать ли день в чипе. */
@Composable
fun TaskRow(item: AgendaItem, actions: TaskActions, now: Long, showDay: Boolean = true) {
    val note = item.note
    val snacks = LocalSnacks.current

    // Only unfinished tasks with a start can be overdue. All-day tasks compare calendar dates, so
    // a task due today turns overdue only the next day. Timed tasks compare exact milliseconds
    // against now. Events and reminders are never overdue.
    val overdue = item.kind == AgendaItem.Kind.TASK && !item.done && item.start != null &&
        if (item.allDay) TasksFormat.date(item.start) < TasksFormat.date(now) else item.start < now

    val tour = LocalTour.current
    Row(
        Modifier
            // Демо-дело — цель для шагов тура.
            .then(if (note.id == -7L) Modifier.tourTarget(tour, TourTarget.DEMO_TASK) else Modifier)
            .fillMaxWidth().clickable { actions.open(note) }
            .padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.size(width = 36.dp, height = 24.dp), contentAlignment = Alignment.CenterStart) {
            when (item.kind) {
                // Toggling calls setDone with the inverse of the current flag. Only marking a task
                // done shows the snackbar, whose undo calls setDone with the same item and false.
                AgendaItem.Kind.TASK -> DoneCheck(
                    done = item.done,
                    onToggle = {
                        val becomingDone = !item.done
                        actions.setDone(item, becomingDone)
                        if (becomingDone) {
                            snacks.show(
                                "Готово",
                                action = "Отменить",
                                onAction = { actions.setDone(item, false) },
                            )
                        }
                    },
                )
                // Events get a thin coloured bar instead of a checkbox, so they cannot be ticked
                // off from the list.
                AgendaItem.Kind.EVENT -> Box(
                    Modifier
                        .padding(start = 9.dp).width(4.dp).height(22.dp)
                        .clip(RoundedCornerShape(2.dp)).background(Ds.colors.event),
                )
                AgendaItem.Kind.REMINDER -> DsIcon(
                    R.drawable.ic_m_notifications, tint = Ds.colors.muted, size = 22.dp,
                    contentDescription = "Напоминание", modifier = Modifier.padding(start = 1.dp),
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The title falls back to the note preview, and then to a fixed placeholder when both
            // are blank.
            Text(
                item.title.ifBlank { previewOf(note).ifBlank { "Без названия" } },
                style = Ds.type.body,
                color = if (item.done) Ds.colors.labelSecondary else Ds.colors.labelPrimary,
                textDecoration = if (item.done) TextDecoration.LineThrough else null,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            val chip = item.start?.let { start ->
                // Событие с концом в тот же день показывает диапазон времени.
                val end = item.endAt?.takeIf { item.kind == AgendaItem.Kind.EVENT && it > start }
                // All-day items show the day, or the all-day label inside today's group. Timed
                // items show day and time, or the time alone.
                val lead = if (item.allDay) {
                    if (showDay) TasksFormat.day(TasksFormat.date(start)) else "весь день"
                } else {
                    if (showDay) TasksFormat.dayTime(start) else TasksFormat.time(start)
                }
                // A range appears only when start and end share a date. For example, an event from
                // 10:00 to 11:30 on one day renders its lead, an en dash and the end time. One
                // ending the next day shows just the lead.
                if (end != null && TasksFormat.date(end) == TasksFormat.date(start)) {
                    "$lead \u2013 ${TasksFormat.time(end)}"
                } else {
                    lead
                }
            }
            // listOfNotNull drops the missing parts. A reminder with no start or folder still
            // shows its label, and a task with none of the three shows no footnote line at all.
            val parts = listOfNotNull(
                if (item.kind == AgendaItem.Kind.REMINDER) "Напоминание" else null,
                chip, note.folder,
            )
            if (parts.isNotEmpty()) {
                Text(
                    parts.joinToString(", "),
                    style = Ds.type.footnote,
                    color = if (overdue) Ds.colors.destructive else Ds.colors.labelSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Предложенный срок на подтверждение; «Принять» его применяет.
            item.suggestedAt?.let { suggested ->
                Suggestion(suggested) { actions.acceptSuggestion(item) }
            }
            // Срока нет, но напоминание ещё впереди — показываем, когда оно придёт.
            val nudgeAt = item.item?.nudgeAt?.takeIf { item.start == null && !item.done && it > System.currentTimeMillis() }
            // The nudge line appears only for items with no start that are not done and whose
            // nudge time is still ahead. It reads the clock afresh instead of using now.
            if (nudgeAt != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    DsIcon(R.drawable.ic_m_auto_awesome, size = 14.dp, tint = Ds.colors.accent)
                    // The first character of the formatted day-time is lowercased so it continues
                    // the sentence after the leading word.
                    Text("Напомню ${TasksFormat.dayTime(nudgeAt).replaceFirstChar { it.lowercase() }}",
                        style = Ds.type.caption1, color = Ds.colors.labelSecondary, maxLines = 1)
                }
            }
        }
    }
}

/** Круглая отметка выполнения задачи. */
@Composable
private fun DoneCheck(done: Boolean, onToggle: () -> Unit) {
    Box(
        Modifier
            .size(24.dp).clip(CircleShape)
            .then(if (done) Modifier.background(Ds.colors.task) else Modifier.border(1.5.dp, Ds.colors.keyline, CircleShape))
            .clickable(role = Role.Checkbox, onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        if (done) DsIcon(R.drawable.ic_m_check, tint = Color.White, size = 16.dp, contentDescription = "Выполнено")
    }
}

/** Чип предложенного срока с кнопкой «Принять». */
@Composable
private fun Suggestion(at: Long, onAccept: () -> Unit) {
    // The top padding comes before clip and background, so the gap stays outside the rounded
    // field. The start padding comes after them and insets the content inside it.
    Row(
        Modifier
            .padding(top = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Ds.colors.field)
            .padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsIcon(R.drawable.ic_m_auto_awesome, size = 14.dp, tint = Ds.colors.accent)
        Text(
            "Предлагаю срок: ${TasksFormat.dayTime(at)}",
            style = Ds.type.caption1, color = Ds.colors.labelSecondary,
            modifier = Modifier.padding(start = 6.dp, end = 4.dp),
        )
        // Only this text is clickable. A tap elsewhere on the chip reaches the row's clickable and
        // opens the note.
        Text(
            "Принять",
            style = Ds.type.footnoteStrong, color = Ds.colors.accent,
            modifier = Modifier
                .clickable(role = Role.Button, onClick = onAccept)
                .padding(horizontal = 8.dp, vertical = 5.dp),
        )
    }
}
