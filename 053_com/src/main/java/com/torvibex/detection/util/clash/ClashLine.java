/*
 * Holds one straight 3D segment, the name of the coordinate system its points are in, and optional
 * roll values for its two ends. Three constructors decide whether roll is present. The roll-less
 * constructor leaves both rolls at zero, so callers should check hasRoll before treating them as
 * real values.
 */
package com.torvibex.detection.util.clash;

import com.torvibex.orbit.core.geom.OLine3D;

/**
 * Class that contains a segment from the path of a SpatialLine
 * with extra information
 */
public final class ClashLine {

    private OLine3D line;
    private String crs;

    private boolean hasRoll;
    private double roll1;
    private double roll2;

    public ClashLine(OLine3D line, String crs, double roll1, double roll2) {
        this.line = line;
        this.crs = crs;

        hasRoll = true;
        this.roll1 = roll1;
        this.roll2 = roll2;
    }

    public ClashLine(OLine3D line, String crs) {
        this.line = line;
        this.crs = crs;

        // Rolls are zero here only as placeholders; hasRoll false tells callers to ignore them.
        hasRoll = false;
        roll1 = 0;
        roll2 = 0;
    }

    /**
     * Uses one roll for both ends and still marks roll as present.
     */
    public ClashLine(OLine3D line, String crs, double roll) {
        this(line, crs, roll, roll);
    }

    public final OLine3D getLine() {
        return line;
    }

    public final double getLengthLine() {
        return line.getLength();
    }

    public final String getCRS() {
        return crs;
    }

    public final boolean hasRoll() {
        return hasRoll;
    }

    public final double getRoll1() {
        return roll1;
    }

    public final double getRoll2() {
        return roll2;
    }

}
