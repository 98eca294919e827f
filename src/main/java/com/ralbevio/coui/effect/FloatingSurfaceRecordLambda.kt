/*
 * Draws the node's content and then records and draws the floating layers prepared by
 * FloatingSurfaceCacheDrawLambda. invoke first draws the content. It re-records every visible
 * surface's shadow layer through a FloatingShadowDrawLambda sized to the scaled bounds. It then
 * re-records each patch layer with the backdrop drawn into it. Finally it draws the ordered
 * layers, calling onDrawLayer just before each layer that belongs to surfaceLayers. Layers are
 * recorded before any of them is drawn, so the draw pass sees this frame's content.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

import com.ralbevio.coui.backdrop.CouiBackdrop

import kotlin.math.ceil

class FloatingSurfaceRecordLambda : Function1<ContentDrawScope, Unit> {
    @JvmField var shadowLayers: ArrayList<GraphicsLayer>? = null
    @JvmField var patches: ArrayList<FloatingPatch>? = null
    @JvmField var layers: List<GraphicsLayer>? = null
    @JvmField var surfaces: List<CouiFloatingSurface>? = null
    @JvmField var density: Density? = null
    @JvmField var renderer: CouiFloatingRenderer? = null
    var offset: Offset = Offset.Zero
    @JvmField var shadows: List<CouiFloatingShadow>? = null
    @JvmField var scale: Float = 0f
    @JvmField var backdrop: CouiBackdrop? = null
    @JvmField var coordinates: LayoutCoordinates? = null
    @JvmField var onDrawLayer: ((DrawScope, Int, Path) -> Unit)? = null
    @JvmField var surfaceLayers: List<GraphicsLayer>? = null
    @JvmField var paths: List<Path>? = null
    override fun invoke(
            scope: ContentDrawScope,
    ) {
        val shadowLayers = this.shadowLayers!!
        val patches = this.patches!!
        val layers = this.layers!!
        val surfaces = this.surfaces!!
        val density = this.density!!
        val renderer = this.renderer!!
        val offset = this.offset
        val shadows = this.shadows!!
        val scale = this.scale
        val backdrop = this.backdrop
        val coordinates = this.coordinates
        val onDrawLayer = this.onDrawLayer
        val surfaceLayers = this.surfaceLayers!!
        val paths = this.paths!!
        // The content is drawn first, so every floating layer appears above it.
        scope.drawContent()
        shadowLayers.forEachIndexed { i, layer ->
            if (!surfaces[i].visible) return@forEachIndexed
            val bounds = surfaces[i].bounds
            val surface = surfaces[i]
            // The size is rounded up and kept at least 1: a scaled width of 100.2 records 101, and
            // a width of 0 records 1.
            val shadowWidth =
                    ceil(
                                    surface.scaleX * (bounds.right - bounds.left),
                            )
                            .toInt()
                            .coerceAtLeast(1)
            val shadowHeight =
                    ceil(
                                    (bounds.bottom - bounds.top) * surface.scaleY,
                            )
                            .toInt()
                            .coerceAtLeast(1)
            val drawShadow = FloatingShadowDrawLambda().also { lambda ->
                lambda.surface = surface
                lambda.bounds = bounds
                lambda.renderer = renderer
                lambda.index = i
                lambda.offset = offset
                lambda.layer = layer
                lambda.shadows = shadows
                // The scale passed in here is used as the fallback light height for shadows whose
                // lightZ is not positive.
                lambda.defaultLightZ = scale
            }
            layer.record(density, scope.layoutDirection, IntSize(shadowWidth, shadowHeight), drawShadow)
        }
        patches.forEach { patch ->
            val layer = patch.layer
            // Patch sizes are truncated by toInt, not rounded.
            val size = patch.bounds.let { b -> IntSize((b.right - b.left).toInt(), (b.bottom - b.top).toInt()) }
            with(scope) {
                layer.record(size) {
                    // Drawing shifts by the negative of the layer's top-left, so backdrop content
                    // at that position lands at the layer's origin. Without a backdrop the layer
                    // is recorded empty, and with one, coordinates must be non-null.
                    val inputOffset = Offset(-patch.layer.topLeft.x.toFloat(), -patch.layer.topLeft.y.toFloat())
                    backdrop?.let { translate(inputOffset.x, inputOffset.y) { it.draw(this, coordinates!!) } }
                }
            }
        }
        layers.forEach { layer ->
            if (onDrawLayer != null) {
                // Shadow and patch layers are not in surfaceLayers, so they get −1 and skip the
                // callback. A match also selects that surface's path.
                val patchIndex = surfaceLayers.indexOf(layer)
                if (patchIndex >= 0) {
                    onDrawLayer.invoke(scope, patchIndex, paths[patchIndex])
                }
            }
            scope.drawLayer(layer)
        }
    }
}
