package ru.tordevik.app.data

object NoteItems {

    /**
     * The item the card's flat fields are projected from: the first open item with a
     * date, else the first open item, else the first item at all.
     */
    fun primary(items: List<NoteItem>): NoteItem? =
        items.firstOrNull { !it.done && it.dueAt != null }
            ?: items.firstOrNull { !it.done }
            ?: items.firstOrNull()

    /**
     * A card's category is what its items are about: EVENT if any item is an event,
     * TASK if it has items at all, THOUGHT otherwise.
     */
    fun category(items: List<NoteItem>): NoteCategory = when {
        // Order matters: a single event among tasks makes the whole card an EVENT.
        items.any { it.isEvent } -> NoteCategory.EVENT
        items.isNotEmpty() -> NoteCategory.TASK
        else -> NoteCategory.THOUGHT
    }

    /**
     * Fill the note's scalar fields from its primary item so cards, the feed sort and
     * reminders keep working unchanged. The item's `suggested` flag decides which of
     * `dueAt` / `suggestedDueAt` takes the date.
     */
    fun project(note: Note): Note {
        // A note without items keeps its flat fields exactly as they are.
        val item = primary(note.items) ?: return note
        // Events are left out, so a card holding only events is never done.
        val tasks = note.items.filter { !it.isEvent }
        val category = category(note.items)
        return note.copy(
            category = category,
            dueAt = if (item.suggested) null else item.dueAt,
            suggestedDueAt = if (item.suggested) item.dueAt else null,
            eventEndAt = item.endAt,
            place = item.place,
            timer = item.timer,
            // Done only when there are task items and every one of them is done.
            done = tasks.isNotEmpty() && tasks.all { it.done },
            // -1 mutes; an item without an offset of its own maps to -2.
            remindBeforeMin = when {
                // Muting wins over any offset the item also carries.
                item.mute -> Note.REMIND_NONE
                else -> item.remindBeforeMin ?: Note.REMIND_AUTO
            },
            categorySource = if (item.source != "ai") "user" else "ai",
        )
    }

    /** A new item from the flat fields a sheet submitted. The source names who asked for it. */
    fun fromFields(note: Note, kind: NoteCategory, source: String = "user") = NoteItem(
        kind = kind,
        text = itemText(note),
        dueAt = note.dueAt ?: note.suggestedDueAt,
        suggested = note.dueAt == null && note.suggestedDueAt != null,
        endAt = if (kind == NoteCategory.EVENT) note.eventEndAt else null,
        place = if (kind == NoteCategory.EVENT) note.place else null,
        remindBeforeMin = note.remindBeforeMin.takeIf { it >= 0 && it != Note.REMIND_AUTO },
        mute = note.remindBeforeMin == Note.REMIND_NONE,
        done = note.done && kind == NoteCategory.TASK,
        timer = note.timer,
        source = source,
    )

    /**
     * Merge an edited note with the version it was edited from. Changed items win and
     * are projected onto the flat fields; a changed category creates or retypes the
     * primary item, or turns the note into a thought; flat field edits are carried into
     * the items so the projection does not undo them.
     */
    fun reconcile(before: Note?, after: Note): Note {
        // A new note that already has items takes its flat fields from them.
        if (before == null && after.items.isNotEmpty()) return project(after)

        // Changed items win outright, so flat fields or a category edited in the same save are
        // overwritten by the projection.
        if (before != null && after.items != before.items) {
            // Every item removed: the note falls back to a thought.
            if (after.items.isEmpty() && before.items.isNotEmpty()) return toThought(after)
            return project(after)
        }

        var items = after.items
        // With the category unchanged, an item is only created here and never retyped.
        if (before != null && after.category == before.category) {
            if (items.isEmpty() &&
                (after.category == NoteCategory.TASK || after.category == NoteCategory.EVENT) &&
                canBecomeItem(after)
            ) {
                // The new item's source is "ai" only when the category came from the AI.
                items = listOf(fromFields(after, after.category, sourceOf(after.categorySource)))
            }
        } else {
            // A new note without items also ends up here, because its before is null.
            when (after.category) {
                NoteCategory.TASK, NoteCategory.EVENT -> if (items.isEmpty()) {
                    if (canBecomeItem(after)) {
                        items = listOf(fromFields(after, after.category, sourceOf(after.categorySource)))
                    }
                } else if (category(items) != after.category) {
                    // Only the primary item is retyped, and the others keep their category; a
                    // task card also retypes its events, since one left would keep it an EVENT.
                    items = replacePrimary(items) { it.copy(kind = after.category) }
                    if (after.category == NoteCategory.TASK) items = items.map { if (it.isEvent) it.copy(kind = NoteCategory.TASK) else it }
                }
                // Demoting to a thought drops the items.
                else -> if (items.isNotEmpty()) return toThought(after.copy(items = emptyList()))
            }
        }

        // With no items there is nothing to project onto, so the note is kept as submitted.
        if (items.isEmpty()) return after
        return project(
            after.copy(
                items = if (before != null && before.items.isNotEmpty()) {
                    applyFieldEdits(before, after, items)
                } else {
                    items
                },
            ),
        )
    }

