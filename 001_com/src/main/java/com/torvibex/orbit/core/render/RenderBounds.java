package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * The bounds of a rendering: inner bounds in system units (scaled with the map) plus outer
 * margins in view units (paper, fixed on screen) on each side, for decorations such as
 * unscaled labels and symbols.
 */
public final class RenderBounds {

    private final SpatialBounds inner;
    private double outerTop, outerBottom, outerLeft, outerRight;

    /** Creates empty bounds. */
    public RenderBounds() {
        inner = new SpatialBounds();
    }

    private RenderBounds(SpatialBounds inner) {
        this.inner = inner;
    }

    /**
     * Creates bounds whose inner bounds are the given box.
     * @param x1 First x.
     * @param y1 First y.
     * @param x2 Second x.
     * @param y2 Second y.
     * @return The bounds.
     */
    public static RenderBounds fromXY(double x1, double y1, double x2, double y2) {
        RenderBounds rb = new RenderBounds();
        rb.inner.addXY(x1, y1);
        rb.inner.addXY(x2, y2);
        return rb;
    }

    /** @return The inner bounds (in system units); changes to it change these bounds. */
    public SpatialBounds getInner() {
        return inner;
    }

    /** @return The outer margin above the inner bounds. */
    public double getOuterTop() {
        return outerTop;
    }

    /** @return The outer margin below the inner bounds. */
    public double getOuterBottom() {
        return outerBottom;
    }

    /** @return The outer margin left of the inner bounds. */
    public double getOuterLeft() {
        return outerLeft;
    }

    /** @return The outer margin right of the inner bounds. */
    public double getOuterRight() {
        return outerRight;
    }

    /**
     * Widens the outer margins; each side keeps the largest margin.
     * @param top Margin above.
     * @param bottom Margin below.
     * @param left Margin on the left.
     * @param right Margin on the right.
     */
    public void addOuter(double top, double bottom, double left, double right) {
        outerTop = Math.max(outerTop, top);
        outerBottom = Math.max(outerBottom, bottom);
        outerLeft = Math.max(outerLeft, left);
        outerRight = Math.max(outerRight, right);
    }

    /**
     * Adds other bounds: the inner bounds are joined and the outer margins widened.
     * @param bounds The bounds to add (null adds nothing).
     */
    public void add(RenderBounds bounds) {
        if (bounds == null) {
            return;
        }
        if (bounds.inner.isValid()) {
            inner.add(bounds.inner);
        }
        addOuter(bounds.outerTop, bounds.outerBottom, bounds.outerLeft, bounds.outerRight);
    }

    /**
     * Adds the 2D extent of other bounds, ignoring their Z range.
     * @param bounds The bounds to add (null adds nothing).
     */
    public void add2D(RenderBounds bounds) {
        if (bounds == null) {
            return;
        }
        if (bounds.inner.isValid()) {
            inner.addXY(bounds.inner.getMinX(), bounds.inner.getMinY());
            inner.addXY(bounds.inner.getMaxX(), bounds.inner.getMaxY());
        }
        addOuter(bounds.outerTop, bounds.outerBottom, bounds.outerLeft, bounds.outerRight);
    }

    /** @return A deep copy. */
    public RenderBounds copy() {
        RenderBounds rb = new RenderBounds(inner.copy());
        rb.addOuter(outerTop, outerBottom, outerLeft, outerRight);
        return rb;
    }

    /**
     * Transforms the inner bounds; the outer margins are kept.
     * @param transform The transform.
     * @param reverse True to use the reverse transform.
     */
    public void transform(CoordinateTransform transform, boolean reverse) {
        if (inner.isValid()) {
            inner.transform(transform, reverse);
        }
    }

    /**
     * Returns the inner bounds widened by the outer margins.
     * @param viewToSystem The factor from view units to system units (the inverse scale).
     * @return New bounds; invalid if the inner bounds are invalid.
     */
    public SpatialBounds getSpatialBounds(double viewToSystem) {
        SpatialBounds bounds = new SpatialBounds();
        if (!inner.isValid()) {
            return bounds;
        }
        bounds.addXY(inner.getMinX() - outerLeft * viewToSystem, inner.getMinY() - outerBottom * viewToSystem);
        bounds.addXY(inner.getMaxX() + outerRight * viewToSystem, inner.getMaxY() + outerTop * viewToSystem);
        return bounds;
    }

    /**
     * Checks whether these bounds overlap a box.
     * @param viewToSystem The factor from view units to system units.
     * @param min The smallest corner of the box.
     * @param max The largest corner of the box.
     * @return True if they overlap or touch.
     */
    public boolean hasOverlap(double viewToSystem, Coordinate min, Coordinate max) {
        SpatialBounds bounds = getSpatialBounds(viewToSystem);
        if (!bounds.isValid()) {
            return false;
        }
        return bounds.getMinX() <= max.getX() && bounds.getMaxX() >= min.getX()
            && bounds.getMinY() <= max.getY() && bounds.getMaxY() >= min.getY();
    }

    @Override
    public String toString() {
        return "[RenderBounds:inner=" + inner + ",outer=" + outerTop + "," + outerBottom + "," + outerLeft + "," + outerRight + "]";
    }
}
