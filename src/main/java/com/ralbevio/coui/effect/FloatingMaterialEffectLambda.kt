/*
 * Builds the material RenderEffect for one floating surface from fields that the caller sets.
 * invoke gets an eight-value base array for the surface from ball. It picks a shader from the
 * renderer: slot 0 when standalone, otherwise material.index − 1. It then fills shape, edge-light
 * and inner-glow uniforms. When not standalone it also packs up to three surfaces' arrays and
 * their pairwise values. The blur effect at the same index runs first and feeds the shader's
 * "u_originShader" input. Unless directOutput is set, the result is drawn over the renderer's
 * destination effect.
 */
package com.ralbevio.coui.effect

import android.graphics.BlendMode
import android.graphics.RenderEffect

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class FloatingMaterialEffectLambda : Function1<Rect, RenderEffect> {
    @JvmField var surface: CouiFloatingSurface? = null
    @JvmField var renderer: CouiFloatingRenderer? = null
    @JvmField var material: CouiFloatingMaterial? = null
    @JvmField var hasCaustics: Boolean = false
    @JvmField var index: Int = 0
    @JvmField var materials: List<CouiFloatingMaterial>? = null
    @JvmField var scale: Float = 0f
    @JvmField var foregroundComposition: Boolean = false
    @JvmField var blurEffects: List<RenderEffect>? = null
    @JvmField var directOutput: Boolean = false
    @JvmField var surfaces: List<CouiFloatingSurface>? = null
    override fun invoke(
            contentBounds: Rect,
    ): RenderEffect {
        // Every nullable field is unwrapped with !!, so all of them must be assigned before invoke
        // runs.
        val surface = this.surface!!
        val renderer = this.renderer!!
        val material = this.material!!
        val hasCaustics = this.hasCaustics
        val index = this.index
        val materials = this.materials!!
        val scale = this.scale
        val foregroundComposition = this.foregroundComposition
        val blurEffects = this.blurEffects!!
        val directOutput = this.directOutput
        val surfaces = this.surfaces!!
        val contentHeight = contentBounds.bottom - contentBounds.top
        // The code below reads base[2] and base[3] as halfWidth and halfHeight, base[4] as
        // cornerRadius and base[6] and base[7] as divisors of the full size.
        val base = ball(surface, contentHeight, contentBounds.topLeft)
        val shaders = renderer.shaders
        // When not standalone, material.index counts from 1: index 1 selects shaders[0], so an
        // index below 1 fails here.
        val shader = shaders[if (renderer.standalone) 0 else material.index - 1]
        val contentWidth = contentBounds.right - contentBounds.left
        shader.setFloatUniform("u_size", contentWidth, contentHeight)
        shader.setFloatUniform("u_alpha", surface.alpha)
        shader.setFloatUniform("uUseMenuLightEdge", if (hasCaustics) 1f else 0f)
        // Slots 0 and 1 hold the content centre, slots 2 to 9 copy base and slot 10 repeats the
        // content height.
        shader.setFloatUniform(
                "u_commonArray",
                floatArrayOf(
                        contentWidth * 0.5f,
                        contentHeight * 0.5f,
                        base[0],
                        base[1],
                        base[2],
                        base[3],
                        base[4],
                        base[5],
                        base[6],
                        base[7],
                        contentHeight,
                        0f,
                ),
        )
        if (!renderer.standalone) {
            // Other surfaces are ordered by material index, with this surface inserted at its own slot
            val materialIndices = materials.map { it.index }
            // Example: material indices [2, 1, 3] with index 0 sort the others to [1, 2], and
            // inserting 0 at position 2 − 1 gives [1, 0, 2]. The insert position
            // materialIndices[index] − 1 must lie between 0 and the count of other surfaces.
            val order =
                    materialIndices.indices
                            .filter { it != index }
                            .sortedBy { materialIndices[it] }
                            .toMutableList()
                            .apply { add(materialIndices[index] - 1, index) }
            // A hidden surface still takes its slot, but with an all-zero array.
            val allBase =
                    order.map { j ->
                        if (surfaces[j].visible)
                                ball(surfaces[j], contentHeight, contentBounds.topLeft)
                        else FloatArray(8)
                    }
            // Exactly three ball slots are always uploaded: missing ones are zero-filled and
            // surfaces past the third are dropped.
            val balls = List(3) { allBase.getOrNull(it) ?: FloatArray(8) }
            balls.forEachIndexed { i, b ->
                shader.setFloatUniform("u_ball${i + 1}Array", b)
                // The shape-context arguments pass slot 5 before slot 4, the same order as the
                // standalone branch and the shadow context use.
                shader.setFloatUniform(
                        "u_ball${i + 1}ShapeCtxArray",
                        floatingShapeContext(b[2], b[3], b[5], b[4]),
                )
            }
            val bb1 = balls[0]
            val bb2 = balls[1]
            val bb3 = balls[2]
            // One pair array per pair of balls, all using the same factor of scale × 4.
            shader.setFloatUniform("u_preCmpArray12", floatingPair(scale * 4.0f, bb1, bb2))
            shader.setFloatUniform("u_preCmpArray13", floatingPair(scale * 4.0f, bb1, bb3))
            shader.setFloatUniform("u_preCmpArray23", floatingPair(scale * 4.0f, bb2, bb3))
        } else {
            // Standalone rendering uploads only this surface's shape context.
            shader.setFloatUniform(
                    "u_baseShapeCtxArray",
                    floatingShapeContext(
                            base[2],
                            base[3],
                            base[5],
                            base[4],
                    ),
            )
        }
        // scale converts the dp edge width to pixels: 1 dp at scale 3 gives 3.
        val edgeWidth = material.edgeWidthDp * scale
        val strokeType = material.strokeType
        val lightColor = material.lightColor
        // Edge and inner-glow alpha are zero unless foregroundComposition is set.
        val edgeAlpha = if (foregroundComposition) material.edgeAlpha else 0.0f
        val halfWidth = base[2]
        val halfHeight = base[3]
        // Example: halfWidth 50 and halfHeight 30 give s 160, u_edge 0.65625, slot 18 = 110 and slot 19 = −1.
        val s = max((halfWidth + halfHeight) * 2f, 1f)
        val u_edge = (halfWidth / s * 0.5f + 0.5f) % 1f
        // Stroke type 2 selects one set of constants, and any other value selects the other set.
        val isStrokeType2 = strokeType == 2
        val far = if (isStrokeType2) 160f else 400f
        val noise = if (isStrokeType2) 160f else 100f
        // ds and ss divide the full width and height by base[6] and base[7]. These feed both
        // mapEdgeFade calls, which differ only in their two range values.
        val ds = halfWidth * 2.0f / base[6]
        val ss = halfHeight * 2.0f / base[7]
        val p1 = mapEdgeFade(ds, ss, if (isStrokeType2) 0.06f else 0.2f, if (isStrokeType2) 0.4f else 0.35f, far, noise)
        val p3 = mapEdgeFade(ds, ss, if (isStrokeType2) 0.01f else 0.15f, if (isStrokeType2) 0.28f else 0.35f, far, noise)
        // With edgeWidth 3, the inset is 0.6, or 0.75 for stroke type 2.
        val edgeInset = (if (isStrokeType2) 0.25f else 0.2f) * edgeWidth
        // Slots 0 to 2 are placeholders that the light colour overwrites below. Slots 20 to 23
        // store each fade pair second-first, scaled by s.
        val edgeArray =
                floatArrayOf(
                        1f,
                        1f,
                        1f,
                        edgeInset,
                        edgeWidth,
                        edgeInset,
                        (if (isStrokeType2) 0.75f else 0.5f) * edgeWidth,
                        0.7f * edgeAlpha,
                        edgeAlpha,
                        0f,
                        0f,
                        0f,
                        0f,
                        0f,
                        if (isStrokeType2) 3.0f else 4.0f,
                        0.8f,
                        s,
                        u_edge,
                        min(u_edge, 1f - u_edge) * s * 2.0f,
                        if (u_edge > 0.5f) -1f else 1f,
                        p1.second * s,
                        p1.first * s,
                        p3.second * s,
                        p3.first * s,
                        -halfHeight,
                        halfWidth,
                        2.0f * s,
                        edgeWidth,
                )
        val innerGlowAlpha = if (foregroundComposition) material.innerGlowAlpha else 0f
        val innerGlowScale = material.innerGlowScale
        val cornerRadius = base[4]
        val glowSpread = (if (isStrokeType2) 140f else 120f) * innerGlowScale
        val glowBlur = innerGlowScale * 20f
        // The max(…, 1) keeps the divisor at least 1, so glowScaleX is at most 121.00001 (65 for
        // stroke type 2). Example: halfWidth 50 with base[6] 1 gives 120.00001 / 100 + 1 ≈ 2.2.
        val glowScaleX = (if (isStrokeType2) 64f else 120.00001f) / max(halfWidth * 2f / base[6], 1f) + 1f
        val glowScaleY = (if (isStrokeType2) 56f else 15.000001f) / max(2f * halfHeight / base[7], 1f) + 1f
        val glowWidth = halfWidth * glowScaleX
        val glowHeight = halfHeight * glowScaleY
        // The glow radius is at least the corner radius but never more than the smaller glow
        // half-extent.
        val glowRadius = min(max(glowSpread * 1.2f, cornerRadius), min(glowWidth, glowHeight))
        // Like the glow radius, but raised by the blur and capped by the surface's own
        // half-extents.
        val innerRadius = min(max(cornerRadius, glowBlur * 1.2f), min(halfWidth, halfHeight))
        val glowAlpha = (if (isStrokeType2) 0.4f else 0.5f) * innerGlowAlpha
        val minHalfSize = min(halfWidth, halfHeight)
        val clampedGlowRadius = min(glowRadius, min(halfWidth, halfHeight))
        // Example: cornerRadius 20 and innerGlowScale 1 give glowBlur 20, so innerRadius is
        // max(20, 24) = 24 and the flag is 0.
        val innerRadiusMatches = if (abs(innerRadius - cornerRadius) < 1e-6f) 1f else 0f
        val clampedInnerRadius = min(innerRadius, min(halfWidth, halfHeight))
        val shadowArray =
                floatArrayOf(
                        1f,
                        1f,
                        1f,
                        glowAlpha,
                        0f,
                        0f,
                        glowSpread,
                        0f,
                        20f,
                        glowScaleX,
                        glowScaleY,
                        4f,
                        0.9f,
                        glowBlur,
                        4f,
                        0.7f,
                        glowWidth,
                        glowHeight,
                        glowRadius,
                        minHalfSize,
                        innerRadius,
                        clampedGlowRadius,
                        innerRadiusMatches,
                        clampedInnerRadius,
                        glowWidth - glowRadius,
                        glowHeight - glowRadius,
                        halfWidth - innerRadius,
                        halfHeight - innerRadius,
                )
        // The colour is written after both arrays are built, so the 1f placeholders never reach
        // the shader.
        listOf(edgeArray, shadowArray).forEach { p ->
            p[0] = lightColor.red
            p[1] = lightColor.green
            p[2] = lightColor.blue
        }
        shader.setFloatUniform("u_edgeArray", edgeArray)
        shader.setFloatUniform("u_shadowArray", shadowArray)
        // The glow rectangle's context is written from slot 0 and the surface's own context from
        // slot 12. Both take slot 5 as their third argument.
        val shadowShapeCtx = FloatArray(24)
        floatingShapeContext(shadowArray[16], shadowArray[17], base[5], shadowArray[18]).copyInto(shadowShapeCtx)
        floatingShapeContext(base[2], base[3], base[5], shadowArray[20]).copyInto(shadowShapeCtx, 12)
        shader.setFloatUniform("u_shadowShapeCtxArray", shadowShapeCtx)
        shader.setColorUniform("u_color", Color.Transparent.toArgb())
        shader.setColorUniform("u_themeTint", material.themeTint.toArgb())
        // createChainEffect applies its second argument first, so the blurred content at this
        // index is what the shader samples.
        val maskEffect =
                RenderEffect.createChainEffect(
                        RenderEffect.createRuntimeShaderEffect(shader, "u_originShader"),
                        blurEffects[index],
                )
        // Otherwise the mask is composited with SRC_OVER on top of the renderer's destination
        // effect.
        return if (directOutput) maskEffect
        else
                RenderEffect.createBlendModeEffect(
                        renderer.destinationEffect,
                        maskEffect,
                        BlendMode.SRC_OVER,
                )
    }
}
