package com.ralbevio.coui.menu

import androidx.compose.ui.geometry.Offset

/** One frame of the open or close motion: scale and alpha of the panel and its shift. */
data class CouiMenuMotionFrame(
    val scale: Float,
    val alpha: Float,
    val translation: Offset,
)

/** A cubic path from [start] to no offset, bent through [control1] and [control2]. */
data class CouiMenuMotionPath(
    val start: Offset,
    val control1: Offset,
    val control2: Offset,
)
