package com.torvibex.orbit.core.object.surface;

/**
 * A depth that is the same on the whole drawn object: the squared distance from the viewer, so
 * that a whole marker is in front of or behind other objects.
 */
public final class FixedDistance {
    private final double distanceSquared;

    /** @param distanceSquared the squared distance from the viewer */
    public FixedDistance(double distanceSquared) {
        this.distanceSquared = distanceSquared;
    }

    /** @return the squared distance from the viewer */
    public double getDistanceSquared() {
        return distanceSquared;
    }
}
