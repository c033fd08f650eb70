/*
 * Supplies the building blocks of the looping onboarding animations: a frame clock, pure functions
 * that turn its time into 0..1 fractions, a phone mockup and the pieces drawn inside it. A scene
 * calls sceneTime once, then derives alphas, presses and positions from that value with span,
 * window, press and ease, and composes pieces inside Device, so every frame recomposes the scene
 * with a new time. Device lays the screen out at a fixed 412×892 units and scales it only when
 * drawing, so pieces take positions in scene units as dp. Device also provides its SceneSpace
 * through LocalSpace, where Inflated records the scene rectangles of real Android layouts under
 * string keys.
 */
package ru.tordevik.app.ui.onboarding.scenes

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/** Экран мокапа в единицах сцены (dp до масштабирования): все координаты сцен — в них. */
private const val SCREEN_W = 412f
/**
 * Device divides the available width and height by these to get its scale; Finger, Zone and scene
 * offsets use the same units directly as dp.
 */
private const val SCREEN_H = 892f

/** Центр плитки «Записать мысль» в открытой шторке. */
val shadeTileCenter = Offset(110f, 178f)

/** Координаты текущего мокапа для [Inflated]; вне [Device] — null. */
private val LocalSpace = staticCompositionLocalOf<SceneSpace?> { null }

/** Время сцены в мс от 0 до [loopMs], по кругу; [key] перезапускает отсчёт. */
@Composable
fun sceneTime(loopMs: Int, key: String): Float {
    // remember(key) resets the time to 0 whenever the key changes.
    var t by remember(key) { mutableFloatStateOf(0f) }
    LaunchedEffect(key, loopMs) {
        // The first frame's time becomes the start, and every later frame writes the elapsed time
        // modulo loopMs. With loopMs 6 800, a frame 7 000 ms after start gives t = 200. loopMs
        // must be positive, since a modulo by 0 throws. The effect restarts when key or loopMs
        // changes.
        val start = withInfiniteAnimationFrameMillis { it }
        while (true) withInfiniteAnimationFrameMillis { t = ((it - start) % loopMs).toFloat() }
    }
    // t is read during composition, so the caller recomposes on each frame the loop writes.
    return t
}

/** Доля пути от [from] до [to] (мс) в момент [t], от 0 до 1. */
fun span(t: Float, from: Int, to: Int): Float =
    if (to <= from) (if (t >= to) 1f else 0f) else ((t - from) / (to - from)).coerceIn(0f, 1f)

/**
 * The extension compiles to the same JVM signature (float, int, int) as the top-level span, so it
 * needs a distinct JVM name. span(450, 400, 600) gives 0.25; when to <= from, the result steps
 * from 0 to 1 at to.
 */
@JvmName("spanOf")
fun Float.span(from: Int, to: Int): Float = span(this, from, to)

/** Видимость в окне [from]..[to]: проявление и угасание по [window] мс. */
fun window(t: Float, from: Int, to: Int, window: Int = 300): Float =
    minOf(span(t, from, from + window), 1f - span(t, to - window, to))

/**
 * Renamed on the JVM for the same clash as span. window(3550, 1300, 3700, 300) is min(1, 1 − 0.5)
 * = 0.5: it fades in over 1300..1600 and out over 3400..3700. Unlike the top-level function, the
 * fade length here has no default.
 */
@JvmName("windowOf")
fun Float.window(from: Int, to: Int, fade: Int): Float = window(this, from, to, fade)

/** Нажатие пальцем в момент [at]: вдавливается за 100 мс, держится 100 мс, отпускается за 150 мс. */
fun press(t: Float, at: Int): Float = minOf(span(t, at - 100, at), 1f - span(t, at + 100, at + 250))

/**
 * With at = 850, the press rises over 750..850, holds until 950 and releases over 950..1100. At t
 * = 1025 it is 1 − 0.5 = 0.5. The same JVM-name clash applies here.
 */
