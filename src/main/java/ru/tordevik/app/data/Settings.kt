/*
 * Keeps the app's device-local preferences as Compose observable state backed by a private
 * SharedPreferences file, so UI that reads these properties recomposes when they change. init must
 * run first: it loads every stored value once and keeps the application context. Before init,
 * setters still change the in-memory state but write nothing, because prefs is null. Each setter
 * assigns the state and then writes the same key with apply(). Streak tracking stores a count plus
 * an ISO date string, and the theme setter also asks widgets to repaint.
 */
package ru.tordevik.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import ru.tordevik.app.reminder.ReminderPlan
import ru.tordevik.app.widget.Widgets

/** Device-local preferences (notification timings, theme, home prefs). */
object Settings {

    /**
     * Stays null until init runs. Every write goes through safe calls, so a change made before
     * init lives only in memory and is lost on restart.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Holds the application context rather than the caller's, so keeping it in this singleton does
     * not retain an activity. setDark uses it for the widget refresh.
     */
    private var appContext: Context? = null

    // Task reminder: minutes before the due time.
    var taskRemindMin by mutableStateOf(10)
        private set
    var eventRemindMin by mutableStateOf(30)
        private set

    // Preparation step before each event type (minutes before the event).
    var prepCallMin by mutableStateOf(10)
        private set
    var prepOutingMin by mutableStateOf(60)
        private set
    /**
     * The default of 180 minutes is three hours before a travel event.
     */
    var prepTravelMin by mutableStateOf(180)
        private set

    /**
     * Passed as the fourth value of the ReminderPlan.Prefs snapshot built by reminderPrefs.
     */
    var prepRecall by mutableStateOf(true)
        private set
    var alarmEvents by mutableStateOf(false)
        private set

    // Re-activation nudges.
    var nudgeOverdue by mutableStateOf(true)
    /**
     * Unlike most fields here, the setter is public. Direct assignment changes only the in-memory
     * state, while saveNudgeToday also persists it.
     */
    var nudgeToday by mutableStateOf(true)
    var todayHour by mutableStateOf(10)
        private set // hour for the "today" nudge
    var nudgeComeback by mutableStateOf(true)
        private set

    var darkTheme by mutableStateOf(false)
        private set
    var hideCompleted by mutableStateOf(false)
        private set

    // Evening review.
    var reviewEnabled by mutableStateOf(false)
        private set
    var reviewHour by mutableStateOf(21)
        private set
    var reviewMinute by mutableStateOf(0)
        private set

    // Morning pulse.
    var morningEnabled by mutableStateOf(false)
        private set
    var morningHour by mutableStateOf(9)
        private set
    var morningMinute by mutableStateOf(0)
        private set

    // Streak: consecutive days with activity.
    private var streakCount by mutableStateOf(0)
    /**
     * Null, or a string that LocalDate.parse rejects, counts as no prior active day in both
     * recordActivity and displayStreak.
     */
    private var streakLastDate: String? by mutableStateOf(null) // ISO date of last counted day

    var promptEnabled by mutableStateOf(true)
        private set
    // Last time the user opened the app (epoch millis).
    var lastOpenedAt by mutableStateOf(0L)
        private set

    // Reminder opt-outs for tasks, events and notes.
    var taskRemindEnabled by mutableStateOf(true)
        private set
    var eventRemindEnabled by mutableStateOf(true)
        private set
    var noteRemindEnabled by mutableStateOf(true)
        private set

    /**
     * Stored as a free-form string, and nothing here checks it against a fixed set of views.
     */
    var tasksView by mutableStateOf("LIST")
        private set

    var tordevikVibe by mutableStateOf(true)
        private set

