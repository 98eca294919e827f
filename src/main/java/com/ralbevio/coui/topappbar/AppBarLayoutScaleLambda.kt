/*
 * Applies one uniform scale, a packed transform origin and clipping to a reusable graphics-layer
 * scope; scale starts at 0, so set it before use.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.ui.graphics.ReusableGraphicsLayerScope

class AppBarLayoutScaleLambda() : (Any?) -> Unit {
    var scale: Float = 0f
    var transformOrigin: Long = 0L
    override fun invoke(p1: Any?) {
        val scope = p1 as ReusableGraphicsLayerScope
        scope.scaleX = scale
        scope.scaleY = scale
        scope.setTransformOrigin___ExYCQ(transformOrigin)
        scope.clip = true
    }
}
