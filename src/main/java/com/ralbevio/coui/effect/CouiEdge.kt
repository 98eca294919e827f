/*
 * Renders up to three floating rounded surfaces as one metaball-blended shape: an AGSL shader,
 * generated once per material slot, evaluates signed distances for every ball, smooths the joins
 * between each pair, then adds an inner shadow fade, an edge highlight and coverage. The Kotlin
 * side packs the shader uniforms. ball gives 8 floats per surface, floatingShapeContext gives the
 * 12-float shape context, floatingPair gives the 24-float pair array, and setCouiContourUniforms
 * fills the common, edge and shadow arrays. The polygon helpers project path segments through a
 * light, offset polygons with rounded outer corners, and test winding, convexity and simplicity
 * for shadow meshes. The composable entry points attach the layers and effects through draw
 * modifiers and drive a pointer-following spotlight.
 */
package com.ralbevio.coui.effect

import android.graphics.BlendModeColorFilter
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import com.ralbevio.coui.backdrop.CouiBackdrop
import java.util.PriorityQueue
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

// Triangle list for the rounded-rect mesh.
val RRectIndices = intArrayOf(0, 6, 25, 0, 25, 24, 6, 18, 27, 6, 27, 25, 18, 12, 26, 18, 26, 27, 12, 0, 24, 12, 24, 26, 0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 5, 6, 11, 10, 6, 10, 9, 6, 9, 8, 6, 8, 7, 12, 17, 16, 12, 16, 15, 12, 15, 14, 12, 14, 13, 18, 19, 20, 18, 20, 21, 18, 21, 22, 18, 22, 23, 0, 5, 11, 0, 11, 6, 6, 7, 19, 6, 19, 18, 18, 23, 17, 18, 17, 12, 12, 13, 1, 12, 1, 0, 0, 6, 18, 0, 18, 12)

/**
 * Packs one surface into the 8-float layout read by u_ballNArray. Slots 0 and 1 hold the center,
 * slots 2 and 3 the unscaled half size, slot 4 the corner radius, slot 5 the corner weight, and
 * slots 6 and 7 the inverse scale.
 */
fun ball(
    surface: CouiFloatingSurface,
    pivotY: Float,
    origin: Offset,
): FloatArray {
    val bounds = surface.bounds
    // x is the center relative to origin, and y is mirrored about pivotY. Example: bounds
    // (0,0,100,40), origin (10,20) and pivotY 50 give (40, 20+(50-20)=50). With scale 2, slots 6
    // and 7 become 0.5 and half sizes stay (50,20), so the shader divides positions back into the
    // unscaled frame.
    return floatArrayOf(
        bounds.center.x - origin.x,
        origin.y + (pivotY - bounds.center.y),
        (bounds.right - bounds.left) * 0.5f,
        (bounds.bottom - bounds.top) * 0.5f,
        surface.resolvedCornerRadius,
        surface.cornerWeight,
        1f / surface.scaleX,
        1f / surface.scaleY,
    )
}

/**
 * Builds the full shader source for one material slot. The index decides which ball's data fills
 * rectData and which coverage formula writes sr.mixC, so three shaders compiled with 1, 2 and 3
 * cover the three layers of the same blended shape.
 */
