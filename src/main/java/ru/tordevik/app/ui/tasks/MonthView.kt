/*
 * Renders a month calendar as one lazy list: a period bar for moving between months, a
 * Monday-first grid of day cells with up to three task dots each, a title for the selected day,
 * and that day's tasks or an empty-state line. Every tap writes to the shared state.selected, and
 * the month, the per-day counts and the day's items are all derived from it again on the next
 * composition. Changing the state.scrollToTop counter scrolls the list back to its first item.
 */
package ru.tordevik.app.ui.tasks

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import ru.tordevik.app.data.Agenda
import ru.tordevik.app.ui.theme.Ds

@Composable
fun MonthView(agenda: Agenda, state: TasksState, actions: TaskActions) {
    val today = LocalDate.now()
    // The month always follows the selected date, so selecting any day of another month switches
    // the whole grid to that month.
    val month = YearMonth.from(state.selected)
    val counts = agenda.countsByDay(month)
    val dayItems = agenda.day(state.selected)
    // The time is read once per composition and passed to every TaskRow, so all rows compare
    // against the same instant.
    val nowMs = System.currentTimeMillis()

    val listState = rememberLazyListState()
    // The effect restarts whenever the counter value changes, and the positive check keeps a zero
    // counter from scrolling on first composition.
    LaunchedEffect(state.scrollToTop) {
        if (state.scrollToTop > 0) listState.animateScrollToItem(0)
    }

    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 120.dp)) {
        item(key = "period") {
            val label = TasksFormat.month(month)
            // Prev and next land on the first day of the adjacent month, so from 31 March, prev
            // selects 1 February rather than an end-of-month date; onToday gets null instead of a
            // handler while the current month is already shown.
            PeriodBar(label,
                onPrev = { state.selected = month.minusMonths(1).atDay(1) },
                onNext = { state.selected = month.plusMonths(1).atDay(1) },
                onToday = if (month == YearMonth.from(today)) null else { { state.selected = today } })
        }

        item(key = "grid") {
            MonthGrid(
                month = month,
                counts = counts,
                today = today,
                selected = state.selected,
                onSelect = { state.selected = it },
            )
        }

        item(key = "dayTitle") {
            Text(
                TasksFormat.day(state.selected, today),
                style = Ds.type.footnoteStrong,
                color = if (state.selected == today) Ds.colors.accent else Ds.colors.labelSecondary,
                modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 6.dp),
            )
        }

        if (dayItems.isEmpty()) {
            item(key = "empty") {
                Text(
                    "Нет задач в этот день",
                    style = Ds.type.subheadline,
                    color = Ds.colors.labelTertiary,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )
            }
        } else {
            // Rows are keyed by item key, so the list can keep each row's position when the day's
            // items change.
            items(dayItems, key = { it.key }) { TaskRow(it, actions, nowMs, false) }
        }
    }
}

@Composable
private fun MonthGrid(
    month: YearMonth, counts: Map<LocalDate, Int>, today: LocalDate,
    selected: LocalDate, onSelect: (LocalDate) -> Unit,
) {
    // The grid is padded to whole Monday–Sunday weeks: February 2021 runs from Monday the 1st to
    // Sunday the 28th and gives four rows, while a 31-day month starting on a Saturday needs six.
    val gridStart = month.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val gridEnd = month.atEndOfMonth().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
    // Each element is the Monday that starts a row, and the sequence stops once a Monday passes
    // gridEnd.
    val weeks = generateSequence(gridStart) { it.plusWeeks(1) }.takeWhile { it <= gridEnd }.toList()

    Column(modifier = Modifier.padding(horizontal = 12.dp)) {
        // Заголовок дней недели
        Row(Modifier.fillMaxWidth()) {
            (0L..6L).forEach { i ->
                val d = gridStart.plusDays(i)
                // Because gridStart is always a Monday, the seven header labels come out Monday
                // through Sunday, matching the cell columns.
                Text(
                    TasksFormat.weekdayShort(d),
                    style = Ds.type.caption1,
                    color = Ds.colors.labelTertiary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                )
            }
        }
        weeks.forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                (0L..6L).forEach { i ->
                    val d = week.plusDays(i)
                    // Days from neighbouring months stay visible and clickable, and this flag only
                    // dims them.
                    val inMonth = YearMonth.from(d) == month
                    DayCell(
                        date = d,
                        inMonth = inMonth,
                        count = counts[d] ?: 0,
                        isToday = d == today,
                        isSelected = d == selected,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelect(d) },
                    )
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    date: LocalDate, inMonth: Boolean, count: Int,
    isToday: Boolean, isSelected: Boolean, modifier: Modifier, onClick: () -> Unit,
) {
    Column(
        modifier = modifier.height(52.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(32.dp).clip(CircleShape)
                .background(
                    when {
                        // Checked in order: a selected today gets the accent fill, any other
                        // selected day gets the title color, and all other days blend into the
                        // background.
                        isSelected && isToday -> Ds.colors.accent
                        isSelected -> Ds.colors.title
                        else -> Ds.colors.background
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                style = if (isToday || isSelected) Ds.type.subheadlineStrong else Ds.type.subheadline,
                color = when {
                    // Selection wins over today, so the number stays readable on the filled
                    // circle; otherwise today uses the accent, and out-of-month days fall back to
                    // the tertiary color.
                    isSelected -> Ds.colors.surface
                    isToday -> Ds.colors.accent
                    inMonth -> Ds.colors.labelPrimary
                    else -> Ds.colors.labelTertiary
                },
            )
        }
        // Точки задач
        Row(
            modifier = Modifier.height(8.dp).padding(top = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The dots are capped at three, so a count of 7 draws three dots and 0 draws none; the
            // row's fixed 8dp height keeps every cell the same height either way.
            repeat(minOf(count, 3)) {
                // Dots for days outside the month use the keyline color so they read as dimmed.
                Box(Modifier.size(5.dp).clip(CircleShape).background(if (inMonth) Ds.colors.task else Ds.colors.keyline))
            }
        }
    }
}
