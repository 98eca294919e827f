/*
 * Draws one surface's shadow while its shadow layer is being recorded. FloatingSurfaceRecordLambda
 * sets the fields and passes this object to GraphicsLayer.record. invoke then collects the
 * unscaled size, the surface scale, the position, the alpha and the shadow parameters at index. It
 * hands all of these to the renderer's shadowRenderer.draw on the native canvas.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb

class FloatingShadowDrawLambda : Function1<DrawScope, Unit> {
    @JvmField var surface: CouiFloatingSurface? = null
    @JvmField var bounds: Rect? = null
    @JvmField var renderer: CouiFloatingRenderer? = null
    @JvmField var index: Int = 0
    var offset: Offset = Offset.Zero
    @JvmField var layer: GraphicsLayer? = null
    @JvmField var shadows: List<CouiFloatingShadow>? = null
    @JvmField var defaultLightZ: Float = 0f
    override fun invoke(
            scope: DrawScope,
    ) {
        val surface = this.surface!!
        val bounds = this.bounds!!
        val renderer = this.renderer!!
        val i = this.index
        val offset = this.offset
        val layer = this.layer!!
        val shadows = this.shadows!!
        val defaultLightZ = this.defaultLightZ
        val canvas = scope.drawContext.canvas
        val shadowRenderer = renderer.shadowRenderer
        val nativeCanvas = canvas.nativeCanvas
        // Width and height stay unscaled; the surface scale travels separately as layerScaleX and
        // layerScaleY.
        val width = bounds.right - bounds.left
        val height = bounds.bottom - bounds.top
        val layerScaleX = surface.scaleX
        val layerScaleY = surface.scaleY
        // The position adds the caller's offset, the node's window origin, to the layer
        // translation.
        val x = layer.translationX + offset.x
        val y = layer.translationY + offset.y
        val alpha = surface.alpha
        val color = shadows[i].color
        val elevation = shadows[i].elevation
        val lightY = shadows[i].lightY
        // A lightZ of zero or below falls back to defaultLightZ: lightZ 0 with a default of 1400
        // draws with 1400.
        val lightZ = shadows[i].lightZ.let { if (it > 0f) it else defaultLightZ }
        val lightRadius = shadows[i].lightRadius
        // smoothCorner picks the SmoothCapsule outline; otherwise the shadow uses Oval.
        val outlineType = if (shadows[i].smoothCorner) CouiShadowOutline.SmoothCapsule else CouiShadowOutline.Oval
        val cornerRadius = surface.resolvedCornerRadius
        shadowRenderer.draw(
                nativeCanvas,
                i,
                width,
                height,
                layerScaleX,
                layerScaleY,
                x,
                y,
                alpha,
                color.toArgb(),
                elevation,
                lightY,
                lightZ,
                lightRadius,
                outlineType,
                cornerRadius,
                true,
        )
    }
}
