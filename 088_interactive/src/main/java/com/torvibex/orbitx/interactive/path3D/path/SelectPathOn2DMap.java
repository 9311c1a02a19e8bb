package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.selection.ObjectList;

/**
 * Takes the path from the line or point objects selected on the 2D map (in the order of their
 * sequence attribute or id).
 */
public final class SelectPathOn2DMap extends SelectPathTool {

    /**
     * @param controlManager main controller
     */
    public SelectPathOn2DMap(ControlManager controlManager) {
        super(controlManager);
    }

    @Override
    protected void startSelecting() {
        controlManager.setSelectFunction();
    }

    @Override
    protected void setPath(ObjectList objectList) {
        boolean done = controlManager.getPathController().addSelection(objectList);
        if (!done) {
            controlManager.getPathController().setDataSet();
        }
        controlManager.getPathComponent().informPathListener(true);
    }
}
