/*
 * Shows a note as one BasicTextField whose visible text is a projection of the source text.
 * `project` copies each model line and puts a zero-width separator where each newline was. It also
 * splices in paragraphs that are not in the source (gaps, pending placeholders, a panel spacer,
 * label slots) and records each splice as an `Ins`. `RichEditor` rebuilds the projection when its
 * remember keys change and keeps it, with the latest layout, in the state. Overlays and custom
 * drawing run only while `matches` confirms the layout belongs to that projection and text.
 * `drawEditorLayer` paints highlights, bullets and quote bars under the text and a blinking cursor
 * over it.
 */
package ru.tordevik.app.ui.note

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import ru.tordevik.app.R
import ru.tordevik.app.data.LineMeta
import ru.tordevik.app.data.LineType
import ru.tordevik.app.data.LinkTitles
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.Span
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.MenuDivider
import ru.tordevik.app.ui.design.MenuItem
import ru.tordevik.app.ui.theme.Ds
import ru.tordevik.app.ui.theme.DsColors

/**
 * Fixed height of every link card drawn by LinkCard.
 */
internal val CARD_HEIGHT = 60.dp
internal val PANEL_SPACE = 76.dp
internal val LABEL_GAP = 8.dp
internal const val CARD_BOTTOM = 6
private val CHECK_INDENT = 34.dp
private val BULLET_INDENT = 19.dp
private val QUOTE_INDENT = 15.dp
private val SUGGEST_PAD = 8.dp     // дополнительный отступ предложенной строки
private val PANEL_TOP = 20.dp
private val PANEL_HEIGHT = 44.dp
private val BLOCK_GAP = 14.dp      // вертикальный зазор перед блоком
/**
 * A figure space is appended after the first line of each labelled fragment; the label chip is
 * positioned from this character's projected offset.
 */
private const val RESERVE = '\u2007' // место под ярлык фрагмента
/**
 * For every line except the last, this character takes the exact slot of the source '\n', so the
 * two texts stay the same length there. It also ends the last line and every inserted paragraph,
 * so each becomes its own ParagraphStyle paragraph.
 */
private const val SEP = '\u200B'   // невидимый конец абзаца проекции

/** Отступ строки по типу блока; у ссылки — по предыдущей строке; у предложенной строки — плюс [SUGGEST_PAD]. */
internal fun indentOf(lines: List<LineMeta>, i: Int): Dp {
    // A LINK line takes the indent of a preceding CHECK or BULLET so its card lines up with the
    // list. At i = 0, getOrNull yields null and the base is 0 dp.
    val base = when (lines[i].type) {
        LineType.CHECK -> CHECK_INDENT
        LineType.BULLET -> BULLET_INDENT
        LineType.QUOTE -> QUOTE_INDENT
        LineType.LINK -> when (lines.getOrNull(i - 1)?.type) {
            LineType.CHECK -> CHECK_INDENT
            LineType.BULLET -> BULLET_INDENT
            else -> 0.dp
        }
        else -> 0.dp
    }
    // Example: a suggested LINK right after a CHECK gets 34 + 8 = 42 dp, while a plain TEXT line
    // gets 0 dp.
    return base + if (lines[i].suggested) SUGGEST_PAD else 0.dp
}

/** Отступ ссылки от предыдущего блока: плотнее у чекбокса/буллета, просторнее на границах */
internal fun cardTop(lines: List<LineMeta>, i: Int): Dp =
    when (lines.getOrNull(i - 1)?.type) {
        // The first line has no previous line, so getOrNull gives null and the gap is 10 dp.
        LineType.CHECK, LineType.BULLET -> 8.dp
        else -> 10.dp
    }

/** Высота текстового блока строки и расстояние от его верха до базовой линии, в sp. */
private fun textBox(type: LineType): Pair<Float, Float> =
    if (type == LineType.HEADING) 25f to 19.8f else 22f to 16.84f

/**
 * Проекция текста модели для отображения: стили строк, жирные отрезки, заглушки
 * [PendingBlock], место под ярлыки фрагментов и под панель выбранного фрагмента.
 * null, если число строк текста не совпадает с моделью.
 */
