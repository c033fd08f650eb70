package ru.tordevik.app.ui.design

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp

// Контент под шторками рисуется один раз в общий GraphicsLayer, а каждая
// шторка лишь сдвигает эту копию на разницу позиций и размывает.
// Требует API 31 (RenderEffect); ниже размытия нет.

/** Слой «под шторками» + позиция источника в окне (для поправки сдвига). */
class Backdrop(internal val layer: GraphicsLayer) {
    /**
     * This is state because blur elements read it while drawing and must redraw when the source
     * moves.
     */
    internal var origin by mutableStateOf(Offset.Zero)
}

/** null — размытие недоступно, backdropBlur ничего не меняет. */
val LocalBackdrop = staticCompositionLocalOf<Backdrop?> { null }

private val blurSupported = Build.VERSION.SDK_INT >= 31

@Composable
fun rememberBackdrop(): Backdrop? {
    // blurSupported is fixed for the process, so this early return never changes which remember
    // calls run.
    if (!blurSupported) return null
    val layer = rememberGraphicsLayer()
    return remember(layer) { Backdrop(layer) }
}

/**
 * Записывает всё, что рисует модифицируемый элемент, в общий слой и рисует
 * этот слой на месте; позиция элемента в окне запоминается в origin.
 */
fun Modifier.backdropSource(backdrop: Backdrop?): Modifier {
    if (backdrop == null) return this
    return this
        .onGloballyPositioned { backdrop.origin = it.positionInWindow() }
        .drawWithContent {
            // Inside record, `this` is the layer's scope, so drawContent must be called on the
            // outer scope.
            val scope = this
            backdrop.layer.record { scope.drawContent() }
            drawLayer(backdrop.layer)
        }
}

/**
 * Размывает общий слой под элементом. Без LocalBackdrop возвращает
 * модификатор как есть.
 */
@Composable
fun Modifier.backdropBlur(): Modifier {
    val backdrop = LocalBackdrop.current ?: return this
    val layer = rememberGraphicsLayer()
    val origin = remember { mutableStateOf(Offset.Zero) }
    return this
        .onGloballyPositioned { origin.value = it.positionInWindow() }
        .drawBehind {
            // Радиус 20dp переводится в пиксели слоя.
            val px = 20.dp.toPx()
            layer.renderEffect = BlurEffect(
                radiusX = px,
                radiusY = px,
                edgeTreatment = TileMode.Clamp
            )
            // Общий слой сдвигается на разницу позиций этого элемента и источника.
            val dx = origin.value.x - backdrop.origin.x
            val dy = origin.value.y - backdrop.origin.y
            layer.record {
                // The shared copy is shifted back by this element's offset from the source, so
                // that the content lying under the element appears at its origin. For example,
                // with the source at y=100 and this element at y=300, dy is 200.
                drawContext.transform.translate(-dx, -dy)
                try {
                    drawLayer(backdrop.layer)
                } finally {
                    // This restores the transform even if drawing the layer throws, so later
                    // drawing in this scope is not left shifted.
                    drawContext.transform.translate(dx, dy)
                }
            }
            drawLayer(layer)
        }
}
