/*
 * Renders the quick-search overlay: a scrim with a search field and close button at the bottom and
 * a results panel above them. SearchOverlay owns the query, debounces it, and merges literal
 * title/body matches with SmartSearch.contextual results. It passes each result to SearchResult,
 * which highlights matches in the title and in a snippet built by snippetOf. SearchField handles
 * typing, voice input and the send arrow, and its send action routes to the same sendAsk as the
 * assistant row. The last action and the result count are reported to Analytics only when the
 * overlay leaves composition.
 */
package ru.tordevik.app.ui.home

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.SmartSearch
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.RowDivider
import ru.tordevik.app.ui.design.barMaterial
import ru.tordevik.app.ui.design.figmaShadow
import ru.tordevik.app.ui.design.plainClickable
import ru.tordevik.app.ui.theme.Ds

/**
 * Быстрый поиск ⌕ — оверлей со скримом. Поле поиска и ✕ внизу, над
 * клавиатурой; результаты — над полем. Фокус ставится при появлении через
 * LaunchedEffect. Помимо буквального совпадения — контекстная выдача
 * SmartSearch + сниппет с подсветкой + папка.
 */

private fun matchesIn(text: String, q: String): List<IntRange> =
    (SmartSearch.matchRanges(text, q) + listOfNotNull(
        text.indexOf(q, ignoreCase = true).takeIf { it >= 0 }?.let { it until it + q.length },
    )).sortedBy { it.first }

/**
 * Keeps the full text and only adds SemiBold colored spans, so overlapping ranges are fine; the
 * end is exclusive, hence r.last + 1.
 */
private fun highlighted(text: String, ranges: List<IntRange>, color: Color): AnnotatedString =
    buildAnnotatedString {
        append(text)
        ranges.forEach { r ->
            addStyle(SpanStyle(color = color, fontWeight = FontWeight.SemiBold), r.first, r.last + 1)
        }
    }

/** Сниппет (plain) c «…» и словом-границей до совпадения. */
private fun snippetOf(note: Note, q: String): String {
    // Strips formatting and flattens newlines so the snippet fits one line; matches are searched
    // in this flattened text, not in the raw body.
    val body = NoteFormat.plain(note.body).replace('\n', ' ').trim()
    // With no match the whole flattened body is returned, and the one-line Text ellipsizes it.
    val match = matchesIn(body, q).firstOrNull() ?: return body
    // Starts up to 24 characters before the first match so some context stays visible; a match at
    // 10 gives near 0 and the snippet starts at the beginning.
    val near = (match.first - 24).coerceAtLeast(0)
    // Backs up to the space at or before near so the snippet starts on a word boundary; e.g. a
    // match at 40 gives near 16, and a space at 12 gives from 13. With no space it falls back to
    // 0.
    val from = if (near == 0) 0 else (body.lastIndexOf(' ', near)).let { if (it >= 0) it + 1 else 0 }
    val cut = body.substring(from)
    // The leading ellipsis appears only when text was actually dropped; the tail is not cut here
    // and relies on Text overflow.
    return (if (from > 0) "…" else "") + cut
}

/**
 * Callers get onClose for the scrim, back and ✕; onOpenNote for a tapped result; and onAsk with the
 * trimmed query for the assistant.
 */
