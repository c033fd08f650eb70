package ru.tordevik.app.data

/**
 * One calendar row — an event, reminder or task. Either a nested [NoteItem]
 * or the note itself as a single item; [key] identifies it.
 *
 * Kind: an item is an event if [NoteItem.isEvent], otherwise a task. A note
 * is an event when its category is EVENT, a reminder when it has a plain
 * reminder, otherwise a task.
 */
class AgendaItem(
    val note: Note,
    val item: NoteItem? = null,
) {
    val kind: Kind = when {
        item != null -> if (item.isEvent) Kind.EVENT else Kind.TASK
        note.category == NoteCategory.EVENT -> Kind.EVENT
        note.hasPlainReminder -> Kind.REMINDER
        else -> Kind.TASK
    }

    /**
     * A suggested item has no start, so it stays undated until accepted and is left out of day and
     * month views.
     */
    val start: Long? = when {
        item != null -> if (item.suggested) null else item.dueAt
        else -> note.dueAt
    }
    val allDay: Boolean = item?.allDay ?: note.dueAllDay

    /**
     * The stored end counts only for events; otherwise end is start plus 30 minutes, e.g. 10:00
     * gives 10:30, as does an event whose stored end is not after 10:00.
     */
    val endAt: Long? get() = if (item != null) item.endAt else note.eventEndAt

    /** Resolved interval end: the stored one for events (when actually
     *  later than the start), else a fixed default length from [start]. */
    val end: Long? = start?.let { s ->
        endAt?.takeIf { kind == Kind.EVENT && it > s } ?: (s + DEFAULT_DURATION_MS)
    }

    /** Suggested due time not yet accepted: the due time of a suggested item,
     *  or the note's suggestion when the note has no due time. */
    val suggestedAt: Long? = when {
        item != null -> if (item.suggested) item.dueAt else null
        start == null -> note.suggestedDueAt
        else -> null
    }

    val done: Boolean get() = item?.done ?: note.done
    val title: String get() = item?.text ?: note.title
    val key: String get() = "${note.id}:${item?.id.orEmpty()}"

    enum class Kind { TASK, EVENT, REMINDER }

    companion object {
        /** Assumed length of an item without a usable stored end. */
        const val DEFAULT_DURATION_MS = 30L * 60 * 1000
    }
}
