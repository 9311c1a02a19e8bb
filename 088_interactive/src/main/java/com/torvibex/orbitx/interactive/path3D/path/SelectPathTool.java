package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.tool.message.Message;

/**
 * Base of the tools that take the path from the objects selected on a map: while active, each
 * new selection in the object list of the desktop replaces the path.
 */
abstract class SelectPathTool implements ObjectListListener {

    protected final ControlManager controlManager;
    private boolean activated;

    /**
     * @param controlManager main controller
     */
    SelectPathTool(ControlManager controlManager) {
        this.controlManager = controlManager;
    }

    /**
     * Make the path of the selected objects.
     * @param objectList selected objects (not empty)
     */
    protected abstract void setPath(ObjectList objectList);

    /** Prepare the map for selecting (activate its select function). */
    protected abstract void startSelecting();

    /** Start listening to the selection. */
    public final void activate() {
        if (activated) {
            return;
        }
        Message.print(getClass().getSimpleName(), "Activate");
        activated = true;
        controlManager.getObjectList().addListener(this);
        startSelecting();
    }

    /** Stop listening to the selection. */
    public final void deactivate() {
        if (!activated) {
            return;
        }
        Message.print(getClass().getSimpleName(), "Deactivate");
        activated = false;
        controlManager.getObjectList().removeListener(this);
    }

    /** Return true while listening to the selection. */
    public final boolean isActivated() {
        return activated;
    }

    @Override
    public final void changedObjects(ObjectList objectList) {
        if (!activated || objectList == null || objectList.size() == 0) {
            return;
        }
        setPath(objectList);
    }

    @Override
    public final void changedActiveObject(ObjectList objectList) {
    }
}
