package ru.tordevik.app.ui.onboarding.scenes

import androidx.compose.ui.graphics.Color

/** An app's name with the [color] and [letter] used to draw its icon. */
private class AppIcon(
    val name: String,
    val color: Color,
    val letter: String,
)
