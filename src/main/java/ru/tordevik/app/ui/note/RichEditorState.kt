package ru.tordevik.app.ui.note

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import ru.tordevik.app.data.LineType
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.RichText

/** Editor state: the rich document model and the text field value derived from it. */
class RichEditorState(rich: RichText) {
    constructor(body: String) : this(NoteFormat.parse(body))

    /** The rich document. All edits mutate it; everything else derives from it. */
    val model = EditorModel(rich)

    /** The derived flat text + selection shown in the field. */
    var value by mutableStateOf(TextFieldValue(model.text))
        private set

    var version by mutableIntStateOf(0)
        private set
    var userEdits by mutableIntStateOf(0)
        private set

    var layout: TextLayoutResult? by mutableStateOf(null)
    var focused: Boolean by mutableStateOf(false)
    internal var projection: Projection? = null
    var lastTap: Offset? = null
    /** URLs newly reported by the model's edits. */
    val pendingLinks = mutableStateListOf<String>()

    fun body(): String = NoteFormat.serialize(model.toStored())
    /**
     * An empty field still counts as non-empty when its first line has a non-TEXT type.
     */
    fun isEmpty(): Boolean = value.text.isEmpty() && model.lines.firstOrNull()?.type == LineType.TEXT

    // Reads version and selection so callers observe changes to either.
    val currentType: LineType get() { version; value.selection; return model.currentType() }
    val hasSelection: Boolean get() = !value.selection.collapsed

    /** The text field's value handler — delegates all editing to the model. */
    fun onValueChange(new: TextFieldValue) {
        // False for selection-only changes such as taps and drags.
        val textChanged = new.text != model.text
        // A tap that left the text unchanged and put the caret right after a
        // newline, while the tap itself was above the bottom of the line holding
        // that newline: move the caret back before the newline.
        val tap = lastTap
        val fixed = if (!textChanged && tap != null && new.selection.collapsed) {
            // Cleared on the first collapsed, text-unchanged update, so one tap corrects at most
            // one caret.
            lastTap = null
            val pos = new.selection.start
            val l = layout
            val p = projection
            // Skipped when the layout was measured for other text, since its offsets would map
            // wrongly.
            if (pos > 0 && new.text[pos - 1] == '\n' && l != null && p != null && p.matches(l, new.text)) {
                // The layout uses transformed offsets, so the source position is mapped first.
                val lineUnder = l.getLineForOffset(p.toT(pos - 1))
                // With a tap at y 10 and the newline's line bottom at 20, the caret moves to pos -
                // 1.
                if (tap.y < l.getLineBottom(lineUnder)) new.copy(selection = TextRange(pos - 1)) else new
            } else {
                new
            }
        } else {
            new
        }
        // onEdit returns true when the model rewrote the edit.
        val fixedUp = model.onEdit(fixed.text, fixed.selection.start, fixed.selection.end)
        // When the model rewrote the edit, re-derive the field from the model.
        value = if (fixedUp) TextFieldValue(model.text, TextRange(model.selStart, model.selEnd)) else fixed
        // Plain caret moves leave version unchanged.
        if (textChanged || fixedUp) version++
        // Counts real user edits only (not reload/refresh).
        if (textChanged) userEdits++
        if (model.newLinks.isNotEmpty()) {
            pendingLinks.addAll(model.newLinks)
            // Cleared after copying so the same URLs are not reported again.
            model.newLinks.clear()
        }
    }

    /** Load (or reload) a body. */
    fun reload(body: String) {
        model.replaceAll(NoteFormat.parse(body))
        refresh()
    }

    /** Re-derive the displayed text from the model, keeping the selection. */
    fun refresh() {
        // Clamped because the model selection may exceed the text after a reload shortens it.
        value = TextFieldValue(model.text, TextRange(model.selStart.coerceAtMost(model.text.length), model.selEnd.coerceAtMost(model.text.length)))
        version++
    }

    /** Re-sync after a structural edit (toggle/delete). */
    private fun commit() {
        refresh()
    }

    // ── toolbar/keyboard ops delegate to the model, then commit ──────────────

    fun applyType(type: LineType) { model.applyType(type); commit() }
    fun toggleBold() { if (model.toggleBold()) commit() }
    fun toggleCheck(line: Int) { model.toggleCheck(line); commit() }
    fun deleteLine(line: Int) { model.deleteLine(line); commit() }
    /**
     * Only version changes; the text and selection stay as they are.
     */
    fun setLinkTitle(url: String, title: String) { if (model.setLinkTitle(url, title)) version++ }

    fun backspaceAtFirstLine(): Boolean {
        val handled = model.backspaceAtFirstLine()
        if (handled) commit()
        return handled
    }

    fun selectedText(): String = model.selectedText()

    fun deleteSelection() {
        val a = model.selMin; val b = model.selMax
        if (a == b) return
        // Routed through onValueChange so the deletion counts as a user edit and updates the
        // model.
        onValueChange(TextFieldValue(model.text.removeRange(a, b).toString(), TextRange(a)))
    }

    /** Place the caret at the very end of the note. */
    fun moveCursorToEnd() {
        val end = model.text.length
        // Model and field selection are set together so they agree; version is not bumped.
        model.selStart = end; model.selEnd = end
        value = value.copy(selection = TextRange(end))
    }
}
