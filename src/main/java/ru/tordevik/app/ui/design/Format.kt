/*
 * Turns epoch-millisecond timestamps and counts into Russian display strings for the notes list: a
 * section heading, a created/edited line, a pluralised note count and an m:ss timer. Dates are
 * converted in the device's default time zone and compared with LocalDate.now(), so the same
 * timestamp gives different words depending on when it is formatted.
 */
package ru.tordevik.app.ui.design

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ru: Locale = Locale.forLanguageTag("ru")

private val time = DateTimeFormatter.ofPattern("HH:mm")
private val day = DateTimeFormatter.ofPattern("d MMMM", ru)

private fun Long.date(): LocalDate =
    Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()

/** Раздел списка по давности заметки. */
fun sectionOf(millis: Long): String {
    val date = millis.date()
    return when (date) {
        LocalDate.now() -> "Сегодня"
        LocalDate.now().minusDays(1) -> "Вчера"
        else -> "Ранее"
    }
}

private fun Long.dayWord(capital: Boolean): String {
    val date = date()
    val word = when (date) {
        LocalDate.now() -> "сегодня"
        LocalDate.now().minusDays(1) -> "вчера"
        else -> date.format(day)
    }
    return if (capital && word.isNotEmpty()) word[0].titlecase(ru) + word.substring(1) else word
}

/** «Сегодня, 14:32» + отметка, если заметку правили. */
fun noteMeta(createdAt: Long, updatedAt: Long): String {
    val created = createdAt.dayWord(true) + ", " +
        Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault()).format(time)
    // Edits made less than one minute after creation are not shown. For example, updatedAt 30 000
    // ms after createdAt returns only the created part.
    if (updatedAt - createdAt < 60_000) return created
    return "$created, изменено ${updatedAt.dayWord(false)}"
}

fun notesCount(n: Int): String {
    // Russian plural rule: the endings 11–14 take "заметок" before the last-digit checks. For
    // example, 112 gives 12, so "заметок"; 21 gives "заметка"; 23 gives "заметки".
    val mod100 = n % 100
    val word = when {
        mod100 in 11..14 -> "заметок"
        mod100 % 10 == 1 -> "заметка"
        mod100 % 10 in 2..4 -> "заметки"
        else -> "заметок"
    }
    return "$n $word"
}

/** Длительность в формате «м:сс». */
fun formatTimer(ms: Long): String {
    // Negative durations clamp to 0:00. For example, 125 000 ms gives 125 s, which formats as
    // "2:05".
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