@JvmName("pressOf")
fun Float.press(at: Int): Float = press(this, at)

/** Плавный (smoothstep) переход от [from] до [to]. */
fun ease(t: Float, from: Int, to: Int): Float {
    // Smoothstep 3x² − 2x³ eases both ends: x = 0.25 gives about 0.156, and x = 0.5 gives 0.5.
    val x = span(t, from, to)
    return x * x * (3f - 2f * x)
}

/**
 * Мокап телефона: экран [SCREEN_W]×[SCREEN_H] единиц, вписанный в отведённое место. Касания внутрь
 * не проходят; [description] — подпись сцены для специальных возможностей.
 */
@Composable
fun Device(
    description: String,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(SceneSpace) -> Unit,
) {
    BoxWithConstraints(modifier.semantics { contentDescription = description }, contentAlignment = Alignment.Center) {
        // Scale fits the width, and also the height when it is bounded. A 360 by 600 dp slot gives
        // min(360/412 ≈ 0.874, 600/892 ≈ 0.673) = 0.673. With unbounded height, for example inside
        // a vertical scroll, only the width counts.
        val byWidth = maxWidth.value / SCREEN_W
        val scale = if (maxHeight == Dp.Infinity) byWidth else minOf(byWidth, maxHeight.value / SCREEN_H)
        val density = LocalDensity.current.density
        // The same SceneSpace survives recomposition until density or scale changes.
        val space = remember(density, scale) { SceneSpace(density, scale) }
        // The outer box takes the scaled size and clips the rounded corners; its window position
        // is stored in space.origin on every placement.
        Box(
            Modifier
                .size((SCREEN_W * scale).dp, (SCREEN_H * scale).dp)
                .clip(RoundedCornerShape((28 * scale).dp))
                .background(Color.Black)
                .pointerInput(Unit, DevicePointerHandler)
                .onGloballyPositioned { space.origin = it.positionInWindow() },
        ) {
            // The inner box is measured at the full 412×892 dp whatever the outer size, through
            // unbounded wrapContentSize plus requiredSize. graphicsLayer then scales it from its
            // top-left corner. Layout stays unscaled, which is why content can place things at
            // scene coordinates in dp.
            Box(
                Modifier
                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                    .requiredSize(SCREEN_W.dp, SCREEN_H.dp)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        transformOrigin = TransformOrigin(0f, 0f)
                    },
            ) {
                // Providing the space here is what lets Inflated inside the content record
                // anchors.
                CompositionLocalProvider(LocalSpace provides space) { content(space) }
            }
        }
    }
}

/** Строка состояния мокапа: время слева. */
@Composable
private fun StatusBar(time: String, color: Color) {
    Text(time, Modifier.padding(start = 28.dp, top = 14.dp), color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/** Экран блокировки: крупные часы, под ними [content] (уведомления). */
@Composable
fun LockScreen(
    time: String,
    content: @Composable ColumnScope.() -> Unit = SceneSlots.SceneKit.emptyLockContent,
) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF1E2A3A)).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(96.dp))
        Text(time, color = Color.White, fontSize = 72.sp, fontWeight = FontWeight.Light)
        Spacer(Modifier.height(48.dp))
        content()
    }
}

/** Рабочий стол: обои, время и [content] сверху (виджеты). */
@Composable
fun HomeScreen(
    time: String,
    content: @Composable ColumnScope.() -> Unit = SceneSlots.SceneKit.emptyContent,
) {
    Column(Modifier.fillMaxSize().background(Color(0xFF7FA8D8))) {
        StatusBar(time, Color.White)
        // Widgets start 200 units below the status bar.
        Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 200.dp)) { content() }
    }
}

