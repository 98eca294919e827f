package com.ralbevio.coui.menu

import androidx.compose.ui.graphics.Color

/** Colours of a context menu. */
data class CouiMenuColors(
    val surface: Color,
    val container: Color,
    val primary: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
    val outlineVariant: Color,
)
