/*
 * Builds a cached draw step that paints a faded highlight stroke along a shape's edge. Because
 * shape and progress are lateinit, they must be set before the cache runs.
 */
package com.ralbevio.coui.effect

import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

class CouiStateFeedbackOutlineDraw : Function1<CacheDrawScope, DrawResult> {
    lateinit var shape: Shape
    lateinit var progress: State<Float>
    var color: Color = Color.Transparent
    var highlighted: Boolean = false

    override fun invoke(scope: CacheDrawScope): DrawResult = with(scope) {
        val outline = shape.createOutline(size, layoutDirection, this)
        // The shape must produce an Outline.Generic, since its path is taken from that outline
        // directly.
        val path = (outline as Outline.Generic).path
        // 3dp is cut to whole pixels and then doubled, and clipping to the path hides the outer
        // half; at density 2.75 this gives a 16 px stroke with an 8 px band showing inside.
        val stroke = Stroke(width = 3f.dp.toPx().toInt() * 2f)
        onDrawBehind {
            if (highlighted) {
                clipPath(path) {
                    drawPath(
                        path,
                        maskColor(color.toArgb(), progress.value),
                        style = stroke
                    )
                }
            }
        }
    }
}