fun couiFloatingShader(materialIndex: Int): String {
    // Any index outside 1..3 throws IllegalArgumentException before any source is built.
    require(materialIndex in 1..3)
    // The tails give ball 1 priority over ball 2 and ball 2 over ball 3. In getRoundedMetaballSDF
    // a ball with any half size below EPS keeps distance 100, so it never wins the minimum and
    // every coverage test reads it as outside.
    val activeMaterial = when (materialIndex) {
        // Material 1 fades its color in over a range measured from its own edge. The range is
        // range12 normally, switches toward range13 or the larger of the two when the pixel lies
        // inside ball 3 and ball 2, and is scaled by BLEND_COLOR_RANGE with a floor of
        // ANTIALIASING plus aa. The result is then multiplied by the blended coverage mixC.
        1 -> "\nfloat inLayer3ForBall1 = 1.0 - smoothstep(aa, range13 + epsAa, sdfIndex3);\nfloat inLayer2ForBall1 = 1.0 - smoothstep(aa, range12 + epsAa, sdfIndex2);\nfloat rangeWhenInLayer3ForBall1 = mix(range13, max(range13, range12), inLayer2ForBall1);\nfloat colorRangeValue1 = mix(range12, rangeWhenInLayer3ForBall1, inLayer3ForBall1);\ncolorRangeValue1 = max(BLEND_COLOR_RANGE * colorRangeValue1, antiAa);\nfloat mixC1 = pow(smoothstep(colorRangeValue1, aa, sdfIndex1), BLEND_COLOR_FADE);\nmixC1 *= mixC;\nsr.mixC = mixC1;\n\n"
        // Material 2 uses range23 for its fade and is zeroed wherever ball 1 covers the pixel:
        // step(aa, sdfIndex1) is 1 only when sdfIndex1 >= aa.
        2 -> "\nfloat colorRangeValue2 = max(BLEND_COLOR_RANGE * range23, antiAa);\nfloat mixC2 = pow(smoothstep(colorRangeValue2, aa, sdfIndex2), BLEND_COLOR_FADE) * step(aa, sdfIndex1);\nmixC2 *= mixC;\nsr.mixC = mixC2;\n\n"
        else -> "\nfloat mixC3 = step(sdfIndex3, aa) * step(aa, sdfIndex2) * step(aa, sdfIndex1);\nmixC3 *= mixC;\nsr.mixC = mixC3;\n\n"
    }
    // The rounded block fills rectData for the active ball. pos is the pixel minus that ball's
    // center, times its inverse scale, the same frame as rp1..rp3, so the shadow and edge passes
    // run in the active ball's unscaled frame.
    val rounded = when (materialIndex) {
        1 -> "\nrectData.invScale = vec2(u_ball1Array[6], u_ball1Array[7]);\nrectData.pos = (coords.xy - vec2(u_ball1Array[0], u_ball1Array[1])) * rectData.invScale;\nrectData.halfSize =  vec2(u_ball1Array[2], u_ball1Array[3]);\nrectData.coner =  u_ball1Array[4];\nrectData.weight = u_ball1Array[5];\n\n"
        2 -> "\nrectData.invScale = vec2(u_ball2Array[6], u_ball2Array[7]);\nrectData.pos = (coords.xy - vec2(u_ball2Array[0], u_ball2Array[1])) * rectData.invScale;\nrectData.halfSize =  vec2(u_ball2Array[2], u_ball2Array[3]);\nrectData.coner =  u_ball2Array[4];\nrectData.weight = u_ball2Array[5];\n\n"
        else -> "\nrectData.invScale = vec2(u_ball3Array[6], u_ball3Array[7]);\nrectData.pos = (coords.xy - vec2(u_ball3Array[0], u_ball3Array[1])) * rectData.invScale;\nrectData.halfSize =  vec2(u_ball3Array[2], u_ball3Array[3]);\nrectData.coner =  u_ball3Array[4];\nrectData.weight = u_ball3Array[5];\n\n"
    }
    // The source is assembled in a fixed order: version, the MATERIAL_INDEX constant, blend
    // helpers, uniforms, the distance library, blendPair, the shadow and edge passes,
    // getRoundedMetaballSDF, then the material tail and rounded block chosen above. main flips y
    // against u_commonArray[10] and returns transparent where coverage is below EPS. Otherwise it
    // samples u_originShader clamped to [2, u_size], unpremultiplies, tints by u_color, applies
    // shadow then edge, optionally shifts luminosity toward u_themeTint, multiplies by coverage
    // and source alpha, clamps rgb to alpha and scales by u_alpha.
    return "#version 300\nconst int MATERIAL_INDEX = $materialIndex;\n" +
        """
    float lum(float3 color) {
        return dot(color, float3(0.3, 0.59, 0.11));
    }

    float3 luminosity(float3 source, float3 destination) {
        float destinationLum = lum(destination);
        float sourceLum = lum(source);
        float3 color = destination + (sourceLum - destinationLum);
        float minColor = min(min(color.x, color.y), color.z);
        float maxColor = max(max(color.x, color.y), color.z);
        if (minColor < 0.0) {
            return sourceLum + ((color - sourceLum) * sourceLum) / (sourceLum - minColor);
        } else if (maxColor > 1.0) {
            return sourceLum + ((color - sourceLum) * (1.0 - sourceLum)) / (maxColor - sourceLum);
        }
        return color;
    }

    float overlay(float source, float destination) {
        return destination < 0.5
            ? 2.0 * source * destination
            : 1.0 - 2.0 * (1.0 - source) * (1.0 - destination);
    }

    float3 overlay(float3 source, float3 destination) {
        return float3(
            overlay(source.x, destination.x),
            overlay(source.y, destination.y),
            overlay(source.z, destination.z)
        );
    }

    half4 couiMaterial(half4 inColor, float4 mixColor, float4 blendColor) {
        float3 luminosityColor = luminosity(mixColor.rgb, inColor.rgb);
        inColor.rgb = mix(inColor.rgb, luminosityColor, mixColor.a);
        float3 overlayColor = overlay(blendColor.rgb, inColor.rgb);
        inColor.rgb = mix(inColor.rgb, overlayColor, blendColor.a);
        return inColor;
    }

""" +
        "uniform shader u_originShader;\nuniform float2 u_size;\nuniform float u_alpha;\nuniform float uUseMenuLightEdge;\nuniform float u_commonArray[12];\nlayout(color) uniform half4 u_color;\nlayout(color) uniform half4 u_themeTint;\n\n" +
        "uniform float u_ball1Array[8];\nuniform float u_ball2Array[8];\nuniform float u_ball3Array[8];\n" +
        "uniform float u_ball1ShapeCtxArray[12];\nuniform float u_ball2ShapeCtxArray[12];\nuniform float u_ball3ShapeCtxArray[12];\n" +
        "uniform float u_preCmpArray12[24];\nuniform float u_preCmpArray13[24];\nuniform float u_preCmpArray23[24];\n\n" +
        "uniform float u_shadowArray[28];\nuniform float u_shadowShapeCtxArray[24];\nuniform float u_edgeArray[28];\n" +
        """
struct CommonDataRect{
vec2 halfResolution;
vec2 pos;
vec2 halfSize;
vec2 invScale;
float coner;
float weight;
}
;
struct ShapeResult {
float sdf;
 float mixC;
}
;
struct RectCorner {
float2 center;
float2 halfSize;
float coner;
float weight;
}
;
const float EPS = 1e-6;
const float PI = 3.1415926;
const float ANTIALIASING = 2.0;
const float BLEND_EDGE_FADE_RANGE_X = 0.0;
const float BLEND_EDGE_FADE_RANGE_Y = 5.0;
const float BLEND_SHAPE_CHANGE = 5.0;
const float BLEND_EDGE_FADE = 50.0;
const float BLEND_STRENGTH_SMOOTH = 26.0;
const float BLEND_STRENGTH = 25.0;
const float BLEND_COLOR_SPEED_PIXEL = 20.0;
const float BLEND_COLOR_RANGE = 50.0;
const float BLEND_COLOR_FADE = 0.883;
const float BLEND_PROCESS_CONTROL = 0.3;
const float BLEND_ARC_END = 0.85;
const float BLEND_ARC_START = 1.0;
const float BLEND_ARC_RANGE = 12.5;
float RBox(float2 p,float2 b,float r){
float2 q=abs(p)-b+r;
return min(max(q.x,q.y),0.)+length(max(q,0.))-r;
}
struct ShapeCtx{
float2 halfSize;
float weight;
float r;
bool isVert;
float2 hs;
float a;
float kMaxEff;
float xBandEff;
float yBandEff;
float transitionPixels;
}
;
const float DEFAULT_TRANSITION_PIXELS = 4.0;
const float kAbs = 1.0;
const float rRef = 80.0;
const float kMax = 26.6;
const float junctionXBand = 70.0;
const float junctionYBand = 60.0;
const float junctionPower = 1.0;
float smoothAbs(float x, float k) {
return sqrt(x * x + k * k);
}
float smoothMaxSqrt(float a, float b, float k) {
float d = a - b;
return 0.5 * (a + b + sqrt(d * d + k * k));
}
ShapeCtx shapeCtxFromValues(float2 halfSize, float weight, float r, float isVert,float2 hs, float a, float kMaxEff,float xBandEff, float yBandEff, float transitionPixels) {
ShapeCtx ctx;
ctx.halfSize = halfSize;
ctx.weight = weight;
ctx.r = r;
ctx.isVert = isVert > 0.5;
ctx.hs = hs;
ctx.a = a;
ctx.kMaxEff = kMaxEff;
ctx.xBandEff = xBandEff;
ctx.yBandEff = yBandEff;
ctx.transitionPixels = transitionPixels;
return ctx;
}
ShapeCtx shapeCtxFromArray(float data[12]) {
return shapeCtxFromValues(float2(data[0], data[1]), data[2], data[3], data[4],float2(data[5], data[6]), data[7], data[8],data[9], data[10], data[11]);
}
ShapeCtx shadowShapeCtxFromArray(float data[24], int offset) {
// 调用只使用两组固定槽位; 常量下标同时支持不含 ES3 特性的表面 Shader。
if (offset == 0) {
return shapeCtxFromValues(float2(data[0], data[1]), data[2], data[3], data[4], float2(data[5], data[6]), data[7], data[8], data[9], data[10], data[11]);
}
return shapeCtxFromValues(float2(data[12], data[13]), data[14], data[15], data[16], float2(data[17], data[18]), data[19], data[20], data[21], data[22], data[23]);
}
float sdCapsule(float2 pLocal, ShapeCtx ctx, inout float zoneCap) {
float2 pl = ctx.isVert ? pLocal.yx : pLocal;
float2 q = float2(smoothAbs(pl.x, kAbs), smoothAbs(pl.y, kAbs));
float r = ctx.hs.y;
zoneCap = abs(pl.x) - ctx.a;
float s = q.x - ctx.a;
float xHard = max(s, 0.0);
float xSoft = (ctx.kMaxEff > 0.0) ? smoothMaxSqrt(s, 0.0, ctx.kMaxEff) : xHard;
float wx = 1.0 - smoothstep(0.0, max(ctx.xBandEff, 1e-3), abs(s));
float wy = smoothstep(r - max(ctx.yBandEff, 1e-3), r, q.y);
float w = clamp(wx * wy, 0.0, 1.0);
float x = mix(xHard, xSoft, w);
return length(float2(x, q.y)) - r;
}
float powFast(float x, float n) {
x = max(x, 1e-8);
return exp2(log2(x) * n);
}
float lpNorm(float2 v, float n) {
v = abs(v);
if (n < 2.0 + EPS) {
return length(v);
}
float m = max(v.x, v.y);
if (m < 1e-8) return 0.0;
float2 u = v / m;
float s = powFast(u.x, n) + powFast(u.y, n);
return m * exp2(log2(max(s, EPS)) / n);
}
float sdRoundRect(float2 p, float2 halfSize, float r, float n, inout float2 q) {
q = abs(p) - halfSize + float2(r);
float dCorner = lpNorm(max(q, 0.0), n);
if (q.x > 0.0 && q.y > 0.0) return dCorner - r;
else return max(q.x, q.y) - r;
}
float smoothSdfD(float2 p, ShapeCtx ctx, inout float aaFactor){
float rectSdf = 0.0;
float cornerZone = 0.0;
float2 qRect = float2(0.0, 0.0);
float transitionPixels = DEFAULT_TRANSITION_PIXELS;
if (ctx.weight  < 2.0) {
transitionPixels = ctx.transitionPixels;
float zoneCap = 0.0;
if(ctx.weight  > 1.005){
float t = smoothstep(2.0, 1.0, ctx.weight);
float dG2 = sdRoundRect( p, ctx.halfSize, ctx.r, 2.0, qRect);
float zoneG2 = min(qRect.x, qRect.y);
float dCapsule = sdCapsule( p, ctx, zoneCap);
rectSdf = mix(dG2, dCapsule, t);
cornerZone = mix(zoneG2, zoneCap, t);
}
 else {
rectSdf = sdCapsule( p, ctx, zoneCap);
cornerZone = zoneCap;
}
}
 else {
rectSdf = sdRoundRect( p, ctx.halfSize, ctx.r, ctx.weight, qRect);
cornerZone = min(qRect.x, qRect.y);
}
aaFactor = smoothstep(-transitionPixels - 2.0, -transitionPixels * 0.2, cornerZone);
return rectSdf;
}

float gain(float x, float k) {
float a = 0.5*pow(2.0*((x<0.5)?x:1.0-x), k);
return (x<0.5)?a:1.0-a;
}
void blendPair(float2 p,float2 point1, float2 point2,RectCorner rc1, RectCorner rc2,ShapeCtx shapeCtx1, ShapeCtx shapeCtx2,inout float raw1, inout float raw2,inout float sdf1, inout float sdf2,float2 invScale1, float2 invScale2,inout float minDist,float pre[24],inout float colorRangeC,inout float aaFactor){
if(!all(greaterThanEqual(float4(rc1.halfSize, rc2.halfSize), float4(EPS))) || pre[21] < 0.5)return;
float preShapeChange = pre[20];
float2 pt1 = point1, pt2 = point2;
float distance1 = raw1, distance2 = raw2;
if(preShapeChange > EPS){
float2 prePoint = float2(pre[0], pre[1]);
float2 preDir = float2(pre[2], pre[3]);
float preParaShapeY1 = pre[9], preParaShapeX1 = pre[10], preParaShapeStrength1 = pre[11];
float preParaShapeY2 = pre[12], preParaShapeX2 = pre[13], preParaShapeStrength2 = pre[14];
float preArc = pre[15];
float2 pointDir = p - prePoint;
float distanceDirY = abs(dot(pointDir, preDir));
float distanceDirX = abs(dot(pointDir, float2(preDir.y, -preDir.x)));
float rangeDistance1 = smoothstep(preParaShapeY1, 0.0, distanceDirY) * gain(smoothstep(preParaShapeX1, 0.0, distanceDirX), preArc);
float smoothStrength1 = preParaShapeStrength1 * rangeDistance1;
if(smoothStrength1 > EPS){
pt1 += -preDir * smoothStrength1 * invScale1;
aaFactor = max(aaFactor, rangeDistance1);
float aaFactor1 = 0.0;
distance1 = smoothSdfD(pt1, shapeCtx1, aaFactor1);
aaFactor = max(aaFactor1,aaFactor);
}
float rangeDistance2 = smoothstep(preParaShapeY2, 0.0, distanceDirY) * gain(smoothstep(preParaShapeX2, 0.0, distanceDirX), preArc);
float smoothStrength2 = preParaShapeStrength2 * rangeDistance2;
if(smoothStrength2 > EPS){
pt2 += preDir * smoothStrength2 * invScale2;
aaFactor = max(aaFactor, rangeDistance2);
float aaFactor2 = 0.0;
distance2 = smoothSdfD(pt2, shapeCtx2, aaFactor2);
aaFactor = max(aaFactor2,aaFactor);
}
}
float2 preRectCenter = float2(pre[4], pre[5]);
float2 preRectHalfSize = float2(pre[6], pre[7]);
float preMinCorner = pre[8];
float preParaEdge12 = pre[16], preParaBlendStrength12 = pre[17];
float preDiffBetween = pre[18];
colorRangeC = pre[19];
float shapeDistance = RBox(p - preRectCenter, preRectHalfSize, preMinCorner);
float mask = BLEND_EDGE_FADE > EPS ? (1.0 - smoothstep(BLEND_EDGE_FADE, 0.0, abs(shapeDistance)) * preParaEdge12) : 1.0;
float finalBlendStrength = BLEND_STRENGTH_SMOOTH > EPS ?  preParaBlendStrength12 : (BLEND_STRENGTH * step(0.0, preDiffBetween));
finalBlendStrength = finalBlendStrength * mask;
float blendedDistance;
if(finalBlendStrength > EPS){
float h = clamp(0.5 + 0.5 * (distance1 - distance2) / finalBlendStrength, 0.0, 1.0);
blendedDistance = mix(distance1, distance2, h) - finalBlendStrength * h * (1.0 - h);
aaFactor = max(max(aaFactor,  h * (1.0 - h) * 4.0), 1.0);
float s1 = smoothstep(0.0, finalBlendStrength, distance2 - distance1 - finalBlendStrength);
float sdfBehindHalf = blendedDistance*(1.0 - s1)+distance2*s1;
sdf2 =  min(sdf2, sdfBehindHalf);
}
else{
blendedDistance = min(distance1, distance2);
sdf2 = min(sdf2, distance2);
}
sdf1 = min(sdf1, distance1);
minDist = min(minDist, blendedDistance);
}
""" +
        """
        float colorDodge(float s, float d) {
            return d / (1.0 - s + 0.00000001);
        }

        float3 colorDodge(float3 s, float3 d) {
            return float3(colorDodge(s.x, d.x), colorDodge(s.y, d.y), colorDodge(s.z, d.z));
        }

        // Shade Light 的面板混色在前, 普通有描边卡片混色在后; 参数来自 PJZ110 SystemUI。
        half4 lightEdgeReferenceColor(half4 color) {
            color = couiMaterial(color,
                float4(0.0, 0.0, 0.0, 146.0 / 255.0),
                float4(float3(153.0 / 255.0), 102.0 / 255.0));
            color.rgb = mix(color.rgb, luminosity(float3(64.0 / 255.0), color.rgb), 25.0 / 255.0);
            color.rgb = mix(color.rgb, colorDodge(float3(115.0 / 255.0), color.rgb), 77.0 / 255.0);
            return color;
        }

        half4 couiEdgeColor(half4 rawColor, float3 lineColor, bool limitHighlights) {
            float gray = clamp(dot(float3(0.2126, 0.7152, 0.0722), rawColor.rgb)*1.2,0.0,1.0);
            float edgeImprove = (1.0 - gray);
            edgeImprove *= edgeImprove;
            edgeImprove *= edgeImprove;
            edgeImprove *= 0.1;
            half4 color = clamp(rawColor + half4(float3(edgeImprove), 0.0), 0.0, 1.0);
            color.rgb = mix(2.0 * color.rgb * lineColor, 1.0 - 2.0 * (1.0 - color.rgb) * (1.0 - lineColor), step(lineColor, float3(0.5)));
            // 等比例收回过亮描边，避免逐通道截断后变成白边。
            if (limitHighlights) {
                float peak = max(max(color.r, color.g), color.b);
                color.rgb /= max(1.0, peak);
            }
            return color;
        }

""" +
        "float random(float2 st){\nreturn fract(sin(dot(st.yx,float2(79.1214,78.233)))*43760.5453);\n}\n" +
        "float softLight(float A,float B){\nfloat l=B-(1.-2.*A)*B*(1.-B);\nfloat h=B+(2.*A-1.)*(sqrt(B)-B);\nreturn mix(l,h,step(.5,A));\n}\n" +
        "float getShadowAlpha(float fadeLine, float fadeSdf, float d, float para1, float para2){\n" +
        "float alpha = smoothstep(fadeLine,0.0,fadeSdf)*smoothstep(fadeLine, 0.0, d);\n" +
        "if(para2>EPS){\nalpha = pow(alpha, para1)*para2+(1.0-para2)*alpha;\n}\nreturn alpha;\n}\n" +
        "half4 blendShadowColor(float2 coords, CommonDataRect rectData, half4 color, float d, bool useMenuLightEdge){\n" +
        "float3 uFadeAlpha = float3(u_shadowArray[3], u_shadowArray[4], u_shadowArray[5]);\n" +
        "float fadeAlpha = 0.0;\nvec3 fadeAlphaVec3 = uFadeAlpha;\n" +
        "float gray = clamp((dot(vec3(0.2126, 0.7152, 0.0722), color.rgb) - 0.6) * 1.6, 0.0, 1.0);\n" +
        "fadeAlphaVec3 =  fadeAlphaVec3*(1.0 - gray)*(1.0-gray);\n" +
        "if(all(lessThanEqual(fadeAlphaVec3, vec3(EPS)))){\nreturn color;\n}\n" +
        "if(any(greaterThan(fadeAlphaVec3.xy, float2(EPS)))){\n" +
        "float uFadeIn = u_shadowArray[6];\n" +
        "float2 uFadeOffset = float2(u_shadowArray[7], u_shadowArray[8]);\n" +
        "float uFadeInPara1 =  u_shadowArray[11];\n" +
        "float uFadeInPara2 =  u_shadowArray[12];\n" +
        "float2 posNew = (rectData.pos-uFadeOffset);\n" +
        "float fadeLine = uFadeIn*-1.0;\n" +
        "float fadeSdf = fadeLine;\n" +
        "float2 halfSizeFade = float2(u_shadowArray[16], u_shadowArray[17]);\n" +
        "float fadeConerX = u_shadowArray[18];\n" +
        "if(rectData.weight<2.0 || any(greaterThan(abs(posNew), float2(u_shadowArray[24], u_shadowArray[25])))){\n" +
        "float aaFactor = 0.0;\nfadeSdf = smoothSdfD(posNew, shadowShapeCtxFromArray(u_shadowShapeCtxArray, 0), aaFactor);\n" +
        "float alpha = getShadowAlpha(fadeLine, fadeSdf, d, uFadeInPara1, uFadeInPara2);\n" +
        "alpha = alpha*(fadeAlphaVec3.x-fadeAlphaVec3.y) + fadeAlphaVec3.y ;\n  fadeAlpha = alpha;\n}\n" +
        "else{\n" +
        "fadeAlpha = fadeAlphaVec3.y;\n}\n}\n" +
        "if(fadeAlphaVec3.z>EPS){\n" +
        "float uFadeOut = u_shadowArray[13];\n" +
        "float uFadeOutPara1 =  u_shadowArray[14];\n" +
        "float uFadeOutPara2 = u_shadowArray[15];\n" +
        "float fadeConerY = u_shadowArray[20];\n" +
        "float fadeLine =  uFadeOut *-1.0;\n" +
        "float fadeSdf = fadeLine;\n" +
        "if(rectData.weight<2.0 || any(greaterThan(abs(rectData.pos), float2(u_shadowArray[26], u_shadowArray[27])))){\n" +
        "if(u_shadowArray[22] > 0.5){\n" +
        "fadeSdf = d;\n}\n" +
        "else{\n" +
        "float aaFactor = 0.0;\nfadeSdf = smoothSdfD(rectData.pos, shadowShapeCtxFromArray(u_shadowShapeCtxArray, 12), aaFactor);\n}\n" +
        "float alpha = getShadowAlpha(fadeLine, fadeSdf, d, uFadeOutPara1, uFadeOutPara2);\n" +
        "alpha *= fadeAlphaVec3.z ;\nfadeAlpha = mix(fadeAlpha, 1.0,alpha);\n}\n}\n" +
        "if(fadeAlpha > EPS){\n" +
        "float2 uvPos=coords.xy*0.000925;\n" +
        "float n=clamp((random(uvPos)-.5)*0.008+.5,0.,1.);\n" +
        "fadeAlpha=clamp(softLight(n,fadeAlpha),0.0,1.0);\n}\n" +
        "float3 uFadeColor = float3(u_shadowArray[0], u_shadowArray[1], u_shadowArray[2]);\n" +
        "half4 fadeColor = half4(uFadeColor, fadeAlpha);\n" +
        "// 菜单式内晕按覆盖率混色，避免直接叠亮后截断高光。\n" +
        "if (!useMenuLightEdge) fadeColor.rgb += color.rgb;\n" +
        "return half4(clamp(mix(color.rgb, fadeColor.rgb, fadeColor.a), 0.0,1.0),1.0);\n}\n" +
        "float getDis(float2 pos,float2 halfsize){\nfloat2 rect=abs(pos-halfsize);\nreturn rect.x+rect.y;\n}\n" +
        "half4 blendEdge(CommonDataRect rectData, half4 color, half4 rawColor, float d, bool useMenuLightEdge){\n" +
        "float2 uRectLineAlpha = float2(u_edgeArray[7], u_edgeArray[8]);\n" +
        "if(all(lessThanEqual(uRectLineAlpha, float2(EPS)))){\nreturn color;\n}\n" +
        "float2 uRectLineNear = float2(u_edgeArray[3], u_edgeArray[4]);\n" +
        "float2 uRectLineFar = float2(u_edgeArray[5], u_edgeArray[6]);\n" +
        "if(d<-u_edgeArray[27]){\nreturn color;\n}\n" +
        "float3 uRectLineColor = float3(u_edgeArray[0], u_edgeArray[1], u_edgeArray[2]);\n" +
        "float uRectLinePara1 = u_edgeArray[14];\nfloat uRectLinePara2 = u_edgeArray[15];\n" +
        "float distanceAll = u_edgeArray[16];\n" +
        "float2 halfSize = rectData.halfSize;\n" +
        "float2 dirPos= normalize(rectData.pos);\n" +
        "float2 dirAbsPos = abs(dirPos);\n" +
        "float2 posN = min(float2(dirAbsPos.xy*halfSize.yx/max(float2(.001),dirAbsPos.yx)),halfSize)*sign(dirPos);\n" +
        "float2 halfSizeSymbol = float2(u_edgeArray[24], u_edgeArray[25]);\n" +
        "float flag = u_edgeArray[19]*dot(halfSizeSymbol,posN);\n" +
        "float disPoint = u_edgeArray[18];\n" +
        "float disPos = getDis(posN,halfSize);\n" +
        "float distanceNear = mix(disPoint+disPos,abs(disPoint-disPos),step(0.,flag));\n" +
        "distanceNear=min(u_edgeArray[26]-distanceNear,distanceNear);\n" +
        "float lineNearAlpha = uRectLineAlpha.x*smoothstep(u_edgeArray[20], u_edgeArray[21], distanceNear);\n" +
        "float lineFarAlpha = uRectLineAlpha.y*smoothstep(u_edgeArray[22], u_edgeArray[23], distanceAll-distanceNear);\n" +
        "float lineNearSdf=smoothstep(-uRectLineNear.y,-uRectLineNear.x,d);\n" +
        "float lineFarSdf=smoothstep(-uRectLineFar.y,-uRectLineFar.x,d);\n" +
        "if(uRectLinePara2 > EPS){\n" +
        "lineNearSdf = pow(lineNearSdf, uRectLinePara1)*uRectLinePara2+(1.0-uRectLinePara2)*lineNearSdf;\n" +
        "lineFarSdf = pow(lineFarSdf, uRectLinePara1)*uRectLinePara2+(1.0-uRectLinePara2)*lineFarSdf;\n}\n" +
        "lineNearAlpha*=lineNearSdf;\n" +
        "lineFarAlpha*=lineFarSdf;\n" +
        "float lineAlpha = clamp(lineNearAlpha+lineFarAlpha,0.,1.);\n" +
        "if (useMenuLightEdge) rawColor = lightEdgeReferenceColor(rawColor);\n" +
        "return mix(color, couiEdgeColor(rawColor, uRectLineColor, useMenuLightEdge), lineAlpha);\n}\n" +
        """

ShapeResult getRoundedMetaballSDF(float2 p, CommonDataRect rectData, inout float aaFactor) {
RectCorner rc1 = RectCorner(float2(u_ball1Array[0], u_ball1Array[1]), float2(u_ball1Array[2], u_ball1Array[3]), u_ball1Array[4], u_ball1Array[5]);
RectCorner rc2 = RectCorner(float2(u_ball2Array[0], u_ball2Array[1]), float2(u_ball2Array[2], u_ball2Array[3]), u_ball2Array[4], u_ball2Array[5]);
RectCorner rc3 = RectCorner(float2(u_ball3Array[0], u_ball3Array[1]), float2(u_ball3Array[2], u_ball3Array[3]), u_ball3Array[4], u_ball3Array[5]);
float2 ball1InvScale = float2(u_ball1Array[6], u_ball1Array[7]);
float2 ball2InvScale = float2(u_ball2Array[6], u_ball2Array[7]);
float2 ball3InvScale = float2(u_ball3Array[6], u_ball3Array[7]);
float2 rp1 = (p - rc1.center) * ball1InvScale, rp2 = (p - rc2.center) * ball2InvScale, rp3 = (p - rc3.center) * ball3InvScale;
ShapeCtx shapeCtx1 = shapeCtxFromArray(u_ball1ShapeCtxArray);
ShapeCtx shapeCtx2 = shapeCtxFromArray(u_ball2ShapeCtxArray);
ShapeCtx shapeCtx3 = shapeCtxFromArray(u_ball3ShapeCtxArray);
float sdfIndex1 = 100.0, sdfIndex2 = 100.0, sdfIndex3 = 100.0;
float rawSdf1 = 100.0, rawSdf2 = 100.0, rawSdf3 = 100.0;
float minDistance = 100.0;
float range12 = 0.0, range13 = 0.0, range23 = 0.0;
const float2 eps2 = float2(EPS);
if(all(greaterThanEqual(rc1.halfSize, eps2))){
float aaFactor1 = 0.0;
sdfIndex1 = smoothSdfD(rp1, shapeCtx1, aaFactor1);
if(MATERIAL_INDEX == 1) aaFactor = aaFactor1;
rawSdf1 = sdfIndex1;
minDistance = min(sdfIndex1, minDistance);
}
if(all(greaterThanEqual(rc2.halfSize, eps2))){
float aaFactor2 = 0.0;
sdfIndex2 = smoothSdfD(rp2, shapeCtx2, aaFactor2);
if(MATERIAL_INDEX == 2) aaFactor = aaFactor2;
rawSdf2 = sdfIndex2;
minDistance = min(sdfIndex2, minDistance);
}
if(all(greaterThanEqual(rc3.halfSize, eps2))){
float aaFactor3 = 0.0;
sdfIndex3 = smoothSdfD(rp3, shapeCtx3, aaFactor3);
if(MATERIAL_INDEX == 3) aaFactor = aaFactor3;
rawSdf3 = sdfIndex3;
minDistance = min(sdfIndex3, minDistance);
}
blendPair(p, rp1, rp2, rc1, rc2, shapeCtx1, shapeCtx2, rawSdf1, rawSdf2, sdfIndex1, sdfIndex2, ball1InvScale, ball2InvScale, minDistance, u_preCmpArray12, range12, aaFactor);
blendPair(p, rp1, rp3, rc1, rc3, shapeCtx1, shapeCtx3, rawSdf1, rawSdf3, sdfIndex1, sdfIndex3, ball1InvScale, ball3InvScale, minDistance, u_preCmpArray13, range13, aaFactor);
blendPair(p, rp2, rp3, rc2, rc3, shapeCtx2, shapeCtx3, rawSdf2, rawSdf3, sdfIndex2, sdfIndex3, ball2InvScale, ball3InvScale, minDistance, u_preCmpArray23, range23, aaFactor);
float mixC;
ShapeResult sr;
float aa = max(EPS, mix(EPS, fwidth(minDistance), aaFactor));
mixC = smoothstep(aa, -aa, minDistance);
float antiAa = ANTIALIASING+aa;
float epsAa = aa+EPS;
sr.sdf = minDistance;

""" +
        activeMaterial +
        "return sr;}\nCommonDataRect getCommonDataRect(float2 coords) {\n" +
        "CommonDataRect rectData;\nrectData.halfResolution = vec2(u_commonArray[0], u_commonArray[1]);\n\n" +
        rounded +
        "return rectData;}\nhalf4 main(float2 position) {\n" +
        "float2 coords = float2(position.x, u_commonArray[10]-position.y);\n" +
        "CommonDataRect rectData = getCommonDataRect(coords);\n" +
        "float aaFactor = 1.0;\n" +
        "ShapeResult shapeResult = getRoundedMetaballSDF(coords, rectData, aaFactor);\n" +
        "float shape = shapeResult.mixC;\n" +
        "float sdf = shapeResult.sdf;\n\n" +
        "if(shape < EPS){\nreturn half4(0.0);\n}\n" +
        "half4 originCol = u_originShader.eval(min(max(position, float2(2.0)), u_size));\n" +
        "half4 outputCol = clamp(vec4(originCol.rgb/max(originCol.a, EPS), 1.0), 0.0, 1.0);\n" +
        "half4 rawCol = outputCol;\noutputCol = mix(outputCol, half4(u_color.rgb, 1.0), u_color.a);\n" +
        "bool useMenuLightEdge = uUseMenuLightEdge > 0.5;\n" +
        "outputCol = blendShadowColor(coords, rectData, outputCol, sdf, useMenuLightEdge);\n" +
        "outputCol = blendEdge(rectData, outputCol, rawCol, sdf, useMenuLightEdge);\n" +
        "outputCol = clamp(outputCol, 0.0, 1.0);\n" +
        "// 只染材质与背景光效, 在覆盖率之前处理, 不填充透明区域或影响前景。\n" +
        "if(u_themeTint.a > 0.0){\n" +
        "outputCol.rgb = mix(outputCol.rgb, luminosity(outputCol.rgb, u_themeTint.rgb), u_themeTint.a);\n}\n" +
        "outputCol *= shape*originCol.a;\n" +
        "outputCol.rgb = clamp(outputCol.rgb, vec3(0.0), vec3(outputCol.a));\n" +
        "return outputCol * u_alpha;\n}\n\n"
}

