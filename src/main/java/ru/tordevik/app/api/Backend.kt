package ru.tordevik.app.api

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.analytics.CrashReporter
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.sync.SyncEngine
import ru.tordevik.app.sync.SyncStore
import ru.tordevik.app.sync.SyncWorker

/**
 * Фасад над бэкендом.
 *
 *  - текущий [state] и [offlineSince] для интерфейса;
 *  - [syncNow] — немедленная синхронизация в фоне;
 *  - [syncIfStale] — мягкий пинок при переднем плане;
 *  - [sync] — один прогон: возвращает, нужен ли повтор.
 */
object Backend {

    sealed interface State {
        /** Статус ещё неизвестен (запросов не было). */
        data object Unknown : State

        /** Идёт обмен с сервером. */
        data object Syncing : State

        /** Обмен с сервером успешен. */
        data class Online(
            val userId: String,
            val anonymous: Boolean,
            val at: Long,
            val pulled: Int,
            /** Медиа ждут расшифровки. */
            val mediaWaiting: Boolean = false,
        ) : State

        /** Синхронизация не удалась; [reason] — причина для интерфейса. */
        data class Offline(val reason: String, val at: Long) : State
    }

    private const val TAG = "Backend"

    /**
     * Порог свежести: пинок при переднем плане не дёргает сеть чаще, чем
     * раз в эти мс. Делает `syncIfStale` безвредным для любой частоты вызова.
     */
    private const val STALE_MS = 30_000L

    /** Сколько после отправки медиа ждём их расшифровки на сервере. */
    private const val AWAIT_MEDIA_MS = 15 * 60_000L

    /** Сколько временных сбоев подряд переводят в офлайн. */
    private const val OFFLINE_AFTER = 3
    private const val QUIET_RETRY_S = 5L

    /** Сервер просит следующий прогон не позже этого (с) — значит, обработка идёт. */
    private const val WATCH_HINT_MAX_S = 15

    /** Текущее состояние связи с сервером (наблюдаемое). */
    var state: State by mutableStateOf(State.Unknown)
        private set

    /**
     * Когда (мс) синхронизация впервые ушла в офлайн; остаётся не-null,
     * пока снова не пройдёт удачный прогон.
     */
    var offlineSince: Long? by mutableStateOf(null)
        private set

    @Volatile
    private var failures = 0

    /** На сервере идёт обработка — следить за ней, пока экран открыт. */
    @Volatile
    private var processing = false

    /** Слежение за текущей обработкой исчерпало [WATCH_MAX_MS]. */
    @Volatile
    private var watchSpent = false
    /** Приложение на переднем плане. */
    @Volatile
    private var foreground = false
    /** Ветка слежения — отменяется при уходе с переднего плана. */
    private var watcher: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Последнее состояние до Syncing — к нему возвращаемся после
     * временного сбоя.
     */
    private var settled: State = State.Unknown

    /**
     * Синхронизировать в фоновом потоке. Ничего не делает, если синхронизация
     * уже идёт или оферта не принята. Результат попадает в [state].
     */
    fun syncNow(context: Context) {
        // Syncing is set before launching, so sync() sees it and keeps the earlier settled state.
        if (state == State.Syncing) return
        // Без принятой оферты в сеть не ходим.
        if (!LegalConsent.isAccepted(context)) return
        state = State.Syncing
        val app = context.applicationContext
        scope.launch {
            // Этот путь идёт мимо WorkManager, поэтому повтор при
            // необходимости ставим сами.
            if (sync(app) == Outcome.RETRY) SyncWorker.requestRetry(app)
        }
    }

    /**
     * Вызывать при смене переднего плана: включает слежение за обработкой
     * или отменяет его.
     */
    fun setForeground(context: Context, on: Boolean) {
        foreground = on
        if (on) watchProcessing(context) else watcher?.cancel()
    }

    /**
     * Живая доводка обработки: пока она идёт и приложение на переднем плане,
     * синхронизируем каждые [WATCH_STEP_MS], но не дольше [WATCH_MAX_MS].
     */
    private fun watchProcessing(context: Context) {
        if (!foreground || !processing || watchSpent) return
        if (watcher?.isActive == true) return
        val app = context.applicationContext
        watcher = scope.launch {
            // The deadline is per launch: 2 minutes at a 2 s step gives about 60 polls.
            val deadline = System.currentTimeMillis() + WATCH_MAX_MS
            while (foreground && processing && System.currentTimeMillis() < deadline) {
                delay(WATCH_STEP_MS)
                // A run started elsewhere skips the tick without stopping the loop; only the
                // deadline or a failed run ends it.
                if (state == State.Syncing || !foreground) continue
                // Неудачный прогон прекращает слежение.
                if (sync(app) != Outcome.OK) break
            }
            // Ушли по таймауту, а обработка не закончилась: не запускать
            // слежение снова, пока не уйдёт новая работа.
            if (processing && System.currentTimeMillis() >= deadline) watchSpent = true
        }
    }

    /** Мягкий пинок при переднем плане: не дёргает сеть чаще [STALE_MS]. */
    fun syncIfStale(context: Context) {
        val age = System.currentTimeMillis() - SyncStore.lastSyncAt(context)
        if (age >= STALE_MS) syncNow(context)
    }

