package com.ralbevio.coui.topappbar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.dynamicanimation.animation.SpringAnimation

/**
 * Collapse of a large top bar: [offsetPx] of the [rangePx] it may collapse by. Both are snapshot
 * state, so the bar's measure follows them without recomposing.
 */
class CouiCollapsingAppBarState(collapsibleHeightPx: Float) {
    var rangePx by mutableFloatStateOf(collapsibleHeightPx)
    var offsetPx by mutableFloatStateOf(0f)

    /** 0 fully expanded, 1 fully collapsed. */
    var collapsedFraction: Float
        get() = if (rangePx > 0f) (offsetPx / rangePx).coerceIn(0f, 1f) else 0f
        set(value) {
            offsetPx = value.coerceIn(0f, 1f) * rangePx
        }

    var density: Density? = null
    var canScroll: () -> Boolean = { true }

    // Search mode: the offsets to return to when it ends, and the springs that take them there.
    var searching = false
    var restoreOffset = 0f
    var logicalOffset = 0f
    var contentOffsetPx by mutableFloatStateOf(0f)
    var contentSnap: SpringAnimation? = null
    var snap: SpringAnimation? = null

    /**
     * Sets the range to the difference of the two heights in whole pixels; [keepFraction] keeps the
     * collapsed fraction, otherwise the offset is clamped into the new range.
     */
    fun updateRange(density: Density, keepFraction: Boolean, expandedHeight: Dp, collapsedHeight: Dp) {
        val fraction = collapsedFraction
        rangePx = with(density) { (expandedHeight.roundToPx() - collapsedHeight.roundToPx()).coerceAtLeast(0) }.toFloat()
        offsetPx = if (keepFraction) fraction * rangePx else offsetPx.coerceIn(0f, rangePx)
    }
}

class CouiTopAppBarScrollBehavior(val state: CouiCollapsingAppBarState)
