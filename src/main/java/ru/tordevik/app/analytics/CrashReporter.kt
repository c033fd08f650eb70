package ru.tordevik.app.analytics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.tordevik.app.BuildConfig
import ru.tordevik.app.api.ApiClient
import ru.tordevik.app.api.ApiException
import ru.tordevik.app.data.LegalConsent

/**
 * Своя система крашей. Источники:
 * - Default Uncaught Handler → файл → отправка через [flush];
 * - ApplicationExitInfo (API 30): ANR, native-крэши и убийство по памяти
 *   достаём на следующем запуске.
 *
 * Один файл на отчёт.
 */
object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val PREFS = "crashes"
    private const val KEY_EXIT_TS = "last_exit_ts"
    private const val STACK_CHARS = 32_000
    private const val BATCH = 20

    private fun dir(context: Context) = File(context.filesDir, "crashes")

    /** Ставит default handler: сохраняет отчёт в файл и передаёт исключение
     *  прежнему обработчику. */
    fun install(context: Context) {
        val appContext = context.applicationContext
        // Captured before replacing it, so the earlier handler still runs after the report is
        // written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                save(appContext, report(
                    kind = "crash",
                    exception = throwable.javaClass.name,
                    message = throwable.message,
                    stack = throwable.stackTraceToString(),
                    foreground = Analytics.foreground,
                ))
            }
            // Runs even when saving failed, because runCatching above swallows any error from
            // save.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Подбирает ApplicationExitInfo (API 30) с предыдущих запусков: ANR,
     * нативные крэши, убийство по памяти на экране. ANR и нативные крэши
     * JVM-hook не перехватывает.
     */
    fun collectExits(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // 0 on the first run, so every exit the system still keeps counts as new.
            val last = prefs.getLong(KEY_EXIT_TS, 0L)
            val am = context.getSystemService(ActivityManager::class.java)
            // Asks for at most 5 recent exits. Anything older than those is never seen.
            val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, 5)
                .filter { it.timestamp > last }
            for (exit in exits) toReport(exit)?.let { save(context, it) }
            // The watermark moves to the newest of all new exits, including ones toReport skipped,
            // so they are not read again. With no new exits the stored value stays.
            exits.maxOfOrNull { it.timestamp }?.let { prefs.edit().putLong(KEY_EXIT_TS, it).apply() }
        }.onFailure { Log.w(TAG, "не прочитали причины завершения", it) }
    }

    private fun toReport(exit: ApplicationExitInfo): JSONObject? {
        // Lower importance means more visible. VISIBLE or better counts as on screen.
        val fg = exit.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        val (kind, stack) = when (exit.reason) {
            ApplicationExitInfo.REASON_ANR -> "anr" to (mainThread(exit) ?: exit.description ?: "ANR")
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "native" to (exit.description ?: "native crash")
            ApplicationExitInfo.REASON_LOW_MEMORY ->
                // Собираем только убийство по памяти, когда процесс был виден пользователю.
                if (!fg) return null
                else "low_memory" to "low memory kill, pss=${exit.pss} KB"
            else -> return null
        }
        // The exception field is the kind in upper case, e.g. "ANR". ts is the time of the exit,
        // not now.
        return report(kind, kind.uppercase(), exit.description, stack, fg, at = exit.timestamp)
    }

    /** Блок main-потока из trace-дампа ANR. */
    private fun mainThread(exit: ApplicationExitInfo): String? = runCatching {
        exit.traceInputStream?.bufferedReader()?.use { mainThreadOf(it.readText()) }
    }.getOrNull()

    /** Блок main-потока между его заголовком и пустой строкой. Стек урезается
     *  до первых 32k символов, поэтому берём только главный поток. Без
     *  заголовка возвращает дамп целиком. */
    internal fun mainThreadOf(trace: String): String {
        // A "main" header followed by its frames and then a blank line yields just the header and
        // frames. Without a blank line the rest of the dump is kept.
        val start = trace.indexOf("\"main\"").takeIf { it >= 0 } ?: return trace
        return trace.substring(start).substringBefore("\n\n")
    }

    private fun report(
        kind: String,
        exception: String?,
        message: String?,
        stack: String,
        foreground: Boolean,
        at: Long = System.currentTimeMillis(),
    ): JSONObject {
        val rt = Runtime.getRuntime()
        // Heap headroom in MiB is max minus used (total − free). For example, max 512, total 200
        // and free 50 give 362.
        val free = (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / 1_048_576L
        return JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("kind", kind)
            .put("ts", Instant.ofEpochMilli(at).toString())
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("os_version", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".take(100))
            .put("exception", exception?.take(200))
            .put("message", message?.take(300))
            .put("stack", stack.take(STACK_CHARS))
            .put("screen", Analytics.screen?.take(64))
            .put("foreground", foreground)
            .put("free_mem_mb", free)
    }

    private fun save(context: Context, report: JSONObject) {
        val d = dir(context).apply { mkdirs() }
        // The random id is the file name, so each report gets its own file and flush deletes by
        // name.
        File(d, report.getString("id") + ".json").writeText(report.toString())
    }

    private fun pending(context: Context): List<File> =
        dir(context).listFiles { file -> file.name.endsWith(".json") }
            ?.sortedBy { it.name }
            .orEmpty()

    fun hasPending(context: Context): Boolean = pending(context).isNotEmpty()

    /**
     * Шлёт все накопленные файлы пачками и стирает. Без согласия с условиями — no-op.
     * Ошибки 5xx, 401, 429 и отсутствие согласия пробрасывает (файлы остаются),
     * прочий отказ сервера — логирует и стирает пачку.
     */
    fun flush(context: Context) {
        // Checked before any file is read, so without consent reports stay on disk.
        if (LegalConsent.isAccepted(context).not()) return
        for (batch in pending(context).chunked(BATCH)) {
            val arr = JSONArray()
            // A file that cannot be read or parsed is deleted and left out, and the rest of the
            // batch still goes.
            for (f in batch) runCatching { arr.put(JSONObject(f.readText())) }
                .onFailure { f.delete() } // битый файл не отправить — удаляем
            try {
                ApiClient.post(context, "/v1/crashes", JSONObject().put("crashes", arr))
            } catch (e: ApiException) {
                // Rethrowing leaves this batch and all later ones on disk. Any other rejection
                // falls through to deletion.
                when {
                    // Эти прервут всю цепочку — файлы оставляем, уйдут в другой раз.
                    e.status >= 500 || e.status == 401 || e.status == 429 ||
                        e.code == "legal_consent_required" -> throw e
                    else -> Log.w(TAG, "сервер отверг отчёты о крашах: ${e.code}")
                }
            }
            // Reached after success or a logged rejection, so a rejected batch is dropped for
            // good.
            for (f in batch) f.delete()
        }
    }
}
