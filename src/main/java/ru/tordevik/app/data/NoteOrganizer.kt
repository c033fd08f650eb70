package ru.tordevik.app.data

/**
 * Offline-алгоритм организации заметок.
 * Использует только контентные признаки (теги и ключевые слова).
 */
object NoteOrganizer {

    // Стоп-слова русского + общие служебные слова, не несущие смысла
    private val stopWords = setOf(
        "и", "в", "не", "на", "я", "с", "а", "то", "он", "она", "оно", "они", "мы", "вы",
        "ты", "как", "но", "да", "у", "по", "это", "к", "за", "из", "его", "же", "от", "для",
        "если", "или", "ну", "бы", "что", "чтобы", "при", "уже", "все", "всё", "так", "тоже",
        "быть", "было", "был", "была", "были", "будет", "будут", "можно", "надо", "нужно",
        "меня", "тебя", "себя", "мне", "тебе", "себе", "нас", "вас", "их", "него", "неё",
        "этот", "эта", "этого", "которые", "который", "которая", "когда", "где", "там",
        "тут", "здесь", "очень", "есть"
    )

    /** Ключевые слова заметки по частоте (без стоп-слов и коротких слов). */
    private fun keywords(note: Note): List<String> {
        val text = "${note.title} ${note.body}".lowercase()
        // The four-letter minimum already drops short words. Ё is listed separately because it
        // lies outside the а-я range.
        val words = Regex("[а-яёa-z0-9]{4,}").findAll(text).map { it.value }.toList()
            .filter { it !in stopWords }
        // The sort is stable, so words with equal counts keep the order in which they first
        // appeared.
        return words.groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }
            .map { it.key }
    }

    /** Предложить теги для заметки: её ключевые слова минус уже существующие теги. */
    fun suggestTags(note: Note, limit: Int = 4): List<String> {
        // Keywords are lowercase, so tags are lowercased too before comparing.
        val existing = note.tags.map { it.lowercase() }.toSet()
        return keywords(note)
            .filter { it !in existing }
            .take(limit)
    }

    /**
     * Count[note] — сколько других заметок считаются «похожими» на эту.
     * Пара заметок похожа, если сумма
     * 3·|общие теги| + |общие ключевые слова| >= minScore.
     */
    fun relatedCounts(allNotes: List<Note>, minScore: Int = 4): Map<Long, Int> {
        val feats = allNotes.map { n ->
            Triple(n.id, n.tags.map { it.lowercase() }.toSet(), keywords(n).take(12).toSet())
        }
        val counts = HashMap<Long, Int>()
        // Each unordered pair is visited once and both notes are credited, so a note with no
        // similar partner is absent from the map rather than mapped to 0.
        for (i in feats.indices) for (j in i + 1 until feats.size) {
            val (idA, tagsA, kwA) = feats[i]
            val (idB, tagsB, kwB) = feats[j]
            // With the default minScore of 4, one shared tag plus one shared keyword is enough, as
            // are four shared keywords and no tags.
            val score = 3 * tagsA.intersect(tagsB).size + kwA.intersect(kwB).size
            if (score >= minScore) {
                counts[idA] = (counts[idA] ?: 0) + 1
                counts[idB] = (counts[idB] ?: 0) + 1
            }
        }
        return counts
    }

    /** Облегчённый стем: отрезает флексии у длинных слов, короткие — целиком. */
    private fun stem(word: String): String = word.take(if (word.length > 5) word.length - 2 else 4)

    private fun folderScore(note: Note, folder: Folder, allNotes: List<Note>): Int {
        val kw = keywords(note).take(20).map { stem(it) }.toSet()
        if (kw.isEmpty()) return 0
        val nameWords = Regex("[а-яёa-z0-9]{3,}").findAll(folder.name.lowercase())
            .map { stem(it.value) }.toSet()
        // The note itself is excluded so that its own words cannot build the profile that scores
        // it.
        val members = allNotes.filter { it.folder == folder.name && it.id != note.id }
        // Профиль папки: слово должно встретиться минимум в двух заметках
        // (в маленькой папке — хоть в одной), чтобы стать частью профиля.
        val profile = members.flatMap { keywords(it).take(12) }
            .map { stem(it) }.groupingBy { it }.eachCount()
            .filterValues { it >= 2 || members.size <= 2 }.keys
        // Совпадение со словом из имени папки даёт 3 балла
        return kw.intersect(nameWords).size * 3 + kw.intersect(profile).size
    }

    /**
     * A note needs a score of 2 to be a candidate. The flag is true from 3, for example one match
     * with a word from the folder name.
     */
    fun folderCandidates(folder: Folder, allNotes: List<Note>, limit: Int = 30): List<Pair<Note, Boolean>> =
        allNotes.asSequence()
            .filter { it.folder != folder.name }
            .map { it to folderScore(it, folder, allNotes) }
            .filter { it.second >= 2 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { (note, score) -> note to (score >= 3) }
            .toList()

    /**
     * Returns null when no folder reaches 3. On a tie, the first folder in the list wins.
     */
    fun autoFolder(note: Note, autoFolders: List<Folder>, allNotes: List<Note>): String? =
        autoFolders
            .map { it to folderScore(note, it, allNotes) }
            .filter { it.second >= 3 }
            .maxByOrNull { it.second }
            ?.first?.name

    fun relatedNotes(note: Note, allNotes: List<Note>, limit: Int = 3): List<Note> {
        val tags = note.tags.map { it.lowercase() }.toSet()
        val kw = keywords(note).take(12).toSet()
        if (tags.isEmpty() && kw.isEmpty()) return emptyList()
        return allNotes.asSequence()
            .filter { it.id != note.id }
            .map { other ->
                val otherTags = other.tags.map { it.lowercase() }.toSet()
                // Keywords of every other note are recomputed on each call.
                val otherKw = keywords(other).take(12).toSet()
                val score = 3 * tags.intersect(otherTags).size + kw.intersect(otherKw).size
                other to score
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
            .toList()
    }
}
