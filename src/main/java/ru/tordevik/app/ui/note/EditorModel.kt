package ru.tordevik.app.ui.note

import ru.tordevik.app.data.LineMeta
import ru.tordevik.app.data.LineType
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.RichText
import ru.tordevik.app.data.Span

/** Копия этих метаданных, в которую перенесены `fragment` и `suggested` из [src]. */
fun LineMeta.tagged(src: LineMeta): LineMeta = copy(fragment = src.fragment, suggested = src.suggested)

// Копии списка с заменой/вставкой/удалением элемента по индексу.
internal fun <T> List<T>.replaced(i: Int, v: T) = toMutableList().also { it[i] = v }

/**
 * Index may equal size to append; replaced and removedAt throw outside 0 until size. The receiver
 * list is never modified.
 */
internal fun <T> List<T>.inserted(i: Int, v: T) = toMutableList().also { it.add(i, v) }

internal fun <T> List<T>.removedAt(i: Int) = toMutableList().also { it.removeAt(i) }

/**
 * Editor state: one plain `text` string plus a [LineMeta] per line (the
 * stored shape, see [ru.tordevik.app.data.RichText]), with bold kept as spans
 * that every edit shifts.
 *
 * [onEdit] diffs the new text against the old one by common prefix and
 * suffix, so line tags are carried across splits and merges.
 *
 * Invariant: `lines.size == countNewlines(text) + 1`.
 */
class EditorModel(rich: RichText) {
    var text = rich.text
        private set
    var lines: List<LineMeta> = rich.lines
        private set
    var bold: List<Span> = rich.bold
        private set
    var selStart = 0
    var selEnd = 0
    /** Line and prefix of the last quick-style conversion, put back by a
     * backspace right after it. */
    private var lastAuto: Pair<Int, String>? = null
    /** URLs turned into links by the last [onEdit]. */
    val newLinks = mutableListOf<String>()
    /** Caret anchors by id, shifted by every edit. */
    val anchors = mutableMapOf<Long, Int>()
    /** Fragment ids whose content an edit changed. */
    val touched = mutableSetOf<Long>()

    fun replaceAll(rich: RichText) {
        text = rich.text
        lines = rich.lines
        bold = rich.bold
        selStart = 0
        selEnd = 0
        lastAuto = null
    }

    val selMin get() = minOf(selStart, selEnd)
    val selMax get() = maxOf(selStart, selEnd)

    /** The current text, line metas and bold spans. */
    fun toRich(): RichText = RichText(text, lines, bold)

    // --- line math ---