/**
 * Returns a modifier chain whose first link forces offscreen compositing. Blend modes used by the
 * following GradientBackdropElement therefore combine only with content inside that offscreen
 * buffer, not with whatever lies behind the node.
 */
@Composable
fun drawCouiGradientBackdrop(
    backdrop: CouiBackdrop,
    fadeHeightPx: Float,
    referenceBlurRadiusPx: Float,
    gradientSpeed: Float?,
): Modifier {
    // Rejects a gradient speed of zero, a negative value, NaN or infinity with
    // IllegalArgumentException; null is allowed.
    require(gradientSpeed == null || (gradientSpeed.isFinite() && gradientSpeed > 0f))
    return Modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.then(
        GradientBackdropElement(
            backdrop = backdrop,
            fadeHeightPx = fadeHeightPx,
            referenceBlurRadiusPx = referenceBlurRadiusPx,
            gradientSpeed = gradientSpeed,
        )
    )
}

/**
 * Two points count as the same when their squared distance is under 1/256, meaning closer than
 * 1/16 px. Example: a delta of (0.05, 0.03) gives 0.0034, which is below 0.0039, so the points are
 * duplicates.
 */
fun duplicate(first: ShadowPoint, second: ShadowPoint): Boolean {
    val delta = first - second
    return delta.dot(delta) < 1f / 256f
}

