package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.selection.ObjectList;

/**
 * Takes the path from the line or point objects selected on a 3D viewer (in the order of their
 * sequence attribute or id).
 */
public final class SelectPathOn3DMap extends SelectPathTool {

    /**
     * @param controlManager main controller
     */
    public SelectPathOn3DMap(ControlManager controlManager) {
        super(controlManager);
    }

    @Override
    protected void startSelecting() {
        controlManager.setPanFunction3D();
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
