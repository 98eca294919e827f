package com.ralbevio.coui.effect

import androidx.compose.ui.geometry.Rect
import kotlin.math.min

data class CouiFloatingSurface(
    val bounds: Rect,
    val scaleX: Float,
    val scaleY: Float,
    val cornerWeight: Float,
    val alpha: Float,
    val visible: Boolean,
    val cornerRadius: Float? = null
) {
    internal val resolvedCornerRadius: Float
        get() {
            // Without a supplied radius, half the shorter side, so a 200 x 80 rect gives 40.
            val r = min(bounds.right - bounds.left, bounds.bottom - bounds.top) * 0.5f
            // An inverted rect has a negative side, so it clamps to 0.
            return cornerRadius ?: if (r < 0f) 0f else r
        }
}
