package ru.tordevik.app.ui.onboarding

import java.time.ZonedDateTime
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory

/** Демо-заметка онбординга. */
object DemoNote {
    /**
     * Same id in raw() and parsed(), so both describe one note.
     */
    const val ID = -7L

    /**
     * TEXT starts with this, so the parsed title matches what was typed.
     */
    const val TITLE = "Позвонить в деканат"

    /** То, что пользователь набирает своими словами. */
    const val TEXT = "$TITLE завтра в 10"

    /** Завтра в 10:00, в миллисекундах. */
    fun due(): Long = ZonedDateTime.now()
        .plusDays(1).withHour(10).withMinute(0).withSecond(0).withNano(0)
        .toInstant().toEpochMilli()

    /** Заметка до разбора. */
    fun raw(at: Long): Note = Note(
        id = ID,
        body = TEXT,
        title = "",
        createdAt = at,
        aiStatus = null,
    )

    /** Та же заметка после разбора. */
    fun parsed(at: Long): Note = raw(at).copy(
        title = TITLE,
        category = NoteCategory.TASK,
        dueAt = due(),
        aiStatus = "done",
    )
}
