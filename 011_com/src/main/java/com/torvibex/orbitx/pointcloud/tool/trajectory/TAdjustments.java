package com.torvibex.orbitx.pointcloud.tool.trajectory;

import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * A list of trajectory adjustments over separate time ranges.
 */
public final class TAdjustments {

    private final TAdjustment[] adjustments;

    /** Holds the given adjustments. */
    public TAdjustments(TAdjustment[] adjustments) {
        this.adjustments = adjustments;
    }

    /** Holds one adjustment. */
    public TAdjustments(TAdjustment adjustment) {
        this(new TAdjustment[] { adjustment });
    }

    public TAdjustment[] getAdjustments() {
        return adjustments;
    }

    /**
     * Sets the offset at a GPS time from the first adjustment whose range holds it.
     *
     * @return That adjustment, or null (offset zero) when none holds the time.
     */
    public TAdjustment getAdjustment(double t, OPoint3D offset) {
        for (TAdjustment a : adjustments) {
            if (a.getAdjustment(t, offset)) return a;
        }
        offset.setXYZ(0, 0, 0);
        return null;
    }
}
