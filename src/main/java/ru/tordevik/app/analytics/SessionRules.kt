package ru.tordevik.app.analytics

/**
 * Чистая логика таймаута сессии.
 *
 * Правило: [gapMs] и больше с последнего ухода в фон = новая сессия, меньше =
 * продолжение той же.
 */
object SessionRules {

    /** Снимок бизнес-полей текущей сессии из хранилища. */
    data class State(
        val id: String?,          // id текущей сессии или null — ещё ни одной
        val startedAt: Long,      // ms начала текущей сессии
        val backgroundAt: Long,   // ms ухода в фон; 0 — пока не уходили
    )

    /** Что сделать при переходе в «приложение на экране». */
    sealed interface Decision {
        /** Первый экран или сессия устарела: [end] — закрыть предыдущую (если есть), потом начать новую. */
        data class Start(val end: End?) : Decision
        /** Продолжение прежней: только сбросить метку ухода в фон. */
        data object Continue : Decision
    }

    /**
     * Closing record for the previous session; at is its background timestamp.
     */
    data class End(val id: String, val at: Long, val durationS: Long)

    /** Первый запуск (State.id == null), нет метки ухода в фон или gap >= [gapMs] → новая сессия. */
    fun onForeground(state: State, now: Long, gapMs: Long): Decision {
        val id = state.id ?: return Decision.Start(null)
        // backgroundAt == 0 — приложение ещё не уходило в фон: начинаем новую
        // сессию, не закрывая прежнюю.
        if (state.backgroundAt <= 0) return Decision.Start(null)
        val gap = now - state.backgroundAt
        /**
         * A gap exactly equal to gapMs already starts a new session.
         */
        if (gap < gapMs) return Decision.Continue
        /**
         * Duration runs up to going to background, not up to now: started 10000 and backgrounded
         * at 70500 gives 60 s; a negative span becomes 0.
         */
        val duration = ((state.backgroundAt - state.startedAt) / 1000).coerceAtLeast(0)
        return Decision.Start(End(id = id, at = state.backgroundAt, durationS = duration))
    }
}
