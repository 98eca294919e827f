/*
 * Represents an edge as a start point p and a direction v, and measures where another edge's line
 * meets it relative to this segment.
 */
package com.ralbevio.coui.effect;

public final class OffsetEdge {

    public ShadowPoint p;

    public ShadowPoint v;

    public ShadowPoint point;

    public int end;

    public int index;

    public int next;

    public int previous;

    public float t;

    public OffsetEdge(ShadowPoint p, ShadowPoint v, int index, int end) {
        this.p = p;
        this.v = v;
        this.index = index;
        this.end = end;
    }

    // 与另一条边的交点超出本边 [0, 1] 范围的带符号平方距离；近似平行时返回 Float.MAX_VALUE
    public final float crossing(OffsetEdge offsetEdge) {
        float overshoot;
        // Example: with v=(2,0), p=(0,0), other p=(3,-1) and other v=(0,1), the denominator is 2,
        // along is 1.5 and overshoot is 0.5. The result is 4*0.25=1, the squared length past the
        // end.
        float denominator = this.v.cross(offsetEdge.v);
        if (Math.abs(denominator) <= 5.9604645E-8f) {
            return Float.MAX_VALUE;
        }
        float along = offsetEdge.p.minus(this.p).cross(offsetEdge.v) / denominator;
        if (along < 0.0f) {
            overshoot = -along;
        } else {
            overshoot = along - 1.0f;
        }
        return this.v.dot(this.v) * (Math.abs(overshoot) * overshoot);
    }
}
