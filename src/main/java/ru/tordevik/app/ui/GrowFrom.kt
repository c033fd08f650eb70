package ru.tordevik.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.animateFloat
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Экран «вырастает» из точки касания [origin] (координаты окна) при входе в [scope] и
 * сжимается к ней при уходе. Без точки модификатор ничего не меняет.
 */
fun Modifier.growFrom(origin: Offset?, scope: AnimatedContentScope): Modifier =
    if (origin == null) this else composed {
        val shown by scope.transition.animateFloat(label = "growFrom") { state ->
            if (state == EnterExitState.Visible) 1f else 0f
        }
        Modifier.graphicsLayer {
            val scale = 0.85f + 0.15f * shown
            scaleX = scale
            scaleY = scale
            if (size.width > 0f && size.height > 0f) {
                transformOrigin = TransformOrigin(
                    (origin.x / size.width).coerceIn(0f, 1f),
                    (origin.y / size.height).coerceIn(0f, 1f),
                )
            }
        }
    }
