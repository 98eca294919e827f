package com.ralbevio.coui.effect

import android.graphics.RenderEffect
import android.graphics.RuntimeShader

/**
 * Shaders and shadow caches shared by the draws of one [floatingSurfaces] call site with
 * [surfaceCount] surfaces. A single surface is drawn standalone with [STANDALONE_SHADER]; more
 * surfaces are blended as balls, each material's index (1 to 3) picking shader index - 1.
 *
 * The sources of the standalone material shader and of the caustic shader (`u_pyrolysisArray`)
 * are not in the code: the standalone shader is missing art in its plainest working form, and
 * there are no caustic shaders, so callers pass hasCaustics = false.
 */
class CouiFloatingRenderer(val surfaceCount: Int) {
    val standalone = surfaceCount == 1

    val shaders: List<RuntimeShader> by lazy {
        if (standalone) listOf(RuntimeShader(STANDALONE_SHADER)) else List(3) { RuntimeShader(couiFloatingShader(it + 1)) }
    }

    val causticShaders: List<RuntimeShader> = emptyList()

    val shadowRenderer by lazy { CouiShadowRenderer(surfaceCount) }

    /** The patch's own recorded content, under the material when it is not drawn directly. */
    val destinationEffect: RenderEffect by lazy { RenderEffect.createOffsetEffect(0f, 0f) }
}

/**
 * Missing art: the standalone material shader in its plainest working form. It declares exactly
 * the uniforms [FloatingMaterialEffectLambda] sets on a standalone surface and fills the base shape
 * (`u_baseShapeCtxArray`, as [floatingShapeContext] lays it out, a plain rounded rectangle) with
 * the material, the blurred and coloured content read through `u_originShader`; the edge, glow,
 * colour and tint uniforms go unread.
 */
const val STANDALONE_SHADER = """
uniform shader u_originShader;
uniform float2 u_size;
uniform float u_alpha;
uniform float uUseMenuLightEdge;
uniform float u_commonArray[12];
uniform float u_baseShapeCtxArray[12];
uniform float u_edgeArray[28];
uniform float u_shadowArray[28];
uniform float u_shadowShapeCtxArray[24];
layout(color) uniform half4 u_color;
layout(color) uniform half4 u_themeTint;

half4 main(float2 position) {
    // u_commonArray: [2], [3] the centre (y flipped with [10]), [8], [9] the inverse scale.
    float2 p = (float2(position.x, u_commonArray[10] - position.y) - float2(u_commonArray[2], u_commonArray[3]))
        * float2(u_commonArray[8], u_commonArray[9]);
    float2 halfSize = float2(u_baseShapeCtxArray[0], u_baseShapeCtxArray[1]);
    float r = min(u_baseShapeCtxArray[3], min(halfSize.x, halfSize.y));
    float2 q = abs(p) - halfSize + r;
    float d = min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;
    return u_originShader.eval(position) * (clamp(0.5 - d, 0.0, 1.0) * u_alpha);
}
"""
