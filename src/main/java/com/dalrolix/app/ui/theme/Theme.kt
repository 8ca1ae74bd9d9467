/*
 * Maps the AppTheme setting to one of three fixed Material 3 color schemes. It asks the platform
 * layer to style the system bars against that scheme's background, then wraps the content in
 * MaterialTheme, so descendants read these colors from MaterialTheme.colorScheme.
 */
package com.dalrolix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.dalrolix.app.data.model.AppTheme
import com.dalrolix.app.platform.ApplySystemBars

/**
 * Roles not listed here, such as error and the container colors, keep darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AccentBlue,
    onPrimary = Color.White,

    secondary = AccentViolet,
    onSecondary = Color.White,

    tertiary = AccentEmerald,
    onTertiary = Color(0xFF052016),

    background = DarkBackground,
    onBackground = TextPrimary,

    surface = DarkSurface,
    onSurface = TextPrimary,
    surfaceVariant = DarkCard,
    onSurfaceVariant = TextSecondary,

    outline = DarkBorder,
    surfaceContainer = DarkNavBar
)

/**
 * onTertiary is not set here, so it keeps lightColorScheme's default, unlike the dark scheme.
 */
private val LightColorScheme = lightColorScheme(
    primary = AccentBlue,
    onPrimary = Color.White,

    secondary = AccentViolet,
    onSecondary = Color.White,

    tertiary = AccentEmerald,

    background = LightBackground,
    onBackground = Color(0xFF0F172A),

    surface = LightSurface,
    onSurface = Color(0xFF0F172A),
    surfaceVariant = LightCard,
    onSurfaceVariant = Color(0xFF5B6575),

    outline = LightBorder,
    surfaceContainer = LightNavBar
)

/**
 * Built on darkColorScheme, so unlisted roles take dark defaults. Unlike the other two schemes, it
 * also overrides the primary and secondary containers and the error colors.
 */
private val ExclusiveColorScheme = darkColorScheme(
    primary = ExclusivePrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF5C2048),
    onPrimaryContainer = Color(0xFFFFD4EA),

    secondary = ExclusiveSecondary,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF4A2240),
    onSecondaryContainer = Color(0xFFFFD0EC),

    tertiary = ExclusiveTertiary,
    onTertiary = Color(0xFF3A1028),

    background = ExclusiveBackground,
    onBackground = ExclusiveOnBackground,

    surface = ExclusiveSurface,
    onSurface = ExclusiveOnBackground,
    surfaceVariant = ExclusiveCard,
    onSurfaceVariant = ExclusiveOnVariant,

    error = Color(0xFFFF6B9A),
    onError = Color.White,

    outline = ExclusiveBorder,
    surfaceContainer = ExclusiveNavBar
)

@Composable
fun MyProfileTheme(
    appTheme: AppTheme = AppTheme.DARK,
    content: @Composable () -> Unit
) {
    val colorScheme = when (appTheme) {
        AppTheme.DARK -> DarkColorScheme
        AppTheme.LIGHT -> LightColorScheme
        AppTheme.EXCLUSIVE -> ExclusiveColorScheme
    }

    // Light or dark bar icons come from appTheme.usesLightSystemBars rather than from the chosen
    // scheme, so the two must stay consistent when a theme is added.
    ApplySystemBars(
        isLight = appTheme.usesLightSystemBars(),
        background = colorScheme.background
    )

    // Only colors are customized; typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
