package ru.tordevik.app.ui.note

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.OffsetMapping

/**
 * transformedToOriginal returns at the first entry past the offset, so ins must be sorted by
 * tStart ascending.
 */
internal class Projection(
    val source: String,
    val transformed: AnnotatedString,
    private val ins: List<Ins>,
    val labelAt: Map<Long, Int>,      // block id -> transformed offset of its label
    val pendingAt: Map<Long, IntRange>, // block id -> transformed range
) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        var shift = 0
        for (i in ins) {
            // An insert of 3 at source 5 maps 5 to 8 only when cursorAfter; otherwise 5 stays 5.
            if (i.orig < offset || (i.orig == offset && i.cursorAfter)) shift += i.len
        }
        return (offset + shift).coerceIn(0, transformed.length)
    }

    override fun transformedToOriginal(offset: Int): Int {
        var shift = 0
        for (i in ins) {
            if (offset < i.tStart) return (offset - shift).coerceIn(0, source.length)
            // Any offset inside inserted text maps back to the insertion's source position.
            if (offset < i.tStart + i.len) return i.orig.coerceIn(0, source.length)
            shift += i.len
        }
        return (offset - shift).coerceIn(0, source.length)
    }

    /** Map a model/source offset to the transformed (display) offset. */
    fun toT(offset: Int): Int = originalToTransformed(offset)

    /**
     * True when [layout] was measured for this projection of [text]: the text
     * equals the source and the laid-out length equals the transformed length.
     */
    fun matches(layout: TextLayoutResult, text: String): Boolean =
        text == source && layout.layoutInput.text.length == transformed.length
}
