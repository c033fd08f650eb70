/*
 * Records a voice note as a foreground service that acts as a toggle. onStartCommand sends save
 * and cancel actions to finish(), and a second toggle during a recording also saves. Otherwise
 * begin() checks the permission, goes foreground with the microphone type, starts the recorder and
 * schedules the warning and silence polling on one main-thread handler. Every finish path detaches
 * the foreground notification and calls stopSelf. onDestroy saves any take still running and
 * clears the companion `recording` flag that the tile reads.
 */
package ru.tordevik.app.capture

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.service.quicksettings.TileService
import androidx.core.app.ServiceCompat
import ru.tordevik.app.data.CaptureSource
import ru.tordevik.app.widget.CaptureWidgetProvider

/**
 * Голосовая заметка — живёт переключателем: одно нажатие начало,
 * второе конец.
 *
 * Если рекордер сам прерывает запись, она мягко останавливается и
 * сохраняет то, что успела. Долгую тишину обрывает датчик уровня:
 * без услышанной речи запись не сохраняется.
 */
class CaptureVoiceService : Service() {

    private lateinit var recorder: AudioRecorder
    private val handler = Handler(Looper.getMainLooper())
    private var source = CaptureSource.NOTIFICATION
    private var startedAtWallClock = 0L

    /**
     * Counts unbroken quiet time in SILENCE_STEP_MS steps and resets on any louder sample.
     */
    private var quietMs = 0L
    private var heardSpeech = false

    private val warnTask = Runnable { updateNotification(warning = "Осталось 30 секунд") }

