/*
 * Shows one note in full, with actions around it. Related notes are computed from the full list
 * and kept until the note or the list changes. The top bar offers edit and delete. Delete only
 * raises a confirmation dialog, and onDelete runs only after it is confirmed. Completion, editing
 * and opening a related note are passed to the caller as callbacks; the screen changes nothing
 * itself.
 */
package ru.tordevik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.tordevik.app.R
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.NoteOrganizer
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.IconButton48
import ru.tordevik.app.ui.design.NoteRowContent
import ru.tordevik.app.ui.design.PrimaryButton
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.design.TypeChip
import ru.tordevik.app.ui.design.noteMeta
import ru.tordevik.app.ui.theme.Ds

/**
 * The formatter is shared at file level and is immutable; "d MMMM" with the Russian locale gives
 * the genitive month form, as in "5 марта".
 */
private val dueFormat = DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.forLanguageTag("ru"))

/** Срок заметки словами: «5 марта, 14:00». */
internal fun dueText(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(dueFormat)

/**
 * Просмотр заметки старого списка: текст, срок, «Выполнено», правка, удаление (с
 * подтверждением) и похожие заметки из [notes].
 */
@Composable
fun NoteDetailScreen(
    note: Note,
    notes: List<Note>,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onComplete: () -> Unit,
    onDelete: () -> Unit,
    onOpenOther: (Note) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set by the top-bar delete icon; it controls whether the dialog at the bottom is shown.
    var confirmDelete by remember { mutableStateOf(false) }
    // NoteOrganizer runs again only when note or notes change, not on every recomposition.
    val related = remember(note, notes) { NoteOrganizer.relatedNotes(note, notes) }
    Column(modifier.fillMaxSize().background(Ds.colors.background)) {
        TopBar("Заметка", onBack) {
            IconButton48(R.drawable.ic_m_edit, "Изменить", onEdit)
            IconButton48(R.drawable.ic_m_delete, "Удалить", { confirmDelete = true })
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title uses the largest style; the type chip and created/updated meta follow on
            // one row.
            Text(note.title, style = Ds.type.title1, color = Ds.colors.title)
            Row(verticalAlignment = Alignment.CenterVertically) {
                note.category?.let { TypeChip(it, Modifier.padding(end = 8.dp)) }
                Text(noteMeta(note.createdAt, note.updatedAt), style = Ds.type.footnote, color = Ds.colors.muted)
            }
            // The due line appears only when a due time is set, formatted in the device's time
            // zone.
            note.dueAt?.let {
                Text("Срок: ${dueText(it)}", style = Ds.type.subheadlineStrong, color = Ds.colors.accent)
            }
            // The folder line appears only for notes with a folder.
            note.folder?.let { Text("Папка: $it", style = Ds.type.footnote, color = Ds.colors.labelSecondary) }
            // The body is converted to plain text and trimmed; if it matches the trimmed title, it
            // is hidden so the same text is not shown twice.
            val body = NoteFormat.plain(note.body).trim()
            if (body.isNotEmpty() && body != note.title.trim()) {
                Text(body, style = Ds.type.body, color = Ds.colors.labelPrimary)
            }
            if (note.tags.isNotEmpty()) {
                // Example: tags ["work", "home"] render as "#work #home".
                Text(note.tags.joinToString(" ") { "#$it" }, style = Ds.type.footnote, color = Ds.colors.accent)
            }
            // Once the note is done, the button is disabled and its label changes to "Выполнено".
            PrimaryButton(
                text = if (note.done) "Выполнено" else "Отметить выполненной",
                onClick = onComplete,
                enabled = !note.done,
            )
            // The whole "Похожие" block is left out when there are no related notes.
            if (related.isNotEmpty()) {
                Text("Похожие", style = Ds.type.title3, color = Ds.colors.title, modifier = Modifier.padding(top = 12.dp))
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Ds.colors.group)) {
                    Column {
                        // Every row except the last draws a divider.
                        related.forEachIndexed { i, other ->
                            Box(Modifier.clickable { onOpenOther(other) }) {
                                NoteRowContent(other, showDivider = i < related.lastIndex)
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog sits outside the scrolling column and is drawn over the screen; confirm closes it
    // and then calls onDelete, while dismiss only closes it.
    if (confirmDelete) {
        DsDialog(
            title = "Удалить заметку?",
            message = "«${note.title}» пропадёт с телефона и из аккаунта.",
            confirmText = "Удалить",
            onConfirm = { confirmDelete = false; onDelete() },
            onDismiss = { confirmDelete = false },
            destructive = true,
        )
    }
}
