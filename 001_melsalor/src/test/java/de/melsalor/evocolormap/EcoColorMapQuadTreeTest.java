/*
 * Exercises EcoColorMapQuadTree as a store that toList reads back thinned by a level. At level 1
 * every sample comes back ordered by value. Lower levels return strictly fewer samples but never
 * none, and clear leaves the tree empty.
 */
package de.melsalor.evocolormap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import pt.lsts.neptus.types.coord.LocationType;

public class EcoColorMapQuadTreeTest {

    private static ArrayList<EvoColorMapCircle> toList(EcoColorMapQuadTree tree, float level) {
        ArrayList<EvoColorMapCircle> list = new ArrayList<>();
        tree.toList(list, level);
        return list;
    }

    @Test
    public void levelThinsTheSamplesInTimeOrder() {
        LocationType origin = EvoColorMapOverlayTest.ORIGIN;
        // The corners lie 1 m north and west of the line's start and 1 m south and east of its end
        // at 63 m east, so every sample falls inside.
        EcoColorMapQuadTree tree = new EcoColorMapQuadTree(new LocationType(origin).translatePosition(1, -1, 0),
                new LocationType(origin).translatePosition(-1, 64, 0), null);
        // 64 samples 1 m apart along a line, inserted out of time order, plus one on the place of the first
        for (int i = 63; i >= 0; i--)
            tree.insert(new EcoColorMapQuadTree.EcoColorMapQuadTreeNode(EvoColorMapOverlayTest.circle(i, i, null)));
        tree.insert(new EcoColorMapQuadTree.EcoColorMapQuadTreeNode(EvoColorMapOverlayTest.circle(0, 0, null)));

        // Each circle's value equals its east offset and its timestamp is that offset times 1000
        // ms, so value order is time order; the second sample at 0 makes 65.
        ArrayList<EvoColorMapCircle> all = toList(tree, 1f);
        assertEquals(65, all.size());
        for (int i = 1; i < all.size(); i++)
            assertTrue(all.get(i - 1).value <= all.get(i).value);

        int half = toList(tree, 0.5f).size(), low = toList(tree, 0.1f).size();
        assertTrue(half + " " + low, 65 > half && half > low && low >= 1);

        tree.clear();
        assertEquals(0, toList(tree, 1f).size());
    }
}
