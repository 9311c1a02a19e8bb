package com.torvibex.orbitx.uif.viewer.measure2;

/**
 * The kinds of measure control, as returned by {@link MeasureControl#getType()}.
 */
public final class MeasureControlType {

    /** No measure control is active. */
    public static final int NOTHING = 0;
    /** A point (or point-based) measurement. */
    public static final int POINT = 1;
    /** A distance between points. */
    public static final int DISTANCE = 2;
    /** A line or polyline. */
    public static final int LINE = 3;
    /** A curve (catenary). */
    public static final int CATENARY = 4;
    /** An area. */
    public static final int AREA = 5;
    /** A circle. */
    public static final int CIRCLE = 6;
    /** A box. */
    public static final int BOX = 7;
    /** A measurement on photo pixels. */
    public static final int PIXEL = 8;

    private MeasureControlType() {
    }
}
