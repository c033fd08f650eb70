package ru.tordevik.app.data

/**
 * Offline text shaping for dictated fragments: formatting a transcript into a
 * note block, splitting it into points, filling a heading of an open note and
 * telling whether a result was rewritten.
 */
object VoiceText {

    private val FILLERS = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    private val LEAD_FILLERS = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    private val DOUBT = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    private val MODAL = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    private val GET = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    // Group 1 is the topic.
    private val TOPIC = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    private val CONNECTORS = Regex("", RegexOption.IGNORE_CASE)

    private val NUMBERS = mapOf(
        "" to 1, "" to 2, "" to 2, "" to 3, "" to 4, "" to 5,
        "" to 6, "" to 7, "" to 8, "" to 9, "" to 10, "" to 20, "" to 30,
        "" to 40, "" to 50, "" to 60, "" to 100,
    )

    // ── Structured writers — take the transcript, produce a shaped block ────────

    /** Shapes the transcript into a serialized note block of the given [format]. */
    fun format(verbatim: String, format: FragmentFormat): String {
        val text = verbatim.trim()
        return when (format) {
            FragmentFormat.VERBATIM -> block(listOf(LineMeta() to text))
            FragmentFormat.QUOTE -> block(listOf(
                LineMeta(type = LineType.QUOTE) to tidy(FILLERS.replace(text, " "))))
            FragmentFormat.PARAGRAPH -> block(listOf(
                LineMeta() to sentences(text).joinToString(" ") { cleanSentence(it) + "." }))
            FragmentFormat.THESES, FragmentFormat.TASKS -> {
                val (topic, points) = points(text, keepVerbs = format == FragmentFormat.TASKS)
                val kind = if (format == FragmentFormat.TASKS) LineType.CHECK else LineType.BULLET
                // A topic earns a heading only when there is more than one point under it.
                val showHeading = topic != null && points.size > 1
                val src = buildList {
                    if (showHeading) add(LineMeta(LineType.HEADING) to topic!!)
                    points.forEach { add(LineMeta(kind) to it) }
                    // Nothing structured found — keep the text whole as one plain line.
                    if (isEmpty()) add(LineMeta() to cleanSentence(text))
                }
                block(src)
            }
        }
    }

    /**
     * Splits speech into points, one per connector-separated clause of each sentence,
     * and lifts a topic if one is found before the first point. A flat point also drops
     * its [GET] matches; a task point keeps them. A doubtful point gets a suffix.
     */
    fun points(v: String, keepVerbs: Boolean): Pair<String?, List<String>> {
        val out = mutableListOf<String>()
        var topic: String? = null
        for (sentence in sentences(v)) {
            for (chunk in sentence.split(CONNECTORS)) {
                val clause = tidy(FILLERS.replace(chunk, " "))
                    .replace(LEAD_FILLERS, "")
                // The topic is taken only while no point has been emitted yet.
                val rest = if (topic == null && out.isEmpty()) {
                    val m = TOPIC.find(clause)
                    if (m != null) {
                        topic = cap("" + m.groupValues[1])
                        clause.substring(m.range.last + 1)
                    } else clause
                } else clause
                val uncertain = DOUBT.containsMatchIn(rest)
                val withoutDoubt = DOUBT.replace(rest, "")
                val point = MODAL.replace(tidy(withoutDoubt), "")
                val stated = if (keepVerbs) point else GET.replace(point, "")
                val cleaned = numbers(tidy(
                    stated.replace(Regex("",
                        RegexOption.IGNORE_CASE), "")))
                    .trimEnd(*charArrayOf())
                if (cleaned.isBlank()) continue
                val body = cap(cleaned)
                out += if (uncertain) "$body \u2014 \u043f\u043e\u0434 \u0432\u043e\u043f\u0440\u043e\u0441\u043e\u043c" else body
            }
        }
        return topic to out
    }

