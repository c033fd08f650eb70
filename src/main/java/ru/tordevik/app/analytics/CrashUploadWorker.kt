/*
 * Sends pending crash reports in the background through CrashReporter.flush once a network
 * connection is available. When flush throws an IOException, the job is retried with exponential
 * backoff starting at 30 seconds. enqueueIfPending schedules work only when report files exist. It
 * uses one unique name with KEEP, so repeated calls while a job is queued add nothing.
 */
package ru.tordevik.app.analytics

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.tordevik.app.data.LegalConsent

/**
 * Отправка [CrashReporter.flush] через WorkManager: ждёт сети, при [IOException]
 * повторяет до 10 попыток.
 */
class CrashUploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Consent is checked before flushing. Without it the job returns success, so no backoff
        // cycle runs and the files stay on disk until the job is enqueued again.
        if (!LegalConsent.isAccepted(applicationContext)) return@withContext Result.success()
        try {
            CrashReporter.flush(applicationContext)
            Result.success()
        } catch (e: IOException) {
            // runAttemptCount starts at 0, so up to 10 retries are requested. After that, success
            // ends the chain, and the unsent files remain for a later enqueueIfPending.
            if (runAttemptCount < 10) Result.retry() else Result.success()
        }
    }

    companion object {
        private const val UNIQUE = "crash-upload"

        /** Ставим только если очередь непуста. KEEP: уже поставленная работа
         *  не перезапускается. */
        fun enqueueIfPending(context: Context) {
            if (!CrashReporter.hasPending(context)) return
            val request = OneTimeWorkRequest.Builder(CrashUploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.KEEP, request)
        }
    }
}
