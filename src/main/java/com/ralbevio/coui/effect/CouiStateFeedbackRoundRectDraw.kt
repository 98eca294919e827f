/*
 * Fills the whole draw area with one mask faded by progress, in a colour picked by highlighted.
 */
package com.ralbevio.coui.effect

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.DrawScope

class CouiStateFeedbackRoundRectDraw : Function1<DrawScope, Unit> {
    lateinit var progress: State<Float>
    var highlighted: Boolean = false

    override fun invoke(scope: DrawScope) {
        // This is half the shorter side, so a 48 x 48 area becomes a circle and 120 x 48 becomes a
        // pill.
        val radius = scope.size.minDimension * 0.5f
        scope.drawRoundRect(
            color = maskColor(
                if (highlighted) 654311423 else 335544320,
                progress.value
            ),
            cornerRadius = CornerRadius(radius, radius)
        )
    }
}