private fun project(
    text: String,
    lines: List<LineMeta>,
    bold: List<Span>,
    decor: FragmentDecor,
    colors: DsColors,
    density: Density,
): Projection? {
    // Example: "a\nb" has 2 lines; with 3 metas the result is null. transformedText then falls
    // back to the identity mapping, and matches stays false, so overlays and custom drawing are
    // skipped.
    if (text.count { it == '\n' } + 1 != lines.size) return null

    // Styler is built once per projection and supplies every paragraph and span style used below.
    val styler = Styler(lines, colors, density)
    val builder = AnnotatedString.Builder()
    val insertions = mutableListOf<Ins>()
    // Fragment id to projected offset of its RESERVE character; read later to place label chips.
    val labelAt = mutableMapOf<Long, Int>()
    // Fragment id to the projected range of a placeholder's own text only. The trailing RESERVE
    // and separator are excluded.
    val pendingAt = mutableMapOf<Long, IntRange>()

    // Начала строк модели в исходном тексте.
    val lineStarts = IntArray(lines.size)
    // Example: "ab\ncd" gives lineStarts [0, 3]. If there is no further '\n', indexOf returns -1
    // and the line runs to the end of the text.
    var lineFrom = 0
    for (i in lines.indices) {
        lineStarts[i] = lineFrom
        var lineEnd = text.indexOf('\n', lineFrom)
        if (lineEnd < 0) lineEnd = text.length
        lineFrom = lineEnd + 1
    }

    // Заглушки, сгруппированные по строке, перед которой они встают.
    val ownersByLine = HashMap<Int, MutableList<PendingBlock>>()
    // Blocks that resolve to the same line keep their order from decor.pending, and are emitted in
    // that order before the line.
    for (entry in decor.pending) {
        val afterIndex = insertionLine(text, lines, lineStarts, entry.offset)
        ownersByLine.getOrPut(afterIndex) { mutableListOf() }.add(entry)
    }

    // Строка с ярлыком фрагмента (первая его строка) и последняя строка каждого фрагмента.
    val lastLineOf = HashMap<Long, Int>()
    val labelOnLine = HashMap<Int, Long>()
    for ((i, meta) in lines.withIndex()) {
        val id = meta.fragment
        // Suggested lines never carry a label and never count as a fragment's last line.
        if (id == null || meta.suggested) continue
        // The none() check keeps one label per fragment, on its first qualifying line. The label
        // is placed only when decor has label info for that id.
        if (id in decor.labels && labelOnLine.values.none { it == id }) labelOnLine[i] = id
        // Overwritten on each later line of the fragment, so it ends up holding the last one.
        lastLineOf[id] = i
    }
    // Null when nothing is selected or the selected id has no qualifying line. A selected pending
    // block gets its panel space from projectPendingPara instead.
    val selectedLine = decor.selected?.let { lastLineOf[it] }

    var start = 0
    for ((i, meta) in lines.withIndex()) {
        var end = text.indexOf('\n', start)
        if (end < 0) end = text.length

        // Placeholders for line i are emitted before its text, at source offset start, so they
        // appear above the line.
        ownersByLine[i]?.forEach { owner ->
            projectPendingPara(
                styler, colors, decor, builder, labelAt, pendingAt, insertions,
                owner, start, spanNewline = true,
            )
        }

        // Зазор перед началом текстового блока.
        if (meta.type == LineType.TEXT && styler.blockStart(i, meta)) {
            // A TEXT line that starts a block first gets an empty gap paragraph registered at the
            // line's start offset.
            projectPara(
                builder, styler, labelAt, pendingAt, insertions,
                text = "", style = styler.gap(BLOCK_GAP), spanStyle = null,
                offset = start, spanNewline = true,
            )
        }

        // The line is copied without its newline; the separator appended below stands in for it.
        val paraFrom = builder.length
        builder.append(text, start, end)
        // Empty lines get no span styles, since every range here would be empty.
        if (end > start) {
            styler.span(meta)?.let { builder.addStyle(it, paraFrom, paraFrom + (end - start)) }
            val marked = meta.fragment
            // Muted colour wins over the settle fade when a fragment is in both.
            if (marked != null && marked == decor.muted) {
                builder.addStyle(SpanStyle(color = colors.muted), paraFrom, paraFrom + (end - start))
            } else if (marked != null && marked in decor.settle) {
                // The progress value blends subtle toward title; at 0.5 the line colour is halfway
                // between them.
                val progress = decor.settle.getValue(marked)
                builder.addStyle(
                    SpanStyle(color = lerp(colors.subtle, colors.title, progress)),
                    paraFrom, paraFrom + (end - start),
                )
            }
            // Each bold span is clipped to this line. Example: span 2..7 on a line with start 3
            // and end 5 gives from = 3 and to = 5, styling the line's first two projected
            // characters.
            for (span in bold) {
                val from = maxOf(span.start, start)
                val to = minOf(span.end, end)
                if (to > from) builder.addStyle(
                    SpanStyle(fontWeight = FontWeight.SemiBold),
                    paraFrom + (from - start), paraFrom + (to - start),
                )
            }
        }
        val entryLabel = labelOnLine[i]
        if (entryLabel != null) {
            // The reserve goes after the line text and before the separator, registered as one
            // inserted character at source offset end.
            val probe = builder.length
            builder.append(RESERVE)
            builder.addStyle(styler.reserve(decor.labels.getValue(entryLabel).quiet), probe, probe + 1)
            labelAt[entryLabel] = probe
            insertions.add(Ins(end, probe, 1, false))
        }
        // Example: "ab\ncd" with no decor projects to "ab", SEP, "cd", SEP, and records a single
        // Ins(4, 5, 1, false).
        builder.append(SEP)
        // Конец исходного текста отображается на SEP последней строки.
        if (i == lines.lastIndex) {
            // The last line has no '\n' to stand in for, so its separator counts as one extra
            // character at source offset text.length.
            insertions.add(Ins(text.length, builder.length - 1, 1, false))
        }
        // The paragraph style covers the line text, any reserve and the separator, so all three
        // lay out as one paragraph.
        builder.addStyle(styler.paragraph(i, meta), paraFrom, builder.length)

        val next = end + 1
        start = next
        val selectedEntry = selectedLine == i
        if (selectedEntry) {
            // Место под панель выбранного фрагмента после его последней строки.
            val last = i == lines.lastIndex
            // After the last line there is no following newline, so the spacer maps to text.length
            // with spanNewline false. Otherwise it maps to the next line's start.
            val panelOffset = if (last) text.length else next
            projectPara(
                builder, styler, labelAt, pendingAt, insertions,
                text = "", style = styler.panelSpace(), spanStyle = null,
                offset = panelOffset, spanNewline = !last,
            )
        }
    }

    // Заглушки после последней строки.
    ownersByLine[lines.size]?.forEach { owner ->
        projectPendingPara(
            styler, colors, decor, builder, labelAt, pendingAt, insertions,
            owner, text.length, spanNewline = false,
        )
    }

    // The projection keeps the source text so later users can reject it once the field's text has
    // moved on.
    return Projection(
        text,
        builder.toAnnotatedString(),
        insertions,
        labelAt,
        pendingAt,
    )
}

