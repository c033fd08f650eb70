/*
 * Builds Compose paragraph and span styles for the lines of a note editor, picking each style from
 * the line's LineMeta type and, for some types, from its neighbours in lines. paragraph() maps a
 * line type to a ParagraphStyle, mostly through spaced(), and span() gives the matching character
 * style or null for none. Measurements given in Dp are turned into sp with the supplied density,
 * so the same Dp values keep their size whatever the font scale.
 */
package ru.tordevik.app.ui.note

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import ru.tordevik.app.data.LineMeta
import ru.tordevik.app.data.LineType
import ru.tordevik.app.ui.theme.DsColors

/**
 * Стили абзацев и спанов для строк редактора.
 */
@OptIn(ExperimentalTextApi::class)
internal class Styler(
    private val lines: List<LineMeta>,
    private val colors: DsColors,
    private val density: Density
) {
    /**
     * Folds top and bottom padding into a single line height, then splits the extra space by
     * topRatio. For example, 22, 7, 7 gives 36sp with ratio 0.5, and 22, 14, 4 gives 40sp with
     * ratio 14/18, about 0.78. When top and bottom are both zero, the ratio falls back to 0.5 so
     * there is no division by zero.
     */
    fun spaced(lineHeight: Float, top: Float, bottom: Float, indent: Dp = 0.dp): ParagraphStyle =
        ParagraphStyle(
            lineHeight = (lineHeight + top + bottom).sp,
            textIndent = if (indent > 0.dp) {
                // The same value is used for the first line and the rest, so wrapped lines stay
                // aligned with the first line.
                TextIndent(with(density) { indent.toSp() }, with(density) { indent.toSp() })
            } else null,
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment(
                    topRatio = if (top + bottom == 0f) 0.5f else top / (top + bottom)
                ),
                trim = LineHeightStyle.Trim.None
            )
        )

    val placeholder = ParagraphStyle()

    /** Начало блока: у строки есть фрагмент, и он отличается от фрагмента предыдущей строки. */
    fun blockStart(i: Int, m: LineMeta): Boolean =
        i > 0 && m.fragment != null && lines[i - 1].fragment != m.fragment

    fun paragraph(i: Int, m: LineMeta): ParagraphStyle = when (m.type) {
        LineType.TEXT -> ParagraphStyle()
        LineType.CHECK -> spaced(22f, 7f, 7f, indentOf(lines, i))
        LineType.BULLET -> spaced(22f, 5f, 5f, indentOf(lines, i))
        // The first line of the note gets no space above a heading, while any later heading gets
        // 22.
        LineType.HEADING -> spaced(25f, if (i == 0) 0f else 22f, 7f)
        // The first quote line of a new fragment gets 14 above instead of 4, which separates
        // adjacent quote blocks.
        LineType.QUOTE -> if (blockStart(i, m)) spaced(22f, 14f, 4f, indentOf(lines, i))
        else spaced(22f, 4f, 4f, indentOf(lines, i))
        // Слот под карточку: высота карточки + отступ сверху + 6dp.
        LineType.LINK -> {
            // Height is computed in Dp. CARD_BOTTOM is a plain number and is turned into dp here.
            val slot = CARD_HEIGHT + cardTop(lines, i) + CARD_BOTTOM.dp
            ParagraphStyle(
                lineHeight = with(density) { slot.toSp() },
                textIndent = indentOf(lines, i).takeIf { it > 0.dp }?.let {
                    TextIndent(with(density) { it.toSp() }, with(density) { it.toSp() })
                },
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None
                )
            )
        }
    }

    fun span(m: LineMeta): SpanStyle? = when (m.type) {
        LineType.HEADING -> SpanStyle(
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.015).em
        )
        // Checked items are drawn muted, while unchecked ones keep the default colour.
        LineType.CHECK -> if (m.checked) SpanStyle(color = colors.muted) else null
        LineType.BULLET -> null
        LineType.QUOTE -> SpanStyle(color = colors.muted)
        // The link's own characters are transparent, so the text takes up room in the slot but is
        // not seen.
        LineType.LINK -> SpanStyle(color = Color.Transparent)
        LineType.TEXT -> null
    }

    /**
     * Прозрачный спан: разрядка резервирует место под превью (43dp или 59dp) и [LABEL_GAP].
     */
    fun reserve(quiet: Boolean): SpanStyle = SpanStyle(
        color = Color.Transparent,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = (with(density) {
            (if (quiet) 43f else 59f).dp
                .plus(LABEL_GAP).toSp()
        }.value - 10f).sp
    )

    /**
     * Builds an empty spacer paragraph of exactly h. Top alignment with no trim keeps the full
     * height.
     */
    fun gap(h: Dp): ParagraphStyle = ParagraphStyle(
        lineHeight = with(density) { h.toSp() },
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Top,
            trim = LineHeightStyle.Trim.None
        )
    )

    /** Пустой абзац высотой [PANEL_SPACE]. */
    fun panelSpace(): ParagraphStyle = ParagraphStyle(
        lineHeight = with(density) { PANEL_SPACE.toSp() },
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Top,
            trim = LineHeightStyle.Trim.None
        )
    )
}
