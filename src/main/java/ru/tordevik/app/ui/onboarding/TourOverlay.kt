/*
 * Draws an onboarding coachmark over the whole screen. It has a dimmed layer with a rounded hole
 * around an optional target rectangle, an accent ring on the hole's edge, invisible boxes that
 * absorb taps, and a card bubble with title, text, optional extra content and skip/primary
 * buttons. Coach pads the target into a cutout, draws the scrim and Blocker boxes first, then
 * composes Bubble last. Because Bubble is a later child in the same Box, it is drawn on top and
 * receives taps before the layers beneath it.
 */
package ru.tordevik.app.ui.onboarding

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.tordevik.app.ui.design.figmaShadow
import ru.tordevik.app.ui.theme.Ds

/**
 * Универсальный разметчик онбординга (coachmark).
 *
 *  • [target] — подсвечиваемый прямоугольник в root-координатах; вокруг него
 *    рисуется кольцо, и к нему «тянется» пузырь.
 *    При [passThrough] вырез в затемнении пропускает тапы насквозь — реальный UI
 *    под ним живой (Blocker-паттерн), прочий клик поглощается.
 *  • без [target] пузырь центрируется, а при [scrim] весь экран поглощает тапы.
 */
@Composable
fun Coach(
    title: String?,
    text: String,
    actions: CoachActions,
    target: Rect? = null,
    passThrough: Boolean = false,
    scrim: Boolean = true,
    at: BubbleAt = BubbleAt.AUTO,
    pulse: Boolean = false,
    extra: @Composable (() -> Unit)? = null,
) {
    val density = LocalDensity.current
    // With pulse, the infinite transition swings the ring alpha from 1 to 0.25 over 900 ms, then
    // back in reverse, forever. Without pulse, the ring stays fully opaque.
    val ringAlpha = if (pulse) {
        val pulseT = rememberInfiniteTransition(label = "coach-ring")
        val alpha by pulseT.animateFloat(
            initialValue = 1f,
            targetValue = 0.25f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "coach-ring-a",
        )
        alpha
    } else {
        1f
    }

    // The cutout is the target grown by 8dp on every side. For example, at density 2 a 100×40 px
    // target becomes a 132×72 px cutout.
    val padPx = with(density) { 8.dp.toPx() }
    val cut = target?.let {
        Rect(it.left - padPx, it.top - padPx, it.right + padPx, it.bottom + padPx)
    }
    val dim = Color.Black.copy(alpha = 0.55f)
    val accent = Ds.colors.accent

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // These are pixel sizes of this full-size box. The cutout is used directly in this space,
        // so target must be in the same coordinates as the box.
        val sw = constraints.maxWidth.toFloat()
        val sh = constraints.maxHeight.toFloat()

        if (scrim) {
            // Затемнение экрана с вырезом под подсветку (even-odd).
            Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
                // With even-odd filling, the area inside both the screen rectangle and the rounded
                // cutout is covered twice, so it stays unfilled and forms the hole.
                val path = Path().apply {
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(Offset.Zero, size))
                    if (cut != null) {
                        // The corner radius is half the shorter side, which turns the cutout into
                        // a pill. For a 132×72 cutout, r = 36.
                        val r = (cut.bottom - cut.top).coerceAtMost(cut.right - cut.left) / 2f
                        addRoundRect(RoundRect(cut, CornerRadius(r, r)))
                    }
                }
                drawPath(path, dim)
            }
            // Выбирательный режим шага: четыре поглотителя по периметру
            // подсветки — центр остаётся открытым для тапов.
            if (passThrough && cut != null) {
                // The top and bottom strips span the full width. The left and right strips span
                // only the cutout's height. Together the four tile the screen without overlap and
                // leave only the cutout open, so taps there reach the real UI.
                Blocker(Rect(0f, 0f, sw, cut.top))
                Blocker(Rect(0f, cut.bottom, sw, sh))
                Blocker(Rect(0f, cut.top, cut.left, cut.bottom))
                Blocker(Rect(cut.right, cut.top, sw, cut.bottom))
            } else {
                // Here the whole screen absorbs taps, including the visible hole when passThrough
                // is false.
                Blocker(Rect(0f, 0f, sw, sh))
            }
        }

        if (cut != null) {
            // The ring is drawn whenever there is a cutout, even without a scrim. It uses the same
            // radius formula as the hole so it traces the hole's edge. The 2dp stroke is centred
            // on that edge.
            Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
                // Кольцо акцента вокруг подсветки; при pulse оно мерцает.
                drawRoundRect(
                    color = accent.copy(alpha = ringAlpha),
                    topLeft = cut.topLeft,
                    size = Size(cut.right - cut.left, cut.bottom - cut.top),
                    cornerRadius = CornerRadius(
                        (cut.bottom - cut.top).coerceAtMost(cut.right - cut.left) / 2f,
                    ),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }

        // Пузырь: явно пришит edge (BOTTOM/TOP) либо рядом с подсветкой,
        // большей частью в свободную сторону; без цели — центр экрана.
        val gap = with(density) { 16.dp.toPx() }
        // Branches are checked in order: an explicit TOP or BOTTOM wins, then no cutout means
        // centred, then the side is chosen by where the cutout's centre falls.
        val placed = when {
            at == BubbleAt.BOTTOM -> Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                // Поднимаем пузырь над клавиатурой.
                .imePadding()
                .padding(bottom = 88.dp)
            at == BubbleAt.TOP -> Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 64.dp)
            cut == null -> Modifier.align(Alignment.Center)
            // When the cutout's centre is in the lower half, the bubble is bottom-anchored and
            // lifted so its bottom edge sits gap above the cutout. For example, sh = 2000, cut.top
            // = 1500 and gap = 32 give an offset of −532, so the bubble's bottom lands at y =
            // 1468. In the else case, the top edge is pushed to cut.bottom + gap.
            cut.center.y > sh / 2f -> Modifier
                .align(Alignment.BottomCenter)
                .offset { IntOffset(0, -(sh - cut.top + gap).roundToInt()) }
            else -> Modifier
                .align(Alignment.TopCenter)
                .offset { IntOffset(0, (cut.bottom + gap).roundToInt()) }
        }
        // The 16dp horizontal padding is appended after placement, so every placement case gets
        // the same side margins.
        Bubble(title, text, actions, placed.padding(horizontal = 16.dp), extra)
    }
}