/** Индекс строки, перед которой встаёт заглушка со смещением [offset] в исходном тексте. */
private fun insertionLine(
    text: String,
    lines: List<LineMeta>,
    lineStarts: IntArray,
    offset: Int,
): Int {
    // Out-of-range offsets are clamped first. lineStarts never decreases, so the loop ends on the
    // last line starting at or before at.
    val at = offset.coerceIn(0, text.length)
    var current = 0
    for (i in lines.indices) {
        // Example with lineStarts [0, 3] in "ab\ncd": offset 0 gives 0, offset 2 gives 1, offset 3
        // gives 1, and offset 4 gives 2 (= lines.size), meaning after the last line.
        if (lineStarts[i] <= at) current = i
    }
    // В начале строки — перед ней, иначе — перед следующей.
    return if (at == lineStarts[current]) current else current + 1
}

/** Добавляет в проекцию абзац [text], не существующий в исходном тексте, и отметку вставки для отображения смещений. */
private fun projectPara(
    builder: AnnotatedString.Builder,
    styler: Styler,
    labelAt: MutableMap<Long, Int>,
    pendingAt: MutableMap<Long, IntRange>,
    insertions: MutableList<Ins>,
    text: String,
    style: ParagraphStyle,
    spanStyle: SpanStyle?,
    offset: Int,
    spanNewline: Boolean,
    labelInfo: LabelInfo? = null,
    fragmentId: Long? = null,
) {
    // Every inserted paragraph starts at the builder's current end, so the result depends on the
    // order of calls.
    val from = builder.length
    builder.append(text)
    if (spanStyle != null) {
        builder.addStyle(spanStyle, from, builder.length)
    }
    // A label slot is added only when both the label info and the fragment id are given; only
    // pending placeholders pass them.
    if (labelInfo != null && fragmentId != null) {
        val probe = builder.length
        builder.append(RESERVE)
        builder.addStyle(styler.reserve(labelInfo.quiet), probe, probe + 1)
        labelAt[fragmentId] = probe
    }
    // The separator closes the paragraph, so the ParagraphStyle below applies to this inserted
    // paragraph alone.
    builder.append(SEP)
    builder.addStyle(style, from, builder.length)
    if (fragmentId != null) {
        // Example: text "Draft" inserted at from = 10 gives the range 10..14. The reserve at 15
        // and the separator at 16 fall outside it.
        pendingAt[fragmentId] = from until text.length + from
    }
    // The inserted length counts text, reserve and separator. For the example above the builder
    // ends at 17, so the call is Ins(offset, 10, 7, spanNewline).
    insertions.add(Ins(offset, from, builder.length - from, spanNewline))
}

