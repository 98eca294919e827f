package com.ralbevio.coui.shape

import android.util.LruCache

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 精确胶囊形状：轮廓取自有符号距离场的零值边界。
 *
 * This is a stateless shared instance. Per-size results live in quarterContours.
 */
object CouiCapsuleShape : Shape {
    /** 轮廓细分的最大递归深度。 */
    private const val QUARTER_SEGMENTS = 16

    /** 按尺寸缓存的一个象限轮廓，包含边界上的起点、终点与途中点；完整轮廓由四次镜像拼接。 */
    @JvmField val quarterContours = LruCache<Size, List<Offset>>(16)

    override fun createOutline(
            size: Size,
            layoutDirection: LayoutDirection,
            density: Density
    ): Outline {
        val path = Path()
        val internalPath = path.asAndroidPath()
        val width = size.width
        val height = size.height
        // A zero or negative width or height yields an empty path outline.
        if (width <= 0f || height <= 0f) {
            return Outline.Generic(path)
        }

        val cacheKey = size
        // The LruCache holds up to 16 sizes. Equal sizes reuse one quarter contour.
        var quarter: List<Offset>? = quarterContours.get(cacheKey)
        if (quarter == null) {
            val halfWidth = width * 0.5
            val halfHeight = height * 0.5
            // If the centre itself is not inside, the shape has no interior. An empty list is
            // cached so later calls skip the search.
            if (capsuleSdf(0.0, 0.0, halfWidth, halfHeight) >= 0.0) {
                quarter = emptyList()
            } else {
                val contour = ArrayList<Offset>()
                // append() adds only segment end points, so the start point at angle 0 (the
                // positive x axis) is added here first.
                contour.add(Offset(contourPoint(halfWidth, halfHeight, 0.0)))
                quarter = contour
                val topAngle = Math.PI * 0.5
                appendContourArc(
                        contour,
                        halfWidth,
                        halfHeight,
                        0.0,
                        quarter.first().packedValue,
                        topAngle,
                        contourPoint(halfWidth, halfHeight, topAngle),
                        0
                )
            }
            quarterContours.put(size, quarter)
        }
        if (quarter.isEmpty()) return Outline.Generic(path)

        val halfWidth = width * 0.5
        val halfHeight = height * 0.5
        // The first point lies at angle 0, where sin is 0, so y is exactly halfHeight.
        internalPath.moveTo(
                (quarter.first().x + halfWidth).toFloat(),
                halfHeight.toFloat()
        )
        // The quarter is mirrored into four quadrants: (+x,+y), (-x,+y), (-x,-y), (+x,-y). Odd
        // quadrants are walked in reverse so each one starts where the previous ended. The outline
        // stays continuous, with one repeated point at each join.
        for (edge in 0 until 4) {
            for (index in quarter.indices) {
                val source = if (edge % 2 == 0) index else quarter.size - 1 - index
                val point = quarter[source]
                val x = point.x
                val y = point.y
                path.lineTo(
                        (halfWidth + (if (edge == 1 || edge == 2) -x else x)).toFloat(),
                        (halfHeight + (if (edge >= 2) -y else y)).toFloat()
                )
            }
        }
        internalPath.close()
        return Outline.Generic(path)
    }

    /**
     * 沿给定角度二分查找轮廓上的点，固定 32 次迭代；返回打包的 Offset。
     */
    @JvmStatic
    fun contourPoint(halfWidth: Double, halfHeight: Double, angle: Double): Long {
        // Binary search along the ray from the centre. It assumes the centre is inside (checked by
        // the caller) and the bounding-box corner distance is outside. Example: for 100x40, high
        // starts near 53.85, and 32 halvings leave an interval of about 1.25e-8.
        val directionX = cos(angle)
        val directionY = sin(angle)
        var low = 0.0
        var high = hypot(halfWidth, halfHeight)
        for (i in 0 until 32) {
            val middle = (low + high) * 0.5
            if (capsuleSdf(middle * directionX, middle * directionY, halfWidth, halfHeight) < 0.0) {
                low = middle
            } else {
                high = middle
            }
        }
        val distance = (low + high) * 0.5
        val x = (distance * directionX).toFloat()
        val y = (distance * directionY).toFloat()
        return x.toRawBits().toLong() shl 32 or (y.toRawBits().toLong() and 0xFFFF_FFFFL)
    }

