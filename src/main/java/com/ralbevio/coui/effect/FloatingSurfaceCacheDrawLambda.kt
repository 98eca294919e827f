/*
 * Prepares one frame of floating surfaces inside a cache-draw block. invoke draws only the content
 * unless the node is attached and every size is positive. It builds one outline per surface,
 * positions each visible surface's layer and shadow layer, and groups surfaces by shadow
 * elevation. From these groups it builds an ordered layer list and a list of patches. Within each
 * group, shadow layers and caustic patches come first, then each material patch followed by its
 * surface layer. Everything is handed to FloatingSurfaceRecordLambda, which records and draws it
 * in onDrawWithContent.
 */
package com.ralbevio.coui.effect

import android.graphics.RenderEffect
import android.util.DisplayMetrics
import android.view.View

import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.unit.Density

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.shape.CouiCapsuleShape

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class FloatingSurfaceCacheDrawLambda : Function1<CacheDrawScope, DrawResult> {
    @JvmField var renderer: CouiFloatingRenderer? = null
    @JvmField var surfacesProvider: (() -> List<CouiFloatingSurface>)? = null
    @JvmField var onDrawLayer: ((DrawScope, Int, Path) -> Unit)? = null
    @JvmField var view: View? = null
    @JvmField var scale: Float = 0f
    @JvmField var shadows: List<CouiFloatingShadow>? = null
    @JvmField var coordinates: State<LayoutCoordinates?>? = null
    @JvmField var shapes: List<Shape>? = null
    @JvmField var capsuleOutlines: Array<Pair<Size, Outline>?>? = null
    @JvmField var surfaceLayers: List<GraphicsLayer>? = null
    @JvmField var shadowLayers: ArrayList<GraphicsLayer>? = null
    @JvmField var hasCaustics: Boolean = false
    @JvmField var foregroundComposition: Boolean = false
    @JvmField var causticLayers: ArrayList<GraphicsLayer>? = null
    @JvmField var materials: List<CouiFloatingMaterial>? = null
    @JvmField var materialLayers: ArrayList<GraphicsLayer>? = null
    @JvmField var directOutput: Boolean = false
    @JvmField var blurEffects: List<RenderEffect>? = null
    @JvmField var density: Density? = null
    @JvmField var backdrop: CouiBackdrop? = null
    override fun invoke(
            scope: CacheDrawScope,
    ): DrawResult {
        // onDrawLayer and backdrop may stay null; every other object field is unwrapped with !!.
        val renderer = this.renderer!!
        val onDrawLayer = this.onDrawLayer
        val view = this.view!!
        val scale = this.scale
        val shadows = this.shadows!!
        val coordinates = this.coordinates!!
        val shapes = this.shapes!!
        val capsuleOutlines = this.capsuleOutlines!!
        val surfaceLayers = this.surfaceLayers!!
        val shadowLayers = this.shadowLayers!!
        val hasCaustics = this.hasCaustics
        val foregroundComposition = this.foregroundComposition
        val causticLayers = this.causticLayers!!
        val materials = this.materials!!
        val materialLayers = this.materialLayers!!
        val directOutput = this.directOutput
        val blurEffects = this.blurEffects!!
        val density = this.density!!
        val backdrop = this.backdrop
        val coords = coordinates.value
        // require throws IllegalArgumentException when the provider's count differs from
        // renderer.surfaceCount.
        val surfaces = surfacesProvider!!.invoke()
        require(surfaces.size == renderer.surfaceCount)
        // The !(x > 0f) tests also reject NaN sizes, not only zero and negative ones.
        if (coords == null || !coords.isAttached || !(scope.size.width > 0f) || !(scope.size.height > 0f) || surfaces.any { surface ->
                surface.bounds.let { b ->
                    val width = b.right - b.left
                    val height = b.bottom - b.top
                    !(width > 0f) || !(height > 0f)
                }
            }) {
            return scope.onDrawWithContent { drawContent() }
        }
        val rootCoordinates = coords.findRootCoordinates()
        // The root's bounds in the node's coordinates, without clipping: every patch is clipped to
        // what the window shows.
        val itemBounds = coords.localBoundingBoxOf(rootCoordinates, false)
        val orderedLayers = ArrayList<GraphicsLayer>()
        val ballMrts = ArrayList<FloatingPatch>()
        val outlines = ArrayList<Outline>(surfaces.size)
        // outlines stays index-aligned with surfaces, so shapes and capsuleOutlines need at least
        // as many entries.
        for (i in surfaces.indices) {
            val shape = shapes[i]
            val size = surfaces[i].bounds.size
            val outline: Outline =
                    if (shape === CouiCapsuleShape) {
                        // Capsule outlines are cached per surface and reused while the size is unchanged
                        val cached = capsuleOutlines[i]
                        // The cache is keyed on Size equality, so a resized capsule is rebuilt and
                        // its slot replaced.
                        if (cached != null && cached.first == size) cached.second
                        else {
                            val computed =
                                    (shape as CouiCapsuleShape).createOutline(
                                            size,
                                            scope.layoutDirection,
                                            scope,
                                    )
                            capsuleOutlines[i] = size to computed
                            computed
                        }
                    } else {
                        // Clearing the slot forces a recompute if this surface later switches back
                        // to the capsule shape.
                        capsuleOutlines[i] = null
                        shape.createOutline(
                                size,
                                scope.layoutDirection,
                                scope,
                        )
                    }
            outlines += outline
        }
        // Paths are built only for the onDrawLayer callback. A Generic outline reuses its own
        // path; other outlines are converted with addOutline.
        val paths =
                if (onDrawLayer != null) {
                    ArrayList<Path>(outlines.size).also { p ->
                        outlines.forEach { o ->
                            p += if (o is Outline.Generic) o.path else Path().apply { addOutline(o) }
                        }
                    }
                } else {
                    emptyList()
                }
        // Example: a shortest side of 1080 px at density 3 gives 1080 / 1350 + 2 = 2.8.
        // checkNotNull throws IllegalStateException when the view has no display.
        val screenDpi = DisplayMetrics().run {
            checkNotNull(view.display).getRealMetrics(this)
            min(widthPixels, heightPixels) / (this.density * 450f) + 2f
        }
        // With screenDpi 2.8 and scale 3, this gives 2.8 × 1500 / 3 = 1400. The value becomes the
        // record lambda's scale and then the shadows' defaultLightZ.
        val dpiScale = screenDpi * (500f * scale) / 3f
        // The node's window origin, later passed to each shadow draw as its offset.
        val rootOffset = coords.localToWindow(Offset.Zero)
        surfaces.forEachIndexed { i, surface ->
            if (!surface.visible) return@forEachIndexed
            val layerScaleX = surface.scaleX
            val layerScaleY = surface.scaleY
            val b = surface.bounds
            surfaceLayers[i].also { layerView ->
                layerView.translationX = b.left
                layerView.translationY = b.top
                layerView.scaleX = layerScaleX
                layerView.scaleY = layerScaleY
                layerView.alpha = surface.alpha
            }
            shadowLayers[i].also { shadowLayer ->
                shadowLayer.translationX = b.center.x - (b.right - b.left) * layerScaleX * 0.5f
                shadowLayer.translationY = b.center.y - (b.bottom - b.top) * layerScaleY * 0.5f
                shadowLayer.scaleX = 1f
                shadowLayer.scaleY = 1f
                shadowLayer.alpha = 1f
                // Without clipping, the shadow can extend past the layer's recorded size.
                shadowLayer.clip = false
                shadowLayer.compositingStrategy = CompositingStrategy.ModulateAlpha
            }
            // A Rectangle outline becomes a round rect with radius 0, and a Rounded outline is
            // converted to a path.
            surfaceLayers[i].also { layerView ->
                when (val outline = outlines[i]) {
                    is Outline.Rectangle ->
                            layerView.setRoundRectOutline(
                                    outline.rect.topLeft,
                                    outline.rect.size,
                                    0f,
                            )
                    is Outline.Rounded ->
                            layerView.setPathOutline(Path().apply { addRoundRect(outline.roundRect) })
                    is Outline.Generic -> layerView.setPathOutline(outline.path)
                }
            }
            surfaceLayers[i].clip = true
        }

        // Group surfaces whose shadow elevations are close, in ascending elevation order
        val shadowElevations = shadows.map { it.elevation }
        val zValueGroups = ArrayList<ArrayList<Int>>()
        // Each elevation is compared with the previous one, not with the group's first. Example:
        // [0, 0.05, 0.2, 4] gives groups {0, 0.05}, {0.2} and {4}, and a chain of small steps
        // stays in one group. Indices come from shadows, so that list must match surfaces in
        // length.
        shadowElevations.indices.sortedBy { shadowElevations[it] }.fold(0f) { prevZ, ballIdx ->
            val zValue = shadowElevations[ballIdx]
            if (zValueGroups.isEmpty() || zValue - prevZ >= 0.1f) {
                zValueGroups.add(ArrayList())
            }
            zValueGroups.last().add(ballIdx)
            zValue
        }

        zValueGroups.forEach { group ->
            val visibleBalls = ArrayList<Int>().also {
                group.forEach { idx ->
                    if (surfaces[idx].visible) it.add(idx)
                }
            }.toList()
            // All shadows and caustic patches of a group are added before any of its material
            // patches or surfaces, so they draw beneath every surface in the group.
            visibleBalls.forEach { idx ->
                orderedLayers += shadowLayers[idx]
                if (hasCaustics) {
                    // Without foreground composition every caustic patch is added. With it, a
                    // patch is skipped when its effective alpha is 0.001 or less.
                    if (!foregroundComposition || shadows[idx].causticColor.alpha * surfaces[idx].alpha > 0.001f) {
                        val surface = surfaces[idx]
                        val shadow = shadows[idx]
                        // Layout left and top are used as they are, while right and bottom extend
                        // the surface size: a layout of (−10, −10, 10, 10) on a 200×100 surface
                        // gives (−10, −10, 210, 110).
                        val shadowSize = shadow.layout.let { l ->
                            val b = surface.bounds
                            Rect(
                                left = l.left,
                                top = l.top,
                                right = b.right - b.left + l.right,
                                bottom = b.bottom - b.top + l.bottom,
                            )
                        }
                        val effect = CausticEffectLambda().also { lambda ->
                            lambda.renderer = renderer
                            lambda.index = idx
                            lambda.foreground = foregroundComposition
                            lambda.surface = surface
                            lambda.shadow = shadow
                        }
                        appendFloatingPatch(
                            itemBounds,
                            ballMrts,
                            orderedLayers,
                            causticLayers[idx],
                            mapRect(surface, shadowSize),
                            if (foregroundComposition) BlendMode.SrcOver else BlendMode.Src,
                            true,
                            effect,
                        )
                    }
                }
            }
            visibleBalls.forEach { idx ->
                val surface = surfaces[idx]
                val material = materials[idx]
                val materialLayer = materialLayers[idx]
                // Example: extension 4 gives a horizontal pad of 55. blurRadius 15.2 gives a
                // vertical pad of 17, and the vertical pad never drops below 11.
                val edge = material.extension.let { if (it > 0) it + 51f else 1f }
                val sigma = max(11f, ceil(material.blurRadius) + 1f)
                val bounds = surface.bounds
                val effectBounds = mapRect(
                    surface,
                    Rect(
                        left = -edge,
                        top = -sigma,
                        right = bounds.right - bounds.left + edge,
                        bottom = bounds.bottom - bounds.top + sigma,
                    ),
                )
                val effect = FloatingMaterialEffectLambda().also { lambda ->
                    lambda.surface = surface
                    lambda.renderer = renderer
                    lambda.material = material
                    // The effect's hasCaustics, foregroundComposition and directOutput take the
                    // values of the same name.
                    lambda.hasCaustics = hasCaustics
                    lambda.index = idx
                    lambda.materials = materials
                    lambda.scale = scale
                    lambda.foregroundComposition = foregroundComposition
                    lambda.blurEffects = blurEffects
                    lambda.directOutput = directOutput
                    lambda.surfaces = surfaces
                }
                appendFloatingPatch(
                    itemBounds,
                    ballMrts,
                    orderedLayers,
                    materialLayer,
                    effectBounds,
                    if (foregroundComposition) BlendMode.SrcOver else BlendMode.Src,
                    !foregroundComposition,
                    effect,
                )
                // Appending the surface layer right after its material patch draws the surface
                // above it.
                orderedLayers += surfaceLayers[idx]
            }
        }

        val records = orderedLayers.toList()
        val rec = FloatingSurfaceRecordLambda().also { lambda ->
            lambda.shadowLayers = shadowLayers
            lambda.patches = ballMrts
            lambda.layers = records
            lambda.surfaces = surfaces
            lambda.density = density
            lambda.renderer = renderer
            lambda.offset = rootOffset
            lambda.shadows = shadows
            lambda.scale = dpiScale
            lambda.backdrop = backdrop
            lambda.coordinates = coords
            lambda.onDrawLayer = onDrawLayer
            lambda.surfaceLayers = surfaceLayers
            lambda.paths = paths
        }
        // The record lambda runs on each content draw with these precomputed lists until the cache
        // block runs again.
        return scope.onDrawWithContent(rec)
    }
}
