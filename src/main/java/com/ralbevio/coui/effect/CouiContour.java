/*
 * Builds and feeds an AGSL RuntimeShader that paints a rounded rectangle or capsule with a soft
 * inner glow and a white highlight running along part of its outline. The constructor compiles the
 * shader once. shader_4eM_0sE then checks its arguments, uploads uniforms and returns that same
 * shader object for the caller to draw with. The Menu style hands its uniform setup to CouiEdgeKt.
 * Every other style derives the packed u_commonArray, u_edgeArray and u_shadowArray values here
 * and caches its inputs in a NativeParameters record, so a repeated call with unchanged inputs
 * skips those uploads. lastSurface and lastEffectAlpha likewise remember the last values sent for
 * two scalar uniforms.
 */
package com.ralbevio.coui.effect;

import android.graphics.RuntimeShader;

import androidx.compose.ui.geometry.Size;

import java.lang.invoke.VarHandle;

import kotlin.Pair;

/**
 * Each instance owns one compiled shader and one uniform cache, and every call writes into them
 * without locking. Two shapes with different inputs drawn through the same instance therefore
 * overwrite each other's uniforms.
 */
public final class CouiContour {

    /**
     * Fixed preset that picks the path. Menu delegates to CouiEdgeKt and needs weight of at least
     * 2. Button changes the widths, alphas and fade presets of the native path. Any other value
     * takes the non-button numbers.
     */
    public final CouiContourStyle style;
    /**
     * Inputs of the last native (non-Menu) upload. It is null until the first one and is compared
     * field by field on each native call; Menu calls never read or write it.
     */
    public NativeParameters nativeParameters;
    /**
     * Compiled once and returned from every successful call, so all callers hold the same object
     * and see whatever uniforms the latest call left in it.
     */
    public final RuntimeShader shader;
    /**
     * Packed Compose colour last sent as uSurfaceColor; the call compares it with 0L to decide
     * whether that upload is needed.
     */
    public long lastSurface;
    /**
     * Last value sent as uEffectAlpha, compared before each upload so an unchanged value is not
     * sent again.
     */
    public float lastEffectAlpha;

