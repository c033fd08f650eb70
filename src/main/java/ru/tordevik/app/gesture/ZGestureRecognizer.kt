/*
 * Classifies a single finger stroke as Z, V or P, or as nothing. recognize rejects short or small
 * strokes using the raw bounding box, resamples the path to 48 points evenly spaced along its
 * length, and tests P first. Otherwise it finds up to two sharp turns and splits the path into
 * segments at them. One turn can only give V and two can only give Z. Screen coordinates are used,
 * with y growing downward.
 */
package ru.tordevik.app.gesture

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Распознавание буквы, нарисованной пальцем одним штрихом: Z, V или P.
 *
 * Траектория ресемплируется в [SAMPLES] равномерных точек; буквы определяются
 * по самым резким поворотам и по размерам ограничивающего прямоугольника.
 * Жесты меньше minSizePx отбрасываются.
 */
object ZGestureRecognizer {

    data class Point(val x: Float, val y: Float)

    /** Какую букву распознали. */
    enum class Letter { Z, V, P }

    /**
     * A displacement between two points, not a position; len is its Euclidean length.
     */
    private data class Seg(val dx: Float, val dy: Float) {
        val len get() = hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }

    private const val K = 4

    /** Сколько точек после ресемплинга. */
    private const val SAMPLES = 48

    /** Распознана ли именно Z. */
    fun isZ(raw: List<Point>, minSizePx: Float): Boolean =
        recognize(raw, minSizePx) == Letter.Z

    /** Основной вход: какая буква нарисована. */
    fun recognize(raw: List<Point>, minSizePx: Float): Letter? {
        // Fewer than 8 raw points are too few to show two turns.
        if (raw.size < 8) return null
        val minX = raw.minOf { it.x }; val maxX = raw.maxOf { it.x }
        val minY = raw.minOf { it.y }; val maxY = raw.maxOf { it.y }
        val w = maxX - minX; val h = maxY - minY
        // Example: with minSizePx 100, a 150×30 stroke passes on its larger side but fails because
        // 30 < 40, so nearly flat lines are rejected.
        if (maxOf(w, h) < minSizePx || minOf(w, h) < minSizePx * 0.4f) return null

        val p = resample(raw, SAMPLES)
        // P is checked before turns because its loop is curved rather than cornered.
        if (isP(p, minX, maxX, minY, maxY)) return Letter.P

        // Z: три сегмента вокруг двух самых резких поворотов.
        val i1 = sharpestTurn(p, exclude = null) ?: return null
        // The second turn must lie at least 8 samples from the first, so one corner is not counted
        // twice.
        val i2 = sharpestTurn(p, exclude = i1) ?: run {
            // Второго поворота нет — проверяем V: два сегмента вокруг единственного изгиба.
            val s1 = segmentBetween(p[0], p[i1])
            val s2 = segmentBetween(p[i1], p[p.lastIndex])
            // A path length within 30% of the two-segment length means the arms are nearly
            // straight.
            val straighter = length(p) < (s1.len + s2.len) * 1.3f  // жест прямой
            val tipAtBottom = p[i1].y >= maxY - h * 0.25f          // остриё внизу
            return if (straighter && tipAtBottom && isV(s1, s2, w, h)) Letter.V else null
        }
        // Turns are found in order of sharpness, so they are sorted by index to get the path
        // order: start, a, b, end.
        val (a, b) = if (i1 < i2) i1 to i2 else i2 to i1
        val s1 = segmentBetween(p[0], p[a])
        val s2 = segmentBetween(p[a], p[b])
        val s3 = segmentBetween(p[b], p[p.lastIndex])
        // Путь почти не длиннее трёх отрезков — штрихи прямые.
        if (length(p) >= (s1.len + s2.len + s3.len) * 1.35f) return null
        if (!isZ(s1, s2, s3, w, h)) return null
        // The diagonal must fall more than half the box height between the turns, which places
        // them at the top and the bottom.
        return if (p[b].y - p[a].y > h * 0.5f) Letter.Z else null
    }

    // ── критерии ────────────────────────────────────────────────────────────

    /** Верхний штрих вправо, диагональ влево-вниз, нижний штрих вправо. */
    private fun isZ(s1: Seg, s2: Seg, s3: Seg, w: Float, h: Float): Boolean {
        if (w < h * 0.35f) return false           // слишком узко
        val horizOk = listOf(s1, s3).all {        // верхний и нижний штрихи Z
            // Each horizontal stroke must go right by over 35% of the width, with |dy| < 0.6·dx, a
            // slope under about 31 degrees.
            it.dx > w * 0.35f && abs(it.dy) < it.dx * 0.6f
        }
        // The diagonal goes left by over 30% of the width and down by over half the height.
        val diagOk = s2.dx < -w * 0.3f && s2.dy > h * 0.5f
        return horizOk && diagOk
    }

