/*
 * Draws note folders as a card stack in Compose, and wraps them into tappable grid tiles plus a
 * "new folder" tile. FolderStack builds the picture from the folder's note count: from zero to
 * three tinted back sheets, then a white front card with the title and placeholder text bars.
 * Every size in it goes through scaledDp, so one scale factor shrinks or grows the whole stack.
 * FolderTile and NewFolderTile put a stack-sized box above a label and share the pressable
 * modifier for press animation, clicks and long-press haptics.
 */
package ru.tordevik.app.ui.design

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ru.tordevik.app.R
import ru.tordevik.app.data.FolderColor
import ru.tordevik.app.ui.theme.Ds

/**
 * Each sheet supplies a vertical offset, a rotation angle and a lambda that picks its tint from
 * the folder colour.
 */
private val light = BackSheet(13.4f, -3f) { it.light }
private val mid = BackSheet(8.95f, 5f) { it.mid }
private val dark = BackSheet(4.65f, -6f) { it.dark }

// Folders with more notes show more sheets behind the front card.
private fun backSheetsFor(count: Int): List<BackSheet> = when {
    // The list order is also the drawing order, so the first sheet sits lowest. For example, a
    // count of 7 gives mid then light, and a count of 1 gives no sheets at all.
    count >= 10 -> listOf(dark, mid, light)
    count >= 5 -> listOf(mid, light)
    count >= 2 -> listOf(light)
    else -> emptyList()
}

/**
 * Multiplies before converting to Dp. For example, scale 0.5 turns the 96 dp card width into 48
 * dp.
 */
private fun scaledDp(scale: Float, value: Float): Dp = (value * scale).dp

@Composable
fun FolderStack(
    color: FolderColor,
    count: Int,
    frontTitle: String,
    scale: Float = 1f,
    compact: Boolean = false,
) {
    val shape = RoundedCornerShape(scaledDp(scale, 14f))
    // Compact mode shortens the card and lifts every layer by 4 units. The front card then sits at
    // 12 instead of 16, which matches the compact offset in NewFolderTile.
    val cardHeight = if (compact) 88f else 124f
    val top = if (compact) 4f else 0f
    Box(
        modifier = Modifier.size(scaledDp(scale, 96f), scaledDp(scale, if (compact) 106f else 146f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // An empty folder draws only a dashed outline on a faint fill. It has no sheets, no front
        // card and no count badge. A negative count still takes the else branch and gets a front
        // card without sheets.
        if (count == 0) {
            Box(
                Modifier
                    .offset(y = scaledDp(scale, 16f - top))
                    .size(scaledDp(scale, 96f), scaledDp(scale, cardHeight))
                    .background(Ds.colors.fillQuaternary, shape)
                    .dashedBorder(
                        scaledDp(scale, 1.5f),
                        Ds.colors.separator,
                        scaledDp(scale, 14f),
                    ),
            )
        } else {
            // The rotation comes before the shadow and background, so each sheet's shadow and fill
            // tilt together. The sheets are Box children added before the front card, so they are
            // drawn underneath it.
            backSheetsFor(count).forEach { sheet ->
                Box(
                    Modifier
                        .offset(y = scaledDp(scale, sheet.top - top))
                        .size(scaledDp(scale, 96f), scaledDp(scale, cardHeight))
                        .rotate(sheet.angle)
                        .figmaShadow(
                            shape,
                            scaledDp(scale, 2f),
                            scaledDp(scale, 6f),
                            Color(0x0F000000),
                        )
                        .background(Color(sheet.shade(color)), shape)
                        .border(scaledDp(scale, 0.5f), Color(0x0A000000), shape),
                )
            }
            // There are two shadows, a wide soft one and a tight one, applied before the
            // background so both stay behind the surface. The padding comes last, so it insets
            // only the content and not the border.
            Column(
                Modifier
                    .offset(y = scaledDp(scale, 16f - top))
                    .size(scaledDp(scale, 96f), scaledDp(scale, cardHeight))
                    .figmaShadow(
                        shape,
                        scaledDp(scale, 8f),
                        scaledDp(scale, 9f),
                        Color(0x1A000000),
                    )
                    .figmaShadow(
                        shape,
                        scaledDp(scale, 1f),
                        scaledDp(scale, 1f),
                        Color(0x0F000000),
                    )
                    .background(Ds.colors.surface, shape)
                    .border(scaledDp(scale, 0.5f), Color(0x0D000000), shape)
                    .padding(
                        start = scaledDp(scale, 11f),
                        top = scaledDp(scale, 13f),
                        end = scaledDp(scale, 11f),
                        bottom = scaledDp(scale, 12f),
                    ),
                verticalArrangement = Arrangement.spacedBy(scaledDp(scale, 6f)),
                horizontalAlignment = Alignment.Start,
            ) {
                // The font size and line height are multiplied by scale by hand, because scaledDp
                // only covers Dp values. The em letter spacing is relative to the font size, so it
                // needs no scaling.
                Text(
                    text = frontTitle,
                    style = Ds.type.caption2.copy(
                        fontSize = Ds.type.caption2.fontSize * scale,
                        lineHeight = Ds.type.caption2.lineHeight * scale,
                        letterSpacing = (-0.005).em,
                    ),
                    color = Ds.colors.labelPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // spacedBy also puts its gap on both sides of this spacer. The title-to-bars
                // distance is therefore 6 + 1 + 6 = 13 units, against 6 between the bars.
                Spacer(Modifier.height(scaledDp(scale, 1f)))
                // These fixed-width bars stand in for lines of note text. Compact cards have room
                // for only the first two.
                val lines = if (compact) listOf(67f, 56f) else listOf(67f, 56f, 63f, 37f)
                lines.forEach { width ->
                    Box(
                        Modifier
                            .size(scaledDp(scale, width), scaledDp(scale, 4f))
                            .background(Ds.colors.fillTertiary, RoundedCornerShape(2.dp)),
                    )
                }
            }
            // In compact mode the count shows as a pill badge near the card's lower right. It caps
            // at "99+", so a count of 150 shows "99+". Non-compact tiles print the count under the
            // name instead.
            if (compact) {
                Text(
                    text = if (count > 99) "99+" else count.toString(),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-7).dp, y = 75.dp)
                        .background(Ds.colors.field, RoundedCornerShape(9.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    style = Ds.type.caption2.copy(lineHeight = 16.sp, letterSpacing = 0.em),
                    color = Ds.colors.muted,
                )
            }
        }
    }
}

/**
 * The press state comes from the same interaction source that is handed to combinedClickable, so a
 * press shrinks the content to 95% with a springy bounce.
 */
@Composable
private fun Modifier.pressable(onClick: () -> Unit, onLongClick: (() -> Unit)?): Modifier {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.95f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f),
        label = "folderPress",
    )
    // The haptics handle is read during composition, because the long-click lambda below runs
    // outside it.
    val haptics = LocalHapticFeedback.current
    // With a null onLongClick, no long-press handler is installed and no haptic fires. When one is
    // given, the LongPress vibration plays before the callback runs.
    val longClick = onLongClick?.let {
        {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            it()
        }
    }
    // With indication set to null there is no ripple, so the scale animation is the only visual
    // press feedback.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .combinedClickable(
            interactionSource = interaction,
            indication = null,
            role = Role.Button,
            onClick = onClick,
            onLongClick = longClick,
        )
}

