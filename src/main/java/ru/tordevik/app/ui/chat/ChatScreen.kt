/*
 * Builds the chat screen on top of a ChatSession. It reads the messages, the pending flag, the
 * error and the similar flag from the session, and sends user actions back through send, retry,
 * clear and the similar setter. The column stacks a top bar, a middle area, an optional
 * similar-notes switch and the input bar. The middle area shows either the intro with suggestion
 * chips or a lazy list of bubbles, followed by an optional thinking item and an optional error
 * item. Local state holds only the draft text and the clear-dialog flag. Tapping a source finds
 * the note in NotesStore by uuid.
 */
package ru.tordevik.app.ui.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.data.Assistant
import ru.tordevik.app.data.ChatMessage
import ru.tordevik.app.data.ChatSource
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.DsSwitch
import ru.tordevik.app.ui.design.IconButton48
import ru.tordevik.app.ui.design.LocalSnacks
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.design.barMaterial
import ru.tordevik.app.ui.theme.Ds

// Стартовые подсказки: вопросы по всем заметкам.
private val Suggestions = listOf(
    "Что у меня на этой неделе?",
    "Что я обещал сделать?",
    "Какие идеи я записывал недавно?",
    "Что я планировал купить?",
)

// Стартовые подсказки для вопросов об ОТКРЫТОЙ заметке.
private val NoteSuggestions = listOf(
    "Что здесь главное?",
    "Какие тут дела и сроки?",
    "Разложи по пунктам",
    "Что сделать дальше?",
)

