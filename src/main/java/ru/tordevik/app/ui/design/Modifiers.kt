package ru.tordevik.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.tordevik.app.ui.theme.Ds

/**
 * Материал плавающих панелей: полупрозрачная подложка поверх размытого бэкдропа
 * (без бэкдропа — почти непрозрачная) и тонкая линия по краю.
 */
@Composable
fun Modifier.barMaterial(shape: Shape): Modifier {
    val blurred = LocalBackdrop.current != null
    return this
        .clip(shape)
        .backdropBlur()
        .background(if (blurred) Ds.colors.bar else Ds.colors.barSolid, shape)
        .border(0.5.dp, Ds.colors.hairline, shape)
}

/**
 * Тень как в Figma: сдвиг вниз [elevation], размытие [blur], цвет [color]; рисуется под
 * элементом по контуру [shape].
 */
fun Modifier.figmaShadow(shape: Shape, elevation: Dp, blur: Dp, color: Color): Modifier =
    drawBehind {
        val outline = shape.createOutline(size, layoutDirection, this)
        drawIntoCanvas { canvas ->
            val paint = Paint()
            paint.asFrameworkPaint().apply {
                this.color = android.graphics.Color.TRANSPARENT
                // Figma's blur is about twice the shadow layer's radius.
                setShadowLayer(blur.toPx() / 2f, 0f, elevation.toPx(), color.toArgb())
            }
            canvas.drawOutline(outline, paint)
        }
    }

/** Пунктирная рамка толщиной [width] со скруглением [radius]. */
fun Modifier.dashedBorder(width: Dp, color: Color, radius: Dp): Modifier =
    drawWithContent {
        drawContent()
        val stroke = width.toPx()
        drawRoundRect(
            color = color,
            topLeft = Offset(stroke / 2f, stroke / 2f),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(radius.toPx()),
            style = Stroke(stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
        )
    }

/** Нажатие без ряби. */
fun Modifier.plainClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
