/*
 * Renders a note as a coloured card whose body layout depends on the note's items, category,
 * photo, checklist lines and reminder. Each card is tinted by its folder colour or by a default
 * for its layout. A corner mark shows while the note is being processed, and a short flash marks
 * the moment processing finishes. A long press opens a menu with pin, move and delete actions.
 * Small date helpers turn epoch milliseconds in the system zone into Russian day words, relative
 * distances and clock times for the task, reminder, item and event layouts. Every user action goes
 * out through the callbacks passed into the card.
 */
package ru.tordevik.app.ui.design

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.text.trimEnd
import kotlinx.coroutines.delay
import ru.tordevik.app.R
import ru.tordevik.app.data.FolderColor
import ru.tordevik.app.data.LineType
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.dueAllDay
import ru.tordevik.app.ui.note.QuestionBadge
import ru.tordevik.app.ui.note.liveQuestion
import ru.tordevik.app.ui.onboarding.TourTarget
import ru.tordevik.app.ui.onboarding.LocalTour
import ru.tordevik.app.ui.onboarding.tourTarget
import ru.tordevik.app.ui.theme.Ds

/**
 * Shared by all formatters here, so month and weekday names come out in Russian whatever the
 * device locale is.
 */
private val ruLocale: Locale = Locale.forLanguageTag("ru")

/**
 * Стиль времени напоминания. Время и слово дня стоят на одной базовой линии:
 * [Modifier.alignByBaseline] задаёт общую ось, а [Row] с vertical=Bottom
 * стыкует по ней.
 */
private val ReminderTime: TextStyle = Ds.type.subheadlineStrong.copy(
    fontSize = 30.sp,
    letterSpacing = (-0.02).em,
    lineHeight = 34.sp,
)

/**
 * Branch order sets priority. A TASK note with two items and a photo becomes ITEMS. The same note
 * with one item becomes TASK. A plain note with both a photo and check lines becomes PHOTO.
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
    // The per-kind default applies only when the folder lookup yields no colour, for example when
    // the note has no folder.
    val color = NotesStore.folder(note.folder)?.color ?: when (kind) {
        StickerKind.TASK, StickerKind.EVENT, StickerKind.ITEMS -> FolderColor.YELLOW
        StickerKind.REMINDER -> FolderColor.GREEN
        StickerKind.PHOTO, StickerKind.CHECKLIST -> FolderColor.PINK
        StickerKind.NOTE -> FolderColor.BLUE
    }
    val background = Ds.colors.background
    // A background with luminance below 0.5 is treated as dark. On a dark background the card is
    // the background moved 16% toward the swatch, so it stays dim; on a light background the
    // folder's sticker colour is used as is.
    return if (background.luminance() < 0.5f) {
        lerp(background, Color(color.swatch), 0.16f)
    } else {
        Color(color.sticker)
    }
}

/**
 * The zone is read on every call, so every date and time here follows the current system zone.
 */
private fun getZone(): ZoneId = ZoneId.systemDefault()

private fun dateOf(millis: Long): LocalDate =
    Instant.ofEpochMilli(millis).atZone(getZone()).toLocalDate()

/**
 * The default pattern gives zero-padded 24-hour time, such as 09:05. Callers can pass another
 * pattern, as the reminder does with H:mm.
 */
private fun timeOf(millis: Long, pattern: String = "HH:mm"): String =
    Instant.ofEpochMilli(millis).atZone(getZone()).format(DateTimeFormatter.ofPattern(pattern, ruLocale))

/** Relative word for a day: «Сегодня», «Завтра», «Вчера», or a short weekday date. */
private fun dayWord(d: LocalDate, today: LocalDate = LocalDate.now()): String = when {
    // Compares whole calendar dates, so any time on tomorrow's date gives «Завтра». Any date more
    // than one day away falls through to a short weekday, day and month in Russian.
    d == today -> "Сегодня"
    d == today.plusDays(1) -> "Завтра"
    d == today.minusDays(1) -> "Вчера"
    else -> d.format(DateTimeFormatter.ofPattern("EE, d MMM", ruLocale))
}

