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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.theme.Ds

// Checklist body of a sticker: the title, up to three check items, then the done count.
@Composable
private fun ChecklistBody(note: Note, items: List<CheckItem>, onToggle: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StickerTitle(note, 3)
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // Only the first three items get a row. The rest still count toward the total below.
            items.take(3).forEach { ci ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The whole 16dp box is the tap target, and it reports ci.line rather than the
                    // item's position in this list.
                    Box(
                        modifier = Modifier
                            .padding(top = 1.dp)
                            .size(16.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .clickable(role = Role.Checkbox) { onToggle(ci.line) }
                            .then(
                                if (ci.done) {
                                    // A done item gets a filled box and an undone one an outline,
                                    // both using the clip's 3dp shape.
                                    Modifier.background(Ds.colors.title, RoundedCornerShape(3.dp))
                                } else {
                                    Modifier.border(1.5.dp, Ds.colors.muted, RoundedCornerShape(3.dp))
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (ci.done) {
                            // Tinted with the surface colour so the tick stands out on the
                            // title-coloured fill.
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
        val done = items.count { it.done }
        // Counts over the whole list, not just the three rows shown, so five items with two done
        // reads "2 из 5" even if those two are hidden.
        Text("$done из ${items.size}", style = Ds.type.caption1, color = Ds.colors.muted)
    }
}
