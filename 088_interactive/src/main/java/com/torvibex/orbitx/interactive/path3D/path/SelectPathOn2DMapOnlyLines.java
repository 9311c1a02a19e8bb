/*
 * Builds the path from one selected line on the 2D map; activation puts the map in its select
 * function, and each non-empty selection goes to the path controller.
 */
package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.tool.message.Message;

/**
 * Takes the path from the one line object selected on the 2D map.
 */
public final class SelectPathOn2DMapOnlyLines extends SelectPathTool {

    /**
     * @param controlManager main controller
     */
    public SelectPathOn2DMapOnlyLines(ControlManager controlManager) {
        super(controlManager);
    }

    @Override
    protected void startSelecting() {
        controlManager.setSelectFunction();
    }

    @Override
    protected void setPath(ObjectList objectList) {
        String error = controlManager.getPathController().addObjectFromObjectList(objectList);
        // A non-null result is an error message: log it and skip telling the path listeners.
        if (error != null) {
            Message.printWarning(getClass().getSimpleName(), error);
            return;
        }
        // Unlike the point-sequence tools, this passes the control manager's thickness along with
        // the change.
        controlManager.getPathComponent().informPathListener(true, controlManager.getThickness());
    }
}
