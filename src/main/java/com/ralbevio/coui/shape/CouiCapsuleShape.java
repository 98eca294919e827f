package com.ralbevio.coui.shape;

import android.graphics.Path;
import android.util.LruCache;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.graphics.AndroidPath;
import androidx.compose.ui.graphics.AndroidPath_androidKt;
import androidx.compose.ui.graphics.Outline;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/**
 * 精确胶囊形状：轮廓取自有符号距离场的零值边界。
 */
public final class CouiCapsuleShape implements Shape {
    /** 轮廓细分的最大递归深度。 */
    private static final int QUARTER_SEGMENTS = 16;

    /**
     * This is a stateless shared instance. Per-size results live in quarterContours.
     */
    public static final CouiCapsuleShape INSTANCE = new CouiCapsuleShape();
    /** 按尺寸缓存的一个象限轮廓，包含边界上的起点、终点与途中点；完整轮廓由四次镜像拼接。 */
    public static final LruCache<Size, List<Offset>> quarterContours = new LruCache<>(16);

    @Override
    public Outline createOutline_Pq9zytI(
            long size,
            LayoutDirection layoutDirection,
            Density density
    ) {
        AndroidPath path = AndroidPath_androidKt.Path();
        Path internalPath = path.internalPath;
        float width = Float.intBitsToFloat((int) (size >> 32));
        float height = Float.intBitsToFloat((int) (size & 0xFFFF_FFFFL));
        // A zero or negative width or height yields an empty path outline.
        if (width <= 0f || height <= 0f) {
            return new Outline.Generic(path);
        }

        Size cacheKey = Size.box_impl(size);
        // The LruCache holds up to 16 sizes. Equal sizes reuse one quarter contour.
        List<Offset> quarter = quarterContours.get(cacheKey);
        if (quarter == null) {
            double halfWidth = width * 0.5;
            double halfHeight = height * 0.5;
            // If the centre itself is not inside, the shape has no interior. An empty list is
            // cached so later calls skip the search.
            if (capsuleSdf(0.0, 0.0, halfWidth, halfHeight) >= 0.0) {
                quarter = Collections.emptyList();
            } else {
                ArrayList<Offset> contour = new ArrayList<>();
                // append() adds only segment end points, so the start point at angle 0 (the
                // positive x axis) is added here first.
                contour.add(Offset.box_impl(buildQuarterContour_uvyYCjk$point(halfWidth, halfHeight, 0.0)));
                quarter = contour;
                double topAngle = Math.PI * 0.5;
                buildQuarterContour_uvyYCjk$append(
                        contour,
                        halfWidth,
                        halfHeight,
                        0.0,
                        CollectionsKt.first(quarter).packedValue,
                        topAngle,
                        buildQuarterContour_uvyYCjk$point(halfWidth, halfHeight, topAngle),
                        0
                );
            }
            quarterContours.put(Size.box_impl(size), quarter);
        }
        if (quarter.isEmpty()) return new Outline.Generic(path);

        double halfWidth = width * 0.5;
        double halfHeight = height * 0.5;
        // The first point lies at angle 0, where sin is 0, so y is exactly halfHeight.
        internalPath.moveTo(
                (float) (Float.intBitsToFloat((int) (CollectionsKt.first(quarter).packedValue >> 32)) + halfWidth),
                (float) halfHeight
        );
        // The quarter is mirrored into four quadrants: (+x,+y), (-x,+y), (-x,-y), (+x,-y). Odd
        // quadrants are walked in reverse so each one starts where the previous ended. The outline
        // stays continuous, with one repeated point at each join.
        for (int edge = 0; edge < 4; edge++) {
            for (int index : RangesKt.getIndices(quarter)) {
                int source = (edge % 2 == 0) ? index : quarter.size() - 1 - index;
                Offset point = quarter.get(source);
                float x = Float.intBitsToFloat((int) (point.packedValue >> 32));
                float y = Float.intBitsToFloat((int) (point.packedValue & 0xFFFF_FFFFL));
                path.lineTo(
                        (float) (halfWidth + ((edge == 1 || edge == 2) ? -x : x)),
                        (float) (halfHeight + (edge >= 2 ? -y : y))
                );
            }
        }
        internalPath.close();
        return new Outline.Generic(path);
    }