@Composable
fun SearchOverlay(
    notes: List<Note>,
    onClose: () -> Unit,
    onOpenNote: (Note) -> Unit,
    onAsk: (String) -> Unit,
) {
    // query follows every keystroke, and debounced is the value the result list is actually
    // computed from.
    var query by remember { mutableStateOf("") }
    var debounced by remember { mutableStateOf("") }
    // Kept as a MutableState object, not a delegate, so the onDispose lambda reads the value
    // current at disposal; it starts as close and is overwritten before onAsk or onOpenNote run.
    val lastAction = remember { mutableStateOf("close") }   // последнее действие: close / ask / open
    val focus = remember { FocusRequester() }

    // Автофокус при появлении.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Системный «назад» закрывает поиск.
    BackHandler(onBack = onClose)

    // Trimmed text drives both the debounce key and sendAsk, so leading or trailing spaces neither
    // re-run the search nor reach the assistant.
    val term = query.trim()
    // Дебаунс 150 мс: поле обновляется сразу, а поиск по списку — с паузой.
    LaunchedEffect(term) {
        // The first character is applied without delay because debounced is still empty, and
        // clearing is also immediate. Later edits restart this effect, cancelling a pending delay,
        // so only a term left unchanged for 150 ms is applied.
        if (term.isNotEmpty() && debounced.isNotEmpty()) delay(150)
        debounced = term
    }
    // Recomputed only when debounced or the notes list changes, not on every keystroke.
    val results = remember(debounced, notes) {
        if (debounced.isEmpty()) emptyList()
        else (notes.filter {
            // Literal matches come first. distinctBy keeps the first occurrence of each id, so a
            // note found by both paths stays in its literal position, and the list is capped at
            // 30.
            it.title.contains(debounced, ignoreCase = true) || it.body.contains(debounced, ignoreCase = true)
        } + SmartSearch.contextual(debounced, notes)).distinctBy { it.id }.take(30)
    }
    // rememberUpdatedState — чтобы onDispose взял актуальное число результатов.
    val resultCount by rememberUpdatedState(if (debounced.isEmpty()) null else results.size)
    // Keyed on Unit so it is registered once and fires only when the overlay leaves composition.
    DisposableEffect(Unit) {
        // resultCount is null when no search was run, which separates an empty query from a query
        // with zero results.
        onDispose { Analytics.searchClosed(lastAction.value, resultCount) }
    }
    // Uses the live term rather than debounced, so the assistant gets exactly what is typed even
    // within the debounce window; a blank term does nothing.
    val sendAsk: () -> Unit = {
        if (term.isNotEmpty()) {
            lastAction.value = "ask"
            Analytics.openFrom("search")
            onAsk(term)
        }
    }

    // Tapping the scrim anywhere outside the panel and field closes the overlay.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ds.colors.scrim)
            .plainClickable(onClick = onClose),
    ) {
        // Колонка от низа: результаты выше поля, поле + ✕ у низа над клавиатурой.
        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(top = 56.dp),
            verticalArrangement = Arrangement.Bottom,  // прижато к низу
        ) {
            // Результаты — только когда есть запрос.
            if (term.isNotEmpty()) {
                // Shown as soon as term is non-empty, while results may still reflect the previous
                // debounced value for up to 150 ms.
                Column(                                 // плашка результатов: r20 с тенью
                    Modifier
                        .padding(horizontal = 16.dp)
                        // weight без fill: длинный список скроллится внутри,
                        // поле + ✕ остаются снизу.
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .figmaShadow(RoundedCornerShape(20.dp), 4.dp, 16.dp, Color(0x24000000))
                        .clip(RoundedCornerShape(20.dp))
                        .background(Ds.colors.surface)
                        .plainClickable(onClick = {})       // тапы по плашке не закрывают поиск
                        .padding(top = 12.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // «Спросить ассистента» — первой строкой, без разделителя.
                    AskAssistantRow(onClick = sendAsk)
                    // With no matches, only the assistant row is shown, without a separator or
                    // header.
                    if (results.isNotEmpty()) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .height(1.dp)
                                .background(Ds.colors.separator),
                        )
                        Text(
                            "Заметки",
                            color = Ds.colors.labelSecondary,
                            style = Ds.type.subheadlineStrong,
                            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
                        )
                        // Lives inside a weight(fill = false) column, so it takes only the height
                        // its items need and scrolls once the panel reaches its limit.
                        LazyColumn {
                            // Each click captures results[i] from the same list that rendered the
                            // row, and sets lastAction before onOpenNote so the dispose analytics
                            // record open.
                            items(results.size) { i ->
                                SearchResult(results[i], debounced) { lastAction.value = "open"; Analytics.openFrom("search"); onOpenNote(results[i]) }
                                // Dividers go between rows only, never after the last one.
                                if (i < results.lastIndex) RowDivider()
                            }
                        }
                    }
                }
            }
            // Placed last in a bottom-arranged column, so it sits just above the keyboard thanks
            // to imePadding.
            SearchField(query = query, onQuery = { query = it }, focus = focus, onSend = sendAsk, onClose = onClose)
        }
    }
}

