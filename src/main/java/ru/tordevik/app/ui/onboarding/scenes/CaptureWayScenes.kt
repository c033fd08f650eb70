/*
 * Animated onboarding scenes that show four ways to capture a thought: a home-screen widget, a
 * lock-screen notification, a tile in the notification shade, and a Z gesture drawn over a feed.
 * Each scene gets its current time in milliseconds from sceneTime, using its own length and key,
 * and builds every visual from that one value. The time picks which notification is shown, what
 * the recording timer reads (through secs), and where the finger is and when it presses. The
 * helpers text and shown update views created by Inflated. along places the finger on the Z path
 * that GestureScene draws.
 */
package ru.tordevik.app.ui.onboarding.scenes

import android.view.View
import android.widget.TextView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import ru.tordevik.app.R
import kotlin.math.max

/** Переписка в мессенджере под шторкой. */
private val SHADE_CHAT = listOf(
    ChatLine("Созвон переносится на пятницу", false, "10:20"),
    ChatLine("Ок, во сколько?", true, "10:21"),
    ChatLine("В 15:00, ссылку скину", false, "10:22"),
)

/** Зона, от которой начинается жест, на экране мокапа. */
private val GESTURE_ZONE = Rect(33f, 129f, 157f, 253f)

/** Меняет текст в inflated-вью, только если он отличается. */
private fun View.text(id: Int, value: String) {
    // A missing id makes this a no-op. Calling again with the same string leaves the TextView as
    // it is, so repeated updates don't reset its text.
    val view = findViewById<TextView>(id) ?: return
    if (view.text?.toString() != value) view.text = value
}

/** Показывает или убирает (GONE) вью по id. */
private fun View.shown(id: Int, on: Boolean) {
    // GONE also removes the view from layout, so the label beside the timer takes the freed space.
    findViewById<View>(id)?.visibility = if (on) View.VISIBLE else View.GONE
}

/** Таймер записи «0:ss» от момента [from] (мс) до [t]. */
private fun secs(t: Float, from: Int): String =
    "0:%02d".format(((t - from) / 1000f).toInt().coerceAtLeast(0))

/** Системное уведомление «Сохранено» после записи. */
@Composable
internal fun SavedNotification() {
    SysNotification(
        title = "Сохранено",
        body = "Мысль записана. Не то — нажми «Отменить».",
    ) {}
}

/** Сцена: запись мысли через виджет на рабочем столе. */
@Composable
fun WidgetScene(modifier: Modifier = Modifier) {
    // The scene length sets both the clock range and the final blackout at scene − 300.
    val scene = 6_800
    val t = sceneTime(scene, "widget")
    // The recording window starts at 1050, the same origin passed to secs below, so the timer
    // starts at "0:00".
    val recording = t in 1050f..3900f
    Device(
        description = "Виджет на рабочем столе: нажал микрофон, сказал, нажал " +
            "ещё раз — сохранено, приложение не открывалось.",
        modifier = modifier,
    ) { space ->
        HomeScreen(time = "10:24") {
            Inflated(
                R.layout.widget_capture, "widget",
                Modifier.fillMaxWidth().height(64.dp),
                listOf(R.id.widget_mic to "mic"),
                { v ->
                    v.shown(R.id.widget_timer, recording)
                    // The timer text is only updated while it is visible.
                    if (recording) v.text(R.id.widget_timer, secs(t, 1050))
                    v.text(R.id.widget_label,
                        if (recording) "Нажми — сохранить" else "Записать мысль")
                },
            )
        }
        SpeechBubble("Купить подарок Дане до субботы", t.window(1300, 3700, 300))
        HeadsUp(t.window(4100, 6100, 300)) { SavedNotification() }
        // max keeps whichever blackout term is larger, one computed over the first 300 ms and one
        // over the last 300 ms, so both ends are covered by a single Blackout.
        Blackout(max(1f - t.span(0, 300), t.span(scene - 300, scene)))
        // The "mic" key is the one the Inflated call pairs with R.id.widget_mic.
        val mic = space.center("mic", Offset(46f, 290f))
        // There are two taps: the press at 850 comes before recording starts at 1050, and the
        // press at 3600 comes before it ends at 3900. After 4100 no finger is drawn.
        when {
            t < 1400f -> Finger(mic,
                t.span(400, 600) * (1f - t.span(1250, 1400)), t.press(850))
            t < 4100f -> Finger(mic,
                t.span(3300, 3450) * (1f - t.span(3950, 4100)), t.press(3600))
        }
    }
}

