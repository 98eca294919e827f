/*
 * Turns a closed outline into a triangle mesh with an inner ring of vertices coloured with the
 * umbra alpha and an outer ring coloured 0, so the band between them can be shaded as a soft edge.
 * Curves reach line() through the companion's conic and quadratic subdivision; line() snaps
 * points, drops collinear ones and, through accumulate and checkConvexity, keeps the centroid sum,
 * signed area and convexity flag current. mesh then reads that state. Convex outlines get an inset
 * umbra, arcs of outer points around each vertex and optional clipping against the clip ring.
 * Other outlines are offset both ways and their two rings are stitched. Every vertex goes into
 * positions and colors through add, and every triangle into indices through triangle.
 */
package com.ralbevio.coui.effect

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * All fields are mutable working state shared by the methods; mesh reads polygon, centroid, area
 * and convex as earlier calls to line and accumulate left them.
 */
class ShadowTessellator {
    /**
     * One entry per position, kept in step by add: 0 for outer vertices and the umbra alpha for
     * inner ones.
     */
    var colors: ArrayList<Int> = ArrayList()
    /**
     * Flat list of indices into positions, where each three consecutive entries form one triangle.
     */
    var indices: ArrayList<Int> = ArrayList()
    var positions: ArrayList<ShadowPoint> = ArrayList()
    /**
     * Ring built by addClip, which skips a point that duplicates the previous one; clipUmbra casts
     * rays from umbra vertices toward the centroid against it.
     */
    var clip: ArrayList<ShadowPoint> = ArrayList()

    var polygon: ArrayList<ShadowPoint> = ArrayList()
    /**
     * accumulate adds (firstRel + secondRel) * cross per edge, with both points taken relative to
     * polygon[0]; mesh uses the field as it stands as its interior reference point.
     */
    var centroid: ShadowPoint = ShadowPoint(0f, 0f)
    var area: Float = 0f
    /**
     * Starts true and is cleared by accumulate or checkConvexity as soon as a nonzero cross
     * product has the opposite sign to the last nonzero one.
     */
    var convex: Boolean = true

    /**
     * This is the length passed to setLength in normal, so its sign decides which side of each
     * edge the outer normals point to.
     */
    var direction: Float = 0f
    /**
     * When true, the umbra interior is also filled: from the centroid vertex on the convex path,
     * and by ear clipping on the other path.
     */
    var transparent: Boolean = false

    /**
     * These are set at the start of mesh's convex branch; arc and edge read previousOutset and
     * previousPoint, so neither may run before that.
     */
    lateinit var firstOutset: ShadowPoint
    lateinit var previousOutset: ShadowPoint
    lateinit var firstPoint: ShadowPoint
    lateinit var previousPoint: ShadowPoint

    /**
     * Index of the first inner vertex; the last call to edge reuses it to close the inner ring.
     */
    var firstVertex: Int = 0
    /**
     * Index of the latest inner vertex; the value -1 marks that none exists yet, which stops
     * innerPoint from deduplicating against positions.
     */
    var previousUmbra: Int = 0
    /**
     * These flags record whether an inner vertex got a clipped companion vertex, which is stored
     * right after it at index + 1.
     */
    var firstOutside: Boolean = false
    var previousOutside: Boolean = false

    /**
     * True when mesh built an inset polygon; innerPoint then snaps to its vertices instead of
     * pulling points toward the centroid.
     */
    var validUmbra: Boolean = false
    /**
     * Cursor into the inset ring, kept between innerPoint calls so each search starts next to the
     * previous match.
     */
    var currentUmbra: Int = 0

    /**
     * clipVectors[i] is clip[i + 1] - clip[i], with the last entry wrapping to clip[0];
     * currentClip is where clipUmbra starts and keeps its last position between calls.
     */
    var clipVectors: ArrayList<ShadowPoint> = ArrayList()
    var currentClip: Int = 0

    /**
     * These hold the last nonzero cross products, which serve as sign references for the convexity
     * tests.
     */
    var lastArea: Float = 0f
    var lastCross: Float = 0f

