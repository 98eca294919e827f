package com.ralbevio.coui.menu

import android.graphics.Rect
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Vertical scroll indicator that hit-tests its own thumb bounds.
 */
internal class CouiMenuScrollBar(
    val scroll: ScrollState,
) {
    val alpha = Animatable(0f)
    var dragging by mutableStateOf(false)
    val bounds = Rect()

    var coordinates: LayoutCoordinates? = null
    var width = 0
    var minHeight = 0
    var contentPadding = 0
    var rtl = false

    fun contains(offset: Offset): Boolean {
        val coords = coordinates ?: return false
        // A fully faded bar never captures touches.
        if (alpha.value <= 0f || !updateBounds(coords.size.width, coords.size.height)) return false
        return offset.x in bounds.left.toFloat()..bounds.right.toFloat() &&
            offset.y in bounds.top.toFloat()..bounds.bottom.toFloat()
    }

    fun updateBounds(contentWidth: Int, contentHeight: Int): Boolean {
        val visible = (contentHeight - contentPadding * 2).coerceAtLeast(0)
        val maximum = scroll.maxValue
        // Before layout ScrollState reports Int.MAX_VALUE as its maximum, so an unmeasured or
        // non-scrolling list gets empty bounds and no thumb.
        if (maximum <= 0 || maximum == Int.MAX_VALUE || visible == 0) {
            bounds.setEmpty()
            return false
        }
        // Thumb height is the visible share of total content, never below minHeight. E.g. visible
        // 400, maximum 600, contentHeight 440: 400/1000*440 = 176.
        val height = max(
            minHeight,
            (visible.toFloat() / (maximum.toFloat() + visible.toFloat()) * contentHeight).roundToInt(),
        )
        // Maps scroll 0..maximum onto 0..(contentHeight - height). E.g. value 300 of 600 with
        // height 176 in 440 gives top 132.
        val top = (scroll.value.toFloat() / maximum * (contentHeight - height)).roundToInt()
        // In RTL the thumb sits on the left edge.
        val left = if (rtl) 0 else contentWidth - width
        bounds.set(left, top, left + width, top + height)
        return true
    }
}
