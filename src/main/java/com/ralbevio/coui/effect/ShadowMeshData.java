/*
 * Carries a mesh as a flat float array of vertex data and a short array of indices, with equality,
 * hashing and printing done by array content.
 */
package com.ralbevio.coui.effect;

import java.util.Arrays;

public final class ShadowMeshData {

    public float[] vertices;

    public short[] indices;

    public ShadowMeshData(float[] vertices, short[] indices) {
        this.vertices = vertices;
        this.indices = indices;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShadowMeshData)) {
            return false;
        }
        ShadowMeshData shadowMeshData = (ShadowMeshData) obj;
        // Arrays.equals compares element by element, so two separately built meshes holding the
        // same numbers are equal. Plain array equals would compare identity instead.
        return Arrays.equals(this.vertices, shadowMeshData.vertices) && Arrays.equals(this.indices, shadowMeshData.indices);
    }

    public final int hashCode() {
        return Arrays.hashCode(this.indices) + (Arrays.hashCode(this.vertices) * 31);
    }

    public final String toString() {
        return "ShadowMeshData(vertices=" + Arrays.toString(this.vertices) + ", indices=" + Arrays.toString(this.indices) + ')';
    }
}
