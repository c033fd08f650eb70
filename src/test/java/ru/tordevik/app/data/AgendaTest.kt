/*
 * Checks that Agenda sorts dated note items, and a note-level reminder, into time buckets relative
 * to a fixed Wednesday noon in Moscow. One note carries ten items that cover every bucket, and a
 * second note has only a dueAt. The expected list fixes both the order of the groups and the order
 * of items within each group.
 */
package ru.tordevik.app.data

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.tordevik.app.data.AgendaGroup.FINISHED
import ru.tordevik.app.data.AgendaGroup.LATER
import ru.tordevik.app.data.AgendaGroup.NO_DATE
import ru.tordevik.app.data.AgendaGroup.OVERDUE
import ru.tordevik.app.data.AgendaGroup.THIS_WEEK
import ru.tordevik.app.data.AgendaGroup.TODAY
import ru.tordevik.app.data.AgendaGroup.TOMORROW

class AgendaTest {
    private val zone = ZoneId.of("Europe/Moscow")
    private val now = ZonedDateTime.of(2026, 10, 14, 12, 0, 0, 0, zone) // a Wednesday, noon

    /**
     * The hour is set on the shifted day and the minutes stay at 0, so at(0, 9) is 09:00 today,
     * three hours before now.
     */
    private fun at(days: Long, hour: Int) = now.plusDays(days).withHour(hour).toInstant().toEpochMilli()

    private fun task(text: String, due: Long?, done: Boolean = false, allDay: Boolean = false) =
        NoteItem(text = text, dueAt = due, done = done, allDay = allDay)

    @Test fun tasksAreGroupedByWhenTheyAreDue() {
        val plan = Note(1, "План", "", at(-10, 9), items = listOf(
            task("утром", at(0, 9)),
            task("вечером", at(0, 18)),
            task("весь день", at(0, 0), allDay = true),
            task("завтра", at(1, 10)),
            task("в пятницу", at(2, 10)),
            task("в понедельник", at(5, 10)),
            task("когда-нибудь", null),
            task("сделано", at(-1, 10), done = true),
            NoteItem(kind = NoteCategory.EVENT, text = "встреча", dueAt = at(-2, 10)),
            task("просрочено вчера", at(-1, 0), allDay = true),
        ))
        // This note has no items but is due six days ahead, on the next Tuesday. It shows by its
        // title in LATER, after the Monday task.
        val reminder = Note(2, "Позвонить", "", at(-1, 9), dueAt = at(6, 9))

        val groups = Agenda(listOf(plan, reminder), zone).grouped(now.toInstant().toEpochMilli())
            .map { (group, items) -> group to items.map { it.title } }

        // «утром» is at 09:00 today, which is already past at noon, so it is expected in OVERDUE
        // while «вечером» stays in TODAY. FINISHED holds both the done task and an event dated two
        // days ago.
        assertEquals(listOf(
            OVERDUE to listOf("просрочено вчера", "утром"),
            TODAY to listOf("весь день", "вечером"),
            TOMORROW to listOf("завтра"),
            THIS_WEEK to listOf("в пятницу"),
            LATER to listOf("в понедельник", "Позвонить"),
            NO_DATE to listOf("когда-нибудь"),
            FINISHED to listOf("сделано", "встреча"),
        ), groups)
    }
}
