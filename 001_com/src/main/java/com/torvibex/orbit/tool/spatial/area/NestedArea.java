package com.torvibex.orbit.tool.spatial.area;

import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.area.PointInArea;

import java.util.ArrayList;

/**
 * The rings of a path sorted into polygons. The root has no part and one child for each polygon;
 * a polygon has its outer ring as part and one child for each hole. A ring inside a hole starts a
 * new polygon at the root.
 */
public final class NestedArea {
    private final SPart part;
    private final ArrayList<NestedArea> children = new ArrayList<>();

    private NestedArea(SPart part) {
        this.part = part;
    }

    /**
     * Sorts the rings of a path (its parts of at least three coordinates) into polygons; null when
     * the path is null or has no ring.
     */
    public static NestedArea create(SPath path) {
        if (path == null) return null;
        ArrayList<SPart> rings = new ArrayList<>();
        for (SPart p : path.listParts()) if (p.getCoordinateCount() >= 3) rings.add(p);
        if (rings.isEmpty()) return null;
        int n = rings.size();
        // A ring's depth is the number of rings around it; its parent is the deepest of those.
        int[] depth = new int[n];
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = -1;
            double x = rings.get(i).getStartCoordinate().getX(), y = rings.get(i).getStartCoordinate().getY();
            for (int j = 0; j < n; j++) {
                if (i != j && PointInArea.isPointInsidePart(rings.get(j), x, y)) depth[i]++;
            }
        }
        for (int i = 0; i < n; i++) {
            double x = rings.get(i).getStartCoordinate().getX(), y = rings.get(i).getStartCoordinate().getY();
            for (int j = 0; j < n; j++) {
                if (i != j && depth[j] == depth[i] - 1 && PointInArea.isPointInsidePart(rings.get(j), x, y)) parent[i] = j;
            }
        }
        NestedArea root = new NestedArea(null);
        NestedArea[] polygons = new NestedArea[n];
        for (int i = 0; i < n; i++) {
            if (depth[i] % 2 == 0) {
                polygons[i] = new NestedArea(rings.get(i));
                root.children.add(polygons[i]);
            }
        }
        for (int i = 0; i < n; i++) {
            if (depth[i] % 2 == 1 && parent[i] >= 0 && polygons[parent[i]] != null) {
                polygons[parent[i]].children.add(new NestedArea(rings.get(i)));
            }
        }
        return root;
    }

    /** Gets the ring of this node, null for the root. */
    public SPart getPart() {
        return part;
    }

    /** Gets the number of children. */
    public int getChildCount() {
        return children.size();
    }

    /** Gets a child. */
    public NestedArea getChild(int index) {
        return children.get(index);
    }

    /**
     * Builds a path of this node's ring (if any) followed by the rings of its children, and of
     * their children when deep.
     */
    public SPath toPath(boolean deep) {
        ArrayList<SPart> list = new ArrayList<>();
        collect(list, deep, true);
        if (list.isEmpty()) throw new IllegalStateException("NestedArea : The area has no ring");
        return SPath.fromParts(list.toArray(new SPart[0]));
    }

    private void collect(ArrayList<SPart> list, boolean deep, boolean top) {
        if (part != null) list.add(part);
        if (!top && !deep) return;
        for (NestedArea child : children) child.collect(list, deep, false);
    }

    /** Tells if a point lies inside the area: inside an odd number of its rings. */
    public boolean containsPoint(double x, double y) {
        boolean inside = part != null && PointInArea.isPointInsidePart(part, x, y);
        for (NestedArea child : children) inside ^= child.containsPoint(x, y);
        return inside;
    }
}