    /**
     * Признаки P одним штрихом: фигура заметно выше, чем шире; начало внизу
     * слева, подъём по мачте к самой верхней точке, затем петля вправо,
     * которая не опускается ниже ~0.72 высоты, и конец левее 0.6 ширины.
     */
    private fun isP(p: List<Point>, minX: Float, maxX: Float, minY: Float, maxY: Float): Boolean {
        val w = maxX - minX; val h = maxY - minY
        // Example: a box 100 wide needs a height of at least 110.
        if (h < w * 1.1f) return false
        val start = p.first(); val end = p.last()
        // Самая верхняя точка.
        val topI = p.indices.minByOrNull { p[it].y } ?: return false
        val top = p[topI]
        // Начало должно быть заметно ниже вершины и в левой половине.
        if (start.y - top.y <= h * 0.5f || start.x >= minX + w * 0.5f) return false
        // When the top is the last sample, the tail holds just that sample rather than being
        // empty.
        val tail = p.subList((topI + 1).coerceAtMost(p.lastIndex), p.size)
        if (tail.isEmpty()) return false
        val deepReturn = tail.maxOf { it.x } > minX + w * 0.5f   // петля уходит вправо
        // An empty set of right-side points passes this test.
        val farCut = tail.filter { it.x > minX + w * 0.35f }     // правая часть не опускается низко
            .all { it.y < minY + h * 0.72f }
        val foot = end.x < minX + w * 0.6f                        // конец возвращается влево
        return deepReturn && farCut && foot
    }

    /** Остриё внизу: спуск вправо-вниз, затем подъём вправо-вверх. */
    private fun isV(s1: Seg, s2: Seg, w: Float, h: Float): Boolean {
        if (h < w * 0.5f) return false
        val leftArm = s1.dy > h * 0.4f && s1.dx > 0
        val rightArm = s2.dy < -h * 0.4f && s2.dx > 0
        return leftArm && rightArm
    }

    // ── геометрия ───────────────────────────────────────────────────────────

    private fun segmentBetween(a: Point, b: Point) =
        Seg(b.x - a.x, b.y - a.y)

    /** Самый резкий поворот (угол между соседними сегментами), исключая окрестность [exclude]. */
    private fun sharpestTurn(p: List<Point>, exclude: Int?): Int? {
        val minSpan = 4 // отступ от концов и шаг для оценки угла
        var best: Int? = null; var bestAngle = 0.0
        // Samples within 4 of either end are skipped, because the angle needs 4 samples on each
        // side.
        for (i in minSpan until p.size - minSpan) {
            if (exclude != null && abs(i - exclude) < 8) continue
            val a = segmentBetween(p[i - minSpan], p[i]); val b = segmentBetween(p[i], p[i + minSpan])
            // Zero-length neighbours, such as repeated padding points, have no direction.
            val denom = a.len * b.len
            if (denom == 0f) continue
            // The angle is 0 for straight-on and π for a full reversal. The cosine is clamped
            // because rounding can push it just outside [-1, 1].
            val angle = acos(((a.dx * b.dx + a.dy * b.dy) / denom).toDouble().coerceIn(-1.0, 1.0))
            if (angle > bestAngle) { bestAngle = angle; best = i }
        }
        // Поворот засчитывается, только если он круче 60°.
        return if (bestAngle > Math.toRadians(60.0)) best else null
    }

    private fun length(p: List<Point>): Float {
        var sum = 0.0
        for (i in 1 until p.size) sum += hypot((p[i].x - p[i - 1].x).toDouble(), (p[i].y - p[i - 1].y).toDouble()).toFloat()
        return sum.toFloat()
    }

    /** Равномерный ресемплинг по длине пути — убирает разницу в скорости и плотности точек. */
    private fun resample(points: List<Point>, n: Int): List<Point> {
        val total = length(points)
        // Example: a path 470 px long with n = 48 gives a step of 10, one output point every 10
        // px.
        val step = total / (n - 1)
        if (step == 0f) return List(n) { points.first() }
        val out = mutableListOf(points.first())
        var acc = 0f
        val src = points.toMutableList()
        var i = 1
        while (i < src.size) {
            val a = src[i - 1]; val b = src[i]
            val segLen = hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()
            if (acc + segLen >= step && segLen > 0f) {
                val t = (step - acc) / segLen
                val np = Point(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y))
                out.add(np)
                // Inserting the new point and advancing makes the next segment run from it to the
                // old b, so one long segment can take several points.
                src.add(i, np) // новая точка как начало следующего отрезка
                acc = 0f
            } else acc += segLen
            i++
        }
        // Float rounding can leave the output short or add one point too many; padding with the
        // end point and take(n) keep the count at exactly n.
        while (out.size < n) out.add(points.last())
        return out.take(n)
    }
}
