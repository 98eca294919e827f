package com.ralbevio.coui.shape

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 超椭圆（superellipse）圆角形状。
 *
 * 超椭圆公式：|x/a|^n + |y/b|^n = 1，其中 n 为 cornerWeight（默认 2.5，不小于 2）。
 */
class CouiShape(
    /**
     * radius is in dp: it is multiplied by density and compared and printed as Dp.
     */
    @JvmField val radius: Float,
    @JvmField val cornerWeight: Float,
) : Shape {

    constructor(radius: Float) : this(radius, 2.5f)

    /**
     * The fields are set before validation. NaN fails both checks because every comparison with it
     * is false.
     */
    init {
        if (!(Math.abs(radius) <= Float.MAX_VALUE && radius >= 0f)) {
            throw IllegalArgumentException("圆角半径必须为有限非负值")
        }
        if (!(Math.abs(cornerWeight) <= Float.MAX_VALUE && cornerWeight >= 2f)) {
            throw IllegalArgumentException("圆角权重必须为有限值且不小于 2, 与轮廓 Shader 保持一致")
        }
    }

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val width = size.width
        val height = size.height
        val minDimension = size.minDimension
        // The radius is converted to px and clamped to half the shorter side, with a negative side
        // treated as 0. Example: 20 dp at density 3 is 60 px, clamped to 40 for a 100x80 size.
        val radiusPx = (radius * density.density).coerceIn(
                0f,
                (if (minDimension < 0f) 0f else minDimension) / 2f
        )

        // A zero radius gives a plain rectangle instead of a path.
        if (radiusPx == 0f) {
            return Outline.Rectangle(Rect(
                    0f,
                    0f,
                    width,
                    height
            ))
        } else {
            // Segment count per corner grows with the corner radius and weight.
            val exponent = 1.0 / cornerWeight
            val unitMax = 0.5.pow(exponent)
            // Example: n 2.5 and radiusPx 40 give unitMax about 0.758, so sqrt(1.5*40*0.758/0.2)
            // is about 15.08, which rounds up to 16 segments. There is always at least one
            // segment.
            val segments = max(1, ceil(sqrt(
                    (cornerWeight - 1.0) * radiusPx * unitMax / 0.2
            )).toInt())
            val unitX = DoubleArray(segments + 1)
            for (u in 0..segments) {
                // Computed once here and reused for all four corners and both halves of each
                // corner.
                unitX[u] = (1.0 - (u * unitMax / segments).pow(cornerWeight.toDouble())).pow(exponent)
            }
            val path = Path()
            val internalPath = path.asAndroidPath()
            // Starts at the end of the top-left corner on the top edge. Straight edges come from
            // the line between consecutive corners.
            internalPath.moveTo(radiusPx, 0f)
            for (edge in 0 until 4) {
                // Each corner uses 2*segments+1 points. At u == segments both coordinates equal
                // 0.5^(1/n), so the two halves meet.
                for (line in 0..segments * 2) {
                    val increasing = line <= segments
                    val u = if (increasing) line else segments * 2 - line
                    // Each corner walks u up to 0.5^(1/n) and back down; the
                    // other coordinate is (1 - u^n)^(1/n).
                    val unitU = u * unitMax / segments
                    val radialInset = (radiusPx * (if (increasing) unitU else unitX[u])).toFloat()
                    val tangentalInset = ((if (increasing) unitX[u] else unitU) * radiusPx).toFloat()
                    // The corners go top-right, bottom-right, bottom-left, then top-left,
                    // clockwise in screen coordinates. Each corner starts on one edge and ends on
                    // the next: for example, top-right runs from (width-radius, 0) to (width,
                    // radius).
                    when (edge) {
                        0 ->
                            path.lineTo(width - radiusPx + radialInset, radiusPx - tangentalInset)
                        1 ->
                            path.lineTo(width - radiusPx + tangentalInset, height - radiusPx + radialInset)
                        2 ->
                            path.lineTo(radiusPx - radialInset, height - radiusPx + tangentalInset)
                        else ->
                            path.lineTo(radiusPx - tangentalInset, radiusPx - radialInset)
                    }
                }
            }
            internalPath.close()
            return Outline.Generic(path)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CouiShape) return false
        val that = other
        // cornerWeight uses Float.compare, consistent with the Float.hashCode used in hashCode.
        return Dp(radius) == Dp(that.radius) && cornerWeight.compareTo(that.cornerWeight) == 0
    }

    override fun hashCode(): Int {
        var result = radius.hashCode()
        result = 31 * result + cornerWeight.hashCode()
        return result
    }

    override fun toString(): String {
        return "CouiShape(" +
                "radius=" + Dp(radius) +
                ", cornerWeight=" + cornerWeight +
                ")"
    }
}