/** Русское склонение: «1 день», «2 дня», «5 дней» — по последним двум цифрам. */
private fun daysWord(n: Long): String {
    // Worked cases: 21 gives mod10 1 and mod100 21, so «21 день». 11 has mod100 11, so «11 дней».
    // 23 gives «23 дня». 112 has mod100 12, so «112 дней». Callers pass non-negative counts.
    val mod10 = n % 10
    val mod100 = n % 100
    val form = when {
        mod10 == 1L && mod100 != 11L -> "день"
        mod10 in 2..4 && (mod100 !in 12..14) -> "дня"
        else -> "дней"
    }
    return "$n $form"
}

/** Date subline without a clock time. */
private fun relativeDay(d: LocalDate, today: LocalDate = LocalDate.now()): String {
    // Positive for future dates and negative for past ones. Offsets from −1 to 1 reuse the plain
    // day words.
    val days = ChronoUnit.DAYS.between(today, d)
    if (days in -1..1) return dayWord(d, today)
    // "Пн, через 4 дня" / "Пн, 4 дня назад" — weekday anchor plus relative distance.
    val wd = d.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, ruLocale)
        .replaceFirstChar { it.uppercase() }
    // For a date 4 days ahead this gives the weekday plus «через 4 дня». For 4 days back the sign
    // is flipped before declension, giving «4 дня назад».
    return if (days > 0) "$wd, через ${daysWord(days)}" else "$wd, ${daysWord(-days)} назад"
}

// Note card: body drawn by sticker kind, a processing mark in the corner,
// and a long-press menu.
@Composable
fun NoteSticker(
    note: Note,
    onOpen: () -> Unit,
    onToggleDone: () -> Unit,
    onToggleCheck: (Int) -> Unit,
    onMoveToFolder: () -> Unit,
    onTogglePin: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Menu visibility. A long press sets it; dismissing the menu or choosing any item clears it.
    var menu by remember { mutableStateOf(false) }
    // Parsing is cached per body text and runs again only when the body changes.
    val parsed = remember(note.body) { NoteFormat.parse(note.body) }
    // Pairs each parsed line with the text line at the same index of the split text; a missing
    // text line yields an empty label. The index i is kept as the line number that ChecklistBody
    // later hands to onToggleCheck.
    val checks = remember(parsed) {
        val lines = parsed.text.split('\n')
        parsed.lines.mapIndexedNotNull { i, ln ->
            if (ln.type == LineType.CHECK) {
                CheckItem(i, lines.getOrElse(i) { "" }, ln.checked)
            } else null
        }
    }
    // File existence is checked once per path. A null path counts as no image.
    val hasImage = remember(note.imagePath) {
        val path = note.imagePath
        path != null && File(path).exists()
    }
    // Recomputed on every recomposition. The photo and checklist flags only matter when no earlier
    // rule in stickerKind matches.
    val kind = stickerKind(note, hasImage, checks.isNotEmpty())
    val shape = RoundedCornerShape(16.dp)
    // Processing state, shown as a mark on the card.
    val processing = processingOf(note)

    // "Done" flash when AI finishes.
    var flash by remember { mutableStateOf(false) }
    // Seeded from the first processing value, so a card that first appears idle has no transition
    // to flash on.
    var wasBusy by remember { mutableStateOf(processing != Processing.NONE) }
    // Restarts whenever processing changes. The flash fires only on a busy-to-idle change while
    // aiStatus is "done", lasts 700 ms, and wasBusy is updated afterwards so the next change is
    // compared with this one.
    LaunchedEffect(processing) {
        val nowBusy = processing != Processing.NONE
        if (wasBusy && !nowBusy && note.aiStatus == "done") {
            flash = true
            delay(700)
            flash = false
        }
        wasBusy = nowBusy
    }
    val tour = LocalTour.current
    // The caller's modifier comes first. The tour target is added only when an active tour marks
    // this note's id.
    val tourMod = modifier.then(
        if (tour != null && tour.marks(note.id))
            Modifier.tourTarget(tour, TourTarget.NOTE) else Modifier
    )
    Box(modifier = tourMod, contentAlignment = Alignment.TopStart) {
        // Order matters here. Clipping before background makes the colour follow the rounded
        // corners. Putting the clickable after the clip keeps the touch ripple inside the shape.
        // Padding after the clickable keeps the whole card, padding included, tappable.
        // animateContentSize smooths height changes when the body switches layout.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(stickerColor(note, kind))
                .animateContentSize()
                .combinedClickable(onClick = onOpen, onLongClick = { menu = true })
                // A photo gets only a thin frame, slightly deeper at the bottom.
                .then(
                    if (kind == StickerKind.PHOTO)
                        Modifier.padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 12.dp)
                    else Modifier.padding(14.dp)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the NOTE layout receives the transcribing flag. The checklist layout gets the
            // check lines computed above, so it never parses the body again.
            when (kind) {
                StickerKind.TASK -> TaskBody(note, onToggleDone)
                StickerKind.EVENT -> EventBody(note)
                StickerKind.REMINDER -> ReminderBody(note)
                StickerKind.CHECKLIST -> ChecklistBody(note, checks, onToggleCheck)
                StickerKind.ITEMS -> ItemsBody(note)
                StickerKind.PHOTO -> PhotoBody(note)
                StickerKind.NOTE -> NoteBody(note, processing == Processing.TRANSCRIBING)
            }
        }
        // Status mark in the top-right corner.
        val markMod = Modifier.align(Alignment.TopEnd).padding(top = 5.dp, end = 5.dp)
        // The processing mark wins over the flash. When the note is idle and the flash is off,
        // nothing is drawn in the corner.
        when {
            processing != Processing.NONE -> ProcessingMark(processing, markMod)
            flash -> ProcessedFlash(markMod)
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The trailing lambda is onDismiss; it closes this card's menu before each item's own
            // callback runs.
            NoteStickerMenuItems(note, onMoveToFolder, onTogglePin, onDelete) { menu = false }
        }
    }
}

