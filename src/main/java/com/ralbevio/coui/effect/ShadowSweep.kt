package com.ralbevio.coui.effect

/**
 * Sweep-line state for [isSimple]: the outline edges that the sweep currently crosses. An edge is
 * given by its two points and their indices in the outline; edges that share an index are
 * neighbours and never count as crossing.
 */
class ShadowSweep(capacity: Int) {
    private val starts = ArrayList<ShadowPoint>(capacity)
    private val ends = ArrayList<ShadowPoint>(capacity)
    private val startIndices = ArrayList<Int>(capacity)
    private val endIndices = ArrayList<Int>(capacity)

    /**
     * Adds the edge from [start] to [end]; false when it crosses an edge already in the sweep.
     */
    fun insert(start: ShadowPoint, end: ShadowPoint, startIndex: Int, endIndex: Int): Boolean {
        for (i in starts.indices) {
            val shared = startIndices[i] == startIndex || startIndices[i] == endIndex ||
                endIndices[i] == startIndex || endIndices[i] == endIndex
            if (!shared && intersection(starts[i], ends[i] - starts[i], start, end - start) != null) return false
        }
        starts.add(start)
        ends.add(end)
        startIndices.add(startIndex)
        endIndices.add(endIndex)
        return true
    }

    /**
     * Removes the edge between the two indices, in either direction; false when it is not in the
     * sweep.
     */
    fun remove(start: ShadowPoint, end: ShadowPoint, startIndex: Int, endIndex: Int): Boolean {
        for (i in starts.indices) {
            if (startIndices[i] == startIndex && endIndices[i] == endIndex ||
                startIndices[i] == endIndex && endIndices[i] == startIndex
            ) {
                starts.removeAt(i)
                ends.removeAt(i)
                startIndices.removeAt(i)
                endIndices.removeAt(i)
                return true
            }
        }
        return false
    }

    /**
     * Ends the edge first-vertex and starts vertex-next in its place.
     */
    fun replace(
        first: ShadowPoint,
        vertex: ShadowPoint,
        next: ShadowPoint,
        firstIndex: Int,
        vertexIndex: Int,
        nextIndex: Int,
    ): Boolean = remove(first, vertex, firstIndex, vertexIndex) && insert(vertex, next, vertexIndex, nextIndex)
}