/** Сцена: запись мысли из уведомления на экране блокировки. */
@Composable
fun LockCaptureScene(modifier: Modifier = Modifier) {
    val scene = 7_000
    val t = sceneTime(scene, "lock-capture")
    Device(
        description = "Экран блокировки: в уведомлении tordevik нажал «Голос», " +
            "сказал, «Готово» — сохранено без разблокировки.",
        modifier = modifier,
    ) { space ->
        LockScreen(time = "10:24") {
            // The three branches switch at 1200 and 4100. These are the origin of the recording
            // timer and the point just after the "done" press at 3700.
            when {
                t < 1200f -> SysNotification(
                    title = "Записать мысль",
                    body = "Голосом или текстом — без разблокировки",
                ) {}
                t < 4100f -> SysNotification(
                    title = "Слушаю… говори",
                    body = "Паузы не страшны. «Готово» — сохранить.",
                ) {
                    // The "done" key registered here is the one looked up in space.center below.
                    Inflated(
                        R.layout.notif_recording, "recording",
                        Modifier.fillMaxWidth(),
                        listOf(R.id.notif_done to "done"),
                        { v -> v.text(R.id.notif_timer, secs(t, 1200)) },
                    )
                }
                else -> SavedNotification()
            }
        }
        SpeechBubble("Записаться к стоматологу на четверг", t.window(1400, 3700, 300))
        Blackout(max(1f - t.span(0, 300), t.span(scene - 300, scene)))
        val voice = space.center("voice", Offset(110f, 340f))
        val done = space.center("done", Offset(250f, 340f))
        // The first tap lands on voice at 850, while the first notification is still shown. The
        // second tap lands on done at 3700, inside the recording state.
        when {
            t < 1300f -> Finger(voice,
                t.span(400, 600) * (1f - t.span(1150, 1300)), t.press(850))
            t < 4200f -> Finger(done,
                t.span(3400, 3550) * (1f - t.span(4050, 4200)), t.press(3700))
        }
    }
}

/** Сцена: запись мысли плиткой в шторке поверх мессенджера. */
@Composable
fun ShadeCaptureScene(modifier: Modifier = Modifier) {
    val scene = 7_600
    val t = sceneTime(scene, "shade-capture")
    val recording = t in 1700f..4300f
    Device(
        description = "Шторка: свайп вниз, плитка «Записать мысль», говоришь — " +
            "после тишины запись сохраняется сама.",
        modifier = modifier,
    ) { space ->
        Messenger(
            contact = "Игорь",
            lines = SHADE_CHAT,
            time = "10:24",
        )
        // Шторка выезжает в начале и уезжает обратно в конце сцены.
        val pull = if (t < 6600f) ease(t, 500, 1100) else 1f - ease(t, 6600, 7000)
        Shade(
            time = "10:24", progress = pull,
            quickRecording = recording,
            caption = if (recording) "Идёт запись" else "Записать мысль",
            contentHeight = 520.dp,
        ) {
            // Between 4300, when recording stops, and 4500 the shade body is empty, and the saved
            // notification follows after that.
            if (recording) SysNotification(
                title = "Слушаю… говори",
                body = "Паузы не страшны. «Готово» — сохранить.",
            ) {
                // Unlike the lock scene, this Inflated call registers no click keys, since no
                // finger targets this view.
                Inflated(
                    R.layout.notif_recording, "recording", Modifier.fillMaxWidth(),
                ) { v -> v.text(R.id.notif_timer, secs(t, 1700)) }
            } else if (t > 4500f) SavedNotification()
        }
        SpeechBubble("Созвон в пятницу в 15:00", t.window(1900, 3700, 300))
        Blackout(max(1f - t.span(0, 300), t.span(scene - 300, scene)))
        val tile = space.center("tile", shadeTileCenter)
        when {
            // Палец тянет шторку сверху вниз.
            t < 1100f -> Finger(
                Offset(206f, lerp(18f, 420f, ease(t, 500, 1100))),
                t.span(250, 450))
            // After the pull, the finger glides to the tile from 1100 to 1400, presses at 1450 and
            // fades out by 1800. Recording starts at 1700.
            t < 1800f -> Finger(
                lerp(Offset(206f, 420f), tile, ease(t, 1100, 1400)),
                1f - t.span(1650, 1800), t.press(1450))
        }
    }
}

