/*
 * Exposes two system actions, replaying a finger path as a gesture and taking a screenshot,
 * through companion functions that reach the running service via a shared static reference. The
 * reference is set when the system connects the service and cleared on unbind or destroy, so
 * callers get false whenever the service is not active. Replay turns timed points into a
 * single-stroke GestureDescription. Screenshots become software bitmaps that are handed to
 * ScreenshotSaver on a new thread.
 */
package ru.tordevik.app.gesture

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Path
import android.os.Build
import android.view.Display
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityEvent
import kotlin.math.hypot
import ru.tordevik.app.capture.Capture
import ru.tordevik.app.capture.ScreenshotSaver

/**
 * Accessibility-сервис для двух системных действий:
 *
 *  • [replay] — проигрывает захваченный пальцем путь как синтетический жест через
 *    GestureDescription;
 *  • [screenshot] — делает скриншот экрана через API takeScreenshot (Android 11+).
 *
 * События других приложений не обрабатываются: onAccessibilityEvent пуст.
 */
class TouchReplayService : AccessibilityService() {

    /** Точка траектории пальца с отметкой времени в мс. */
    data class TimedPoint(val x: Float, val y: Float, val t: Long)

    override fun onServiceConnected() {
        super.onServiceConnected()
        /**
         * Publishes the connected instance so the companion functions can reach it; until this
         * runs, isEnabled reports false.
         */
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared here as well as in onDestroy, so that no service is used after the system
        // unbinds it.
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    // События не обрабатываются.
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** Проиграть [points]; [onDone] вызовется после завершения/отмены жеста. */
    private fun replay(points: List<TimedPoint>, onDone: () -> Unit): Boolean {
        if (points.isEmpty()) return false
        val first = points.first()

        // Если все точки в пределах touch slop — это тап: путь из одной точки.
        val path = Path().apply { moveTo(first.x, first.y) }
        // scaledTouchSlop is in pixels for this device, matching the pixel coordinates of the
        // points.
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        // Example: with a slop of 24, if every point lies within 24 px of the first, the stroke
        // becomes a tap, so jitter from a still finger does not turn into a tiny drag.
        val isTap = points.all { p ->
            hypot((p.x - first.x).toDouble(), (p.y - first.y).toDouble()).toFloat() <= slop
        }
        if (!isTap) {
            points.drop(1).forEach { path.lineTo(it.x, it.y) }
        }

        // Only the difference between timestamps matters. Equal first and last times, as with a
        // single point, still give a 1 ms stroke, because StrokeDescription rejects a non-positive
        // duration.
        val rawDuration = (points.last().t - first.t).coerceAtLeast(1L)
        // Longer recordings are squeezed to the platform limit rather than split, so the speed
        // along the path changes but its shape does not.
        val duration = rawDuration.coerceAtMost(GestureDescription.getMaxGestureDuration())

        val stroke = GestureDescription.StrokeDescription(path, 0L, duration)
        val gesture = GestureDescription.Builder().addStroke(stroke).build()

        // Returns the result of dispatchGesture. onDone fires on either completion or
        // cancellation, so a dispatched gesture always yields one signal.
        return dispatchGesture(gesture, object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription) = onDone()
            override fun onCancelled(gestureDescription: GestureDescription) = onDone()
        }, null)
    }

    /**
     * Снимок экрана через takeScreenshot (API 30+). Сохранение выполняется
     * на фоновом потоке.
     */
    private fun takeShot() {
        // mainExecutor delivers the callback on the main thread, which is why saving is moved to
        // its own thread below.
        takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor,
            object : TakeScreenshotCallback {
                override fun onSuccess(result: ScreenshotResult) {
                    val hw = result.hardwareBuffer
                    // The hardware-backed bitmap is copied into a software ARGB_8888 bitmap so the
                    // buffer can be released at once. Any exception or null result leads to the
                    // failure branch.
                    val bitmap = runCatching {
                        Bitmap.wrapHardwareBuffer(hw, result.colorSpace)
                            ?.copy(Bitmap.Config.ARGB_8888, false)
                    }.getOrNull()
                    // Closed on both branches, after the copy, since the copy no longer needs it.
                    hw.close()
                    if (bitmap != null) {
                        Thread { ScreenshotSaver.save(applicationContext, bitmap) }.start()
                    } else {
                        Capture.toast(this@TouchReplayService, "Скриншот не получился")
                        ScreenshotSaver.failed()
                    }
                }
                override fun onFailure(errorCode: Int) {
                    Capture.toast(this@TouchReplayService, "Скриншот не получился")
                    ScreenshotSaver.failed()
                }
            })
    }

    companion object {
        @Volatile private var instance: TouchReplayService? = null

        /**
         * True only between onServiceConnected and unbind or destroy.
         */
        fun isEnabled(): Boolean = instance != null

        /** Проиграть путь пальца. false — сервис не включён или жест не отправлен. */
        fun replay(points: List<TimedPoint>, onDone: () -> Unit): Boolean =
            instance?.replay(points, onDone) ?: false

        /**
         * Сделать скриншот текущего экрана. Возвращает false, если сервис не
         * включён или API ниже 30.
         */
        fun screenshot(): Boolean {
            // Returns true as soon as the request is made. The capture outcome arrives later,
            // through a toast or ScreenshotSaver, not through this value.
            val s = instance ?: return false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
            s.takeShot()
            return true
        }
    }
}
