package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

import java.util.ArrayList;
import java.util.List;

/**
 * The way a road mark is followed: a log of destinations that starts with the two points the user
 * gave. The last entry is the current destination and the one before it the previous
 * destination; each step of a detector moves the current destination onto the mark and then adds
 * the next one.
 */
public class Direction {

    /** Every destination so far, the start first. */
    private final List<Coord3dDouble> log = new ArrayList<>();

    /**
     * Starts the log with the start point and the first destination.
     * @param start the point the detection starts at
     * @param destination the first destination
     */
    public Direction(Coord3dDouble start, Coord3dDouble destination) {
        log.add(start);
        log.add(destination);
    }

    /** @return the point the detection started at */
    protected Coord3dDouble getStart() {
        return log.get(0);
    }

    /** @return the current destination */
    protected Coord3dDouble getDestination() {
        return log.get(log.size() - 1);
    }

    /** @return the destination before the current one */
    protected Coord3dDouble getPrevDestination() {
        return log.get(log.size() - 2);
    }

    /**
     * Replaces the current destination, for example once it has been moved onto the mark.
     * @param destination the new current destination
     */
    protected void updateDestination(Coord3dDouble destination) {
        log.set(log.size() - 1, destination);
    }

    /**
     * Adds a destination: the current one becomes the previous destination.
     * @param destination the next destination
     */
    protected void addNewDestination(Coord3dDouble destination) {
        log.add(destination);
    }

    /** @return the number of points in the log, the start included */
    protected int getSizeLog() {
        return log.size();
    }
}