    /**
     * Returns an empty ShadowTriangles for fewer than three points or a non-finite area, and null
     * when a normal, the simplicity test or an offset fails. force forces the filled interior,
     * clipping enables the clip ring, and inner caps the inward offset on the non-convex path.
     */
    fun mesh(
        inset: Float,
        outset: Float,
        force: Boolean,
        clipping: Boolean,
        inner: Float,
    ): ShadowTriangles? {
        val colors = this.colors
        val indices = this.indices
        val positions = this.positions
        val clip = this.clip

        // This is reset from force on every call and may then only be raised by an invalid clip
        // ring.
        transparent = force

        val points = polygon
        // The negated test also rejects NaN, because every comparison with NaN is false.
        if (points.size < 3 || !(abs(area) <= Float.MAX_VALUE)) {
            return ShadowTriangles(emptyList(), emptyList(), emptyList())
        }

        if (convex) {
            var validClip = true
            if (clipping) {
                // The clip search starts at the closing clip edge.
                currentClip = clip.lastIndex
                val direction =
                    (clip[1] - clip[0]).cross(centroid - clip[0])
                for (i in clip.indices) {
                    val segment = clip[(i + 1) % clip.size] - clip[i]
                    clipVectors.add(segment)
                    // The first edge is skipped because it defines the reference; a clip ring that
                    // does not keep the centroid on one side of every edge cannot be clipped
                    // against.
                    if (i > 0 && segment.cross(centroid - clip[i]) * direction <= 0f) {
                        validClip = false
                    }
                }
                // An invalid clip ring falls back to filling the interior instead of clipping it.
                this.transparent = this.transparent || !validClip
            }

            // The closest edge to the centroid bounds how far the umbra can be inset
            var minDistanceSq = Float.POSITIVE_INFINITY
            for (i in points.indices) {
                minDistanceSq = min(
                    minDistanceSq,
                    lineDistanceSquared(
                        centroid,
                        points[i],
                        points[(i + 1) % points.size]
                    )
                )
            }

            // The copy is the fallback layout used when no inset polygon can be built.
            val originalPolygon = points.toList()
            val layoutPolygon: List<ShadowPoint>
            val alpha: Int
            // An inset at or below this tolerance counts as none: the original outline is used
            // with full alpha.
            if (inset > 0.00024414062f) {
                var umbraInset = inset
                // The inset is shrunk to stay 0.01 inside the nearest edge, so the umbra cannot
                // cross the centroid.
                if (minDistanceSq < (inset + 0.01f) * (inset + 0.01f)) {
                    val adjustedInset = sqrt(minDistanceSq) - 0.01f
                    // Fade the umbra when the inset has to shrink to fit
                    alpha = ((adjustedInset / inset + 1f) * 128f).toInt() * 255 shr 8
                    umbraInset = adjustedInset
                } else {
                    alpha = 255
                }

                // Move every edge inward and trim the edges that collapse
                val insetPolygon: List<ShadowPoint>? = run inset@{
                    // The limit of 65535 points and the finiteness check reject inputs that the
                    // edge list cannot handle.
                    if (points.size < 3 || points.size > 65535 || umbraInset < -0.00024414062f ||
                        !(abs(umbraInset) <= Float.MAX_VALUE)
                    ) {
                        return@inset null
                    }
                    if (umbraInset <= 0.00024414062f) {
                        return@inset points.toList()
                    }

                    // This computes the signed area by fanning cross products from points[0]; its
                    // sign gives the winding.
                    var edge = points[1] - points[0]
                    var signedArea = 0f
                    for (i in 2..points.lastIndex) {
                        val next = points[i] - points[0]
                        signedArea = edge.cross(next) + signedArea
                        edge = next
                    }
                    // A near-zero area means a degenerate outline that has no inward direction.
                    if (abs(signedArea) <= 5.9604645e-08f) {
                        return@inset null
                    }
                    val polygonSign = if (signedArea > 0f) 1 else -1

                    val edges = ArrayList<InsetEdge>(points.size)
                    for (i in points.indices) {
                        val previous = (points.size + i - 1) % points.size
                        val next = (i + 1) % points.size
                        // Any vertex whose side value, multiplied by the winding sign, is negative
                        // rejects the inset, because the loop below handles only one turning
                        // direction.
                        if (insetPolygonSide(points[previous], points[i] - points[previous], points[next]) *
                            polygonSign < 0
                        ) {
                            return@inset null
                        }
                        val vector = points[next] - points[i]
                        // The left perpendicular times polygonSign points to the same side for
                        // either winding, and scaling by umbraInset moves each edge inward; a
                        // zero-length edge gets a zero offset.
                        val offset = ShadowPoint(-vector.y, vector.x).setLength(polygonSign * umbraInset)
                            ?: ShadowPoint(0f, 0f)
                        val p = points[i] + offset
                        edges.add(
                            InsetEdge(
                                p,
                                vector,
                                previous,
                                next,
                                p,
                                -Float.MAX_VALUE
                            )
                        )
                    }

                    // The edges form a doubly linked ring through previous and next; head sits in
                    // an IntRef so that remove can move it when the head edge is removed, and a
                    // negative value means the ring is empty.
                    val head = Ref.IntRef()
                    var current = head.element
                    var previous = edges[current].previous
                    var iterations = 0
                    while (head.element >= 0 && previous != current) {
                        iterations++
                        if (iterations > points.size * points.size) {
                            return@inset null
                        }
                        val previousEdge = edges[previous]
                        val currentEdge = edges[current]
                        val hit = intersection(
                            previousEdge.p,
                            previousEdge.vector,
                            currentEdge.p,
                            currentEdge.vector
                        )
                        if (hit != null) {
                            val point = hit.first
                            // When the new hit comes before the point already recorded on the
                            // previous edge, that edge has collapsed, so it is unlinked and the
                            // walk steps back.
                            if (hit.second < previousEdge.t) {
                                insetPolygonRemove(edges, head, previous)
                                previous = previousEdge.previous
                            } else {
                                // Meeting an intersection already recorded on this edge means the
                                // whole ring has been resolved.
                                if (currentEdge.t > -Float.MAX_VALUE &&
                                    within(point, currentEdge.intersection, 1e-06f)
                                ) {
                                    break
                                }
                                currentEdge.intersection = point
                                currentEdge.t = hit.third
                                previous = current
                                current = currentEdge.next
                            }
                        } else {
                            // For parallel edges (no hit): if both ends of the previous edge lie
                            // on the outer side of the current one, the previous edge is dropped;
                            // otherwise the current one is.
                            val side = insetPolygonSide(currentEdge.p, currentEdge.vector, previousEdge.p) *
                                polygonSign
                            if (side < 0 && side == insetPolygonSide(
                                    currentEdge.p,
                                    currentEdge.vector,
                                    previousEdge.p + previousEdge.vector
                                ) * polygonSign
                            ) {
                                insetPolygonRemove(edges, head, previous)
                                previous = previousEdge.previous
                            } else {
                                insetPolygonRemove(edges, head, current)
                                current = currentEdge.next
                            }
                        }
                    }
                    // Every edge collapsed, so no umbra can be built.
                    if (head.element < 0) {
                        return@inset null
                    }

                    // The result is the intersections gathered around the ring, skipping any that
                    // lie within 0.01 of the last point kept.
                    val result = ArrayList<ShadowPoint>()
                    result.add(edges[head.element].intersection)
                    var next = edges[head.element].next
                    while (next != head.element) {
                        if (!within(edges[next].intersection, result.last(), 0.01f)) {
                            result.add(edges[next].intersection)
                        }
                        next = edges[next].next
                    }
                    // This drops a closing point that repeats the first one.
                    if (result.size > 1 && within(result[0], result.last(), 0.01f)) {
                        result.removeAt(result.size - 1)
                    }
                    if (isConvex(result)) result else null
                }
                // If the inset fails, the umbra layout falls back to the original outline, and
                // innerPoint pulls points toward the centroid instead.
                validUmbra = insetPolygon != null
                layoutPolygon = insetPolygon ?: originalPolygon
            } else {
                alpha = 255
                validUmbra = true
                layoutPolygon = originalPolygon
            }

            // The centroid is added before firstVertex is captured, so it becomes the hub for the
            // fan that edge draws in transparent mode.
            if (this.transparent) {
                add(centroid, alpha)
            }

            // firstOutset is the normal of the closing edge from the last point to points[0].
            firstOutset = normal(points.last(), points[0], outset) ?: return null
            firstPoint = points.last()
            firstVertex = positions.size
            previousOutset = firstOutset
            previousPoint = firstPoint
            // With -1, innerPoint finds no previous vertex to match and appends a new one, so that
            // vertex lands exactly at firstVertex.
            previousUmbra = -1
            previousUmbra = innerPoint(firstPoint, alpha, layoutPolygon).first

            // The first inner vertex is clipped here because edge only clips the vertices it
            // creates itself.
            if (!transparent && clipping) {
                val clipped = clipUmbra(positions[firstVertex])
                firstOutside = clipped != null
                previousOutside = firstOutside
                clipped?.let { add(it, alpha) }
            }

            // The first outer vertex follows firstVertex and, when firstOutside is set, its
            // clipped companion.
            add(firstPoint + firstOutset, 0)
            edge(points[0], firstOutset, alpha, layoutPolygon, false, clipping)

            // For each further vertex, the normal of the edge arriving at it is found, the corner
            // at the previous point is fanned from the old normal to the new one, and then the
            // edge is emitted.
            for (i in 1 until points.size) {
                val nextOutset = normal(previousPoint, points[i], outset) ?: return null
                arc(nextOutset, outset, stitching = true)
                edge(points[i], nextOutset, alpha, layoutPolygon, i == points.size - 1, clipping)
            }

            // closing is the index of the first outer vertex added above.
            val closing = firstVertex + (if (firstOutside) 2 else 1)
            // If the closing corner produced arc points, one triangle joins them back to the
            // start.
            if (arc(firstOutset, outset, stitching = false)) {
                triangle(firstVertex, positions.size - 1, closing)
            } else {
                // With no arc, the gap is closed by moving the first outer vertex onto the last
                // one, so the triangles that use it meet the end of the ring.
                positions[closing] = positions.last()
            }
            return ShadowTriangles(positions, colors, indices)
        }

        // Non-convex path: the outline must be simple, and is offset inward by min(inset, inner)
        // and outward by outset.
        val offsetInset = min(inset, inner)
        if (!isSimple(points)) {
            return null
        }
        val umbra = offsetPolygon(points, offsetInset, inner) ?: return null
        val umbraPoints = umbra.points
        val penumbra = offsetPolygon(points, -outset, inner) ?: return null
        val penumbraPoints = penumbra.points
        if (umbraPoints.isEmpty() || penumbraPoints.isEmpty()) {
            return null
        }

        // This maps each umbra point to its vertex index in positions, for the ear clipping fill.
        val vertexIndices = IntArray(umbraPoints.size)
        val umbraSources = umbra.indices.toIntArray()
        val penumbraSources = penumbra.indices.toIntArray()

        // Start both rings at their lowest source vertex and align them on a common one
        var penumbraCursor = penumbraSources.indices.minBy { penumbraSources[it] }
        var umbraCursor = umbraSources.indices.minBy { umbraSources[it] }
        var penumbraLimit = points.size - 1
        var umbraLimit = points.size - 1
        // A source is raised by points.size once its point has been passed. Example: with 4
        // points, penumbra sources [0,1,2,3] and umbra sources [1,2,3], penumbra entry 0 becomes
        // 4, penumbraLimit becomes 4, and the cursors meet at source 1.
        while (true) {
            val penumbraSource = penumbraSources[penumbraCursor]
            val umbraSource = umbraSources[umbraCursor]
            if (penumbraSource == umbraSource) {
                break
            }
            if (penumbraSource < umbraSource) {
                penumbraLimit = points.size + penumbraSource
                penumbraSources[penumbraCursor] = penumbraLimit
                penumbraCursor = (penumbraCursor + 1) % penumbraSources.size
                continue
            }
            umbraLimit = points.size + umbraSource
            umbraSources[umbraCursor] = umbraLimit
            umbraCursor = (umbraCursor + 1) % umbraSources.size
        }

        // The first pair of points starts the band and is tracked as vertices 0 and 1.
        add(penumbraPoints[penumbraCursor], 0)
        add(umbraPoints[umbraCursor], 255)
        vertexIndices[umbraCursor] = 1
        var penumbraNext = (penumbraCursor + 1) % penumbraSources.size
        var umbraNext = (umbraCursor + 1) % umbraSources.size
        var umbraVertex = 1
        var penumbraVertex = 0

        // Walk both rings in step and stitch the band between them
        while (true) {
            val penumbraSource = penumbraSources[penumbraNext]
            // Once both next sources are raised values above their limits, both rings have come
            // back to their start, and this last pair closes the band.
            if (penumbraSource > penumbraLimit && umbraSources[umbraNext] > umbraLimit) {
                add(penumbraPoints[penumbraNext], 0)
                val penumbraIndex = positions.lastIndex
                add(umbraPoints[umbraNext], 255)
                vertexIndices[umbraNext] = positions.size - 1
                val umbraIndex = positions.size - 1
                triangle(penumbraVertex, penumbraIndex, umbraVertex)
                triangle(umbraVertex, penumbraIndex, umbraIndex)

                // Fill the umbra itself by ear clipping
                if (transparent && umbraPoints.size >= 3 && umbraPoints.size < 65535) {
                    val maxX = umbraPoints.maxOf { it.x }
                    val minX = umbraPoints.minOf { it.x }
                    val width = maxX - minX
                    val maxY = umbraPoints.maxOf { it.y }
                    val minY = umbraPoints.minOf { it.y }
                    val height = maxY - minY
                    if (abs(width) <= Float.MAX_VALUE && abs(height) <= Float.MAX_VALUE) {
                        // columns and rows only feed the finiteness test below. For example, a
                        // zero width makes (columns - 0.001) / width infinite, and a zero height
                        // makes columnsEstimate infinite, so the fill is skipped.
                        val columnsEstimate = sqrt(umbraPoints.size * width / height)
                        if (abs(columnsEstimate) <= Float.MAX_VALUE) {
                            val columns = floor(columnsEstimate + 0.5f).toInt().coerceIn(1, umbraPoints.size)
                            val rows = umbraPoints.size / columns
                            if (abs((columns - 0.001f) / width) <= Float.MAX_VALUE &&
                                abs((rows - 0.001f) / height) <= Float.MAX_VALUE
                            ) {
                                // A winding of 0 means a degenerate ring, which gets no fill.
                                val winding = polygonWinding(umbraPoints)
                                if (winding != 0) {
                                    val previous = IntArray(umbraPoints.size) {
                                        (umbraPoints.size + it - 1) % umbraPoints.size
                                    }
                                    val next = IntArray(umbraPoints.size) { (it + 1) % umbraPoints.size }
                                    // Turns at or below the tolerance count as reflex, so
                                    // collinear vertices are never clipped as ears.
                                    val reflex = BooleanArray(umbraPoints.size) {
                                        (umbraPoints[it] - umbraPoints[previous[it]])
                                            .cross(umbraPoints[next[it]] - umbraPoints[it]) *
                                            winding <= 5.9604645e-08f
                                    }
                                    // Convex vertices next to a reflex vertex are put at the front
                                    // of the list, so they are tried first.
                                    val candidates = ArrayList<Int>()
                                    for (i in umbraPoints.indices) {
                                        if (!reflex[i]) {
                                            if (!reflex[previous[i]] && !reflex[next[i]]) {
                                                candidates.add(i)
                                                continue
                                            }
                                            candidates.add(0, i)
                                        }
                                    }
                                    var remaining = umbraPoints.size
                                    run triangulate@{
                                        while (remaining > 3) {
                                            // An ear is the first candidate whose triangle
                                            // strictly contains no other reflex vertex; if there
                                            // is none, the fill stops and emits no final triangle.
                                            val ear = candidates.firstOrNull { candidate ->
                                                umbraPoints.indices.none { other ->
                                                    reflex[other] && other != previous[candidate] &&
                                                        other != next[candidate] && run {
                                                            val a = umbraPoints[previous[candidate]]
                                                            val b = umbraPoints[candidate]
                                                            val c = umbraPoints[next[candidate]]
                                                            val p = umbraPoints[other]
                                                            val cross = (b - a).cross(c - b)
                                                            (b - a).cross(p - a) * cross >= 0.00024414062f &&
                                                                (c - b).cross(p - b) * cross >= 0.00024414062f &&
                                                                (a - c).cross(p - c) * cross >= 0.00024414062f
                                                        }
                                                }
                                            } ?: return@triangulate
                                            val before = previous[ear]
                                            val after = next[ear]
                                            // The ear's triangle is emitted through vertexIndices,
                                            // so it refers to vertices already in the band.
                                            indices.add(vertexIndices[before])
                                            indices.add(vertexIndices[ear])
                                            indices.add(vertexIndices[after])
                                            candidates.remove(ear)
                                            remaining--
                                            next[before] = after
                                            // Each neighbour's link is updated just before that
                                            // neighbour is reclassified, so the call sees its new
                                            // adjacency.
                                            triangulateReclassify(
                                                reflex, winding, umbraPoints, previous, next, candidates, before
                                            )
                                            previous[after] = before
                                            triangulateReclassify(
                                                reflex, winding, umbraPoints, previous, next, candidates, after
                                            )
                                        }
                                        // When three vertices remain, the candidate list supplies
                                        // the final triangle.
                                        for (candidate in candidates) {
                                            indices.add(vertexIndices[candidate])
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The early return ends the otherwise endless stitching loop.
                return ShadowTriangles(positions, colors, indices)
            }

            // Both rings share the next source, so both advance together, emitting a quad as two
            // triangles.
            if (umbraSources[umbraNext] == penumbraSource) {
                add(penumbraPoints[penumbraNext], 0)
                val penumbraIndex = positions.lastIndex
                add(umbraPoints[umbraNext], 255)
                val umbraIndex = positions.size - 1
                vertexIndices[umbraNext] = umbraIndex
                triangle(penumbraVertex, penumbraIndex, umbraVertex)
                triangle(umbraVertex, penumbraIndex, umbraIndex)
                // The sources being left are raised by points.size to mark them as passed.
                penumbraSources[penumbraCursor] = points.size + penumbraSources[penumbraCursor]
                umbraSources[umbraCursor] = points.size + umbraSources[umbraCursor]
                penumbraCursor = penumbraNext
                penumbraNext = (penumbraNext + 1) % penumbraSources.size
                umbraCursor = umbraNext
                umbraNext = (umbraNext + 1) % umbraSources.size
                penumbraVertex = penumbraIndex
                umbraVertex = umbraIndex
            }

            // Penumbra points with smaller sources are fanned around the current umbra vertex.
            while (penumbraSources[penumbraNext] < umbraSources[umbraNext] &&
                penumbraSources[penumbraNext] <= penumbraLimit
            ) {
                add(penumbraPoints[penumbraNext], 0)
                triangle(penumbraVertex, positions.lastIndex, umbraVertex)
                penumbraVertex = positions.size - 1
                penumbraSources[penumbraCursor] = points.size + penumbraSources[penumbraCursor]
                penumbraCursor = penumbraNext
                penumbraNext = (penumbraNext + 1) % penumbraSources.size
            }

            // Umbra points with smaller sources are fanned around the current penumbra vertex.
            while (umbraSources[umbraNext] < penumbraSources[penumbraNext] &&
                umbraSources[umbraNext] <= umbraLimit
            ) {
                add(umbraPoints[umbraNext], 255)
                vertexIndices[umbraNext] = positions.lastIndex
                triangle(umbraVertex, penumbraVertex, positions.size - 1)
                umbraVertex = positions.size - 1
                umbraSources[umbraCursor] = points.size + umbraSources[umbraCursor]
                umbraCursor = umbraNext
                umbraNext = (umbraNext + 1) % umbraSources.size
            }
        }
    }

    /**
     * Fans outer points around the previous inner vertex, rotating previousOutset toward
     * nextOutset, and returns whether any step was taken; previousOutset always ends as
     * nextOutset.
     */
    fun arc(
        nextOutset: ShadowPoint,
        outset: Float,
        stitching: Boolean
    ): Boolean {
        val positions = this.positions
        val dot = previousOutset.dot(nextOutset)
        val cross = previousOutset.cross(nextOutset)
        val angle = atan2(cross, dot)
        // About one step per four units of arc length. Example: outset 8 over a quarter turn gives
        // 8 * 1.571 * 0.25 ≈ 3.14, which rounds to 3 subsegments.
        val steps = abs(outset * angle * 0.25f)
        var subsegments = if (abs(dot) <= Float.MAX_VALUE && abs(cross) <= Float.MAX_VALUE && steps < 65535f) {
            floor(steps + 0.5f).toInt()
        } else {
            0
        }

        val subAngle = if (subsegments > 0) angle / subsegments else 0f
        val sinSub = sin(subAngle)
        val cosSub = cos(subAngle)
        // A rotation that would not move the point is treated as no arc.
        if (subsegments > 0 && (sinSub == 0f || cosSub == 1f)) {
            subsegments = 0
        }

        // Rotate the previous outset towards the next one, fanning around the umbra vertex
        var outsetCur = previousOutset
        // Only subsegments - 1 intermediate points are rotated; the last step lands exactly on
        // nextOutset below, which avoids accumulated rotation error.
        for (i in 0 until max(subsegments - 1, 0)) {
            val x = outsetCur.x
            val y = outsetCur.y
            outsetCur = ShadowPoint(x * cosSub - y * sinSub, x * sinSub + y * cosSub)
            add(previousPoint + outsetCur, 0)
            triangle(previousUmbra, positions.lastIndex, positions.size - 2)
        }
        // When stitching is false, mesh closes the final corner itself against the first outer
        // vertex.
        if (stitching && subsegments > 0) {
            add(previousPoint + nextOutset, 0)
            triangle(previousUmbra, positions.lastIndex, positions.size - 2)
        }
        previousOutset = nextOutset
        return subsegments > 0
    }

    /**
     * Returns false when the three points are nearly collinear, which makes line drop the middle
     * one; otherwise it updates convex from the turn sign.
     */
    fun checkConvexity(point: ShadowPoint, previous: ShadowPoint, current: ShadowPoint): Boolean {
        val cross = (previous - point).cross(current - previous)
        if (abs(cross) <= 0.00024414062f) {
            return false
        }
        if (lastCross * cross < 0f) {
            convex = false
        }
        if (cross != 0f) {
            lastCross = cross
        }
        return true
    }

    /**
     * uRight is stored as the vertex colour.
     */
    fun add(point: ShadowPoint, uRight: Int) {
        this.positions.add(point)
        this.colors.add(uRight)
    }

    /**
     * Consecutive duplicates are skipped so that no clip edge has zero length.
     */
    fun addClip(point: ShadowPoint) {
        val clip = this.clip
        if (clip.isNotEmpty() && duplicate(point, clip.last())) {
            return
        }
        clip.add(point)
    }

    fun triangle(index1: Int, index2: Int, index3: Int) {
        this.indices.add(index1)
        this.indices.add(index2)
        this.indices.add(index3)
    }

    /**
     * Casts a ray from point to the centroid and returns where it crosses the clip ring, or null
     * when it crosses no edge or runs along one. The search starts at currentClip and leaves it on
     * the hit edge, so consecutive vertices are found quickly.
     */
    fun clipUmbra(point: ShadowPoint): ShadowPoint? {
        val clip = this.clip
        val clipVectors = this.clipVectors
        val direction = centroid - point
        val startClip = currentClip
        do {
            val aToB = point - clip[currentClip]
            // e1 / denominator is the position along the clip edge and e2 / denominator is the
            // position along the ray; both must lie in 0..1.
            val denominator = clipVectors[currentClip].cross(direction)
            val e1 = aToB.cross(direction)
            if (abs(denominator) <= 0.00024414062f) {
                if (abs(e1) <= 0.00024414062f) {
                    return null
                }
            } else if (e1 in 0f..denominator) {
                val e2 = aToB.cross(clipVectors[currentClip])
                if (e2 in 0f..denominator) {
                    return point + direction * (e2 / denominator)
                }
            }
            currentClip = (currentClip + 1) % clip.size
        } while (currentClip != startClip)
        return null
    }

    /**
     * Emits the inner vertex for point, its outer vertex and the triangles linking them to the
     * previous pair; on the last call it reuses firstVertex instead of adding a vertex.
     */
    fun edge(
        point: ShadowPoint,
        outset: ShadowPoint,
        color: Int,
        umbra: List<ShadowPoint>,
        last: Boolean,
        clipping: Boolean
    ) {
        val positions = this.positions
        val inner = if (last) {
            previousPoint = point
            Pair(firstVertex, false)
        } else {
            innerPoint(point, color, umbra)
        }
        val index = inner.first
        val isDuplicate = inner.second
        // The previous outer vertex sits just before a newly added inner vertex, and is otherwise
        // the last position.
        val outer = positions.size - (if (!isDuplicate && index != firstVertex) 2 else 1)
        if (!isDuplicate) {
            // In transparent mode, the interior is fanned from vertex 0, the centroid that mesh
            // adds first.
            if (transparent) {
                triangle(0, previousUmbra, index)
            } else if (clipping) {
                val clipped = if (last) null else clipUmbra(positions[index])
                val outside = if (last) firstOutside else clipped != null
                if (outside) {
                    if (clipped != null) {
                        add(clipped, color)
                    }
                    // The clipped companion of an inner vertex is stored right after it, at index
                    // + 1.
                    val next = index + 1
                    triangle(previousUmbra, index, next)
                    if (previousOutside) {
                        triangle(previousUmbra, next, previousUmbra + 1)
                    }
                } else if (previousOutside) {
                    triangle(previousUmbra, index, previousUmbra + 1)
                }
                previousOutside = outside
            }
        }
        add(point + outset, 0)
        if (!isDuplicate) {
            // A duplicate inner vertex adds no new quad, only the triangle to the new outer
            // vertex.
            triangle(previousUmbra, outer, index)
        }
        triangle(outer, positions.size - 1, index)
        previousUmbra = index
        previousOutset = outset
    }

    /**
     * Skips duplicate points, otherwise adds this edge's cross term (taken relative to polygon[0])
     * to area and centroid, and clears convex on a change of sign.
     */
    fun accumulate(first: ShadowPoint, second: ShadowPoint): Boolean {
        val polygon = this.polygon
        if (duplicate(first, second)) {
            return false
        }
        val firstRel = first - polygon[0]
        val secondRel = second - polygon[0]
        val cross = firstRel.cross(secondRel)
        centroid = centroid + (firstRel + secondRel) * cross
        area += cross
        if (lastArea * cross < 0f) {
            convex = false
        }
        if (cross != 0f) {
            lastArea = cross
        }
        return true
    }

    /**
     * Adds a point to the outline; example: x = 1.23 gives floor(19.68 + 0.5) / 16 = 1.25.
     */
    fun line(point: ShadowPoint) {
        // Snap to a 1/16 grid
        val p = ShadowPoint(
            floor(point.x * 16f + 0.5f) * 0.0625f,
            floor(point.y * 16f + 0.5f) * 0.0625f
        )

        if (polygon.isEmpty() || accumulate(polygon.last(), p)) {
            if (polygon.size > 1) {
                // A collinear middle point is removed, and if that leaves the new point
                // duplicating the last one, the last one is dropped too.
                if (!checkConvexity(
                        polygon[polygon.size - 2], polygon.last(), p
                    )
                ) {
                    polygon.removeAt(polygon.size - 1)
                    if (duplicate(polygon.last(), p)) {
                        polygon.removeAt(polygon.size - 1)
                    }
                }
            }
            polygon.add(p)
        }
    }

    /**
     * Returns the index of the inner vertex for point and whether it duplicates the previous inner
     * vertex; reusing firstVertex returns false so the caller still emits the triangles that close
     * the ring.
     */
    fun innerPoint(
        point: ShadowPoint,
        color: Int,
        umbra: List<ShadowPoint>
    ): Pair<Int, Boolean> {
        val positions = this.positions
        val inner: ShadowPoint
        if (validUmbra) {
            // Walk the umbra ring towards the vertex closest to the point
            var current = currentUmbra
            val toCurrent = point - umbra[current]
            var distance = toCurrent.dot(toCurrent)
            val following = (current + 1) % umbra.size
            val toFollowing = point - umbra[following]
            val followingDistance = toFollowing.dot(toFollowing)
            var step = 1
            // The search moves forward if the next umbra vertex is closer and backward otherwise,
            // then continues while the distance keeps shrinking.
            if (followingDistance < distance) {
                current = following
                distance = followingDistance
            } else {
                step = umbra.size - 1
            }
            var candidate = (current + step) % umbra.size
            val toCandidate = point - umbra[candidate]
            var candidateDistance = toCandidate.dot(toCandidate)
            while (candidateDistance < distance) {
                distance = candidateDistance
                val next = (candidate + step) % umbra.size
                val toNext = point - umbra[next]
                candidateDistance = toNext.dot(toNext)
                current = candidate
                candidate = next
            }
            currentUmbra = current
            inner = umbra[current]
        } else {
            // Without an umbra, the point moves 95% of the way to the centroid; for example (10,
            // 0) with the centroid at the origin gives (0.5, 0).
            inner = point + (centroid - point) * 0.95f
        }
        previousPoint = point
        if (previousUmbra != -1 && duplicate(inner, positions[previousUmbra])) {
            return Pair(previousUmbra, true)
        }
        if (previousUmbra >= 0 && duplicate(inner, positions[firstVertex])) {
            return Pair(firstVertex, false)
        }
        val index = positions.size
        add(inner, color)
        return Pair(index, false)
    }

    /**
     * Returns a perpendicular to from→to with length direction times outset, or null when
     * setLength yields null.
     */
    fun normal(from: ShadowPoint, to: ShadowPoint, outset: Float): ShadowPoint? {
        val normal = ShadowPoint(from.y - to.y, to.x - from.x).setLength(direction)
        return normal?.times(outset)
    }

    companion object {
        /**
         * Splits a weighted conic at its midpoint depth times, then hands each piece to quadratic
         * flattening; when last is set, the final piece ends exactly at end.
         */
        @JvmStatic
        fun conicSubdivide(
            tessellator: ShadowTessellator,
            end: ShadowPoint,
            start: ShadowPoint,
            control: ShadowPoint,
            to: ShadowPoint,
            weight: Float,
            depth: Int,
            last: Boolean
        ) {
            var target = to
            val startY = start.y
            val controlY = control.y
            if (depth == 0) {
                if (last) {
                    target = end
                }
                // A nearly straight piece emits nothing.
                if (abs((control - start).cross(target - start)) <= 0.00024414062f) {
                    return
                }
                // Pick the number of quadratic segments from the curvature
                val dx = start.x - control.x * 2f + target.x
                val dy = startY - controlY * 2f + target.y
                // Example: a second difference of (8, 0) gives a limit of 64 * 1.5625 = 100; since
                // 1 and 16 are below 100 but 256 is not, the piece gets 4 segments.
                val limit = (dy * dy + dx * dx) * 1.25f * 1.25f
                var segments = 1
                while (segments < 1024) {
                    val s = segments.toFloat()
                    if (!(s * s * s * s < limit)) {
                        break
                    }
                    segments *= 2
                }
                quadGenerate(tessellator, start, control, target, segments)
                return
            }
            // These give the halves' control points (start + w·control)/(1+w) and (w·control +
            // end)/(1+w), with the midpoint (start + 2w·control + end)/(2(1+w)).
            val scale = 1f / (weight + 1f)
            val scaledStart = start * scale
            val scaledControl = control * (weight * scale)
            val scaledEnd = to * scale
            val endY = to.y
            var left = scaledStart + scaledControl
            var right = scaledControl + scaledEnd
            var middle = scaledStart * 0.5f + scaledControl + scaledEnd * 0.5f
            val middleY = middle.y
            // Keep the halves monotonic in y when the curve is
            if (conicSubdivideBetween(startY, controlY, endY)) {
                if (!conicSubdivideBetween(startY, middleY, endY)) {
                    val y = (if (abs(middleY - startY) < abs(middleY - endY)) start else to).y
                    middle = ShadowPoint(middle.x, y)
                }
                val y = middle.y
                if (!conicSubdivideBetween(startY, left.y, y)) {
                    left = ShadowPoint(left.x, startY)
                }
                if (!conicSubdivideBetween(y, right.y, endY)) {
                    right = ShadowPoint(right.x, endY)
                }
            }
            // This is the weight of each half after the split, sqrt((w + 1) / 2).
            val nextWeight = sqrt(weight * 0.5f + 0.5f)
            val nextDepth = depth - 1
            conicSubdivide(tessellator, end, start, left, middle, nextWeight, nextDepth, false)
            conicSubdivide(tessellator, end, middle, right, to, nextWeight, nextDepth, last)
        }

        @JvmStatic
        fun conicSubdivideBetween(a: Float, b: Float, c: Float): Boolean {
            return (c - b) * (a - b) <= 0f
        }

        /**
         * Flattens a quadratic by midpoint subdivision, halving segments each level, and stops
         * when segments drops below 2 or control lies within 0.04 squared distance of the chord.
         */
        @JvmStatic
        fun quadGenerate(
            tessellator: ShadowTessellator,
            start: ShadowPoint,
            control: ShadowPoint,
            end: ShadowPoint,
            segments: Int
        ) {
            if (segments >= 2 && !(lineDistanceSquared(control, start, end) < 0.040000003f)) {
                val first = quadGenerateMidpoint(start, control)
                val second = quadGenerateMidpoint(control, end)
                val middle = quadGenerateMidpoint(first, second)
                val half = segments / 2
                quadGenerate(tessellator, start, first, middle, half)
                quadGenerate(tessellator, middle, second, end, half)
                return
            }
            // Only end points are emitted, so the curve's start must already be in the polygon.
            tessellator.line(end)
        }

        /**
         * The sum is computed in double so two large coordinates cannot overflow before they are
         * halved.
         */
        @JvmStatic
        fun quadGenerateMidpoint(a: ShadowPoint, b: ShadowPoint): ShadowPoint {
            return ShadowPoint(
                ((a.x.toDouble() + b.x) * 0.5).toFloat(),
                ((a.y.toDouble() + b.y) * 0.5).toFloat()
            )
        }
    }
}
