/*
 * Runs `Backend.sync` as WorkManager work and offers several ways to enqueue it. `doWork` maps the
 * sync outcome to a work result on the IO dispatcher. The companion enqueues the same worker under
 * five separate unique names, each requiring a connected network. Replace, append and keep
 * policies therefore act only within one name, so a delayed follow-up never cancels a pending
 * retry or the periodic run. `requestSoon` debounces on the main thread and ends in `requestNow`,
 * while `getForegroundInfo` supplies the silent notification used when the work runs in the
 * foreground, as expedited requests may.
 */
package ru.tordevik.app.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.tordevik.app.R
import ru.tordevik.app.api.Backend

/**
 * Фоновая синхронизация через WorkManager.
 * [schedulePeriodic] ставит 15-минутный периодический синк; [requestSoon] — разовый
 * с небольшим дебаунсом.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // The channel is created only when missing, so repeated foreground starts reuse it;
        // minimum importance, minimum priority and silent mode keep the notification unobtrusive.
        if (nm.getNotificationChannel(URGENT_CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    URGENT_CHANNEL,
                    "Отправка заметок",
                    NotificationManager.IMPORTANCE_MIN,
                ),
            )
        }
        val notification = NotificationCompat
            .Builder(applicationContext, URGENT_CHANNEL)
            .setSmallIcon(R.drawable.ic_notif_logo)
            .setContentTitle("Отправляю заметку")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .build()
        return ForegroundInfo(URGENT_NOTIF_ID, notification)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // `Result.retry()` waits according to the request's backoff: 30 s exponential for
        // `requestNow`, `requestUrgent` and `requestRetry`, and WorkManager's defaults for the
        // requests that set none.
        when (Backend.sync(ctx)) {
            // FAILED тоже завершает работу успехом — WorkManager её не повторяет.
            Backend.Outcome.OK, Backend.Outcome.FAILED -> Result.success()
            Backend.Outcome.RETRY -> Result.retry() // повторить со стандартным бэкоффом.
        }
    }

    companion object {
        /**
         * Each kind of request has its own unique name so that its policy only affects earlier
         * requests of the same kind.
         */
        private const val PERIODIC = "sync-periodic"
        private const val UNIQUE = "sync"
        private const val AWAIT = "sync-await-media"
        private const val AWAIT_DELAY_S = 10L
        private const val RETRY = "sync-retry"
        private const val RETRY_DELAY_S = 15L
        private const val FOLLOW_UP = "sync-follow-up"

        private val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        private const val DEBOUNCE_MS = 3_000L
        private const val URGENT_CHANNEL = "sync_urgent"
        private const val URGENT_NOTIF_ID = 7301

        private val handler = Handler(Looper.getMainLooper())
        /**
         * Read and written only inside runnables on the main looper, which is why this plain var
         * needs no locking.
         */
        private var pending: Runnable? = null

        /**
         * Отложенная отправка: вызовы в пределах [DEBOUNCE_MS] сливаются в один
         * [requestNow]. Весь дебаунс исполняется на главном потоке через [handler].
         */
        fun requestSoon(context: Context) {
            val appCtx = context.applicationContext
            handler.post {
                // Cancelling the previous runner restarts the 3 s window: calls at 0 s and 2 s
                // leave one runner that fires at 5 s, giving a single `requestNow`.
                pending?.let { handler.removeCallbacks(it) }
                // The application context is captured because the runnable may live for several
                // seconds after the caller is gone.
                val runner = Runnable { requestNow(appCtx) }
                pending = runner
                handler.postDelayed(runner, DEBOUNCE_MS)
            }
        }

        /** Экспедированный синк; без квоты выполняется как обычная работа. */
        fun requestUrgent(context: Context) {
            val work = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(network)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // Shares the "sync" name with `requestNow`; `APPEND_OR_REPLACE` queues this run after
            // any unfinished sync, or replaces the chain if it failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.APPEND_OR_REPLACE, work)
        }

        /** Немедленно, как только есть сеть. */
        fun requestNow(context: Context) {
            val work = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(network)
                // Повтор при неудаче — с растущей паузой.
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                work,
            )
        }

        /** Синк с отсрочкой [AWAIT_DELAY_S] секунд; заменяет ранее поставленный. */
        fun requestLater(context: Context) {
            val work = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(network)
                .setInitialDelay(AWAIT_DELAY_S, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                AWAIT,
                ExistingWorkPolicy.REPLACE,
                work,
            )
        }

        /** Повтор через [RETRY_DELAY_S] секунд; уже поставленный повтор не заменяется. */
        fun requestRetry(context: Context) {
            val work = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(network)
                .setInitialDelay(RETRY_DELAY_S, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                RETRY,
                ExistingWorkPolicy.KEEP,
                work,
            )
        }

        /** Синк через [seconds] (в пределах 1–120 с); заменяет ранее поставленный. */
        fun requestIn(context: Context, seconds: Long) {
            val work = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(network)
                .setInitialDelay(seconds.coerceIn(1L, 120L), TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                FOLLOW_UP,
                ExistingWorkPolicy.REPLACE,
                work,
            )
        }

        /** WorkManager enforces 15 min minimum. */
        fun schedulePeriodic(context: Context) {
            val work = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(network)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                work,
            )
        }
    }
}