/** Кладёт абзац-заглушку [owner] с зазором перед ним и, если он выбран, местом под панель. */
private fun projectPendingPara(
    styler: Styler,
    colors: DsColors,
    decor: FragmentDecor,
    builder: AnnotatedString.Builder,
    labelAt: MutableMap<Long, Int>,
    pendingAt: MutableMap<Long, IntRange>,
    insertions: MutableList<Ins>,
    owner: PendingBlock,
    insertAt: Int,
    spanNewline: Boolean,
) {
    // A placeholder at source offset 0 gets no gap, so the note does not open with empty space.
    if (insertAt > 0) {
        projectPara(
            builder, styler, labelAt, pendingAt, insertions,
            text = "", style = styler.gap(BLOCK_GAP), spanStyle = null,
            offset = insertAt, spanNewline = spanNewline,
        )
    }
    // Placeholder text is coloured subtle. It carries the fragment's label slot when decor.labels
    // has an entry for the id.
    projectPara(
        builder, styler, labelAt, pendingAt, insertions,
        text = owner.text,
        style = styler.placeholder,
        spanStyle = SpanStyle(color = colors.subtle),
        offset = insertAt,
        spanNewline = spanNewline,
        labelInfo = decor.labels[owner.id],
        fragmentId = owner.id,
    )
    // A selected placeholder gets its panel spacer right after it, at the same source offset.
    if (decor.selected == owner.id) {
        projectPara(
            builder, styler, labelAt, pendingAt, insertions,
            text = "", style = styler.panelSpace(), spanStyle = null,
            offset = insertAt, spanNewline = spanNewline,
        )
    }
}

/** true, когда раскладка построена по текущей проекции состояния. */
fun TextLayoutResult.matches(state: RichEditorState): Boolean =
    state.projection?.matches(this, state.value.text) == true

/** Верх и низ текстового блока строки типа [type] в координатах [layout]. */
private fun textBounds(
    layout: TextLayoutResult,
    t: Int,
    type: LineType,
    density: Density,
): Pair<Float, Float> {
    // The offset is clamped to the laid-out text, so one past the end still resolves to the last
    // visual line.
    val line = layout.getLineForOffset(t.coerceIn(0, layout.layoutInput.text.length))
    val baseline = layout.getLineBaseline(line)
    val (box, ascent) = textBox(type)
    // Top and bottom come from the baseline rather than the line box, so paragraph spacing does
    // not shift them. Example: density 2, fontScale 1, baseline 100 px, body type gives top 66.32
    // px and bottom 110.32 px.
    val top = baseline - with(density) { ascent.sp.toPx() }
    val bottom = top + with(density) { box.sp.toPx() }
    return top to bottom
}

/**
 * Builds what the field displays. The projection itself serves as the OffsetMapping for cursor and
 * selection conversion.
 */
private fun transformedText(
    projection: Projection?,
    text: AnnotatedString,
): TransformedText {
    // The projection is used only if it was built from exactly this text. Otherwise the raw text
    // is shown with an identity mapping until the next recomposition brings a fresh projection.
    val map = projection?.takeIf { text.text == it.source }

    return when (map == null) {
        true -> TransformedText(text, OffsetMapping.Identity)
        else -> TransformedText(map.transformed, map)
    }
}

/**
 * Редактор заметки: одно текстовое поле, оформление строк задаёт проекция модели;
 * чекбоксы, карточки ссылок, ярлыки фрагментов и панель выбранного фрагмента — оверлеи поверх.
 */