    fun init(context: Context) {
        // Makes init idempotent, so a later call with another context leaves the loaded values and
        // stored context unchanged.
        if (prefs != null) return
        // Each default below repeats the matching property initializer, so a key missing from the
        // file keeps the same value as before init.
        val p = context.applicationContext.getSharedPreferences("disrupt", Context.MODE_PRIVATE)
        prefs = p
        appContext = context.applicationContext
        taskRemindMin = p.getInt("taskRemindMin", 10)
        eventRemindMin = p.getInt("eventRemindMin", 30)
        prepCallMin = p.getInt("prepCallMin", 10)
        prepOutingMin = p.getInt("prepOutingMin", 60)
        prepTravelMin = p.getInt("prepTravelMin", 180)
        prepRecall = p.getBoolean("prepRecall", true)
        alarmEvents = p.getBoolean("alarmEvents", false)
        nudgeOverdue = p.getBoolean("nudgeOverdue", true)
        nudgeToday = p.getBoolean("nudgeToday", true)
        todayHour = p.getInt("todayHour", 10)
        nudgeComeback = p.getBoolean("nudgeComeback", true)
        darkTheme = p.getBoolean("darkTheme", false)
        hideCompleted = p.getBoolean("hideCompleted", false)
        reviewEnabled = p.getBoolean("reviewEnabled", false)
        morningEnabled = p.getBoolean("morningEnabled", false)
        reviewHour = p.getInt("reviewHour", 21)
        reviewMinute = p.getInt("reviewMinute", 0)
        morningHour = p.getInt("morningHour", 9)
        morningMinute = p.getInt("morningMinute", 0)
        streakCount = p.getInt("streakCount", 0)
        streakLastDate = p.getString("streakLastDate", null)
        promptEnabled = p.getBoolean("promptEnabled", true)
        lastOpenedAt = p.getLong("lastOpenedAt", 0L)
        taskRemindEnabled = p.getBoolean("taskRemindEnabled", true)
        eventRemindEnabled = p.getBoolean("eventRemindEnabled", true)
        noteRemindEnabled = p.getBoolean("noteRemindEnabled", true)
        // getString returns a nullable String, so the elvis keeps the property non-null.
        tasksView = p.getString("tasksView", "LIST") ?: "LIST"
        tordevikVibe = p.getBoolean("tordevikVibe", true)
    }

    fun recordOpened() {
        // Wall-clock epoch milliseconds, so a change to the device clock shifts this value.
        lastOpenedAt = System.currentTimeMillis()
        prefs?.edit()?.putLong("lastOpenedAt", lastOpenedAt)?.apply()
    }

    /**
     * Each one-line setter updates the state first, so the UI sees the change at once. apply()
     * then writes to disk asynchronously.
     */
    fun setTaskRemindOn(on: Boolean) { taskRemindEnabled = on; prefs?.edit()?.putBoolean("taskRemindEnabled", on)?.apply() }
    fun setNoteRemindOn(on: Boolean) { noteRemindEnabled = on; prefs?.edit()?.putBoolean("noteRemindEnabled", on)?.apply() }
    fun setEventRemindOn(on: Boolean) { eventRemindEnabled = on; prefs?.edit()?.putBoolean("eventRemindEnabled", on)?.apply() }
    fun saveTasksView(view: String) { tasksView = view; prefs?.edit()?.putString("tasksView", view)?.apply() }
    fun setPromptOn(on: Boolean) { promptEnabled = on; prefs?.edit()?.putBoolean("promptEnabled", on)?.apply() }

    /** Counts today towards the streak; a consecutive day extends it, a gap restarts it at 1. */
    fun recordActivity() {
        val today = LocalDate.now()
        // runCatching turns a malformed stored date into null, which then restarts the streak at
        // 1.
        val last = streakLastDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // Repeated calls on the same day return here, so a day is counted at most once.
        if (last == today) return
        // If the last day was yesterday with a count of 4, the streak becomes 5. If it was two
        // days ago, or is null, the streak restarts at 1.
        val next = if (last == today.minusDays(1)) streakCount + 1 else 1
        streakCount = next
        streakLastDate = today.toString()
        // Count and date go in one editor, so they are written together.
        prefs?.edit()?.putInt("streakCount", next)?.putString("streakLastDate", today.toString())?.apply()
    }