    /**
     * Carry edits of the card's flat fields into the primary item, so the next
     * projection does not silently undo them.
     */
    private fun applyFieldEdits(
        before: Note,
        after: Note,
        items: List<NoteItem>,
    ): List<NoteItem> {
        var out = items
        // A changed due takes precedence over a cleared suggestion in the same edit.
        if (after.dueAt != before.dueAt) {
            // A date set here is firm and timed, so the projection moves it to dueAt and clears
            // suggestedDueAt.
            out = replacePrimary(items) { it.copy(dueAt = after.dueAt, allDay = false, suggested = false) }
        } else if (after.suggestedDueAt == null && before.suggestedDueAt != null) {
            // A cleared suggestion clears the item's date.
            out = replacePrimary(items) { it.copy(dueAt = null, suggested = false) }
        }
        if (after.eventEndAt != before.eventEndAt) {
            out = replacePrimary(out) { it.copy(endAt = after.eventEndAt) }
        }
        if (after.place != before.place) {
            out = replacePrimary(out) { it.copy(place = after.place) }
        }
        if (after.timer != before.timer) {
            out = replacePrimary(out) { it.copy(timer = after.timer) }
        }
        if (after.remindBeforeMin != before.remindBeforeMin) {
            // -1 mutes, -2 drops the item's own offset, anything else becomes it.
            out = replacePrimary(out) {
                when (after.remindBeforeMin) {
                    Note.REMIND_NONE -> it.copy(mute = true)
                    Note.REMIND_AUTO -> it.copy(mute = false, remindBeforeMin = null)
                    else -> it.copy(mute = false, remindBeforeMin = after.remindBeforeMin)
                }
            }
        }
        if (after.done != before.done) {
            // Completing stamps the current time, and reopening clears it.
            val at = if (after.done) System.currentTimeMillis() else null
            // An event item carries no completion.
            out = out.map {
                if (it.isEvent) it else it.copy(done = after.done, doneAt = at)
            }
        }
        // The card title is editable too. A single-item note whose item text is the old
        // title gets the new title written through.
        if (after.title != before.title && out.size == 1 &&
            out[0].text == before.title && after.title.isNotBlank()
        ) {
            out = listOf(out[0].copy(text = after.title))
        }
        return out
    }

    /**
     * Accept a server copy: its items, when it has any, decide the flat fields. A server
     * copy without items for a note that had some locally becomes a thought.
     */
    fun fromServer(local: Note?, remote: Note): Note = when {
        // Remote items always win over local fields.
        remote.items.isNotEmpty() -> project(remote)
        // This is treated like an edit that removed every item.
        local?.items?.isNotEmpty() == true -> toThought(remote)
        else -> remote
    }

    /**
     * The due date and items are kept, reminders are muted, and completion and any suggestion are
     * cleared.
     */
    private fun toThought(note: Note): Note = note.copy(
        category = NoteCategory.THOUGHT,
        remindBeforeMin = Note.REMIND_NONE,
        done = false,
        suggestedDueAt = null,
    )

    private fun replacePrimary(items: List<NoteItem>, change: (NoteItem) -> NoteItem): List<NoteItem> {
        // An empty list has no primary and comes back unchanged.
        val target = primary(items) ?: return items
        // Items are matched by id, so every item sharing the primary's id is changed.
        return items.map { if (it.id == target.id) change(it) else it }
    }

    // Whether a note without items has enough signal to get one: a person or the AI set
    // its category, or it carries a date.
    fun canBecomeItem(note: Note) =
        Note.byPerson(note.categorySource) ||
            note.categorySource == "ai" ||
            note.dueAt != null ||
            note.suggestedDueAt != null

    // The item's text is the note's title, or the body's first line when there is none.
    private fun itemText(note: Note) =
        note.title.trim().ifEmpty { Note.firstLine(note.body) }.take(200)

    // The category source becomes the source of the item created from it.
    private fun sourceOf(fieldSource: String?) = if (fieldSource == "ai") "ai" else "user"
}
