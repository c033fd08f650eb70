/*
 * Builds the Compose list row for a note. NoteRowContent lays out the title, a text preview, a
 * meta line and an optional thumbnail, and draws a divider over the bottom edge when asked. The
 * preview comes from previewOf, which flattens the body to plain text, and is optionally passed
 * through highlightMatch for search. The thumbnail is decoded off the main thread by
 * rememberThumbnail and appears only after it loads. NoteMeta parses the body to count checklist
 * lines and decides which chips and status labels to show, using ItemsChip, TypeChip, VoiceChip
 * and IconLabel.
 */
package ru.tordevik.app.ui.design

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.tordevik.app.R
import ru.tordevik.app.data.LineType
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.NoteKind
import ru.tordevik.app.data.dueAllDay
import ru.tordevik.app.data.dueOverdue
import ru.tordevik.app.ui.note.QuestionBadge
import ru.tordevik.app.ui.note.liveQuestion
import ru.tordevik.app.ui.theme.Ds

/**
 * Returns the body as a single line of text, or a voice label, or an empty string; NoteRowContent
 * hides the preview when the result is empty.
 */
internal fun previewOf(note: Note): String {
    val lines = NoteFormat.plain(note.body).lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    // Both sides are trimmed, so a title " Shopping " matches a first line "Shopping", and the
    // title is not repeated in the preview; only the first non-empty line is compared.
    val bodyLines = if (lines.firstOrNull() == note.title.trim()) lines.drop(1) else lines
    // Remaining lines are joined with single spaces, e.g. "Milk" and "Bread" become "Milk Bread".
    if (bodyLines.isNotEmpty()) return bodyLines.joinToString(" ")
    // The voice fallback is used only when no body text is left and an audio path exists.
    if (note.kind == NoteKind.VOICE && note.audioPath != null) {
        return "Аудио, ${formatTimer(note.durationMs)}"
    }
    return ""
}

/**
 * Formats in the device time zone with Russian month names; NoteMeta relies on the comma in this
 * pattern to cut off the time for all-day deadlines.
 */
private fun noteDueLabel(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru")))

/** Выделяет полужирным и цветом [color] все вхождения [query] в [text] без учёта регистра. */
internal fun highlightMatch(
    text: String,
    query: String,
    color: Color = Color.Unspecified,
): AnnotatedString {
    val q = query.trim()
    // A blank query returns the text unstyled; an empty q would otherwise loop forever, because i
    // = at + 0 would never advance.
    if (q.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        var i = 0
        while (i < text.length) {
            // The search is case-insensitive and starts at i, and matches never overlap because i
            // jumps past each one; e.g. text "abab" with query "AB" styles index 0 and index 2.
            val at = text.indexOf(q, i, ignoreCase = true)
            if (at < 0) { append(text.substring(i)); break }
            append(text.substring(i, at))
            pushStyle(SpanStyle(color = color, fontWeight = FontWeight.SemiBold))
            // The styled slice is taken from text, not from the query, so the original casing is
            // kept.
            append(text.substring(at, at + q.length))
            pop()
            i = at + q.length
        }
    }
}

/** Мини-превью заметки: декодируется на Dispatchers.IO, только если [path] не null. */
@Composable
internal fun rememberThumbnail(path: String?, sizePx: Int): ImageBitmap? =
    produceState<ImageBitmap?>(initialValue = null, path) {
        // Only path is a key, so a changed sizePx alone does not restart the load; a null path
        // gives null without switching to IO, and the value stays null until decoding finishes.
        value = if (path == null) null else withContext(Dispatchers.IO) {
            loadThumbnail(path, sizePx)
        }
    }.value

/** Содержимое строки заметки: заголовок, превью, мета-строка и миниатюра;
 *  [highlight] подсвечивает совпадения в превью. */
@Composable
internal fun NoteRowContent(
    note: Note,
    showDivider: Boolean,
    highlight: String? = null,
) {
    // The decode size is 56dp converted to pixels for the current density, matching the Image size
    // below; e.g. at density 2.75 this is 154 px.
    val thumbPx = with(LocalDensity.current) { 56.dp.roundToPx() }
    val thumb = rememberThumbnail(note.imagePath, thumbPx)
    // The outer Box lets the divider overlay the bottom of the row without adding height.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (note.pinned) {
                        DsIcon(R.drawable.ic_m_push_pin, size = 16.dp, tint = Ds.colors.orange)
                        Spacer(Modifier.width(4.dp))
                    }
                    // weight(1f, fill = false) lets a long title shrink and ellipsize so the badge
                    // stays visible, while a short title does not push the badge to the far edge.
                    Text(
                        text = note.title,
                        modifier = Modifier.weight(1f, fill = false),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = Ds.type.headline, color = Ds.colors.labelPrimary,
                    )
                    if (note.liveQuestion() != null) {
                        QuestionBadge(Modifier.padding(start = 6.dp))
                    }
                }
                val preview = previewOf(note)
                if (preview.isNotEmpty()) {
                    Text(
                        text = if (highlight != null) highlightMatch(preview, highlight) else AnnotatedString(preview),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = Ds.type.subheadline, color = Ds.colors.labelSecondary,
                    )
                }
                NoteMeta(note)
            }
            // thumb is null while loading or when there is no image, and the text column then
            // takes the full width.
            if (thumb != null) {
                Image(
                    bitmap = thumb,
                    contentDescription = null,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(0.5.dp, Ds.colors.separator, RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        if (showDivider) {
            Box(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()) { RowDivider() }
        }
    }
}

/** Мета-строка: чипы (дела/тип/голос) и статус (дедлайн/прогресс). */
@Composable
internal fun NoteMeta(note: Note) {
    // Parsing is cached per body string and rerun only when the body changes.
    val parsed = remember(note.body) { NoteFormat.parse(note.body) }
    val total = parsed.lines.count { it.type == LineType.CHECK }
    val done = parsed.lines.count { it.type == LineType.CHECK && it.checked }
    val hasType = note.category == NoteCategory.TASK || note.category == NoteCategory.EVENT
    // A voice chip appears for VOICE notes or for any note with fragments; for non-voice notes the
    // fragment durations are summed, e.g. 30000 + 15000 gives 45000 ms.
    val hasVoice = note.kind == NoteKind.VOICE || note.fragments.isNotEmpty()
    val voiceMs = if (note.kind == NoteKind.VOICE) {
        note.durationMs
    } else {
        note.fragments.sumOf { it.durationMs }
    }
    // Skips the whole row when no type chip, deadline, checklist or voice chip would be drawn, so
    // the column gets no empty line.
    if (!hasType && note.dueAt == null && total == 0 && !hasVoice) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most one of the two chips is shown; e.g. a TASK note with 3 items shows ItemsChip(3)
        // and no TypeChip.
        when {
            // Заметка с несколькими делами — чип с их числом вместо чипа типа.
            note.items.size >= 2 -> ItemsChip(note.items.size)
            // The !! holds because hasType is true only when category equals TASK or EVENT, which
            // a null never does.
            hasType -> TypeChip(note.category!!)
        }
        if (hasVoice) VoiceChip(voiceMs)
        note.dueAt?.let { due ->
            val allDay = note.dueAllDay
            IconLabel(
                R.drawable.ic_m_notifications,
                if (allDay) noteDueLabel(due).substringBefore(",") else noteDueLabel(due),
                if (note.dueOverdue()) Ds.colors.destructive else Ds.colors.accent,
            )
        }
        // Shows done/total checklist progress; e.g. 3/3 is drawn in accent and 2/3 in secondary.
        if (total > 0) {
            IconLabel(
                R.drawable.ic_m_checklist,
                "$done/$total",
                if (done == total) Ds.colors.accent else Ds.colors.labelSecondary,
            )
        }
    }
}