/**
 * Appends one vertex of five floats (x, y, u, v, w) at cursor and leaves cursor five slots further
 * on. The caller must size vertices for every vertex it writes, since writing past the end throws
 * ArrayIndexOutOfBoundsException.
 */
fun fastShadowMeshVertex(
    vertices: FloatArray,
    cursor: Ref.IntRef,
    x: Float,
    y: Float,
    u: Float,
    v: Float,
    w: Float,
) {
    vertices[cursor.element++] = x
    vertices[cursor.element++] = y
    vertices[cursor.element++] = u
    vertices[cursor.element++] = v
    vertices[cursor.element++] = w
}

// Precomputed blend parameters for a pair of balls, laid out as the shader's u_preCmpArray.
fun floatingPair(shapeChange: Float, first: FloatArray, second: FloatArray): FloatArray {
    // Slot meaning as read by blendPair: 0 and 1 are the pull point, 2 the pull direction sign on
    // x (slot 3 stays 0), 4 to 7 the union rectangle's center and half size, and 8 the smaller
    // corner. Slots 9 to 11 and their copy in 12 to 14 hold the pull's along-range, across-range
    // and strength; 15 holds the gain exponent, 16 the edge fade, 17 the blend strength, 18 diff,
    // 19 the color range, 20 stretch, and 21 the enable flag. Every early return leaves slot 21 at
    // zero, so the shader skips the pair.
    val pair = FloatArray(24)
    val firstHalfWidth = first[2]
    // A ball narrower or shorter than 1 px on either axis disables blending for the pair.
    if (firstHalfWidth < 1f) return pair
    val firstHalfHeight = first[3]
    if (firstHalfHeight < 1f) return pair
    val secondHalfWidth = second[2]
    if (secondHalfWidth < 1f) return pair
    val secondHalfHeight = second[3]
    if (secondHalfHeight < 1f) return pair
    // Dividing by the inverse scale turns each stored half size back into its on-screen extent, so
    // the tests below work in screen pixels.
    val firstExtentX = firstHalfWidth / first[6]
    val firstExtentY = firstHalfHeight / first[7]
    val secondExtentX = secondHalfWidth / second[6]
    val secondExtentY = secondHalfHeight / second[7]
    val left = min(first[0] - firstExtentX, second[0] - secondExtentX)
    val right = max(first[0] + firstExtentX, second[0] + secondExtentX)
    val top = min(first[1] - firstExtentY, second[1] - secondExtentY)
    val bottom = max(first[1] + firstExtentY, second[1] + secondExtentY)
    val unionHalfWidth = (right - left) * 0.5f
    val unionHalfHeight = (bottom - top) * 0.5f
    // overlap is the summed widths minus the union width, positive when the balls overlap
    // horizontally and negative when a gap separates them. Example: centers 0 and 80 with extents
    // 50 and 40 give a union half width of 85, so overlap = (90 - 85) * 2 = 10.
    val overlap = (firstExtentX + secondExtentX - unionHalfWidth) * 2f
    // The corner sum has a floor of 20, which keeps the smoothStep windows below at least 20 px
    // (or 10 px when halved) wide even for square corners.
    val cornerSum = max(20f, first[4] + second[4])
    val cornerMax = max(first[4], second[4])
    val overlapFactor = smoothStep(cornerMax - cornerSum, cornerMax, overlap)
    val halfCornerSum = cornerSum * 0.5f
    // widthFactor is 1 when the union is no wider than the wider ball, meaning one ball spans the
    // other horizontally. It falls to 0 once the union sticks out by half the corner sum.
    val widthFactor = 1f - smoothStep(0f, halfCornerSum, unionHalfWidth - max(firstExtentX, secondExtentX))
    val heightDifference = abs(firstExtentY - secondExtentY)
    val heightFactor = smoothStep(0f, halfCornerSum, heightDifference)
    // The gap subtracts twice the larger scale factor (2 divided by the smaller inverse scale)
    // from the overlap, so balls that merely touch still count as separated by about 2 px.
    val gap = overlap - 2f / min(first[6], second[6])
    val separation = max(-gap, 0f)
    val reach = shapeChange * 2f
    // The falling smoothStep gives full proximity while the separation is within reach and none
    // beyond reach + 5. Example: shapeChange 5 gives reach 10, and a separation of 12 gives t =
    // 0.6 and proximity 0.648.
    val proximity = smoothStep(reach + 5f, reach, separation)
    // Pairs farther apart than reach + 5 px return the disabled array.
    if (proximity <= 0f) return pair
    // stretch grows as the gap shrinks from the narrower ball's width down to -reach, scaled by
    // proximity. It is the fraction of shapeChange applied as pull.
    val stretch = smoothStep(min(firstExtentX, secondExtentX), -reach, gap) * proximity
    val diff = reach * stretch + gap
    val minExtentY = min(firstExtentY, secondExtentY)
    val minExtentX = min(firstExtentX, secondExtentX)
    // Each ball's x interval is shrunk by the amount it is wider than the narrower ball. The
    // overlap test therefore asks whether a box of the narrower width could sit inside both balls
    // at once, while y uses the full extents.
    val firstInset = firstExtentX - minExtentX
    val firstLeft = first[0] - firstInset
    val firstRight = first[0] + firstInset
    val secondInset = secondExtentX - minExtentX
    val secondLeft = second[0] - secondInset
    val secondRight = second[0] + secondInset
    val overlapping = secondLeft <= firstRight && firstLeft <= secondRight &&
        second[1] - secondExtentY <= first[1] + firstExtentY && first[1] - firstExtentY <= second[1] + secondExtentY
    // For overlapping cores, slot 2 is set to 1 and the pull point stays at (0,0).
    if (overlapping) {
        pair[2] = 1f
    } else {
        // Otherwise the pull point is the midpoint of the gap or overlap between the shrunken x
        // intervals and the full y extents.
        pair[0] = (max(firstLeft, secondLeft) + min(firstRight, secondRight)) * 0.5f
        pair[1] = (max(first[1] - firstExtentY, second[1] - secondExtentY) +
            min(first[1] + firstExtentY, second[1] + secondExtentY)) * 0.5f
        // The sign is positive when the second ball lies to the right and negative when it lies to
        // the left. blendPair samples ball 1 at p minus the direction and ball 2 at p plus it,
        // which moves each shape toward the other.
        val offset = if (secondLeft > firstRight) {
            secondLeft - firstRight
        } else if (firstLeft > secondRight) {
            secondRight - firstLeft
        } else {
            0f
        }
        // Offsets within 0.0001 give direction 0, so the pull has no axis and does nothing.
        pair[2] = if (abs(offset) <= 0.0001f) 0f else sign(offset)
    }
    pair[4] = (left + right) * 0.5f
    pair[5] = (top + bottom) * 0.5f
    pair[6] = unionHalfWidth
    pair[7] = unionHalfHeight
    pair[8] = min(first[4], second[4])
    // The along-axis range covers half the separation plus reach. The across-axis range in slot 10
    // is 1.5 times the shorter height. The 0.001 floors keep the shader's smoothstep windows from
    // collapsing to zero width.
    pair[9] = max(separation * 0.5f + reach, 0.001f)
    pair[10] = max(1.5f * minExtentY, 0.001f)
    pair[11] = shapeChange * stretch
    // The second ball's pull parameters copy the first ball's, so both pulls are symmetric.
    pair[12] = pair[9]
    pair[13] = pair[10]
    pair[14] = pair[11]
    // The gain exponent runs from 0.85 at diff 0 up to 1 once |diff| reaches 12.5, which sharpens
    // the pull profile only near contact.
    pair[15] = 1f - (1f - smoothStep(0f, 1f, abs(diff) / 12.5f)) * 0.15f
    // The edge fade mixes the width and overlap factors by the height factor, and drops to 0
    // whenever the heights differ by 5 px or more.
    pair[16] = ((widthFactor - overlapFactor) * heightFactor + overlapFactor) * (1f - smoothStep(0f, 5f, heightDifference))
    val blend = smoothStep(0f, 26f, diff)
    val gain = ((if (blend < 0.5f) blend else 1f - blend) * 2f).pow(0.3f) * 0.5f
    // The blend strength follows a gain curve with exponent 0.3 and tops out at 25. diff 0 gives
    // 0, diff 13 gives blend 0.5 and strength 12.5, and diff 26 or more gives 25.
    pair[17] = (if (blend < 0.5f) gain else 1f - gain) * 25f
    pair[18] = diff
    // The color range is 0 for diff at or below zero, jumps to at least 0.2 once diff is positive,
    // and reaches 1.0 at diff 20.
    pair[19] = smoothStep(0f, 20f, diff) * 0.8f + (if (diff > 0f) 0.2f else 0f)
    pair[20] = stretch
    // Setting slot 21 to 1 is what lets blendPair use this pair; it checks pre[21] < 0.5 first.
    pair[21] = 1f
    return pair
}

/**
 * Applies the per-axis scale and offset to move a path point into layer space. Every other
 * geometry helper routes points through this function first.
 */
fun floatingShadowGeometryClip(
    scaleX: Float,
    offsetX: Float,
    scaleY: Float,
    offsetY: Float,
    point: ShadowPoint,
): ShadowPoint = ShadowPoint(point.x * scaleX + offsetX, point.y * scaleY + offsetY)

/**
 * Adds a quarter-circle conic (weight √2/2) from the current pen point through control to end.
 * When projected, the unprojected curve midpoint and end are recorded as clip points, and then the
 * projected curve is handed to conicSubdivide. The pen moves to the unprojected end.
 */
