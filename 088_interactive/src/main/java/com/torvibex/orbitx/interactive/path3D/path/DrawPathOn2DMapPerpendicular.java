package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbitx.interactive.path3D.ControlManager;

import java.util.ArrayList;

/**
 * Draws a path line on the 2D map oriented against a reference direction: the first two clicks
 * give the reference direction, the next two the line. The line is turned so that its end lies
 * right of the reference direction.
 */
public final class DrawPathOn2DMapPerpendicular extends ClickLineFunction {

    /**
     * @param controlManager main controller
     */
    public DrawPathOn2DMapPerpendicular(ControlManager controlManager) {
        super(controlManager, "Draw Path Perpendicular");
    }

    /** Start drawing: this becomes the active function of the 2D map. */
    public void start() {
        if (!isActivated()) {
            controlManager.getViewportFunctionManager2D().setActiveFunction(this);
        }
    }

    /** Stop drawing: the pan function becomes active again. */
    public void stop() {
        if (isActivated()) {
            controlManager.setPanFunction();
            deactivate();
        }
    }

    /** Return true while drawing. */
    public boolean isDrawing() {
        return isActivated();
    }

    @Override
    protected boolean pointAdded(ArrayList<Coord3dDouble> points) {
        if (points.size() < 4) {
            return false;
        }
        OLine2D reference = new OLine2D(OPoint2D.fromCoordinate(points.get(0), false),
                OPoint2D.fromCoordinate(points.get(1), false), false);
        Coord3dDouble start = points.get(2);
        Coord3dDouble end = points.get(3);
        if (!reference.isRight(OPoint2D.fromCoordinate(end, false))) {
            Coord3dDouble swap = start;
            start = end;
            end = swap;
        }
        setPathLine(start, end);
        return true;
    }

    @Override
    protected void clearToggleButton() {
        controlManager.getPathComponent().clearAllToggleButtons(false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, true, false);
        controlManager.getPathComponent().setToggleButton_DrawPerpendicular();
    }
}