@Composable
private fun Blocker(rect: Rect) {
    // Empty or inverted strips are skipped. This happens, for example, when the cutout touches or
    // passes a screen edge and the computed strip has zero or negative height or width.
    if (rect.right - rect.left <= 0f || rect.bottom - rect.top <= 0f) return
    val density = LocalDensity.current
    val interaction = remember { MutableInteractionSource() }
    // The offset places the box at the rectangle's pixel top-left, and size converts its pixel
    // extent to dp. A clickable with an empty handler and no indication consumes taps without
    // showing a ripple.
    Box(
        Modifier
            .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
            .size(
                with(density) { (rect.right - rect.left).toDp() },
                with(density) { (rect.bottom - rect.top).toDp() },
            )
            .clickable(interactionSource = interaction, indication = null, onClick = {}),
    )
}

/** Пузырь: ровная surface-карточка + figmaShadow, углы 20, паддинги 18/16. */
@Composable
private fun Bubble(
    title: String?,
    text: String,
    actions: CoachActions,
    modifier: Modifier,
    extra: @Composable (() -> Unit)?,
) {
    val corner = RoundedCornerShape(20.dp)
    // Пузырь целиком поглощает тапы: клик по телу/паддингу карточки
    // не проваливается на экран под ней.
    val interaction = remember { MutableInteractionSource() }
    // The shadow comes before the clip so it is not clipped away. The background comes after the
    // clip so it follows the 20dp corners. Clickable comes before padding so taps on the padding
    // are absorbed too.
    Column(
        modifier
            .fillMaxWidth()
            .figmaShadow(corner, blur = 24.dp, elevation = 8.dp, color = Color.Black.copy(alpha = 0.18f))
            .clip(corner)
            .background(Ds.colors.surface)
            .clickable(interactionSource = interaction, indication = null, onClick = {})
            .padding(start = 18.dp, end = 18.dp, top = 16.dp, bottom = 8.dp),
    ) {
        if (title != null) {
            Text(title, style = Ds.type.headline, color = Ds.colors.title)
            Spacer(Modifier.height(4.dp))
        }
        if (text.isNotEmpty()) {
            Text(text, style = Ds.type.subheadline, color = Ds.colors.muted)
        }
        if (extra != null) {
            Spacer(Modifier.height(10.dp))
            extra()
        }
        Spacer(Modifier.height(4.dp))
        // The row appears only if there is a skip or a primary action. The weighted spacer keeps
        // the primary button at the right end even when skip is absent.
        if (actions.onSkip != null || actions.primary != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                actions.onSkip?.let {
                    BubbleButton(actions.skipLabel, Ds.colors.muted, onClick = it)
                }
                Spacer(Modifier.weight(1f))
                actions.primary?.let {
                    BubbleButton(it, Ds.colors.accent, strong = true, onClick = actions.onPrimary)
                }
            }
        } else {
            // Without buttons, this spacer adds bottom space, because the column's own bottom
            // padding is only 8dp.
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun BubbleButton(
    text: String,
    color: Color,
    strong: Boolean = false,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the ripple inside the 12dp rounded shape. Padding after
    // clickable makes the padding part of the touch area. strong selects the bolder text style.
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        color = color,
        style = if (strong) Ds.type.subheadlineStrong else Ds.type.subheadline,
    )
}
