package com.torvibex.orbitx.interactive.support.snap;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.uif.viewport.SnapManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers a list of points (in the CRS of the view) to snap to.
 */
public final class SnapToPointList implements SnapManager.Provider {

    private final SnapManager snapManager;
    private List<Coordinate> points;

    /**
     * Create an empty list.
     * @param snapManager the snap manager the list is used with
     */
    public SnapToPointList(SnapManager snapManager) {
        this.snapManager = snapManager;
        this.points = new ArrayList<Coordinate>();
    }

    /**
     * Set the points to snap to (null for none).
     */
    public void setPointList(List<Coordinate> points) {
        this.points = (points == null) ? new ArrayList<Coordinate>() : points;
    }

    /**
     * Find the nearest point of the list within the distance (2D distance).
     */
    @Override
    public Coordinate findSnapCoordinate(SnapManager manager, Coordinate coordinate, double maximumDistance) {
        if (manager != snapManager || coordinate == null) {
            return null;
        }
        Coordinate nearest = null;
        double best = maximumDistance;
        for (Coordinate point : points) {
            double distance = Math.hypot(point.getX() - coordinate.getX(), point.getY() - coordinate.getY());
            if (distance <= best) {
                best = distance;
                nearest = point;
            }
        }
        return nearest;
    }
}