/**
 * Чат-ассистент по заметкам. С [noteTitle] — обсуждение одной заметки
 * (с переключателем «Похожие»), без него — вопросы по всем заметкам.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(
    session: ChatSession,
    onBack: () -> Unit,
    onOpenNote: (Note) -> Unit,
    noteTitle: String? = null,
    initialInput: String = "",
) {
    val messages = session.messages
    // Only null selects all-notes mode, so an empty or blank noteTitle still gives the per-note
    // screen, with its own chips, placeholder and toggle.
    val scoped = noteTitle != null
    // The draft survives recreation through rememberSaveable. initialInput only seeds the first
    // composition, and a later change to it does not replace the saved draft, because the remember
    // has no keys.
    var input by rememberSaveable { mutableStateOf(initialInput) }
    var askClear by rememberSaveable { mutableStateOf(false) }
    val snacks = LocalSnacks.current

    // Отправка вопроса очищает поле ввода.
    fun send(text: String) {
        // Intro chips also go through send, so tapping a chip sends the chip text and wipes
        // whatever draft was typed.
        session.send(text)
        input = ""
    }

    // Тап по источнику в ответе открывает заметку из стора;
    // если её нет на телефоне — сообщаем, не падаем.
    val onSource: (ChatSource) -> Unit = { source ->
        val note = NotesStore.notes.firstOrNull { it.uuid == source.noteUuid }
        if (note != null) onOpenNote(note) else snacks.show("Этой заметки нет на телефоне")
    }
    // The same list state drives the LazyColumn and the top bar's scrolled look. That look comes
    // from canScrollBackward, so it turns on once the list is scrolled off its first item.
    val listState = rememberLazyListState()
    val pending = session.pending
    val error = session.error
    // Автоскролл к низу — при любом росте разговора (сообщение / пузырь
    // «думаю» / ошибка); при пустом разговоре скроллить некуда.
    LaunchedEffect(messages.size, pending, error) {
        // The target index counts the one extra item shown after the messages. For example, 3
        // messages while pending gives last = 4, so the list scrolls to index 3, which is the
        // thinking bubble. With no extra item it would stop on the last message.
        val last = messages.size + if (session.pending || session.error != null) 1 else 0 // +1 — пузырь «думаю» / ошибка
        // When last is 0 the conversation is empty and there is nothing to scroll to.
        if (last > 0) listState.animateScrollToItem(last - 1)
    }
    // orEmpty is needed because the compiler cannot smart-cast noteTitle through the separate
    // scoped flag. A blank title falls back to a generic heading.
    val title = if (scoped) noteTitle.orEmpty().ifBlank { "Обсуждение" } else "Ассистент"

    Column(
        Modifier.fillMaxSize().background(Ds.colors.background),
    ) {
        TopBar(
            title = title,
            onBack = onBack,
            scrolled = listState.canScrollBackward, // материал под скроллом диалога
            actions = {
                // Кнопка «очистить» только когда есть что стирать.
                if (messages.isNotEmpty()) {
                    // This only raises the flag. The confirmation dialog itself is drawn after the
                    // Column.
                    IconButton48(R.drawable.ic_m_delete, "Очистить чат", { askClear = true })
                }
            },
        )
        // weight(1f) lets this area take all the height left after the top bar, the optional
        // toggle and the input bar.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The intro needs both an empty list and no pending request. An error with no messages
            // therefore shows the intro, and the error row is not drawn.
            if (messages.isEmpty() && !session.pending) {
                // Пустое состояние чата.
                Intro(scoped, ::send)
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Messages have no key, so the lazy list tracks them by position. The index
                    // parameter is unused.
                    itemsIndexed(messages) { _, message ->
                        Bubble(message, onSource = onSource)
                    }
                    if (session.pending) {
                        // Fixed string keys keep the thinking and error items distinct from each
                        // other while they sit after the messages.
                        item(key = "pending") { Thinking() }
                    }
                    if (error != null) {
                        item(key = "error") {
                            // Retry is handed over as a bound reference, so the row needs no
                            // knowledge of the session.
                            ErrorRow(error, session::retry)
                        }
                    }
                }
            }
        }
        // Переключатель «Похожие заметки» — только в чате по заметке.
        if (scoped) {
            // The switch writes straight to session.similar; the screen keeps no copy of its own.
            SimilarToggle(session.similar) { session.similar = it }
        }
        // enabled only reaches the send button through canSend. The text field stays editable
        // while a reply is pending.
        InputBar(
            value = input,
            placeholder = if (scoped) "Спроси об этой заметке…" else "Спроси о заметках…",
            onValueChange = { input = it },
            enabled = !session.pending,
            onSend = { send(input) },
            // Отступ снизу: над клавиатурой, когда она видна, иначе над панелью навигации.
            modifier = Modifier.then(if (WindowInsets.isImeVisible) Modifier.imePadding() else Modifier.navigationBarsPadding()),
        )
    }
    // Confirming lowers the flag first and then clears the session. Dismissing only lowers the
    // flag.
    if (askClear) DsDialog(
        title = "Очистить чат?",
        message = "Вопросы и ответы удалятся. Заметки не пострадают.", confirmText = "Очистить",
        onConfirm = { askClear = false; session.clear() },
        onDismiss = { askClear = false },
    )
}

/** Пустое состояние чата: иконка, заголовок, подзаголовок, чипы-подсказки. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Intro(scoped: Boolean, onAsk: (String) -> Unit) {
    // fillMaxSize together with Center arrangement and alignment centres the intro inside the
    // middle Box.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(56.dp).clip(CircleShape).background(Ds.colors.field),
            contentAlignment = Alignment.Center,
        ) {
            DsIcon(R.drawable.ic_m_auto_awesome, Modifier, 28.dp, Ds.colors.accent)
        }
        Text(
            if (scoped) "Обсуди эту заметку" else "Спроси о своих заметках",
            Modifier.padding(top = 16.dp, bottom = 6.dp),
            color = Ds.colors.title, style = Ds.type.emptyTitle,
        )
        Text(
            if (scoped) "Ассистент видит заметку целиком. Включи «Похожие заметки», чтобы он учёл и другие."
            else "Ассистент найдёт нужное во всех заметках и ответит со ссылками на них.",
            color = Ds.colors.muted, textAlign = TextAlign.Center, style = Ds.type.subheadline,
        )
        // Стартовые подсказки — чипы; тап шлёт вопрос как сообщение.
        FlowRow(
            Modifier.padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chip set follows scoped. Each chip passes its own text to onAsk, which sends it
            // at once as a message.
            for (s in if (scoped) NoteSuggestions else Suggestions) {
                Text(
                    s, Modifier
                        .clip(RoundedCornerShape(16.dp)).background(Ds.colors.field)
                        .clickable(role = Role.Button) { onAsk(s) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Ds.colors.labelPrimary, style = Ds.type.footnote,
                )
            }
        }
    }
}

/**
 * Draws one message as a bubble. User messages sit on the right with accent fill and white text,
 * assistant messages sit on the left on field fill. The width is capped at 300 dp, and any sources
 * are stacked under the text as clickable rows.
 */
@Composable
internal fun Bubble(message: ChatMessage, onSource: (ChatSource) -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (message.fromUser) Ds.colors.accent else Ds.colors.field)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                message.text,
                style = Ds.type.body,
                color = if (message.fromUser) Color.White else Ds.colors.labelPrimary,
            )
            // Numbers start at 1, so the first source shows "1". Each row calls onSource with its
            // own source.
            message.sources.forEachIndexed { i, source -> SourceRow(i + 1, source) { onSource(source) } }
        }
    }
}

