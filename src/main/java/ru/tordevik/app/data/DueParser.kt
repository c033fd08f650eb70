package ru.tordevik.app.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Находит в русском тексте срок: «сегодня в 20:00», «завтра», «послезавтра в 9 утра», «в пятницу»,
 * «15 марта», «15.03», «через 2 часа», «через неделю». Отсчёт — от момента base в зоне
 * устройства.
 */
object DueParser {

    /** Момент срока; без времени суток ([hasTime] = false) это полночь того дня. */
    data class Due(val at: Long, val hasTime: Boolean)

    private val RELATIVE = Regex("(?U)через\\s+(\\d+\\s+|пол)?(минут[уы]?|мин|час(?:а|ов)?|д(?:ень|ня|ней)|недел[юиь]|недель)")
    private val WEEKDAY = Regex("(?U)(?:^|\\s)во?\\s+(понедельник|вторник|среду|четверг|пятницу|субботу|воскресенье)")
    private val DATE_WORDS = Regex("(?U)(?<!\\d)(\\d{1,2})\\s+(января|февраля|марта|апреля|мая|июня|июля|августа|сентября|октября|ноября|декабря)")
    private val DATE_DIGITS = Regex("(?<![\\d.:])(\\d{1,2})\\.(\\d{1,2})(?![\\d:])")
    private val CLOCK = Regex("(?<![\\d.])(\\d{1,2})[:.](\\d{2})(?!\\d)")
    private val HOUR = Regex("(?U)(?:^|\\s)в\\s+(\\d{1,2})(?:\\s+час(?:а|ов)?)?(?:\\s+(утра|дня|вечера|ночи))?(?![\\d:.])")

    private val WEEKDAYS = listOf("понедельник", "вторник", "среду", "четверг", "пятницу", "субботу", "воскресенье")
    private val MONTHS = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    fun parse(text: String, base: Long): Due? {
        val s = text.lowercase()
        val zone = ZoneId.systemDefault()
        val now = Instant.ofEpochMilli(base).atZone(zone)

        RELATIVE.find(s)?.let { m ->
            val n = m.groupValues[1].trim().let { if (it == "пол") -1 else it.toIntOrNull() ?: 1 }
            val unit = m.groupValues[2]
            return when {
                unit.startsWith("мин") -> Due(base + n.coerceAtLeast(1) * 60_000L, true)
                unit.startsWith("час") -> Due(base + (if (n < 0) 30 * 60_000L else n * 3_600_000L), true)
                unit.startsWith("д") -> Due(startOf(now.toLocalDate().plusDays(n.coerceAtLeast(1).toLong()), zone), false)
                else -> Due(startOf(now.toLocalDate().plusWeeks(n.coerceAtLeast(1).toLong()), zone), false)
            }
        }

        var dotted: IntRange? = null
        val date: LocalDate? = when {
            "послезавтра" in s -> now.toLocalDate().plusDays(2)
            "завтра" in s -> now.toLocalDate().plusDays(1)
            "сегодня" in s -> now.toLocalDate()
            else -> WEEKDAY.find(s)?.let { m ->
                val target = DayOfWeek.of(WEEKDAYS.indexOf(m.groupValues[1]) + 1)
                val ahead = (target.value - now.dayOfWeek.value + 7) % 7
                now.toLocalDate().plusDays(if (ahead == 0) 7L else ahead.toLong())
            } ?: DATE_WORDS.find(s)?.let { m ->
                dateOf(now.toLocalDate(), MONTHS.indexOf(m.groupValues[2]) + 1, m.groupValues[1].toInt())
            } ?: DATE_DIGITS.find(s)?.let { m ->
                // «15.03», read as a date, is not read again as the time 15:03.
                dateOf(now.toLocalDate(), m.groupValues[2].toInt(), m.groupValues[1].toInt())?.also { dotted = m.range }
            }
        }

        val time: LocalTime? = CLOCK.findAll(s).firstOrNull { it.range != dotted }?.let { m ->
            val h = m.groupValues[1].toInt()
            val min = m.groupValues[2].toInt()
            if (h < 24 && min < 60) LocalTime.of(h, min) else null
        } ?: HOUR.find(s)?.let { m ->
            val h = m.groupValues[1].toInt()
            val hour = when (m.groupValues[2]) {
                "дня", "вечера" -> if (h in 1..11) h + 12 else h
                "ночи" -> if (h == 12) 0 else h
                else -> h
            }
            if (hour < 24) LocalTime.of(hour, 0) else null
        }

        if (date == null && time == null) return null
        if (time == null) return Due(startOf(date!!, zone), false)
        var at = ZonedDateTime.of(date ?: now.toLocalDate(), time, zone)
        // Одно время без дня, уже прошедшее сегодня, — это завтра.
        if (date == null && !at.isAfter(now)) at = at.plusDays(1)
        return Due(at.toInstant().toEpochMilli(), true)
    }

    /** Ближайшая такая дата: сегодня или позже, иначе в следующем году; несуществующая — null. */
    private fun dateOf(today: LocalDate, month: Int, day: Int): LocalDate? {
        val d = runCatching { LocalDate.of(today.year, month, day) }.getOrNull() ?: return null
        return if (d.isBefore(today)) d.plusYears(1) else d
    }

    private fun startOf(day: LocalDate, zone: ZoneId): Long = day.atStartOfDay(zone).toInstant().toEpochMilli()
}
