package ru.tordevik.app.capture

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Springs back to zero; damping under 1 overshoots slightly before settling.
 */
private suspend fun releasePull(pull: Animatable<Float, AnimationVector1D>) {
    pull.animateTo(0f, spring(dampingRatio = 0.62f, stiffness = 400f))
}
