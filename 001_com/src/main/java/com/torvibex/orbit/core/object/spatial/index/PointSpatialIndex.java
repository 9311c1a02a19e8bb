package com.torvibex.orbit.core.object.spatial.index;

import com.torvibex.orbit.core.geom.OBounds3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A node of a 2D tree of points: an inner node has two children splitting its points at the
 * median of the wider of X and Y; a leaf holds at most the leaf size of points. Each node keeps
 * bounds and an object count that users may replace (for instance by the extents of what the
 * points stand for).
 */
public final class PointSpatialIndex {
    private final PointSpatialIndex[] children;
    private final ArrayList<PointObject> objects;
    private OBounds3D bounds;
    private long objectCount;

    private PointSpatialIndex(PointSpatialIndex[] children, ArrayList<PointObject> objects, OBounds3D bounds, long objectCount) {
        this.children = children;
        this.objects = objects;
        this.bounds = bounds;
        this.objectCount = objectCount;
    }

    /**
     * Builds the tree.
     * @param objects the points, not changed
     * @param leafSize the largest number of points in a leaf, at least 1
     * @return the root node
     */
    public static PointSpatialIndex create(ArrayList<PointObject> objects, int leafSize) {
        return build(new ArrayList<PointObject>(objects), Math.max(1, leafSize));
    }

    private static PointSpatialIndex build(ArrayList<PointObject> objects, int leafSize) {
        OBounds3D bounds = new OBounds3D();
        for (PointObject o : objects)
            bounds.add(o.getPoint());
        if (objects.size() <= leafSize)
            return new PointSpatialIndex(null, objects, bounds, objects.size());
        final boolean alongX = bounds.getSize().getX() >= bounds.getSize().getY();
        Collections.sort(objects, new Comparator<PointObject>() {
            public int compare(PointObject o1, PointObject o2) {
                return alongX ? Double.compare(o1.getPoint().getX(), o2.getPoint().getX())
                        : Double.compare(o1.getPoint().getY(), o2.getPoint().getY());
            }
        });
        int middle = objects.size() / 2;
        PointSpatialIndex[] children = {
            build(new ArrayList<PointObject>(objects.subList(0, middle)), leafSize),
            build(new ArrayList<PointObject>(objects.subList(middle, objects.size())), leafSize)
        };
        return new PointSpatialIndex(children, null, bounds, objects.size());
    }

    /** @return the two children of an inner node, null for a leaf */
    public PointSpatialIndex[] getChildren() {
        return children;
    }

    /** @return the points of a leaf, empty for an inner node */
    public ArrayList<PointObject> getObjects() {
        return objects == null ? new ArrayList<PointObject>() : objects;
    }

    /** @return the bounds of the node */
    public OBounds3D getBounds() {
        return bounds;
    }

    /** @param bounds the new bounds of the node */
    public void setBounds(OBounds3D bounds) {
        this.bounds = bounds;
    }

    /** @return the object count of the node */
    public long getObjectCount() {
        return objectCount;
    }

    /** @param objectCount the new object count of the node */
    public void setObjectCount(long objectCount) {
        this.objectCount = objectCount;
    }

    /** @return the number of leaves below and including this node */
    public int getLeafNodeCount() {
        if (children == null)
            return 1;
        int count = 0;
        for (PointSpatialIndex child : children)
            count += child.getLeafNodeCount();
        return count;
    }
}
