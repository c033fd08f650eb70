package ru.tordevik.app.ui.voice

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import java.io.IOException
import ru.tordevik.app.capture.AudioRecorder

/**
 * Общий контроллер записи. Этот класс держит в одном месте всё про запись.
 * Элементы интерфейса только рисуют его состояние, сами ничего не решают.
 */
class VoiceRecorder(context: Context) {
    private val recorder = AudioRecorder(context.applicationContext)

    var target: RecordTarget? by mutableStateOf(null)
        private set
    var holding: Boolean by mutableStateOf(false)
        private set
    var paused: Boolean by mutableStateOf(false)
        private set
    var elapsedMs: Long by mutableLongStateOf(0L)
        private set
    /** Смещение пальца от точки нажатия, px. */
    var drag: Offset by mutableStateOf(Offset.Zero)
        private set
    val levels = mutableStateListOf<Float>()

    private var holdStart: Offset? = null

    val active: Boolean get() = target != null

    /** @throws IOException если запись не удалось начать. */
    @Throws(IOException::class)
    fun start(
        target: RecordTarget,
        hold: Boolean,
        pointer: Offset? = null,
        onMaxReached: () -> Unit,
    ) {
        // A second start during an active recording is ignored, keeping the running recorder and
        // its target.
        if (active) return
        // The recorder starts before any field changes, so if it throws IOException the controller
        // stays inactive and unchanged.
        recorder.start(onMaxReached)
        this.target  = target
        this.holding = hold
        this.holdStart = pointer
        paused = false
        drag = Offset.Zero
        elapsedMs = 0
        levels.clear()
    }

    /** Обновить время и уровень для индикатора (хранятся последние 40 значений). */
    fun tick() {
        elapsedMs = recorder.elapsedMs
        levels.add(recorder.level())
        // Keeps at most 40 values: the 41st add drops the oldest.
        if (levels.size > 40) levels.removeAt(0)
    }

    /**
     * Палец во время [holding]: считает смещение и переходы в
     * «отмена» и «lock».
     */
    fun onHoldMove(position: Offset, cancelPx: Float, lockPx: Float): HoldAction {
        // With no press point (start called without pointer), moves change nothing.
        val start = holdStart ?: return HoldAction.None
        drag = position - start
        return when {
            // Cancel is checked before lock, so a drag past both thresholds cancels. For example,
            // with cancelPx 80 and lockPx 80, a drag of (-100, -100) returns Cancel.
            drag.x < -cancelPx -> HoldAction.Cancel
            drag.y < -lockPx   -> { lock(); HoldAction.Locked }
            else               -> HoldAction.None
        }
    }

    /** Перейти из удержания в «запись до нажатия стоп». */
    fun lock() {
        holding = false
        drag = Offset.Zero
    }

    fun togglePause() {
        if (recorder.isPaused) recorder.resume() else recorder.pause()
        // The flag is read back from the recorder instead of being flipped, so it always matches
        // the recorder.
        paused = recorder.isPaused
    }

    /** Остановить и забрать результат. */
    fun finish(): Pair<RecordTarget?, AudioRecorder.Result> {
        // The target is taken before reset() clears it.
        val kept = target
        val result = recorder.stop()
        reset()
        return kept to result
    }

    /** Прервать запись. */
    fun cancel() {
        recorder.cancel()
        reset()
    }

    private fun reset() {
        target  = null
        holding = false
        paused  = false
        drag    = Offset.Zero
        holdStart = null
        levels.clear()
    }

    enum class HoldAction { None, Cancel, Locked }
}