/** Пилюля «Дела» с числом дел: фон `taskWeak`, счётчик на `task`. */
@Composable
internal fun ItemsChip(count: Int, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent corners, which gives the pill fully round ends.
    Row(
        modifier = modifier
            .background(Ds.colors.taskWeak, RoundedCornerShape(50))
            .padding(start = 8.dp, top = 2.dp, end = 3.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "Дела", style = Ds.type.caption2, color = Ds.colors.task)
        // The 14dp minimum width keeps a single-digit count from making the inner pill narrower
        // than it is tall.
        Box(
            modifier = Modifier
                .widthIn(min = 14.dp)
                .background(Ds.colors.task, RoundedCornerShape(50))
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The count uses the surface color so it reads against the solid task background.
            Text(text = count.toString(), style = Ds.type.caption2, color = Ds.colors.surface)
        }
    }
}

/** Пилюля с длительностью голоса: фон `accent` с прозрачностью 0.14, иконка микрофона 12dp. */
@Composable
internal fun VoiceChip(durationMs: Long, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(Ds.colors.accent.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(start = 6.dp, top = 2.dp, end = 8.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsIcon(R.drawable.ic_m_mic, size = 12.dp, tint = Ds.colors.accent)
        Text(
            text = formatTimer(durationMs),
            style = Ds.type.caption2, color = Ds.colors.accent,
        )
    }
}

/** Чип категории: цвета `event` для событий, иначе `task`, на weak-фоне. */
@Composable
internal fun TypeChip(cat: NoteCategory, modifier: Modifier = Modifier) {
    // Any category other than EVENT gets the task colors.
    val color = if (cat == NoteCategory.EVENT) Ds.colors.event else Ds.colors.task
    val weak = if (cat == NoteCategory.EVENT) Ds.colors.eventWeak else Ds.colors.taskWeak
    Text(
        text = cat.label, style = Ds.type.caption2, color = color,
        modifier = modifier
            .background(weak, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Иконка + текст: дедлайн (accent/destructive), прогресс (secondary). */
@Composable
private fun IconLabel(@DrawableRes icon: Int, text: String, color: Color) {
    // Used for both the deadline and the progress label, with the icon and the text tinted in the
    // same color.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        DsIcon(icon, size = 14.dp, tint = color)
        Text(text = text, style = Ds.type.footnote, color = color)
    }
}
