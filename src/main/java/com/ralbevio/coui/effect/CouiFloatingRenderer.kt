package com.ralbevio.coui.effect

import android.graphics.RenderEffect
import android.graphics.RuntimeShader

/**
 * Shaders and shadow caches shared by the draws of one [floatingSurfaces] call site with
 * [surfaceCount] surfaces. A single surface is drawn standalone with shader 0; more surfaces are
 * blended as balls, each material's index (1 to 3) picking shader index - 1.
 *
 * The sources of the standalone material shader (its `u_baseShapeCtxArray`) and of the caustic
 * shader (`u_pyrolysisArray`) are not in the code: shader 0 is the ball shader for material 1,
 * and there are no caustic shaders, so callers pass hasCaustics = false.
 */
class CouiFloatingRenderer(val surfaceCount: Int) {
    val standalone = surfaceCount == 1

    val shaders: List<RuntimeShader> by lazy {
        List(if (standalone) 1 else 3) { RuntimeShader(couiFloatingShader(it + 1)) }
    }

    val causticShaders: List<RuntimeShader> = emptyList()

    val shadowRenderer by lazy { CouiShadowRenderer(surfaceCount) }

    /** The patch's own recorded content, under the material when it is not drawn directly. */
    val destinationEffect: RenderEffect by lazy { RenderEffect.createOffsetEffect(0f, 0f) }
}