    /** Один прогон синхронизации. Возвращает, нужен ли повтор. */
    fun sync(context: Context): Outcome {
        if (!LegalConsent.isAccepted(context)) {
            // Без принятой оферты сбрасываем состояние и в сеть не ходим.
            state = State.Unknown
            return Outcome.FAILED
        }
        // Запоминаем последнее устойчивое состояние для возврата после
        // временного сбоя.
        if (state != State.Syncing) settled = state
        state = State.Syncing
        return try {
            syncOnce(context)
        } finally {
            // Профиль тянем ВСЕГДА: и после удачного прогона, и после сбоя.
            Account.refresh(context)
        }
    }

    private fun syncOnce(context: Context): Outcome {
        return try {
            val result = SyncEngine.run(context)
            state = State.Online(
                userId = AuthStore.userId(context) ?: "",
                anonymous = AuthStore.isAnonymous(context),
                at = System.currentTimeMillis(),
                pulled = result.pulled,
                mediaWaiting = result.mediaWaiting,
            )
            // offlineSince is cleared only by a successful run.
            offlineSince = null
            // Resetting here makes failures count only consecutive failures.
            failures = 0
            // Сбои боковых отправок только пишутся в лог.
            sendStats(context)
            // Сообщения: их сбой не роняет синхронизацию.
            runCatching { Announcements.refresh(context) }
                .onFailure { Log.i(TAG, "сообщения не получены: $it") }
            // Обработка идёт, если сервер просит скорый прогон или ждём
            // расшифровки медиа.
            processing = result.nextSyncIn?.let { it <= WATCH_HINT_MAX_S } == true ||
                awaitingMedia(context)
            // Ушло новое — слежение снова разрешено.
            if (result.pushed > 0 || result.uploaded > 0) watchSpent = false
            // This is also reached from inside the watcher's own sync; the isActive check makes
            // that a no-op, so no second watcher starts.
            watchProcessing(context)
            // Ждём медиа — запланировать поздний прогон.
            if (awaitingMedia(context)) SyncWorker.requestLater(context)
            // Следующий прогон — когда просит сервер.
            result.nextSyncIn?.let { SyncWorker.requestIn(context, it.toLong()) }
            // mediaWaiting is MediaSync's transient refusal of a file (5xx, 429, no network), not
            // the wait for decoding: the run reports RETRY so the file goes out on another pass.
            if (result.mediaWaiting) Outcome.RETRY else Outcome.OK
        } catch (e: ApiException) {
            // Сервер ответил, но отказал.
            Log.w(TAG, "сервер ответил ошибкой", e)
            val why = when (e.code) {
                "legal_consent_required" -> "нужно обновить приложение"
                "upgrade_required" -> "нужно обновить приложение"
                "sign_in_required" -> "нужно войти снова"
                else -> "ошибка сервера: ${e.code}"
            }
            // Всё, что НЕ 5xx и НЕ 429 — наш запрос сам по себе плох.
            if (e.status >= 500 || e.status == 429) {
                failed(context, why)
            } else {
                // Повторять такой запрос бессмысленно.
                offline(why)
                Outcome.FAILED
            }
        } catch (e: IOException) {
            // Нет связи — временный сбой.
            Log.i(TAG, "нет связи с ${ApiClient.baseUrl}: $e")
            failed(context, "нет связи с сервером")
        } catch (e: Exception) {
            Log.e(TAG, "сбой синхронизации", e)
            offline("сбой синхронизации")
            Outcome.FAILED
        }
    }

    /**
     * Временный сбой (сеть, 5xx или 429): вернуть прежнее состояние и
     * запланировать повтор; после [OFFLINE_AFTER] сбоев подряд — офлайн.
     */
    private fun failed(context: Context, reason: String): Outcome {
        failures++
        if (failures >= OFFLINE_AFTER) {
            offline(reason)
            // Past the threshold, a retry is left to the caller (syncNow hands RETRY to
            // SyncWorker).
            return Outcome.RETRY
        }
        state = settled
        // The backoff grows with the streak: 5 s after the first failure, 10 s after the second.
        // The third failure goes offline instead.
        SyncWorker.requestIn(context, failures * QUIET_RETRY_S)
        // OK even though the run failed: the retry is already scheduled above, so syncNow must not
        // request another one.
        return Outcome.OK
    }

    /** Пометить офлайн. */
    private fun offline(reason: String) {
        state = State.Offline(reason, System.currentTimeMillis())
        // Даём только первому провалу взвести отсчёт — иначе каждый повторный
        // офлайн-прогон сдвигал бы начало.
        if (offlineSince == null) offlineSince = System.currentTimeMillis()
    }

    /**
     * Отправить накопившиеся отчёты о сбоях и события аналитики. Каждая
     * отправка независима; её сбой только пишется в лог.
     */
    private fun sendStats(context: Context) {
        runCatching { CrashReporter.flush(context) }
            .onFailure { Log.i(TAG, "краши не отправлены: $it") }
        runCatching { Analytics.flush(context) }
            .onFailure { Log.i(TAG, "события не отправлены: $it") }
    }

    /**
     * Медиа ждут расшифровки, и с их отправки прошло меньше [AWAIT_MEDIA_MS].
     */
    private fun awaitingMedia(context: Context): Boolean =
        NotesStore.awaitingMediaText() &&
            System.currentTimeMillis() - SyncStore.mediaSentAt(context) < AWAIT_MEDIA_MS

    /** Итог одного прогона синхронизации. */
    enum class Outcome { OK, RETRY, FAILED }

    /** Предельная длительность одного цикла слежения за обработкой. */
    private const val WATCH_MAX_MS = 2 * 60_000L

    /** Шаг опроса при слежении за обработкой. */
    private const val WATCH_STEP_MS = 2_000L
}