    /**
     * Only compiles the shader and seeds the two caches; no uniform is uploaded here, and the
     * first successful shader_4eM_0sE call uploads them.
     */
    public CouiContour(CouiContourStyle style) {
        this.style = style;
        // main flips y as twice halfResolution.y minus y, centres the position on the shape and
        // evaluates smoothSDF_D, which is negative inside. Weight of 2 or more gives a rounded
        // rectangle whose corners use an Lp norm with exponent weight; weight up to 1.005 gives a
        // capsule; values between blend the two by t = smoothstep(2, 1, weight). The premultiplied
        // surface colour gets the inner glow composited over it, then blendEdge adds the outline
        // band. The pixel distance d drives every band and fade.
        shader = new RuntimeShader(
            "\n" +
                "    float lum(float3 color) {\n" +
                "        return dot(color, float3(0.3, 0.59, 0.11));\n" +
                "    }\n" +
                "\n" +
                "    float3 luminosity(float3 source, float3 destination) {\n" +
                "        float destinationLum = lum(destination);\n" +
                "        float sourceLum = lum(source);\n" +
                "        float3 color = destination + (sourceLum - destinationLum);\n" +
                "        float minColor = min(min(color.x, color.y), color.z);\n" +
                "        float maxColor = max(max(color.x, color.y), color.z);\n" +
                "        if (minColor < 0.0) {\n" +
                "            return sourceLum + ((color - sourceLum) * sourceLum) / (sourceLum - minColor);\n" +
                "        } else if (maxColor > 1.0) {\n" +
                "            return sourceLum + ((color - sourceLum) * (1.0 - sourceLum)) / (maxColor - sourceLum);\n" +
                "        }\n" +
                "        return color;\n" +
                "    }\n" +
                "\n" +
                "    float overlay(float source, float destination) {\n" +
                "        return destination < 0.5\n" +
                "            ? 2.0 * source * destination\n" +
                "            : 1.0 - 2.0 * (1.0 - source) * (1.0 - destination);\n" +
                "    }\n" +
                "\n" +
                "    float3 overlay(float3 source, float3 destination) {\n" +
                "        return float3(\n" +
                "            overlay(source.x, destination.x),\n" +
                "            overlay(source.y, destination.y),\n" +
                "            overlay(source.z, destination.z)\n" +
                "        );\n" +
                "    }\n" +
                "\n" +
                "    half4 couiMaterial(half4 inColor, float4 mixColor, float4 blendColor) {\n" +
                "        float3 luminosityColor = luminosity(mixColor.rgb, inColor.rgb);\n" +
                "        inColor.rgb = mix(inColor.rgb, luminosityColor, mixColor.a);\n" +
                "        float3 overlayColor = overlay(blendColor.rgb, inColor.rgb);\n" +
                "        inColor.rgb = mix(inColor.rgb, overlayColor, blendColor.a);\n" +
                "        return inColor;\n" +
                "    }\n" +
                "\n" +
                "        float colorDodge(float s, float d) {\n" +
                "            return d / (1.0 - s + 0.00000001);\n" +
                "        }\n" +
                "\n" +
                "        float3 colorDodge(float3 s, float3 d) {\n" +
                "            return float3(colorDodge(s.x, d.x), colorDodge(s.y, d.y), colorDodge(s.z, d.z));\n" +
                "        }\n" +
                "\n" +
                "        // Shade Light 的面板混色在前, 普通有描边卡片混色在后; 参数来自 PJZ110 SystemUI。\n" +
                "        half4 lightEdgeReferenceColor(half4 color) {\n" +
                "            color = couiMaterial(color,\n" +
                "                float4(0.0, 0.0, 0.0, 146.0 / 255.0),\n" +
                "                float4(float3(153.0 / 255.0), 102.0 / 255.0));\n" +
                "            color.rgb = mix(color.rgb, luminosity(float3(64.0 / 255.0), color.rgb), 25.0 / 255.0);\n" +
                "            color.rgb = mix(color.rgb, colorDodge(float3(115.0 / 255.0), color.rgb), 77.0 / 255.0);\n" +
                "            return color;\n" +
                "        }\n" +
                "\n" +
                "        half4 couiEdgeColor(half4 rawColor, float3 lineColor, bool limitHighlights) {\n" +
                "            float gray = clamp(dot(float3(0.2126, 0.7152, 0.0722), rawColor.rgb)*1.2,0.0,1.0);\n" +
                "            float edgeImprove = (1.0 - gray);\n" +
                "            edgeImprove *= edgeImprove;\n" +
                "            edgeImprove *= edgeImprove;\n" +
                "            edgeImprove *= 0.1;\n" +
                "            half4 color = clamp(rawColor + half4(float3(edgeImprove), 0.0), 0.0, 1.0);\n" +
                "            color.rgb = mix(2.0 * color.rgb * lineColor, 1.0 - 2.0 * (1.0 - color.rgb) * (1.0 - lineColor), step(lineColor, float3(0.5)));\n" +
                "            // 等比例收回过亮描边，避免逐通道截断后变成白边。\n" +
                "            if (limitHighlights) {\n" +
                "                float peak = max(max(color.r, color.g), color.b);\n" +
                "                color.rgb /= max(1.0, peak);\n" +
                "            }\n" +
                "            return color;\n" +
                "        }\n" +
                "\n" +
                "        uniform float uUseLightEdgeColor;\n" +
                "        uniform float uNativeWhiteEdge;\n" +
                "        uniform float uContourGlowEnabled;\n" +
                "        uniform float u_commonArray[8];\n" +
                "        uniform float u_shadowArray[16];\n" +
                "        uniform float u_edgeArray[16];\n" +
                "\n" +
                "       const float EPS = 1e-6;\n" +
                "       const float EFFECT_PARAM_THRESHOLD = 0.001;\n" +
                "\n" +
                "       struct CommonDataRect{\n" +
                "            vec2 halfResolution;\n" +
                "            vec2 pos;\n" +
                "            vec2 halfSize;\n" +
                "            float coner;\n" +
                "            float weight;\n" +
                "        };\n" +
                "\n" +
                "        float random(vec2 p){\n" +
                "            return fract(sin(dot(p.yx,vec2(79.1214,78.233)))*43760.5453);\n" +
                "        }\n" +
                "\n" +
                "        float softLight(float A,float B){\n" +
                "            float l=B-(1.-2.*A)*B*(1.-B);\n" +
                "            float h=B+(2.*A-1.)*(sqrt(B)-B);\n" +
                "            return mix(l,h,step(.5,A));\n" +
                "        }\n" +
                "\n" +
                "        const float kAbs = 1.0;\n" +
                "        const float kMax = 26.6;\n" +
                "        const float junctionXBand = 70.0;\n" +
                "        const float junctionYBand = 60.0;\n" +
                "\n" +
                "        float smoothAbs(float x, float k) {\n" +
                "            return sqrt(x * x + k * k);\n" +
                "        }\n" +
                "\n" +
                "        float smoothMaxSqrt(float a, float b, float k) {\n" +
                "            float d = a - b;\n" +
                "            return 0.5 * (a + b + sqrt(d * d + k * k));\n" +
                "        }\n" +
                "\n" +
                "        float sdCapsule(vec2 pLocal, vec2 halfSize) {\n" +
                "            bool isVertical = halfSize.x < halfSize.y;\n" +
                "            vec2 hs = isVertical ? halfSize.yx : halfSize;\n" +
                "            vec2 pl = isVertical ? pLocal.yx : pLocal;\n" +
                "\n" +
                "            vec2 q = vec2(smoothAbs(pl.x, kAbs), smoothAbs(pl.y, kAbs));\n" +
                "            float r = hs.y;\n" +
                "            float a = max(hs.x - r, 0.0);\n" +
                "\n" +
                "            float scale = r * 0.0125;\n" +
                "            float kMaxEff = kMax * scale;\n" +
                "            float xBandEff = junctionXBand * scale;\n" +
                "            float yBandEff = junctionYBand * scale;\n" +
                "\n" +
                "            float s = q.x - a;\n" +
                "            float xHard = max(s, 0.0);\n" +
                "            float xSoft = (kMaxEff > 0.0) ? smoothMaxSqrt(s, 0.0, kMaxEff) : xHard;\n" +
                "            float wx = 1.0 - smoothstep(0.0, max(xBandEff, 1e-3), abs(s));\n" +
                "            float wy = smoothstep(r - max(yBandEff, 1e-3), r, q.y);\n" +
                "            float w = clamp(wx * wy, 0.0, 1.0);\n" +
                "            float x = mix(xHard, xSoft, w);\n" +
                "            return length(vec2(x, q.y)) - r;\n" +
                "        }\n" +
                "\n" +
                "        float powFast(float x, float n) {\n" +
                "            // 保护极小值，防止 log2(0)\n" +
                "            x = max(x, 1e-8);\n" +
                "            return exp2(log2(x) * n);\n" +
                "        }\n" +
                "\n" +
                "        float lpNorm(vec2 v, float n) {\n" +
                "            v = abs(v);\n" +
                "            float m = max(v.x, v.y);\n" +
                "            if (m < 1e-8) return 0.0;\n" +
                "            vec2 u = v / m;\n" +
                "            float s = powFast(u.x, n) + powFast(u.y, n);\n" +
                "            return m * exp2(log2(max(s, EPS)) / n);\n" +
                "        }\n" +
                "\n" +
                "        float lpNorm4(vec2 v) {\n" +
                "            v = abs(v);\n" +
                "            vec2 v2 = v * v;\n" +
                "            vec2 v4 = v2 * v2;\n" +
                "            return sqrt(sqrt(max(v4.x + v4.y, 0.0)));\n" +
                "        }\n" +
                "\n" +
                "        float sdRoundRect(vec2 p, vec2 halfSize, float r, float n) {\n" +
                "            vec2 q = abs(p) - halfSize + vec2(r);\n" +
                "            float nClamped = max(n, 2.0);\n" +
                "            float dCorner = (abs(nClamped - 4.0) < 1e-3) ? lpNorm4(max(q, 0.0)) : lpNorm(max(q, 0.0), nClamped);\n" +
                "            if (q.x > 0.0 && q.y > 0.0) return dCorner - r;\n" +
                "            else return max(q.x, q.y) - r;\n" +
                "        }\n" +
                "\n" +
                "\n" +
                "        float smoothSDF_D(vec2 p, vec2 b, float corner, float weight){\n" +
                "            float rectSdf = 0.0;\n" +
                "\n" +
                "            if (weight  < 2.0) {\n" +
                "                if(weight  > 1.005){\n" +
                "                    float t = smoothstep(2.0, 1.0, weight);\n" +
                "                    float d_G2 = sdRoundRect( p, b, corner, 2.0);\n" +
                "\n" +
                "                    float d_Capsule = sdCapsule( p, b);\n" +
                "                    rectSdf = mix(d_G2, d_Capsule, t);\n" +
                "                }\n" +
                "                else\n" +
                "                {\n" +
                "                    rectSdf = sdCapsule( p, b);\n" +
                "                }\n" +
                "            } else {\n" +
                "                rectSdf = sdRoundRect( p, b, corner, weight);\n" +
                "            }\n" +
                "            return rectSdf;\n" +
                "        }\n" +
                "\n" +
                "        // ShadowEdge NEW_G2：直边到圆角区的 AA 宽度，不改既有菜单/FAB 的裁剪契约。\n" +
                "        float shadowEdgeCoverage(CommonDataRect rectData, float d) {\n" +
                "            vec2 q = abs(rectData.pos) - rectData.halfSize + vec2(rectData.coner);\n" +
                "            float zone = min(q.x, q.y);\n" +
                "            float transitionPixels = 4.0;\n" +
                "            if (rectData.weight < 2.0) {\n" +
                "                bool vertical = rectData.halfSize.x < rectData.halfSize.y;\n" +
                "                vec2 hs = vertical ? rectData.halfSize.yx : rectData.halfSize;\n" +
                "                vec2 p = vertical ? rectData.pos.yx : rectData.pos;\n" +
                "                float zoneCap = abs(p.x) - max(hs.x - hs.y, 0.0);\n" +
                "                transitionPixels = max(4.0, hs.y * 0.0125 * 70.0);\n" +
                "                zone = rectData.weight > 1.005\n" +
                "                    ? mix(zone, zoneCap, smoothstep(2.0, 1.0, rectData.weight)) : zoneCap;\n" +
                "            }\n" +
                "            float factor = smoothstep(-transitionPixels - 2.0, -transitionPixels * 0.2, zone);\n" +
                "            float aa = mix(EPS, 1.0, factor);\n" +
                "            return 1.0 - smoothstep(-aa, aa, d);\n" +
                "        }\n" +
                "\n" +
                "        float4 blendMenuInnerGlow(CommonDataRect rectData, float4 color, float d, float2 fragCoord) {\n" +
                "            float3 uFadeColor = float3(u_shadowArray[0], u_shadowArray[1], u_shadowArray[2]);\n" +
                "            float3 uFadeAlpha = float3(u_shadowArray[3], u_shadowArray[4], u_shadowArray[5]);\n" +
                "            float uFadeIn = u_shadowArray[6];\n" +
                "            float2 uFadeOffset = float2(u_shadowArray[7], u_shadowArray[8]);\n" +
                "            float2 uFadeScale = float2(u_shadowArray[9], u_shadowArray[10]);\n" +
                "            float uFadeInPara1 =  u_shadowArray[11];\n" +
                "            float uFadeInPara2 =  u_shadowArray[12];\n" +
                "            float uFadeOut = u_shadowArray[13];\n" +
                "            float uFadeOutPara1 =  u_shadowArray[14];\n" +
                "            float uFadeOutPara2 = u_shadowArray[15];\n" +
                "            float preCalcMinC = min(rectData.halfSize.x,rectData.halfSize.y);\n" +
                "            float2 fadeConer;\n" +
                "            fadeConer.y = min(preCalcMinC, max(uFadeOut*1.2, rectData.coner));\n" +
                "\n" +
                "            float fadeAlpha = 0.0;\n" +
                "            if(any(greaterThan(uFadeAlpha.xy, float2(EFFECT_PARAM_THRESHOLD)))) {\n" +
                "                float2 pos_new = (rectData.pos-uFadeOffset);\n" +
                "                float fadeLine = uFadeIn*-1.0;\n" +
                "                float fadeSdf = fadeLine;\n" +
                "                float2 halfSizeFade = rectData.halfSize*uFadeScale;\n" +
                "                fadeConer.x = min(min(halfSizeFade.x, halfSizeFade.y),max(uFadeIn*1.2,rectData.coner));\n" +
                "                if(rectData.weight<2.0 || any(greaterThan(abs(pos_new), halfSizeFade - float2(fadeConer.x)))) {\n" +
                "                    fadeSdf = smoothSDF_D(pos_new, halfSizeFade, fadeConer.x, rectData.weight);\n" +
                "                    float alpha = smoothstep(fadeLine,0.0,fadeSdf);\n" +
                "                    if(uFadeInPara2>EFFECT_PARAM_THRESHOLD) {\n" +
                "                        alpha = pow(alpha, uFadeInPara1)*uFadeInPara2+(1.0-uFadeInPara2)*alpha;\n" +
                "                    }\n" +
                "                    alpha = alpha*(uFadeAlpha.x-uFadeAlpha.y) + uFadeAlpha.y;\n" +
                "                    fadeAlpha = alpha;\n" +
                "                } else {\n" +
                "                    fadeAlpha = uFadeAlpha.y;\n" +
                "                }\n" +
                "            }\n" +
                "\n" +
                "            if(uFadeAlpha.z>EFFECT_PARAM_THRESHOLD) {\n" +
                "                float fadeLine =  uFadeOut *-1.0;\n" +
                "                float fadeSdf = fadeLine;\n" +
                "                if(rectData.weight<2.0 || any(greaterThan(abs(rectData.pos), rectData.halfSize - float2(fadeConer.y)))) {\n" +
                "                    if(abs(fadeConer.y - rectData.coner) < EFFECT_PARAM_THRESHOLD) {\n" +
                "                        fadeSdf = d;\n" +
                "                    } else {\n" +
                "                        fadeSdf = smoothSDF_D(rectData.pos, rectData.halfSize, fadeConer.y, rectData.weight);\n" +
                "                    }\n" +
                "                    float alpha = smoothstep(fadeLine,0.0,fadeSdf);\n" +
                "                    if(uFadeOutPara2>EFFECT_PARAM_THRESHOLD) {\n" +
                "                        alpha = pow(alpha, uFadeOutPara1)*uFadeOutPara2+(1.0-uFadeOutPara2)*alpha;\n" +
                "                    }\n" +
                "                    alpha *= uFadeAlpha.z;\n" +
                "                    fadeAlpha = mix(fadeAlpha, 1.0,alpha);\n" +
                "                }\n" +
                "            }\n" +
                "\n" +
                "            float2 uv_pos=fragCoord.xy*0.013;\n" +
                "            float n=clamp((random(uv_pos)-.5)*0.01+.5,0.,1.);\n" +
                "            fadeAlpha=clamp(softLight(n,fadeAlpha),0.0,1.0);\n" +
                "            float4 fadeColor = float4(uFadeColor, fadeAlpha);\n" +
                "            fadeColor.rgb *= fadeColor.a;\n" +
                "            float4 reColor = float4(0.0);\n" +
                "            reColor.rgb = color.rgb*(1.0-fadeColor.a)+fadeColor.rgb;\n" +
                "            reColor.a = color.a*(1.0-fadeColor.a)+fadeColor.a;\n" +
                "            return reColor;\n" +
                "        }\n" +
                "\n" +
                "        float getDis(float2 pos,float2 halfsize) {\n" +
                "            float2 rect=abs(pos-halfsize);\n" +
                "            return rect.x+rect.y;\n" +
                "        }\n" +
                "\n" +
                "        half4 blendEdge(CommonDataRect rectData, half4 color, half4 rawColor, float d, float mix_c) {\n" +
                "            float3 uRectLineColor = float3(u_edgeArray[0], u_edgeArray[1], u_edgeArray[2]);\n" +
                "            float2 uRectLineNear = float2(u_edgeArray[3], u_edgeArray[4]);\n" +
                "            float2 uRectLineFar = float2(u_edgeArray[5], u_edgeArray[6]);\n" +
                "            float2 uRectLineAlpha = float2(u_edgeArray[7], u_edgeArray[8]);\n" +
                "            half4 uRectLineFade = half4(u_edgeArray[9], u_edgeArray[10], u_edgeArray[11], u_edgeArray[12]);\n" +
                "            float uAngle = u_edgeArray[13];\n" +
                "            float uRectLinePara1 = u_edgeArray[14];\n" +
                "            float uRectLinePara2 = u_edgeArray[15];\n" +
                "            float2 rectLineNear=uRectLineNear;\n" +
                "            float2 rectLineFar=uRectLineFar;\n" +
                "            half4 rectLineFade=uRectLineFade;\n" +
                "            if(d<-max(rectLineNear.y,rectLineFar.y)) {\n" +
                "                return color;\n" +
                "            }\n" +
                "            float distanceAll = (rectData.halfSize.x+rectData.halfSize.y)*2.0;\n" +
                "            float2 halfSize = rectData.halfSize;\n" +
                "            float ratio = mod(uAngle+rectData.halfSize.x/distanceAll*0.5+0.5,1.0);\n" +
                "            float2 dir_pos= normalize(rectData.pos);\n" +
                "            float2 dirAbs_pos = abs(dir_pos);\n" +
                "            float2 pos_n = min(float2(dirAbs_pos.xy*halfSize.yx/max(float2(.001),dirAbs_pos.yx)),halfSize)*sign(dir_pos);\n" +
                "            float2 halfSize_symobol = float2(-halfSize.y,halfSize.x);\n" +
                "            float flag = mix(-1.0,1.0, step(ratio,0.5))*dot(halfSize_symobol,pos_n);\n" +
                "            float dis_point = distanceAll*min(ratio,1.0-ratio)*2.0;\n" +
                "            float dis_pos = getDis(pos_n,halfSize);\n" +
                "            float distance_near = mix(dis_point+dis_pos,abs(dis_point-dis_pos),step(0.,flag));\n" +
                "            distance_near=min(2.*distanceAll-distance_near,distance_near);\n" +
                "            float lineNearAlpha = uRectLineAlpha.x*smoothstep(rectLineFade.y*distanceAll, rectLineFade.x*distanceAll, distance_near);\n" +
                "            float lineFarAlpha = uRectLineAlpha.y*smoothstep(rectLineFade.w*distanceAll, rectLineFade.z*distanceAll, distanceAll-distance_near);\n" +
                "\n" +
                "            float lineNearSdf=smoothstep(-rectLineNear.y,-rectLineNear.x,d);\n" +
                "            float lineFarSdf=smoothstep(-rectLineFar.y,-rectLineFar.x,d);\n" +
                "\n" +
                "            if(uRectLinePara2 > EPS) {\n" +
                "                lineNearSdf = pow(lineNearSdf, uRectLinePara1)*uRectLinePara2+(1.0-uRectLinePara2)*lineNearSdf;\n" +
                "                lineFarSdf = pow(lineFarSdf, uRectLinePara1)*uRectLinePara2+(1.0-uRectLinePara2)*lineFarSdf;\n" +
                "            }\n" +
                "\n" +
                "            lineNearAlpha*=lineNearSdf;\n" +
                "            lineFarAlpha*=lineFarSdf;\n" +
                "\n" +
                "            float lineAlpha = clamp(lineNearAlpha+lineFarAlpha,0.,1.);\n" +
                "\n" +
                "            if (uNativeWhiteEdge > 0.5) {\n" +
                "                // ShadowEdge Drawable 输出预乘白光；这里没有后景感知提亮。\n" +
                "                half4 edge = half4(uRectLineColor * lineAlpha, lineAlpha);\n" +
                "                return color * (1.0 - lineAlpha) + edge;\n" +
                "            }\n" +
                "\n" +
                "            return mix(color, couiEdgeColor(rawColor, uRectLineColor, uUseLightEdgeColor > 0.5), lineAlpha*mix_c);\n" +
                "        }\n" +
                "\n" +
                "\n" +
                "    uniform float4 uSurfaceColor;\n" +
                "    uniform float uEffectAlpha;\n" +
                "    uniform float uNativeShadowEdge;\n" +
                "\n" +
                "    half4 main(float2 fragCoord) {\n" +
                "        float2 coords = float2(fragCoord.x, u_commonArray[1]*2.0-fragCoord.y);\n" +
                "        CommonDataRect rectData;\n" +
                "        rectData.halfResolution = float2(u_commonArray[0], u_commonArray[1]);\n" +
                "        rectData.pos = coords - float2(u_commonArray[2], u_commonArray[3]) - rectData.halfResolution;\n" +
                "        rectData.halfSize = float2(u_commonArray[4], u_commonArray[5]);\n" +
                "        rectData.coner = u_commonArray[6];\n" +
                "        rectData.weight = u_commonArray[7];\n" +
                "        float d = smoothSDF_D(rectData.pos, rectData.halfSize, rectData.coner, rectData.weight);\n" +
                "        half4 surface = half4(uSurfaceColor.rgb * uSurfaceColor.a, uSurfaceColor.a);\n" +
                "        if (uNativeShadowEdge > 0.5) {\n" +
                "            float coverage = shadowEdgeCoverage(rectData, d);\n" +
                "            if (coverage < EFFECT_PARAM_THRESHOLD) return half4(0.0);\n" +
                "            half4 color = half4(blendMenuInnerGlow(rectData, surface, d, fragCoord));\n" +
                "            if (dot(rectData.pos, rectData.pos) >= EPS) {\n" +
                "                color = blendEdge(rectData, color, half4(1.0), d, 1.0);\n" +
                "            }\n" +
                "            return mix(surface, color, uEffectAlpha) * coverage;\n" +
                "        }\n" +
                "        half4 color = half4(blendMenuInnerGlow(rectData, surface, d, fragCoord));\n" +
                "        // 小尺寸窗口中心可能进入描边带, 此处没有周长方向, 避免原公式 normalize(0)。\n" +
                "        if (dot(rectData.pos, rectData.pos) >= EPS) {\n" +
                "            // 直边保留菜单原有描边分布, 仅在最外侧圆角段淡出, 不从中心重复衰减。\n" +
                "            // 零圆角也保留一个像素的淡出带, 避免 smoothstep 的两端重合。\n" +
                "            float fadeStart = max(rectData.halfSize.x - max(rectData.coner, 1.0), rectData.halfSize.x * 0.5);\n" +
                "            float lineFade = smoothstep(rectData.halfSize.x, fadeStart, abs(rectData.pos.x));\n" +
                "            color = blendEdge(rectData, color, surface, d, lineFade);\n" +
                "        }\n" +
                "        // 将提亮量装入白光 SrcOver 覆盖率, 避免亮后景暗边或白色半透明表面的描边被限幅吃掉。\n" +
                "        float3 light = max(color.rgb - surface.rgb, float3(0.0)) / max(float3(1.0) - surface.rgb, float3(EPS));\n" +
                "        float coverage = clamp(max(max(light.r, light.g), light.b), 0.0, 1.0) * uEffectAlpha;\n" +
                "        // shortcut: 独立白光不保留背景感知色彩, 有真实后景输入时应使用 CouiEdge。\n" +
                "        return surface * (1.0 - coverage) + half4(coverage);\n" +
                "    }\n"
        );
        // Seeds lastSurface with Color.Unspecified's packed value, 16: all-zero components in
        // ColorSpaces.Unspecified. The call uploads uSurfaceColor whenever lastSurface is not 0L.
        lastSurface = 16L;
        // NaN compares unequal to every float, including 1.0f, so the first call always uploads
        // uEffectAlpha.
        lastEffectAlpha = Float.NaN;
    }

