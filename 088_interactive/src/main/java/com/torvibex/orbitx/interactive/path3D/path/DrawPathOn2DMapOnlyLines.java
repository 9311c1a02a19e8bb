package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbitx.interactive.path3D.ControlManager;

import java.util.ArrayList;

/**
 * Draws one path line on the 2D map: the first click sets its start, the second its end, and
 * the line (draped on the point cloud) becomes the path.
 */
public final class DrawPathOn2DMapOnlyLines extends ClickLineFunction {

    /**
     * @param controlManager main controller
     */
    public DrawPathOn2DMapOnlyLines(ControlManager controlManager) {
        super(controlManager, "Draw Path Only Lines");
    }

    @Override
    protected boolean pointAdded(ArrayList<Coord3dDouble> points) {
        if (points.size() < 2) {
            return false;
        }
        setPathLine(points.get(0), points.get(1));
        return true;
    }

    @Override
    protected void clearToggleButton() {
        controlManager.getPathComponent().clearAllToggleButtons(false, false, false, false, false, false, false,
                false, false, true, false, false, false, false, false, false, false);
        controlManager.getPathComponent().setToggleButtonDrawOn2DMapOnlyLines();
    }
}