// Пункты меню стикера: каждый сначала закрывает меню, затем вызывает свой колбэк.
@Composable
internal fun ColumnScope.NoteStickerMenuItems(
    note: Note,
    onMove: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The ColumnScope receiver matches the DropdownMenu content lambda, so these items can be
    // placed in any such menu within the module. The pin label reads the current pinned flag.
    DropdownMenuItem(
        text = {
            Text(
                when {
                    note.pinned -> "Открепить"
                    else -> "Закрепить"
                },
            )
        },
        onClick = { onDismiss(); onPin() },
    )
    DropdownMenuItem(
        text = { Text("Переместить…") },
        onClick = { onDismiss(); onMove() },
    )
    DropdownMenuItem(
        text = { Text("Удалить", color = Ds.colors.destructive) },
        onClick = { onDismiss(); onDelete() },
    )
}

/** Заголовок стикера + значок открытого вопроса. */
@Composable
private fun StickerTitle(
    note: Note,
    maxLines: Int = 3,
    modifier: Modifier = Modifier,
    done: Boolean = false,
) {
    // Renders nothing when the title is blank and the note is not pinned. A pinned note with a
    // blank title still shows the pin icon. with(note) lets title and pinned refer to the note's
    // fields.
    if (note.title.isNotBlank() || note.pinned) with(note) {
        Row(modifier, verticalAlignment = Alignment.Top) {
            if (pinned) DsIcon(
                R.drawable.ic_m_push_pin, Modifier.padding(top = 3.dp, end = 4.dp),
                size = 14.dp, tint = Ds.colors.orange,
            )
            // Weight with fill=false lets a long title shrink to leave room for the badge, while a
            // short title keeps only its own width, so the badge sits right after the text.
            Text(
                title, Modifier.weight(1f, false),
                color = if (done) Ds.colors.muted else Ds.colors.title,
                style = Ds.type.subheadlineStrong.copy(
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                ),
                maxLines = maxLines, overflow = TextOverflow.Ellipsis,
            )
            if (note.liveQuestion() != null)
                QuestionBadge(Modifier.padding(start = 6.dp, top = 1.dp))
        }
    }
}