/**
 * Draws one tappable source row: a number, then a title on a single line and a snippet of up to
 * two lines, both ellipsized. A blank title falls back to a generic label, and a blank snippet is
 * left out.
 */
@Composable
private fun SourceRow(number: Int, source: ChatSource, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)).background(Ds.colors.surface)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("$number", Modifier.padding(end = 8.dp), color = Ds.colors.accent, style = Ds.type.footnoteStrong)
        Column(Modifier.weight(1f)) {
            Text(
                source.title.ifBlank { "Заметка" }, color = Ds.colors.labelPrimary,
                style = Ds.type.footnoteStrong, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (source.snippet.isNotBlank()) {
                Text(
                    source.snippet, color = Ds.colors.labelSecondary,
                    style = Ds.type.caption1, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Three dots share one infinite transition. Each dot fades between 0.25 and 1 over 500 ms and back
 * again. Start offsets of 0, 150 and 300 ms make the dots pulse one after another.
 */
@Composable
internal fun Thinking() {
    val transition = rememberInfiniteTransition("thinking")
    Row(
        Modifier.clip(RoundedCornerShape(18.dp)).background(Ds.colors.field)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        for (i in 0 until 3) {
            val alpha by transition.animateFloat(
                0.25f, 1f,
                infiniteRepeatable(tween(500), RepeatMode.Reverse, StartOffset(i * 150)),
                label = "dot$i",
            )
            // alpha comes before clip and background in the chain, so the whole dot fades, not
            // only part of it.
            Box(Modifier.size(7.dp).alpha(alpha).clip(CircleShape).background(Ds.colors.labelSecondary))
        }
    }
}

/**
 * Shows the error text in the destructive colour, with a retry action on the right. The text takes
 * weight(1f), so a long message wraps instead of pushing the action off screen.
 */
@Composable
private fun ErrorRow(message: String, onRetry: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Ds.colors.group)
            .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            message, Modifier.weight(1f).padding(vertical = 8.dp),
            color = Ds.colors.destructive, style = Ds.type.footnote,
        )
        Text(
            "Повторить", Modifier
                .clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onRetry)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            color = Ds.colors.accent, style = Ds.type.footnoteStrong,
        )
    }
}

/**
 * Renders the draft field and the round send button. onSend carries no text; the caller reads its
 * own current value.
 */
@Composable
private fun InputBar(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    onSend: () -> Unit,
    modifier: Modifier,
) {
    // Whitespace does not count as text. For example, "   " gives canSend false, so the button
    // greys out and ignores taps.
    val canSend = enabled && value.isNotBlank()
    Row(
        modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .barMaterial(RoundedCornerShape(24.dp))
                .padding(horizontal = 16.dp, vertical = 13.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder sits under the field in the same Box and shows only while the value
            // is exactly empty. A single space already hides it.
            if (value.isEmpty()) Text(placeholder, color = Ds.colors.placeholder, style = Ds.type.body)
            // Every edit is cut to Assistant.MAX_QUESTION characters, and that includes pasted
            // text. maxLines = 5 limits the visible height, not the length of the text.
            BasicTextField(
                value = value, onValueChange = { onValueChange(it.take(Assistant.MAX_QUESTION)) },
                textStyle = Ds.type.body.copy(color = Ds.colors.title),
                cursorBrush = SolidColor(Ds.colors.accent),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 5,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Круглая акцент-кнопка «спросить»: серая и неактивна, пока поле пустое
        // или идёт ответ.
        Box(
            Modifier
                .size(48.dp).clip(CircleShape)
                .background(if (canSend) Ds.colors.accent else Ds.colors.keyline)
                .clickable(enabled = canSend, role = Role.Button, onClick = onSend),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is always white. The grey or accent fill of the circle shows whether a send
            // is possible.
            DsIcon(R.drawable.ic_m_arrow_upward, Modifier, 22.dp, Color.White, "Спросить")
        }
    }
}

/**
 * Tapping anywhere on the row flips the flag through onChange(!on). The switch reports its own
 * changes through the same callback, and the caption on the left describes the current mode.
 */
@Composable
private fun SimilarToggle(on: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth().clickable(role = Role.Switch) { onChange(!on) }
            .padding(start = 20.dp, end = 16.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (on) "Учитываю похожие заметки" else "Смотрю только эту заметку",
            Modifier.weight(1f), color = Ds.colors.labelSecondary, style = Ds.type.footnote,
        )
        Text("Похожие", Modifier.padding(end = 8.dp), color = Ds.colors.labelSecondary, style = Ds.type.footnote)
        DsSwitch(checked = on, onCheckedChange = onChange)
    }
}
