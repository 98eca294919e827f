package com.ralbevio.coui.shape;

import android.graphics.Path;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.graphics.AndroidPath;
import androidx.compose.ui.graphics.AndroidPath_androidKt;
import androidx.compose.ui.graphics.Outline;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.LayoutDirection;

import kotlin.ranges.RangesKt;

/**
 * 超椭圆（superellipse）圆角形状。
 *
 * 超椭圆公式：|x/a|^n + |y/b|^n = 1，其中 n 为 cornerWeight（默认 2.5，不小于 2）。
 */
public final class CouiShape implements Shape {

    /**
     * radius is in dp: it is multiplied by density and compared and printed as Dp.
     */
    public final float radius;
    public final float cornerWeight;

    public CouiShape(float radius) {
        this(radius, 2.5f);
    }

    /**
     * The fields are set before validation. NaN fails both checks because every comparison with it
     * is false.
     */
    public CouiShape(float radius, float cornerWeight) {
        this.radius = radius;
        this.cornerWeight = cornerWeight;
        if (!(Math.abs(radius) <= Float.MAX_VALUE && radius >= 0f)) {
            throw new IllegalArgumentException("圆角半径必须为有限非负值");
        }
        if (!(Math.abs(cornerWeight) <= Float.MAX_VALUE && cornerWeight >= 2f)) {
            throw new IllegalArgumentException("圆角权重必须为有限值且不小于 2, 与轮廓 Shader 保持一致");
        }
    }

    @Override
    public Outline createOutline_Pq9zytI(long size, LayoutDirection layoutDirection, Density density) {
        float width = Float.intBitsToFloat((int) (size >> 32));
        float height = Float.intBitsToFloat((int) (size & 0xFFFF_FFFFL));
        float minDimension = Size.getMinDimension_impl(size);
        // The radius is converted to px and clamped to half the shorter side, with a negative side
        // treated as 0. Example: 20 dp at density 3 is 60 px, clamped to 40 for a 100x80 size.
        float radiusPx = RangesKt.coerceIn(
                radius * density.getDensity(),
                0f,
                (minDimension < 0f ? 0f : minDimension) / 2f
        );

        // A zero radius gives a plain rectangle instead of a path.
        if (radiusPx == 0f) {
            return new Outline.Rectangle(new Rect(
                    0,
                    0,
                    width,
                    height
            ));
        } else {
            // Segment count per corner grows with the corner radius and weight.
            double exponent = 1.0 / cornerWeight;
            double unitMax = Math.pow(0.5, exponent);
            // Example: n 2.5 and radiusPx 40 give unitMax about 0.758, so sqrt(1.5*40*0.758/0.2)
            // is about 15.08, which rounds up to 16 segments. There is always at least one
            // segment.
            int segments = Math.max(1, (int) Math.ceil(Math.sqrt(
                    (cornerWeight - 1.0) * radiusPx * unitMax / 0.2
            )));
            double[] unitX = new double[segments + 1];
            for (int u = 0; u <= segments; u++) {
                // Computed once here and reused for all four corners and both halves of each
                // corner.
                unitX[u] = Math.pow(1.0 - Math.pow(u * unitMax / segments, cornerWeight), exponent);
            }
            AndroidPath path = AndroidPath_androidKt.Path();
            Path internalPath = path.internalPath;
            // Starts at the end of the top-left corner on the top edge. Straight edges come from
            // the line between consecutive corners.
            internalPath.moveTo(radiusPx, 0f);
            for (int edge = 0; edge < 4; edge++) {
                // Each corner uses 2*segments+1 points. At u == segments both coordinates equal
                // 0.5^(1/n), so the two halves meet.
                for (int line = 0; line <= segments * 2; line++) {
                    boolean increasing = line <= segments;
                    int u = increasing ? line : segments * 2 - line;
                    // Each corner walks u up to 0.5^(1/n) and back down; the
                    // other coordinate is (1 - u^n)^(1/n).
                    double unitU = u * unitMax / segments;
                    float radialInset = (float) (radiusPx * (increasing ? unitU : unitX[u]));
                    float tangentalInset = (float) ((increasing ? unitX[u] : unitU) * radiusPx);
                    // The corners go top-right, bottom-right, bottom-left, then top-left,
                    // clockwise in screen coordinates. Each corner starts on one edge and ends on
                    // the next: for example, top-right runs from (width-radius, 0) to (width,
                    // radius).
                    switch (edge) {
                        case 0:
                            path.lineTo(width - radiusPx + radialInset, radiusPx - tangentalInset);
                            break;
                        case 1:
                            path.lineTo(width - radiusPx + tangentalInset, height - radiusPx + radialInset);
                            break;
                        case 2:
                            path.lineTo(radiusPx - radialInset, height - radiusPx + tangentalInset);
                            break;
                        default:
                            path.lineTo(radiusPx - tangentalInset, radiusPx - radialInset);
                    }
                }
            }
            internalPath.close();
            return new Outline.Generic(path);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CouiShape)) return false;
        CouiShape that = (CouiShape) other;
        // cornerWeight uses Float.compare, consistent with the Float.hashCode used in hashCode.
        return Dp.equals_impl0(radius, that.radius) && Float.compare(cornerWeight, that.cornerWeight) == 0;
    }

    @Override
    public int hashCode() {
        int result = Float.hashCode(radius);
        result = 31 * result + Float.hashCode(cornerWeight);
        return result;
    }

    @Override
    public String toString() {
        return "CouiShape(" +
                "radius=" + Dp.toString_impl(radius) +
                ", cornerWeight=" + cornerWeight +
                ")";
    }
}
