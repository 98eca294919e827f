/*
 * Draws a dialog action button's background in three layers: a solid fill of color over the whole
 * area, then a shader-painted rectangle when a contour is set, and then the button's own content
 * on top. The shader's fill and trim ratios come from style, pressed and focused. Its radius is
 * half the shorter side, and its scale grows with density. Style and paint must be assigned before
 * invoking, and the same paint is reused with its shader replaced on every draw.
 */
package com.ralbevio.coui.dialog

import android.graphics.Paint

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

import com.ralbevio.coui.effect.CouiContour

class CouiDialogButtonDrawLambda : (ContentDrawScope) -> Unit {
    var color: Color = Color.Transparent
    @JvmField var contour: CouiContour? = null
    lateinit var style: CouiDialogActionStyle
    @JvmField var pressed: Boolean = false
    @JvmField var focused: Boolean = false
    lateinit var paint: Paint

    override fun invoke(drawScope: ContentDrawScope) {
        val canvasDrawScope = drawScope
        drawScope.drawRect(color = color)

        val localContour = contour
        if (localContour != null) {
            val primary = style == CouiDialogActionStyle.Primary
            val fillRatio = when {
                // Example: Primary that is pressed but not focused gets 0.05, while unpressed
                // Primary gets 0.30 whether or not it is focused.
                primary -> if (pressed) if (focused) 0.25f else 0.05f else if (focused) 0.30f else 0.30f
                pressed -> if (focused) 0.10f else 0.03f
                else -> if (focused) 0.80f else 0.24f
            }
            val trimRatio: Float = when {
                primary -> if (focused) 0.10f else if (pressed) 0.06f else 0.04f
                pressed -> 0.01f
                else -> 0.05f
            }
            val primarySize = canvasDrawScope.size
            val density = canvasDrawScope.density
            val baseRadiusPx = minOf(canvasDrawScope.size.width, canvasDrawScope.size.height) / 2f
            // widthFactor is 2 only for a square area and 1 otherwise.
            val widthFactor = if (primarySize.width != primarySize.height) 1f else 2f
            val height = primarySize.height
            val width = primarySize.width
            val scale = canvasDrawScope.density * if (primary) 2.5f else 3.0f
            paint.shader = localContour.shader_4eM_0sE(
                primarySize.packedValue,
                density,
                baseRadiusPx,
                widthFactor,
                trimRatio,
                fillRatio,
                scale
            )
            // Drawn on the native canvas because the shader is held by an android.graphics.Paint.
            canvasDrawScope.drawContext.canvas.nativeCanvas.drawRect(0f, 0f, width, height, paint)
        }
        drawScope.drawContent()
    }
}
