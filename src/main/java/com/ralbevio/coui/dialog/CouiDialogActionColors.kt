package com.ralbevio.coui.dialog

import androidx.compose.ui.graphics.Color

/**
 * Immutable dialog action colours. The constructor order (surface, content, disabledSurface,
 * disabledContent) is the order of positional arguments.
 *
 * Fields compare in constructor order, surface first, by raw 64-bit value. Hashes the same four
 * fields equals compares, in constructor order with multiplier 31, so equal objects hash alike.
 */
data class CouiDialogActionColors(
    val surface: Color,
    val content: Color,
    val disabledSurface: Color,
    val disabledContent: Color,
)
