package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.model.PathPart;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Builds a path on the 2D-map from the trajectory lines of the path dataset: the lines are
 * shown, clicking a line selects or deselects it, and the selected lines become the path when
 * the function ends.
 */
public final class DrawPathOn2DMapTrajectory extends PickPathFunction {

    /**
     * @param controlManager main controller
     */
    public DrawPathOn2DMapTrajectory(ControlManager controlManager) {
        super(controlManager, false, "Draw Path Trajectory 2D");
    }

    @Override
    protected ArrayList<CRSSpatialObject> getPieces() {
        ArrayList<CRSSpatialObject> pieces = new ArrayList<CRSSpatialObject>();
        for (PathPart part : getParts()) {
            pieces.add(new CRSSpatialObject(part.getCRS(), part.getSpatialInformationObject().getSpatialObject()));
        }
        return pieces;
    }

    /** Get the objects of the path dataset as parts (empty when there is no path dataset). */
    private ArrayList<PathPart> getParts() {
        ArrayList<PathPart> parts = new ArrayList<PathPart>();
        I_DataSet dataSet = controlManager.getPathController().getPathDataSet();
        if (dataSet == null) {
            return parts;
        }
        try {
            String crs = dataSet.getDataSetDescription().getCRS();
            Model model = dataSet.getModel(1);
            if (model != null) {
                for (int i = 0; i < model.getObjectCount(); i++) {
                    parts.add(new PathPart(model.getObject(i), crs));
                }
            }
        } catch (Exception e) {
            Message.printError("DrawPathOn2DMapTrajectory", e, "Error while get the trajectory parts");
        }
        return parts;
    }

    /**
     * Get the selected parts of the trajectory, in selection order.
     * @return parts (empty when none is selected)
     */
    public ArrayList<PathPart> getSelectedListPathPart() {
        ArrayList<PathPart> parts = getParts();
        ArrayList<PathPart> result = new ArrayList<PathPart>();
        for (Integer index : getSelectedIndices()) {
            if (index < parts.size()) {
                result.add(parts.get(index));
            }
        }
        return result;
    }

    @Override
    protected void setPath(ArrayList<Integer> indices) {
        controlManager.getPathController().setPathWithTrajectoryParts(getSelectedListPathPart());
    }

    @Override
    protected void clearToggleButton() {
        controlManager.getPathComponent().clearAllToggleButtons(false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false);
        controlManager.getPathComponent().setToggleButtonDrawTrajectory2DMap();
    }
}
