/*
 * Collects analytics events as JSON lines in an on-disk queue and uploads them in batches of up to
 * 100 through flush. track stamps each event with a random id, the current time and the stored
 * session id, and drops null props; helpers such as taskToggled and searchClosed turn domain data
 * into coarse props first. Sessions come from activity lifecycle callbacks: the first started
 * activity asks SessionRules whether to continue or start a session, and the last stopped one
 * records the background time that rule later reads. Until init runs, track, once and
 * actedOutsideApp return silently, while flush calls init itself.
 */
package ru.tordevik.app.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.tordevik.app.api.ApiClient
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.Note

/**
 * Клиентская аналитика: события копятся в локальной очереди и отправляются пачками через [flush].
 */
object Analytics : Application.ActivityLifecycleCallbacks {

    private const val PREFS = "analytics"
    private const val KEY_BG_AT = "background_at"
    private const val KEY_SESSION = "session_id"
    private const val KEY_SESSION_AT = "session_started_at"
    /**
     * Passed to SessionRules.onForeground together with the stored session state.
     */
    private const val SESSION_GAP_MS = 30_000L
    private const val BATCH = 100

    /** Предел длины локальной очереди событий. */
    private const val MAX_QUEUE = 5000

    private lateinit var app: Context
    /**
     * True only after init has set app; queue and prefs() both need app.
     */
    private val ready get() = ::app.isInitialized

    private val lock = Any()
    /**
     * Counts activities between onStart and onStop, so only the 0 to 1 and 1 to 0 transitions
     * change foreground and the session.
     */
    private var started = 0

    @Volatile
    var screen: String? = null

    /** Приложение сейчас на переднем плане. Гейт для [actedOutsideApp]. */
    @Volatile
    var foreground = false
        private set

    /**
     * Lazy, so the file path under filesDir is resolved only on first use, after init.
     */
    private val queue by lazy { EventQueue(File(app.filesDir, "analytics/queue.jsonl"), MAX_QUEUE) }
    private fun prefs() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(application: Application) {
        app = application.applicationContext
        application.registerActivityLifecycleCallbacks(this)
    }

    fun track(name: String, vararg props: Pair<String, Any?>) {
        if (!ready) return
        val event = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("name", name)
            .put("client_ts", Instant.now().toString())
        // Before the first session starts there is no stored id, so the event carries no
        // session_id.
        prefs().getString(KEY_SESSION, null)?.let { event.put("session_id", it) }
        val p = JSONObject()
        for ((k, v) in props) {
            // A null value leaves the key out, a collection becomes a JSON array, and any other
            // value is put as it is.
            when (v) {
                null -> Unit
                is Collection<*> -> p.put(k, JSONArray(v))
                else -> p.put(k, v)
            }
        }
        event.put("props", p)
        append(event)
    }

    /** Событие один раз за всё время установки. */
    fun once(key: String, name: String, vararg props: Pair<String, Any?>) {
        if (!ready) return
        val p = prefs()
        val flag = "once_$key"
        if (p.getBoolean(flag, false)) return
        // The flag is written before tracking, so a second call with the same key returns at the
        // check above.
        p.edit().putBoolean(flag, true).apply()
        track(name, *props)
    }

    /** «Возраст» задачи в днях по createdAt, не меньше нуля. */
    fun ageDays(createdAt: Long): Long {
        val ms = System.currentTimeMillis() - createdAt
        // Integer division truncates: 36 hours gives 1. A createdAt in the future gives a negative
        // difference, which becomes 0.
        return (ms / 86_400_000L).coerceAtLeast(0)
    }

    fun taskToggled(note: Note, done: Boolean, from: String) {
        if (!done) {
            track("task_undone", "from" to from)
            return
        }
        val due = note.dueAt
        track(
            "task_done",
            "from" to from,
            "age_d" to ageDays(note.createdAt),
            "overdue" to (due != null && due < System.currentTimeMillis()),
            "due_source" to when {
                // With no due date the source is "none", whatever dueSource holds.
                due == null -> "none"
                note.dueSource == "ai" -> "ai"
                else -> "user"
            },
        )
    }

    /** Итог поиска шлём один раз, когда его покидают: [count] — число найденного, null — поиска не было. */
    fun searchClosed(outcome: String, count: Int?) {
        track(
            "search_run",
            "typed" to (count != null || outcome == "ask"),
            "results" to count?.let { if (it == 0) "0" else if (it <= 5) "1-5" else "6+" },
            "outcome" to outcome,
        )
    }

    /** Запоминает, откуда открыли экран; подсказка живёт [OPEN_HINT_TTL_MS]. */
    fun openFrom(from: String) {
        openHint = from
        openHintAt = System.currentTimeMillis()
    }

    private var openHint: String? = null
    private var openHintAt = 0L

