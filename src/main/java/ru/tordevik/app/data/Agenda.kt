package ru.tordevik.app.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Calendar projection of the notes: events, reminders and tasks are derived
 * from [Note.items] and the note-level fields.
 */
class Agenda(
    notes: List<Note>,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** One item per note item, or one for the note itself when it has no items but belongs on the agenda. */
    val items: List<AgendaItem> = notes.flatMap { note ->
        when {
            note.items.isNotEmpty() -> note.items.map { AgendaItem(note, it) }
            isAgenda(note) -> listOf(AgendaItem(note, null))
            else -> emptyList()
        }
    }

    /**
     * Items split into the buckets of [AgendaGroup], in enum order; empty
     * buckets are dropped.
     *
     * Buckets: done items -> Finished; undated -> NoDate; past non-task
     * items -> Finished; past tasks (all-day by date, timed by time) ->
     * Overdue; today -> Today; tomorrow -> Tomorrow; up to Sunday of the
     * current week -> ThisWeek; later -> Later.
     */
    fun grouped(now: Long): List<Pair<AgendaGroup, List<AgendaItem>>> {
        val today = dateOf(now)
        // On Saturday and Sunday ThisWeek stays empty, because Sunday is then Tomorrow or Today.
        val weekEnd = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        val buckets = items.groupBy { item ->
            val date = item.start?.let(::dateOf)
            // Order matters: done wins over everything, so a done task is never Overdue, and past
            // events and reminders go to Finished, not Overdue.
            when {
                item.done -> AgendaGroup.FINISHED
                date == null -> AgendaGroup.NO_DATE
                item.kind != AgendaItem.Kind.TASK && date < today -> AgendaGroup.FINISHED
                item.kind == AgendaItem.Kind.TASK &&
                    (if (item.allDay) date < today else item.start!! < now) -> AgendaGroup.OVERDUE
                date == today -> AgendaGroup.TODAY
                date == today.plusDays(1) -> AgendaGroup.TOMORROW
                date <= weekEnd -> AgendaGroup.THIS_WEEK
                else -> AgendaGroup.LATER
            }
        }
        return AgendaGroup.entries.mapNotNull { group ->
            val sorted = (buckets[group] ?: return@mapNotNull null).let { list ->
                when (group) {
                    AgendaGroup.NO_DATE -> list.sortedByDescending { it.note.createdAt }
                    // Newest first; an undated done item sorts by the note's update time.
                    AgendaGroup.FINISHED -> list.sortedByDescending { it.start ?: it.note.updatedAt }
                    else -> list.sortedBy { it.start }
                }
            }
            group to sorted
        }
    }

    /** Calendar-day view: dated items whose [AgendaItem.start]..[AgendaItem.end]
     *  interval overlaps the local calendar day, by start time. */
    fun day(date: LocalDate): List<AgendaItem> {
        val from = date.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // Half-open overlap: an item ending exactly at midnight is not on the next day; end is
        // non-null whenever start is.
        return items.filter { it.start != null && it.start < to && it.end!! > from }
            .sortedBy { it.start }
    }

    /** Open-item count per day of [month], counted on the start date. */
    fun countsByDay(month: YearMonth): Map<LocalDate, Int> =
        items.filter { !it.done && it.start != null }
            .map { dateOf(it.start!!) }
            .filter { YearMonth.from(it) == month }
            .groupingBy { it }
            .eachCount()

    private fun dateOf(millis: Long) = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    companion object {
        /** Whether the note belongs on the agenda. */
        fun isAgenda(note: Note) =
            note.items.isNotEmpty() ||
                note.category == NoteCategory.TASK ||
                note.category == NoteCategory.EVENT ||
                note.dueAt != null && note.remindBeforeMin != Note.REMIND_NONE ||
                note.suggestedDueAt != null
    }
}