@Composable
fun RichEditor(
    state: RichEditorState,
    focusRequester: FocusRequester,
    placeholder: String,
    modifier: Modifier = Modifier,
    decor: FragmentDecor = FragmentDecor(),
    readOnly: Boolean = false,
    onLabel: (Long) -> Unit = {},
    panel: @Composable () -> Unit = {},
) {
    val colors = Ds.colors
    val density = LocalDensity.current

    val lineModel = state.model.lines
    val revision = state.version
    val text = state.value.text
    val key = decor.layoutKey
    // decor enters the key only through layoutKey, and the line model only through version, so
    // other decor changes reuse the old projection.
    val projection = remember(revision, text, colors, density, key) {
        project(
            text,
            lineModel,
            state.model.bold,
            decor,
            colors,
            density,
        )
    }
    // Stored on every composition so the matches extension and other state code see the projection
    // currently on screen.
    state.projection = projection

    // Recreated whenever the projection changes, so the field picks up the new mapping.
    val visibleText = remember(projection) {
        VisualTransformation {
            transformedText(
                projection,
                it,
            )
        }
    }

    // Мигание курсора: видим сразу после изменения, затем по 500 мс.
    val cursorPhase = remember { Animatable(1f) }
    val cursor = state.value.selection
    // Restarts on every cursor move, text edit or focus change. snapTo(1f) therefore shows the
    // cursor immediately after each change.
    LaunchedEffect(cursor, text, state.focused) {
        cursorPhase.snapTo(1f)

        // When unfocused the phase stays at 1, but drawEditorLayer also requires focus, so no
        // cursor is drawn.
        if (!state.focused) return@LaunchedEffect

        delay(500)

        // The loop alternates 500 ms hidden and 500 ms visible until the effect is cancelled by a
        // new key.
        while (true) {
            cursorPhase.snapTo(0f)
            delay(500)
            cursorPhase.snapTo(1f)
            delay(500)
        }
    }

    Box(modifier = modifier.fillMaxWidth()) {
        // The hint hides as soon as any pending placeholder exists, even if the note text is
        // empty.
        if (state.isEmpty() && decor.pending.isEmpty()) {
            Text(
                text = placeholder,
                color = colors.labelTertiary,
                style = Ds.type.body,
            )
        }

        val textStyle = Ds.type.body.copy(color = colors.title)

        val keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
        )

        // The built-in cursor is made transparent because drawEditorLayer draws its own cursor
        // over the projected layout.
        BasicTextField(
            value = state.value,
            onValueChange = state::onValueChange,
            readOnly = readOnly,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            visualTransformation = visibleText,
            onTextLayout = { state.layout = it },
            cursorBrush = SolidColor(Color.Transparent),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { state.focused = it.isFocused }
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        trackLastTap(state)
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown || readOnly) return@onPreviewKeyEvent false

                    when {
                        // Ctrl+B is consumed after toggling bold, so the field never receives it.
                        event.isCtrlPressed && event.key == Key.B -> {
                            state.toggleBold()
                            true
                        }

                        // Backspace is consumed only when backspaceAtFirstLine returns true.
                        // Otherwise it reaches the field as a normal deletion.
                        event.key == Key.Backspace -> {
                            state.backspaceAtFirstLine()
                        }

                        else -> false
                    }
                }
                .drawWithContent {
                    // All custom drawing for the field runs here, wrapped around the field's own
                    // content.
                    drawEditorLayer(
                        state = state,
                        projection = projection,
                        decor = decor,
                        lineModel = lineModel,
                        readOnly = readOnly,
                        cursorPhase = cursorPhase,
                        density = density,
                        colors = colors,
                    )
                },
        )

        // The stored layout can come from an earlier projection, so overlays are placed only after
        // matches confirms it.
        val layout = state.layout

        if (layout == null || projection == null || !projection.matches(layout, state.value.text)) {
            return@Box
        }

        // Оверлеи блоков поверх текста: чекбоксы и карточки ссылок.
        var start = 0

        // Line bounds are recomputed exactly as in project, so lineStart is the same source offset
        // project used.
        lineModel.forEachIndexed { i, line ->
            val lineStart = start
            var lineEnd = text.indexOf('\n', lineStart)

            if (lineEnd < 0) lineEnd = text.length

            start = lineEnd + 1

            when (line.type) {
                LineType.CHECK -> {
                    // Source offsets go through projection.toT before any layout lookup, because
                    // the layout is of the projected text.
                    val t = projection.toT(lineStart)
                    val textTop = textBounds(layout, t, line.type, density).first
                    // The 34 x 36 dp checkbox box starts 7 dp above the text block top. The square
                    // inside is offset 9 dp, so its top sits 2 dp below the text top.
                    val y = textTop - with(density) { 7.dp.toPx() }
                    val x = if (line.suggested) SUGGEST_PAD else 0.dp
                    CheckBoxOverlay(line.checked, y, x, line.suggested) {
                        if (!readOnly) state.toggleCheck(i)
                    }
                }

                LineType.LINK -> {
                    val t = projection.toT(lineStart)
                    // The card is placed from the top of the visual line plus cardTop, not from
                    // the text bounds.
                    val y = layout.getLineTop(layout.getLineForOffset(t)) + with(density) {
                        cardTop(lineModel, i).toPx()
                    }
                    LinkBlock(
                        meta = line,
                        modifier = Modifier
                            .offset { IntOffset(0, y.roundToInt()) }
                            .padding(start = indentOf(lineModel, i)),
                        onDelete = { if (!readOnly) state.deleteLine(i) },
                    )
                }

                else -> {
                    Unit
                }
            }
        }

        // Ярлыки фрагментов у правого края, по центру строки с местом под ярлык.
        for ((fragmentId, offset) in projection.labelAt) {
            // Offsets without label info in decor are skipped.
            val info = decor.labels[fragmentId] ?: continue
            val ownLine = state.model.fragmentLines(fragmentId)?.let { range ->
                lineModel[range.first]
            }
            // Pending placeholders have no model lines, so they are measured as TEXT.
            val type = ownLine?.type ?: LineType.TEXT
            val bounds = textBounds(layout, offset, type, density)
            // Example: bounds 66 px to 110 px at density 2 give center 88 and target 88 - 24 = 64
            // px. This centres a 24 dp chip on the reserve's text block.
            val target = ((bounds.first + bounds.second) / 2f - with(density) {
                12.dp.toPx()
            }).roundToInt()
            FragmentLabelChip(
                info,
                { onLabel(fragmentId) },
                Modifier
                    .align(Alignment.TopEnd)
                    .offset { IntOffset(0, target) },
            )
        }

        // Панель под выбранным фрагментом или его заглушкой.
        val selectedId = decor.selected
        if (selectedId != null) {
            // A placeholder range is tried first. Only when the id has none does the panel anchor
            // to the bottom of the fragment's last source line.
            val anchor = projection.pendingAt[selectedId]?.let { pl ->
                textBounds(layout, pl.last + 1, LineType.TEXT, density).second
            } ?: state.model.fragmentLines(selectedId)?.let { sourceLines ->
                textBounds(
                    layout,
                    projection.toT(state.model.lineEnd(sourceLines.last)),
                    lineModel[sourceLines.last].type,
                    density,
                ).second
            }
            if (anchor != null) {
                // The panel sits 20 dp below the anchor, in a fixed 44 dp tall box.
                val nudge = (anchor + with(density) { PANEL_TOP.toPx() }).roundToInt()
                Box(
                    modifier = Modifier
                        .offset { IntOffset(0, nudge) }
                        .height(PANEL_HEIGHT),
                ) {
                    panel()
                }
            }
        }
    }
}

