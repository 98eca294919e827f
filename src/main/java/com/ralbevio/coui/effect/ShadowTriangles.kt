/*
 * Holds three lists as a value type: equality and hashCode compare list contents, so instances
 * built from equal lists are interchangeable as map or set keys.
 */
package com.ralbevio.coui.effect

/**
 * The constructor is internal, so only this module creates instances.
 */
class ShadowTriangles internal constructor(val positions: List<ShadowPoint>, val alpha: List<Int>, val indices: List<Int>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShadowTriangles) return false
        return positions == other.positions && alpha == other.alpha && indices == other.indices
    }

    override fun hashCode(): Int {
        var result = positions.hashCode()
        result = 31 * result + alpha.hashCode()
        result = 31 * result + indices.hashCode()
        return result
    }

    override fun toString(): String = "ShadowTriangles(positions=$positions, alpha=$alpha, indices=$indices)"
}