    /**
     * Finds a heading of the note echoed in the speech and takes what follows it as
     * the answers, one per clause. Returns null when no heading is found in the speech.
     */
    fun smartInsert(body: String, verbatim: String): SmartInsert? {
        val note = NoteFormat.parse(body)
        // The lines of the note marked as headings.
        val questions = note.text.split(*charArrayOf()).mapIndexedNotNull { i, line ->
            note.lines.getOrNull(i)?.type?.takeIf { it == LineType.HEADING }?.let { line }
        }
        for (q in questions) {
            val heading = q.trim()
            if (heading.length < 3) continue
            // Where the heading is echoed in the speech; what follows is the answer.
            val hit = Regex("" + Regex.escape(heading) + "", RegexOption.IGNORE_CASE).find(verbatim) ?: continue
            val tail = verbatim.substring(hit.range.last + 1)
                .trim().trimStart(',', ' ')
                .replace(Regex("", RegexOption.IGNORE_CASE), "")
            val answers = Regex("").split(tail)
                .map { numbers(tidy(FILLERS.replace(it, " "))).trimEnd(*charArrayOf()) }
                .filter { it.isNotBlank() }
                .map { cap(it) }
            if (answers.isNotEmpty()) return SmartInsert(heading, answers)
        }
        return null
    }

    // ── Raw text ─────────────────────────────────────────────────────────────────

    /** The transcript lowercased, with pattern matches replaced by spaces. */
    fun raw(verbatim: String): String =
        verbatim.lowercase()
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()

    /** Lowercased non-empty words of a string, for comparing versions. */
    private fun rewrittenWords(s: String): List<String> =
        s.lowercase()
            .split(Regex(""))
            .filter { it.isNotEmpty() }

    /**
     * Whether the user has rewritten the result: true when the longest common
     * subsequence of words covers less than half of both versions together.
     */
    fun rewritten(original: String, current: String): Boolean {
        val originalWords = rewrittenWords(original)
        val currentWords = rewrittenWords(current)
        if (originalWords.isEmpty()) return false
        if (currentWords.isEmpty()) return true
        // Longest common subsequence length via rolling rows.
        val (long, short) = if (originalWords.size >= currentWords.size) {
            originalWords to currentWords
        } else {
            currentWords to originalWords
        }
        var prev = IntArray(short.size + 1)
        var curr = IntArray(short.size + 1)
        for (i in long.indices) {
            for (j in short.indices) {
                curr[j + 1] = if (long[i] == short[j]) prev[j] + 1
                              else maxOf(prev[j + 1], curr[j])
            }
            val swap = prev; prev = curr; curr = swap
            // `curr` now holds the previous row; reset it before it is reused.
            java.util.Arrays.fill(curr, 0)
        }
        val kept = prev[short.size]
        return kept * 2.0 / (originalWords.size + currentWords.size) < 0.5
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private fun sentences(v: String): List<String> =
        v.split(Regex(""))
            .map { it.trim().trimEnd(*charArrayOf()) }
            .filter { it.isNotBlank() }

    /** One clause read cleanly: fillers and lead-ins out, then numbers, capital. */
    private fun cleanSentence(s: String): String =
        cap(numbers(
            tidy(LEAD_FILLERS.replace(
                tidy(FILLERS.replace(s, " ")), "")))
            .trimEnd(*charArrayOf()))

    private fun tidy(s: String): String =
        s.replace(Regex(""), " ")
            .replace(Regex(""), "$1")
            .replace(Regex(""), ",")
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .trim()

    private fun numbers(s: String): String =
        Regex("", RegexOption.IGNORE_CASE).replace(s) { m ->
            val head = NUMBERS[m.groupValues[1].lowercase()] ?: return@replace m.value
            val scale = m.groupValues[2].takeIf { it.isNotEmpty() }?.lowercase()
            val tail = scale?.let { NUMBERS[it] }
            // A value below ten without a second part is left as written.
            if (head < 10 && tail == null) m.value
            else (head + (tail ?: 0)).toString()
        }

    private fun cap(s: String): String =
        if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s

    private fun block(source: List<Pair<LineMeta, String>>): String =
        NoteFormat.serialize(
            RichText(
                text = source.joinToString("\n") { it.second },
                lines = source.map { it.first },
                bold = emptyList(),
            )
        )
}