// Поле поиска с акцентной обводкой + кнопка ✕.
@Composable
private fun SearchField(
    query: String,
    onQuery: (String) -> Unit,
    focus: FocusRequester,
    onSend: () -> Unit,
    onClose: () -> Unit,
) {
    // Receives onQuery so voice input writes into the same query state as typing; its listening
    // flag drives the placeholder and the mic styling below.
    val voice = rememberVoiceQuery(onQuery)
    // Результат системного распознавания речи — первый вариант в поле.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringArrayListExtra("android.speech.extra.RESULTS")?.firstOrNull()?.let { onQuery(it) }
    }
    // Passed to voiceSearchPointerInput together with the speech launcher.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Поле (48dp, r24) и ✕ в одном ряду, отступ 12.
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The empty plainClickable keeps taps on the field from reaching the scrim, which would
        // close the overlay.
        Row(
            Modifier
                .weight(1f).height(48.dp)
                .barMaterial(RoundedCornerShape(24.dp))
                .border(1.5.dp, Ds.colors.accent, RoundedCornerShape(24.dp))
                .plainClickable(onClick = {})
                .padding(start = 16.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsIcon(R.drawable.ic_m_search, size = 22.dp, tint = Ds.colors.muted)
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn under the text field in the same Box and shows only
                // while the query is empty.
                if (query.isEmpty())
                    Text(
                        if (voice.listening) "Говори…" else "Поиск по заметкам",
                        color = if (voice.listening) Ds.colors.accent else Ds.colors.placeholder,
                        style = Ds.type.body,
                    )
                // The send IME action calls the same onSend as the arrow button, so the keyboard
                // and the button behave identically.
                BasicTextField(
                    value = query, onValueChange = onQuery,
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = true,
                    textStyle = Ds.type.body.copy(color = Ds.colors.title),
                    cursorBrush = SolidColor(Ds.colors.accent),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSend() }),
                )
            }
            // Справа — микрофон, а как появился текст — стрелка «спросить».
            AnimatedContent(
                targetState = query.isBlank(),
                transitionSpec = {
                    (fadeIn(tween(150)) + scaleIn(tween(150), 0.6f))
                        .togetherWith(fadeOut(tween(150)) + scaleOut(tween(150), 0.6f))
                },
                label = "micSend",
            ) { micMode ->
                if (micMode) {
                    // Удержание микрофона — голосовой ввод запроса в поле.
                    val handler = voiceSearchPointerInput(voice, micPermission = permissionLauncher, voiceDialog = launcher)
                    // pointerInput is keyed on voice, so the gesture coroutine restarts if the voice
                    // state object changes.
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(if (voice.listening) Ds.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
                            .pointerInput(voice) { with(handler) { invoke() } },
                        contentAlignment = Alignment.Center,
                    ) {
                        DsIcon(
                            R.drawable.ic_m_mic, size = 22.dp,
                            tint = if (voice.listening) Ds.colors.accent else Ds.colors.muted,
                            contentDescription = "Голосовой запрос — удержи",
                        )
                    }
                } else {
                    // 36dp в 48dp-поле.
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Ds.colors.accent)
                            .clickable(role = Role.Button, onClick = onSend),
                        contentAlignment = Alignment.Center,
                    ) {
                        // This branch appears only for a non-blank query; whitespace-only input
                        // keeps the mic, in line with sendAsk ignoring a blank term.
                        DsIcon(R.drawable.ic_m_arrow_upward, size = 20.dp, tint = Color.White, contentDescription = "Спросить ассистента")
                    }
                }
            }
        }
        // Closes directly through onClose, without changing lastAction, so dispose reports close.
        Box(
            Modifier.size(48.dp).barMaterial(CircleShape).clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            DsIcon(R.drawable.ic_m_close, size = 22.dp, contentDescription = "Закрыть поиск")
        }
    }
}

// «Спросить ассистента» — строка в выдаче поиска: значок в кружке, подпись и стрелка.
@Composable
private fun AskAssistantRow(onClick: () -> Unit) {
    // Placed as the first row of the results panel and calls the same sendAsk as the field.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(Ds.colors.accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { DsIcon(R.drawable.ic_m_auto_awesome, size = 20.dp, tint = Ds.colors.accent) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text("Спросить ассистента", color = Ds.colors.title, style = Ds.type.subheadlineStrong)
            Text("Ответит по твоим заметкам и делам", color = Ds.colors.muted, style = Ds.type.footnote)
        }
        DsIcon(R.drawable.ic_m_north_east, size = 20.dp, tint = Ds.colors.muted)   // «ушло в ассистент»
    }
}

// single-line с «…» + подсветка совпадений + папка с отдельным кружком-точкой.
// Тап — открыть.
@Composable
private fun SearchResult(note: Note, q: String, onClick: () -> Unit) {
    // The whole column is one tap target, and the parent supplies the analytics and navigation in
    // onClick.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Matches are searched in the title itself, so the highlight ranges index this exact
        // string.
        Text(
            highlighted(note.title, matchesIn(note.title, q), Ds.colors.labelPrimary),
            color = Ds.colors.labelPrimary, style = Ds.type.subheadlineStrong,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Matches are recomputed inside the snippet text because its offsets differ from the body
        // after trimming and the added ellipsis.
        val snippet = snippetOf(note, q)
        // Notes whose plain body is empty get no snippet line.
        if (snippet.isNotEmpty())
            Text(
                highlighted(snippet, matchesIn(snippet, q), Ds.colors.labelPrimary),
                color = Ds.colors.labelSecondary, style = Ds.type.subheadline,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        // A null lookup result falls back to the keyline color for the dot.
        val folder = NotesStore.folder(note.folder)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(7.dp).background(folder?.let { Color(it.color.swatch) } ?: Ds.colors.keyline,
                shape = CircleShape))
            // A note with no folder is labelled as the inbox.
            Text(note.folder ?: "Входящие", color = Ds.colors.labelSecondary, style = Ds.type.caption1)
        }
    }
}
