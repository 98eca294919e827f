package com.ralbevio.coui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle

/**
 * COUI Theme - Entry point
 */
// Current theme values
val LocalCouiTheme = staticCompositionLocalOf { CouiThemeValues() }
// Explicit dark mode; null falls back to the system night mode
val LocalCouiDarkTheme = staticCompositionLocalOf<Boolean?> { null }
/**
 * Unspecified means no content color is set; readers then fall back to the theme's onSurface.
 */
val LocalCouiContentColor = staticCompositionLocalOf { Color.Unspecified }
val LocalCouiTextStyle = staticCompositionLocalOf { TextStyle.Default }

/**
 * Static locals: a changed provided value recomposes all of content, not only readers.
 */
@Composable
fun CouiTheme(
    dark: Boolean = LocalCouiDarkTheme.current ?: (LocalConfiguration.current.uiMode.and(android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES),
    colors: CouiColorScheme = if (dark) CouiPresets.Dark else CouiPresets.Light,
    typography: CouiTypography = CouiTypography(),
    content: @Composable () -> Unit
) {
    val themeValues = CouiThemeValues().apply {
        this.dark = dark
        this.colors = colors
        this.typography = typography
    }

    // Providing dark lets a nested CouiTheme with no dark argument inherit this choice over the
    // system night mode.
    CompositionLocalProvider(
        LocalCouiTheme provides themeValues,
        LocalCouiDarkTheme provides dark,
    ) {
        NativeCouiStyle.ProvideContent(colors.onSurface, typography.body, false, content)
    }
}

/**
 * The current theme's values, read where a composable needs them.
 */
object CouiTheme {
    val colorScheme: CouiColorScheme
        @Composable @ReadOnlyComposable get() = colorSchemeFor(LocalCouiTheme.current.dark)
    val typography: CouiTypography
        @Composable @ReadOnlyComposable get() = LocalCouiTheme.current.typography!!
}

/**
 * The theme's scheme when its darkness matches [dark]; otherwise, and outside any CouiTheme, the
 * preset of that darkness.
 */
@Composable
@ReadOnlyComposable
fun colorSchemeFor(dark: Boolean): CouiColorScheme {
    val theme = LocalCouiTheme.current
    return theme.colors?.takeIf { theme.dark == dark } ?: if (dark) CouiPresets.Dark else CouiPresets.Light
}

/**
 * The theme's material tint, fixed at Color(0) in either darkness (see CouiThemeValues.toString).
 */
fun materialTintFor(dark: Boolean): Color = Color(0)
