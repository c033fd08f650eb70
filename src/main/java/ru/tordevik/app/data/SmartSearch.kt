/*
 * Ranks notes against a query by counting word matches after crude suffix trimming, and locates
 * matching words in text for highlighting. Both entry points tokenize the query into lowercase
 * words of three or more characters and stem each one. Two stems match when either is a prefix of
 * the other, and a query with no usable words yields an empty list.
 */
package ru.tordevik.app.data

/**
 * Контекстный поиск: ранжируем заметки словесно, по совпадению основ слов.
 */
object SmartSearch {

    /**
     * SPLIT cuts on runs of characters that are neither letters nor digits, while WORD finds the
     * runs themselves so their positions can be returned.
     */
    private val SPLIT = Regex("[^\\p{L}\\p{N}]+")
    private val WORD = Regex("[\\p{L}\\p{N}]+")

    /** Заметки, ранжированные по контекстной близости к запросу (лучшие — первыми). */
    fun contextual(query: String, notes: List<Note>, limit: Int = 20): List<Note> {
        val q = tokenize(query)
        if (q.isEmpty()) return emptyList()
        // Notes scoring zero are dropped, and the sort is stable, so notes with equal scores keep
        // their input order.
        return notes
            .map { it to score(it, q) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    /** Диапазоны слов [text], контекстно совпадающих с [query] (для подсветки). */
    fun matchRanges(text: String, query: String): List<IntRange> {
        val q = tokenize(query)
        if (q.isEmpty()) return emptyList()
        val qStems = q.map { stem(it) }
        return WORD.findAll(text)
            .filter { match ->
                val w = match.value.lowercase()
                w.length >= 3 && qStems.any { sameStem(stem(w), it) }
            }
            .map { it.range }
            .toList()
    }

    private fun tokenize(s: String): List<String> =
        s.lowercase().split(SPLIT).filter { it.length >= 3 }

    private fun score(note: Note, qWords: List<String>): Int {
        val body = tokenize(note.title + " " + NoteFormat.plain(note.body))
        if (body.isEmpty()) return 0
        var score = 0
        for (q in qWords.map { stem(it) }) {
            // Every body word matching every query stem adds one, so repeats count; query "notes"
            // stems to "note", and body "note notes" scores 2.
            for (w in body) if (sameStem(stem(w), q)) score++
        }
        return score
    }

    /** Примитивный стеммер: срезаем окончание у длинных слов. */
    private fun stem(w: String): String = when {
        // For example, "notes" (5) becomes "note", and "note" (4) becomes "not".
        w.length > 5 -> w.dropLast(2)
        w.length > 3 -> w.dropLast(1)
        else -> w
    }

    private fun sameStem(a: String, b: String): Boolean = a.startsWith(b) || b.startsWith(a)
}
