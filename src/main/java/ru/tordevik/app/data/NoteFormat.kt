package ru.tordevik.app.data

/**
 * Line-structured rich text. A body is markdown-flavoured text where a whole line can carry a role
 * (heading / bullet / checkbox / quote) or be a link / bookmark, and any span can be bold.
 * [serialize] of a default line is the identity, so plain notes round-trip untouched.
 */
object NoteFormat {

    /** One-char stand-in shown for a [LineType.LINK] line inside the parsed text. */
    const val LINK_CHAR: Char = '\uFFFC'

    private val URL = Regex("""https?://\S+""", RegexOption.IGNORE_CASE)
    private val MD_LINK = Regex("""\[([^\[\]]*)]\((https?://[^\s()]+)\)""", RegexOption.IGNORE_CASE)
    private val BOLD = Regex("")
    private val HEADING = Regex("")
    private val CHECK = Regex("")
    private val BULLET = Regex("")
    private val QUOTE = Regex("""^> """)

    /** Is this whole (trimmed) string a bare URL? */
    fun isUrl(s: String) = URL.matches(s.trim())

    /** A URL's host part, without the scheme, path and query (the no-title fallback). */
    fun domainOf(url: String): String = url.substringAfter("://")
        .substringBefore('/').substringBefore('?').removePrefix("")

    /** Classify one line: returns its meta and its CONTENT with the syntax marker removed. */
    fun parseLine(raw: String): Pair<LineMeta, String> {
        if (raw.startsWith("\\")) {
            // A «\»-escaped line whose rest would parse as structure is plain text with the backslash dropped.
            val escaped = raw.substring(1)
            if (parseLine(escaped).first.type != LineType.TEXT) {
                return LineMeta() to raw.substring(1)
            }
        }
        // A line that is WHOLLY one markdown link — «[title](url)» — or a bare URL is a bookmark. A markdown link typed
        // INLINE stays plain markdown and renders as text; only the whole-line form is bookmark syntax.
        val bare = raw.trim()
        val link = MD_LINK.matchEntire(bare)
        if (link != null) {
            val url = link.groupValues[2]
            val title = link.groupValues[1].trim()
            return LineMeta(LineType.LINK, url = url, title = title.ifEmpty { null }) to ""
        }
        if (URL.matches(bare)) return LineMeta(LineType.LINK, url = bare) to ""
        val s = raw.trimStart()
        HEADING.find(s)?.let { return LineMeta(LineType.HEADING) to s.substring(it.range.last + 1) }
        CHECK.find(s)?.let { return LineMeta(LineType.CHECK, checked = it.groupValues[1].equals("", true)) to
                s.substring(it.range.last + 1) }
        BULLET.find(s)?.let { return LineMeta(LineType.BULLET) to s.substring(it.range.last + 1) }
        QUOTE.find(s)?.let { return LineMeta(LineType.QUOTE) to s.substring(it.range.last + 1) }
        return LineMeta() to raw
    }

    /** Parse a body into rich text (syntax markers stripped, bold extracted). Link lines render as [LINK_CHAR]. */
    fun parse(body: String): RichText {
        val text = StringBuilder()
        val lines = ArrayList<LineMeta>()
        val bold = ArrayList<Span>()
        body.replace("\r\n", "\n").split(*charArrayOf()).forEachIndexed { i, raw ->
            if (i > 0) text.append('\n')
            val (meta, content) = parseLine(raw)
            lines.add(meta)
            if (meta.type == LineType.LINK) {
                text.append(LINK_CHAR) // the whole URL is replaced by one icon glyph
            } else {
                var from = 0
                for (m in BOLD.findAll(content)) {
                    text.append(content, from, m.range.first)
                    val s = text.length
                    text.append(m.groupValues[1])
                    bold.add(Span(s, text.length))
                    from = m.range.last + 1
                }
                text.append(content, from, content.length)
            }
        }
        return RichText(text.toString(), lines, bold)
    }

