/*
 * Picks content for reminder pushes from the notes list and a clock value, without touching
 * Android APIs. overdue reuses Agenda's grouping, todayAllDay scans every item of every note, and
 * comeback layers WidgetContent's note hint over Revisit's resurfacing choice.
 */
package ru.tordevik.app.reminder

import java.time.Instant
import java.time.ZoneId
import ru.tordevik.app.data.Agenda
import ru.tordevik.app.data.AgendaGroup
import ru.tordevik.app.data.AgendaItem
import ru.tordevik.app.data.Note
import ru.tordevik.app.widget.WidgetContent

object Nudges {

    const val RECENT_MS = 3 * 60 * 60 * 1000L

    fun overdue(notes: List<Note>, now: Long, zone: ZoneId = ZoneId.systemDefault()): Pair<AgendaItem, Int>? {
        // Returns the first item of the overdue group together with the group size, or null when
        // no overdue group exists or it is empty.
        val block = Agenda(notes, zone).grouped(now)
            .firstOrNull { it.first == AgendaGroup.OVERDUE }?.second ?: return null
        val first = block.firstOrNull() ?: return null
        return first to block.size
    }

    fun todayAllDay(notes: List<Note>, now: Long, zone: ZoneId = ZoneId.systemDefault()): List<AgendaItem> {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return notes
            .flatMap { note -> note.items.map { AgendaItem(note, it) } }
            .filter {
                // Entries without an item or a start time are dropped.
                val item = it.item ?: return@filter false
                val start = it.start ?: return@filter false
                // Matches only undone all-day items whose start falls on today's date in the given
                // zone.
                item.allDay && !it.done &&
                    Instant.ofEpochMilli(start).atZone(zone).toLocalDate() == today
            }
    }

    fun comeback(
        notes: List<Note>,
        now: Long,
        lastOpenedAt: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        revisit: Map<String, Revisit.State> = emptyMap(),
        reminderToday: Boolean = false,
    ): WidgetContent.NoteHint? {
        // Nothing is suggested within three hours of the last app open.
        if (now - lastOpenedAt < RECENT_MS) return null
        val hint = WidgetContent(notes, now, zone, revisit).noteHint()
        // A question hint wins even on reminder days; a non-question hint is never returned, and
        // on reminder days resurfacing is skipped too.
        if (hint != null && hint.question) return hint
        if (reminderToday) return null
        val resurfaced = Revisit.forPush(notes, revisit, now) ?: return null
        return WidgetContent.NoteHint(resurfaced.note, false)
    }
}
