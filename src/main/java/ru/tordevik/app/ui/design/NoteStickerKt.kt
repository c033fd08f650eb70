package ru.tordevik.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.theme.Ds

/**
 * Fixed to Russian so month names do not follow the device locale.
 */
private val ruLocale: Locale = Locale.forLanguageTag("ru")

@Composable
private fun EventBody(note: Note) {

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Without dueAt, the date badge and time row are skipped, but the title still renders.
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
                    // Month name is the short standalone Russian form, with any trailing
                    // abbreviation dot removed and then uppercased.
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
                    // The end time is shown only when it falls on the same date as the start,
                    // giving "start–end" with an en dash; an end on another day leaves just the
                    // start time.
                    val end = note.eventEndAt?.takeIf { dateOf(it) == date }
                    val time = timeOf(due).let { s -> if (end != null) "$s–${timeOf(end)}" else s }
                    Text(text = time, color = Ds.colors.title, style = Ds.type.footnoteStrong, maxLines = 1)
                    Text(text = relativeDay(date), color = Ds.colors.muted, style = Ds.type.caption1, maxLines = 1)
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            StickerTitle(note)
            // An empty preview and a blank place are dropped, and the rest are joined with ", ";
            // when both are missing, no line is drawn.
            listOf(previewOf(note).takeIf { it.isNotEmpty() }, note.place?.takeIf { it.isNotBlank() })
                .filterNotNull()
                .takeIf { it.isNotEmpty() }
                ?.let { Text(text = it.joinToString(", "), color = Ds.colors.muted, style = Ds.type.caption1, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        }
    }
}
