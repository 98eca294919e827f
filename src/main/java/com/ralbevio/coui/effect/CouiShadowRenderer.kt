/*
 * Draws a two-layer shadow (layer 0 at 9/255 of the colour's alpha, layer 1 at full alpha) for an
 * oval, rounded rectangle or other outline, and caches each layer's drawing resources per slot. On
 * each draw, a layer builds a ShadowKey from its inputs and reuses the stored cache only when the
 * keys are equal; otherwise it rebuilds. Geometry is either a hand-built mesh that samples a
 * 128-texel alpha lookup bitmap, a tessellated outline mesh with per-vertex alpha, or, when
 * tessellation yields no mesh, a Path drawn through a blur RenderEffect in a RenderNode. Colour
 * uniforms and RenderNode recording are redone only when the shadow colour changes or the node has
 * lost its display list, so the same slot can be redrawn cheaply every frame.
 */
package com.ralbevio.coui.effect

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Mesh
import android.graphics.MeshSpecification
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 按槽位缓存并绘制 COUI 阴影：每个槽位有两层（环境层与投影层），
 * 快速几何走 LUT 网格，其余走细分后的投影网格或模糊路径。
 */
class CouiShadowRenderer(slotCount: Int) {
    // 0/1：采样 LUT 的快速路径，2/3：高斯衰减；偶数下标带椭圆裁切
    val specifications: Array<MeshSpecification> = Array(4) { index ->
        val attributes = arrayOf(
            MeshSpecification.Attribute(MeshSpecification.TYPE_FLOAT2, 0, "position"),
            MeshSpecification.Attribute(MeshSpecification.TYPE_FLOAT3, 8, "shadow"),
        )
        // The 20-byte stride holds a float2 position at offset 0 and a float3 at offset 8, the
        // same five floats per vertex that both mesh builders below write.
        val varyings = arrayOf(MeshSpecification.Varying(MeshSpecification.TYPE_FLOAT3, "shadow"))
        // For indices 0/1 the fragment stage returns a coordinate into lutShader: x = 128·z·(1 −
        // length(xy)). With z = 1 and xy = (0,0) that gives 128, the last texel under CLAMP; any
        // |xy| ≥ 1 gives x ≤ 0, texel 0, whose alpha is 0. Indices 2/3 compute the same exp(−4f²)
        // − 0.018 falloff inline instead. In clipAlpha, radii that differ by at most 1/4096 take
        // the circle branch; otherwise a gradient-normalised implicit ellipse distance is used.
        MeshSpecification.make(
            attributes,
            20,
            varyings,
            "\nVaryings main(const Attributes a) {\n    Varyings v;\n    v.position = a.position;\n    v.shadow = a.shadow;\n    return v;\n}\n",
            "\nuniform half4 u_color;\nuniform float4 u_rect;\n" +
                (if (index % 2 == 0) {
                    "\nfloat clipAlpha(float2 p) {\n    float2 radius = (u_rect.zw - u_rect.xy) * 0.5;\n    float2 center = (u_rect.zw + u_rect.xy) * 0.5;\n    if (abs(radius.x - radius.y) <= 0.000244140625) {\n        if (radius.x < 0.5) return 1.0;\n        float r = max(radius.x - 0.5, 0.001);\n        half d = half((length((center - p) * (1.0 / r)) - 1.0) * r);\n        return saturate(d);\n    }\n    float2 d = p - center;\n    float2 z = d / (radius * radius);\n    float implicitValue = dot(z, d) - 1.0;\n    float grad = max(4.0 * dot(z, z), 1.1755e-38);\n    float distance = implicitValue * inversesqrt(grad);\n    return saturate(0.5 + half(distance));\n}\n"
                } else {
                    "float clipAlpha(float2 p) { return 1.0; }\n"
                }) +
                (if (index < 2) {
                    "\nfloat2 main(const Varyings v, out float4 color) {\n    color = u_color * clipAlpha(v.position);\n    half3 shadowParams = half3(v.shadow);\n    half d = length(shadowParams.xy);\n    return float2(128.0 * float(shadowParams.z * (1.0 - d)), 0.5);\n}\n"
                } else {
                    "\nfloat2 main(const Varyings v, out float4 color) {\n    half factor = 1.0 - half(v.shadow.z);\n    factor = exp(-factor * factor * 4.0) - 0.018;\n    color = u_color * (factor * clipAlpha(v.position));\n    return v.position;\n}\n"
                }),
        )
    }

