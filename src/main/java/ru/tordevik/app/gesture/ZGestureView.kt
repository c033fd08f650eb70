/*
 * Collects one touch gesture as a list of screen-coordinate points, each timed in milliseconds
 * since the finger went down. On lift, the points go to ZGestureRecognizer.recognize and the
 * result goes to the listener. A cancelled gesture reports a null letter and an empty point list.
 * The tracking flag set between down and up/cancel hides the zone highlight during the gesture.
 */
package ru.tordevik.app.gesture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/**
 * Прозрачный слой, который собирает точки жеста в экранных координатах.
 *
 * Накопление касаний:
 *   ACTION_DOWN → сброс и первая точка
 *   ACTION_MOVE → точки с историей
 *   ACTION_UP   → распознавание буквы и передача точек слушателю
 */
class ZGestureView(
    context: Context,
    private val showZone: Boolean) : View(context) {

    interface Listener {
        fun onGestureStart()

        /** letter == null => жест отменён или не распознан как буква. */
        fun onGestureEnd(
            letter: ZGestureRecognizer.Letter?,
            points: List<TouchReplayService.TimedPoint>)
    }

    var listener: Listener? = null

    private val points = mutableListOf<TouchReplayService.TimedPoint>()
    /**
     * Event time of the last ACTION_DOWN, so the first point of each gesture has time 0.
     */
    private var downTime = 0L

    private var tracking = false

    /** Полупрозрачная подсветка зоны. */
    private val zoneFill = Paint().apply { color = Color.argb(60, 102, 80, 164) }

    /**
     * Returns true for every action, so after ACTION_DOWN the view keeps receiving the rest of the
     * stream.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                points.clear()
                // Must be set before add, or the first point's time would be measured from the
                // previous gesture.
                downTime = event.eventTime
                add(event.rawX, event.rawY, event.eventTime)
                tracking = true
                invalidate()
                listener?.onGestureStart()
            }
            MotionEvent.ACTION_MOVE -> {
                // Исторические точки переводим в экранные координаты
                // и сохраняем с их собственным временем.
                val dx = event.rawX - event.x
                // Historical coordinates are view-local, so this offset shifts them to screen
                // space: rawX 500 and x 100 give dx 400, and a historical x of 90 becomes 490.
                val dy = event.rawY - event.y
                for (i in 0 until event.historySize) {
                    add(
                        event.getHistoricalX(i) + dx,
                        event.getHistoricalY(i) + dy,
                        event.getHistoricalEventTime(i))
                }
                add(event.rawX, event.rawY, event.eventTime)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                add(event.rawX, event.rawY, event.eventTime)
                val letter = if (event.actionMasked == MotionEvent.ACTION_UP) {
                    ZGestureRecognizer.recognize(
                        points.map { ZGestureRecognizer.Point(it.x, it.y) },
                        60f * resources.displayMetrics.density)
                } else {
                    null
                }
                tracking = false
                invalidate()
                // Copied before the callback, so the listener's list is unaffected when the next
                // ACTION_DOWN clears points.
                val recorded = points.toList()
                listener?.onGestureEnd(
                    letter,
                    if (event.actionMasked == MotionEvent.ACTION_UP) recorded else emptyList())
            }
        }
        return true
    }

    private fun add(x: Float, y: Float, eventTime: Long) {
        points += TouchReplayService.TimedPoint(x, y, eventTime - downTime)
    }

    override fun onDraw(canvas: Canvas) {
        // Подсветку зоны показываем только вне жеста.
        if (showZone && !tracking) {
            // The rectangle covers the whole view in local coordinates, unlike the screen-space
            // points.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), zoneFill)
        }
    }
}
