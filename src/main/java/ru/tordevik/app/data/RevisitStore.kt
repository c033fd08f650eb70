/*
 * Keeps a per-uuid history of reminder shows and opens as JSON strings in the "revisit" file, plus
 * one key for the day a reminder last fired. markShown and markOpened pass through edit, which
 * rebuilds the whole map with all, changes one entry and writes that uuid back.
 */
package ru.tordevik.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONObject
import ru.tordevik.app.reminder.Revisit

/**
 * Локальная история показов напоминаний. Хранится только на устройстве.
 */
object RevisitStore {
    private const val PREFS = "revisit"
    private const val KEY_REMINDER_DAY = "reminder_day"

    fun all(context: Context): Map<String, Revisit.State> {
        val p = prefs(context)
        // Every key other than the day marker is treated as a uuid. Values that are not strings
        // are skipped, and runCatching drops entries whose JSON does not parse.
        return p.all.mapNotNull { (uuid, raw) ->
            if (uuid == KEY_REMINDER_DAY || raw !is String) return@mapNotNull null
            // Fields missing from the JSON read as 0 through optInt and optLong.
            runCatching {
                val o = JSONObject(raw)
                uuid to Revisit.State(
                    shows = o.optInt("shows"),
                    lastShown = o.optLong("shown"),
                    lastOpened = o.optLong("opened"),
                )
            }.getOrNull()
        }.toMap()
    }

    fun markShown(context: Context, uuid: String, now: Long = System.currentTimeMillis()) {
        // For example, a stored count of 2 becomes 3, and lastShown is set to now.
        edit(context, uuid) { it.copy(shows = it.shows + 1, lastShown = now) }
    }

    fun markOpened(context: Context, uuid: String, now: Long = System.currentTimeMillis()) {
        edit(context, uuid) { it.copy(lastOpened = now) }
    }

    fun markReminderFired(context: Context) =
        prefs(context).edit().putString(KEY_REMINDER_DAY, LocalDate.now().toString()).apply()

    fun reminderFiredToday(context: Context): Boolean =
        prefs(context).getString(KEY_REMINDER_DAY, null) == LocalDate.now().toString()

    private fun edit(context: Context, uuid: String, change: (Revisit.State) -> Revisit.State) {
        // A uuid with no stored entry, or with an unreadable one, starts from the default
        // Revisit.State.
        val current = all(context)[uuid] ?: Revisit.State()
        val next = change(current)
        val value = JSONObject()
            .put("shows", next.shows)
            .put("shown", next.lastShown)
            .put("opened", next.lastOpened)
        prefs(context).edit().putString(uuid, value.toString()).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
