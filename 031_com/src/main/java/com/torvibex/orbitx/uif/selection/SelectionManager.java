package com.torvibex.orbitx.uif.selection;

import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunctionListener;

/**
 * Keeps the objects selected on the desktop. Register it as listener of the select functions:
 * each selection replaces the selected objects, adds to them (Ctrl) or toggles them (Shift).
 */
public final class SelectionManager implements SelectFunctionListener {

    /** The name of the list of selected objects */
    public static final String NAME = "Selection";

    private UIFDesktop desktop;
    private ObjectList selectedObjects;

    /**
     * Create the selection manager of a desktop. The desktop must have its viewports; the
     * selected objects are drawn on its 2D viewport.
     * @param desktop - the desktop
     */
    public SelectionManager(UIFDesktop desktop) {
        this.desktop = desktop;
        this.selectedObjects = ObjectList.forDesktop(NAME, desktop, null, null);
        I_ViewportComponent viewportComponent = desktop.getViewportComponent2D();
        if (viewportComponent != null) {
            viewportComponent.addOverlay(selectedObjects);
        }
    }

    /** Get the list of selected objects. */
    public ObjectList getSelectedObjects() {
        return selectedObjects;
    }

    /** Get the dataset list of the desktop. */
    public DataSetList getDataSetList() {
        return desktop.getDataSetList();
    }

    /** See {@link SelectFunctionListener#selectedObjects(ObjectWrapper[], boolean, boolean)} */
    @Override
    public void selectedObjects(ObjectWrapper[] objects, boolean addToSelection, boolean toggleSelection) {
        if (toggleSelection) {
            selectedObjects.addObjects(ObjectList.EXCLUDE, objects);
        } else if (addToSelection) {
            selectedObjects.addObjects(ObjectList.MERGE, objects);
        } else {
            selectedObjects.addObjects(ObjectList.REPLACE, objects);
        }
        I_ViewportComponent viewportComponent = desktop.getViewportComponent();
        if (viewportComponent != null) {
            viewportComponent.render();
        }
    }
}
