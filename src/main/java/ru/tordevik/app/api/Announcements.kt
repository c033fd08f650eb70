package ru.tordevik.app.api

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import ru.tordevik.app.analytics.Analytics

/**
 * Клиент системы анонсов — показ в модалке.
 *
 * Правила показа неблокирующих анонсов:
 *  - показываются только после первого onResume (openedAt выставлен),
 *    и только если анонс появился на устройстве ДО начала текущего открытия.
 *    Так анонс, полученный во время открытия, всплывает в следующем открытии.
 *  - не больше одного за открытие (shownThisOpen).
 *  - "once"         — один раз на устройство (shown), после — скрыт.
 *  - "until_action" — пока не нажата кнопка действия (acted).
 *  - иначе          — один раз за каждое открытие.
 *  - blocking — каждый вход, игнорирует shown; гаснет только по кнопке действия (acted).
 *
 * Соглашения:
 *  - Кэш на устройстве: prefs "announcements": список ("list"),
 *    "shown:{id}:{version}", "acted:{id}:{version}", "received:{id}:{version}" (epoch ms).
 *  - Показ — Compose-стейт current.
 */
object Announcements {

    /** Кнопка модалки. action по умолчанию close; value — необязательное значение. */
    data class Button(val label: String, val action: String, val value: String?, val primary: Boolean)

    data class Item(
        val id: Int,
        val version: String,
        val title: String,
        val body: String,
        val imageUrl: String?,
        val buttons: List<Button>,
        val frequency: String,   // once | until_action | иначе — раз за открытие
        val blocking: Boolean,   // true → гаснет только кнопкой-действием
    ) {
        /** Ключ прочтения/показа; version в нём — смена версии сбрасывает "once"/"acted". */
        val key: String get() = "$id:$version"
    }

    // Compose-стейт модалки.
    private val currentState = mutableStateOf<Item?>(null)
    val current: Item? get() = currentState.value

    // Старт открытия: показываются только анонсы, пришедшие раньше этого момента.
    private var openedAt: Long = 0L
    // Пауза в фоне не короче REOPEN_MS (30 мин) считается новым открытием; короче — тем же.
    private const val REOPEN_MS = 30 * 60 * 1000L
    private var pausedAt: Long = 0L
    // Показан ли неблокирующий анонс за это открытие — не больше одного за раз.
    // Не persisted.
    private var shownThisOpen = false

    /** Запуск процесса. openedAt не ставим — его выставит первый onResume. */
    fun onLaunch() {
        // With openedAt at 0, the next onResume always starts a new open, whatever pausedAt holds.
        openedAt = 0L
    }

    /** Каждый переход в foreground. */
    fun onResume(context: Context) {
        val now = System.currentTimeMillis()
        val last = openedAt
        // pausedAt of 0 means no onPause yet, so only the first-open branch can fire. Paused at t,
        // resumed at t + 1,799,999 ms keeps the open; at t + 1,800,000 it starts a new one.
        if (last == 0L || (pausedAt > 0L && now - pausedAt >= REOPEN_MS)) {
            openedAt = now   // первое открытие или долгий перерыв — новое открытие
            shownThisOpen = false
        }
        // Иначе — короткий сворот: openedAt не трогаем, то же открытие.
        pick(context)
    }

    /** Приложение ушло в фон — момент сворота. Вместе со временем возврата решает, «то же» это открытие или новое. */
    fun onPause() {
        pausedAt = System.currentTimeMillis()
    }

    /**
     * Тянет актуальное с бэка (GET /v1/announcements), сохраняет список,
     * запоминает время получения новых (received), затем на главном потоке показывает что положено.
     */
    @Throws(ApiException::class)
    fun refresh(context: Context) {
        val body = ApiClient.get(context, "/v1/announcements")
        val list = body?.optJSONArray("announcements") ?: JSONArray()
        val plain = prefs(context)
        val now = System.currentTimeMillis()
        val editor = plain.edit().putString("list", list.toString())
        for (item in parse(list)) {
            // Keeps the first receipt time per id:version; a new version gets a new key and a
            // fresh stamp.
            if (!plain.contains("received:${item.key}")) {
                editor.putLong("received:${item.key}", now)
            }
        }
        editor.apply()
        // pick writes Compose state and shownThisOpen, so it is posted to the main looper instead
        // of running on the caller's thread.
        Handler(Looper.getMainLooper()).post { pick(context) }
    }

    /** Закрыли анонс — снимаем с экрана; в prefs ничего не пишем. */
    fun dismissed(context: Context, item: Item) {
        currentState.value = null
        Analytics.track("announcement_action", "id" to item.id, "action" to "close")
    }