    private val silenceTask = object : Runnable {
        override fun run() {
            // Returning without reposting ends the polling loop once the recorder has stopped.
            if (!recorder.isRecording) return
            val level = recorder.level()
            if (level >= SPEECH_LEVEL) heardSpeech = true
            // A sample between 0.2 and 0.3 resets the quiet count but does not count as speech.
            // Thirty quiet samples in a row give 30 × 500 = 15 000 ms, which reaches
            // SILENCE_STOP_MS and ends the take.
            quietMs = if (level < SILENCE_LEVEL) quietMs + SILENCE_STEP_MS else 0L
            when {
                quietMs < SILENCE_STOP_MS -> handler.postDelayed(this, SILENCE_STEP_MS)
                heardSpeech -> finish(save = true)
                else -> {
                    recorder.cancel()
                    finishWithMessage("Ничего не услышал — запись не сохранена")
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        recorder = AudioRecorder(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // finish() returns Unit, so let only turns the call into the START_NOT_STICKY result.
            ACTION_SAVE -> return finish(save = true).let { START_NOT_STICKY }
            ACTION_CANCEL -> return finish(save = false).let { START_NOT_STICKY }
        }
        // Второе нажатие переключателя: лейбл тайла может отстать от
        // состояния, и команда придёт на уже работающий сервис. Записанное
        // не теряем и не спорим — скомандовали стоп, остановились.
        if (recorder.isRecording) {
            // The toggle arrives through startForegroundService, which requires startForeground,
            // so the service re-enters the foreground first. A failure is ignored so the take is
            // still saved.
            runCatching {
                startAsForeground(CaptureNotification.recording(this, startedAtWallClock), microphone = true)
            }
            return finish(save = true).let { START_NOT_STICKY }
        }
        begin(intent)
        return START_NOT_STICKY
    }

    private fun begin(intent: Intent?) {
        // The source is stored before any check, so every later save, including the one in
        // onDestroy, uses it.
        source = Capture.sourceOf(intent, CaptureSource.NOTIFICATION)

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            failToStart("Нужен доступ к микрофону — открой приложение")
            return
        }
        // updateNotification reuses this start time, so the warning notification keeps the same
        // start time as the recording notification.
        startedAtWallClock = System.currentTimeMillis()
        try {
            startAsForeground(CaptureNotification.recording(this, startedAtWallClock), microphone = true)
        } catch (e: Exception) {
            failToStart("Не удалось включить микрофон — открой приложение")
            return
        }

        try {
            // The recorder's own stop is posted to the main handler, so it runs on the same thread
            // as the warning and silence tasks.
            recorder.start { handler.post { finish(save = true) } }
        } catch (e: Exception) {
            finishWithMessage("Микрофон занят — возможно, идёт звонок")
            return
        }

        // Предупреждение «Осталось 30 секунд» через 4,5 минуты записи.
        handler.postDelayed(warnTask, 270_000L)
        // The counters reset on each start, so silence from an earlier take never carries over.
        quietMs = 0L
        heardSpeech = false
        handler.postDelayed(silenceTask, SILENCE_STEP_MS)

        CaptureWidgetProvider.update(this, recorder.startedAtElapsed)
        // The flag is set only after every earlier step succeeded, and each failure path returns
        // before this point.
        recording = true
        refreshTile(this)
    }

    private fun failToStart(message: String) {
        // Сервис могли позвать не выходя на передний план — тогда
        // уведомление он ещё успеет показать.
        runCatching {
            startAsForeground(CaptureNotification.plain(this, message), microphone = false)
        }
        finishWithMessage(message)
    }

    private fun startAsForeground(notification: Notification, microphone: Boolean) {
        val type = when {
            // The microphone type is used from API 30, and a short-service type is used for
            // non-microphone notices from API 34. Otherwise the type is 0.
            microphone && Build.VERSION.SDK_INT >= 30 -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            !microphone && Build.VERSION.SDK_INT >= 34 ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            else -> 0
        }
        // Id 1 is shared with updateNotification, so the warning replaces this notification
        // instead of adding one.
        ServiceCompat.startForeground(this, 1, notification, type)
    }

    private fun updateNotification(warning: String?) {
        if (!recorder.isRecording) return
        getSystemService(NotificationManager::class.java)
            .notify(1, CaptureNotification.recording(this, startedAtWallClock, warning))
    }

    private fun finish(save: Boolean) {
        // A save or cancel that arrives after the recording has ended only shows the idle
        // notification and stops the service.
        if (!recorder.isRecording) {
            stopService()
            return
        }
        // The tasks are removed before stopping, so the silence check cannot call finish() a
        // second time.
        handler.removeCallbacks(warnTask)
        handler.removeCallbacks(silenceTask)

        if (!save) {
            recorder.cancel()
            finishWithMessage(message = null)
            return
        }
        when (val result = recorder.stop()) {
            is AudioRecorder.Result.Saved -> {
                // Detach keeps the recording notification on screen while the service leaves the
                // foreground.
                detachForeground()
                Capture.saveVoice(this, result.file, result.durationMs, source)
                CaptureWidgetProvider.update(this, null)
                stopSelf()
            }
            AudioRecorder.Result.TooShort -> finishWithMessage("Слишком коротко — не сохранено")
            AudioRecorder.Result.Failed -> finishWithMessage("Не получилось записать. Попробуй ещё раз")
        }
    }

    private fun finishWithMessage(message: String?) {
        detachForeground()
        CaptureNotification.showIdle(this, message)
        CaptureWidgetProvider.update(this, null)
        stopSelf()
    }

    private fun stopService() {
        detachForeground()
        CaptureNotification.showIdle(this)
        stopSelf()
    }

    private fun detachForeground() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
    }

    override fun onDestroy() {
        // Убили насовсем, пока идёт запись: сохраняем то, что успели.
        handler.removeCallbacks(warnTask)
        handler.removeCallbacks(silenceTask)
        // Only a Saved result is stored here. A too-short or failed take is dropped without a
        // message.
        if (recorder.isRecording) {
            (recorder.stop() as? AudioRecorder.Result.Saved)?.let {
                Capture.saveVoice(this, it.file, it.durationMs, source)
            }
            CaptureWidgetProvider.update(this, null)
        }
        // The flag is cleared on every destroy, whether or not a take was running.
        recording = false
        refreshTile(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_TOGGLE = "ru.tordevik.app.VOICE_TOGGLE"
        const val ACTION_SAVE = "ru.tordevik.app.VOICE_SAVE"
        const val ACTION_CANCEL = "ru.tordevik.app.VOICE_CANCEL"

        /**
         * The silence check polls every 500 ms and stops after 15 s of quiet. Levels at or above
         * 0.3 count as speech, and levels below 0.2 count as quiet.
         */
        private const val SILENCE_STEP_MS = 500L
        private const val SILENCE_STOP_MS = 15_000L
        private const val SPEECH_LEVEL = 0.3f
        private const val SILENCE_LEVEL = 0.2f

        /** Идёт ли сейчас запись — по ней рисуется плитка. */
        @Volatile
        var recording = false
            /**
             * Only the service writes the flag, while the tile reads it from other threads.
             */
            private set

        /**
         * Start and stop use the same toggle intent, and onStartCommand decides which one it is
         * from the recorder state.
         */
        fun start(context: Context, source: CaptureSource) {
            context.startForegroundService(
                Intent(context, CaptureVoiceService::class.java)
                    .setAction(ACTION_TOGGLE)
                    .putExtra("ru.tordevik.app.SOURCE", source.name),
            )
        }

        private fun refreshTile(context: Context) {
            // A failed tile refresh is ignored, so it never blocks a start or a stop.
            runCatching {
                TileService.requestListeningState(
                    context,
                    ComponentName(context, CaptureTileService::class.java),
                )
            }
        }
    }
}