    @JvmStatic
    fun appendContourArc(
            output: ArrayList<Offset>,
            halfWidth: Double,
            halfHeight: Double,
            startAngle: Double,
            startPoint: Long,
            endAngle: Double,
            endPoint: Long,
            depth: Int
    ) {
        // Splits the angle range until the arc midpoint is within 0.025 px of the chord, or depth
        // reaches 16. The left half is added before the right half, so points stay ordered by
        // angle. At most 2^16 points are added per quarter.
        val middleAngle = (startAngle + endAngle) * 0.5
        val middlePoint = contourPoint(halfWidth, halfHeight, middleAngle)
        val midpointX = (Float.fromBits((middlePoint shr 32).toInt())
                - (Float.fromBits((startPoint shr 32).toInt()) + Float.fromBits((endPoint shr 32).toInt())) * 0.5f).toDouble()
        val midpointY = (Float.fromBits((middlePoint and 0xFFFF_FFFFL).toInt())
                - (Float.fromBits((startPoint and 0xFFFF_FFFFL).toInt()) + Float.fromBits((endPoint and 0xFFFF_FFFFL).toInt())) * 0.5f).toDouble()
        // The negated comparison also treats a NaN deviation as flat, which ends the recursion.
        if (!(hypot(midpointX, midpointY) > 0.025) || depth >= QUARTER_SEGMENTS) {
            output.add(Offset(endPoint))
            return
        }
        appendContourArc(output, halfWidth, halfHeight, startAngle, startPoint, middleAngle, middlePoint, depth + 1)
        appendContourArc(output, halfWidth, halfHeight, middleAngle, middlePoint, endAngle, endPoint, depth + 1)
    }

    /**
     * 胶囊的有符号距离场：点在内部时为负。
     */
    @JvmStatic
    fun capsuleSdf(pointX: Double, pointY: Double, halfWidth: Double, halfHeight: Double): Double {
        // When the half sizes are equal, the shape is handled as horizontal.
        val vertical = halfWidth < halfHeight
        val primaryNormal = hypot(if (vertical) pointY else pointX, 1.0)
        val secondaryNormal = hypot(if (vertical) pointX else pointY, 1.0)
        val halfExtent = if (vertical) halfWidth else halfHeight
        val halfGap = primaryNormal - abs(halfWidth - halfHeight)
        val straightSdf = max(halfGap, 0.0)
        // The constants scale with the shorter half side. Example: halfExtent 40 gives cornerScale
        // 0.5 and cornerRadius 13.3.
        val cornerScale = halfExtent / 80.0
        val cornerRadius = 26.6 * cornerScale
        val closestNoTangent = 0.5 * (sqrt(halfGap * halfGap + cornerRadius * cornerRadius) + halfGap)
        // The 0.001 floor keeps the divisors below non-zero for tiny shapes. secondaryMax divides
        // one term and secondaryMin equals the other divisor.
        val secondaryMin = max(60.0 * cornerScale, 0.001)
        val secondaryMax = max(70.0 * cornerScale, 0.001)
        // Both ratios are clamped to [0, 1] so the smoothstep results also stay in [0, 1].
        val secondaryRaw = (abs(halfGap) / secondaryMax).coerceIn(0.0, 1.0)
        val edgeStart = halfExtent - secondaryMin
        val primaryRaw = ((secondaryNormal - edgeStart) / (halfExtent - edgeStart)).coerceIn(0.0, 1.0)
        // smoothstep: t * t * (3 - 2t)
        val secondaryEase = (3.0 - secondaryRaw * 2.0) * (secondaryRaw * secondaryRaw)
        val primaryEase = (3.0 - primaryRaw * 2.0) * (primaryRaw * primaryRaw)
        val outsideSdf = (closestNoTangent - straightSdf) * (1.0 - secondaryEase) * primaryEase + straightSdf
        return hypot(outsideSdf, secondaryNormal) - halfExtent
    }
}