/** Обычная заметка: заголовок, ниже — краткий текст или строки расшифровки. */
@Composable
private fun NoteBody(note: Note, transcribing: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        StickerTitle(note)
        // Краткий текст заметки под заголовком.
        val preview = previewOf(note)
        // While transcribing, placeholder lines replace the preview. The spacer adds 4 dp on top
        // of the column's 4 dp spacing. Otherwise the preview appears only when it is non-empty.
        when {
            transcribing -> { Spacer(Modifier.height(4.dp)); TranscribingLines() }
            preview.isNotEmpty() -> Text(
                text       = preview,
                color      = Ds.colors.muted,
                style      = Ds.type.footnote,
                maxLines   = 4,
                overflow   = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Фото-заметка: сверху превью кадра, ниже — заголовок и краткий текст. */
@Composable
private fun PhotoBody(note: Note) {
    // The thumbnail is requested at 180 dp converted to pixels at the current density; at density
    // 2.0 this is 360 px.
    val px = with(LocalDensity.current) { (108.dp + 72.dp).roundToPx() }
    val thumb = rememberThumbnail(note.imagePath, px)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Ds.colors.fillQuaternary),
        ) {
            // When no bitmap comes back, the grey 110 dp box stays empty, so the card keeps its
            // height.
            if (thumb != null) {
                Image(
                    bitmap          = thumb,
                    contentDescription = null,
                    contentScale    = ContentScale.Crop,
                    modifier        = Modifier.fillMaxWidth().height(110.dp),
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(horizontal = 8.dp),
        ) {
            StickerTitle(note, 2)
            val preview = previewOf(note)
            if (preview.isNotEmpty()) {
                Text(
                    text       = preview,
                    color      = Ds.colors.muted,
                    style      = Ds.type.footnote,
                    maxLines   = 2,
                    overflow   = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Task layout: a toggle circle next to the title, then the due line and preview, indented 30 dp.
 * The 30 dp equals the 20 dp circle plus the 10 dp row spacing, so they line up under the title.
 */
@Composable
private fun TaskBody(
    note: Note,
    onToggleDone: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            TaskCircle(done = note.done, onToggle = onToggleDone)
            StickerTitle(note = note, maxLines = 3, done = note.done)
        }
        // превью в режиме задачи
        val preview = previewOf(note)
        // Copied into a local val so the null check smart-casts for the date and time calls below.
        val dueAt = note.dueAt
        if (dueAt != null || preview.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(start = 30.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                if (dueAt != null) {
                    val date = dateOf(dueAt)
                    // просрочено: не выполнено и срок не позже сегодняшнего дня
                    val overdue = !note.done && !date.isAfter(LocalDate.now())
                    // All-day tasks show only the day word. Others append the time, for example
                    // «Завтра, 14:30».
                    Text(
                        text = if (note.dueAllDay) dayWord(date)
                        else "${dayWord(date)}, ${timeOf(dueAt)}",
                        style = Ds.type.footnoteStrong,
                        color = if (overdue) Ds.colors.destructive else Ds.colors.muted,
                    )
                }
                if (preview.isNotEmpty()) Text(
                    preview, style = Ds.type.caption1, color = Ds.colors.muted, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The 20 dp clickable circle is the hit area. The 1 dp padding after clickable insets the fill or
 * the 2 dp ring. A done task shows a muted fill with a white check.
 */
@Composable
private fun TaskCircle(done: Boolean, onToggle: () -> Unit) {
    Box(
        modifier = Modifier.size(20.dp).clip(CircleShape)
            .clickable(role = Role.Checkbox, onClick = onToggle)
            .padding(1.dp)
            .then(if (done) Modifier.background(Ds.colors.muted, CircleShape)
            else Modifier.border(2.dp, Ds.colors.muted, CircleShape)),
        contentAlignment = Alignment.Center,
    ) {
        if (done) DsIcon(R.drawable.ic_m_check, contentDescription = "Выполнено",
            size = 14.dp, tint = Color.White)
    }
}

// Checklist body of a sticker: the title, up to three check items, then the done count.
@Composable
private fun ChecklistBody(note: Note, items: List<CheckItem>, onToggle: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StickerTitle(note, 3)
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            items.take(3).forEach { ci ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .padding(top = 1.dp)
                            .size(16.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .clickable(role = Role.Checkbox) { onToggle(ci.line) }
                            .then(
                                if (ci.done) {
                                    // The done box is filled with the title colour and the check
                                    // is tinted with the surface colour, so the mark contrasts
                                    // with its fill.
                                    Modifier.background(Ds.colors.title, RoundedCornerShape(3.dp))
                                } else {
                                    Modifier.border(1.5.dp, Ds.colors.muted, RoundedCornerShape(3.dp))
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (ci.done) {
                            DsIcon(R.drawable.ic_m_check, size = 14.dp, tint = Ds.colors.surface)
                        }
                    }
                    Text(
                        ci.text,
                        style = Ds.type.footnote.copy(
                            textDecoration = when {
                                ci.done -> TextDecoration.LineThrough
                                else -> null
                            },
                        ),
                        color = if (ci.done) Ds.colors.muted else Ds.colors.title,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Counts all check lines, not only the three shown. Five checks with two done gives «2 из
        // 5».
        val done = items.count { it.done }
        Text("$done из ${items.size}", style = Ds.type.caption1, color = Ds.colors.muted)
    }
}

// Lays out the title, the first three items with their markers and due dates,
// and a footer with the done count and the number of hidden items.
@Composable
private fun ItemsBody(note: Note) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StickerTitle(note = note, maxLines = 2)
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            note.items.take(3).forEach { item ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.padding(top = 1.dp).size(16.dp), contentAlignment = Alignment.Center) {
                        // Event items get a vertical bar in the event colour regardless of their
                        // done flag. Other items get a filled circle with a check when done, or an
                        // empty ring.
                        if (item.isEvent) Box(
                            Modifier.width(3.dp).height(14.dp).clip(RoundedCornerShape(2.dp)).background(Ds.colors.event)
                        )
                        else if (item.done) Box(
                            Modifier.size(14.dp).clip(CircleShape).background(Ds.colors.title),
                            contentAlignment = Alignment.Center,
                        ) { DsIcon(R.drawable.ic_m_check, tint = Ds.colors.surface, size = 12.dp) }
                        else Box(Modifier.size(14.dp).border(1.5.dp, Ds.colors.muted, CircleShape))
                    }
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(
                            item.text,
                            color = if (item.done) Ds.colors.muted else Ds.colors.title,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = Ds.type.footnote.copy(textDecoration = if (item.done) TextDecoration.LineThrough else null),
                        )
                        // Suggested items hide their due date even when dueAt is set.
                        val due = if (item.suggested) null else item.dueAt
                        if (due != null) {
                            // Day and abbreviated month in Russian, with trailing dots trimmed
                            // from the month abbreviation. All-day items skip the time.
                            val date = dateOf(due).format(DateTimeFormatter.ofPattern("d MMM", ruLocale)).trimEnd('.')
                            val label = if (item.allDay) date else "$date, ${timeOf(due)}"
                            Text(label, color = Ds.colors.muted, style = Ds.type.caption1)
                        }
                    }
                }
            }
        }
        // The done count covers only non-event items, while the hidden count covers all items.
        // Five items, one of them an event and two done, give «2 из 4 сделано, ещё 2». Three or
        // fewer items that are all events give no footer.
        val real = note.items.filterNot { it.isEvent }
        val extra = note.items.size - 3
        val footer = listOfNotNull(
            if (real.isNotEmpty()) "${real.count { it.done }} из ${real.size} сделано" else null,
            if (extra > 0) "ещё $extra" else null,
        )
        if (footer.isNotEmpty()) Text(footer.joinToString(", "), color = Ds.colors.muted, style = Ds.type.caption1)
    }
}

// Reminder body shown on a sticker: the due time, the day word and the note title.
// A note without a due time falls back to the plain note body.
@Composable
private fun ReminderBody(note: Note) {
    // Without a due time, this falls back to the plain note body, always without the transcribing
    // placeholder.
    val due = note.dueAt ?: return NoteBody(note)
    val dueDate = dateOf(due)
    // Compares exact milliseconds, unlike the task layout's day check. A reminder due today at
    // 9:00 turns red only after 9:00 passes.
    val overdue = !note.done && due < System.currentTimeMillis()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Напоминание", style = Ds.type.caption1.copy(fontWeight = FontWeight.SemiBold), color = Ds.colors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            // Baseline alignment overrides the Row's Bottom alignment, so the 30sp time and the
            // smaller day word sit on one text baseline.
            Text(timeOf(due, "H:mm"), modifier = Modifier.alignByBaseline(), style = ReminderTime, color = Ds.colors.title, maxLines = 1)
            // Lowercased with Locale.ROOT, so «Завтра» reads «завтра» after the time.
            Text(
                dayWord(dueDate).lowercase(Locale.ROOT),
                modifier = Modifier.alignByBaseline(),
                style = Ds.type.footnote,
                color = if (overdue) Ds.colors.destructive else Ds.colors.muted,
                maxLines = 1,
            )
        }
        // Falls back to the preview when the title is blank. This text is not StickerTitle, so
        // neither the pin icon nor the question badge appears here.
        Text(
            note.title.ifBlank { previewOf(note) },
            style = Ds.type.subheadline,
            color = Ds.colors.title,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Event layout: a calendar tile with month and day beside the time and relative day, then the
 * title with the preview and place. The whole date row is skipped when dueAt is null.
 */
@Composable
private fun EventBody(note: Note) {

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        note.dueAt?.let { due ->
            val date = dateOf(due)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier
                        .width(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Ds.colors.surface)
                        .padding(top = 5.dp, bottom = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Uses the standalone short month name, trims trailing dots, and uppercases it
                    // with Kotlin's locale-independent uppercase().
                    Text(
                        text = date.month.getDisplayName(
                            java.time.format.TextStyle.SHORT_STANDALONE,
                            ruLocale
                        ).trimEnd('.').uppercase(),
                        color = Ds.colors.destructive,
                        style = Ds.type.caption2.copy(
                            fontSize = 10.sp,
                            letterSpacing = 0.04.em,
                            lineHeight = 12.sp
                        )
                    )
                    Text(
                        text = date.dayOfMonth.toString(),
                        color = Ds.colors.title,
                        style = Ds.type.subheadlineStrong.copy(
                            fontSize = 20.sp,
                            letterSpacing = (-0.02).em,
                            lineHeight = 26.sp
                        )
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    // The end time is shown only when it falls on the start date, giving a range
                    // such as 10:00–11:30. An event ending on a later day shows only its start.
                    val end = note.eventEndAt?.takeIf { dateOf(it) == date }
                    val time = timeOf(due).let { s -> if (end != null) "$s–${timeOf(end)}" else s }
                    Text(text = time, color = Ds.colors.title, style = Ds.type.footnoteStrong, maxLines = 1)
                    // Within one day of today this shows «Сегодня», «Завтра» or «Вчера»; further
                    // away it shows the weekday with a declined day distance.
                    Text(text = relativeDay(date), color = Ds.colors.muted, style = Ds.type.caption1, maxLines = 1)
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            StickerTitle(note)
            // An empty preview and a blank or null place are dropped. The rest are joined with a
            // comma, and no line is drawn when both are missing.
            listOf(previewOf(note).takeIf { it.isNotEmpty() }, note.place?.takeIf { it.isNotBlank() })
                .filterNotNull()
                .takeIf { it.isNotEmpty() }
                ?.let { Text(text = it.joinToString(", "), color = Ds.colors.muted, style = Ds.type.caption1, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        }
    }
}
