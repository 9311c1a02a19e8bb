package com.torvibex.orbit.core.geom;

/**
 * A range of values, empty (invalid) until a value is added.
 */
public final class Range {
    private double min;
    private double max;
    private boolean valid;

    /** Creates an empty range. */
    public Range() {
        this.min = Double.POSITIVE_INFINITY;
        this.max = Double.NEGATIVE_INFINITY;
        this.valid = false;
    }

    /** Creates a range from its limits. */
    public static Range create(double min, double max) {
        Range range = new Range();
        range.add(min);
        range.add(max);
        return range;
    }

    /** Extends the range to a value; NaN is ignored. */
    public void add(double value) {
        if (Double.isNaN(value)) return;
        if (value < min) min = value;
        if (value > max) max = value;
        valid = true;
    }

    /** Extends the range to another range, when that one is valid. */
    public void addRange(Range other) {
        if (other == null || !other.valid) return;
        add(other.min);
        add(other.max);
    }

    /** Moves the maximum by an amount and returns this range. */
    public Range moveMax(double amount) {
        if (valid) max += amount;
        return this;
    }

    /** Scales the maximum by a factor and returns this range. */
    public Range scaleMax(double factor) {
        if (valid) max *= factor;
        return this;
    }

    /** Gets the fraction of the range at a value, held between 0 and 1. */
    public double normalize(double value) {
        return Math.max(0.0, Math.min(1.0, getInterpolation(value)));
    }

    /**
     * Gets the range of distances from the origin of a view to bounds (0 when the origin is
     * inside): the near and far distances to keep them in view. With Z mode 2 the bounds are at
     * the default Z of the view, with 3 at that Z plus an offset.
     */
    public static Range getNearFarRangeZ(OBounds3D bounds, int zMode, double zOffset, com.torvibex.orbit.core.render.ViewDefinition view) {
        Range range = new Range();
        if (!bounds.isValid()) return range;
        OPoint3D origin = OPoint3D.fromCoordinate(view.getOrigin3D(), false);
        OPoint3D forward = view.getProjection().getForwardVector();
        OPoint3D corner = OPoint3D.create();
        for (int i = 0; i < 8; i++) {
            bounds.getCorner(i, corner);
            if (zMode == 2) corner.setZ(view.getDefaultZ());
            if (zMode == 3) corner.setZ(view.getDefaultZ() + zOffset);
            range.add(corner.getDistance(origin));
            // The near plane is at a depth along the view direction, which is less than the distance off the view axis.
            range.add(corner.subtract(origin).dotProduct(forward));
        }
        // The near limit is the distance to the nearest point of the box, not only of its corners.
        OPoint3D min = OPoint3D.create(), max = OPoint3D.create();
        bounds.getCorner(0, min);
        bounds.getCorner(7, max);
        if (zMode == 2 || zMode == 3) {
            min.setZ(corner.getZ());
            max.setZ(corner.getZ());
        }
        double nx = Math.max(min.getX(), Math.min(max.getX(), origin.getX()));
        double ny = Math.max(min.getY(), Math.min(max.getY(), origin.getY()));
        double nz = Math.max(min.getZ(), Math.min(max.getZ(), origin.getZ()));
        range.add(origin.getDistanceXYZ(nx, ny, nz));
        return range;
    }

    /** Gets the minimum. */
    public double getMin() {
        return min;
    }

    /** Gets the maximum. */
    public double getMax() {
        return max;
    }

    /** Gets the minimum, or a fallback while the range is empty. */
    public double checkMin(double fallback) {
        return valid ? min : fallback;
    }

    /** Gets the maximum, or a fallback while the range is empty. */
    public double checkMax(double fallback) {
        return valid ? max : fallback;
    }

    /** Tells if a value was added. */
    public boolean isValid() {
        return valid;
    }

    /** Tells if a value lies within the range, limits included. */
    public boolean contains(double value) {
        return valid && value >= min && value <= max;
    }

    /** Copies this range into another one, when this range is valid. */
    public void applyTo(Range other) {
        if (!valid) return;
        other.min = min;
        other.max = max;
        other.valid = true;
    }

    /** Gets the fraction of the range at a value, 0 at the minimum and 1 at the maximum. */
    public double getInterpolation(double value) {
        if (max == min) return 0.0;
        return (value - min) / (max - min);
    }

    /** Gets the value at a fraction of the range, the minimum at 0 and the maximum at 1. */
    public double getInterpolatedValue(double fraction) {
        return min + fraction * (max - min);
    }

    @Override
    public String toString() {
        return valid ? "[" + min + "," + max + "]" : "[]";
    }
}
