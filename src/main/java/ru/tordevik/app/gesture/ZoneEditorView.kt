/*
 * Lets the user move and resize a rectangle kept in screen pixels, exposed through zone for the
 * caller to read. ACTION_DOWN picks a drag mode from where the finger lands, and each ACTION_MOVE
 * applies the finger's delta since the last event. Moves are clamped to the screen, and resizing
 * only moves the right and bottom edges, never below the minimum size. Drawing shifts the canvas
 * by the view's screen position so rawX/rawY and the drawn zone share one coordinate system.
 */
package ru.tordevik.app.gesture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * Полноэкранный редактор зоны Z: затемняет экран, показывает рамку зоны
 * и позволяет перетаскивать её и менять размер за кружок.
 */
class ZoneEditorView(
    context: Context,
    initial: RectF,
    private val screenW: Float,
    private val screenH: Float,
) : View(context) {

    /** Текущая зона в экранных пикселях (модифицируется редактором). */
    val zone = RectF(initial)

    private val density = resources.displayMetrics.density
    private val minSize = 40f * density
    private val handleRadius = 14f * density
    /**
     * The touch radius for the corner handle is larger than the drawn circle, so the handle is
     * easier to grab.
     */
    private val handleTouch = 36f * density

    private enum class Drag { NONE, MOVE, RESIZE }

    private val dim = Paint().apply { color = Color.argb(70, 0, 0, 0) }
    private val fill = Paint().apply { color = Color.argb(90, 102, 80, 164) }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(185, 166, 242)
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
    }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(185, 166, 242) }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 13f * density
        setShadowLayer(4f, 0f, 1f, Color.BLACK)
    }
    private val hint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 15f * density
        textAlign = Paint.Align.CENTER
        setShadowLayer(6f, 0f, 1f, Color.BLACK)
    }

    private var drag = Drag.NONE
    private var lastX = 0f
    private var lastY = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.rawX
        val y = event.rawY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Сначала проверяем попадание в кружок размера,
                // и только затем — перемещение зоны за любое место внутри.
                drag = when {
                    // Checked first because the handle sits on the zone's corner and half inside
                    // it, so a press there resizes instead of moving.
                    hypot(x - zone.right, y - zone.bottom) < handleTouch -> Drag.RESIZE
                    zone.contains(x, y) -> Drag.MOVE
                    else -> Drag.NONE
                }
                lastX = x; lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = x - lastX
                val dy = y - lastY
                // Updated on every move, so dx/dy are incremental deltas rather than offsets from
                // the down point.
                lastX = x; lastY = y
                when (drag) {
                    Drag.MOVE -> {
                        // Limits the shift so the zone stays on screen: with left 10 and dx -30,
                        // moveX becomes -10 and the zone stops at left 0.
                        val moveX = dx.coerceIn(-zone.left, screenW - zone.right)
                        val moveY = dy.coerceIn(-zone.top, screenH - zone.bottom)
                        zone.offset(moveX, moveY)
                    }
                    Drag.RESIZE -> {
                        // Keeps width at least minSize and the edge on screen: at density 2,
                        // minSize is 80, so with left 100, right 200 and dx -150, right becomes
                        // 180.
                        zone.right = (zone.right + dx).coerceIn(zone.left + minSize, screenW)
                        zone.bottom = (zone.bottom + dy).coerceIn(zone.top + minSize, screenH)
                    }
                    Drag.NONE -> {}
                }
                invalidate()
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> drag = Drag.NONE
        }
        return true
    }

    /** Заменяет зону на переданную и перерисовывает редактор. */
    fun reset(rect: RectF) {
        // Copies the values, so later edits do not change the passed rect.
        zone.set(rect)
        invalidate()
    }

    /**
     * Reused buffer for the view's screen position on every draw.
     */
    private val loc = IntArray(2)

    override fun onDraw(canvas: Canvas) {
        // event.rawX/rawY относятся к координатам всего экрана, поэтому
        // холст сдвигается на положение view и рисование идёт в той же системе.
        getLocationOnScreen(loc)
        canvas.save()
        canvas.translate(-loc[0].toFloat(), -loc[1].toFloat())

        // Затемняем весь экран.
        canvas.drawRect(0f, 0f, screenW, screenH, dim)
        canvas.drawRect(zone, fill)
        canvas.drawRect(zone, border)
        canvas.drawCircle(zone.right, zone.bottom, handleRadius, handle)

        // Размер зоны в dp.
        val wDp = (zone.width() / density).toInt()
        val hDp = (zone.height() / density).toInt()
        // Drawn 8 dp above the zone's top edge and indented 6 dp from its left.
        canvas.drawText("$wDp × $hDp dp", zone.left + 6f * density, zone.top - 8f * density, label)

        canvas.drawText(
            "Перетащи зону — держи её у края.",
            screenW / 2f, screenH * 0.62f, hint
        )
        canvas.drawText(
            "Потяни за кружок — изменить размер.",
            screenW / 2f, screenH * 0.62f + 22f * density, hint
        )

        // Undoes the translation applied after save.
        canvas.restore()
    }
}
