/*
 * Holds one edge of a polygon being inset: an anchor point p, a direction vector, int links
 * previous and next, an intersection point and a float t. All six fields are public and mutable,
 * and equality, hashing and the text form are all built from them.
 */
package com.ralbevio.coui.effect;

public final class InsetEdge {

    public ShadowPoint p;

    public ShadowPoint vector;

    public int previous;

    public int next;

    public ShadowPoint intersection;

    public float t;

    /**
     * The points must be non-null, since equals and hashCode call methods on them.
     */
    public InsetEdge(ShadowPoint p, ShadowPoint vector, int previous, int next, ShadowPoint intersection, float t) {
        this.p = p;
        this.vector = vector;
        this.previous = previous;
        this.next = next;
        this.intersection = intersection;
        this.t = t;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InsetEdge)) {
            return false;
        }
        InsetEdge insetEdge = (InsetEdge) obj;
        // Float.compare makes two NaN t values equal, but treats 0.0 and -0.0 as different.
        return this.p.equals(insetEdge.p) && this.vector.equals(insetEdge.vector) && this.previous == insetEdge.previous && this.next == insetEdge.next && this.intersection.equals(insetEdge.intersection) && Float.compare(this.t, insetEdge.t) == 0;
    }

    public final int hashCode() {
        // Applies the 31-multiplier chain over p, vector, previous, next, intersection and t, in
        // that order. Changing a field while the edge is stored in a hash set or map strands the
        // entry.
        return Float.hashCode(this.t) + ((this.intersection.hashCode() + ((((((this.vector.hashCode() + (this.p.hashCode() * 31)) * 31) + this.previous) * 31) + this.next) * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("InsetEdge(p=");
        sb.append(this.p);
        sb.append(", vector=");
        sb.append(this.vector);
        sb.append(", previous=");
        sb.append(this.previous);
        sb.append(", next=");
        sb.append(this.next);
        sb.append(", intersection=");
        sb.append(this.intersection);
        sb.append(", t=");
        sb.append(this.t);
        sb.append(')');
        return sb.toString();
    }
}
