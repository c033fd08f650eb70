package ru.tordevik.app.reminder

import ru.tordevik.app.data.Note

// Возвращение к заметкам: оцениваем заметку и возвращаем её через всё более длинные интервалы.
object Revisit {

    data class State(val shows: Int = 0, val lastShown: Long = 0L, val lastOpened: Long = 0L)

    data class Candidate(val note: Note, val score: Int, val dueAt: Long)

    // оценка → базовый интервал (дней) до первого возвращения; чем выше оценка, тем быстрее.
    private val FIRST_DAYS = mapOf(10 to 1L, 9 to 2L, 8 to 3L, 7 to 4L, 6 to 7L, 5 to 10L,
        4 to 14L, 3 to 21L, 2 to 30L, 1 to 45L)
    private const val MAX_INTERVAL_DAYS = 120L
    private const val WINDOW_DAYS = 60L
    private const val LEGACY_DAYS = 30L
    private const val LEGACY_SCORE = 3
    private const val UNDATED_TASK_SCORE = 6
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    // Минимальная оценка заметки для пуша.
    const val PUSH_MIN = 7

    fun score(note: Note, now: Long): Int? {
        // This is in milliseconds, so the day limits are multiplied by DAY_MS.
        val ageMs = now - note.createdAt
        // Окно показа: сверх него заметку возвращаем, только если она от человека
        // и у неё есть положительная оценка.
        if (ageMs > WINDOW_DAYS * DAY_MS) {
            if (!Note.byPerson(note.revisitSource) || (note.revisit ?: 0) <= 0) return null
        }
        // нет ни заголовка, ни пересказа — оценивать не из чего;
        if (note.title.isBlank() && note.aiSummary.isNullOrBlank()) return null
        if (note.items.isEmpty()) {
            // заметка с обычным напоминанием не возвращается;
            if (note.hasPlainReminder) return null
            // явная оценка → используем её;
            val m = note.revisit
            // Scores above 10 become 10; zero or negative ones exclude the note.
            if (m != null) return m.coerceIn(0, 10).takeIf { it > 0 }
            // иначе оценка по умолчанию, но только в первые LEGACY_DAYS;
            return if (ageMs <= LEGACY_DAYS * DAY_MS) LEGACY_SCORE else null
        }
        // дела возвращаются, только если ни один пункт не выполнен и ни у одного нет срока;
        if (!note.items.all { !it.done && it.dueAt == null }) return null
        return UNDATED_TASK_SCORE
    }

    fun dueAt(note: Note, score: Int, state: State): Long {
        // открытие после последнего показа считается ещё одним показом;
        val showedOnce = if (state.lastOpened > state.lastShown) 1 else 0
        val shows = state.shows + showedOnce
        // Scores outside 1..10 fall back to 21 days, the same as score 3.
        val base = FIRST_DAYS[score] ?: 21L
        // With score 7 and two shows the interval goes 4 → 12 → 36 days; from five shows on it
        // stays capped at 120.
        var days = base
        // каждый показ утраивает интервал, но не больше MAX_INTERVAL_DAYS;
        repeat(shows) { days = minOf(days * 3, MAX_INTERVAL_DAYS) }
        // отсчёт от самого позднего из: создания, показа, открытия
        val lastDecision = maxOf(state.lastShown, state.lastOpened)
        // With no show or open recorded, both are 0 and the count starts at creation.
        return maxOf(note.createdAt, lastDecision) + days * DAY_MS
    }

    // Все оценённые заметки: сначала те, которым уже пора, затем по убыванию оценки и по сроку.
    fun candidates(notes: List<Note>, states: Map<String, State>, now: Long): List<Candidate> {
        val all = notes.mapNotNull { n ->
            val score = score(n, now) ?: return@mapNotNull null
            val dueAt = dueAt(n, score, states[n.uuid] ?: State())
            Candidate(n, score, dueAt)
        }
        // false sorts before true, so notes already due (dueAt <= now) come first; within each
        // group a higher score wins, then an earlier dueAt.
        return all.sortedWith(compareBy<Candidate> { it.dueAt > now }.thenByDescending { it.score }.thenBy { it.dueAt })
    }

    // Для пуша — первый кандидат, которому уже пора, с оценкой не ниже PUSH_MIN и без пунктов.
    fun forPush(notes: List<Note>, states: Map<String, State>, now: Long): Candidate? {
        // The list is already sorted, so this yields the highest-scored due note without items.
        return candidates(notes, states, now).firstOrNull { c ->
            c.dueAt <= now && c.score >= PUSH_MIN && c.note.items.isEmpty()
        }
    }
}