    /** What to actually show: 0 when the streak has lapsed for more than a day. */
    fun displayStreak(): Int {
        val last = streakLastDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return 0
        // If the last day was yesterday, the stored count is still shown. If it was two days ago,
        // this returns 0 but leaves streakCount as is, and recordActivity later restarts the count
        // at 1.
        if (last.isBefore(LocalDate.now().minusDays(1))) return 0
        return streakCount
    }

    fun setMorningOn(on: Boolean) { morningEnabled = on; prefs?.edit()?.putBoolean("morningEnabled", on)?.apply() }
    /**
     * Hour and minute are stored as given, with no range check.
     */
    fun setMorningTime(hour: Int, minute: Int) {
        morningHour = hour; morningMinute = minute
        prefs?.edit()?.putInt("morningHour", hour)?.putInt("morningMinute", minute)?.apply()
    }

    fun setReviewOn(on: Boolean) { reviewEnabled = on; prefs?.edit()?.putBoolean("reviewEnabled", on)?.apply() }
    fun setReviewTime(hour: Int, minute: Int) {
        reviewHour = hour; reviewMinute = minute
        prefs?.edit()?.putInt("reviewHour", hour)?.putInt("reviewMinute", minute)?.apply()
    }

    fun setTordevikVibeOn(on: Boolean) { tordevikVibe = on; prefs?.edit()?.putBoolean("tordevikVibe", on)?.apply() }

    fun setDark(on: Boolean) {
        // If init has not run, appContext is null and the widget refresh below is skipped.
        darkTheme = on; prefs?.edit()?.putBoolean("darkTheme", on)?.apply()
        // Widgets follow the theme, so repaint them.
        appContext?.let { Widgets.refresh(it) }
    }

    fun setHideDone(on: Boolean) { hideCompleted = on; prefs?.edit()?.putBoolean("hideCompleted", on)?.apply() }

    fun setTaskRemind(min: Int) { taskRemindMin = min; prefs?.edit()?.putInt("taskRemindMin", min)?.apply() }
    fun setEventRemind(min: Int) { eventRemindMin = min; prefs?.edit()?.putInt("eventRemindMin", min)?.apply() }

    fun setPrep(prep: Prep, min: Int) {
        // Any Prep value other than these three returns without changing a field or writing a key.
        when (prep) {
            Prep.CALL -> prepCallMin = min
            Prep.OUTING -> prepOutingMin = min
            Prep.TRAVEL -> prepTravelMin = min
            else -> return
        }
        // Builds the key from the enum name, so CALL becomes "call", then "Call", then
        // "prepCallMin", matching the keys read in init. Renaming a constant would write under a
        // key that init never reads.
        prefs?.edit()?.putInt("prep${prep.name.lowercase().replaceFirstChar { it.uppercase() }}Min", min)?.apply()
    }

    fun saveRecall(on: Boolean) { prepRecall = on; prefs?.edit()?.putBoolean("prepRecall", on)?.apply() }

    fun saveAlarmEvents(on: Boolean) { alarmEvents = on; prefs?.edit()?.putBoolean("alarmEvents", on)?.apply() }

    fun saveNudgeToday(on: Boolean) { nudgeToday = on; prefs?.edit()?.putBoolean("nudgeToday", on)?.apply() }
    fun saveTodayHour(hour: Int) { todayHour = hour; prefs?.edit()?.putInt("todayHour", hour)?.apply() }
    fun saveNudgeOverdue(on: Boolean) { nudgeOverdue = on; prefs?.edit()?.putBoolean("nudgeOverdue", on)?.apply() }
    fun saveNudgeComeback(on: Boolean) { nudgeComeback = on; prefs?.edit()?.putBoolean("nudgeComeback", on)?.apply() }

    /**
     * Ignores the category, null included, and returns Note.REMIND_AUTO for every call.
     */
    fun remindMinFor(@Suppress("UNUSED_PARAMETER") category: NoteCategory?): Int = Note.REMIND_AUTO

    /** Current prep offsets as a [ReminderPlan.Prefs] snapshot. */
    fun reminderPrefs(): ReminderPlan.Prefs = ReminderPlan.Prefs(prepCallMin, prepOutingMin, prepTravelMin, prepRecall)
}
