/*
 * Checks the shadow tessellator on a square and the isSimple sweep on two outlines. The first test
 * drives the tessellator by hand in order: add the corners, accumulate the closing edge, scale the
 * centroid, check convexity, set the direction from the area's sign, and only then build the mesh.
 * It then classes every mesh vertex by alpha, requiring outer vertices at alpha 0 to lie exactly
 * 10 outside the square and the rest at 255 to be the inset corners.
 */
package com.ralbevio.coui.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ShadowTessellatorTest {
    /**
     * A 100 x 100 square closed as CouiShadowRenderer closes its outlines, inset 10 and outset 10:
     * the umbra is the square inset by 10 at full alpha, and the outer ring lies 10 outside it.
     */
    @Test
    public void squareGivesInsetUmbraAndOutsetRing() {
        ShadowTessellator tessellator = new ShadowTessellator();
        tessellator.setDirection(1f);
        // Corners in order (0,0), (100,0), (100,100), (0,100), which runs clockwise on a y-down
        // screen.
        for (float[] corner : new float[][] {{0f, 0f}, {100f, 0f}, {100f, 100f}, {0f, 100f}}) {
            tessellator.line(new ShadowPoint(corner[0], corner[1]));
        }
        List<ShadowPoint> polygon = tessellator.getPolygon();
        // The four line calls cover three edges; this adds the closing edge from (0,100) back to
        // (0,0).
        assertTrue(tessellator.accumulate(polygon.get(polygon.size() - 1), polygon.get(0)));
        // Divides the accumulated sum by three times the area and adds back the first point,
        // because the sums are taken relative to that point; for this square the result must be
        // (50,50), as checked at 700.
        tessellator.setCentroid(tessellator.getCentroid().times(1f / (tessellator.getArea() * 3f)).plus(polygon.get(0)));
        assertTrue(tessellator.checkConvexity(polygon.get(2), polygon.get(3), polygon.get(0)));
        // The direction follows the area's sign, so the same mesh call works for either winding.
        tessellator.setDirection(tessellator.getArea() > 0f ? -1f : 1f);

        ShadowTriangles mesh = tessellator.mesh(10f, 10f, false, false, 0f);

        assertEquals(new ShadowPoint(50f, 50f), tessellator.getCentroid());
        List<ShadowPoint> positions = mesh.getPositions();
        Set<ShadowPoint> umbra = new HashSet<>();
        for (int i = 0; i < positions.size(); i++) {
            ShadowPoint p = positions.get(i);
            // Distance outside the square: 0 inside, otherwise to the nearest edge or corner.
            float dx = Math.max(Math.max(-p.x, p.x - 100f), 0f);
            float dy = Math.max(Math.max(-p.y, p.y - 100f), 0f);
            if (mesh.getAlpha().get(i) == 0) {
                assertEquals("outer vertex " + p, 10f, (float) Math.hypot(dx, dy), 0.01f);
            } else {
                assertEquals(255, (int) mesh.getAlpha().get(i));
                umbra.add(p);
            }
        }
        // Duplicated umbra vertices collapse in the set, so this requires exactly the four corners
        // inset by 10 and no others.
        assertEquals(Set.of(new ShadowPoint(10f, 10f), new ShadowPoint(90f, 10f),
                new ShadowPoint(90f, 90f), new ShadowPoint(10f, 90f)), umbra);
        List<Integer> indices = mesh.getIndices();
        // Indices must form whole triangles and every one must point at an existing position.
        assertEquals(0, indices.size() % 3);
        for (int index : indices) {
            assertTrue(index >= 0 && index < positions.size());
        }
    }

    /** The sweep in isSimple accepts a non-convex L outline and rejects one whose edges cross. */
    @Test
    public void sweepTellsSimpleOutlinesFromCrossedOnes() {
        assertTrue(CouiEdgeKt.isSimple(outline(0, 0, 100, 0, 100, 40, 40, 40, 40, 100, 0, 100)));
        // Moving (40,100) to (40,-20) makes the edge from (40,40) cross the top edge from (0,0) to
        // (100,0) at (40,0).
        assertFalse(CouiEdgeKt.isSimple(outline(0, 0, 100, 0, 100, 40, 40, 40, 40, -20, 0, 100)));
    }

    /**
     * Takes x, y pairs in turn; an odd count makes xy[i + 1] run past the end and throw.
     */
    private static ArrayList<ShadowPoint> outline(float... xy) {
        ArrayList<ShadowPoint> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new ShadowPoint(xy[i], xy[i + 1]));
        }
        return points;
    }
}