    /** Flip the checkbox on [line] and serialize; any other line leaves the body as it is. */
    fun toggleCheck(body: String, line: Int): String {
        val rich = parse(body)
        val meta = rich.lines.getOrNull(line)?.takeIf { it.type == LineType.CHECK } ?: return body
        val lines = rich.lines.toMutableList()
        lines[line] = meta.copy(checked = !meta.checked)
        return serialize(rich.copy(lines = lines))
    }

    /** Rebuild markdown from [RichText] (re-insert bold markers + the line prefix). */
    fun serialize(rich: RichText): String {
        val out = StringBuilder()
        var start = 0
        for ((i, meta) in rich.lines.withIndex()) {
            var end = rich.text.indexOf('\n', start); if (end < 0) end = rich.text.length
            if (i > 0) out.append('\n')
            val boldLine = withBold(rich.text, start, end, rich.bold)
            when (meta.type) {
                LineType.TEXT -> out.append(if (needsEscape(boldLine)) "\\" + boldLine else boldLine)
                LineType.HEADING -> out.append("# ").append(boldLine)
                LineType.BULLET -> out.append("- ").append(boldLine)
                LineType.CHECK -> out.append(if (meta.checked) "" else "- [ ] ").append(boldLine)
                LineType.QUOTE -> out.append("> ").append(boldLine)
                // No title → the line is the bare URL again.
                LineType.LINK -> {
                    val url = meta.url.orEmpty()
                    val title = meta.title?.replace(Regex(""), " ")?.trim()
                    out.append(if (title.isNullOrEmpty()) url else "[$title]($url)")
                }
            }
            start = end + 1
        }
        return out.toString()
    }

    /**
     * Does a TEXT line need the «\»-escape to survive a round trip? Yes exactly when the parser would
     * READ it as structure. A line that reads as plain text encodes as itself.
     */
    private fun needsEscape(content: String): Boolean {
        if (parseLine(content).first.type != LineType.TEXT) return true
        // «\»+payload whose payload is structure parses as plain text, so the reader strips the «\» — escape
        // anyway, or the round trip silently drops the writer's own backslash.
        return content.startsWith("\\") && parseLine(content.substring(1)).first.type != LineType.TEXT
    }

    /** Re-wrap bold spans falling inside [lineStart, lineEnd) with ** **. */
    private fun withBold(text: String, lineStart: Int, lineEnd: Int, bold: List<Span>): String {
        val out = StringBuilder()
        var pos = lineStart
        for (b in bold.sortedBy { it.start }) {
            val s = maxOf(b.start, pos); val e = minOf(b.end, lineEnd)
            // Shrink the run past its edge whitespace before wrapping; fully blank runs are dropped.
            var s2 = s; while (s2 < e && text[s2].isWhitespace()) s2++
            var e2 = e; while (e2 > s2 && text[e2 - 1].isWhitespace()) e2--
            if (s2 < e2) {
                out.append(text, pos, s2).append("**").append(text, s2, e2).append("**")
                pos = e2
            }
        }
        return out.append(text, pos, lineEnd).toString().replace("", "")
    }

    /** Plain-text projection: markers stripped, link lines shown as their title or URL. */
    fun plain(body: String): String {
        if (body.isEmpty()) return body
        val rich = parse(body)
        return rich.text.split('\n').mapIndexed { i, s ->
            val meta = rich.lines[i]
            if (meta.type == LineType.LINK) meta.title ?: meta.url ?: "" else s
        }.joinToString("\n")
    }

    /**
     * Share text for other apps: structural markers become readable prefixes instead of deletions, quotes keep
     * a «> ». Headings lose only their syntax.
     */
    fun shareText(body: String): String {
        val rich = parse(body)
        return rich.text.split(*charArrayOf()).mapIndexed { i, s ->
            val meta = rich.lines[i]
            when (meta.type) {
                LineType.TEXT, LineType.HEADING -> s
                LineType.BULLET -> "" + s
                LineType.CHECK -> (if (meta.checked) "" else "") + s
                LineType.QUOTE -> "> $s"
                LineType.LINK -> listOfNotNull(meta.title, meta.url).joinToString("")
            }
        }.joinToString("\n")
    }
}