fun floatingShadowGeometryConic(
    projected: Boolean,
    current: Ref.ObjectRef<ShadowPoint>,
    tessellator: ShadowTessellator,
    scaleX: Float,
    offsetX: Float,
    scaleY: Float,
    offsetY: Float,
    scale: Float,
    height: Float,
    lightX: Float,
    lightY: Float,
    controlX: Float,
    controlY: Float,
    endX: Float,
    endY: Float,
) {
    val control = ShadowPoint(controlX, controlY)
    val end = ShadowPoint(endX, endY)
    if (projected) {
        // Midpoint of the quarter-circle conic.
        tessellator.addClip(
            (floatingShadowGeometryClip(scaleX, offsetX, scaleY, offsetY, current.element) * 0.25f +
                floatingShadowGeometryClip(scaleX, offsetX, scaleY, offsetY, control) * 0.35355338f +
                floatingShadowGeometryClip(scaleX, offsetX, scaleY, offsetY, end) * 0.25f) * 1.1715728f
        )
        tessellator.addClip(floatingShadowGeometryClip(scaleX, offsetX, scaleY, offsetY, end))
    }
    // Start, control and end are all projected, so the flattening estimate and the subdivision
    // work on the curve as it will be drawn.
    val start = floatingShadowGeometryProject(projected, scale, height, lightX, lightY, scaleX, offsetX, scaleY, offsetY, current.element)
    val projectedControl = floatingShadowGeometryProject(projected, scale, height, lightX, lightY, scaleX, offsetX, scaleY, offsetY, control)
    val projectedEnd = floatingShadowGeometryProject(projected, scale, height, lightX, lightY, scaleX, offsetX, scaleY, offsetY, end)
    val errorX = (start.x - projectedControl.x * 2f + projectedEnd.x) * -0.04289322f
    val errorY = (start.y - projectedControl.y * 2f + projectedEnd.y) * -0.04289322f
    // Each subdivision level shrinks the flattening error by four.
    var error = sqrt(errorY * errorY + errorX * errorX)
    var level = 0
    // Subdivision stops at level 5 even if the estimate is still above a quarter pixel, which caps
    // the work for very large curves.
    while (level < 5 && error > 0.25f) {
        level++
        error *= 0.25f
    }
    ShadowTessellator.conicSubdivide(tessellator, projectedEnd, start, projectedControl, projectedEnd, 0.70710677f, level, true)
    // The pen keeps the unprojected end, because every helper projects from the raw path
    // coordinates.
    current.element = end
}

/**
 * Adds a straight segment to (x, y). The pen is updated before projecting, and in projected mode
 * the unprojected point is also recorded as a clip point.
 */
fun floatingShadowGeometryLine(
    current: Ref.ObjectRef<ShadowPoint>,
    projected: Boolean,
    tessellator: ShadowTessellator,
    scaleX: Float,
    offsetX: Float,
    scaleY: Float,
    offsetY: Float,
    scale: Float,
    height: Float,
    lightX: Float,
    lightY: Float,
    x: Float,
    y: Float,
) {
    val point = ShadowPoint(x, y)
    current.element = point
    if (projected) {
        tessellator.addClip(floatingShadowGeometryClip(scaleX, offsetX, scaleY, offsetY, point))
    }
    tessellator.line(floatingShadowGeometryProject(projected, scale, height, lightX, lightY, scaleX, offsetX, scaleY, offsetY, current.element))
}

/**
 * Maps a path point into layer space and, when projected, scales it and offsets it by the light
 * direction times height. Example: layer point (100,50), scale 1.1, height 20 and light (0.5,1)
 * give (110-10, 55-20) = (100,35).
 */
fun floatingShadowGeometryProject(
    projected: Boolean,
    scale: Float,
    height: Float,
    lightX: Float,
    lightY: Float,
    scaleX: Float,
    offsetX: Float,
    scaleY: Float,
    offsetY: Float,
    point: ShadowPoint,
): ShadowPoint {
    val clipped = floatingShadowGeometryClip(scaleX, offsetX, scaleY, offsetY, point)
    if (projected) {
        return ShadowPoint(clipped.x * scale - lightX * height, clipped.y * scale - height * lightY)
    }
    return clipped
}

// Values laid out as the shader's ShapeCtx array.
fun floatingShapeContext(halfWidth: Float, halfHeight: Float, weight: Float, radius: Float): FloatArray {
    // Produces the 12 floats read by shapeCtxFromArray: half size, weight, radius, a vertical
    // flag, then hs = (long side, short side), the straight run a, kMaxEff, xBandEff, yBandEff and
    // transitionPixels. The bands scale with short side / 80, the shader's rRef. Example: half
    // size 100×20 gives scale 0.25, a = 80, kMaxEff 6.65, bands 17.5 and 15, and transitionPixels
    // 17.5, the larger of 17.5 and 4.
    val shortSide = min(halfWidth, halfHeight)
    val longSide = max(halfWidth, halfHeight)
    val scale = shortSide / 80f
    val xBand = 70f * scale
    return floatArrayOf(
        halfWidth,
        halfHeight,
        weight,
        radius,
        if (halfWidth < halfHeight) 1f else 0f,
        longSide,
        shortSide,
        max(longSide - shortSide, 0f),
        26.6f * scale,
        xBand,
        scale * 60f,
        max(xBand, 4f),
    )
}

/**
 * Sets up per-surface drawing for floating surfaces. It remembers one shadow, one material and one
 * caustic graphics layer per surface in renderer.surfaceCount, plus a cached outline slot for
 * each. It also builds a blur and two color filters as a RenderEffect chain for each material. All
 * of this, with layout coordinates captured on global positioning, goes to a
 * FloatingSurfaceCacheDrawLambda that drawWithCache runs.
 */
@Composable
fun Modifier.floatingSurfaces(
    backdrop: CouiBackdrop,
    renderer: CouiFloatingRenderer,
    materials: List<CouiFloatingMaterial>,
    shapes: List<Shape>,
    shadows: List<CouiFloatingShadow>,
    surfaceLayers: List<GraphicsLayer>,
    hasCaustics: Boolean,
    onDrawLayer: ((DrawScope, Int, Path) -> Unit)? = null,
    surfaces: () -> List<CouiFloatingSurface>,
    foregroundComposition: Boolean = false,
    directOutput: Boolean = false,
): Modifier {
    val density = LocalDensity.current
    val densityScale = density.density
    val view = LocalView.current
    val surfaceCount = renderer.surfaceCount
    // Each list holds exactly surfaceCount remembered layers, one per surface index, in the same
    // order as the other per-surface arrays.
    val shadowLayers = ArrayList(List(surfaceCount) { rememberGraphicsLayer() })
    val materialLayers = ArrayList(List(surfaceCount) { rememberGraphicsLayer() })
    val causticLayers = ArrayList(List(surfaceCount) { rememberGraphicsLayer() })
    // The outline cache starts as all nulls with one slot per surface, and a new array replaces it
    // whenever the renderer instance changes.
    val capsuleOutlines = remember(renderer) { arrayOfNulls<Pair<Size, Outline>>(surfaceCount) }
    val materialEffects = remember(materials) {
        materials.map { material ->
            val blurRadius = material.blurRadius
            // A zero-offset effect stands in for blur when the radius is 0, so the color filters
            // always have an input effect. Otherwise the blur mirrors edge pixels instead of
            // fading to transparent.
            val blur = if (blurRadius == 0f) {
                RenderEffect.createOffsetEffect(0f, 0f)
            } else {
                RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.MIRROR)
            }
            val firstPass = RenderEffect.createColorFilterEffect(
                BlendModeColorFilter(material.firstColor.toArgb(), material.firstBlendMode),
                blur,
            )
            // Effects apply from the inside out: blur, then the first color blend, then the
            // second. Each material keeps its position in the list, so materialEffects[i] matches
            // materials[i].
            RenderEffect.createColorFilterEffect(
                BlendModeColorFilter(material.secondColor.toArgb(), material.secondBlendMode),
                firstPass,
            )
        }
    }
    // neverEqualPolicy makes every positioning callback count as a change even when Compose passes
    // the same LayoutCoordinates object again, so readers always see fresh positions.
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy()) }
    return onGloballyPositioned { coordinates.value = it }
        .drawWithCache(
            FloatingSurfaceCacheDrawLambda().also {
                it.surfacesProvider = surfaces
                it.renderer = renderer
                it.onDrawLayer = onDrawLayer
                it.view = view
                it.scale = densityScale
                it.shapes = shapes
                it.coordinates = coordinates
                it.shadows = shadows
                it.capsuleOutlines = capsuleOutlines
                it.shadowLayers = shadowLayers
                it.surfaceLayers = surfaceLayers
                it.hasCaustics = hasCaustics
                it.foregroundComposition = foregroundComposition
                it.materialLayers = materialLayers
                it.materials = materials
                it.causticLayers = causticLayers
                it.directOutput = directOutput
                it.blurEffects = materialEffects
                it.density = density
                it.backdrop = backdrop
            }
        )
}

/**
 * Adds one offscreen patch covering region. The region is clipped to the canvas and snapped
 * outward to whole pixels. The layer is positioned, clipped, given blendMode and a RenderEffect
 * built for the snapped bounds. With keepPrefix, the patch also keeps the layers appended before
 * it. Example: region (10.4, 5.6, 50.2, 30.1) becomes bounds (10, 5, 51, 31) with topLeft (10, 5).
 */
fun appendFloatingPatch(
    canvasBounds: Rect,
    patches: ArrayList<FloatingPatch>,
    layers: ArrayList<GraphicsLayer>,
    layer: GraphicsLayer,
    region: Rect,
    blendMode: BlendMode,
    keepPrefix: Boolean,
    renderEffect: (Rect) -> RenderEffect,
) {
    val clipped = region.intersect(canvasBounds)
    // A region that misses the canvas or has no area adds nothing, and layers stays unchanged.
    if (clipped.right - clipped.left <= 0f || clipped.bottom - clipped.top <= 0f) return
    val left = floor(clipped.left)
    val top = floor(clipped.top)
    val bounds = Rect(left, top, ceil(clipped.right), ceil(clipped.bottom))
    layer.topLeft = IntOffset(left.toInt(), top.toInt())
    layer.clip = true
    layer.blendMode = blendMode
    layer.renderEffect = renderEffect(bounds).asComposeRenderEffect()
    // toList copies the current layers, so layers appended later do not show up in this patch's
    // prefix.
    val prefix = if (keepPrefix) layers.toList() else emptyList()
    patches += FloatingPatch(layer = layer, bounds = bounds, prefix = prefix)
    layers += layer
}

/**
 * Unlinks one node from the circular doubly linked ring stored by index in edges. If it was the
 * head, the head moves to its successor, or to -1 when the node was its own successor and so the
 * last in the ring. The removed node keeps its own links.
 */
fun insetPolygonRemove(edges: ArrayList<InsetEdge>, head: Ref.IntRef, index: Int) {
    val edge = edges[index]
    edges[edge.previous].next = edge.next
    edges[edge.next].previous = edge.previous
    if (head.element == index) {
        head.element = if (edge.next == index) -1 else edge.next
    }
}

/**
 * Returns which side of the directed line point lies on, as the sign of the cross product. Values
 * within about 6e-8 of zero count as collinear and give 0.
 */
fun insetPolygonSide(origin: ShadowPoint, direction: ShadowPoint, point: ShadowPoint): Int {
    val cross = direction.cross(point - origin)
    if (abs(cross) <= 5.9604645e-08f) return 0
    return if (cross > 0f) 1 else -1
}

