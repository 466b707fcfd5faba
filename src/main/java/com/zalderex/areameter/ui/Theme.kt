/*
 * Sets the app's Material 3 look: a fixed light color scheme built from AreaColors, a typography
 * that overrides only displayLarge and labelSmall, and a separate monospace style for numbers.
 * AreaMeterTheme passes the scheme and typography to MaterialTheme, so composables inside it read
 * them from the theme. NumericStyle is not part of the theme and must be applied directly.
 */
package com.zalderex.areameter.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not set here keep lightColorScheme defaults; surfaceVariant reuses the paper color so
 * variant surfaces match the background, and error maps to the warning color.
 */
private val ColorScheme = lightColorScheme(
    primary = AreaColors.survey,
    onPrimary = Color.White,
    secondary = AreaColors.polygonStroke,
    onSecondary = Color.White,
    background = AreaColors.paper,
    onBackground = AreaColors.ink,
    surface = AreaColors.surface,
    onSurface = AreaColors.ink,
    surfaceVariant = AreaColors.paper,
    onSurfaceVariant = AreaColors.muted,
    error = AreaColors.warning,
    outline = AreaColors.hairline,
)

/** Monospace style for readable numeric values such as coordinates. */
val NumericStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontWeight = FontWeight.Medium,
    fontSize = 14.sp,
)

/** Typography with an airy number display and quiet labels. */
private val AppTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Light,
        fontSize = 56.sp,
        letterSpacing = (-1.5).sp,
    ),
    labelSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        letterSpacing = 0.8.sp,
    ),
)

/**
 * Composables outside this wrapper get MaterialTheme's default colors and fonts, not these.
 */
@Composable
fun AreaMeterTheme(content: @Composable () -> Unit) {
    // Always the light scheme; the system dark mode is not followed.
    MaterialTheme(colorScheme = ColorScheme, typography = AppTypography, content = content)
}
