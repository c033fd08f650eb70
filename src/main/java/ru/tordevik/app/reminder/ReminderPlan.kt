package ru.tordevik.app.reminder

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import ru.tordevik.app.data.NoteItem
import ru.tordevik.app.data.Prep

/**
 * «Память в мозге» — решает, КОГДА и КАК напомнить о записи.
 */
object ReminderPlan {

    /** Регулировки пользователя. */
    data class Prefs(
        val callMin: Int = 10,      // за сколько до начала звонка
        val outingMin: Int = 60,    // за сколько до выхода
        val travelMin: Int = 180,   // за сколько до поездки
        val recall: Boolean = true, // штрих-напоминание заранее («Завтра в …»)
    )

    /** Что именно сейчас слышит человек. */
    enum class Kind { RECALL, SOON, START, DUE, TIMER, NUDGE }

    data class Signal(val at: Long, val kind: Kind, val label: String)

    /** Время штрихов-напоминаний. */
    private val RECALL_EVENING   = LocalTime.of(20, 0)  // накануне вечером
    private val RECALL_MORNING   = LocalTime.of(9, 0)   // в день выхода, если выход днём
    private val RECALL_NOON      = LocalTime.of(13, 0)  // в день выхода, если выход вечером

    /** Штрих не показывается, если до первого главного сигнала меньше двух часов. */
    private const val RECALL_VISIBLE = 2L * 60 * 60 * 1000
    private const val STEP_BEFORE     = 15L * 60 * 1000

    /**
     * Таймер: половина срока, три четверти срока, за 15 минут до конца и сам конец.
     */
    private fun timerPlan(now: Long, due: Long): List<Signal> {
        // A due time earlier than the start clamps the span to zero, so the half and quarter
        // signals fall on the start itself. For a 60-minute timer the signals land at 30, 45, 45
        // and 60 minutes. For a 20-minute timer they land at 10, 15, 5 and 20, so they are only in
        // order after the sort below.
        val span = (due - now).coerceAtLeast(0)
        return listOf(
            Signal(now + span / 2, Kind.TIMER, "Прошла половина времени"),
            Signal(now + span * 3 / 4, Kind.TIMER, "Осталась четверть времени"),
            Signal(due - STEP_BEFORE,  Kind.TIMER, "Осталось 15 минут"),
            Signal(due,                Kind.DUE,   "Время вышло"),
        )
    }

    /** Сигналы записи, которые ещё впереди. Без срока — только «напомни позже». */
    fun signals(
        item: NoteItem,
        now: Long,
        zone: ZoneId,
        prefs: Prefs = Prefs(),
        createdAt: Long = now,
    ): List<Signal> {
        // This `return` exits `signals` itself, so a nudge is used only when there is no due time.
        val due = item.dueAt ?: run {
            val nudge = item.nudgeAt
            if (nudge != null && !item.done && !item.mute && nudge > now) {
                return listOf(Signal(nudge, Kind.NUDGE, "Не забыть"))
            }
            return emptyList()
        }
        // A due time with `rings` off yields no signals at all, and the nudge is ignored.
        if (!item.rings) return emptyList()

        val dueZ = Instant.ofEpochMilli(due).atZone(zone)

        // Весь день просят сделать в этот день — один предупредительный штрих
        // накануне вечером, без всплеска "скоро/начинается".
        if (item.allDay) {
            // All-day items skip the two-hour rule and never get "soon" or "start" signals.
            val eve = dueZ.minusDays(1).with(RECALL_EVENING)
            return listOf(recall(eve, dueZ))
                .filter { prefs.recall && it.at > now }
        }

        val before = item.remindBeforeMin
        val sig = when {
            // Таймер отсчитывается от момента его постановки.
            item.timer && !item.isEvent -> timerPlan(createdAt, due)
            // Человек указал сам — это сильнее любой догадки.
            before != null -> explicit(item, due, before)
            else -> byPrep(item, due, dueZ, prefs)
        }
        // Signals at exactly `now` are dropped, and the sort puts recalls and timer steps into
        // time order.
        val shown = sig.filter { it.at > now }.sortedBy { it.at }

        // Штрих отбрасывается, если он выключен или до первого главного
        // сигнала меньше двух часов.
        val firstMain = shown.firstOrNull { it.kind != Kind.RECALL }?.at
        // A recall survives when it is 2 hours or more before the first main signal, or when no
        // main signal remains. For a 12:00 outing with `outingMin` 60, the recall at 09:00 and the
        // "soon" at 11:00 are exactly 2 h apart, so the recall is kept. For an 11:00 outing the
        // gap is 1 h and the recall is dropped.
        return shown.filterNot {
            it.kind == Kind.RECALL &&
                (!prefs.recall || (firstMain != null && firstMain - it.at < RECALL_VISIBLE))
        }
    }