/** Поверхность редактора: подсветка, буллеты и черты цитат под текстом, сам текст, курсор — поверх. */
private fun ContentDrawScope.drawEditorLayer(
    state: RichEditorState,
    projection: Projection?,
    decor: FragmentDecor,
    lineModel: List<LineMeta>,
    readOnly: Boolean,
    cursorPhase: Animatable<Float, AnimationVector1D>,
    density: Density,
    colors: DsColors,
) {
    // Without a matching layout, only the field's own content is drawn; no decorations and no
    // cursor.
    val layout = state.layout
    if (layout == null || projection == null || !projection.matches(layout, state.value.text)) {
        drawContent()
        return
    }

    val text = state.value.text

    // Подсветка выбранного фрагмента: заглушки или его строк.
    val selected = decor.selected
    if (selected != null) {
        // A placeholder is highlighted from the top of its first character to the bottom at its
        // end. Source fragments use their first line's start and last line's end instead.
        val range = projection.pendingAt[selected]?.let { pl ->
            textBounds(layout, pl.first, LineType.TEXT, density).first to
                textBounds(layout, pl.last + 1, LineType.TEXT, density).second
        } ?: state.model.fragmentLines(selected)?.let { sourceLines ->
            textBounds(
                layout,
                projection.toT(state.model.lineStart(sourceLines.first)),
                lineModel[sourceLines.first].type,
                density,
            ).first to textBounds(
                layout,
                projection.toT(state.model.lineEnd(sourceLines.last)),
                lineModel[sourceLines.last].type,
                density,
            ).second
        }
        if (range != null) {
            val (top, bottom) = range
            val inset = 14.dp.toPx()
            val vertical = 10.dp.toPx()
            // The highlight extends 14 dp beyond both sides of the field and 10 dp above and
            // below. Example at density 2: 28 px left of x = 0 and 56 px wider than the field.
            drawRoundRect(
                color = colors.accent.copy(alpha = 0.06f),
                topLeft = Offset(-inset, top - vertical),
                size = Size(size.width + inset * 2, bottom - top + vertical * 2),
                cornerRadius = CornerRadius(14.dp.toPx()),
            )
        }
    }

    // A negative value means no quote block is open yet.
    var quoteTop = -1f

    // Фон предложенных строк, буллеты и вертикальная черта цитаты рисуются под текстом.
    var start = 0

    lineModel.forEachIndexed { i, line ->
        val lineEnd = text.indexOf('\n', start).let { if (it < 0) text.length else it }

        // Suggested lines get a faint accent background, padded 6 dp above and below the text
        // block.
        if (line.suggested) {
            val (lineTop, lineBottom) = textBounds(
                layout,
                projection.toT(start),
                line.type,
                density,
            )
            val pad = 6.dp.toPx()
            drawRoundRect(
                color = colors.accent.copy(alpha = 0.08f),
                topLeft = Offset(0f, lineTop - pad),
                size = Size(size.width, lineBottom - lineTop + pad * 2),
                cornerRadius = CornerRadius(10.dp.toPx()),
            )
        }

        when (line.type) {
            LineType.BULLET -> {
                val (textTop, _) = textBounds(layout, projection.toT(start), line.type, density)
                val extra = if (line.suggested) SUGGEST_PAD.toPx() else 0f
                // The dot centre sits 4.5 dp from the left, or 12.5 dp on a suggested line, and 12
                // dp below the text top.
                val center = 4.5.dp.toPx() + extra
                val color = if (line.suggested) colors.accent else colors.title
                val radius = 2.5.dp.toPx()
                val top = textTop + 12.dp.toPx()
                drawCircle(color = color, radius = radius, center = Offset(center, top))
            }

            LineType.QUOTE -> {
                // Черта одна на весь блок подряд идущих строк цитаты.
                if (quoteTop < 0f) {
                    // The top is taken only from the first line of a run of consecutive QUOTE
                    // lines.
                    quoteTop = textBounds(layout, projection.toT(start), line.type, density).first
                }
                // The run ends at the last line of the model or before any non-QUOTE line.
                val lastInBlock = lineModel.getOrNull(i + 1)?.type != LineType.QUOTE

                if (lastInBlock) {
                    // The bar reaches the bottom of the text block at the run's last line end. The
                    // sentinel is then reset, so a later run starts fresh.
                    val bottom = textBounds(layout, projection.toT(lineEnd), line.type, density).second
                    drawRoundRect(
                        color = colors.subtle,
                        topLeft = Offset(0f, quoteTop),
                        size = Size(3.dp.toPx(), bottom - quoteTop),
                        cornerRadius = CornerRadius(1.5.dp.toPx()),
                    )
                    quoteTop = -1f
                }
            }

            else -> {
                Unit
            }
        }

        start = lineEnd + 1
    }

    // Backgrounds, bullets and quote bars are drawn before this call so the text covers them; the
    // cursor is drawn after it.
    drawContent()

    // Курсор — вертикальная черта шириной 2 dp поверх текста.
    val sel = state.value.selection
    // Only a collapsed selection shows a cursor, and only during the visible blink phase.
    if (state.focused && !readOnly && sel.collapsed && cursorPhase.value > 0f) {
        val t = sel.start.coerceIn(0, text.length)
        // The line type comes from the source offset, so the cursor height matches heading or body
        // text.
        val type = lineModel.getOrNull(state.model.lineAt(t))?.type ?: LineType.TEXT
        val translated = projection.toT(t)
        val (lineTop, lineBottom) = textBounds(layout, translated, type, density)
        // The x position is clamped so the 2 dp bar never draws past the field's right edge.
        val x = layout.getHorizontalPosition(translated, true).coerceAtMost(size.width - 2.dp.toPx())
        drawRect(
            color = colors.accent,
            topLeft = Offset(x, lineTop),
            size = Size(2.dp.toPx(), lineBottom - lineTop),
        )
    }
}

