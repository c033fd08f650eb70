package ru.tordevik.app.widget

import java.time.Instant
import java.time.ZoneId
import ru.tordevik.app.data.Agenda
import ru.tordevik.app.data.AgendaGroup
import ru.tordevik.app.data.AgendaItem
import ru.tordevik.app.data.Note
import ru.tordevik.app.reminder.Revisit

/**
 * Данные для виджета: ничего не знает про Android, только даёт данные.
 *
 * Группировку делает [Agenda], а здесь из неё убираются прошедшие события
 * и пустые группы.
 */
class WidgetContent(
    notes: List<Note>,
    private val now: Long,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val revisit: Map<String, Revisit.State> = emptyMap(),
) {
    private val agenda = Agenda(notes, zone)

    /** Подсказка: первый пункт группы, сколько ещё осталось и следующий пункт. */
    data class Hint(val item: AgendaItem, val overdue: Boolean, val more: Int, val next: AgendaItem? = null)

    /** Строка повестки: заголовок группы или пункт. */
    sealed interface Row {
        data class Header(val group: AgendaGroup, val count: Int) : Row
        data class Item(
            val item: AgendaItem,
            val group: AgendaGroup,
            val canAlarm: Boolean,
        ) : Row {
            val overdue: Boolean get() = group == AgendaGroup.OVERDUE
        }
    }

    /**
     * Ended events are dropped before empty groups are removed, so a group that is present always
     * has at least one item and first() below cannot fail.
     */
    private val groups = agenda.grouped(now)
        .map { (group, list) -> group to list.filter(::isActual) }
        .filter { it.second.isNotEmpty() }

    /** Первый просроченный пункт, иначе первый сегодняшний. */
    fun hint(): Hint? {
        val overdue = group(AgendaGroup.OVERDUE)
        // more counts the items after the first one; for 3 overdue items, more = 2 and next is the
        // second item.
        if (overdue != null) return Hint(overdue.first(), overdue = true, more = overdue.size - 1, next = overdue.getOrNull(1))
        val today = group(AgendaGroup.TODAY) ?: return null
        return Hint(today.first(), overdue = false, more = today.size - 1, next = today.getOrNull(1))
    }

    /**
     * Какую заметку показать: сначала самую свежую с действующим вопросом ИИ,
     * иначе карточку из колоды повтора.
     */
    data class NoteHint(val note: Note, val question: Boolean)

    fun noteHint(): NoteHint? {
        /**
         * A question counts only while it has not expired and the item it refers to still exists
         * in the note.
         */
        val asking = notes.filter { note ->
            note.aiQuestion != null &&
                !note.aiQuestion.expired(now) &&
                note.items.any { it.id == note.aiQuestion.itemId }
        }
        /**
         * Among several notes with live questions, the most recently updated one wins.
         */
        asking.maxByOrNull { it.updatedAt }?.let { return NoteHint(it, question = true) }

        val candidates = Revisit.candidates(notes, revisit, now)
        /**
         * Due cards go first; when none are due yet, all candidates are used, so the card slot
         * stays filled.
         */
        val deck = candidates.filter { it.dueAt <= now }.ifEmpty { candidates }
            .take(DECK_SIZE).map { it.note }
        /**
         * Rotates by whole hours since the epoch: hour number 10 with 3 cards shows deck[1].
         */
        if (deck.isEmpty()) return null
        // Заметка меняется раз в час.
        return NoteHint(deck[((now / HOUR_MS) % deck.size).toInt()], question = false)
    }

    /**
     * noteHint reads the original list after construction, so it is kept as a property.
     */
    private val notes = notes

    fun rows(urgent: Boolean = true): List<Row> {
        val out = mutableListOf<Row>()
        for (group in shown(urgent)) {
            // A group whose items were all filtered out gets no header.
            val items = group(group) ?: continue
            out += Row.Header(group, items.size)
            items.mapTo(out) { Row.Item(it, group, canAlarm(it)) }
        }
        return out
    }

    /** Сколько пунктов показывает виджет. */
    fun count(urgent: Boolean = true): Int = shown(urgent).sumOf { group(it)?.size ?: 0 }

    private fun shown(urgent: Boolean) =
        if (urgent) URGENT else listOf(AgendaGroup.NO_DATE)

    /**
     * Когда содержимое перестаёт быть актуальным само собой: полночь, начало и
     * конец событий, открытие окна будильника.
     */
    fun nextChange(): Long {
        // Start of the next local day in zone, so a day shorter or longer than 24 hours is still
        // handled.
        val midnight = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().plusDays(1)
            .atStartOfDay(zone).toInstant().toEpochMilli()
        val candidates = agenda.items.filter { !it.done }.flatMap {
            // Done items never trigger a refresh; the third value is when canAlarm starts
            // returning true.
            listOf(it.start, it.end, it.start?.minus(ALARM_WINDOW_MS))
        }.filterNotNull()
        // Карточка повтора меняется каждый час.
        val pulse = if (hint() == null && noteHint()?.question == false)
            // Next whole-hour boundary since the epoch, when the card index in noteHint changes.
            listOf((now / HOUR_MS + 1) * HOUR_MS) else emptyList()
        // midnight is always in the list, so min() never sees an empty list.
        return (candidates.filter { it > now } + midnight + pulse).min()
    }

    private fun group(group: AgendaGroup): List<AgendaItem>? =
        groups.firstOrNull { it.first == group }?.second

    /** Событие, которое уже закончилось, не показывается; без конца — показывается. */
    private fun isActual(item: AgendaItem): Boolean =
        item.kind != AgendaItem.Kind.EVENT || (item.end ?: Long.MAX_VALUE) > now

    /** Будильник можно поставить только на то, что начнётся в ближайшие сутки. */
    private fun canAlarm(item: AgendaItem): Boolean {
        val start = item.start ?: return false
        // Start must be in the future and strictly less than 24 hours away; exactly 24 hours ahead
        // gives false.
        return start > now && start - now < ALARM_WINDOW_MS
    }

    companion object {
        /** Группы, требующие внимания. */
        val URGENT = listOf(AgendaGroup.OVERDUE, AgendaGroup.TODAY, AgendaGroup.TOMORROW)

        /** Окно до начала, в котором виджет даёт поставить будильник. */
        const val ALARM_WINDOW_MS: Long = 24 * 60 * 60 * 1000L

        /** Сколько карточек повтора участвует в смене по часам. */
        const val DECK_SIZE = 5
        private const val HOUR_MS = 60 * 60 * 1000L
        private const val DAY_MS = 24 * HOUR_MS
    }
}
