/*
 * Immutable 2D float vector. Cross and dot return scalars, while plus, minus and times each return
 * a new point. setLength rescales the vector to a given length, or yields null when that fails.
 */
package com.ralbevio.coui.effect;

public final class ShadowPoint {

    public final float x;

    public final float y;

    public ShadowPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final float cross(ShadowPoint shadowPoint) {
        // Returns the z part of the 3D cross product; for example (1,0)×(0,1)=1 and
        // (0,1)×(1,0)=-1, so the sign tells which side the argument turns to.
        return (this.x * shadowPoint.y) - (this.y * shadowPoint.x);
    }

    public final float dot(ShadowPoint shadowPoint) {
        return (this.y * shadowPoint.y) + (this.x * shadowPoint.x);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShadowPoint)) {
            return false;
        }
        ShadowPoint shadowPoint = (ShadowPoint) obj;
        return Float.compare(this.x, shadowPoint.x) == 0 && Float.compare(this.y, shadowPoint.y) == 0;
    }

    public final int hashCode() {
        return Float.hashCode(this.y) + (Float.hashCode(this.x) * 31);
    }

    public final ShadowPoint minus(ShadowPoint shadowPoint) {
        return new ShadowPoint(this.x - shadowPoint.x, this.y - shadowPoint.y);
    }

    public final ShadowPoint plus(ShadowPoint shadowPoint) {
        return new ShadowPoint(this.x + shadowPoint.x, this.y + shadowPoint.y);
    }

    // 缩放到指定长度；结果非有限值或为零向量时返回 null
    public final ShadowPoint setLength(float length) {
        // Example: (3,4) with length 10 has magnitude 5, giving factor 2 and result (6,8). The
        // zero vector gives 10/0 = infinity, then 0*infinity = NaN, which fails the check and
        // returns null.
        ShadowPoint scaled = times(length / ((float) Math.sqrt(dot(this))));
        if (Math.abs(scaled.x) <= Float.MAX_VALUE && Math.abs(scaled.y) <= Float.MAX_VALUE && (scaled.x != 0.0f || scaled.y != 0.0f)) {
            return scaled;
        }
        return null;
    }

    public final ShadowPoint times(float f) {
        return new ShadowPoint(this.x * f, this.y * f);
    }

    public final String toString() {
        return "ShadowPoint(x=" + this.x + ", y=" + this.y + ')';
    }
}