/** Чекбокс поверх строки-задачи; нажатие переключает отметку. */
@Composable
private fun CheckBoxOverlay(
    checked: Boolean,
    y: Float,
    x: Dp = 0.dp,
    suggested: Boolean = false,
    onToggle: () -> Unit,
) {
    // The explicit interaction source, with indication null, gives a tap target that shows no
    // ripple.
    val source = remember { MutableInteractionSource() }

    // The touch box is as wide as the checklist indent and 36 dp tall, positioned in pixels from
    // the caller's y.
    Box(
        modifier = Modifier
            .offset { IntOffset(x.roundToPx(), y.roundToInt()) }
            .size(CHECK_INDENT, 36.dp)
            .combinedClickable(interactionSource = source, indication = null, onClick = onToggle),
    ) {
        // A suggested line's unchecked square uses the accent border.
        CheckSquare(checked = checked, modifier = Modifier.offset(x = 1.dp, y = 9.dp), accent = suggested)
    }
}

/**
 * A checked item is a filled square with a check icon. An unchecked item is a 2 dp outline, in
 * accent when accent is true and in the placeholder colour otherwise. Both are 20 dp with 6 dp
 * corners.
 */
@Composable
fun CheckSquare(checked: Boolean, modifier: Modifier = Modifier, accent: Boolean = false) {
    val shape = RoundedCornerShape(6.dp)

    if (checked) {
        Box(
            modifier = modifier
                .size(20.dp)
                .background(Ds.colors.title, shape),
            contentAlignment = Alignment.Center,
        ) {
            DsIcon(R.drawable.ic_m_check, size = 16.dp, tint = Ds.colors.surface)
        }
    } else {
        Box(
            modifier = modifier
                .size(20.dp)
                .border(
                    width = 2.dp,
                    color = if (accent) Ds.colors.accent else Ds.colors.placeholder,
                    shape = shape,
                ),
        )
    }
}

