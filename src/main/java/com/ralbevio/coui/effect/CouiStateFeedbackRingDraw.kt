/*
 * Paints a pill-shaped mask in two layers with the same geometry, one following progress and a
 * stronger one following pressProgress. The pill reaches inset past each side, so width 100 with
 * inset 4 spans x -4 to 104 at width 108.
 */
package com.ralbevio.coui.effect

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope

class CouiStateFeedbackRingDraw : Function1<DrawScope, Unit> {
    lateinit var progress: State<Float>
    lateinit var pressProgress: State<Float>
    var inset = 0f
    var highlighted = false

    override fun invoke(scope: DrawScope) {
        val inset = inset
        // Using half the height as the corner radius rounds both ends fully.
        val radius = scope.size.height * 0.5f
        val topLeft = Offset(-(inset), 0f)
        val ringSize = Size(scope.size.width + 2f * inset, scope.size.height)
        val cornerRadius = CornerRadius(radius, radius)
        scope.drawRoundRect(
            color = maskColor(
                if (highlighted) 654311423 else 335544320,
                progress.value
            ),
            topLeft = topLeft,
            size = ringSize,
            cornerRadius = cornerRadius
        )
        scope.drawRoundRect(
            color = maskColor(
                if (highlighted) 857378047 else 520126719,
                pressProgress.value
            ),
            topLeft = topLeft,
            size = ringSize,
            cornerRadius = cornerRadius
        )
    }
}
