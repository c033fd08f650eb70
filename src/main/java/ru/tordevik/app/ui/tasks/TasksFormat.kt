/*
 * Turns epoch-millisecond timestamps, dates, months and weeks into short Russian labels for the
 * tasks screen. The formatters are built once for the "ru" locale and reused. Both date and time
 * read millis in the system default zone, so dayTime pairs a relative day word with the clock
 * time.
 */
package ru.tordevik.app.ui.tasks

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/** Форматирование дат/времени для экрана задач (по-русски). */
internal object TasksFormat {
    private val ru = Locale.forLanguageTag("ru")
    private val time = DateTimeFormatter.ofPattern("HH:mm", ru)
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", ru)
    private val weekdayDayMonth = DateTimeFormatter.ofPattern("EE, d MMM", ru)

    fun date(millis: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /**
     * Always uses the system default zone; date takes a zone parameter, but this function does
     * not.
     */
    fun time(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(time)

    /** «Сегодня», «Завтра», «Вчера», иначе дата коротко. */
    fun day(d: LocalDate, today: LocalDate = LocalDate.now()): String = when (d) {
        // The exact matches are checked first. Any other date strictly within six days of today
        // gets a weekday prefix, so today−6 shows the weekday and today−7 does not.
        today -> "Сегодня"
        today.plusDays(1) -> "Завтра"
        today.minusDays(1) -> "Вчера"
        else -> d.format(
            if (d > today.minusDays(7) && d < today.plusDays(7)) weekdayDayMonth else dayMonth,
        )
    }

    fun dayTime(millis: Long): String = "${day(date(millis))}, ${time(millis)}"

    fun month(m: YearMonth): String =
        m.month.getDisplayName(TextStyle.FULL_STANDALONE, ru)
            .replaceFirstChar { it.uppercase() } + " " + m.year

    /**
     * When Monday and Sunday fall in the same month, the month is printed once, after Sunday, as
     * in "3 – 9" plus the month. Otherwise both ends carry their own month.
     */
    fun week(monday: LocalDate): String {
        val sunday = monday.plusDays(6)
        val single = monday.month == sunday.month
        return if (single) "${monday.dayOfMonth} – ${sunday.format(dayMonth)}"
        else "${monday.format(dayMonth)} – ${sunday.format(dayMonth)}"
    }

    fun weekdayShort(d: LocalDate): String =
        d.dayOfWeek.getDisplayName(TextStyle.SHORT, ru).lowercase()
}
