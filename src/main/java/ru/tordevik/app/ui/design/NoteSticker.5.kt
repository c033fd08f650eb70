package ru.tordevik.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import ru.tordevik.app.R
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.dueAllDay
import ru.tordevik.app.ui.theme.Ds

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
        val dueAt = note.dueAt
        // This block appears only when there is a date or a preview, so a bare task gets no extra
        // spacing below its title.
        if (dueAt != null || preview.isNotEmpty()) {
            // Start padding 30 dp equals the 20 dp circle plus the 10 dp row spacing, so the due
            // date and preview line up under the title.
            Column(
                modifier = Modifier.padding(start = 30.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                if (dueAt != null) {
                    val date = dateOf(dueAt)
                    // просрочено: не выполнено и срок не позже сегодняшнего дня
                    val overdue = !note.done && !date.isAfter(LocalDate.now())
                    // All-day deadlines show only the day; otherwise the time follows after a
                    // comma.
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

@Composable
private fun TaskCircle(done: Boolean, onToggle: () -> Unit) {
    // Clip comes before clickable so the touch feedback stays circular; the 1 dp padding insets
    // the fill or 2 dp border into an 18 dp circle inside the clipped 20 dp.
    Box(
        modifier = Modifier.size(20.dp).clip(CircleShape)
            .clickable(role = Role.Checkbox, onClick = onToggle)
            .padding(1.dp)
            .then(if (done) Modifier.background(Ds.colors.muted, CircleShape)
            else Modifier.border(2.dp, Ds.colors.muted, CircleShape)),
        contentAlignment = Alignment.Center,
    ) {
        // The white check appears only on the filled circle; an open task shows just the outline.
        if (done) DsIcon(R.drawable.ic_m_check, contentDescription = "Выполнено",
            size = 14.dp, tint = Color.White)
    }
}
