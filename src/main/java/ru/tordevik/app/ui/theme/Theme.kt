/*
 * Sets up the app theme from three parts: the Inter font family, a light and a dark DsColors
 * palette, and a Material typography switched to Inter. Each Material color scheme takes a handful
 * of roles from the matching palette. TordevikTheme chooses the palette from its flag and provides
 * it through LocalDs. It then wraps the content in MaterialTheme with the matching scheme, so
 * children can read custom colors from LocalDs.current and Material values from MaterialTheme.
 * style() builds the TextStyles that DsType declares.
 */
package ru.tordevik.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import ru.tordevik.app.R

/**
 * Loads one font resource for each weight. Normal, Medium, SemiBold and Bold cover every weight
 * that DsType asks for.
 */
val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/** Light palette; values follow the DsColors constructor order. */
private val LightDs = DsColors(
    Color(0xFFF9F8F7),
    Color.White,
    Color.Black,
    Color(0x993C3C43),
    Color(0x4D3C3C43),
    Color(0xFF1B1B1F),
    Color(0xFF6D7075),
    Color(0xFF8E9196),
    Color(0x14000000),
    Color(0x1F767680),
    Color(0x14747480),
    Color(0xFFF1F2F4),
    Color.White,
    Color(0xCCFFFFFF),
    Color(0xEBFFFFFF),
    Color(0x0F000000),
    Color(0xFFC4C6CB),
    Color(0xFFA9ACB1),
    Color(0xFF44474C),
    Color(0x52000000),
    Color(0xFF0088FF),
    Color(0xFFFF383C),
    Color(0xFFE5393B),
    Color(0xFFFF8D28),
    Color(0xFF6155F5),
    Color(0xFFE5393B),
    Color(0xFFDADDE1),
    Color(0xFFE8EAED),
    Color(0xFFE8890C),
    Color(0x24E8890C),
    Color(0xFF8E5CFF),
    Color(0x248E5CFF),
    Color(0x121B1B1F),
)

/** Dark palette; slots the dark theme does not override repeat the light values. */
private val DarkDs = LightDs.copy(
    Color(0xFF171618),
    Color(0xFF29282B),
    Color(0xFFE8E7EA),
    Color(0x9EE8E7EA),
    Color(0x57E8E7EA),
    Color(0xFFEDECEF),
    Color(0xFF9C9BA0),
    Color(0xFF85848A),
    Color(0x1AFFFFFF),
    Color(0x3D767680),
    Color(0x2E747480),
    Color(0xFF2C2B2F),
    Color(0xFF211F22),
    Color(0xCC242326),
    Color(0xF2242326),
    Color(0x14FFFFFF),
    Color(0xFF4A494F),
    Color(0xFF5E6167),
    Color(0xFFC4C6CB),
    Color(0x52000000),
    Color(0xFF3D9DFF),
    Color(0xFFFF383C),
    Color(0xFFE5393B),
    Color(0xFFFF8D28),
    Color(0xFF6155F5),
    Color(0xFFE5393B),
    Color(0xFF3A3A40),
    Color(0xFF2C2C31),
    Color(0xFFE8890C),
    Color(0x38E8890C),
    Color(0xFF8E5CFF),
    Color(0x428E5CFF),
    Color(0x1FFFFFFF),
)

/**
 * Reads outside TordevikTheme get the light palette. A static local recomposes everything under the
 * provider when the palette changes, which suits a value that changes only with the theme.
 */
val LocalDs = staticCompositionLocalOf { LightDs }

/**
 * Default Material 3 typography supplies the size, weight, line height and tracking for each slot.
 */
private val DefaultTypography = Typography()

/**
 * Copies each of the 15 Material type slots with only the font family changed. Material components
 * therefore render in Inter at their default metrics.
 */
private val InterTypography = Typography(
    displayLarge = DefaultTypography.displayLarge.copy(fontFamily = Inter),
    displayMedium = DefaultTypography.displayMedium.copy(fontFamily = Inter),
    displaySmall = DefaultTypography.displaySmall.copy(fontFamily = Inter),
    headlineLarge = DefaultTypography.headlineLarge.copy(fontFamily = Inter),
    headlineMedium = DefaultTypography.headlineMedium.copy(fontFamily = Inter),
    headlineSmall = DefaultTypography.headlineSmall.copy(fontFamily = Inter),
    titleLarge = DefaultTypography.titleLarge.copy(fontFamily = Inter),
    titleMedium = DefaultTypography.titleMedium.copy(fontFamily = Inter),
    titleSmall = DefaultTypography.titleSmall.copy(fontFamily = Inter),
    bodyLarge = DefaultTypography.bodyLarge.copy(fontFamily = Inter),
    bodyMedium = DefaultTypography.bodyMedium.copy(fontFamily = Inter),
    bodySmall = DefaultTypography.bodySmall.copy(fontFamily = Inter),
    labelLarge = DefaultTypography.labelLarge.copy(fontFamily = Inter),
    labelMedium = DefaultTypography.labelMedium.copy(fontFamily = Inter),
    labelSmall = DefaultTypography.labelSmall.copy(fontFamily = Inter),
)

/**
 * Only primary, onPrimary, background, surface and error are set here. Every other role keeps the
 * lightColorScheme default, so Material components that use those roles will not follow the
 * DsColors palette.
 */
private val LightColors = lightColorScheme(
    primary = LightDs.accent,
    onPrimary = Color.White,
    background = LightDs.background,
    surface = LightDs.surface,
    error = LightDs.destructive,
)

/**
 * As in the light scheme, every role not listed keeps its darkColorScheme default.
 */
private val DarkColors = darkColorScheme(
    primary = DarkDs.accent,
    onPrimary = Color.White,
    background = DarkDs.background,
    surface = DarkDs.surface,
    error = LightDs.destructive,
)

/** Inter text style; a null line height or zero tracking leaves that value unspecified. */
internal fun style(
    size: Int,
    weight: FontWeight,
    lineHeight: Int? = null,
    tracking: Double = 0.0,
): TextStyle = TextStyle(
    fontSize = size.sp,
    fontFamily = Inter,
    fontWeight = weight,
    letterSpacing = if (tracking == 0.0) TextUnit.Unspecified else tracking.em,
    lineHeight = lineHeight?.sp ?: TextUnit.Unspecified,
)

/**
 * darkTheme defaults to false and is not read from the system, so a caller gets the dark palette
 * only by passing true.
 */
@Composable
fun TordevikTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // This choice must match the scheme picked below, or LocalDs and MaterialTheme would report
    // different modes.
    val ds = if (darkTheme) DarkDs else LightDs
    // The provider sits outside MaterialTheme, so all of the content, including anything
    // MaterialTheme composes, sees the chosen palette.
    CompositionLocalProvider(LocalDs provides ds) {
        // The typography is the same in both modes. Only the color scheme depends on darkTheme.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = InterTypography,
            content = content,
        )
    }
}
