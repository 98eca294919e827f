/*
 * Paints a dialog background. When blur, render effect and an attached anchor are all present and
 * the area is non-empty, it records a CouiDialogBlurDraw into the given graphics layer with the
 * effect applied, then draws that layer. Otherwise it fills the area with the surface colour. A
 * contour, when present, is painted over either result through the shared Paint. The content
 * offset uses the same formula as the translation in CouiDialogScaleLayerBlock.
 */
package com.ralbevio.coui.dialog

import android.graphics.Paint
import android.graphics.RenderEffect
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.menu.CouiMenuBlur

internal class CouiDialogBackgroundDraw(
    private val scale: Float,
    private val yOffset: Float?,
    private val extraOffset: Float,
    private val blur: CouiMenuBlur?,
    private val layer: GraphicsLayer,
    private val density: Density,
    private val direction: LayoutDirection,
    private val effect: RenderEffect?,
    private val colors: CouiDialogColors,
    private val contour: CouiContour?,
    private val anchor: State<LayoutCoordinates?>,
    private val paint: Paint,
    private val topRadius: Float,
    private val bottomRadius: Float,
    private val isDark: Boolean,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // Centres the scaled content, so a 300-wide area at scale 0.9 gives 300 × 0.1 / 2 = 15.
        val contentOffsetX = scope.size.width * (1f - scale) / 2f
        // A null yOffset pushes the content below the area by its height plus extraOffset: height
        // 400, scale 0.9 and extraOffset 20 give 20 + 420 = 440.
        val contentOffsetY = scope.size.height * (1f - scale) / 2f + (yOffset ?: (scope.size.height + extraOffset))
        val contentOffset = Offset(contentOffsetX, contentOffsetY)
        val anchorCoordinates = anchor.value
        if (blur != null && effect != null && anchorCoordinates != null && anchorCoordinates.isAttached &&
            scope.size.width > 0f && scope.size.height > 0f
        ) {
            layer.renderEffect = effect.asComposeRenderEffect()
            // The recorded layer is at least one pixel in each direction
            val recordSize = IntSize(
                scope.size.width.toInt().coerceAtLeast(1),
                scope.size.height.toInt().coerceAtLeast(1),
            )
            // The layer is recorded again on every draw, so the blur follows the anchor's current
            // coordinates and the current scale and offset.
            layer.record(
                density,
                direction,
                recordSize,
                CouiDialogBlurDraw(blur, anchorCoordinates, scale, contentOffset, colors),
            )
            scope.drawLayer(layer)
        } else {
            scope.drawRect(color = colors.surface)
        }
        contour?.let {
            scope.drawIntoCanvas { composeCanvas ->
                val canvas = composeCanvas.nativeCanvas
                val width = scope.size.width
                val height = scope.size.height
                val backgroundShader = it.shader_4eM_0sE(
                    scope.size.packedValue,
                    scope.density,
                    topRadius,
                    bottomRadius,
                    if (isDark) 0.03f else 0.4f,
                    if (isDark) 0.3f else 0.6f,
                    if (isDark) scope.density * 2f else scope.density * 4f,
                )
                // paint belongs to this object, so each draw replaces its shader before filling
                // the area.
                paint.shader = backgroundShader
                canvas.drawRect(0f, 0f, width, height, paint)
            }
        }
    }
}
