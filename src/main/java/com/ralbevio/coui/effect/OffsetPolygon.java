/*
 * Pairs a list of points with a list of integer indices, and compares, hashes and prints the pair
 * by the contents of both lists.
 */
package com.ralbevio.coui.effect;

import java.util.List;

public final class OffsetPolygon {

    public List<ShadowPoint> points;

    public List<Integer> indices;

    /**
     * Keeps the caller's lists rather than copies, so later changes to those lists change this
     * polygon's equality and hash.
     */
    public OffsetPolygon(List<ShadowPoint> points, List<Integer> indices) {
        this.points = points;
        this.indices = indices;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OffsetPolygon)) {
            return false;
        }
        OffsetPolygon offsetPolygon = (OffsetPolygon) obj;
        return this.points.equals(offsetPolygon.points) && this.indices.equals(offsetPolygon.indices);
    }

    public final int hashCode() {
        return this.indices.hashCode() + (this.points.hashCode() * 31);
    }

    public final String toString() {
        return "OffsetPolygon(points=" + this.points + ", indices=" + this.indices + ')';
    }
}