    /** Забирает подсказку об источнике открытия, если она ещё не устарела, и сбрасывает её. */
    fun consumeOpenHint(): String? {
        val hint = openHint
        openHint = null
        // The hint is cleared even when stale: after openFrom at t, a call at t+6000 returns null.
        return hint?.takeIf { System.currentTimeMillis() - openHintAt < OPEN_HINT_TTL_MS }
    }

    /**
     * Unlike consumeOpenHint, this check leaves the hint in place.
     */
    fun hasOpenHint() = openHint != null && System.currentTimeMillis() - openHintAt < OPEN_HINT_TTL_MS

    private const val OPEN_HINT_TTL_MS = 5_000L

    fun entry(entry: String) {
        // Overrides the EntryPoints lookup on the next foreground start.
        pendingEntry = entry
    }

    /** Точка входа для ближайшего [onActivityStarted]; после использования сбрасывается. */
    private var pendingEntry: String? = null

    /**
     * Действие пользователя, пока приложение не на переднем плане: открывает сессию,
     * которая сразу отмечена как ушедшая в фон.
     */
    fun actedOutsideApp(entry: String) {
        if (!ready || foreground) return
        // Holds the same lock as onActivityStarted, so the two never read and write session prefs
        // at the same time.
        synchronized(lock) { startSession(entry, System.currentTimeMillis(), endsNow = true) }
    }

    private fun append(event: JSONObject) {
        try {
            queue.append(event.toString())
        } catch (e: IOException) {
            // Теряем это одно событие, а не падаем.
            Log.w(TAG, "не записали событие", e)
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun flush(context: Context) {
        // Without consent the method returns and the queue is left as it is.
        if (!LegalConsent.isAccepted(context)) return
        if (!ready) init(context.applicationContext as Application)
        while (true) {
            val batch = queue.take(BATCH)
            if (batch.isEmpty()) return
            val events = JSONArray()
            for (line in batch) {
                // Unparseable lines are skipped here but still counted in batch.size, so drop
                // removes them too.
                runCatching { events.put(JSONObject(line)) } // битую строку пропускаем
            }
            val body = JSONObject().put("events", events)
            ApiClient.post(context, "/v1/events", body, false)
            // Runs only after post returns, so a post that throws leaves the batch queued for a
            // later flush.
            queue.drop(batch.size)
            // A batch shorter than 100 means the queue is drained; 250 queued events go out as
            // 100, 100 and 50.
            if (batch.size < BATCH) return
        }
    }

    // --- сессии по onStart/onStop процесса --------------------------------------------------

    private fun startSession(entry: String, now: Long, endsNow: Boolean = false) {
        val p = prefs()
        val state = SessionRules.State(
            id = p.getString(KEY_SESSION, null),
            startedAt = p.getLong(KEY_SESSION_AT, 0L),
            backgroundAt = p.getLong(KEY_BG_AT, 0L),
        )
        // Continue keeps the stored session and only clears the background mark; Start may carry
        // the session that has just ended.
        val decision = SessionRules.onForeground(state, now, SESSION_GAP_MS)
        val ending = when (decision) {
            SessionRules.Decision.Continue -> {
                p.edit().remove(KEY_BG_AT).apply()
                return
            }
            is SessionRules.Decision.Start -> decision.end
        }
        // Прежняя сессия, если она была, закрывается перед началом новой.
        ending?.let { append(event("session_end", it.id, it.at, "duration_s" to it.durationS)) }
        val id = UUID.randomUUID().toString()
        val edit = p.edit().putString(KEY_SESSION, id).putLong(KEY_SESSION_AT, now)
        // For actedOutsideApp the new session is marked as already in the background at its start
        // time, so SessionRules sees it as backgrounded on the next foreground.
        if (endsNow) edit.putLong(KEY_BG_AT, now) else edit.remove(KEY_BG_AT)
        edit.apply()
        append(event("session_start", id, now, "entry" to entry))
    }

    /**
     * Unlike track, takes the session id and timestamp explicitly instead of reading prefs and the
     * clock.
     */
    private fun event(name: String, session: String, at: Long, vararg props: Pair<String, Any?>): JSONObject {
        val p = JSONObject().apply { props.forEach { (k, v) -> put(k, v) } }
        return JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("name", name)
            .put("client_ts", Instant.ofEpochMilli(at).toString())
            .put("session_id", session)
            .put("props", p)
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment: only the first started activity, with started at 0, opens or continues a
        // session.
        if (started++ == 0) {
            foreground = true
            // An entry set through entry() wins once and is then cleared.
            val entry = pendingEntry ?: EntryPoints.of(activity)
            pendingEntry = null
            synchronized(lock) { startSession(entry, System.currentTimeMillis()) }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamps to 0 if stops ever outnumber starts.
        if (--started <= 0) {
            started = 0
            foreground = false
            // Read back by startSession as backgroundAt on the next foreground.
            prefs().edit().putLong(KEY_BG_AT, System.currentTimeMillis()).apply()
        }
    }

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, out: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private const val TAG = "Analytics"
}
