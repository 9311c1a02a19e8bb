package com.torvibex.app.ext.feature_detection.vertical_profile;

import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The shape of a reference profile: its points that fall in a window of its plane.
 */
public class ReferenceShape {

    private final OPlane3D plane;
    private final Rectangle2D window;
    private final double tolerance;
    /* The points of the shape, in world coordinates. */
    private final List<OPoint3D> points = new ArrayList<OPoint3D>();

    /**
     * @param plane the plane of the reference profile
     * @param profilePoints the points of the profile
     * @param window the window in plane coordinates
     * @param tolerance the cell size of the grids made of the shape (plane units)
     */
    public ReferenceShape(OPlane3D plane, List<OPoint3D> profilePoints, Rectangle2D window, double tolerance) {
        this.plane = plane;
        this.window = window;
        this.tolerance = tolerance;
        OPoint3D local = OPoint3D.create();
        for (OPoint3D p : profilePoints) {
            plane.getProjectionTo(p, local);
            if (window.contains(local.getX(), local.getY()))
                points.add(p);
        }
    }

    /** @return the number of points of the shape */
    public int getPointCount() {
        return points.size();
    }

    /**
     * The shape as a grid on another plane: each point is carried by the window's offset (from the
     * reference window to the target one) and projected on the other plane.
     * @param otherPlane the plane of the other profile
     * @param otherWindow the window on it where the shape is expected
     * @param fromWindowOrigin true to place the shape by the window origins (the window offset is
     *        applied), false to keep the shape where it lies in space
     * @return the grid
     */
    public Grid getGridOnPlane(OPlane3D otherPlane, Rectangle2D otherWindow, boolean fromWindowOrigin) {
        Grid grid = new Grid(tolerance, otherWindow);
        OPoint3D local = OPoint3D.create();
        OPoint3D originRef = OPoint3D.create();
        OPoint3D originOther = OPoint3D.create();
        plane.getPlanePointTo(window.getX(), window.getY(), 0, originRef);
        otherPlane.getPlanePointTo(otherWindow.getX(), otherWindow.getY(), 0, originOther);
        for (OPoint3D p : points) {
            OPoint3D q = p;
            if (fromWindowOrigin)
                q = new OPoint3D(p.getX() - originRef.getX() + originOther.getX(), p.getY() - originRef.getY() + originOther.getY(),
                        p.getZ() - originRef.getZ() + originOther.getZ(), false);
            otherPlane.getProjectionTo(q, local);
            grid.add(local.getX(), local.getY());
        }
        return grid;
    }
}
