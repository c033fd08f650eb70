package ru.tordevik.app.data

/**
 * On-device category detection. Marker-based (no neural net): event cues →
 * event, task cues → task, relative time ("через 2 часа") → task, explicit
 * time → event, else free (null).
 */
object Categorizer {
    // Action verbs are matched as substrings, so a stem like "позвони" also
    // catches longer forms of the word.
    private val taskCues =
        listOf(
            "надо ", "нужно ", "не забыть", "купить",
            "позвони", "позвонить", "перезвонить", "сделать", "доделать", "заказать", "оплатить",
            "записаться", "отправить",
            "написать ", "починить", "напомни", "todo", "задача",
        )
    private val eventCues =
        listOf(
            "встреча", "встретиться", "созвон", "совещание", "приём", "прием", "day off",
            "день рождения", "др ", "завтра", "послезавтра",
            "в понедельник", "во вторник", "в среду", "в четверг", "в пятницу", "в субботу", "в воскресенье",
            "митап", "митинг",
        )

    fun detect(text: String): NoteCategory? {
        // Lowercased once so the lowercase cues match any casing.
        val t = text.lowercase()
        val hasTime = timeRegex.containsMatchIn(t)
        val hasRelative = relativeTimeRegex.containsMatchIn(t)
        // Order decides ties: event cues win over task cues, and relative time wins over clock
        // time, e.g. "через 2 часа в 15:00" → TASK.
        return when {
            eventCues.any { it in t } -> NoteCategory.EVENT
            taskCues.any { it in t } -> NoteCategory.TASK
            hasRelative -> NoteCategory.TASK
            hasTime -> NoteCategory.EVENT
            else -> null
        }
    }

    /**
     * Matches 0:00–23:59 with ":" or ".", e.g. "9.30" or "18:05"; "24:00" does not match.
     */
    private val timeRegex = Regex("\\b([01]?\\d|2[0-3])[:.]([0-5]\\d)\\b")
    private val relativeTimeRegex = Regex("через\\s+\\d+\\s*(мин|час|дн|недел)")
}