    // 128×1 的 alpha 查找表，存放 exp(-4x²) - 0.018 的衰减曲线
    val lutShader: BitmapShader = run {
        // ALPHA_8 stores one byte per pixel, and the buffer is sized from rowBytes because
        // copyPixelsFromBuffer needs at least a full row of bytes remaining.
        val bitmap = Bitmap.createBitmap(128, 1, Bitmap.Config.ALPHA_8)
        val buffer = ByteBuffer.allocate(bitmap.rowBytes)
        for (i in 0 until 128) {
            // f runs from 1 at texel 0 to 0 at texel 127. At texel 0, exp(−4) − 0.018 ≈ 0.0003,
            // and ×255 + 0.5 floors to 0. At texel 127, 0.982·255 + 0.5 floors to 250. Bytes above
            // 127 become negative Kotlin Bytes, but the stored bit pattern is still the unsigned
            // alpha.
            val f = 1.0f - i / 127.0f
            buffer.put(floor((exp(-4.0f * f * f) - 0.018f) * 255.0f + 0.5f).toInt().toByte())
        }
        // Without the rewind the buffer position would sit after the last written byte, and
        // copyPixelsFromBuffer would see too few remaining bytes.
        buffer.rewind()
        bitmap.copyPixelsFromBuffer(buffer)
        BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    /**
     * These two shader instances are shared by every slot. Index 0 serves ovals and index 1 serves
     * other outlines when a RenderNode path needs clipping.
     */
    val clipShaders = arrayOf(
        RuntimeShader(shadowClipShader(true, true)),
        RuntimeShader(shadowClipShader(false, true)),
    )

    /**
     * This source string is kept so that each cache built at the mesh stage can create its own
     * RuntimeShader and keep its own u_rect.
     */
    val materialClipSource = shadowClipShader(false, false)

    /**
     * Each slot has one entry per layer, indexed 0 and 1, and stays null until that layer is first
     * drawn. A slot at or above slotCount throws ArrayIndexOutOfBoundsException in draw.
     */
    private val slots = Array(slotCount) { arrayOfNulls<ShadowCache>(2) }

    init {
        RuntimeShader(materialClipSource)
    }

    /**
     * width and height are in unscaled units and are multiplied by sx and sy wherever pixel sizes
     * are needed. x and y only enter geometry for layer 1 when the fast test fails.
     */
    fun draw(
        canvas: Canvas,
        slot: Int,
        width: Float,
        height: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        amount: Float,
        color: Int,
        elevation: Float,
        lightY: Float,
        lightZ: Float,
        lightRadius: Float,
        outline: CouiShadowOutline,
        cornerRadius: Float,
        clipping: Boolean,
    ) {
        // When any size, scale, the amount or the elevation is zero or negative, nothing is drawn
        // and no cache entry is touched.
        if (amount <= 0.0f || width <= 0.0f || height <= 0.0f || sx <= 0.0f || sy <= 0.0f || elevation <= 0.0f) return
        // Clipping together with a RoundRect outline always throws, so clipping reaches the code
        // below only for ovals and other outlines.
        val clipInt = clipping && outline == CouiShadowOutline.RoundRect
        if (clipInt) {
            throw UnsupportedOperationException("普通圆角投影尚未提供 inverse clip")
        }
        // This result is computed once and used for both layers. When it is true, layer 1 also
        // gets zero translation and so ignores x and y.
        val fastGeometry = isFastShadowGeometry(width, height, sx, sy, outline == CouiShadowOutline.Oval)
        var transparent = false
        var index = 0
        // The loop runs for layer 0 and then layer 1. It ends through the return when layer 1 is
        // fully transparent, or through the break at the bottom.
        while (true) {
            val layerScale = if (index == 0) 9f / 255f else 1f
            // Example: with amount 0.5 and colour alpha 255, layer 1 gets 127.5, truncated to 127,
            // and layer 0 gets about 4.5, truncated to 4. Layer 0 reaches 0 whenever amount ×
            // alpha is below about 28.3.
            val alpha = (amount * layerScale * Color.alpha(color)).toInt().coerceIn(0, 255)
            // A zero-alpha layer is skipped without drawing and without changing its cache entry.
            // If that layer is layer 1, the whole call ends.
            if (alpha == 0) {
                transparent = false
                if (index == 1) return
                index++
                continue
            }
            // Puts the computed alpha into the top byte and keeps the RGB of the colour.
            val shadowColor = alpha shl 24 or (color and 0x00FFFFFF)
            // Zeroing the translation keeps x and y out of the key, so moving the shadow does not
            // invalidate layer 0 or fast-geometry caches.
            val ambientOnly = index == 0 || fastGeometry
            val tx = if (ambientOnly) 0.0f else x
            val ty = if (ambientOnly) 0.0f else y
            // Because transparent is set before the key is built, it is part of the key. The flag
            // is cleared again after each layer.
            if (amount < 1.0f) {
                transparent = true
            }
            // Clamps the radius to half the shorter side. Example: 100×40 with radius 30 gives 20;
            // a negative radius gives 0.
            val originRadius = cornerRadius.coerceIn(0.0f, min(width, height) * 0.5f)
            // The key holds every input that shapes geometry. The colour is not part of it, so a
            // colour change alone reuses the cached geometry and only reaches the recolour step
            // below.
            val shadowRequest = ShadowKey().apply {
                this.width = width
                this.height = height
                this.sx = sx
                this.sy = sy
                this.x = tx
                this.y = ty
                this.transparent = transparent
                this.elevation = elevation
                this.lightY = lightY
                this.lightZ = lightZ
                this.lightRadius = lightRadius
                this.outline = outline
                this.radius = originRadius
                this.clipping = clipping
            }
            // A stored entry is kept only when its key equals the new one field by field; any
            // difference triggers a rebuild that overwrites the entry.
            var reuse = slots[slot][index]
            if (reuse != null) {
                reuse = if (reuse.key == shadowRequest) reuse else null
            }
            val cache: ShadowCache
            if (reuse != null) {
                cache = reuse
            } else {
                // Layer 1 is the interior layer; it uses the light-based scale and shift, whereas
                // layer 0 keeps the shape in place.
                val interior = index == 1
                val oval = outline == CouiShadowOutline.Oval
                val rounded = outline == CouiShadowOutline.RoundRect
                val scaledWidth = sx * width
                val halfWidth = scaledWidth * 0.5f
                val centerX = tx + halfWidth
                val centerY = sy * lightY + ty
                // Example: elevation 10 and lightZ 110 give depth 100, zAlpha 0.1, totalAlpha 0.1
                // and scale 1.1. If elevation equals lightZ, the division gives infinity and the
                // clamps give 0.95 and 1.95. If elevation exceeds lightZ, both quotients are
                // negative and clamp to 0 and 1.
                val depth = lightZ - elevation
                val zAlpha = elevation / depth
                val totalAlpha = zAlpha.coerceIn(0.0f, 0.95f)
                val scale = (lightZ / depth).coerceIn(1.0f, 1.95f)
                // Layer 1 blur is lightRadius × totalAlpha, e.g. 20 × 0.1 = 2. Layer 0 blur is
                // half the elevation capped at 150, e.g. 10 gives 5 and 400 gives 150.
                val blur = if (interior) {
                    lightRadius * totalAlpha
                } else {
                    (elevation * 0.5f).coerceAtMost(150.0f)
                }
                val ambientOucx = max(elevation / 128.0f, 0.0f)
                // Example: elevation 64 gives 1.5. This factor widens the layer 0 falloff and its
                // blur.
                val adjustedScale = ambientOucx + 1.0f
                val projection: ShadowProjection
                // This repeats the test from above with the same arguments; only geometry it
                // accepts gets the LUT mesh, and everything else is tessellated.
                if (isFastShadowGeometry(width, height, sx, sy, oval)) {
                    // 快速路径：直接生成带 LUT 坐标的网格
                    val fastPx = blur / sx
                    val minProjX: Float
                    val minProjY: Float
                    val maxProjX: Float
                    val maxProjY: Float
                    val extent: Float
                    var projRadius = originRadius
                    if (interior) {
                        val negAlpha = -totalAlpha
                        // The interior shadow rectangle is the shape scaled by scale and moved by
                        // −totalAlpha times the light centre. Example: tx 0, centerX 50,
                        // totalAlpha 0.1, sx 1 and width 100 at scale 1.1 give minProjX −5 and
                        // maxProjX 105.
                        minProjX = (scale * tx + centerX * negAlpha - tx) / sx
                        minProjY = (scale * ty + negAlpha * centerY - ty) / sy
                        maxProjX = width * scale + minProjX
                        maxProjY = height * scale + minProjY
                        val scaledRadius = originRadius * scale
                        // When transparent, nothing occludes the middle, so the spread must cover
                        // the whole projected width plus the blur.
                        if (transparent) {
                            extent = fastPx + maxProjX - minProjX
                        } else {
                            // padProjector is how much the corner radius grew through scaling; it
                            // is removed from both corner offsets before their distance is taken.
                            val padProjector = scaledRadius - originRadius
                            val padX = minProjX + padProjector
                            val padY = minProjY + padProjector
                            val deltaX = maxProjX - width - padProjector
                            val deltaY = maxProjY - height - padProjector
                            // Takes the larger of the two corner displacement lengths, top-left
                            // and bottom-right, so the spread covers whichever corner moved
                            // further.
                            val padDiag = sqrt(max(padY * padY + padX * padX, deltaY * deltaY + deltaX * deltaX))
                            extent = max(fastPx, padDiag + padProjector) + fastPx
                        }
                        projRadius = scaledRadius
                    } else {
                        // For layer 0 the shape is not shifted. An opaque shape spreads only by
                        // the blur, while a transparent one spreads across its full width plus the
                        // blur on both sides.
                        extent = if (transparent) fastPx * 2.0f + width else blur
                        maxProjY = height
                        maxProjX = width
                        minProjX = 0.0f
                        minProjY = 0.0f
                    }
                    // Converts the projected rectangle to pixels and pads it by the blur on every
                    // side.
                    val left = (minProjX - fastPx) * sx
                    val top = (minProjY - fastPx) * sy
                    val right = (maxProjX + fastPx) * sx
                    val bottom = (maxProjY + fastPx) * sy
                    // outerRadius is also scaled by sx only, and it is applied to both axes below.
                    val outerRadius = (projRadius + fastPx) * sx
                    val falloff = if (interior) blur * 2.0f else blur * adjustedScale
                    val boundsWidth = right - left
                    val spread = extent * sx
                    // halfExtent is half the smaller side of the padded bounds and limits how far
                    // corner insets may reach inward.
                    val halfExtent = min(boundsWidth, bottom - top) * 0.5f
                    val cornerInset = if (oval) 0.0f else max(outerRadius, falloff)
                    // For ovals, innerSize is the ring's inner radius. For rectangles, it is how
                    // far the spread reaches past the corner inset and becomes the inset of the
                    // solid core.
                    val innerSize = if (oval) outerRadius - spread else max(spread - cornerInset, 0.0f)
                    // 0：无内部区域，1：椭圆内圈/矩形无内芯，2：矩形带内芯
                    val mode = if (oval) {
                        if (innerSize > 0.0f) 1 else 0
                    } else if (!(spread > halfExtent)) {
                        if (innerSize > 0.0f) 2 else 1
                    } else {
                        0
                    }
                    // Vertex counts: an oval ring has 8 outer and 8 inner vertices, an oval fan
                    // has 8 plus a centre, and a rectangle has 6 per corner plus 4 core vertices
                    // in mode 2. Each vertex takes 5 floats.
                    val vertices = FloatArray((if (oval) (if (mode == 1) 16 else 9) else (if (mode == 2) 28 else 24)) * 5)
                    // This single write position is handed to every fastShadowMeshVertex call, so
                    // the vertices land in the order the indices below expect.
                    val cursor = Ref.IntRef()
                    val indices: IntArray
                    if (oval) {
                        val midX = (left + right) * 0.5f
                        val midY = (top + bottom) * 0.5f
                        val halfSize = boundsWidth * 0.5f
                        // w becomes the third shadow component, the z that scales the LUT
                        // coordinate in the fast fragment shader.
                        val w = outerRadius / falloff
                        // 外接正八边形（±tan 22.5°）
                        val octagon = arrayOf(
                            -0.41421357f to -1.0f,
                            0.41421357f to -1.0f,
                            1.0f to -0.41421357f,
                            1.0f to 0.41421357f,
                            0.41421357f to 1.0f,
                            -0.41421357f to 1.0f,
                            -1.0f to 0.41421357f,
                            -1.0f to -0.41421357f,
                        )
                        // Outer vertices 0–7 carry shadow xy of length about 1.08. In the fast
                        // shader this gives a negative LUT coordinate, which clamps to alpha 0, so
                        // the rim fades out fully.
                        for ((u, v) in octagon) {
                            fastShadowMeshVertex(vertices, cursor, u * halfSize + midX, v * halfSize + midY, u, v, w)
                        }
                        if (mode == 1) {
                            // Inner vertices 8–15 lie along the same eight directions as the outer
                            // ones, so every ring quad joins outer vertex k to inner vertex k + 8.
                            val innerScale = innerSize / outerRadius
                            val inner = arrayOf(
                                -0.38268343f to -0.9235795f,
                                0.38268343f to -0.9235795f,
                                0.9235795f to -0.38268343f,
                                0.9235795f to 0.38268343f,
                                0.38268343f to 0.9235795f,
                                -0.38268343f to 0.9235795f,
                                -0.9235795f to 0.38268343f,
                                -0.9235795f to -0.38268343f,
                            )
                            // Inner shadow coordinates are scaled by innerSize / outerRadius, so
                            // the LUT value rises toward the inner ring.
                            for ((u, v) in inner) {
                                fastShadowMeshVertex(
                                    vertices, cursor, u * innerSize + midX, v * innerSize + midY,
                                    u * innerScale, v * innerScale, w,
                                )
                            }
                            indices = IntArray(48)
                            // Each step emits two triangles, (k, k+1, k+9) and (k, k+9, k+8). For
                            // k = 7, next wraps to 0, giving (7, 0, 8) and (7, 8, 15).
                            for (k in 0 until 8) {
                                val next = (k + 1) % 8
                                val base = k * 6
                                indices[base] = k
                                indices[base + 1] = next
                                indices[base + 2] = next + 8
                                indices[base + 3] = k
                                indices[base + 4] = next + 8
                                indices[base + 5] = k + 8
                            }
                        } else {
                            // The centre vertex has shadow xy (0, 0), so its LUT coordinate is the
                            // full 128·w.
                            fastShadowMeshVertex(vertices, cursor, midX, midY, 0.0f, 0.0f, w)
                            // 以中心点（下标 8）为扇心的三角扇
                            indices = IntArray(24) { k ->
                                when (k % 3) {
                                    // Index k in 0..23 forms triangle k/3 from rim vertex k/3, the
                                    // next rim vertex and the centre. For example, the last
                                    // triangle is (7, 0, 8).
                                    0 -> k / 3
                                    1 -> (k / 3 + 1) % 8
                                    else -> 8
                                }
                            }
                        }
                    } else {
                        // Limiting the inset to halfExtent keeps the inset points of opposite
                        // sides from crossing.
                        val inset = min(cornerInset, halfExtent)
                        // Every per-corner array is ordered top-left, top-right, bottom-left,
                        // bottom-right, and the loop below walks that order.
                        val insetX = floatArrayOf(left + inset, right - inset, left + inset, right - inset)
                        val radiusX = floatArrayOf(left + outerRadius, right - outerRadius, left + outerRadius, right - outerRadius)
                        val edgeX = floatArrayOf(left, right, left, right)
                        val insetY = floatArrayOf(top + inset, top + inset, bottom - inset, bottom - inset)
                        val radiusY = floatArrayOf(top + outerRadius, top + outerRadius, bottom - outerRadius, bottom - outerRadius)
                        val edgeY = floatArrayOf(top, top, bottom, bottom)
                        val cornerSpan = outerRadius - inset
                        // When setLength returns null, the zero vector is used as the corner
                        // diagonal.
                        val diagonal = ShadowPoint(cornerSpan, -outerRadius - inset).setLength(1.0f)
                            ?: ShadowPoint(0.0f, 0.0f)
                        val cornerU = inset / (sqrt(2.0).toFloat() * cornerSpan - outerRadius)
                        val w = inset / falloff
                        // Corner k writes six vertices at indices 6k to 6k+5. The inset point has
                        // shadow (0, 0), which is fully opaque in the LUT, while the edge points
                        // with (0, −1) have length 1 and fade to 0.
                        for (k in 0 until 4) {
                            fastShadowMeshVertex(vertices, cursor, insetX[k], insetY[k], 0.0f, 0.0f, w)
                            fastShadowMeshVertex(vertices, cursor, edgeX[k], insetY[k], 0.0f, -1.0f, w)
                            fastShadowMeshVertex(vertices, cursor, edgeX[k], radiusY[k], diagonal.x, diagonal.y, w)
                            fastShadowMeshVertex(vertices, cursor, edgeX[k], edgeY[k], cornerU, cornerU, w)
                            fastShadowMeshVertex(vertices, cursor, radiusX[k], edgeY[k], diagonal.x, diagonal.y, w)
                            fastShadowMeshVertex(vertices, cursor, insetX[k], edgeY[k], 0.0f, -1.0f, w)
                        }
                        // Mode 2 adds the four core vertices at indices 24–27, each with full LUT
                        // intensity.
                        if (mode == 2) {
                            val innerInset = inset + innerSize
                            val innerLeft = left + innerInset
                            val innerTop = top + innerInset
                            fastShadowMeshVertex(vertices, cursor, innerLeft, innerTop, 0.0f, 0.0f, w)
                            val innerRight = right - innerInset
                            fastShadowMeshVertex(vertices, cursor, innerRight, innerTop, 0.0f, 0.0f, w)
                            val innerBottom = bottom - innerInset
                            fastShadowMeshVertex(vertices, cursor, innerLeft, innerBottom, 0.0f, 0.0f, w)
                            fastShadowMeshVertex(vertices, cursor, innerRight, innerBottom, 0.0f, 0.0f, w)
                        }
                        // The index slices are: mode 2 uses 0..96 (32 triangles), mode 1 uses
                        // 24..96 (24 triangles) and mode 0 uses 24..102 (26 triangles).
                        indices = RRectIndices.copyOfRange(if (mode == 2) 0 else 24, if (mode == 0) 102 else 96)
                    }
                    // The largest vertex index here is 27, so narrowing to Short is lossless.
                    val shorts = ShortArray(indices.size) { indices[it].toShort() }
                    // Fast meshes are built in final pixel coordinates, so they get no offset and
                    // are flagged fast, which selects the LUT shader and rounded colour channels.
                    projection = ShadowProjection(
                        ShadowMeshData(vertices, shorts),
                        ShadowPoint(0.0f, 0.0f),
                        true,
                        0.0f,
                        1.0f,
                        0.0f,
                    )
                } else {
                    // 一般路径：沿轮廓投影并细分出阴影网格
                    val halfHeight = sy * height * 0.5f
                    val negAlpha = -totalAlpha
                    val shiftX = (centerX - centerX) * negAlpha
                    // shiftY moves the shadow away from the light's y position, relative to the
                    // shape centre, by totalAlpha.
                    val shiftY = (centerY - (halfHeight + ty)) * negAlpha
                    val shift = ShadowPoint(shiftX, shiftY)
                    // A transparent shape, or a shift larger than half the shape, counts as
                    // backed.
                    val isBacked = transparent || abs(shiftX) > halfWidth || abs(shiftY) > halfHeight
                    val trivial = !isBacked && sqrt(shift.dot(shift)) * scale + scale < blur
                    // Only an opaque, unbacked, non-trivial interior layer traces the outline with
                    // the real translation and light centre; every other case traces it around the
                    // shape's own half-size.
                    val retainOcclusion = interior && !isBacked && !trivial
                    val inSideX = if (retainOcclusion) tx else 0.0f
                    val inSideY = if (retainOcclusion) ty else 0.0f
                    val outSideX = if (retainOcclusion) centerX else halfWidth
                    val outSideY = if (retainOcclusion) centerY else halfHeight
                    // Every tessellator field is reset before the outline calls. The polygon list
                    // is kept in a local so it can be closed and trimmed below.
                    val vision = ShadowTessellator()
                    val polygon = ArrayList<ShadowPoint>()
                    vision.polygon = polygon
                    vision.clip = ArrayList()
                    vision.centroid = ShadowPoint(0.0f, 0.0f)
                    vision.convex = true
                    vision.validUmbra = true
                    vision.direction = 1.0f
                    vision.positions = ArrayList()
                    vision.colors = ArrayList()
                    vision.indices = ArrayList()
                    vision.clipVectors = ArrayList()
                    vision.firstVertex = -1
                    vision.firstOutset = ShadowPoint(0.0f, 0.0f)
                    vision.firstPoint = ShadowPoint(0.0f, 0.0f)
                    vision.previousOutset = ShadowPoint(0.0f, 0.0f)
                    vision.previousPoint = ShadowPoint(0.0f, 0.0f)
                    vision.previousUmbra = -1

                    // currentPoint carries the start point shared by the segments. Each outline begins
                    // there and its last segment ends back on it.
                    val currentPoint = Ref.ObjectRef<ShadowPoint>()
                    val midHeight = height * 0.5f
                    // Ovals start at the middle of the left edge.
                    currentPoint.element = ShadowPoint(0.0f, midHeight)
                    if (oval) {
                        val centerOffset = width * 0.5f
                        // The four quarter-conics pass the corners (0,0), (w,0), (w,h) and (0,h)
                        // in turn, tracing clockwise on screen.
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, 0.0f, 0.0f, centerOffset, 0.0f)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, width, 0.0f, width, midHeight)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, width, height, centerOffset, height)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, 0.0f, height, 0.0f, midHeight)
                    } else if (rounded) {
                        val edge = height - originRadius
                        // RoundRect starts at (0, h − r), runs up the left edge and then turns
                        // clockwise on screen. This matches the CW direction chosen for its Path
                        // below.
                        currentPoint.element = ShadowPoint(0.0f, edge)
                        floatingShadowGeometryLine(currentPoint, interior, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, 0.0f, originRadius)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, 0.0f, 0.0f, originRadius, 0.0f)
                        val topEdge = width - originRadius
                        floatingShadowGeometryLine(currentPoint, interior, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, topEdge, 0.0f)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, width, 0.0f, width, originRadius)
                        floatingShadowGeometryLine(currentPoint, interior, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, width, edge)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, width, height, topEdge, height)
                        floatingShadowGeometryLine(currentPoint, interior, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, originRadius, height)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, 0.0f, height, 0.0f, edge)
                    } else {
                        // Other outlines start at (0, r) and run down the left edge, which is
                        // counter-clockwise on screen and matches the CCW Path direction below.
                        currentPoint.element = ShadowPoint(0.0f, originRadius)
                        val edge2 = height - originRadius
                        floatingShadowGeometryLine(currentPoint, interior, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, 0.0f, edge2)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, 0.0f, height, originRadius, height)
                        val topEdge2 = width - originRadius
                        floatingShadowGeometryLine(currentPoint, interior, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, topEdge2, height)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, width, height, width, edge2)
                        floatingShadowGeometryLine(currentPoint, interior, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, width, originRadius)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, width, 0.0f, topEdge2, 0.0f)
                        floatingShadowGeometryLine(currentPoint, interior, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, originRadius, 0.0f)
                        floatingShadowGeometryConic(interior, currentPoint, vision, sx, inSideX, sy, inSideY, scale, totalAlpha, outSideX, outSideY, 0.0f, 0.0f, 0.0f, originRadius)
                    }
                    // 闭合多边形：首尾相接
                    if (polygon.size > 1 && !vision.accumulate(polygon.last(), polygon[0])) {
                        polygon.removeAt(polygon.size - 1)
                    }
                    if (polygon.size > 2) {
                        // The accumulated centroid sum is divided by 3 × area and shifted back by
                        // polygon[0], following the pattern of a triangle-fan centroid taken
                        // relative to the first point.
                        val centroid = vision.centroid.times(1.0f / (vision.area * 3.0f))
                        vision.centroid = centroid.plus(polygon[0])
                        // When the convexity check fails at the wrap-around corner, the last point
                        // replaces the first and is then removed.
                        if (!vision.checkConvexity(polygon[polygon.size - 2], polygon.last(), polygon[0])) {
                            polygon[0] = polygon.last()
                            polygon.removeAt(polygon.size - 1)
                        }
                    }
                    // The winding sign comes from the signed area, so a positive area gives
                    // direction −1.
                    vision.direction = if (vision.area > 0.0f) -1.0f else 1.0f
                    // Layer 0 passes only the extra growth from adjustedScale, which is zero when
                    // the elevation is 0, while layer 1 passes its full blur.
                    val tess = vision.mesh(
                        if (interior) blur else blur * adjustedScale - blur,
                        blur,
                        if (interior) isBacked else transparent,
                        interior,
                        originRadius,
                    )
                    var meshData: ShadowMeshData? = null
                    if (tess != null) {
                        // 每个顶点 5 个 float：x, y, 0, 0, alpha
                        val triangles = tess.indices
                        val vs = tess.positions
                        // Each vertex takes 5 floats: x, y, two zeros and alpha in 0..1. Example:
                        // i = 7 gives vertex 1, slot 2, which is 0.
                        val buffer = FloatArray(vs.size * 5)
                        for (i in buffer.indices) {
                            val j = i / 5
                            val k = i % 5
                            buffer[i] = when (k) {
                                0 -> vs[j].x
                                1 -> vs[j].y
                                4 -> tess.alpha[j].toFloat() / 255.0f
                                else -> 0.0f
                            }
                        }
                        val tris = ShortArray(triangles.size) { triangles[it].toShort() }
                        meshData = ShadowMeshData(buffer, tris)
                    }
                    // Layer 0 is drawn unshifted. An occluding interior mesh already uses real
                    // coordinates, so it is moved back by −(tx, ty); otherwise the light shift is
                    // applied.
                    val local = if (!interior) ShadowPoint(0.0f, 0.0f) else if (retainOcclusion) ShadowPoint(-tx, -ty) else shift
                    // For layer 0, blur 5 and adjustedScale 1.5 give a path blur of 3.75 and a
                    // stroke of (5 − 3.75) / 2 = 0.625. Layer 1 keeps its full blur, its scale and
                    // no stroke.
                    projection = ShadowProjection(
                        meshData,
                        local,
                        false,
                        if (interior) blur else blur * 0.5f * adjustedScale,
                        if (interior) scale else 1.0f,
                        if (interior) 0.0f else (blur - blur * 0.5f * adjustedScale) * 0.5f,
                    )
                }
                val offset = projection.offset
                val scaledHeight = height * sy
                // The clip rectangle is expressed in the mesh's local space, so it lines up after
                // the canvas is translated by the offset at draw time.
                val localRect = RectF(-offset.x, -offset.y, scaledWidth - offset.x, scaledHeight - offset.y)
                // The paint stays white; the actual colour reaches meshes through u_color and is
                // set on the paint only for paths.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                paint.color = Color.WHITE
                val data = projection.data
                if (data == null) {
                    // 无网格时退化为路径 + 模糊的 RenderNode
                    val radius = shadowRequest.radius
                    val bounds = RectF(0.0f, 0.0f, scaledWidth, scaledHeight)
                    val shape = RectF(bounds)
                    val projScale = projection.scale
                    // Example: width 100, sx 1, zAlpha 0.1 and lightY 40 give left −5 and top −4,
                    // and at scale 1.1 right becomes 105.
                    if (interior) {
                        val shiftScale = -zAlpha.coerceIn(0.0f, 0.95f)
                        shape.left = shiftScale * sx * width * 0.5f
                        shape.top = shiftScale * sy * lightY
                        shape.right = bounds.width() * projScale + shape.left
                        shape.bottom = bounds.height() * projScale + shape.top
                    }
                    val path = Path()
                    if (oval) {
                        path.addOval(shape, Path.Direction.CW)
                    } else {
                        path.addRoundRect(
                            shape,
                            radius * sx * projScale,
                            radius * sy * projScale,
                            if (shadowRequest.outline == CouiShadowOutline.RoundRect) Path.Direction.CW else Path.Direction.CCW,
                        )
                    }
                    // FILL_AND_STROKE with this stroke width grows the filled shape by half the
                    // stroke on each side.
                    paint.style = Paint.Style.FILL_AND_STROKE
                    paint.strokeWidth = max(projection.stroke, 0.0f)
                    val blurRadius = projection.blur
                    // 模糊半径换算为 sigma：radius / √3 + 0.5
                    val sigma = if (blurRadius > 0.0f) blurRadius * 0.57735f + 0.5f else 0.0f
                    val nodeBounds = RectF(shape)
                    val sigmaSpread = 3.0f * sigma
                    // The node bounds are grown by the stroke, three sigmas and 1 px. Example:
                    // 0.625 + 7.995 + 1 = 9.62, rounded up to 10 px per side.
                    nodeBounds.inset(
                        -ceil(paint.strokeWidth + sigmaSpread + 1.0f),
                        -ceil(paint.strokeWidth + sigmaSpread + 1.0f),
                    )
                    // The integer node bounds are rounded outward so no blurred pixels are cut
                    // off.
                    val nodeLeft = floor(nodeBounds.left).toInt()
                    val nodeTop = floor(nodeBounds.top).toInt()
                    val nodeRight = ceil(nodeBounds.right).toInt()
                    val nodeBottom = ceil(nodeBounds.bottom).toInt()
                    var effect: RenderEffect? = if (clipping) {
                        val shader = clipShaders[if (oval) 0 else 1]
                        // u_rect is set in node-local coordinates, since the effect runs on the
                        // node's own image.
                        shader.setFloatUniform(
                            "u_rect",
                            bounds.left - nodeLeft,
                            bounds.top - nodeTop,
                            bounds.right - nodeLeft,
                            bounds.bottom - nodeTop,
                        )
                        RenderEffect.createRuntimeShaderEffect(shader, "image")
                    } else {
                        null
                    }
                    val blurEffect = if (sigma > 0.0f) {
                        RenderEffect.createBlurEffect(sigma, sigma, Shader.TileMode.DECAL)
                    } else {
                        null
                    }
                    if (effect != null && blurEffect != null) {
                        // createChainEffect applies the inner effect first, so the blur runs
                        // before the clip shader.
                        effect = RenderEffect.createChainEffect(effect, blurEffect)
                    } else if (effect == null) {
                        effect = blurEffect
                    }
                    val node = RenderNode("COUI shadow")
                    // The node is placed at its integer bounds; the drawing in the recording step
                    // is shifted by the negative of this origin.
                    node.setPosition(nodeLeft, nodeTop, nodeRight, nodeBottom)
                    node.setClipToBounds(false)
                    node.setRenderEffect(effect)
                    cache = ShadowCache(shadowRequest, projection, paint, node = node, path = path)
                } else {
                    val indices = data.indices
                    val vertices = data.vertices
                    // An empty index list stores a cache with neither mesh nor node, so later
                    // draws skip drawing without rebuilding.
                    if (indices.isEmpty()) {
                        cache = ShadowCache(shadowRequest, projection, paint)
                    } else {
                        // The bounds are collected from the x,y of each 5-float vertex so the Mesh
                        // knows its drawn area.
                        val bounds = RectF(vertices[0], vertices[1], vertices[0], vertices[1])
                        for (k in vertices.indices step 5) {
                            bounds.left = min(bounds.left, vertices[k])
                            bounds.top = min(bounds.top, vertices[k + 1])
                            bounds.right = max(bounds.right, vertices[k])
                            bounds.bottom = max(bounds.bottom, vertices[k + 1])
                        }
                        val fast = projection.fast
                        // The specification index is 0 or 1 for fast meshes and 2 or 3 otherwise,
                        // and it is even only for clipped ovals. Example: a fast clipped oval uses
                        // 0, and a general unclipped rectangle uses 3.
                        val specification = specifications[(if (fast) 0 else 2) + (if (oval && clipping) 0 else 1)]
                        val mesh = Mesh(
                            specification,
                            Mesh.TRIANGLES,
                            FloatBuffer.wrap(vertices),
                            vertices.size / 5,
                            ShortBuffer.wrap(indices),
                            bounds,
                        )
                        if (oval && clipping) {
                            mesh.setFloatUniform("u_rect", localRect.left, localRect.top, localRect.right, localRect.bottom)
                        }
                        // Non-oval clipping uses a fresh shader per cache so its u_rect is not
                        // overwritten by other slots.
                        val shader = if (!oval && clipping) {
                            RuntimeShader(materialClipSource).apply {
                                setFloatUniform("u_rect", localRect.left, localRect.top, localRect.right, localRect.bottom)
                            }
                        } else {
                            null
                        }
                        // 快速路径的画笔采样 LUT，裁切 shader 改为绘制时的 clipShader
                        paint.shader = if (fast) lutShader else shader
                        cache = ShadowCache(
                            shadowRequest,
                            projection,
                            paint,
                            mesh = mesh,
                            clipShader = if (fast) shader else null,
                        )
                    }
                }
                slots[slot][index] = cache
            }
            val cachedPaint = cache.paint
            val root = cache.node
            val focus = cache.mesh
            val focusState = cache.color
            // The recolour step runs on first use (color still null), on any colour change, and
            // when the node's display list has been discarded.
            if (focusState == null || focusState != shadowColor || (root != null && !root.hasDisplayList())) {
                cache.color = shadowColor
                if (focus != null) {
                    // The colour is premultiplied: each channel is multiplied by alpha/255.
                    // Example: alpha 128 and red 255 give c = 128, so the red uniform is 128/255.
                    val colorAlpha = Color.alpha(shadowColor) / 255.0f
                    focus.setFloatUniform(
                        "u_color",
                        updateColorChannel(colorAlpha, cache, Color.red(shadowColor)),
                        updateColorChannel(colorAlpha, cache, Color.green(shadowColor)),
                        updateColorChannel(colorAlpha, cache, Color.blue(shadowColor)),
                        colorAlpha,
                    )
                }
                root?.let {
                    val cacheCanvas = it.beginRecording()
                    // Translating by the negative node origin maps shape coordinates into the
                    // node's local space.
                    cacheCanvas.translate(-it.left.toFloat(), -it.top.toFloat())
                    if (focus != null) {
                        cacheCanvas.drawMesh(focus, BlendMode.MODULATE, cachedPaint)
                    } else {
                        val shape = cache.path
                        if (shape != null) {
                            // The path paint gets the full shadow colour here, because paths have
                            // no u_color uniform.
                            cachedPaint.color = shadowColor
                            cacheCanvas.drawPath(shape, cachedPaint)
                        }
                    }
                    it.endRecording()
                }
            }
            // A node is drawn at its own recorded position. A mesh is drawn after translating by
            // the projection offset, with the optional clip shader, inside save/restore so neither
            // leaks to later drawing.
            if (root != null) {
                canvas.drawRenderNode(root)
            } else if (focus != null) {
                canvas.save()
                val localOffset = cache.projection.offset
                canvas.translate(localOffset.x, localOffset.y)
                val shader = cache.clipShader
                shader?.let { canvas.clipShader(it) }
                canvas.drawMesh(focus, BlendMode.MODULATE, cachedPaint)
                canvas.restore()
            }
            // Clearing the flag keeps this layer's transparency from leaking into the next layer
            // before amount is checked again.
            transparent = false
            if (index == 1) break
            index++
        }
    }

    /**
     * The key compares every float with compareTo, so NaN equals NaN while 0.0 and −0.0 differ;
     * hashCode uses the same Float values, so the two stay consistent. A key is never changed
     * after it is stored.
     */
    class ShadowKey {
        var width = 0.0f
        var height = 0.0f
        var sx = 0.0f
        var sy = 0.0f
        var x = 0.0f
        var y = 0.0f
        var transparent = false
        var elevation = 0.0f
        var lightY = 0.0f
        var lightZ = 0.0f
        var lightRadius = 0.0f
        /**
         * A null outline hashes to 0 through Kotlin's nullable hashCode.
         */
        var outline: CouiShadowOutline? = null
        var radius = 0.0f
        var clipping = false

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ShadowKey) return false

            if (width.compareTo(other.width) != 0) return false
            if (height.compareTo(other.height) != 0) return false
            if (sx.compareTo(other.sx) != 0) return false
            if (sy.compareTo(other.sy) != 0) return false
            if (x.compareTo(other.x) != 0) return false
            if (y.compareTo(other.y) != 0) return false
            if (transparent != other.transparent) return false
            if (elevation.compareTo(other.elevation) != 0) return false
            if (lightY.compareTo(other.lightY) != 0) return false
            if (lightZ.compareTo(other.lightZ) != 0) return false
            if (lightRadius.compareTo(other.lightRadius) != 0) return false
            if (outline != other.outline) return false
            if (radius.compareTo(other.radius) != 0) return false
            if (clipping != other.clipping) return false

            return true
        }

        override fun hashCode(): Int {
            var result = width.hashCode()
            result = 31 * result + height.hashCode()
            result = 31 * result + sx.hashCode()
            result = 31 * result + sy.hashCode()
            result = 31 * result + x.hashCode()
            result = 31 * result + y.hashCode()
            result = 31 * result + transparent.hashCode()
            result = 31 * result + elevation.hashCode()
            result = 31 * result + lightY.hashCode()
            result = 31 * result + lightZ.hashCode()
            result = 31 * result + lightRadius.hashCode()
            result = 31 * result + outline.hashCode()
            result = 31 * result + radius.hashCode()
            result = 31 * result + clipping.hashCode()
            return result
        }

        /**
         * Lists every field, so two keys that print the same also compare equal.
         */
        override fun toString(): String {
            return "ShadowKey(width=$width, height=$height, sx=$sx, sy=$sy, x=$x, y=$y, transparent=$transparent, elevation=$elevation, lightY=$lightY, lightZ=$lightZ, lightRadius=$lightRadius, outline=$outline, radius=$radius, clipping=$clipping)"
        }
    }

    // 单个槽位层的缓存：几何、画笔与绘制资源，color 记录上次写入的颜色
    private class ShadowCache(
        val key: ShadowKey,
        val projection: ShadowProjection,
        val paint: Paint,
        val mesh: Mesh? = null,
        val node: RenderNode? = null,
        val path: Path? = null,
        val clipShader: RuntimeShader? = null,
    ) {
        /**
         * A null value forces the first recolour and recording, even when the first shadow colour
         * would match.
         */
        var color: Int? = null
    }

    private companion object {
        /**
         * Turns a channel into a premultiplied 0..1 uniform. Fast meshes round to the nearest
         * 1/255 (127.6 becomes 128/255), while other meshes keep the exact value.
         */
        fun updateColorChannel(scale: Float, cache: ShadowCache, color: Int): Float {
            val c = scale * color
            return if (cache.projection.fast) {
                floor(c + 0.5f) / 255.0f
            } else {
                c / 255.0f
            }
        }
    }
}