/** Переписка с [contact]: сообщения [lines] слева (собеседник) и справа (свои). */
@Composable
fun Messenger(contact: String, lines: List<ChatLine>, time: String) {
    Column(Modifier.fillMaxSize().background(Color(0xFFEFF2F5))) {
        StatusBar(time, Color.Black)
        Text(
            contact, Modifier.fillMaxWidth().background(Color.White).padding(20.dp),
            color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        )
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Own lines align to the end and the other person's to the start; each bubble is at
            // most 280 dp wide.
            lines.forEach { line ->
                Box(Modifier.fillMaxWidth(), contentAlignment = if (line.mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    Column(
                        Modifier.widthIn(max = 280.dp)
                            .background(if (line.mine) Color(0xFFD7ECFF) else Color.White, RoundedCornerShape(16.dp))
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text(line.text, color = Color.Black, fontSize = 16.sp)
                        Text(line.time, color = Color.Gray, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** Лента приложения-соцсети: несколько серых постов. */
@Composable
fun Feed(time: String) {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        StatusBar(time, Color.Black)
        repeat(4) {
            Box(
                Modifier.padding(16.dp).fillMaxWidth().height(160.dp)
                    .background(Color(0xFFE8EAED), RoundedCornerShape(12.dp)),
            )
        }
    }
}

/**
 * Шторка уведомлений: выезжает сверху на долю [progress]; плитка «Записать мысль» в точке
 * [shadeTileCenter] (красная при [quickRecording]), [arrow] — подсказка к ней, ниже [content].
 */
@Composable
fun Shade(
    time: String,
    progress: Float,
    quickRecording: Boolean = false,
    caption: String = "Записать мысль",
    contentHeight: Dp = 320.dp,
    arrow: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = SceneSlots.SceneKit.emptyContent,
) {
    // At progress 0 or below, neither the scrim nor the panel is drawn.
    if (progress <= 0f) return
    // The scrim darkens with progress, reaching 40% black when fully open.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f * progress)))
    // translationY hides the unrevealed part above the top: contentHeight 520 dp at progress 0.5
    // moves the panel up 260 dp. It is a draw-time shift, so layout is unchanged.
    Column(
        Modifier.fillMaxWidth().height(contentHeight)
            .graphicsLayer { translationY = -contentHeight.toPx() * (1f - progress) }
            .background(Color(0xFF202124), RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp)),
    ) {
        StatusBar(time, Color.White)
        // The offset moves the 140×56 tile so its centre lands on shadeTileCenter, minus a further
        // 34 units vertically; with (110, 178) the offset is (40, 116). offset does not change
        // layout, so the content below is not pushed down.
        Box(
            Modifier
                .offset((shadeTileCenter.x - 70f).dp, (shadeTileCenter.y - 28f - 34f).dp)
                .size(140.dp, 56.dp)
                .background(if (quickRecording) Color(0xFFFF383C) else Color(0xFF8AB4F8), RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(caption, color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        if (arrow) Text("↑", Modifier.offset((shadeTileCenter.x - 6f).dp, 0.dp), color = Color.White, fontSize = 24.sp)
        Column(Modifier.padding(top = 40.dp, start = 12.dp, end = 12.dp)) { content() }
    }
}

/** Системное уведомление tordevik: заголовок, текст, вставка [content] и кнопки [actions]. */
@Composable
fun SysNotification(
    title: String,
    body: String,
    time: String? = null,
    actions: List<String> = emptyList(),
    content: (@Composable () -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The header is "tordevik", plus " · time" when a time is given.
        Text("tordevik" + (time?.let { " · $it" } ?: ""), color = Color.Gray, fontSize = 12.sp)
        Text(title, color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = Color.DarkGray, fontSize = 14.sp)
        content?.invoke()
        if (actions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            actions.forEach { Text(it, color = Color(0xFF0088FF), fontSize = 14.sp, fontWeight = FontWeight.Medium) }
        }
    }
}

/**
 * Разметка [layout] из ресурсов, как её нарисует система (виджет, уведомление). Её прямоугольник
 * ложится в сцену под ключом [key], а вью из [anchors] — под своими ключами; [update] правит вью.
 */
@Composable
fun Inflated(
    @LayoutRes layout: Int,
    key: String,
    modifier: Modifier = Modifier,
    anchors: List<Pair<Int, String>> = emptyList(),
    update: (View) -> Unit = {},
) {
    // Outside a Device this is null, and no anchors are recorded.
    val space = LocalSpace.current
    // The layout is inflated with a FrameLayout as parent for its layout params but is not
    // attached. On each placement, the window bounds are converted to scene units and stored under
    // key only when they differ from the stored rectangle. After update runs, the child anchors
    // are posted to the view's queue instead of being read at once.
    AndroidView(
        factory = { ctx -> LayoutInflater.from(ctx).inflate(layout, FrameLayout(ctx), false) },
        modifier = modifier.onGloballyPositioned { c ->
            space?.let { s -> s.toScene(c.boundsInWindow()).let { r -> if (s.anchors[key] != r) s.anchors[key] = r } }
        },
        update = { v ->
            update(v)
            if (space != null && anchors.isNotEmpty()) v.post { anchors.forEach { (id, k) -> space.anchorChild(key, v, id, k) } }
        },
    )
}

/** Облачко со сказанным вслух. */
@Composable
fun BoxScope.SpeechBubble(text: String, alpha: Float) {
    // alpha comes before background, so the bubble and its text fade together; the outer padding
    // keeps it 120 units above the bottom.
    if (alpha <= 0f) return
    Text(
        "«$text»",
        Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = 120.dp).alpha(alpha)
            .background(Color.White, RoundedCornerShape(18.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
        color = Color.Black, fontSize = 17.sp,
    )
}

/** Всплывающее сверху уведомление. */
@Composable
fun HeadsUp(alpha: Float, content: @Composable () -> Unit) {
    // As it fades in, it slides down from 20 dp above its place: alpha 0.5 gives −10 dp.
    if (alpha <= 0f) return
    Box(Modifier.fillMaxWidth().padding(12.dp).padding(top = 36.dp).alpha(alpha)
        .graphicsLayer { translationY = (-20).dp.toPx() * (1f - alpha) }) { content() }
}

/** Затемнение всего экрана. */
@Composable
fun Blackout(alpha: Float) {
    if (alpha <= 0f) return
    // Alpha above 1 is capped at fully black.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = alpha.coerceAtMost(1f))))
}

/** Палец в точке [target] (единицы сцены); [press] вдавливает его. */
@Composable
fun Finger(target: Offset, alpha: Float, press: Float = 0f) {
    if (alpha <= 0f) return
    // The 44 dp circle is shifted by half its size so its centre sits on target; press 1 shrinks
    // it to 85%.
    Box(
        Modifier
            .offset { IntOffset((target.x - 22f).dp.roundToPx(), (target.y - 22f).dp.roundToPx()) }
            .size(44.dp)
            .graphicsLayer { val s = 1f - 0.15f * press; scaleX = s; scaleY = s; this.alpha = alpha }
            .background(Color.White.copy(alpha = 0.6f), CircleShape)
            .border(2.dp, Color.Black.copy(alpha = 0.3f), CircleShape),
    )
}

/** Зона жеста [rect] (единицы сцены) цветом [color]. */
@Composable
fun Zone(rect: Rect, alpha: Float, color: Color) {
    if (alpha <= 0f) return
    // rect is used directly as dp, which matches scene units inside Device; the fill is 15% of
    // color, with a full-strength border.
    Box(
        Modifier
            .offset { IntOffset(rect.left.dp.roundToPx(), rect.top.dp.roundToPx()) }
            .size(rect.width.dp, rect.height.dp)
            .alpha(alpha)
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(16.dp))
            .border(2.dp, color, RoundedCornerShape(16.dp)),
    )
}
