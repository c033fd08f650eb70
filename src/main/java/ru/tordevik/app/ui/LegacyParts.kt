/*
 * Shared building blocks for the older list screens. LegacyCard is a rounded surface column, and
 * NoteContent draws a note's title, preview and meta line. NoteCard puts NoteContent inside
 * LegacyCard and adds a long-press menu for pinning and deletion. SwipeableRow works on its own:
 * it keeps the horizontal offset in an Animatable and moves it directly while dragging. On release
 * it runs an action if the drag went past a third of the width, and then animates back to zero.
 */
package ru.tordevik.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.tordevik.app.R
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.MenuItem
import ru.tordevik.app.ui.design.TypeChip
import ru.tordevik.app.ui.design.noteMeta
import ru.tordevik.app.ui.design.previewOf
import ru.tordevik.app.ui.theme.Ds

/** Карточка старого списка: скруглённая плашка на цвете surface. */
@Composable
fun LegacyCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background, so the fill follows the rounded corners.
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Ds.colors.surface),
    ) { content() }
}

/**
 * Текст заметки для карточек старого списка: заголовок (зачёркнут у выполненной), превью и
 * дата; [showCategory] добавляет чип типа.
 */
@Composable
fun NoteContent(note: Note, modifier: Modifier = Modifier, done: Boolean = note.done, showCategory: Boolean = false) {
    // The title wraps to at most 2 lines and the preview to 6. The done flag can be passed
    // separately from note.done, and when set it greys and strikes the title.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            note.title,
            style = Ds.type.headline,
            color = if (done) Ds.colors.labelTertiary else Ds.colors.labelPrimary,
            textDecoration = if (done) TextDecoration.LineThrough else null,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // When the preview is empty, its Text is left out, so the 4 dp spacing adds no blank gap.
        val preview = previewOf(note)
        if (preview.isNotEmpty()) {
            Text(
                preview,
                style = Ds.type.subheadline,
                color = Ds.colors.labelSecondary,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chip appears only when showCategory is on and the note has a category.
            if (showCategory) note.category?.let { TypeChip(it, Modifier.padding(end = 6.dp)) }
            Text(noteMeta(note.createdAt, note.updatedAt), style = Ds.type.caption1, color = Ds.colors.muted)
        }
    }
}

/**
 * Карточка заметки в сетке: нажатие открывает, долгое нажатие — меню «Закрепить/Открепить» и
 * «Удалить»; [relatedCount] — сколько похожих заметок.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NoteCard(
    note: Note,
    showCategory: Boolean,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    onTogglePin: () -> Unit,
    relatedCount: Int,
    modifier: Modifier = Modifier,
) {
    // Menu visibility is kept per card, so opening one card's menu does not affect the others.
    var menu by remember { mutableStateOf(false) }
    Box(modifier.padding(4.dp)) {
        // Tap calls onOpen; long press only opens the menu.
        LegacyCard(Modifier.fillMaxWidth().combinedClickable(onClick = onOpen, onLongClick = { menu = true })) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The orange pin icon appears above the text only for pinned notes.
                if (note.pinned) DsIcon(R.drawable.ic_m_push_pin, size = 16.dp, tint = Ds.colors.orange)
                NoteContent(note, Modifier.fillMaxWidth(), note.done, showCategory)
                // A count of 0 hides the line.
                if (relatedCount > 0) {
                    Text("Похожих: $relatedCount", style = Ds.type.caption1, color = Ds.colors.accent)
                }
            }
        }
        // The menu is anchored inside the same Box as the card; each item closes the menu before
        // calling its callback.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            MenuItem(R.drawable.ic_m_push_pin, if (note.pinned) "Открепить" else "Закрепить", {
                menu = false
                onTogglePin()
            })
            MenuItem(R.drawable.ic_m_delete, "Удалить", {
                menu = false
                onDelete()
            }, destructive = true)
        }
    }
}

/**
 * Строка со свайпом: вправо — [startAction] (подложка [startColor] со значком [startIcon]),
 * влево — [endAction] (удаление). Короткий свайп возвращает строку на место. Смещение
 * сбрасывается, когда меняются [key] или [contentFingerprint].
 */
@Composable
fun SwipeableRow(
    key: Any,
    contentFingerprint: Any,
    endAction: () -> Unit,
    startAction: () -> Unit,
    startIcon: String,
    startColor: Color,
    content: @Composable () -> Unit,
) {
    // Keyed on key and contentFingerprint: when either changes, a new Animatable starts at 0, so
    // changed content does not keep an old offset.
    val offset = remember(key, contentFingerprint) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the gesture coroutine, restarted only on key or fingerprint
    // change, still call the newest action lambdas.
    val onStart by rememberUpdatedState(startAction)
    val onEnd by rememberUpdatedState(endAction)
    // Starts at 1 and is set from the row's measured width once the pointer block runs.
    var width by remember { mutableStateOf(1) }
    Box(Modifier.fillMaxWidth()) {
        // The backing layer sits under the content; the sign of the offset picks which side is
        // shown, and at exactly 0 the start side is drawn.
        Row(
            Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(16.dp))
                .background(if (offset.value >= 0f) startColor else Ds.colors.destructive.copy(alpha = 0.18f))
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (offset.value >= 0f) Text(startIcon, style = Ds.type.title3)
            Spacer(Modifier.weight(1f))
            if (offset.value < 0f) DsIcon(R.drawable.ic_m_delete, tint = Ds.colors.destructive)
        }
        Box(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .pointerInput(key, contentFingerprint) {
                    // coerceAtLeast(1) keeps a positive width for the threshold below.
                    width = size.width.coerceAtLeast(1)
                    // A local running total, seeded from offset.value at drag start, so a new drag
                    // during the return animation continues from where the row is.
                    var dragged = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dragged = offset.value },
                        onDragEnd = {
                            val x = dragged
                            scope.launch {
                                // Больше трети ширины — действие, иначе строка возвращается.
                                if (abs(x) > width / 3f) {
                                    // Example: width 300 gives a threshold of 100; a release at
                                    // +120 calls onStart, and a release at −80 only slides back.
                                    if (x > 0) onStart() else onEnd()
                                }
                                // The row always returns to 0, whether or not an action ran.
                                offset.animateTo(0f)
                            }
                        },
                        onDragCancel = { scope.launch { offset.animateTo(0f) } },
                    ) { change, drag ->
                        change.consume()
                        // Each delta is added to the local total, and the Animatable then snaps to
                        // it in a launched coroutine.
                        dragged += drag
                        val to = dragged
                        scope.launch { offset.snapTo(to) }
                    }
                },
        ) { content() }
    }
}
