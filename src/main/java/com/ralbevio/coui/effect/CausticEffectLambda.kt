/*
 * Builds the caustic RenderEffect for one floating surface. invoke reads the renderer, index,
 * surface and shadow that the caller assigned to the fields beforehand. It fills the uniforms of
 * the renderer's caustic shader at that index and wraps that shader as a runtime shader effect
 * whose input is bound to "u_originShader". The shader object belongs to the renderer, so each
 * call with the same index overwrites the uniforms the previous call set.
 */
package com.ralbevio.coui.effect

import android.graphics.RenderEffect

import androidx.compose.ui.geometry.Rect

class CausticEffectLambda : Function1<Rect, RenderEffect> {
    @JvmField var renderer: CouiFloatingRenderer? = null
    @JvmField var index: Int = 0
    @JvmField var foreground: Boolean = false
    @JvmField var surface: CouiFloatingSurface? = null
    @JvmField var shadow: CouiFloatingShadow? = null
    override fun invoke(
            contentBounds: Rect,
    ): RenderEffect {
        // renderer, surface and shadow are unwrapped with !!, so they must be assigned before the
        // effect is evaluated.
        val renderer = this.renderer!!
        val i = this.index
        val foreground = this.foreground
        val surface = this.surface!!
        val shadow = this.shadow!!
        val shader = renderer.causticShaders[i]
        shader.setIntUniform("u_foregroundComposition", if (foreground) 1 else 0)
        // The content origin relative to the surface: content left 10 with surface left 40 gives
        // an x of −30.
        shader.setFloatUniform(
                "u_offset",
                contentBounds.left - surface.bounds.left,
                contentBounds.top - surface.bounds.top,
        )
        // The inverse of the surface scale: a scaleX of 2 gives 0.5, and a scale of 0 gives
        // infinity.
        shader.setFloatUniform("u_invScale", 1f / surface.scaleX, 1f / surface.scaleY)
        // Only slots 4 to 6 carry data: the surface width, the surface height and the resolved
        // corner radius.
        shader.setFloatUniform(
                "u_commonArray",
                floatArrayOf(
                        0f,
                        0f,
                        0f,
                        0f,
                        surface.bounds.right - surface.bounds.left,
                        surface.bounds.bottom - surface.bounds.top,
                        surface.resolvedCornerRadius,
                        0f,
                        0f,
                        0f,
                        0f,
                        0f,
                ),
        )
        // The caustic colour's alpha is multiplied by the surface alpha, so a half-faded surface
        // halves the caustic alpha.
        shader.setFloatUniform(
                "u_pyrolysisArray",
                floatArrayOf(
                        shadow.causticColor.red,
                        shadow.causticColor.green,
                        shadow.causticColor.blue,
                        shadow.causticColor.alpha * surface.alpha,
                        shadow.layout.left,
                        shadow.layout.top,
                        shadow.layout.right,
                        shadow.layout.bottom,
                        shadow.sdf,
                        shadow.power,
                        shadow.powerMix,
                        shadow.speed,
                        0.45f,
                        0.6f,
                ),
        )
        return RenderEffect.createRuntimeShaderEffect(shader, "u_originShader")
    }
}