    /**
     * Сработала кнопка.
     *  - "update" у blocking — модалка НЕ закрывается и acted не ставится.
     *  - иначе — ставится acted, модалка закрывается.
     */
    fun acted(context: Context, item: Item, button: Button) {
        // A blocking item's "update" button leaves acted unset and the modal up, so it stays on
        // every entry.
        if (!item.blocking || button.action != "update") {
            prefs(context).edit().putBoolean("acted:${item.key}", true).apply()
            currentState.value = null
        }
        Analytics.track("announcement_action", "id" to item.id, "action" to button.action)
    }

    /** Выбирает, что показать, и взводит. Вызывать при возврате в приложение. */
    private fun pick(context: Context) {
        // Never replaces a modal already on screen; a dismissed blocking item comes back on the
        // next pick because dismissed writes no prefs.
        if (currentState.value != null) return
        val plain = prefs(context)
        // A corrupt cached list falls back to empty, so nothing is shown.
        val list = try {
            JSONArray(plain.getString("list", "[]"))
        } catch (_: Throwable) {
            JSONArray()
        }
        // List order from the server decides priority; only the first match is shown.
        val next = parse(list).firstOrNull { item ->
            val acted = plain.getBoolean("acted:${item.key}", false)
            val shown = plain.getLong("shown:${item.key}", 0L)
            // A missing received stamp defaults to Long.MAX_VALUE, so a non-blocking item refresh
            // never recorded is never shown; blocking items skip this check.
            val receivedAt = plain.getLong("received:${item.key}", Long.MAX_VALUE)
            when {
                item.blocking -> !acted   // блокирующий — каждый вход до кнопки
                shownThisOpen -> false    // неблокирующий уже показан за это открытие
                openedAt == 0L -> false   // ещё не было первого входа
                // Equality counts as this open: an item received in the same millisecond the open
                // started waits for the next open.
                receivedAt >= openedAt -> false   // пришёл за это открытие — ждёт следующего
                else -> when (item.frequency) {
                    "once" -> shown == 0L
                    "until_action" -> !acted   // гаснет навсегда кнопкой-действием
                    else -> shown < openedAt   // один раз за каждое открытие
                }
            }
        }
        if (next != null) {
            // Stamped for blocking items too, though only non-blocking frequencies read it. For
            // the per-open rule, shown < openedAt means not yet shown in this open.
            plain.edit().putLong("shown:${next.key}", System.currentTimeMillis()).apply()
            // Blocking items do not use up the one-per-open slot, so a non-blocking item can still
            // follow once the blocking one is gone.
            if (!next.blocking) shownThisOpen = true   // неблокирующий — за это открытие всё
            currentState.value = next
            Analytics.track("announcement_shown", "id" to next.id, "blocking" to next.blocking)
        }
    }

    /** Картинка анонса: качает по image_url и кэширует с ключом id-version. null — нет. */
    fun image(context: Context, item: Item): Bitmap? {
        val url = item.imageUrl ?: return null
        val cacheDir = File(context.cacheDir, "announcements").apply { mkdirs() }
        // The file name carries the version, so a new version downloads again.
        val file = File(cacheDir, "${item.id}-${item.version}")
        if (!file.exists()) {
            runCatching {
                val conn = (URL(ApiClient.baseUrl + url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                }
                try {
                    // A non-200 response writes no file, and the next call retries.
                    if (conn.responseCode == 200) conn.inputStream.use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                } finally {
                    conn.disconnect()
                }
            }.onFailure { file.delete() } // a download cut short is not kept, so the next call retries
        }
        // decodeFile returns null for undecodable data.
        return if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }

    private fun parse(list: JSONArray): List<Item> {
        val out = ArrayList<Item>()
        for (i in 0 until list.length()) {
            // Entries that are not objects are skipped rather than failing the whole list.
            val o = list.optJSONObject(i) ?: continue
            val buttons = o.optJSONArray("buttons") ?: JSONArray()
            out.add(
                Item(
                    id = o.optInt("id"),
                    version = o.optString("version"),
                    title = o.optString("title"),
                    body = o.optString("body"),
                    imageUrl = o.str("image_url"),
                    buttons = (0 until buttons.length()).mapNotNull { j ->
                        val b = buttons.optJSONObject(j) ?: return@mapNotNull null
                        Button(
                            label = b.optString("label"),
                            action = b.optString("action", "close"),
                            value = b.str("value"),
                            primary = b.optBoolean("primary"),
                        )
                    },
                    frequency = o.optString("frequency", "once"),
                    blocking = o.optBoolean("blocking"),
                )
            )
        }
        return out
    }

    /** Строка из JSON с nullable-полями: отсутствующее/пустое → null. */
    private fun JSONObject.str(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

    private const val PREFS = "announcements"
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
