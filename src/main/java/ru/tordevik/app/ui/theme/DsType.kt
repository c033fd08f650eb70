/*
 * Holds the app's named text styles. Each one is built by style() from Theme.kt with four values:
 * size in sp, weight, line height in sp or null, and tracking in em. Every style uses the Inter
 * family and one of its four loaded weights. Screens read these styles directly rather than
 * through MaterialTheme.typography.
 */
package ru.tordevik.app.ui.theme

import androidx.compose.ui.text.font.FontWeight

object DsType {
    /**
     * Zero tracking turns into an unspecified letter spacing, so this style and the other 0.0
     * entries take their spacing from the text they are merged into.
     */
    val largeTitle     = style(30, FontWeight.Bold, 38, 0.0)
    /**
     * Tracking is in em, so it scales with the size. For example, -0.015em at 26sp gives -0.39sp
     * of letter spacing.
     */
    val title1         = style(26, FontWeight.Bold, 34, -0.015)
    /**
     * A null line height stays unspecified, so the line spacing comes from the font or the
     * surrounding style.
     */
    val appTitle       = style(24, FontWeight.Bold, lineHeight = null, -0.015)
    val title3         = style(20, FontWeight.SemiBold, 25, -0.015)
    val barTitle       = style(19, FontWeight.SemiBold, lineHeight = null, -0.01)
    val emptyTitle     = style(17, FontWeight.SemiBold, 22, 0.0)
    val headline       = style(16, FontWeight.SemiBold, 22, -0.01)
    val body           = style(16, FontWeight.Normal, 22, -0.01)
    val bodyStrong     = style(16, FontWeight.SemiBold, 22, 0.0)
    val button         = style(16, FontWeight.SemiBold, lineHeight = null, 0.0)
    val subheadline    = style(15, FontWeight.Normal, 20, -0.01)
    val subheadlineStrong = style(15, FontWeight.SemiBold, 20, -0.01)
    val footnote       = style(13, FontWeight.Normal, 18, -0.005)
    val footnoteStrong = style(13, FontWeight.SemiBold, 18, -0.005)
    val caption1       = style(12, FontWeight.Normal, 16, -0.005)
    /** Compact labels above/inside fields — medium weight, same size as caption1. */
    val fieldLabel     = style(12, FontWeight.Medium, 16, 0.0)
    val tabLabel       = style(12, FontWeight.Medium, 16, -0.01)
    val caption2       = style(11, FontWeight.SemiBold, 13, -0.005)
    val timer          = style(16, FontWeight.Medium, lineHeight = null, -0.01)
    val timerLarge     = style(20, FontWeight.SemiBold, lineHeight = null, -0.015)
}