// Intersection of two segments given as start and direction; returns the point and both parameters.
fun intersection(
    start: ShadowPoint,
    direction: ShadowPoint,
    otherStart: ShadowPoint,
    otherDirection: ShadowPoint,
): Triple<ShadowPoint, Float, Float>? {
    // Parameters are compared as numerator against denominator to avoid dividing. For a positive
    // limit the value must lie in [0, limit], and for a negative one in [limit, 0], which is the
    // same as the ratio lying in [0, 1].
    fun outside(value: Float, limit: Float): Boolean {
        if (limit > 0f) return value < 0f || value > limit
        return value > 0f || value < limit
    }

    // Both segments are start + direction · s with s in [0,1]. The result is the hit point, t on
    // the first segment and u on the second, or null when they do not meet.
    val offset = otherStart - start
    var denominator = direction.cross(otherDirection)
    var numerator = 0f
    val otherNumerator: Float
    if (abs(denominator) <= 5.9604645e-08f) {
        // Parallel segments only meet when they are collinear.
        if (abs(offset.cross(direction)) > 5.9604645e-08f || abs(offset.cross(otherDirection)) > 5.9604645e-08f) {
            return null
        }
        denominator = direction.dot(direction)
        val otherLength = otherDirection.dot(otherDirection)
        // The first segment is a single point. If the second is also a point, they meet only when
        // the two starts coincide.
        if (denominator == 0f || !denominator.isFinite()) {
            if (otherLength == 0f || !otherLength.isFinite()) {
                if (offset.dot(offset) == 0f) return Triple(start, 0f, 0f)
                return null
            }
            // The first segment is a point, so t is 0 and u is the point's projection onto the
            // second segment, which must land on it.
            otherNumerator = otherDirection.dot(offset * -1f)
            if (outside(otherNumerator, otherLength)) return null
            denominator = otherLength
        } else {
            // Collinear case: if the second segment's start falls on the first, that start is the
            // hit, with u = 0.
            val startProjection = direction.dot(offset)
            if (!outside(startProjection, denominator)) {
                otherNumerator = 0f
                numerator = startProjection
            } else {
                if (otherLength == 0f || !otherLength.isFinite()) return null
                // Otherwise, if the second segment's end falls on the first, the hit is there,
                // with u = 1 because otherNumerator equals the denominator.
                val endProjection = direction.dot(offset + otherDirection)
                if (!outside(endProjection, denominator)) {
                    otherNumerator = denominator
                    numerator = endProjection
                } else {
                    // With both ends beyond the same end of the first segment there is no overlap.
                    // Otherwise the first segment lies inside the second, so the hit is its start
                    // (t = 0) with u from projecting it onto the second.
                    if (endProjection * startProjection > 0f) return null
                    otherNumerator = otherDirection.dot(offset * -1f)
                    denominator = otherLength
                }
            }
        }
    } else {
        // Cramer's rule with the usual 2D cross product: t = (offset × d2) / (d1 × d2) and u =
        // (offset × d1) / (d1 × d2). Example: start (0,0), d1 (2,0), other start (1,-1), d2 (0,2)
        // give a denominator of 4 and numerators 2 and 2, so t = u = 0.5 at (1,0).
        numerator = offset.cross(otherDirection)
        if (outside(numerator, denominator)) return null
        otherNumerator = offset.cross(direction)
        if (outside(otherNumerator, denominator)) return null
    }
    val t = numerator / denominator
    val u = otherNumerator / denominator
    return Triple(start + direction * t, t, u)
}

/**
 * Tests a closed polygon by walking its edges cyclically. It fails on a non-finite point, on any
 * change in the sign of the turn between consecutive edges, and on more than two sign flips of
 * edge direction on either axis. The flip limit rejects shapes that turn consistently but wind
 * more than once. Fewer than three points is not convex.
 */
fun isConvex(points: List<ShadowPoint>): Boolean {
    if (points.size < 3) return false
    var previous = points[0] - points.last()
    var lastX = previous.x
    var lastY = previous.y
    var current = points[1] - points[0]
    var xFlips = 0
    var yFlips = 0
    var index = 1
    var lastCross = 0f
    // Each pass pairs previous with current and then advances index modulo the size, so the last
    // pass compares the closing edge back to the first.
    for (i in 0 until points.size) {
        if (!points[i].x.isFinite() || !points[i].y.isFinite()) return false
        val cross = previous.cross(current)
        // Zero cross products from collinear edges do not overwrite lastCross, so a straight run
        // between two turns cannot hide a later change of turn direction.
        if (lastCross * cross < 0f) return false
        if (cross != 0f) lastCross = cross
        if (lastX * current.x < 0f) xFlips++
        if (lastY * current.y < 0f) yFlips++
        if (xFlips > 2 || yFlips > 2) return false
        val next = (index + 1) % points.size
        // Zero components keep the last nonzero sign, so axis-aligned edges do not count as flips.
        if (current.x != 0f) lastX = current.x
        if (current.y != 0f) lastY = current.y
        val following = points[next] - points[index]
        index = next
        previous = current
        current = following
    }
    return true
}

/**
 * The fast path needs a positive scale above 2^-12, equal x and y scales within 2^-12, and, when
 * square is requested, equal width and height within the same tolerance. Example: scales 1 and
 * 1.0001 pass, while 1 and 1.001 fail.
 */
fun isFastShadowGeometry(width: Float, height: Float, scaleX: Float, scaleY: Float, square: Boolean): Boolean {
    return scaleX > 0.00024414062f && abs(scaleX - scaleY) <= 0.00024414062f &&
        (!square || abs(width - height) <= 0.00024414062f)
}

/**
 * Decides whether a closed polygon has no self-intersections. Convex input passes at once. Above
 * 2048 points or with non-finite coordinates it fails. Otherwise a left-to-right sweep through
 * ShadowSweep processes each vertex, and a false result from any sweep operation makes the whole
 * test false.
 */
fun isSimple(input: ArrayList<ShadowPoint>): Boolean {
    if (input.size < 3) return false
    if (isConvex(input)) return true
    if (input.size > 2048) return false
    if (input.any { !it.x.isFinite() || !it.y.isFinite() }) return false

    fun left(first: ShadowPoint, second: ShadowPoint): Boolean {
        // Sweep order is by x, and on equal x the point with the larger y comes first.
        return first.x < second.x || first.x == second.x && first.y > second.y
    }

    val comparator = Comparator<Int> { firstIndex, secondIndex ->
        val firstPoint = input[firstIndex]
        val secondPoint = input[secondIndex]
        // Equal points fall back to index order, so the queue order is total and deterministic.
        if (left(firstPoint, secondPoint)) -1 else if (left(secondPoint, firstPoint)) 1 else firstIndex.compareTo(secondIndex)
    }
    val queue = PriorityQueue(comparator)
    for (index in input.indices) {
        // A vertex whose two neighbors coincide is the tip of a zero-width spike, and such input
        // is rejected outright.
        if (input[(index + input.size - 1) % input.size] == input[(index + 1) % input.size]) return false
        queue += index
    }

    val sweep = ShadowSweep(input.size)
    while (queue.isNotEmpty()) {
        val index = queue.remove()
        val previous = (index + input.size - 1) % input.size
        val next = (index + 1) % input.size
        val previousLeft = left(input[previous], input[index])
        val nextLeft = left(input[next], input[index])
        // If both neighbors were already swept, both edges end here and are removed. If one was,
        // its edge is replaced by the edge to the other neighbor. If neither was, both edges start
        // here and are inserted.
        val valid = if (previousLeft || nextLeft) {
            if (previousLeft && nextLeft) {
                sweep.remove(input[previous], input[index], previous, index) &&
                    sweep.remove(input[next], input[index], next, index)
            } else if (previousLeft) {
                sweep.replace(input[previous], input[index], input[next], previous, index, next)
            } else {
                sweep.replace(input[next], input[index], input[previous], next, index, previous)
            }
        } else {
            sweep.insert(input[index], input[previous], index, previous) &&
                sweep.insert(input[index], input[next], index, next)
        }
        if (!valid) return false
    }
    return true
}

/**
 * Returns the squared distance from point to the segment. Projections before the start or past the
 * end measure to that endpoint, and the middle uses Pythagoras, clamped at zero against rounding.
 * Example: segment (0,0)-(10,0) and point (4,3) give 25 - 40²/100 = 9. A zero-length segment takes
 * the first branch, so it never divides by zero.
 */
fun lineDistanceSquared(point: ShadowPoint, start: ShadowPoint, end: ShadowPoint): Float {
    val segment = end - start
    val offset = point - start
    val length = segment.dot(segment)
    val projection = segment.dot(offset)
    if (projection <= 0f) return offset.dot(offset)
    if (projection > length) {
        val endOffset = point - end
        return endOffset.dot(endOffset)
    }
    return max(offset.dot(offset) - projection * projection / length, 0f)
}

/**
 * Converts a fade given as perimeter fractions of a reference rectangle into fractions of this
 * rectangle's perimeter, returned as (start, end). Sides under 1 px are treated as 1.
 */
fun mapEdgeFade(
    width: Float,
    height: Float,
    start: Float,
    length: Float,
    referenceWidth: Float,
    referenceHeight: Float,
): Pair<Float, Float> {
    val perimeter = (max(height, 1f) + max(width, 1f)) * 2f
    val referencePerimeter = (referenceHeight + referenceWidth) * 2f
    val span = start + length
    val spanLength = referencePerimeter * span
    val fadeStart: Float
    val fadeLength: Float
    // When the fade ends within the reference width, both start and length scale proportionally
    // into the part of this width left after the same shortfall.
    if (spanLength <= referenceWidth) {
        val scaled = (max(width, 1f) + spanLength - referenceWidth) / perimeter
        fadeStart = start * scaled / span
        fadeLength = length * scaled / span
    } else {
        // Otherwise the fade keeps its pixel length and shifts with the width. Example: reference
        // 328×60 (perimeter 776), size 200×40 (perimeter 480), start 0.15 and length 0.4 give
        // lengthPixels 310.4, start -11.6/480 ≈ -0.024 and end ≈ 0.622.
        val lengthPixels = length * referencePerimeter
        fadeStart = (max(width, 1f) + spanLength - referenceWidth - lengthPixels) / perimeter
        fadeLength = lengthPixels / perimeter
    }
    return Pair(fadeStart, fadeStart + fadeLength)
}

/**
 * Maps a rect from the surface's unscaled local frame, with its origin at the unscaled top-left,
 * to screen space, scaling about the surface center. Example: bounds (0,0,100,40) with scale 2
 * maps (0,0,100,40) to (-50,-20,150,60).
 */
fun mapRect(surface: CouiFloatingSurface, rect: Rect): Rect {
    val bounds = surface.bounds
    val center = bounds.center
    val halfWidth = (bounds.right - bounds.left) * 0.5f
    val halfHeight = (bounds.bottom - bounds.top) * 0.5f
    return Rect(
        (rect.left - halfWidth) * surface.scaleX + center.x,
        (rect.top - halfHeight) * surface.scaleY + center.y,
        (rect.right - halfWidth) * surface.scaleX + center.x,
        (rect.bottom - halfHeight) * surface.scaleY + center.y,
    )
}

/**
 * Moves every edge by distance along its normal and rounds the corners that open up with arcs. It
 * then walks the ring of offset edges, trims edges that get overtaken and returns the surviving
 * vertices with their source indices. The result is null on any failure: under 3 or at least 65535
 * points, a non-finite or too large distance, zero winding, a failed normal or arc, or a result
 * that is not simple or that flips winding.
 */