    /**
     * Checks the inputs in nested order: radius, weight against the style minimum, inner, line,
     * the effect alpha, then density and width. It then uploads uniforms and returns the shader.
     * On the first failed check it throws IllegalArgumentException with a message. size is a
     * packed Compose Size. Example: a Menu with weight 1.5 fails the
     * weight check and reaches the corner-weight message.
     */
    public final RuntimeShader shader_4eM_0sE(long size, float density, float radius, float weight, float inner, float line, float width) {
        // Width and height read from size are raised to at least 1, so the half sizes passed to
        // the shader are never below 0.5.
        float resolvedWidth;
        float resolvedHeight;
        // Math.abs(x) <= Float.MAX_VALUE is false for NaN and both infinities, so it tests for a
        // finite value; together with radius >= 0 it rejects negative, NaN and infinite radii.
        if (Math.abs(radius) <= Float.MAX_VALUE && radius >= 0.0f) {
            // A non-finite weight leaves this block and falls through to the weight message, the
            // same as a weight below the minimum.
            if (Math.abs(weight) <= Float.MAX_VALUE) {
                CouiContourStyle couiContourStyle = CouiContourStyle.Menu;
                // Menu needs weight of at least 2, so it always takes the rounded-rectangle branch
                // of smoothSDF_D. Other styles accept 1 to 2, where the shader blends toward a
                // capsule: weight 1.5 gives t = smoothstep(2, 1, 1.5) = 0.5, an even mix.
                boolean isMenu = this.style == couiContourStyle;
                // At weight up to 1.005 sdCapsule lays the long axis along x and uses the short
                // half size as radius. It softens the straight-to-round junction over bands scaled
                // by radius × 0.0125, so radius 80 gives scale 1 and the preset bands of 70 and 60
                // units.
                float minWeight = isMenu ? 2.0f : 1.0f;
                // At weight 2 or more, sdRoundRect measures corner distance with lpNorm, using a
                // two-square-root form for exponent 4. lpNorm divides by the larger component
                // before raising to the power, so large coordinates do not overflow: (3, 4) with
                // exponent 2 gives 4 × sqrt(0.5625 + 1) = 5.
                if (weight >= minWeight) {
                    // inner becomes the glow's peak alpha on the native path, so it must lie in
                    // [0, 1]; NaN fails the finiteness part.
                    if (Math.abs(inner) <= Float.MAX_VALUE && 0.0f <= inner && inner <= 1.0f) {
                        // line scales both highlight alphas, so it is held to [0, 1] the same way.
                        if (Math.abs(line) <= Float.MAX_VALUE && 0.0f <= line && line <= 1.0f) {
                            // The effect alpha uploaded below is the fixed value 1.0f, checked the
                            // same way as inner and line.
                            if (Math.abs(1.0f) <= Float.MAX_VALUE) {
                                // uSurfaceColor is uploaded only when lastSurface is not already
                                // 0L, so after one upload later calls skip it.
                                if (this.lastSurface != 0L) {
                                    RuntimeShader runtimeShader = this.shader;
                                    // The surface colour is the Compose Color packed as 0L. Its
                                    // four components are unpacked into the float4 uniform, which
                                    // main premultiplies by its alpha.
                                    long surface = 0L;
                                    runtimeShader.setFloatUniform("uSurfaceColor", ((surface >>> 48) & 0xFF) / 255.0f, ((surface >>> 40) & 0xFF) / 255.0f, ((surface >>> 32) & 0xFF) / 255.0f, ((surface >>> 56) & 0xFF) / 255.0f);
                                    // Recording the uploaded value is what lets later calls skip
                                    // this upload.
                                    this.lastSurface = surface;
                                }
                                // Same compare-then-upload scheme for uEffectAlpha. main mixes
                                // from the plain surface toward the effected colour by this value,
                                // and at 1.0 it uses the effected colour as is.
                                if (this.lastEffectAlpha != 1.0f) {
                                    this.shader.setFloatUniform("uEffectAlpha", 1.0f);
                                    this.lastEffectAlpha = 1.0f;
                                }
                                // density and width must be finite and positive. uSurfaceColor and
                                // uEffectAlpha have already been uploaded when this check fails.
                                if (Math.abs(density) <= Float.MAX_VALUE && density > 0.0f && Math.abs(width) <= Float.MAX_VALUE && width > 0.0f) {
                                    RuntimeShader runtimeShader2 = this.shader;
                                    // Written as 0 on every call before either path runs.
                                    // couiEdgeColor reads it as its highlight-limiting flag (>
                                    // 0.5). That function first lifts dark backdrops by 0.1 × (1 −
                                    // gray)^4, where gray is the 0.2126/0.7152/0.0722 luminance ×
                                    // 1.2 clamped to [0, 1], so black gains 0.1.
                                    runtimeShader2.setFloatUniform("uUseLightEdgeColor", 0.0f);
                                    // Non-Menu styles take blendEdge's premultiplied branch,
                                    // laying uRectLineColor × lineAlpha over the colour with
                                    // SrcOver. Menu takes the branch that mixes toward
                                    // couiEdgeColor, weighted by lineAlpha × lineFade.
                                    this.shader.setFloatUniform("uNativeWhiteEdge", isMenu ? 0.0f : 1.0f);
                                    // With uNativeShadowEdge set, main returns transparent where
                                    // shadowEdgeCoverage is under 0.001 and otherwise multiplies
                                    // its result by it. The coverage is 1 − smoothstep(−aa, aa,
                                    // d), where aa runs from near 0 on straight sides up to 1 in
                                    // corner zones.
                                    this.shader.setFloatUniform("uNativeShadowEdge", isMenu ? 0.0f : 1.0f);
                                    // In the shader the Menu branch fades the line only over the
                                    // outermost span in x. lineFade runs from 1 at |pos.x| =
                                    // fadeStart to 0 at the half width, where fadeStart =
                                    // max(halfWidth − max(corner, 1), halfWidth / 2); half width
                                    // 100 with corner 20 fades between 80 and 100.
                                    if (isMenu) {
                                        // Menu uniforms come from CouiEdgeKt, and width is not
                                        // passed to it. nativeParameters is neither read nor
                                        // written on this path, so nothing is cached here. The
                                        // shader turns its brightening into coverage = largest
                                        // channel of (color − surface) / (1 − surface), times
                                        // uEffectAlpha, and returns surface × (1 − coverage) +
                                        // coverage.
                                        CouiEdgeKt.setCouiContourUniforms(this.shader, size, density, radius, weight, inner, line);
                                    } else {
                                        // A Compose Size packs the width's float bits in the high
                                        // 32 bits and the height's in the low 32. Shifting, then
                                        // Float.intBitsToFloat, recovers the width.
                                        float rawWidth = Float.intBitsToFloat((int) (size >> 32));
                                        // Widths below 1, zero and negatives included, become 1: a
                                        // width of 0.4 gives resolvedWidth 1.
                                        if (rawWidth < 1.0f) resolvedWidth = 1.0f;
                                        else resolvedWidth = rawWidth;
                                        // Masking the low 32 bits recovers the height, clamped to
                                        // at least 1 the same way.
                                        float rawHeight = Float.intBitsToFloat((int) (size & 4294967295L));
                                        if (rawHeight < 1.0f) resolvedHeight = 1.0f;
                                        else resolvedHeight = rawHeight;
                                        // This cache test compares floats with ==, so 0.0f and
                                        // −0.0f count as equal here, unlike
                                        // NativeParameters.equals. Every float has already passed
                                        // a finiteness check, so NaN cannot reach it.
                                        NativeParameters params = this.nativeParameters;
                                        // Uniforms are only re-uploaded when an input actually changed
                                        if (params != null && params.size == size && params.density == density && params.radius == radius && params.weight == weight && params.inner == inner && params.line == line && params.width == width) {
                                            // Unchanged inputs return the shader with the previous
                                            // native uniforms still in place; the flag uniforms
                                            // above were rewritten anyway.
                                            return this.shader;
                                        }
                                        // A fresh record is built instead of mutating the cached
                                        // one, so a published record never changes.
                                        NativeParameters newParams = new NativeParameters();
                                        newParams.size = size;
                                        newParams.density = density;
                                        newParams.radius = radius;
                                        newParams.weight = weight;
                                        newParams.inner = inner;
                                        newParams.line = line;
                                        newParams.width = width;
                                        // Keeps the seven field stores from being reordered after
                                        // the store that publishes newParams.
                                        VarHandle.storeStoreFence();
                                        // The cache is updated before the uniforms below are
                                        // written.
                                        this.nativeParameters = newParams;
                                        // Half sizes use the clamped dimensions. main subtracts
                                        // halfResolution from the flipped fragment coordinate, so
                                        // the shape is centred in the drawn area.
                                        float halfWidth = resolvedWidth / 2.0f;
                                        // main's y flip is 2 × halfHeight − y, so with this value
                                        // it maps the drawn height onto itself.
                                        float halfHeight = resolvedHeight / 2.0f;
                                        // The corner radius is capped at half the smaller raw
                                        // dimension so opposite corners cannot overlap: for a 200
                                        // × 100 size, radius 80 becomes 50.
                                        float maxRadius = Math.min(Math.abs(Float.intBitsToFloat((int) (size >> 32))), Math.abs(Float.intBitsToFloat((int) size))) / 2.0f;
                                        // Layout read by main: [0, 1] halfResolution, [2, 3] an
                                        // extra shape offset (0 here), [4, 5] the shape's half
                                        // size, [6] the corner radius, [7] weight. The half size
                                        // equals halfResolution, so the shape fills the whole
                                        // drawn area.
                                        this.shader.setFloatUniform("u_commonArray", new float[]{halfWidth, halfHeight, 0.0f, 0.0f, halfWidth, halfHeight, radius > maxRadius ? maxRadius : radius, weight});
                                        // contentScale grows linearly with density, with densities
                                        // below 1 treated as 1; density 3 gives 1.02.
                                        float contentScale = Math.max(1.0f, density) * 0.34f;
                                        // xScale and yScale give the clamped size in contentScale
                                        // units; width 300 at density 3 gives about 294.1. They
                                        // feed the fade presets and the glow scale.
                                        float xScale = Math.max(1.0f, resolvedWidth) / contentScale;
                                        float yScale = Math.max(1.0f, resolvedHeight) / contentScale;
                                        // Button uses narrower near bands, wider far bands, a
                                        // stronger far alpha and its own fade presets.
                                        boolean isButton = this.style == CouiContourStyle.Button;
                                        // Each pair is (inner offset, band width) of one highlight
                                        // line, measured in the same units as d.
                                        float[] nearWidths = {2.0f, isButton ? 6.0f : 8.0f};
                                        float[] farWidths = {2.0f, isButton ? 3.0f : 2.0f};
                                        // The widest combined band is what width is scaled
                                        // against: 8 for Button (2 + 6 beats 2 + 3) and 10 for the
                                        // other styles.
                                        float maxWidth = Math.max(nearWidths[0] + nearWidths[1], farWidths[0] + farWidths[1]);
                                        // The floor keeps the later division off zero; the presets
                                        // above already give 8 or 10.
                                        if (maxWidth < 0.0001f) {
                                            maxWidth = 0.0001f;
                                        }
                                        // Scales the preset line widths so their total matches the requested width
                                        float widthScale = (Math.abs(width) <= Float.MAX_VALUE && width > 0.0f ? width : maxWidth) / maxWidth;
                                        // widthScale is width / maxWidth, so width equal to
                                        // maxWidth leaves the presets unchanged. Layout read by
                                        // blendEdge: [0..2] line colour, [3, 4] near band, [5, 6]
                                        // far band, [7, 8] near and far alpha, [9..12] fade
                                        // bounds, [13] angle, [14, 15] shaping exponent and
                                        // weight.
                                        float[] edgeArray = new float[16];
                                        // White line colour, which blendEdge's premultiplied
                                        // branch adds directly as light.
                                        edgeArray[0] = 1.0f;
                                        edgeArray[1] = 1.0f;
                                        edgeArray[2] = 1.0f;
                                        // Each scaled width is floored at 2. Example: width 5 on a
                                        // non-button style gives widthScale 0.5, so near = (2, 4)
                                        // and far = (2, 2) before the running sums below.
                                        edgeArray[3] = Math.max(nearWidths[0] * widthScale, 2.0f);
                                        edgeArray[4] = Math.max(nearWidths[1] * widthScale, 2.0f);
                                        edgeArray[5] = Math.max(farWidths[0] * widthScale, 2.0f);
                                        edgeArray[6] = Math.max(farWidths[1] * widthScale, 2.0f);
                                        // The near line's peak alpha is 70% of line; the far line
                                        // gets 60% of line, or all of it for Button.
                                        edgeArray[7] = line * 0.7f;
                                        edgeArray[8] = (isButton ? 1.0f : 0.6f) * line;
                                        // Preset values per style, passed with the reference
                                        // numbers 400 and 100 for Button or 600 and 200 otherwise
                                        // to rectLineFadeForSize for the current xScale and
                                        // yScale.
                                        float nearStart = isButton ? 0.2f : 0.18f;
                                        float nearLength = isButton ? 0.4f : 0.35f;
                                        Pair nearFade = CouiEdgeKt.rectLineFadeForSize(nearStart, nearLength, isButton ? 400.0f : 600.0f, isButton ? 100.0f : 200.0f, xScale, yScale);
                                        // The first value is stored as the fade start, and the
                                        // second is added to it further down.
                                        float nearFadeStart = ((Number) nearFade.getFirst()).floatValue();
                                        float nearFadeEnd = ((Number) nearFade.getSecond()).floatValue();
                                        // The far line gets its own preset values through the same
                                        // helper.
                                        Pair farFade = CouiEdgeKt.rectLineFadeForSize(isButton ? 0.15f : 0.25f, isButton ? 0.35f : 0.25f, isButton ? 400.0f : 600.0f, isButton ? 100.0f : 200.0f, xScale, yScale);
                                        float farFadeStart = ((Number) farFade.getFirst()).floatValue();
                                        float farFadeEnd = ((Number) farFade.getSecond()).floatValue();
                                        // The shader multiplies fade values by distanceAll, which
                                        // is 2 × (halfSize.x + halfSize.y), half the perimeter, so
                                        // they act as fractions of that length.
                                        edgeArray[9] = nearFadeStart;
                                        edgeArray[10] = nearFadeEnd;
                                        edgeArray[11] = farFadeStart;
                                        edgeArray[12] = farFadeEnd;
                                        // Running sums turn (offset, width) into inner and outer
                                        // distances inside the outline. With near = (2, 4) the
                                        // band becomes 2 to 6, and smoothstep(−6, −2, d) raises
                                        // the line from 6 units inside to full strength at 2 units
                                        // inside. blendEdge returns the colour unchanged for
                                        // pixels deeper than the larger outer edge.
                                        edgeArray[4] += edgeArray[3];
                                        edgeArray[6] += edgeArray[5];
                                        // The fade end likewise becomes start + length. smoothstep
                                        // is called with its edges reversed, so the near line is
                                        // full while its perimeter distance from the anchor is
                                        // under start × distanceAll and gone past the end.
                                        edgeArray[10] = nearFadeEnd + nearFadeStart;
                                        edgeArray[12] = farFadeEnd + farFadeStart;
                                        // Angle 0 places the anchor at ratio = fract(halfSize.x /
                                        // distanceAll × 0.5 + 0.5): a square gives 0.625.
                                        // distance_near wraps around the full perimeter of 2 ×
                                        // distanceAll, and the far line uses distanceAll −
                                        // distance_near, so it peaks on the opposite side.
                                        edgeArray[13] = 0.0f;
                                        // Shaping replaces each band value s with pow(s, 4) × 0.8
                                        // + 0.2 × s, which sharpens the inner ramp: s = 0.5
                                        // becomes 0.15.
                                        edgeArray[14] = 4.0f;
                                        edgeArray[15] = 0.8f;
                                        // All sixteen edge values go up in one array upload.
                                        this.shader.setFloatUniform("u_edgeArray", edgeArray);
                                        // Layout read by blendMenuInnerGlow: [0..2] glow colour,
                                        // [3..5] alphas (peak inner, floor 0, outer pass 0 so that
                                        // pass is skipped), [6] fade depth 120 × contentScale, [7,
                                        // 8] offset (0, 20 × contentScale), [9, 10] scale of the
                                        // glow shape, [11, 12] shaping 4 and 0.9, [13..15]
                                        // outer-pass depth and shaping. At density 3, with xScale
                                        // 294.1, the glow ramps over 122.4 units and the shape is
                                        // widened about 1.41 times; inner of 0.001 or less gives
                                        // no glow.
                                        this.shader.setFloatUniform("u_shadowArray", new float[]{1.0f, 1.0f, 1.0f, inner, 0.0f, 0.0f, 120.0f * (Math.max(1.0f, density) * 0.34f), 0.0f, Math.max(1.0f, density) * 0.34f * 20.0f, 119.999985f / xScale + 1.0f, 14.999998f / yScale + 1.0f, 4.0f, 0.9f, Math.max(1.0f, density) * 0.34f * 20.0f, 4.0f, 0.7f});
                                    }
                                    // In the shader the glow alpha also passes through softLight
                                    // with a noise value in 0.495 to 0.505, a slight per-pixel
                                    // dither, before SrcOver compositing.
                                    return this.shader;
                                }
                                // Reached when density or width is NaN, infinite, zero or
                                // negative.
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // Message for an effect alpha outside [0, 1].
                            throw new IllegalArgumentException("光效透明度必须为 0 到 1 的有限值");
                        }
                        // Reached when line is NaN, infinite or outside [0, 1].
                        throw new IllegalArgumentException("描边透明度必须为 0 到 1 的有限值");
                    }
                    // Reached when inner is NaN, infinite or outside [0, 1].
                    throw new IllegalArgumentException("内晕透明度必须为 0 到 1 的有限值");
                }
            }
            // Reached for a non-finite weight or one below the style minimum, 2 for Menu and 1
            // otherwise.
            throw new IllegalArgumentException("圆角权重不符合所选轮廓预设");
        }
        // Reached for a negative, NaN or infinite radius.
        throw new IllegalArgumentException("圆角半径必须为有限非负值");
    }

    /**
     * Value record of the native-path inputs; shader_4eM_0sE fills a new one per change and never
     * changes one after publishing it.
     */
    public static final class NativeParameters {
        /**
         * Packed Compose Size, compared as a long.
         */
        public long size;
        public float density;
        public float radius;
        public float weight;
        public float inner;
        public float line;
        public float width;

        /**
         * Uses Float.compare, so NaN equals NaN and 0.0f differs from −0.0f, unlike the == test in
         * the cache check.
         */
        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof NativeParameters) {
                NativeParameters rhs = (NativeParameters) other;
                return this.size == rhs.size &&
                        Float.compare(this.density, rhs.density) == 0 &&
                        Float.compare(this.radius, rhs.radius) == 0 &&
                        Float.compare(this.weight, rhs.weight) == 0 &&
                        Float.compare(this.inner, rhs.inner) == 0 &&
                        Float.compare(this.line, rhs.line) == 0 &&
                        Float.compare(this.width, rhs.width) == 0;
            }
            return false;
        }

        /**
         * Folds size, density, radius, weight, inner and line in that order, each step adding
         * the field's hash and multiplying by 31. It starts from
         * Long.hashCode(size) × 31 and adds Float.hashCode(width) last.
         */
        @Override
        public final int hashCode() {
            int result = Long.hashCode(this.size) * 31;
            result = (Float.hashCode(this.density) + result) * 31;
            result = (Float.hashCode(this.radius) + result) * 31;
            result = (Float.hashCode(this.weight) + result) * 31;
            result = (Float.hashCode(this.inner) + result) * 31;
            result = (Float.hashCode(this.line) + result) * 31;
            return Float.hashCode(this.width) + result;
        }

        /**
         * The packed size prints as Size(width, height); the other fields print as plain floats.
         */
        @Override
        public final String toString() {
            return "NativeParameters(size=Size(" + Float.intBitsToFloat((int) (this.size >> 32)) + ", " + Float.intBitsToFloat((int) this.size) + ")" +
                    ", density=" + this.density +
                    ", radius=" + this.radius +
                    ", weight=" + this.weight +
                    ", inner=" + this.inner +
                    ", line=" + this.line +
                    ", width=" + this.width + ")";
        }
    }
}