/** Сцена: жест Z поверх ленты открывает окно записи. */
@Composable
fun GestureScene(modifier: Modifier = Modifier) {
    val scene = 7_400
    val t = sceneTime(scene, "gesture")
    val thought = "Идея: подарить Дане книгу"
    Device(
        description = "Жест поверх любого приложения: от зоны у края нарисуй Z — " +
            "откроется окно записи.",
        modifier = modifier,
    ) { _ ->
        Feed(time = "10:24")
        val accent = Color(0xFF0088FF)
        val zone = GESTURE_ZONE
        // The zone is visible before and during the stroke, which runs from 800 to 2000, and it is
        // gone by the time the dialog takes over at 2400.
        Zone(zone, t.window(300, 2400, 300), accent)
        // Вершины буквы Z от центра зоны: верх, диагональ, низ.
        val pts = listOf(
            zone.center,
            zone.center + Offset(255.44f, 0f),
            zone.center + Offset(0f, 257.32f),
            zone.center + Offset(255.44f, 257.32f),
        )
        // drawn is the fraction of the Z already drawn. The stroke below and the finger's position
        // both read it, so the finger stays at the tip of the line.
        val drawn = t.span(800, 2000)
        val strokeAlpha = t.window(800, 2500, 200)
        // The Canvas is left out entirely while the stroke is fully transparent.
        if (strokeAlpha > 0f) {
            Canvas(Modifier.fillMaxSize()) {
                val full = Path().apply {
                    // The vertices are in dp relative to the mockup and are converted to pixels
                    // inside the draw scope.
                    moveTo(pts[0].x.dp.toPx(), pts[0].y.dp.toPx())
                    pts.drop(1).forEach { lineTo(it.x.dp.toPx(), it.y.dp.toPx()) }
                }
                // forceClosed = false, so length covers only the three segments and adds no
                // closing edge back to the start.
                val measure = PathMeasure().apply { setPath(full, false) }
                val seg = Path()
                // startWithMoveTo = true makes seg begin with its own moveTo, so the part that has
                // been drawn so far renders as a single polyline.
                measure.getSegment(0f, measure.length * drawn, seg, true)
                drawPath(seg, accent.copy(alpha = strokeAlpha),
                    style = Stroke(8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
        // The dialog text is typed out by taking a prefix. For this 25-character thought at half
        // progress, 25 × 0.5 = 12.5, which truncates to 12 characters.
        SceneCaptureDialog(
            sceneCapture(thought.take((thought.length * t.span(2900, 4500)).toInt())),
            t.window(2400, 5300, 300))
        HeadsUp(t.window(5400, 6900, 300)) { SavedNotification() }
        Blackout(max(1f - t.span(0, 300), t.span(scene - 300, scene)))
        when {
            // Палец ведёт по уже нарисованной части Z.
            t < 2200f -> Finger(along(pts, drawn),
                t.span(500, 700) * (1f - t.span(2050, 2200)))
            t < 5200f -> Finger(Offset(362f, 266f),
                t.span(4600, 4750) * (1f - t.span(5050, 5200)), t.press(4800))
        }
    }
}

/** Точка на ломаной [pts], пройденной на долю [p] её длины. */
private fun along(pts: List<Offset>, p: Float): Offset {
    // There is one length per consecutive pair. A single point gives an empty list, and the point
    // itself is returned.
    val lens = pts.zipWithNext { a, b -> (b - a).getDistance() }
    // Worked example for the Z: the segment lengths are about 255.44, 362.58 and 255.44, for a
    // total of 873.46. With p = 0.5, rem is 436.73. Subtracting the first segment leaves 181.29,
    // which is half of the diagonal, so the result is the diagonal's midpoint, (222.72, 319.66).
    var rem = lens.sum() * p
    lens.forEachIndexed { i, len ->
        if (rem <= len) return lerp(pts[i], pts[i + 1], if (len != 0f) rem / len else 0f)
        rem -= len
    }
    // This is reached when p > 1 or rounding leaves rem past the last segment, and the end of the
    // path is returned.
    return pts.last()
}
