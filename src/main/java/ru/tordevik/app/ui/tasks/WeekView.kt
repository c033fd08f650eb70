/*
 * Draws a Monday-to-Sunday week around the selected date: a header row of days, a strip for
 * all-day items and a scrollable 24-hour grid of timed blocks. Each day's agenda goes through
 * layoutDay, which turns times into top and bottom minutes and groups overlapping items into
 * side-by-side lanes; DayColumn and Block then place them by converting minutes to dp through
 * HourHeight. Navigation arrows, the "today" button and taps on the day header all write to
 * state.selected. Those writes change the week shown and the highlighted column. When a new week
 * is shown, the grid scrolls to one hour before the earliest block. A once-a-minute ticker moves
 * the "now" line in today's column.
 */
package ru.tordevik.app.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.delay
import ru.tordevik.app.R
import ru.tordevik.app.data.Agenda
import ru.tordevik.app.data.AgendaItem
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.previewOf
import ru.tordevik.app.ui.theme.Ds

/**
 * Upper clamp for block minutes, so nothing is placed past the end of the day column.
 */
private const val MINUTES_PER_DAY = 1440

/**
 * Height of one hour of grid; the full day column is 24 of these, 1248 dp.
 */
private val HourHeight = 52.dp
/**
 * Shared width of the hour-label column and of the blank boxes in the header and all-day rows,
 * which keeps all three rows' day columns lined up.
 */
private val Gutter = 40.dp

/**
 * Неделя: 7 колонок дней × сетка часов, блоки позиционированы по времени, с
 * лейн-раскладкой перекрывающихся событий.
 */
