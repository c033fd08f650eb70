package ru.tordevik.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.trimEnd
import ru.tordevik.app.R
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.theme.Ds

private val russianLocale: Locale = Locale.forLanguageTag("ru")

// Lays out the title, the first three items with their markers and due dates,
// and a footer with the done count and the number of hidden items.
@Composable
private fun ItemsBody(note: Note) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StickerTitle(note = note, lines = 2)
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            note.items.take(3).forEach { item ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The fixed 16dp slot keeps item text aligned whichever marker is drawn.
                    Box(Modifier.padding(top = 1.dp).size(16.dp), contentAlignment = Alignment.Center) {
                        // The event check comes first, so a done event still shows the bar, not
                        // the check.
                        if (item.isEvent()) Box(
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
                        // Suggested items never show a due date, even when dueAt is set.
                        val due = if (item.suggested) null else item.dueAt
                        if (due != null) {
                            // "d MMM" in Russian can yield an abbreviated month ending in a
                            // period, e.g. "5 янв."; trimming gives "5 янв".
                            val date = dateOf(due).format(DateTimeFormatter.ofPattern("d MMM", russianLocale)).trimEnd('.')
                            val label = if (item.allDay) date else "$date, ${timeOf(due)}"
                            Text(label, color = Ds.colors.muted, style = Ds.type.caption1)
                        }
                    }
                }
            }
        }
        val real = note.items.filterNot { it.isEvent() }
        // Counts every item past the first three, events included, while the done ratio below
        // covers all non-event items, not only the shown ones. With 5 items, one an event, this
        // gives "… из 4 сделано, ещё 2".
        val extra = note.items.size - 3
        val footer = listOfNotNull(
            if (real.isNotEmpty()) "${real.count { it.done }} из ${real.size} сделано" else null,
            if (extra > 0) "ещё $extra" else null,
        )
        // With no non-event items and at most three items, no footer is drawn.
        if (footer.isNotEmpty()) Text(footer.joinToString(", "), color = Ds.colors.muted, style = Ds.type.caption1)
    }
}
