package de.melsalor.evocolormap;

import java.util.ArrayList;
import java.util.Comparator;

import pt.lsts.neptus.types.coord.LocationType;

/**
 * Quadtree of colormap circles over a geographic box, used to thin the samples by a level of detail.
 * A leaf holds one circle (or all those that share a place at the deepest level); each child covers a quarter
 * of its parent and weighs a quarter of it.
 */
public class EcoColorMapQuadTree {

    private static final int MAX_DEPTH = 20;

    // share of the root's area
    public double weigth = 1;
    private EcoColorMapQuadTree parent;
    private final double north, west, south, east;
    private final int depth;
    private EcoColorMapQuadTree[] children = null;
    private ArrayList<EcoColorMapQuadTreeNode> nodes = new ArrayList<EcoColorMapQuadTreeNode>();

    public static class EcoColorMapQuadTreeNode {
        final EvoColorMapCircle circle;

        public EcoColorMapQuadTreeNode(EvoColorMapCircle circle) {
            this.circle = circle;
        }
    }

    public EcoColorMapQuadTree(LocationType topLeft, LocationType bottomRight, EcoColorMapQuadTree parent) {
        this(topLeft.getLatitudeDegs(), topLeft.getLongitudeDegs(), bottomRight.getLatitudeDegs(),
                bottomRight.getLongitudeDegs(), parent, 0);
    }

    private EcoColorMapQuadTree(double north, double west, double south, double east, EcoColorMapQuadTree parent, int depth) {
        this.north = north;
        this.west = west;
        this.south = south;
        this.east = east;
        this.parent = parent;
        this.depth = depth;
    }

    public void setParent(EcoColorMapQuadTree parent) {
        this.parent = parent;
    }

    public void insert(EcoColorMapQuadTreeNode node) {
        if (children != null) {
            child(node).insert(node);
            return;
        }
        nodes.add(node);
        if (nodes.size() > 1 && depth < MAX_DEPTH) {
            double midLat = (north + south) / 2, midLon = (west + east) / 2;
            children = new EcoColorMapQuadTree[] { new EcoColorMapQuadTree(north, west, midLat, midLon, this, depth + 1),
                    new EcoColorMapQuadTree(north, midLon, midLat, east, this, depth + 1),
                    new EcoColorMapQuadTree(midLat, west, south, midLon, this, depth + 1),
                    new EcoColorMapQuadTree(midLat, midLon, south, east, this, depth + 1) };
            for (EcoColorMapQuadTree c : children)
                c.weigth = weigth / 4;
            for (EcoColorMapQuadTreeNode n : nodes)
                child(n).insert(n);
            nodes.clear();
        }
    }

    private EcoColorMapQuadTree child(EcoColorMapQuadTreeNode node) {
        LocationType pos = node.circle.getState().getPosition();
        int i = pos.getLatitudeDegs() >= (north + south) / 2 ? 0 : 2;
        return children[pos.getLongitudeDegs() >= (west + east) / 2 ? i + 1 : i];
    }

    /**
     * Adds the thinned circles in time order: one circle for each cell at the level's share of the tree's depth,
     * so 1 keeps all of them and lower levels keep fewer.
     */
    public void toList(ArrayList<EvoColorMapCircle> list, float level) {
        ArrayList<EvoColorMapCircle> kept = new ArrayList<EvoColorMapCircle>();
        collect(kept, level >= 1 ? Integer.MAX_VALUE : depth + Math.round(level * height()));
        kept.sort(Comparator.comparingLong(c -> c.timestampMillis));
        list.addAll(kept);
    }

    private int height() {
        int h = 0;
        if (children != null)
            for (EcoColorMapQuadTree c : children)
                h = Math.max(h, c.height() + 1);
        return h;
    }

    // collects the circles of the leaves above the cut depth, and one circle of each subtree at it
    private boolean collect(ArrayList<EvoColorMapCircle> list, int cutDepth) {
        if (children == null) {
            if (depth < cutDepth) {
                for (EcoColorMapQuadTreeNode n : nodes)
                    list.add(n.circle);
            }
            else if (!nodes.isEmpty())
                list.add(nodes.get(0).circle);
            return !nodes.isEmpty();
        }
        boolean any = false;
        for (EcoColorMapQuadTree c : children) {
            any |= c.collect(list, cutDepth);
            if (any && depth >= cutDepth)
                return true;
        }
        return any;
    }

    public void clear() {
        children = null;
        nodes.clear();
    }
}