    /**
     * Главный сигнал для будильника: первый «скоро», «начинается» или «срок».
     * Для записей на весь день — null.
     */
    fun alarmSignal(item: NoteItem, signals: List<Signal>): Signal? {
        if (item.allDay) return null
        // This takes the first match in list order, which is the earliest for sorted input.
        return signals.firstOrNull { it.kind == Kind.SOON || it.kind == Kind.START || it.kind == Kind.DUE }
    }

    /** Подготовка записи; если не задана — по типу записи. */
    fun prepOf(item: NoteItem): Prep = item.prep ?: when {
        // `isEvent` is checked before `allDay`, so an all-day event defaults to CALL.
        item.isEvent -> Prep.CALL
        item.allDay  -> Prep.DEADLINE
        else         -> Prep.TIMED_TASK
    }

    private fun byPrep(
        item: NoteItem,
        due: Long,
        at: ZonedDateTime,
        prefs: Prefs,
    ): List<Signal> = when (prepOf(item)) {
        Prep.CALL -> listOf(
            soon(due, prefs.callMin), start(due),
        )
        Prep.OUTING -> listOf(
            recall(outingRecall(at), at),
            soon(due, prefs.outingMin), start(due),
        )
        Prep.TRAVEL -> {
            // Штрих накануне вечером, затем «скоро» и «начинается».
            val eve = at.minusDays(1).with(RECALL_EVENING)
            listOf(
                recall(eve, at),
                soon(due, prefs.travelMin), start(due),
            )
        }
        Prep.TIMED_TASK -> listOf(Signal(due, Kind.DUE, "Пора"))
        Prep.DEADLINE -> {
            // Штрих накануне вечером, затем сам срок.
            val eve = at.minusDays(1).with(RECALL_EVENING)
            listOf(recall(eve, at), Signal(due, Kind.DUE, "Пора"))
        }
    }

    /** Утренний выход — штрих накануне вечером, вечерний — днём, дневной — утром. */
    private fun outingRecall(at: ZonedDateTime): ZonedDateTime = when {
        at.toLocalTime() < LocalTime.of(11, 0) -> at.minusDays(1).with(RECALL_EVENING)
        // An outing at 17:00 or later gets its recall at 13:00 on the same day, labelled
        // "Сегодня".
        at.toLocalTime() >= LocalTime.of(17, 0) -> at.with(RECALL_NOON)
        else -> at.with(RECALL_MORNING)
    }

    // --- явные правила пользователя -----------------------------------------

    private fun explicit(item: NoteItem, due: Long, min: Int): List<Signal> =
        if (min == 0) listOf(
            if (item.isEvent) start(due) else Signal(due, Kind.DUE, "Пора")
        ) else listOf(
            soon(due, min),
            if (item.isEvent) start(due) else Signal(due, Kind.DUE, "Срок наступил"),
        )

    // --- фабрики --------------------------------------------------------------

    private fun soon(due: Long, min: Int) =
        Signal(due - min * 60_000L, Kind.SOON, "Через ${minutes(min)}")
    private fun start(due: Long) = Signal(due, Kind.START, "Начинается")
    private fun recall(time: ZonedDateTime, event: ZonedDateTime): Signal {
        // Any date other than the event's is labelled "Завтра", because recalls are placed at most
        // one day earlier. The time shown is the event's, not the recall's.
        val day = if (time.toLocalDate() == event.toLocalDate()) "Сегодня" else "Завтра"
        return Signal(
            time.toInstant().toEpochMilli(),
            Kind.RECALL,
            "$day в %02d:%02d".format(event.hour, event.minute),
        )
    }

    /**
     * 60 gives "час", 120 gives "2 ч", 90 gives "1 ч 30 мин", and 45 gives "45 мин".
     */
    fun minutes(min: Int) = when {
        min == 60 -> "час"
        min % 60 == 0 -> "${min / 60} ч"
        min > 60 -> "${min / 60} ч ${min % 60} мин"
        else -> "$min мин"
    }

    /**
     * Читаемое «когда придёт напоминание»: до двух ближайших сигналов,
     * без «начинается», если есть другие.
     */
    fun describe(signals: List<Signal>, now: Long, zone: ZoneId): String? {
        if (signals.isEmpty()) return null
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // This relies on time-sorted input, as `signals` returns it. START signals are shown only
        // when nothing else is left.
        val shown = signals.filterNot { it.kind == Kind.START }.ifEmpty { signals }.take(2)
        val times = shown.map { s ->
            val z = Instant.ofEpochMilli(s.at).atZone(zone)
            val day = when (z.toLocalDate()) {
                today         -> "сегодня"
                today.plusDays(1) -> "завтра"
                else          -> "%02d.%02d".format(z.dayOfMonth, z.monthValue)
            }
            "$day в %02d:%02d".format(z.hour, z.minute)
        }
        return "Напомню: " + times.joinToString(" и ")
    }
}