@Composable
fun WeekView(agenda: Agenda, state: TasksState, actions: TaskActions) {
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    // Monday on or before the selected date: a selected Thursday gives the Monday three days
    // earlier, and a selected Monday gives itself.
    val start = state.selected.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val days = (0L..6L).map { start.plusDays(it) }
    // Laid out again on every recomposition; each map value is the placed block list that
    // DayColumn positions for that date.
    val placedByDay = days.associateWith { layoutDay(agenda.day(it), it, zone) }

    Column(Modifier.fillMaxSize()) {
        // Prev and next move the selected date by exactly seven days, so the same weekday stays
        // selected. The "today" button gets null and is hidden while today is already in the shown
        // week.
        PeriodBar(
            title = TasksFormat.week(start),
            onPrev = { state.selected = state.selected.minusWeeks(1) },
            onNext = { state.selected = state.selected.plusWeeks(1) },
            onToday = if (days.contains(today)) null else ({ state.selected = today }),
        )

        // Шапка: пн 16 / вт 17 …
        Row(Modifier.fillMaxWidth().padding(end = 4.dp)) {
            // Blank box under the hour-label column.
            Box(Modifier.width(Gutter))
            days.forEach { day ->
                DayHeader(
                    day = day,
                    isToday = day == today,
                    isSelected = day == state.selected,
                    modifier = Modifier.weight(1f),
                    onClick = { state.selected = day },
                )
            }
        }

        // Полоса «весь день» недели: события allDay отдельно от сетки.
        val allDayByDay = days.associateWith { d -> agenda.day(d).filter { it.allDay } }
        // The strip only appears when at least one day in the week has an all-day item.
        if (allDayByDay.values.any { it.isNotEmpty() }) {
            Row(Modifier.fillMaxWidth().padding(top = 2.dp, end = 4.dp, bottom = 4.dp)) {
                Box(Modifier.width(Gutter))
                days.forEach { day ->
                    Column(
                        Modifier.weight(1f).padding(horizontal = 1.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        val items = allDayByDay.getValue(day)
                        // Up to two titles are shown per day, and the rest are counted: five items
                        // give two rows and "+3".
                        items.take(2).forEach { item ->
                            val title = item.title.takeIf { it.isNotBlank() } ?: item.note.title
                            Text(
                                title,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Ds.colors.taskWeak)
                                    .clickable { actions.open(item.note) }
                                    .padding(horizontal = 3.dp, vertical = 1.dp),
                                style = Ds.type.caption2,
                                color = Ds.colors.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        if (items.size > 2) {
                            Text("+${items.size - 2}", style = Ds.type.caption2, color = Ds.colors.muted)
                        }
                    }
                }
            }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(Ds.colors.separator))

        // Прокручиваемая сетка. К началу дня — на первый блок.
        val scroll = rememberScrollState()
        val density = LocalDensity.current
        // Keyed on the week start, so it runs when the week changes but not when another day in
        // the same week is picked. Worked example: the earliest block at 9:30 has top 570, and 570
        // / 60 - 1 = 8, so the grid scrolls to 8 × 52 dp. With no blocks it uses 8:00, giving hour
        // 7. The clamp keeps the hour in 0..16.
        LaunchedEffect(start) {
            val firstTop = placedByDay.values.flatten().minOfOrNull { it.top } ?: 8 * 60
            val hour = (firstTop / 60 - 1).coerceIn(0, 16)
            scroll.scrollTo(with(density) { (HourHeight * hour).roundToPx() })
        }
        // Starts with the current minute, then reads the clock again every 60 seconds while this
        // stays composed.
        val nowMinute by produceState(initialValue = minuteOfDay(zone)) {
            while (true) {
                delay(60_000L)
                value = minuteOfDay(zone)
            }
        }

        // The 120 dp bottom padding leaves empty scroll room below the 24:00 edge.
        Row(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(end = 4.dp, bottom = 120.dp),
        ) {
            HourLabels()
            days.forEach { day ->
                DayColumn(
                    placed = placedByDay.getValue(day),
                    nowMinute = if (day == today) nowMinute else null,
                    selected = day == state.selected,
                    actions = actions,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** Навигация по периоду: ‹ [подпись] › и «Сегодня». */
@Composable
internal fun PeriodBar(title: String, onPrev: () -> Unit, onNext: () -> Unit, onToday: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArrowButton(R.drawable.ic_m_chevron_left, "Назад", onPrev)
        Text(title, style = Ds.type.headline, color = Ds.colors.title)
        ArrowButton(R.drawable.ic_m_chevron_right, "Вперёд", onNext)
        Box(Modifier.weight(1f))
        // Null means the week already contains today, so no button is drawn.
        if (onToday != null) {
            Text(
                "Сегодня",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = onToday)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                style = Ds.type.footnoteStrong,
                color = Ds.colors.accent,
            )
        }
    }
}

/** Кнопка-стрелка и целевой размер 40 dp. */
@Composable
private fun ArrowButton(icon: Int, description: String, onClick: () -> Unit) {
    // The tap area is 40 dp around a 22 dp icon.
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        DsIcon(icon, size = 22.dp, tint = Ds.colors.labelSecondary, contentDescription = description)
    }
}

/**
 * Header cell for one day: weekday label and day number. The circle is accent when the day is both
 * today and selected, title color when only selected, and background otherwise. The number is
 * surface-colored on any selected day and accent on an unselected today.
 */
@Composable
private fun DayHeader(
    day: LocalDate,
    isToday: Boolean,
    isSelected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = TasksFormat.weekdayShort(day),
            style = Ds.type.caption1,
            color = if (isToday) Ds.colors.accent else Ds.colors.labelSecondary,
        )
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(
                    when {
                        isToday && isSelected -> Ds.colors.accent
                        isSelected -> Ds.colors.title
                        else -> Ds.colors.background
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = day.dayOfMonth.toString(),
                style = Ds.type.subheadlineStrong,
                color = when {
                    isSelected -> Ds.colors.surface
                    isToday -> Ds.colors.accent
                    else -> Ds.colors.labelPrimary
                },
            )
        }
    }
}

/**
 * Hour labels in 24 boxes of HourHeight, matching DayColumn's height. Hour 0 is left blank, and
 * each label is lifted 8 dp so it sits across the grid line at its hour.
 */
@Composable
private fun HourLabels() {
    Column(Modifier.width(Gutter)) {
        repeat(24) { hour ->
            Box(Modifier.height(HourHeight).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                if (hour > 0) {
                    Text(
                        text = "%02d:00".format(hour),
                        style = Ds.type.caption1,
                        color = Ds.colors.labelTertiary,
                        modifier = Modifier.align(Alignment.TopCenter).offset(y = (-8).dp),
                    )
                }
            }
        }
    }
}

/** Колонка одного дня: часовые линии, блоки событий, красная линия «сейчас». */
@Composable
private fun DayColumn(
    placed: List<Placed>,
    nowMinute: Int?,
    selected: Boolean,
    actions: TaskActions,
    modifier: Modifier,
) {
    val line = Ds.colors.separator
    val red = Ds.colors.destructive
    BoxWithConstraints(
        modifier = modifier
            .height(HourHeight * 24)
            .then(
                if (selected) {
                    Modifier.background(Ds.colors.field.copy(alpha = 0.5f))
                } else {
                    Modifier
                },
            )
            .drawBehind {
                // Lines are drawn at hours 1 through 23 plus the column's left edge; the top and
                // bottom edges get none.
                val h = HourHeight.toPx()
                // Часовые линии + левая граница колонки.
                for (hour in 1 until 24) {
                    drawLine(line, Offset(0f, hour * h), Offset(size.width, hour * h), strokeWidth = 1f)
                }
                drawLine(line, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 1f)
            },
    ) {
        // Each block's width is the column width divided by its cluster's lane count: with 3
        // lanes, lane 2 starts two-thirds across and is one-third wide.
        val colWidth = maxWidth
        placed.forEach { p ->
            val lanePart = colWidth / p.lanes
            Block(
                p = p,
                modifier = Modifier
                    .offset(x = lanePart * p.lane, y = minutesToDp(p.top))
                    .width(lanePart)
                    .height(maxOf(minutesToDp(p.bottom - p.top), 20.dp))
                    .padding(start = 1.dp, end = 1.dp, bottom = 1.dp),
                onClick = { actions.open(p.item.note) },
            )
        }

        // The 2 dp line is shifted up 1 dp to center it on the minute. The 8 dp dot is shifted 4
        // dp left and up so its center sits on the column's left border.
        if (nowMinute != null) {
            Box(
                Modifier
                    .offset(y = minutesToDp(nowMinute) - 1.dp)
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(red),
            )
            Box(
                Modifier
                    .offset(x = (-4).dp, y = minutesToDp(nowMinute) - 4.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(red),
            )
        }
    }
}

/** Блок-карточка: полоса цвета + цветная подложка; завершённые полупрозрачны. */
@Composable
private fun Block(p: Placed, modifier: Modifier, onClick: () -> Unit) {
    // The kind picks the background and the 2 dp stripe color together: event, reminder, or
    // anything else as a task. Done items are drawn at half opacity.
    val isEvent = p.item.kind == AgendaItem.Kind.EVENT
    val isReminder = p.item.kind == AgendaItem.Kind.REMINDER
    val note = p.item.note
    val shape = RoundedCornerShape(4.dp)
    Row(
        modifier = modifier
            .alpha(if (p.item.done) 0.5f else 1f)
            .clip(shape)
            .background(
                when {
                    isEvent -> Ds.colors.eventWeak
                    isReminder -> Ds.colors.fillQuaternary
                    else -> Ds.colors.taskWeak
                },
            )
            .clickable(onClick = onClick),
    ) {
        Box(
            modifier = Modifier
                .width(2.dp)
                .fillMaxHeight()
                .background(
                    when {
                        isEvent -> Ds.colors.event
                        isReminder -> Ds.colors.muted
                        else -> Ds.colors.task
                    },
                ),
        )
        // There is no line limit, so long text wraps and is cut off at the block's bottom edge.
        Text(
            text = p.item.title.takeIf { it.isNotBlank() } ?: previewOf(note),
            modifier = Modifier.padding(start = 2.dp, end = 2.dp, top = 2.dp, bottom = 2.dp),
            style = Ds.type.caption2,
            color = Ds.colors.labelPrimary,
            overflow = TextOverflow.Clip,
        )
    }
}

/** Минуты дня → dp по сетке. */
private fun minutesToDp(min: Int): Dp = HourHeight * (min / 60f)

/** Минута текущего момента — для красной линии. */
private fun minuteOfDay(zone: ZoneId): Int {
    // Worked example: 14:05 gives 14 × 60 + 5 = 845, the same minute scale that layoutDay uses.
    val now = LocalTime.now(zone)
    return now.hour * 60 + now.minute
}

/**
 * Кладёт выборки дня по вертикальным полоскам:
 * - короткие события растягиваются минимум до 20 минут;
 * - перекрывающиеся события встают в полоски колонки и не скрывают друг друга.
 */
internal fun layoutDay(items: List<AgendaItem>, day: LocalDate, zone: ZoneId): List<Placed> {
    // Minutes by the local clock, so on a daylight-saving day blocks line up with the hour labels.
    val dayStart = day.atStartOfDay()
    // Both sides are local date-times, so the result is wall-clock minutes since that day's
    // midnight; 03:00 is 180 even on a clock-change day. Times before the day come out negative
    // and times after it exceed 1440. An item from 23:00 the previous day gives -60, which the
    // clamp turns into 0.
    fun minuteOf(at: Long) = Duration.between(dayStart, LocalDateTime.ofInstant(Instant.ofEpochMilli(at), zone)).toMinutes().toInt()

    // Items without a start are skipped along with all-day ones. A timed item must also have an
    // end, since a null end throws at the `!!`. The result is sorted by top, and at equal tops the
    // longer block comes first, so it takes the lower lane.
    val placed = buildList {
        items.forEach { item ->
            // Событие «Весь день» рисуется отдельной полосой выше сетки.
            if (item.allDay) return@forEach
            val start = item.start ?: return@forEach
            val end = item.end!!
            // A 10:00–10:05 item gets top 600 and bottom 620 after the 20-minute minimum. One at
            // 23:50 gets 1430, and its bottom is capped from 1450 to 1440.
            val top = minuteOf(start).coerceIn(0, MINUTES_PER_DAY)
            val bottom = minuteOf(end).coerceAtLeast(top + 20).coerceAtMost(MINUTES_PER_DAY)
            add(Placed(item, top, bottom))
        }
    }.sortedWith(compareBy({ it.top }, { -it.bottom }))

    // Группируем в кластеры пересечений и раскладываем жадно по полоскам.
    val group = mutableListOf<Placed>()
    // Bottom minute of the last block in each lane of the current cluster; its size is the
    // cluster's lane count.
    val laneBottoms = mutableListOf<Int>()
    // Latest bottom in the current cluster. Starting at -1 makes the first block close an empty
    // cluster, which changes nothing.
    var groupBottom = -1
    fun closeCluster() {
        // Every member of a finished cluster gets the same lane count, so overlapping blocks share
        // the column width evenly.
        group.forEach { it.lanes = laneBottoms.size.coerceAtLeast(1) }
        group.clear()
        laneBottoms.clear()
    }
    placed.forEach { p ->
        if (p.top >= groupBottom) closeCluster()
        // Reuses the lowest lane already free by this block's top. Worked example: A 540–600, B
        // 570–630 and C 600–660 place A in lane 0 and B in lane 1. C stays in the cluster because
        // 600 < 630, and it reuses lane 0, whose bottom is 600. All three end with 2 lanes.
        val lane = laneBottoms.indexOfFirst { bottom -> bottom <= p.top }
        if (lane >= 0) {
            p.lane = lane
            laneBottoms[lane] = p.bottom
        } else {
            p.lane = laneBottoms.size
            laneBottoms += p.bottom
        }
        group += p
        groupBottom = maxOf(groupBottom, p.bottom)
    }
    // Closes the last cluster, which the loop never reaches a following block for.
    closeCluster()
    // The returned blocks are the same objects whose lane and lanes fields were assigned above.
    return placed
}
