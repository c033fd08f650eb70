package ru.tordevik.app.capture

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Jumps straight to next, stopping any release spring still running.
 */
private suspend fun snapPull(pull: Animatable<Float, AnimationVector1D>, next: Float) {
    pull.snapTo(next)
}
