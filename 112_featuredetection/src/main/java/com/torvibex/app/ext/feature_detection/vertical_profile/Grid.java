package com.torvibex.app.ext.feature_detection.vertical_profile;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The reference shape of a profile as occupied cells in the plane coordinates of another
 * profile, placed at a window there; the movement of the window that makes the other profile's
 * points fall on the shape best is searched within the window's size.
 */
public class Grid {

    private final double cellSize;
    private final Rectangle2D window;
    private final Set<Long> occupied = new HashSet<Long>();

    /**
     * @param cellSize the edge of the cells (plane units)
     * @param window the window the shape is placed at
     */
    public Grid(double cellSize, Rectangle2D window) {
        this.cellSize = cellSize;
        this.window = window;
    }

    /**
     * Moves a window.
     * @param window the window
     * @param movement the movement
     * @return the moved window (a new one)
     */
    public static Rectangle2D move(Rectangle2D window, Point2D movement) {
        return new Rectangle2D.Double(window.getX() + movement.getX(), window.getY() + movement.getY(), window.getWidth(), window.getHeight());
    }

    /** Marks the cell holding a position. */
    public void add(double u, double v) {
        occupied.add(key(cell(u), cell(v)));
    }

    /** @return the number of occupied cells */
    public int getOccupiedCount() {
        return occupied.size();
    }

    /** @return true when the cell holding a position is occupied */
    public boolean isOccupied(double u, double v) {
        return occupied.contains(key(cell(u), cell(v)));
    }

    private long cell(double value) {
        return (long) Math.floor(value / cellSize);
    }

    private static long key(long i, long j) {
        return (i << 32) ^ (j & 0xFFFFFFFFL);
    }

    /**
     * The movement of the window (by whole cells, up to half the window's size each way) for which
     * most points fall on the reference shape; the smaller movement wins a tie.
     * @param points the points of the other profile, in plane coordinates
     * @return the best movement, (0, 0) when no points or no shape
     */
    public Point2D findBestMovementForWindow(List<Coord2dDouble> points) {
        int rangeU = (int) Math.ceil(0.5 * window.getWidth() / cellSize);
        int rangeV = (int) Math.ceil(0.5 * window.getHeight() / cellSize);
        int best = 0;
        double bestDu = 0, bestDv = 0;
        if (points == null || points.isEmpty() || occupied.isEmpty())
            return new Point2D.Double(0, 0);
        for (int i = -rangeU; i <= rangeU; i++)
            for (int j = -rangeV; j <= rangeV; j++) {
                double du = i * cellSize, dv = j * cellSize;
                int count = 0;
                for (Coord2dDouble p : points)
                    if (isOccupied(p.getX() - du, p.getY() - dv))
                        count++;
                if (count > best || (count == best && count > 0 && Math.hypot(du, dv) < Math.hypot(bestDu, bestDv))) {
                    best = count;
                    bestDu = du;
                    bestDv = dv;
                }
            }
        return new Point2D.Double(bestDu, bestDv);
    }
}
