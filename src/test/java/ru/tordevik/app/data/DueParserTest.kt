/*
 * Feeds Russian date phrases to DueParser.parse, with a fixed Wednesday noon as the base, and
 * compares both the resulting moment and the flag saying whether a time was given. The base and
 * all expected values are built in the system default zone.
 */
package ru.tordevik.app.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DueParserTest {
    private val zone = ZoneId.systemDefault()
    private val base = ZonedDateTime.of(2026, 10, 14, 12, 0, 0, 0, zone) // a Wednesday, noon
    private val baseMs = base.toInstant().toEpochMilli()

    /**
     * Takes the base date, shifts it by whole days and then sets the hour. For example, at(2, 21)
     * is Friday 21:00, the value expected for «послезавтра в 9 вечера».
     */
    private fun at(days: Long, hour: Int) = base.toLocalDate().plusDays(days).atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
    private fun parse(text: String) = DueParser.parse(text, baseMs)

    @Test fun russianPhrasesGiveTheMomentAndWhetherItHasATime() {
        assertEquals(DueParser.Due(at(0, 20), true), parse("Созвон сегодня в 20:00"))
        assertEquals(DueParser.Due(at(1, 0), false), parse("завтра купить хлеб"))
        assertEquals(DueParser.Due(at(2, 21), true), parse("послезавтра в 9 вечера"))
        // Friday is two days after Wednesday. A bare weekday is expected to give the start of that
        // day with the time flag false.
        assertEquals(DueParser.Due(at(2, 0), false), parse("отчёт в пятницу"))
        assertEquals(DueParser.Due(at(7, 0), false), parse("через неделю"))
        assertEquals(DueParser.Due(baseMs + 2 * 3_600_000L, true), parse("через 2 часа"))
        assertEquals(DueParser.Due(at(1, 9), true), parse("в 9:00")) // a time already past today is tomorrow
        // A date already past this year is next year's.
        assertEquals(DueParser.Due(LocalDate.of(2027, 10, 1).atStartOfDay(zone).toInstant().toEpochMilli(), false), parse("1.10"))
        assertNull(parse("просто мысль"))
    }
}
