package ru.tordevik.app

import android.app.Application
import android.content.Context
import androidx.work.Configuration

import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.analytics.CrashReporter
import ru.tordevik.app.analytics.CrashUploadWorker
import ru.tordevik.app.api.ApiClient
import ru.tordevik.app.capture.CaptureRefreshWorker
import ru.tordevik.app.widget.Widgets

/**
 * Application entry point: sets up app-wide infrastructure (crash reporting, analytics, API client,
 * widgets and background work).
 */
class TordevikApp : Application(), Configuration.Provider {
    /** WorkManager also starts on first use where androidx.startup's provider has not run (Robolectric). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Touch AppStart so it is initialised as early as possible.
        AppStart.at
        CrashReporter.install(this)
        Analytics.init(this)
        ApiClient.init(this)
        // Runs after install, and the upload enqueue comes after it in this order.
        CrashReporter.collectExits(this)
        CrashUploadWorker.enqueueIfPending(this)
        // Widgets are refreshed on every process start, not only after a note changes.
        Widgets.notesChanged(this)
        CaptureRefreshWorker.schedulePeriodic(this)
    }
}
