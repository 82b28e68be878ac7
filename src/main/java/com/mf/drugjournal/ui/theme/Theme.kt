/*
 * Defines the app's Material theme: fixed light and dark color schemes, rounded shape sizes and
 * the default typography. AppTheme combines these with the expressive motion scheme and passes
 * them to MaterialExpressiveTheme around the given content. The color scheme follows darkTheme,
 * which uses the system setting unless a caller passes a value.
 */
package com.mf.drugjournal.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Any role not set here keeps the lightColorScheme default. surfaceBright, surfaceContainerLow and
 * surfaceContainerLowest share one white value, and surfaceDim, outlineVariant and
 * surfaceContainerHighest share another.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0C8C80),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFEAF6F3),
    onPrimaryContainer = Color(0xFF075F56),
    secondary = Color(0xFF5C6B7A),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFF0F3F6),
    onSecondaryContainer = Color(0xFF2A3A4A),
    tertiary = Color(0xFFC5A878),
    onTertiary = Color(0xFF3A2A12),
    tertiaryContainer = Color(0xFFFBF5E9),
    onTertiaryContainer = Color(0xFF4A3413),
    surface = Color(0xFFF5F7F9),
    onSurface = Color(0xFF1C2939),
    onSurfaceVariant = Color(0xFF647184),
    inverseSurface = Color(0xFF253E3C),
    inverseOnSurface = Color(0xFFF1F8F5),
    error = Color(0xFFB5654E),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFCF0EE),
    onErrorContainer = Color(0xFF5E2415),
    outline = Color(0xFFC3CED4),
    outlineVariant = Color(0xFFE9EDF1),
    scrim = Color(0xFF172D40),
    surfaceBright = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFE9EDF1),
    surfaceContainer = Color(0xFFF7F9FB),
    surfaceContainerHigh = Color(0xFFEEF2F4),
    surfaceContainerHighest = Color(0xFFE9EDF1),
    surfaceContainerLow = Color(0xFFFFFFFF),
    surfaceContainerLowest = Color(0xFFFFFFFF),
)

/**
 * Unlike the light scheme, this one sets no inverseSurface, inverseOnSurface or scrim, so those
 * come from the darkColorScheme defaults. surfaceBright equals surfaceContainerHigh,
 * surfaceContainer equals surfaceContainerLow, and outline equals outlineVariant. tertiary is the
 * same value in both schemes.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4FD1BC),
    onPrimary = Color(0xFF06201C),
    primaryContainer = Color(0xFF0C3B36),
    onPrimaryContainer = Color(0xFFA8F0DF),
    secondary = Color(0xFF9FB3C8),
    onSecondary = Color(0xFF12232E),
    secondaryContainer = Color(0xFF2A3B55),
    onSecondaryContainer = Color(0xFFDCE2F9),
    tertiary = Color(0xFFC5A878),
    onTertiary = Color(0xFF2A1D09),
    tertiaryContainer = Color(0xFF3D2F14),
    onTertiaryContainer = Color(0xFFF5E3C2),
    surface = Color(0xFF0B1220),
    onSurface = Color(0xFFEDF2FA),
    onSurfaceVariant = Color(0xFFA8B6CC),
    error = Color(0xFFFFB4A1),
    onError = Color(0xFF5E2415),
    errorContainer = Color(0xFF4B1A10),
    onErrorContainer = Color(0xFFFFDAD1),
    outline = Color(0xFF2B3B51),
    outlineVariant = Color(0xFF2B3B51),
    surfaceBright = Color(0xFF1A2940),
    surfaceDim = Color(0xFF080F1A),
    surfaceContainer = Color(0xFF121E30),
    surfaceContainerHigh = Color(0xFF1A2940),
    surfaceContainerHighest = Color(0xFF22314A),
    surfaceContainerLow = Color(0xFF121E30),
    surfaceContainerLowest = Color(0xFF060C15),
)

/**
 * Corner radii rise from 6 dp for extraSmall to 26 dp for extraLarge, and any shape size not
 * listed keeps the Shapes default.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(26.dp),
)

/**
 * Uses the library's default type scale unchanged, and unlike the other values in this file it is
 * public.
 */
val AppTypography = Typography()

/**
 * The opt-in is needed because MaterialExpressiveTheme and MotionScheme.expressive are
 * experimental expressive APIs.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // A recomposition with a different darkTheme swaps the whole color scheme. Shapes, typography
    // and motion stay the same in both modes.
    MaterialExpressiveTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        motionScheme = MotionScheme.expressive(),
        shapes = AppShapes,
        typography = AppTypography,
        content = content,
    )
}
