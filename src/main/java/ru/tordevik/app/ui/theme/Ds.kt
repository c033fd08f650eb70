/*
 * Defines the design system's colour palette type and the Ds entry point that screens use for
 * colours and text styles. Colours are read from a composition local, so the palette in effect
 * depends on what the enclosing composition provides, while the type scale is one fixed object.
 */
package ru.tordevik.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** The palette's slots, in the order that Theme.kt builds LightDs and DarkDs. */
@Immutable
data class DsColors(
    val background: Color,
    val surface: Color,
    val title: Color,
    val labelSecondary: Color,
    val labelTertiary: Color,
    val labelPrimary: Color,
    val muted: Color,
    val placeholder: Color,
    val separator: Color,
    val fillTertiary: Color,
    val fillQuaternary: Color,
    val field: Color,
    val group: Color,
    val bar: Color,
    val barSolid: Color,
    val hairline: Color,
    val keyline: Color,
    val subtle: Color,
    val iconSecondary: Color,
    val scrim: Color,
    val accent: Color,
    val recordRed: Color,
    val destructive: Color,
    val orange: Color,
    val indigo: Color,
    val overdue: Color,
    val outline: Color,
    val chipFill: Color,
    val task: Color,
    val taskWeak: Color,
    val event: Color,
    val eventWeak: Color,
    val tabIndicator: Color,
)

/** The design system's entry: the active palette and the type scale. */
object Ds {
    /**
     * Resolved through LocalDs on every read, so it can only be used during composition. The
     * read-only marker lets Compose call it without creating a group of its own.
     */
    val colors: DsColors
        @Composable @ReadOnlyComposable get() = LocalDs.current

    /**
     * A plain reference, so it is the same object whichever palette is active.
     */
    val type = DsType
}