fun offsetPolygon(points: ArrayList<ShadowPoint>, distance: Float, maxDistance: Float): OffsetPolygon? {
    if (points.size < 3 || points.size >= 65535 || !distance.isFinite() || distance > maxDistance) return null
    // A distance within 2^-12 returns a copy of the points with identity indices, without
    // offsetting.
    if (abs(distance) <= 0.00024414062f) {
        return OffsetPolygon(points.toList(), points.indices.toList())
    }
    val winding = polygonWinding(points)
    if (winding == 0) return null

    val normals = ArrayList<ShadowPoint>(points.size)
    for (index in points.indices) {
        if (!points[index].x.isFinite() || !points[index].y.isFinite()) return null
        val edge = points[(index + 1) % points.size] - points[index]
        // The normal is scaled by winding times distance, so positive and negative distances
        // offset to opposite sides regardless of the polygon's orientation. A null from setLength
        // aborts the whole offset.
        normals += ShadowPoint(-edge.y, edge.x).setLength(winding * distance) ?: return null
    }

    val edges = ArrayList<OffsetEdge>()
    var head = 0

    fun add(start: ShadowPoint, end: ShadowPoint, index: Int, endIndex: Int) {
        edges += OffsetEdge(start, end - start, index, endIndex).apply {
            point = start
            // t = -MAX_VALUE marks an edge with no intersection recorded yet. The walk below
            // compares against it and overwrites it.
            t = -Float.MAX_VALUE
        }
    }

    fun remove(index: Int) {
        val edge = edges[index]
        edges[edge.previous].next = edge.next
        edges[edge.next].previous = edge.previous
        if (head == index) {
            head = if (edge.next == index) -1 else edge.next
        }
    }

    for (index in points.indices) {
        val previous = (points.size + index - 1) % points.size
        val next = (index + 1) % points.size
        // Corners whose turn sign opposes winding × distance are the ones where the adjacent
        // offset edges separate, so only those get an arc.
        if (side(points[previous], points[index] - points[previous], points[next]) * winding * distance < 0f) {
            // Round the outer corner with an arc of rotated normals.
            val from = normals[previous]
            val to = normals[index]
            val dot = from.dot(to)
            val cross = from.cross(to)
            val arc = if (dot.isFinite() && cross.isFinite()) {
                val angle = atan2(cross, dot)
                // The arc is split into about one segment per 4 px of length. Example: distance 20
                // and a quarter turn give 20 × 1.571 × 0.25 = 7.85 steps, rounded to 8, each
                // rotating π/16.
                val steps = abs(distance * angle * 0.25f)
                if (!(steps >= 65535f)) {
                    val count = floor(steps + 0.5f).toInt()
                    val step = if (count > 0) angle / count else 0f
                    val sine = sin(step)
                    val cosine = cos(step)
                    // A nonzero count whose step leaves sine at 0 or cosine at 1 could not rotate
                    // the normal, so the arc and the whole offset are rejected. A count of 0
                    // yields one direct segment.
                    if (count <= 0 || sine != 0f && cosine != 1f) Triple(sine, cosine, count) else null
                } else {
                    null
                }
            } else {
                null
            }
            if (arc == null) return null
            var normal = normals[previous]
            // Only count - 1 rotated segments are built. The last segment closes onto the exact
            // next normal, so repeated rotation error does not leave a gap.
            repeat(max(arc.third - 1, 0)) {
                val rotated = ShadowPoint(
                    arc.second * normal.x - arc.first * normal.y,
                    arc.first * normal.x + arc.second * normal.y,
                )
                add(points[index] + normal, points[index] + rotated, index, index)
                normal = rotated
            }
            add(points[index] + normal, points[index] + normals[index], index, index)
        }
        add(points[index] + normals[index], points[next] + normals[index], index, next)
    }

    // Links the edges into a circular doubly linked ring in creation order.
    for (index in edges.indices) {
        edges[index].previous = (edges.size + index - 1) % edges.size
        edges[index].next = (index + 1) % edges.size
    }

    // Walk the ring of offset edges, trimming edges that no longer contribute.
    var remaining = edges.size
    // The walk starts by comparing the last edge with the head edge. edge is the previous ring
    // member and nextEdge the current one.
    var previous = edges.size - 1
    var current = head
    // More than n² iterations means the trimming failed to settle, and null is returned.
    val limit = edges.size.toLong() * edges.size
    var iterations = 0L
    while (head >= 0 && previous != current && remaining > 0) {
        iterations++
        if (iterations > limit) return null
        val edge = edges[previous]
        val nextEdge = edges[current]
        // Edges that already meet end to start within 2^-12 at the same source vertex are treated
        // as hitting at that join (t = 1, u = 0), which skips the general intersection.
        val hit = if (edge.end == nextEdge.index && within(edge.p + edge.v, nextEdge.p, 0.00024414062f)) {
            Triple(edge.p + edge.v, 1f, 0f)
        } else {
            intersection(edge.p, edge.v, nextEdge.p, nextEdge.v)
        }
        if (hit != null) {
            // A hit earlier along edge than the point already fixed on it means edge is bypassed.
            // It is removed and the walk steps back one edge.
            if (hit.second < edge.t) {
                remove(previous)
                previous = edge.previous
            } else {
                // Otherwise the hit becomes nextEdge's start. If nextEdge already had a point
                // within 1e-6 of it, the ring has stabilized and the walk stops.
                if (nextEdge.t > -Float.MAX_VALUE && within(hit.first, nextEdge.point, 1e-06f)) break
                nextEdge.point = hit.first
                nextEdge.t = hit.third
                nextEdge.index = edge.end
                previous = current
                current = nextEdge.next
                // Advancing skips the decrement below, so remaining drops only when an edge is
                // removed.
                continue
            }
        } else {
            // With no intersection one of the two edges must go, chosen from their crossing values
            // against the outer neighbors. When both are negative and exactly one outer pair still
            // joins end to start, that case decides which edge is removed. Otherwise the edge on
            // the side with the smaller crossing is dropped.
            val beforeEdge = edges[edge.previous]
            val afterEdge = edges[nextEdge.next]
            val crossing = nextEdge.crossing(beforeEdge)
            val otherCrossing = edge.crossing(afterEdge)
            var resolved = false
            if (crossing < 0f && otherCrossing < 0f) {
                val joinsBefore = within(beforeEdge.p + beforeEdge.v, edge.p, 0.00024414062f)
                val joinsAfter = within(nextEdge.p + nextEdge.v, afterEdge.p, 0.00024414062f)
                if (joinsAfter && !joinsBefore) {
                    remove(current)
                    current = nextEdge.next
                    resolved = true
                } else if (joinsBefore && !joinsAfter) {
                    remove(previous)
                    previous = edge.previous
                    resolved = true
                }
            }
            if (!resolved) {
                if (crossing < otherCrossing) {
                    remove(previous)
                    previous = edge.previous
                } else {
                    remove(current)
                    current = nextEdge.next
                }
            }
        }
        remaining--
    }

    // The offset fails if the ring emptied, every edge was removed, or too many edges are left.
    if (head < 0 || remaining == 0 || remaining >= 65535) return null
    val offsetPoints = ArrayList<ShadowPoint>()
    val offsetIndices = ArrayList<Int>()
    offsetPoints += edges[head].point
    offsetIndices += edges[head].index
    var next = edges[head].next
    while (next != head) {
        // Consecutive vertices closer than 0.01 on each axis merge into the one kept first.
        if (!within(edges[next].point, offsetPoints.last(), 0.01f)) {
            offsetPoints += edges[next].point
            offsetIndices += edges[next].index
        }
        next = edges[next].next
    }
    // The last vertex is dropped when it repeats the first, so the ring is not closed twice.
    if (offsetPoints.size > 1 && within(offsetPoints[0], offsetPoints.last(), 0.01f)) {
        offsetPoints.removeAt(offsetPoints.size - 1)
        offsetIndices.removeAt(offsetIndices.size - 1)
    }
    // An offset that reversed orientation or crosses itself is rejected, for example an inset
    // larger than the shape.
    if (polygonWinding(offsetPoints) * winding > 0 && isSimple(offsetPoints)) {
        return OffsetPolygon(offsetPoints, offsetIndices)
    }
    return null
}

/**
 * Sums the cross products of a fan from the first point, which gives twice the signed area, and
 * returns its sign. Near-zero area returns 0. Example: (0,0), (1,0), (0,1) give a cross of 1, so
 * 1.
 */
fun polygonWinding(points: List<ShadowPoint>): Int {
    if (points.size < 3) return 0
    var previous = points[1] - points[0]
    var area = 0f
    for (index in 2 until points.size) {
        val current = points[index] - points[0]
        area += previous.cross(current)
        previous = current
    }
    if (abs(area) <= 5.9604645e-08f) return 0
    return if (area > 0f) 1 else -1
}

/**
 * Same mapping as mapEdgeFade but returns (start, length) and uses the sizes unclamped. Example:
 * start 0.05 and length 0.2 against 328×60 on 200×40 give a span of 194 px. That is within the
 * reference width, so scaled = (200 - 134) / 480 = 0.1375, giving start 0.0275 and length 0.11.
 */
fun rectLineFadeForSize(
    start: Float,
    length: Float,
    referenceWidth: Float,
    referenceHeight: Float,
    width: Float,
    height: Float,
): Pair<Float, Float> {
    val referencePerimeter = (referenceHeight + referenceWidth) * 2f
    val perimeter = (height + width) * 2f
    val span = start + length
    val spanLength = span * referencePerimeter
    if (spanLength > referenceWidth) {
        val lengthPixels = length * referencePerimeter
        return Pair((spanLength - referenceWidth + width - lengthPixels) / perimeter, lengthPixels / perimeter)
    }
    // A span at or below zero returns the inputs unchanged, which avoids dividing by it.
    if (span <= 0f) return Pair(start, length)
    val scaled = (width - (referenceWidth - spanLength)) / perimeter
    return Pair(start * scaled / span, scaled * length / span)
}

/**
 * Builds a spotlight that follows a press. It returns a modifier that records bounds and drives
 * the SpotlightState from pointer input, plus a draw block that is non-null only while the light's
 * progress is above zero. The style comes from the preset, using the dark or light intensity and
 * blend mode. The light has a fixed start radius of 100 and height of 200, no dither, and defaults
 * to white.
 */
