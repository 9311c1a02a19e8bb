package com.torvibex.orbitx.dem.datatype;

import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;

/*****************************************************************************************************************/
/*                                 DEMIntersection                                                               */
/*****************************************************************************************************************/

/**
 * Intersects rays with a multi-resolution DEM, in raster space (x and y in level-0 pixels, z a
 * height). Each cell is a box from the ground height up to its height; a coarse cell holds the
 * highest height of its block, so it encloses the boxes of its four children and the search
 * descends only into cells that the ray crosses.
 */
final class DEMIntersection {
    /** The levels, index 0 the full resolution and the last one 1x1. */
    private final DEMBuffered[] levels;
    /** Stretch of the heights about the ground height. */
    private final double altimetryScale;

    /**
     * @param levels The levels of the DEM (see DEMBuffered.createMultiResolution).
     * @param altimetryScale The height stretch, 1 for the true heights.
     */
    DEMIntersection(DEMBuffered[] levels, double altimetryScale) {
        if ((levels == null) || (levels.length == 0)) {
            throw new IllegalArgumentException("DEMIntersection : No multi-resolution levels");
        }
        this.levels = levels;
        this.altimetryScale = altimetryScale;
    }

    /**
     * Finds where a ray first enters a cell box of the full resolution.
     *
     * @param line The ray in raster space, from its first point through its second point.
     * @param opOut Receives the intersection point.
     * @return False when the ray does not reach the DEM.
     */
    final boolean a(OLine3D line, OPoint3D opOut) {
        final OBounds3D bounds = new OBounds3D();
        final double[] range = new double[2];
        final int top = levels.length - 1;
        double t = Double.POSITIVE_INFINITY;
        // The coarsest level may hold more than one cell when the level list was cut short.
        for (int row = 0; row < levels[top].getRasterHeight(); row++) {
            for (int column = 0; column < levels[top].getRasterWidth(); column++) {
                t = Math.min(t, search(top, column, row, line, bounds, range, t));
            }
        }
        if (t == Double.POSITIVE_INFINITY) {
            return false;
        }
        line.getPointTo(t, opOut);
        return true;
    }

    /**
     * @param best The smallest ray parameter found so far; cells entered later are skipped.
     * @return The ray parameter where the ray enters the first full-resolution box under the
     *         cell, or positive infinity.
     */
    private double search(int level, int column, int row, OLine3D line, OBounds3D bounds, double[] range, double best) {
        if (!levels[level].addCellBounds(level, column, row, bounds, altimetryScale)) {
            return Double.POSITIVE_INFINITY;
        }
        range[0] = 0.0;
        range[1] = Double.POSITIVE_INFINITY;
        if (!bounds.getIntersectionTo(line, range) || (range[0] >= best)) {
            return Double.POSITIVE_INFINITY;
        }
        if (level == 0) {
            return range[0];
        }

        // Descend into the children of the block that lie inside the finer level.
        final DEMBuffered finer = levels[level - 1];
        double t = best;
        for (int dy = 0; dy < 2; dy++) {
            for (int dx = 0; dx < 2; dx++) {
                final int childColumn = 2 * column + dx, childRow = 2 * row + dy;
                if (finer.isInsideRaster(childColumn, childRow)) {
                    t = Math.min(t, search(level - 1, childColumn, childRow, line, bounds, range, t));
                }
            }
        }
        return (t < best) ? t : Double.POSITIVE_INFINITY;
    }
}
