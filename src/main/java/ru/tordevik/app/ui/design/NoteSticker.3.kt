package ru.tordevik.app.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.note.QuestionBadge
import ru.tordevik.app.ui.note.liveQuestion
import ru.tordevik.app.ui.theme.Ds

// Пункты меню стикера: каждый сначала закрывает меню, затем вызывает свой колбэк.
@Composable
internal fun ColumnScope.NoteStickerMenuItems(
    state: MutableState<Boolean>,
    note: Note,
    onRename: () -> Unit,
    onPin: () -> Unit,
    onMove: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text("Переименовать") },
        onClick = { state.value = false; onRename() },
    )
    DropdownMenuItem(
        text = {
            Text(
                when {
                    // The label follows the current state, so this one item both pins and unpins.
                    note.pinned -> "Открепить"
                    else -> "Закрепить"
                },
            )
        },
        onClick = { state.value = false; onPin() },
    )
    DropdownMenuItem(
        text = { Text("Переместить…") },
        onClick = { state.value = false; onMove() },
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
    // The row is drawn when the title has text or the note is pinned, so a pinned note with a
    // blank title still shows its pin; otherwise nothing is emitted.
    if (note.title.isNotBlank() || note.pinned) with(note) {
        Row(modifier, verticalAlignment = Alignment.Top) {
            // Children align to the top, so the top padding keeps the icon beside the first title
            // line.
            if (pinned) DsIcon(
                R.drawable.ic_m_push_pin, Modifier.padding(top = 3.dp, end = 4.dp),
                size = 14.dp, tint = Ds.colors.orange,
            )
            // A weight with fill = false lets a long title shrink and ellipsize to make room for
            // the badge, while a short title keeps its width and the badge follows it directly.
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