@Composable
fun rememberCouiSpotlight(
    interactive: Boolean,
    preset: SpotlightPreset,
    darkTheme: Boolean,
    color: Color? = null,
    inputTarget: ((LayoutCoordinates, Offset) -> Offset?)? = null,
    cancelOnConsumedMove: Boolean = false,
    onDiagnostic: (SpotlightDiagnostic) -> Unit = {},
): Pair<Modifier, (DrawScope.() -> Unit)?> {
    val spotlightBlendMode = if (darkTheme) preset.darkBlendMode else preset.lightBlendMode
    val endRadius = preset.endRadius
    val style = SpotlightStyle(
        intensity = if (darkTheme) preset.darkIntensity else preset.lightIntensity,
        ambient = preset.ambient,
        diffuse = preset.diffuse,
        lightHeight = 200f,
        noise = preset.noise,
        dither = 0f,
        blendMode = spotlightBlendMode,
        startRadius = 100f,
        endRadius = endRadius,
        color = color ?: Color.White,
    )
    // The remembered state keeps a callback that reads these, so it reaches the latest
    // onDiagnostic and inputTarget without being recreated.
    val currentOnDiagnostic by rememberUpdatedState(onDiagnostic)
    val currentInputTarget by rememberUpdatedState(inputTarget)
    // The state is recreated only when endRadius changes. It is cancelled when it leaves
    // composition or is replaced.
    val light = remember(100f, endRadius) {
        SpotlightState(startRadius = 100f, endRadius = endRadius, onDiagnostic = { currentOnDiagnostic(it) })
    }
    DisposableEffect(light) {
        onDispose { light.cancel() }
    }
    // Structural equality makes readers of visible recompose only when visibility flips, not on
    // every frame of progress.
    val visible by remember(light) { derivedStateOf(structuralEqualityPolicy()) { light.progress > 0f } }
    val shader = remember {
        // Per pixel, the shader lights a flat surface from a point at a given height. It computes
        // diffuse plus ambient, attenuates smoothly to zero at the radius, takes alpha from
        // luminance, and optionally adds soft-light noise and dither. u_lightPosAndHeight carries
        // position, radius and intensity, and u_lightingParams carries diffuse, height, noise and
        // dither.
        RuntimeShader("\nuniform vec4 u_lightPosAndHeight;\nuniform vec4 u_lightColorAndAmbient;\nuniform vec4 u_lightingParams;\nuniform vec2 resolution;\n\nfloat luminance(vec3 c) {\n    return dot(c, vec3(0.299, 0.587, 0.114));\n}\n\nfloat max3(vec3 v) {\n    return max(max(v.r, v.g), v.b);\n}\n\nfloat noise(vec2 p) {\n    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);\n}\n\nfloat softLight(float A, float B) {\n    float l = B - (1.0 - 2.0 * A) * B * (1.0 - B);\n    float h = B + (2.0 * A - 1.0) * (sqrt(B) - B);\n    return mix(l, h, step(0.5, A));\n}\n\nfloat dither(vec2 coord, float ditherN) {\n    float n1 = fract(sin(dot(coord, vec2(12.9898, 78.233))) * 43758.5453);\n    float n2 = fract(sin(dot(coord + vec2(1.0), vec2(12.9898, 78.233))) * 43758.5453);\n    return (n1 + n2 - 1.0) * ditherN / 255.0;\n}\n\nhalf4 main(float2 fragCoord) {\n    float2 lightP = u_lightPosAndHeight.xy;\n    float radius = u_lightPosAndHeight.z;\n    float intensity = u_lightPosAndHeight.w;\n\n    vec3 lightCol = u_lightColorAndAmbient.rgb;\n    float ambientStr = u_lightColorAndAmbient.w;\n    float diffuseStr = u_lightingParams.x;\n    float lightH = u_lightingParams.y;\n    float noise_exp = u_lightingParams.z;\n    float ditherN = u_lightingParams.w;\n    const float lightIntensity = 1.5;\n\n    vec2 delta = fragCoord - lightP;\n    vec3 L = vec3(delta, lightH);\n    float dist = length(L);\n    L = normalize(L);\n\n    vec3 N = vec3(0.0, 0.0, 1.0);\n    float diff = max(dot(N, L), 0.0);\n    vec3 lighting = (ambientStr + diffuseStr * diff) * lightCol;\n    if (dist >= radius) {\n        return half4(0.0, 0.0, 0.0, 0.0);\n    }\n\n    float att = smoothstep(1.0, 0.0, dist / radius) * step(dist, radius);\n    lighting *= att * lightIntensity * intensity;\n    float alpha = clamp(luminance(lighting), 0.0, 1.0);\n\n    float postOn = max(step(0.001, noise_exp), step(0.001, ditherN));\n    vec3 postLighting = lighting;\n    float postAlpha = alpha;\n\n    float noiseOn = step(0.001, noise_exp);\n    vec2 uv_pos = fragCoord * 9.259e-4;\n    float n = clamp((noise(uv_pos) - 0.5) * noise_exp + 0.5, 0.0, 1.0);\n    float mask = max3(postLighting);\n    float fadeAlpha = clamp(softLight(n, mask), 0.0, 1.0);\n    float noiseDelta = clamp(abs(fadeAlpha - mask), 0.0, 1.0);\n    postLighting += vec3(noiseDelta) * noiseOn;\n\n    float ditherOn = step(0.001, ditherN);\n    float d = dither(fragCoord, ditherN);\n    postLighting += vec3(d) * ditherOn;\n    postAlpha = mix(postAlpha, clamp(postAlpha + d, 0.0, 1.0), ditherOn);\n\n    lighting = mix(lighting, postLighting, postOn);\n    alpha = mix(alpha, postAlpha, postOn);\n    return half4(lighting, alpha);\n}\n")
    }
    val paint = remember(spotlightBlendMode) { Paint().apply { blendMode = spotlightBlendMode } }
    var inputCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val modifier = Modifier
        .onGloballyPositioned { inputCoordinates = it }
        .onSizeChanged { if (inputTarget == null) light.bounds = it.packedValue }
        .pointerInput(light, interactive, inputTarget == null, cancelOnConsumedMove) {
            if (!interactive) return@pointerInput
            awaitEachGesture {
                // Presses that children have already consumed still start the light.
                var change = awaitFirstDown(requireUnconsumed = false)
                // The target and coordinates are captured once per gesture, so a change
                // mid-gesture applies from the next press.
                val target = currentInputTarget
                val coordinates = inputCoordinates

                fun map(position: Offset): Offset? =
                    if (target == null || coordinates == null) position else target(coordinates, position)

                light.press(map(change.position))
                while (true) {
                    val pointerId = change.id
                    // The gesture follows only the first pointer's id. If that pointer is missing
                    // from an event the loop ends, which leads to release.
                    change = awaitPointerEvent().changes.firstOrNull { it.id == pointerId } ?: break
                    // The gesture ends when the pointer lifts, or on a consumed move when
                    // cancelOnConsumedMove is set. Either way the light is released.
                    if (!change.pressed || cancelOnConsumedMove && change.isConsumed) break
                    light.move(map(change.position))
                }
                light.release()
            }
        }
    val draw: DrawScope.() -> Unit = { light.draw(this, shader, style, paint) }
    return Pair(modifier, if (visible) draw else null)
}

/**
 * Fills u_commonArray, u_edgeArray and u_shadowArray on shader for a single rounded contour of the
 * given size. The edge fade spans are measured against a reference rectangle of 328×60
 * density-scaled pixels.
 */
@JvmName("setCouiContourUniforms")
fun setCouiContourUniforms(
    shader: RuntimeShader,
    size: Size,
    density: Float,
    cornerRadius: Float,
    cornerWeight: Float,
    shadowAlpha: Float,
    edgeAlpha: Float,
) {
    val width = max(1f, size.width)
    val height = max(1f, size.height)
    val minDimension = size.minDimension
    // The radius is clamped to [0, half the smaller side]; a negative minDimension counts as 0,
    // which keeps the coerceIn range valid. Example: 200×40 with radius 30 gives 20.
    val radius = cornerRadius.coerceIn(0f, (if (minDimension < 0f) 0f else minDimension) / 2f)
    val halfWidth = width / 2f
    val halfHeight = height / 2f
    shader.setFloatUniform("u_commonArray", floatArrayOf(halfWidth, halfHeight, 0f, 0f, halfWidth, halfHeight, radius, cornerWeight))
    val referenceWidth = max(1f, 328f * density)
    val referenceHeight = max(1f, 60f * density)
    val (nearStart, nearLength) = rectLineFadeForSize(0.15f, 0.4f, referenceWidth, referenceHeight, width, height)
    val (farStart, farLength) = rectLineFadeForSize(0.2f, 0.4f, referenceWidth, referenceHeight, width, height)
    // The near edge alpha is 70 % of edgeAlpha and the far one is the full value. Each fade is
    // stored as a start and an end, with the end at least 0.001 past the start.
    shader.setFloatUniform(
        "u_edgeArray",
        floatArrayOf(
            1f, 1f, 1f, 2f, 8f, 2f, 6f, edgeAlpha * 0.7f, edgeAlpha,
            nearStart, max(nearLength, 0.001f) + nearStart,
            farStart, max(farLength, 0.001f) + farStart,
            0f, 4.46f, 1.1f,
        ),
    )
    // Densities below 1 count as 1 when scaling the shadow distances.
    val shadowScale = max(1f, density) * 0.34f
    shader.setFloatUniform(
        "u_shadowArray",
        floatArrayOf(
            1f, 1f, 1f, shadowAlpha, 0f, 0f, 86f * shadowScale, 0f, 10f * shadowScale,
            60.000015f * shadowScale / width + 1f, 42.00003f * shadowScale / height + 1f,
            4f, 0.7f, shadowScale, 1f, 0f,
        ),
    )
}

/**
 * Builds a clip shader whose clipAlpha is 0 inside u_rect's shape and rises to 1 outside it. With
 * an image, the image is multiplied by that value, otherwise the value is written to all four
 * channels. The elliptical variant uses an exact circle distance when the radii match within
 * 2^-12, and a gradient-normalized implicit distance otherwise. The other variant repeats the
 * capsule distance from the floating shader, with bands scaled by short side / 80.
 */
fun shadowClipShader(elliptical: Boolean, withImage: Boolean): String {
    return "#version 300\nuniform float4 u_rect;\n" +
        (if (withImage) "uniform shader image;\n" else "") +
        (if (elliptical) {
            "\nfloat clipAlpha(float2 p) {\n    float2 radius = (u_rect.zw - u_rect.xy) * 0.5;\n    float2 center = (u_rect.zw + u_rect.xy) * 0.5;\n    if (abs(radius.x - radius.y) <= 0.000244140625) {\n        if (radius.x < 0.5) return 1.0;\n        float r = max(radius.x - 0.5, 0.001);\n        half d = half((length((center - p) * (1.0 / r)) - 1.0) * r);\n        return saturate(d);\n    }\n    float2 d = p - center;\n    float2 z = d / (radius * radius);\n    float implicitValue = dot(z, d) - 1.0;\n    float grad = max(4.0 * dot(z, z), 1.1755e-38);\n    float distance = implicitValue * inversesqrt(grad);\n    return saturate(0.5 + half(distance));\n}\n"
        } else {
            "\nfloat smoothAbs(float x, float k) { return sqrt(x * x + k * k); }\nfloat smoothMaxSqrt(float a, float b, float k) {\n    float d = a - b;\n    return 0.5 * (a + b + sqrt(d * d + k * k));\n}\nfloat clipAlpha(float2 p) {\n    float2 hs = (u_rect.zw - u_rect.xy) * 0.5;\n    float2 pl = p - (u_rect.xy + u_rect.zw) * 0.5;\n    if (hs.x < hs.y) { hs = hs.yx; pl = pl.yx; }\n    float2 q = float2(smoothAbs(pl.x, 1.0), smoothAbs(pl.y, 1.0));\n    float r = hs.y;\n    float a = max(hs.x - r, 0.0);\n    float zoneCap = abs(pl.x) - a;\n    float scale = r * 0.0125;\n    float transitionPixels = max(4.0, 70.0 * scale);\n    float s = q.x - a;\n    float xHard = max(s, 0.0);\n    float xSoft = smoothMaxSqrt(s, 0.0, 26.6 * scale);\n    float wx = 1.0 - smoothstep(0.0, max(70.0 * scale, 1e-3), abs(s));\n    float wy = smoothstep(r - max(60.0 * scale, 1e-3), r, q.y);\n    float x = mix(xHard, xSoft, clamp(wx * wy, 0.0, 1.0));\n    float d = length(float2(x, q.y)) - r;\n    float aa = fwidth(d);\n    float aaFactor = smoothstep(-transitionPixels - 2.0, -transitionPixels * 0.2, zoneCap);\n    float currentAA = mix(1e-4, aa, aaFactor);\n    float fillAlpha = 1.0 - smoothstep(-currentAA, currentAA, d);\n    return 1.0 - half(fillAlpha);\n}\n"
        }) +
        (if (withImage) {
            "half4 main(float2 p) { return image.eval(p) * clipAlpha(p); }"
        } else {
            "half4 main(float2 p) { return half4(clipAlpha(p)); }"
        })
}

/**
 * Same classification as insetPolygonSide: the cross product sign, with near-zero counted as
 * collinear.
 */
fun side(origin: ShadowPoint, direction: ShadowPoint, point: ShadowPoint): Int {
    val cross = direction.cross(point - origin)
    if (abs(cross) <= 5.9604645e-08f) return 0
    return if (cross > 0f) 1 else -1
}

/**
 * Clamped Hermite step. Passing edge0 > edge1 gives a falling curve, as floatingPair does.
 * Example: smoothStep(0, 26, 13) = 0.5.
 */
fun smoothStep(edge0: Float, edge1: Float, value: Float): Float {
    val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return (3f - t * 2f) * (t * t)
}

/**
 * After a neighbor change, recomputes the turn at index. A vertex that was reflex and now turns
 * with the winding by more than about 6e-8 becomes convex and is added to candidates. Convex
 * vertices are never moved back to reflex here.
 */
fun triangulateReclassify(
    reflex: BooleanArray,
    winding: Int,
    points: List<ShadowPoint>,
    previous: IntArray,
    next: IntArray,
    candidates: ArrayList<Int>,
    index: Int,
) {
    if (reflex[index] &&
        (points[index] - points[previous[index]]).cross(points[next[index]] - points[index]) * winding > 5.9604645e-08f
    ) {
        reflex[index] = false
        candidates.add(index)
    }
}

/**
 * Per-axis tolerance box with inclusive bounds. Example: points differing by (0.01, 0) are within
 * 0.01.
 */
fun within(point: ShadowPoint, other: ShadowPoint, tolerance: Float): Boolean {
    return abs(point.x - other.x) <= tolerance && abs(point.y - other.y) <= tolerance
}