/** Карточка ссылки строки с меню по долгому нажатию: открыть, скопировать, удалить. */
@Composable
private fun LinkBlock(meta: LineMeta, modifier: Modifier, onDelete: () -> Unit) {
    val url = meta.url.orEmpty()
    // Reset when the url changes and seeded from LinkTitles.cached, so a known title shows without
    // fetching.
    var fetched by remember(url) { mutableStateOf(LinkTitles.cached(url)) }
    LaunchedEffect(url, meta.title) {
        // A fetch happens only when the line has no stored title and nothing was cached or
        // fetched. It runs inside the effect's coroutine, keyed on url and title.
        if (meta.title == null && fetched == null) fetched = LinkTitles.fetch(url)
    }
    val uriHandler = LocalUriHandler.current
    // getSystemService can return null; the copy action then does nothing.
    val clipboard = LocalContext.current.getSystemService(ClipboardManager::class.java)
    var menuOpen by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        LinkCard(
            url,
            meta.title ?: fetched,
            onClick = { runCatching { uriHandler.openUri(url) } },
            onLongClick = { menuOpen = true },
        )
        // The menu opens on long press and closes on dismiss or after any item runs.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            shape = RoundedCornerShape(14.dp),
            containerColor = Ds.colors.surface,
        ) {
            Column(modifier = Modifier.width(240.dp)) {
                MenuItem(
                    R.drawable.ic_m_north_east,
                    "Открыть",
                    {
                        menuOpen = false
                        // Failures from openUri are caught by runCatching and do not propagate.
                        runCatching { uriHandler.openUri(url) }
                    },
                )
                MenuItem(
                    R.drawable.ic_m_content_copy,
                    "Копировать ссылку",
                    {
                        menuOpen = false
                        clipboard?.setPrimaryClip(ClipData.newPlainText("url", url))
                    },
                )
                MenuDivider()
                MenuItem(
                    R.drawable.ic_m_delete,
                    "Удалить карточку",
                    {
                        menuOpen = false
                        onDelete()
                    },
                    true,
                )
            }
        }
    }
}

/**
 * Карточка ссылки: иконка, заголовок и домен.
 * Без заголовка в первой строке показывается домен.
 */
@Composable
fun LinkCard(
    url: String,
    title: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(14.dp)
    // The host is computed once per composition and used for both text rows.
    val host = NoteFormat.domainOf(url)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(CARD_HEIGHT)
            .clip(shape)
            .background(Ds.colors.field)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(start = 10.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Ds.colors.surface, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            DsIcon(R.drawable.ic_m_link, size = 20.dp, tint = Ds.colors.title)
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Without a title the host appears in both rows, once bold and once as the footnote.
            Text(
                text = title ?: host,
                style = Ds.type.subheadlineStrong,
                color = Ds.colors.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = host,
                style = Ds.type.footnote,
                color = Ds.colors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        DsIcon(R.drawable.ic_m_north_east, size = 16.dp, tint = Ds.colors.subtle)
    }
}
