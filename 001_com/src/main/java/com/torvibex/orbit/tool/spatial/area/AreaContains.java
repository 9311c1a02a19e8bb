package com.torvibex.orbit.tool.spatial.area;

import com.torvibex.orbit.core.spath.SPath;

/**
 * Point-in-area tests in X and Y, by the even-odd rule.
 */
public final class AreaContains {
    private AreaContains() {
    }

    /** Tells if a pixel position lies inside a path. */
    public static boolean contains(SPath path, int x, int y) {
        return path.contains(x, y);
    }

    /** Tells if a point lies inside a path. */
    public static boolean isPointInsideAreaPath(double x, double y, SPath path) {
        return path.contains(x, y);
    }
}
