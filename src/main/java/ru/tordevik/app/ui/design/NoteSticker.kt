package ru.tordevik.app.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import ru.tordevik.app.data.FolderColor
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.theme.Ds

private val ruLocale: Locale = Locale.forLanguageTag("ru")

private val ReminderTime: TextStyle = Ds.type.subheadlineStrong.copy(
    fontSize = 30.sp,
    letterSpacing = (-0.02).em,
    lineHeight = 34.sp,
)

/**
 * Order decides ties: two or more items win over any category, EVENT over TASK, and a photo over a
 * checklist. Only a plain reminder falls through to REMINDER.
 */
fun stickerKind(note: Note, hasPhoto: Boolean, hasChecklist: Boolean): StickerKind = when {
    note.items.size >= 2 -> StickerKind.ITEMS
    note.category == NoteCategory.EVENT -> StickerKind.EVENT
    note.category == NoteCategory.TASK -> StickerKind.TASK
    hasPhoto -> StickerKind.PHOTO
    hasChecklist -> StickerKind.CHECKLIST
    note.hasPlainReminder -> StickerKind.REMINDER
    else -> StickerKind.NOTE
}

/** Folder colour if set, otherwise a default per kind; on dark backgrounds the swatch is blended in. */
@Composable
private fun stickerColor(note: Note, kind: StickerKind): Color {
    val color = NotesStore.folder(note.folder)?.color ?: when (kind) {
        StickerKind.TASK, StickerKind.EVENT, StickerKind.ITEMS -> FolderColor.YELLOW
        StickerKind.REMINDER -> FolderColor.GREEN
        StickerKind.PHOTO, StickerKind.CHECKLIST -> FolderColor.PINK
        StickerKind.NOTE -> FolderColor.BLUE
    }
    val background = Ds.colors.background
    // Luminance below 0.5 counts as a dark theme. The sticker then sits 16% of the way from the
    // background toward the swatch, instead of using the light sticker colour.
    return if (background.luminance() < 0.5f) {
        lerp(background, Color(color.swatch), 0.16f)
    } else {
        Color(color.sticker)
    }
}

private fun getZone(): ZoneId = ZoneId.systemDefault()

private fun dateOf(millis: Long): LocalDate =
    Instant.ofEpochMilli(millis).atZone(getZone()).toLocalDate()

private fun timeOf(millis: Long, pattern: String = "HH:mm"): String =
    Instant.ofEpochMilli(millis).atZone(getZone()).format(DateTimeFormatter.ofPattern(pattern, ruLocale))

/** Relative word for a day: «Сегодня», «Завтра», «Вчера», or a short weekday date. */
private fun dayWord(d: LocalDate, today: LocalDate = LocalDate.now()): String = when {
    d == today -> "Сегодня"
    d == today.plusDays(1) -> "Завтра"
    d == today.minusDays(1) -> "Вчера"
    else -> d.format(DateTimeFormatter.ofPattern("EE, d MMM", ruLocale))
}

/** Русское склонение: «1 день», «2 дня», «5 дней» — по последним двум цифрам. */
private fun daysWord(n: Long): String {
    val mod10 = n % 10
    val mod100 = n % 100
    val form = when {
        mod10 == 1L && mod100 != 11L -> "день"
        // 11–14 take «дней» despite their last digit: 21 → «21 день», 111 → «111 дней», 22 → «22
        // дня», 112 → «112 дней».
        mod10 in 2..4 && (mod100 !in 12..14) -> "дня"
        else -> "дней"
    }
    return "$n $form"
}

/** Date subline without a clock time. */
private fun relativeDay(d: LocalDate, today: LocalDate = LocalDate.now()): String {
    val days = ChronoUnit.DAYS.between(today, d)
    // Yesterday, today and tomorrow get a word of their own. Beyond that, days is at least 2 in
    // either direction.
    if (days in -1..1) return dayWord(d, today)
    // "Пн, через 4 дня" / "Пн, 4 дня назад" — weekday anchor plus relative distance.
    val wd = d.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, ruLocale)
        .replaceFirstChar { it.uppercase() }
    // Negated so daysWord always gets a positive count: −4 gives «Пн, 4 дня назад».
    return if (days > 0) "$wd, через ${daysWord(days)}" else "$wd, ${daysWord(-days)} назад"
}
