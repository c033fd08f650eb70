package ru.tordevik.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** Точка начала открытия; null, если не задана. */
class OpenOrigin {
    /**
     * Held in Compose state, so readers recompose whenever point changes.
     */
    var point by mutableStateOf<Offset?>(null)
}
