package ru.tordevik.app.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.theme.Ds

// Reminder body shown on a sticker: the due time, the day word and the note title.
// A note without a due time falls back to the plain note body.
@Composable
private fun ReminderBody(note: Note) {
    // Returning here means a note without a due time shows only NoteBody.
    val due = note.dueAt ?: return NoteBody(note)
    val dueDate = dateOf(due)
    // Overdue applies only to notes not marked done whose due time has passed. The clock is read
    // only during composition, so the colour changes only when the sticker recomposes.
    val overdue = !note.done && due < System.currentTimeMillis()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Напоминание", style = Ds.type.caption1.copy(fontWeight = FontWeight.SemiBold), color = Ds.colors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            // Baseline alignment overrides the Row's Bottom alignment, so the 28sp time and the
            // smaller day word sit on one text baseline.
            Text(timeOf(due, "H:mm"), modifier = Modifier.alignByBaseline(), style = ReminderTime, color = Ds.colors.title, maxLines = 1)
            // Locale.ROOT keeps the lowercasing the same on every device locale.
            Text(
                dayWord(dueDate).lowercase(Locale.ROOT),
                modifier = Modifier.alignByBaseline(),
                style = Ds.type.footnote,
                color = if (overdue) Ds.colors.destructive else Ds.colors.muted,
                maxLines = 1,
            )
        }
        // A blank title falls back to the note preview, cut to four lines with an ellipsis.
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
 * Стиль времени напоминания. Время и слово дня стоят на одной базовой линии:
 * [Modifier.alignByBaseline] задаёт общую ось, а [Row] с vertical=Bottom
 * стыкует по ней.
 */
private val ReminderTime = TextStyle(
    fontSize = 28.sp,
    lineHeight = 34.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = (-0.5).sp,
)
