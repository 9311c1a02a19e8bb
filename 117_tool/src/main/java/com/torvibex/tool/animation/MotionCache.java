package com.torvibex.tool.animation;

import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Recent positions of a pointer with their times, to measure how fast it moves.
 */
public final class MotionCache {

    private final Deque<double[]> samples = new ArrayDeque<double[]>();
    private double maxAge = 100.0;
    private double minimumDistance = 0.0;

    /**
     * @param maxAge the age in milliseconds after which positions no longer count.
     */
    public void setMaxAge(double maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * @param distance the distance in pixels the pointer must move for a velocity.
     */
    public void setMinimumDistance(double distance) {
        this.minimumDistance = distance;
    }

    /**
     * Records a position now.
     * @param x the x position.
     * @param y the y position.
     */
    public void add(int x, int y) {
        double now = System.nanoTime() / 1e6;
        samples.addLast(new double[] {x, y, now});
        prune(now);
    }

    /**
     * Forgets all positions.
     */
    public void clear() {
        samples.clear();
    }

    /**
     * @return the velocity in pixels per millisecond over the positions not older than the
     *         maximum age, or null when there are too few or the pointer moved less than the
     *         minimum distance.
     */
    public Point2D.Double getVelocity() {
        prune(System.nanoTime() / 1e6);
        if (samples.size() < 2) return null;
        double[] first = samples.peekFirst();
        double[] last = samples.peekLast();
        double dx = last[0] - first[0];
        double dy = last[1] - first[1];
        double dt = last[2] - first[2];
        if (dt <= 0) return null;
        if (Math.hypot(dx, dy) < minimumDistance) return null;
        return new Point2D.Double(dx / dt, dy / dt);
    }

    private void prune(double now) {
        while (!samples.isEmpty() && now - samples.peekFirst()[2] > maxAge) samples.removeFirst();
    }
}
