/*
 * Holds an immutable set of gesture overlay settings: on/off flags plus a mode and a corner taken
 * from GestureOverlayService's nested enums.
 */
package ru.tordevik.app

import ru.tordevik.app.gesture.GestureOverlayService

/**
 * Every field has a default, so GestureSettings() gives a disabled, unpermitted setup in CORNER
 * mode at LEFT_TOP, and copy() changes single fields.
 */
data class GestureSettings(
    val enabled: Boolean = false,
    val permitted: Boolean = false,
    val mode: GestureOverlayService.Mode = GestureOverlayService.Mode.CORNER,
    val showZone: Boolean = false,
    val replayEnabled: Boolean = false,
    val zEnabled: Boolean = true,
    val vEnabled: Boolean = true,
    val pEnabled: Boolean = true,
    val corner: GestureOverlayService.Corner = GestureOverlayService.Corner.LEFT_TOP,
    val customZone: Boolean = false,
)
