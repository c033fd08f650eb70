package ru.tordevik.app.capture

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException
import kotlin.math.sqrt

/**
 * Записывает голосовую заметку в m4a с паузой, уровнем сигнала для волны записи,
 * лимитом длины (автоматически останавливает запись на [MAX_DURATION_MS]) и отсечкой
 * слишком коротких записей.
 */
class AudioRecorder(private val context: Context) {

    /**
     * Итог [stop]: сохранённый файл, слишком короткая запись или неудача
     * (нет файла, запись не шла или не остановилась).
     */
    sealed interface Result {
        data class Saved(val file: File, val durationMs: Long) : Result
        data object TooShort : Result
        data object Failed : Result
    }

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private var pausedAt = 0L
    private var pausedTotal = 0L

    val isRecording: Boolean get() = recorder != null
    val isPaused: Boolean get() = pausedAt != 0L

    /** Фактически записанная длительность в мс — с учётом пауз. */
    val elapsedMs: Long
        get() {
            if (recorder == null) return 0
            // While paused the clock is frozen at the pause moment, so the value stops growing.
            val now = if (pausedAt != 0L) pausedAt else SystemClock.elapsedRealtime()
            return now - startedAt - pausedTotal
        }

    /** Ставит запись на паузу. */
    fun pause() {
        val rec = recorder ?: return
        if (pausedAt != 0L) return
        // pausedAt is set only when pause succeeded, so isPaused matches the recorder's real
        // state.
        if (runCatching { rec.pause() }.isSuccess) pausedAt = SystemClock.elapsedRealtime()
    }

    /** Снимает запись с паузы. */
    fun resume() {
        val rec = recorder ?: return
        if (pausedAt == 0L) return
        if (runCatching { rec.resume() }.isSuccess) {
            // Example: paused at 10 000 and resumed at 14 000 adds 4 000 to pausedTotal.
            pausedTotal += SystemClock.elapsedRealtime() - pausedAt
            pausedAt = 0L
        }
    }

    /** [SystemClock.elapsedRealtime]-момент старта записи. */
    val startedAtElapsed: Long get() = startedAt

    /**
     * [onMaxReached] — вызывается, когда запись дошла до лимита [MAX_DURATION_MS]
     * и система сама остановила её (через [MediaRecorder.setOnInfoListener]).
     */
    @Throws(IOException::class)
    fun start(onMaxReached: () -> Unit) {
        check(recorder == null) { "already recording" }
        val dir = File(context.filesDir, "audio").apply { mkdirs() }
        val out = File(dir, "${System.currentTimeMillis()}.m4a")
        val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            rec.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(64_000)
                setMaxDuration(MAX_DURATION_MS.toInt())
                setOutputFile(out.absolutePath)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        onMaxReached()
                    }
                }
                prepare()
                start()
            }
        } catch (e: Exception) {
            // The partial output file is removed and the fields stay untouched, so isRecording
            // remains false.
            rec.release()
            out.delete()
            throw e
        }
        recorder = rec
        file = out
        startedAt = SystemClock.elapsedRealtime()
        pausedAt = 0L
        pausedTotal = 0L
    }

    /** Текущий уровень сигнала 0..1 — для анимации волны записи. */
    fun level(): Float {
        if (pausedAt != 0L) return 0f // на паузе звука нет — волна затихает
        // Example: amplitude 8192 gives sqrt(0.25) = 0.5, so quiet speech still moves the wave.
        val amp = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
        // mediarecorder.maxAmplitude в диапазоне 0..32767; берём квадратный корень для отзывчивой визуализации.
        return sqrt(amp / 32767f).coerceIn(0f, 1f)
    }

    fun stop(): Result {
        val rec = recorder ?: return Result.Failed
        val out = file ?: return Result.Failed
        // Read before recorder is cleared, because elapsedMs returns 0 once recorder is null.
        val durationMs = elapsedMs
        recorder = null
        file = null
        val stopped = runCatching { rec.stop() }.isSuccess // бросает, если запись была слишком короткой
        rec.release()
        // The recorder stops itself at MAX_DURATION_MS but the clock runs on until stop is called,
        // so the saved length is capped: 302 000 ms becomes 300 000.
        return when {
            // A failed stop on a recording under MIN_DURATION_MS is reported as TooShort, not
            // Failed.
            !stopped -> { out.delete(); if (durationMs < MIN_DURATION_MS) Result.TooShort else Result.Failed }
            durationMs < MIN_DURATION_MS -> { out.delete(); Result.TooShort }
            else -> Result.Saved(out, durationMs.coerceAtMost(MAX_DURATION_MS))
        }
    }

    fun cancel() {
        val rec = recorder ?: return
        recorder = null
        // stop may throw on a very short recording; the file is deleted either way.
        runCatching { rec.stop() }
        rec.release()
        file?.delete()
        file = null
    }

    companion object {
        /** Записи короче отбрасываются как слишком короткие. */
        const val MIN_DURATION_MS = 1_000L
        /** Потолок длины одной записи. */
        const val MAX_DURATION_MS = 300_000L

        /** За сколько до [MAX_DURATION_MS] предупреждать о скором конце записи. */
        const val WARN_BEFORE_MS = 30_000L
    }
}
