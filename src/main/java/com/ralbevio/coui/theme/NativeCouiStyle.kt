package com.ralbevio.coui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/**
 * Provides the COUI content color and text style to its content.
 */
object NativeCouiStyle {
    @Composable
    fun ProvideContent(
        color: Color,
        style: TextStyle?,
        merge: Boolean,
        content: @Composable () -> Unit,
    ) {
        // Order: explicit color, then enclosing content color, then the theme's onSurface.
        val contentColor = if (color != Color.Unspecified) {
            color
        } else {
            LocalCouiContentColor.current.takeIf { it != Color.Unspecified }
                ?: CouiTheme.colorScheme.onSurface
        }
        // Merge layers style over the enclosing one, keeping it when null; otherwise the enclosing
        // style is dropped and null means TextStyle.Default.
        val textStyle = if (merge) {
            LocalCouiTextStyle.current.merge(style)
        } else {
            style ?: TextStyle.Default
        }
        CompositionLocalProvider(
            LocalCouiContentColor provides contentColor,
            LocalCouiTextStyle provides textStyle,
            content = content,
        )
    }
}
