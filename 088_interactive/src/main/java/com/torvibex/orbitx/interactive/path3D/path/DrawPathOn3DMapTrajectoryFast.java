package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;

import java.util.ArrayList;

/**
 * Builds a path on the 3D-map from the trajectories of the areas: the area trajectories are
 * shown, clicking one selects or deselects it, and the selected ones become the path when the
 * function ends.
 */
public final class DrawPathOn3DMapTrajectoryFast extends PickPathFunction {

    /**
     * @param controlManager main controller
     */
    public DrawPathOn3DMapTrajectoryFast(ControlManager controlManager) {
        super(controlManager, true, "Draw Path Trajectory Fast 3D");
    }

    @Override
    protected ArrayList<CRSSpatialObject> getPieces() {
        ArrayList<CRSSpatialObject> pieces = new ArrayList<CRSSpatialObject>();
        ArrayList<AreaTrajectoryObject> areas = controlManager.getPathController().getListAreaTrajectoryObjects();
        if (areas != null) {
            for (AreaTrajectoryObject area : areas) {
                pieces.add(new CRSSpatialObject(area.getCRS(), area.getLine(area.getCRS())));
            }
        }
        return pieces;
    }

    @Override
    protected void setPath(ArrayList<Integer> indices) {
        ArrayList<AreaTrajectoryObject> areas = controlManager.getPathController().getListAreaTrajectoryObjects();
        ArrayList<AreaTrajectoryObject> list = new ArrayList<AreaTrajectoryObject>();
        for (Integer index : indices) {
            list.add(areas.get(index));
        }
        controlManager.getPathController().setPathWithTrajectoryAreas(list);
    }

    @Override
    protected void clearToggleButton() {
        controlManager.getPathComponent().clearAllToggleButtons(false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false);
        controlManager.getPathComponent().setToggleButtonDrawTrajectory3DMapFast();
    }
}