    fun lineAt(offset: Int): Int = text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }

    fun lineStart(line: Int): Int {
        if (line == 0) return 0
        var seen = 0
        for (i in text.indices) if (text[i] == '\n' && ++seen == line) return i + 1
        // A line number past the last line gives text.length.
        return text.length
    }

    fun lineEnd(line: Int): Int {
        val s = lineStart(line)
        val e = text.indexOf('\n', s)
        return if (e < 0) text.length else e
    }

    fun lineText(line: Int): String = text.substring(lineStart(line), lineEnd(line))

    fun currentType(): LineType = lines.getOrNull(lineAt(selMin))?.type ?: LineType.TEXT

    // --- the diff ---

    /** Applies [transform] to the metas of the lines in [range]. */
    fun retag(range: IntRange, transform: (LineMeta) -> LineMeta) {
        lines = lines.mapIndexed { i, m -> if (i in range) transform(m) else m }
    }

    /** Runs [block] and adds to [touched] every fragment whose (type, text)
     * per line changed. */
    private fun <T> tracking(block: () -> T): T {
        val before = signatures()
        val result = block()
        // With no fragment lines before the block there is nothing to compare; fragments that only
        // appear afterwards are never added.
        if (before.isNotEmpty()) {
            val after = signatures()
            for ((id, sig) in before) if (after[id] != sig) touched += id
        }
        return result
    }

    private fun signatures(): Map<Long, List<Pair<LineType, String>>> {
        if (lines.none { it.fragment != null }) return emptyMap()
        val out = mutableMapOf<Long, MutableList<Pair<LineType, String>>>()
        lines.forEachIndexed { i, m ->
            val f = m.fragment
            // Suggested lines are left out, so edits to them never mark a fragment touched.
            if (f != null && !m.suggested) out.getOrPut(f) { mutableListOf() } += m.type to lineText(i)
        }
        return out
    }

    /** Returns true when anything structural happened. */
    fun onEdit(nt: String, ns: Int, ne: Int): Boolean = tracking { edit(nt, ns, ne) }

    private fun edit(nt: String, ns: Int, ne: Int): Boolean {
        // A selection-only change keeps lastAuto; any text change clears it below, so the prefix
        // restore applies only to the next text edit.
        if (nt == text) { selStart = ns; selEnd = ne; return false }
        newLinks.clear()
        val pending = lastAuto
        lastAuto = null

        var i = 0
        val limit = minOf(text.length, nt.length)
        while (i < limit && text[i] == nt[i]) i++
        val p = minOf(i, selMin) // never eat a supplied selection
        var j = 0
        // The suffix may not reach back past p in either string or into the old selection, so
        // prefix and suffix never overlap. Example: typing "a" at offset 1 of "aa" gives a common
        // prefix of 2, p is cut to the caret at 1, j becomes 1, and the edit reads as "a" inserted
        // at 1.
        val cap = maxOf(0, minOf(text.length - maxOf(p, selMax), nt.length - p))
        while (j < cap && text[text.length - 1 - j] == nt[nt.length - 1 - j]) j++
        val removed = text.substring(p, text.length - j)
        val inserted = nt.substring(p, nt.length - j)
        // lineNo and all line math up to the assignment of text use the old text and old offsets.
        val lineNo = lineAt(p)

        // Backspace at the start of a line (the caret sat right after the
        // removed newline).
        if (inserted.isEmpty() && removed == "\n" && selStart == selEnd &&
            selMin == p + 1 && backspaceAtLineStart(lineNo + 1, pending)
        ) return true
        // Enter on an empty list line ends the list; enter right after a
        // bare URL turns its line into a link line.
        if (removed.isEmpty() && inserted == "\n") {
            // These branches return before text is set to nt, so the typed newline is discarded
            // and the result is built only from splices on the old text.
            val m = lines[lineNo]
            val lt = lineText(lineNo)
            if (m.type in LIST_TYPES && lt.isEmpty()) {
                lines = lines.replaced(lineNo, LineMeta().tagged(m)); selStart = p; selEnd = p
                return true
            }
            if (m.type == LineType.TEXT && p == lineEnd(lineNo) && NoteFormat.isUrl(lt)) {
                val url = lt.trim()
                val after = inheritedAfter(lineNo)
                // The URL line becomes a single object char, followed by a newline and a fresh
                // line; the caret lands at the start of that new line, two chars past the line
                // start.
                splice(lineStart(lineNo), p, "\uFFFC")
                lines = lines.replaced(lineNo, LineMeta(LineType.LINK, url = url).tagged(m))
                splice(lineStart(lineNo) + 1, lineStart(lineNo) + 1, "\n")
                lines = lines.inserted(lineNo + 1, after)
                newLinks += url
                selStart = lineStart(lineNo) + 2; selEnd = selStart
                return true
            }
        }

        val nRem = removed.count { it == '\n' }
        val nIns = inserted.count { it == '\n' }
        val oldMeta = lines[lineNo]
        // When a removal starts at a line start and crosses nRem newlines, the merged line holds
        // the rest of line lineNo + nRem, so it keeps that line's meta.
        val splitStart = nRem > 0 && p == lineStart(lineNo)
        val newLines = lines.subList(0, lineNo).toMutableList()
        // A removal starting at a line start keeps the meta of the line it
        // ends in.
        var carry = oldMeta
        if (splitStart) carry = lines[lineNo + nRem]
        newLines.add(carry)
        // A pure enter continues the list type of the line it splits.
        val pureEnter = inserted == "\n" && removed.isEmpty()
        if (nIns > 0) {
            // Enter at the start of a non-empty line: the new empty line above gets the
            // continuation meta, tagged like the text only when the line above shares its
            // fragment, and oldMeta moves down with its text.
            val caretMid = p == lineStart(lineNo) && lineText(lineNo).isNotEmpty()
            if (pureEnter && caretMid) {
                val above = lines.getOrElse(lineNo - 1) { LineMeta() }
                newLines[newLines.lastIndex] = continuation(oldMeta).tagged(if (sameTag(above, oldMeta)) oldMeta else LineMeta())
                newLines.add(oldMeta)
            } else {
                // If the edit ends before the end of the last touched line, the new lines are
                // tagged from that line; otherwise from oldMeta, but only when the following line
                // continues the same fragment.
                val tail = if (p + removed.length < lineEnd(lineNo + nRem)) lines[lineNo + nRem]
                           else if (sameTag(inheritedAfter(lineNo + nRem), oldMeta)) oldMeta else LineMeta()
                repeat(nIns) {
                    // every new line takes the fragment tag of the text after the edit
                    val child = if (pureEnter) continuation(oldMeta) else LineMeta()
                    newLines.add(child.tagged(tail))
                }
            }
        }
        // minOf keeps the start index within lines.size.
        newLines.addAll(lines.subList(minOf(lineNo + nRem + 1, lines.size), lines.size))

        text = nt
        lines = newLines
        // Spans shift with the same p and lengths as the text; a span wholly inside the removed
        // text is dropped.
        bold = bold.mapNotNull { shiftSpan(it, p, removed.length, inserted.length) }
        shiftAnchors(p, removed.length, inserted.length)
        selStart = ns; selEnd = ne

        var restructured = false
        // Single typed chars and a plain enter never trigger link conversion.
        if (inserted.length > 1 && !pureEnter) restructured = linkifyPaste(p, inserted)
        // A space after a line-start prefix sets the line type; a closing
        // ** bolds the text between the pairs.
        if (removed.isEmpty() && inserted == " ") restructured = quickStyle(p) || restructured
        if (removed.isEmpty() && inserted == "*") restructured = quickBold(p) || restructured
        // normalize comes before ||, so it always runs and restores the line-count invariant.
        return normalize() || restructured
    }

    /** Backspace at offset 0: a tagged first line becomes plain text. */
    fun backspaceAtFirstLine() = tracking {
        if (selStart != 0 || selEnd != 0 || lines.isEmpty() ||
            lines[0].type == LineType.TEXT || lines[0].type == LineType.LINK) false
        else { lines = lines.replaced(0, LineMeta().tagged(lines[0])); true }
    }

    /**
     * Backspace at the start of line [l]. Returns true when handled: the
     * caret steps back over a link line, a link line above is removed, or a
     * tagged line loses its tag (putting back an auto-stripped prefix).
     * Plain text lines are left to merge normally.
     */
    private fun backspaceAtLineStart(l: Int, auto: Pair<Int, String>?): Boolean {
        val m = lines.getOrNull(l) ?: return false
        val lStart = lineStart(l)
        // A link line holds only its object char; backspace at its start just moves the caret to
        // the end of the line above and leaves the text as it is.
        if (m.type == LineType.LINK) { selStart = lStart - 1; selEnd = selStart; return true }
        // Backspace below a link line removes that link line, object char and newline, instead of
        // merging into it.
        if (lines[l - 1].type == LineType.LINK) {
            splice(lineStart(l - 1), lStart, "") // eat the object char
            lines = lines.removedAt(l - 1)
            return true
        }
        if (m.type == LineType.TEXT) return false
        if (auto != null && auto.first == l) // a quick-style strip: put the prefix back
            { splice(lStart, lStart, auto.second); selStart = lStart + auto.second.length; selEnd = selStart }
        lines = lines.replaced(l, LineMeta().tagged(m))
        return true
    }

    // --- quick styles and linkification ---

    private fun quickStyle(p: Int): Boolean {
        val l = lineAt(p)
        if (lines[l].type != LineType.TEXT) return false
        // The prefix runs from the line start through the typed space and must equal a QUICK key
        // exactly, e.g. "- " typed at the very start of the line.
        val prefix = text.substring(lineStart(l), p + 1)
        val type = QUICK[prefix] ?: return false
        splice(lineStart(l), p + 1, "")
        lines = lines.replaced(l, LineMeta(type).tagged(lines[l]))
        lastAuto = l to prefix
        return true
    }

    private fun quickBold(p: Int): Boolean {
        if (p < 1 || text[p - 1] != '*') return false
        val ls = lineStart(lineAt(p))
        // Searching from p - 3 keeps the opening pair from overlapping the typed closing pair.
        // Example: "**ab**" with the last * at 5 finds the opening at 0 and inner "ab"; after both
        // splices the text is "ab", bold covers [0, 2) and the caret is at 2.
        val open = text.lastIndexOf("**", p - 3)
        if (open < ls) return false
        val inner = text.substring(open + 2, p - 1)
        if (inner.isBlank() || inner.first().isWhitespace() || inner.last().isWhitespace() || '*' in inner) return false
        // The closing pair goes first so the offset of the opening pair stays valid.
        splice(p - 1, p + 1, "") // the typed **
        splice(open, open + 2, "") // the opening **
        addBold(open, p - 3)
        selStart = p - 3; selEnd = selStart
        return true
    }

    private fun linkifyPaste(p: Int, inserted: String): Boolean {
        val first = lineAt(p)
        var converted = false
        // Lines are counted in the new text, covering every line the pasted text touches.
        for (l in first..lineAt(p + inserted.length)) {
            // link lines are already converted
            if (lines[l].type == LineType.LINK) continue
            val t = lineText(l)
            if (NoteFormat.isUrl(t)) {
                val url = t.trim()
                splice(lineStart(l), lineStart(l) + t.length, "\uFFFC")
                lines = lines.replaced(l, LineMeta(LineType.LINK, url = url).tagged(lines[l]))
                newLinks += url
                converted = true
            }
        }
        if (converted) {
            // Move the caret off a link line, adding a plain line after it
            // when it is the last one.
            val eL = lineAt(selMax)
            if (lines[eL].type == LineType.LINK) {
                if (eL == lines.lastIndex) { splice(text.length, text.length, "\n"); lines = lines + LineMeta() }
                selEnd = lineStart(eL + 1); selStart = selEnd
            }
            return true
        }
        // A one-line URL pasted amid other text is cut out and put on a new link line right below
        // the current line.
        if (!inserted.contains('\n') && NoteFormat.isUrl(inserted)) {
            val url = inserted.trim()
            splice(p, p + inserted.length, "")
            splice(lineEnd(first), lineEnd(first), "\n\uFFFC") // the URL moves to its own link line below
            lines = lines.inserted(first + 1, LineMeta(LineType.LINK, url = url).tagged(lines[first]))
            newLinks += url
            selStart = p; selEnd = p
            return true
        }
        return false
    }

    // --- normalization: link-line cleanliness and line count ---

    private fun normalize(): Boolean {
        var restructured = false
        var i = 0
        while (i < lines.size) {
            val s = lineStart(i)
            val t = lineText(i)
            if (lines[i].type == LineType.LINK) {
                val at = t.indexOf('\uFFFC')
                when {
                    at < 0 -> { lines = lines.replaced(i, LineMeta().tagged(lines[i])); restructured = true }
                    t.length > 1 -> {
                        // The text after the object char is split off first, so s + at still
                        // points at it for the split before.
                        if (at + 1 < t.length) { splice(s + at + 1, s + at + 1, "\n"); lines = lines.inserted(i + 1, LineMeta().tagged(lines[i])) }
                        if (at > 0) { splice(s + at, s + at, "\n"); lines = lines.inserted(i, LineMeta().tagged(lines[i])) }
                        restructured = true
                    }
                    else -> { i++; continue } // clean object-only line
                }
                // Without i++ the line at i is checked again; after a split before the object char
                // it is now the plain text part.
                continue
            }
            val at = t.indexOf('\uFFFC') // an object char outside a link line is dropped
            // One object char is removed per pass and the same line is rechecked.
            if (at >= 0) { splice(s + at, s + at + 1, ""); restructured = true; continue }
            i++
        }
        // Trimming or padding lines restores lines.size == newline count + 1.
        val expected = text.count { it == '\n' } + 1
        if (lines.size != expected) {
            lines = if (lines.size > expected) lines.take(expected)
                    else lines + List(expected - lines.size) { LineMeta() }
        }
        return restructured
    }

    // --- toolbar actions ---

    /** Sets [type] on the selected non-link lines, or plain text when they
     * all have it already. */
    fun applyType(type: LineType) = tracking {
        val tagged = (lineAt(selMin)..lineAt(selMax))
            .filter { lines[it].type != LineType.LINK }
        if (tagged.isEmpty()) return@tracking
        // When every selected non-link line already has the type, the type is cleared instead.
        val uniform = tagged.all { lines[it].type == type }
        lines = lines.mapIndexed { i, m ->
            if (i in tagged) (if (uniform || type == LineType.TEXT) LineMeta() else LineMeta(type)).tagged(m) else m
        }
        lastAuto = null
    }

    fun toggleCheck(line: Int) {
        val m = lines.getOrNull(line)
        if (m != null && m.type == LineType.CHECK) lines = lines.replaced(line, m.copy(checked = !m.checked))
    }

    /** Bolds the selection, or unbolds it when it is all bold already. */
    fun toggleBold(): Boolean = tracking {
        val a = selMin
        val b = selMax
        if (a == b) false
        else {
            if (isBold(a, b)) removeBold(a, b) else addBold(a, b)
            true
        }
    }

    /** Whether bold spans cover all of [a, b). */
    fun isBold(a: Int, b: Int): Boolean {
        if (a >= b) return false
        var covered = a
        // Spans may overlap or touch; covered only advances while there is no gap. Example: [0, 3)
        // and [3, 6) together cover [1, 5).
        for (s in bold.sortedBy { it.start }) {
            if (s.end <= covered) continue
            if (s.start > covered) return false
            covered = s.end
            if (covered >= b) return true
        }
        return false
    }

    private fun removeBold(a: Int, b: Int) {
        // A span overlapping [a, b) keeps only its parts outside it, so one spanning the whole
        // range splits in two.
        bold = bold.flatMap { s ->
            if (s.end > a && s.start < b) listOfNotNull(
                if (a > s.start) Span(s.start, a) else null,
                if (s.end > b) Span(b, s.end) else null
            ) else listOf(s)
        }
    }

    fun deleteLine(line: Int) {
        tracking { deleteLineRaw(line) }
    }

    private fun deleteLineRaw(line: Int) {
        if (line < 0 || line >= lines.size) return
        val from = lineStart(line); val to = lineEnd(line)
        if (lines.size == 1) {
            splice(0, text.length, "")
            lines = listOf(LineMeta())
            return
        }
        if (line == lines.lastIndex) {
            // the last line: drop the newline before it
            splice(from - 1, to, "")
            lines = lines.removedAt(line)
            return
        }
        // Any other line takes its own trailing newline with it.
        splice(from, to + 1, "")
        lines = lines.removedAt(line)
    }

    /** Sets [title] on link lines for [url] that have none yet; returns
     * whether any line changed. */
    fun setLinkTitle(url: String, title: String): Boolean {
        var changed = false
        lines = lines.map { m ->
            if (m.type == LineType.LINK && m.url == url && m.title == null) { changed = true; m.copy(title = title) } else m
        }
        return changed
    }

    /** The selected text with each object char replaced by its link URL. */
    fun selectedText() = (selMin until selMax).map { i ->
        if (text[i] == '\uFFFC') lines[lineAt(i)].url.orEmpty() else text[i]
    }.joinToString("")

    // --- fragment edits ---

    /** Line range of fragment [id], or null when no line carries it. */
    fun fragmentLines(id: Long, includeSuggested: Boolean = false): IntRange? =
        lines.indexOfFirst { it.fragment == id && it.suggested == includeSuggested }
            .takeIf { it >= 0 }
            ?.let { first -> first..lines.indexOfLast { it.fragment == id && it.suggested == includeSuggested } }

    /** The line a block inserted at [offset] goes before: the offset's own
     * line when the offset is at its start, the next one otherwise. */
    fun insertionLine(offset: Int): Int {
        val o = offset.coerceIn(0, text.length)
        val l = lineAt(o)
        return if (o == lineStart(l)) l else l + 1
    }

    /** The offset a line boundary materializes at. */
    fun offsetOfLine(line: Int): Int =
        if (line in lines.indices) lineStart(line) else text.length

    /** Inserts [block] before [line], each of its lines tagged with [tag];
     * returns the range of the new lines. */
    fun insertLines(line: Int, block: RichText, tag: LineMeta): IntRange {
        val added = block.lines.map { it.tagged(tag) }
        // An empty, untagged document is replaced outright.
        if (text.isEmpty() && lines.size == 1 && lines[0].type == LineType.TEXT && lines[0].fragment == null) {
            text = block.text; lines = added; bold = block.bold
            selStart = text.length; selEnd = text.length
            return added.indices
        }
        // A trailing blank untagged line stays last: insert before it.
        val end = if (lines.last().type == LineType.TEXT && lineText(lines.lastIndex).isEmpty()
            && lines.last().fragment == null) lines.lastIndex else lines.size
        // A line outside 0..end inserts at end.
        val at = line.takeIf { it in 0..end } ?: end
        val keepCaret = selStart == selEnd
        if (at < lines.size) {
            val boundary = lineStart(at)
            // The block gets a trailing newline so the line at boundary still starts right after
            // it.
            splice(boundary, boundary, block.text + "\n")
            val shifted = block.bold.map { Span(it.start + boundary, it.end + boundary) }
            bold = bold + shifted
            lines = lines.subList(0, at) + added + lines.subList(at, lines.size)
            // splice leaves a caret at exactly the boundary before the inserted text; it is moved
            // after the block.
            if (keepCaret && selStart == boundary) { selStart = boundary + block.text.length + 1; selEnd = selStart }
        } else {
            val stamp = text.length
            splice(stamp, stamp, "\n" + block.text)
            // The spans shift one more for the newline put before the block.
            val shifted = block.bold.map { Span(it.start + stamp + 1, it.end + stamp + 1) }
            bold = bold + shifted
            lines = lines + added
        }
        return at until at + added.size
    }

    /** Replaces the lines of fragment [id] with [block], keeping the
     * fragment's tag. */
    fun replaceFragment(id: Long, block: RichText): IntRange? {
        // Only non-suggested lines are looked up. Every line between the first and last match is
        // replaced whatever its tag, and the new lines are tagged from the first line's meta.
        val range = fragmentLines(id) ?: return null
        val meta = lines[range.first]
        val from = lineStart(range.first); val to = lineEnd(range.last)
        splice(from, to, block.text)
        // splice already clipped or dropped the old spans in the replaced range; the block's spans
        // are rebased to from.
        bold = bold + block.bold.map { Span(it.start + from, it.end + from) }
        lines = lines.subList(0, range.first) + block.lines.map { it.tagged(meta) } +
            lines.subList(range.last + 1, lines.size)
        return range.first until range.first + block.lines.size
    }

    /** Removes whole lines with their text. */
    fun removeLines(range: IntRange) {
        if (range.isEmpty()) return
        // Removing every line leaves one empty plain line.
        if (range.first == 0 && range.last == lines.lastIndex) {
            splice(0, text.length, "")
            lines = listOf(LineMeta())
            return
        }
        val from = lineStart(range.first); val to = lineEnd(range.last)
        if (range.last == lines.lastIndex) {
            // the last lines: drop the newline before them
            splice(from - 1, to, "")
            lines = lines.subList(0, range.first)
        } else {
            splice(from, to + 1, "")
            lines = lines.subList(0, range.first) + lines.subList(range.last + 1, lines.size)
        }
    }

    /** The lines in [range] serialized as markdown with their tags and bold. */
    fun markdown(range: IntRange): String {
        val from = lineStart(range.first); val to = lineEnd(range.last)
        // Spans are clipped to the range and rebased so they index the substring.
        val sub = bold.mapNotNull { s ->
            val a = maxOf(s.start, from); val b = minOf(s.end, to)
            if (b > a) Span(a - from, b - from) else null
        }
        return NoteFormat.serialize(RichText(
            text.substring(from, to), lines.subList(range.first, range.last + 1), sub))
    }

    /** The stored shape this document saves as: suggested lines are left
     * out, all other lines keep their tags. */
    fun toStored(): RichText {
        if (lines.none { it.suggested }) return toRich()
        val sb = StringBuilder(); val out = mutableListOf<LineMeta>(); val spans = mutableListOf<Span>()
        lines.forEachIndexed { i, m ->
            if (m.suggested) return@forEachIndexed
            val a = lineStart(i); val b = lineEnd(i)
            if (out.isNotEmpty()) sb.append('\n')
            // shift maps an offset in line i to the new buffer. Spans are clipped per line, so a
            // bold span crossing a newline or a suggested line comes out in pieces.
            val shift = sb.length - a
            sb.append(text, a, b)
            out += m
            for (s in bold) {
                val x = maxOf(s.start, a); val y = minOf(s.end, b)
                if (y > x) spans += Span(x + shift, y + shift)
            }
        }
        return RichText(sb.toString(), out, spans)
    }

    // --- undo history ---

    class Snapshot(
        internal val text: String,
        internal val lines: List<LineMeta>,
        internal val bold: List<Span>,
        internal val anchors: Map<Long, Int>
    )

    /**
     * The anchors are copied so later shifts leave the snapshot unchanged.
     */
    fun snapshot() = Snapshot(text, lines, bold, anchors.toMap())

    fun restore(s: Snapshot) {
        text = s.text; lines = s.lines; bold = s.bold
        anchors.clear(); anchors += s.anchors
        /**
         * The selection is not part of a snapshot; it is only clamped to the restored text.
         */
        selStart = selStart.coerceAtMost(text.length)
        selEnd = selEnd.coerceAtMost(text.length)
    }

    // --- helpers ---

    private fun shiftAnchors(p: Int, removedLen: Int, insertedLen: Int) {
        if (anchors.isEmpty()) return
        for (id in anchors.keys.toList()) {
            val pos = anchors.getValue(id)
            anchors[id] = when {
                // An anchor at p stays before inserted text; one inside the removed text collapses
                // to p.
                pos <= p -> pos
                pos >= p + removedLen -> pos - removedLen + insertedLen
                else -> p
            }
        }
    }

    private fun splice(a: Int, b: Int, ins: String) {
        text = text.substring(0, a) + ins + text.substring(b)
        bold = bold.mapNotNull { shiftSpan(it, a, b - a, ins.length) }
        shiftAnchors(a, b - a, ins.length)
        selStart = spliceMap(a, b, ins, selStart)
        selEnd = spliceMap(a, b, ins, selEnd)
    }

    private fun spliceMap(a: Int, b: Int, ins: String, pos: Int) = when {
        // A position at a stays before the insertion; one inside [a, b) moves to the end of the
        // insertion.
        pos <= a -> pos
        pos >= b -> pos - (b - a) + ins.length
        else -> a + ins.length
    }

    /**
     * Text inserted at either edge of a span stays outside it, since a start at p moves past the
     * insertion while an end at p stays. Example: with span [2, 5), one char inserted at 5 leaves
     * [2, 5), at 2 gives [3, 6), at 3 gives [2, 6).
     */
    private fun shiftSpanMapStart(p: Int, removedLen: Int, insertedLen: Int, pos: Int) = when {
        pos < p -> pos
        pos >= p + removedLen -> pos - removedLen + insertedLen
        else -> p + insertedLen // a start inside the removed text moves past the insertion
    }

    private fun shiftSpanMapEnd(p: Int, removedLen: Int, insertedLen: Int, pos: Int) = when {
        pos <= p -> pos
        pos >= p + removedLen -> pos - removedLen + insertedLen
        else -> p
    }

    private fun shiftSpan(span: Span, p: Int, removedLen: Int, insertedLen: Int): Span? {
        val s = shiftSpanMapStart(p, removedLen, insertedLen, span.start)
        val e = shiftSpanMapEnd(p, removedLen, insertedLen, span.end)
        // A span emptied by the removal is dropped.
        return if (e > s) Span(s, e) else null
    }

    private fun addBold(from: Int, to: Int) {
        val sorted = (bold + Span(from, to)).sortedBy { it.start }
        val merged = mutableListOf<Span>()
        for (s in sorted) {
            val top = merged.lastOrNull()
            // Touching spans merge too: [0, 2) plus [2, 4) gives [0, 4).
            if (top != null && s.start <= top.end) merged[merged.lastIndex] = Span(top.start, maxOf(top.end, s.end))
            else merged += s
        }
        bold = merged
    }

    /** The meta a new line continuing [m] starts with: bullets and quotes
     * keep their type, checks start unchecked, everything else is plain. */
    private fun continuation(m: LineMeta): LineMeta = when (m.type) {
        LineType.BULLET, LineType.QUOTE -> LineMeta(m.type)
        LineType.CHECK -> LineMeta(LineType.CHECK)
        else -> LineMeta()
    }

    /** Plain meta for a line opened after [l], tagged like the next line
     * when that one shares [l]'s fragment. */
    private fun inheritedAfter(l: Int): LineMeta {
        val next = lines.getOrNull(l + 1) ?: return LineMeta()
        return if (sameTag(next, lines[l])) LineMeta().tagged(next) else LineMeta()
    }

    /**
     * Lines without a fragment never share a tag, even with each other.
     */
    private fun sameTag(a: LineMeta, b: LineMeta) =
        a.fragment != null && a.fragment == b.fragment && a.suggested == b.suggested

    private companion object {
        val LIST_TYPES = setOf(LineType.BULLET, LineType.CHECK, LineType.QUOTE)
        val QUICK = mapOf(
            "# " to LineType.HEADING,
            "- " to LineType.BULLET,
            "* " to LineType.BULLET,
            "[] " to LineType.CHECK,
            "[ ] " to LineType.CHECK,
            "> " to LineType.QUOTE
        )
    }
}