    /**
     * 沿给定角度二分查找轮廓上的点，固定 32 次迭代；返回打包的 Offset。
     */
    public static long buildQuarterContour_uvyYCjk$point(double halfWidth, double halfHeight, double angle) {
        // Binary search along the ray from the centre. It assumes the centre is inside (checked by
        // the caller) and the bounding-box corner distance is outside. Example: for 100x40, high
        // starts near 53.85, and 32 halvings leave an interval of about 1.25e-8.
        double directionX = Math.cos(angle);
        double directionY = Math.sin(angle);
        double low = 0.0;
        double high = Math.hypot(halfWidth, halfHeight);
        for (int i = 0; i < 32; i++) {
            double middle = (low + high) * 0.5;
            if (capsuleSdf(middle * directionX, middle * directionY, halfWidth, halfHeight) < 0.0) {
                low = middle;
            } else {
                high = middle;
            }
        }
        double distance = (low + high) * 0.5;
        float x = (float) (distance * directionX);
        float y = (float) (distance * directionY);
        return (long) Float.floatToRawIntBits(x) << 32 | (Float.floatToRawIntBits(y) & 0xFFFF_FFFFL);
    }

    public static void buildQuarterContour_uvyYCjk$append(
            ArrayList<Offset> output,
            double halfWidth,
            double halfHeight,
            double startAngle,
            long startPoint,
            double endAngle,
            long endPoint,
            int depth
    ) {
        // Splits the angle range until the arc midpoint is within 0.025 px of the chord, or depth
        // reaches 16. The left half is added before the right half, so points stay ordered by
        // angle. At most 2^16 points are added per quarter.
        double middleAngle = (startAngle + endAngle) * 0.5;
        long middlePoint = buildQuarterContour_uvyYCjk$point(halfWidth, halfHeight, middleAngle);
        double midpointX = (Float.intBitsToFloat((int) (middlePoint >> 32))
                - (Float.intBitsToFloat((int) (startPoint >> 32)) + Float.intBitsToFloat((int) (endPoint >> 32))) * 0.5f);
        double midpointY = (Float.intBitsToFloat((int) (middlePoint & 0xFFFF_FFFFL))
                - (Float.intBitsToFloat((int) (startPoint & 0xFFFF_FFFFL)) + Float.intBitsToFloat((int) (endPoint & 0xFFFF_FFFFL))) * 0.5f);
        // The negated comparison also treats a NaN deviation as flat, which ends the recursion.
        if (!(Math.hypot(midpointX, midpointY) > 0.025) || depth >= QUARTER_SEGMENTS) {
            output.add(Offset.box_impl(endPoint));
            return;
        }
        buildQuarterContour_uvyYCjk$append(output, halfWidth, halfHeight, startAngle, startPoint, middleAngle, middlePoint, depth + 1);
        buildQuarterContour_uvyYCjk$append(output, halfWidth, halfHeight, middleAngle, middlePoint, endAngle, endPoint, depth + 1);
    }

    /**
     * 胶囊的有符号距离场：点在内部时为负。
     */
    public static double capsuleSdf(double pointX, double pointY, double halfWidth, double halfHeight) {
        // When the half sizes are equal, the shape is handled as horizontal.
        boolean vertical = halfWidth < halfHeight;
        double primaryNormal = Math.hypot(vertical ? pointY : pointX, 1.0);
        double secondaryNormal = Math.hypot(vertical ? pointX : pointY, 1.0);
        double halfExtent = vertical ? halfWidth : halfHeight;
        double halfGap = primaryNormal - Math.abs(halfWidth - halfHeight);
        double straightSdf = Math.max(halfGap, 0.0);
        // The constants scale with the shorter half side. Example: halfExtent 40 gives cornerScale
        // 0.5 and cornerRadius 13.3.
        double cornerScale = halfExtent / 80.0;
        double cornerRadius = 26.6 * cornerScale;
        double closestNoTangent = 0.5 * (Math.sqrt(halfGap * halfGap + cornerRadius * cornerRadius) + halfGap);
        // The 0.001 floor keeps the divisors below non-zero for tiny shapes. secondaryMax divides
        // one term and secondaryMin equals the other divisor.
        double secondaryMin = Math.max(60.0 * cornerScale, 0.001);
        double secondaryMax = Math.max(70.0 * cornerScale, 0.001);
        // Both ratios are clamped to [0, 1] so the smoothstep results also stay in [0, 1].
        double secondaryRaw = RangesKt.coerceIn(Math.abs(halfGap) / secondaryMax, 0.0, 1.0);
        double edgeStart = halfExtent - secondaryMin;
        double primaryRaw = RangesKt.coerceIn((secondaryNormal - edgeStart) / (halfExtent - edgeStart), 0.0, 1.0);
        // smoothstep: t * t * (3 - 2t)
        double secondaryEase = (3.0 - secondaryRaw * 2.0) * (secondaryRaw * secondaryRaw);
        double primaryEase = (3.0 - primaryRaw * 2.0) * (primaryRaw * primaryRaw);
        double outsideSdf = (closestNoTangent - straightSdf) * (1.0 - secondaryEase) * primaryEase + straightSdf;
        return Math.hypot(outsideSdf, secondaryNormal) - halfExtent;
    }
}