/**
 * The stack keeps its default scale of 1 and so is 96 dp wide. This matches the default width, and
 * a wider tile just leaves empty space beside the stack.
 */
@Composable
fun FolderTile(
    name: String,
    color: FolderColor,
    count: Int,
    frontTitle: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 96.dp,
    compact: Boolean = false,
) {
    Column(
        modifier = modifier.width(width).pressable(onClick, onLongClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.fillMaxWidth()) {
            // The compact flag goes to both the stack and the label spacing, so the stack height
            // and the label position shift together.
            FolderStack(color, count, frontTitle, compact = compact)
        }
        Column(
            Modifier.padding(top = if (compact) 4.dp else 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                style = Ds.type.subheadlineStrong,
                color = Ds.colors.labelPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The count line appears only outside compact mode, where the stack has no badge.
            if (!compact) {
                Text(
                    text = notesCount(count),
                    style = Ds.type.footnote,
                    color = Ds.colors.labelSecondary,
                )
            }
        }
    }
}

/**
 * Reuses the empty-folder geometry (96 dp wide, offset 16 or 12, height 124 or 88) in accent
 * colours. Because the numbers are fixed, this tile always matches a FolderStack at scale 1.
 */
@Composable
fun NewFolderTile(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val accent = Ds.colors.accent
    Column(
        modifier = modifier.width(96.dp).pressable(onClick, null),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier.size(96.dp, if (compact) 106.dp else 146.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                Modifier
                    .offset(y = if (compact) 12.dp else 16.dp)
                    .size(96.dp, if (compact) 88.dp else 124.dp)
                    .background(accent.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
                    .dashedBorder(1.5.dp, accent.copy(alpha = 0.45f), 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The plus icon is centred inside the dashed card, not inside the taller outer
                // box.
                DsIcon(R.drawable.ic_m_add, size = 28.dp, tint = accent)
            }
        }
        // Top padding of 6 or 4 dp matches FolderTile's label column, so the captions line up
        // across a row of tiles.
        Text(
            text = "Новая папка",
            Modifier.padding(top = if (compact) 4.dp else 6.dp),
            style = Ds.type.subheadlineStrong.copy(letterSpacing = 0.em),
            color = accent,
        )
    }
}
