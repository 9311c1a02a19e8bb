package com.torvibex.orbitx.interactive.edit.function;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.awt.geom.Rectangle2D;

/**
 * The selected objects of a dataset editor as one handled object: its handle boxes surround
 * the extent of all selected objects in the view.
 */
public final class SelectedObjectsGroup implements HandleBoxManager.HandledObject {

    private final DataSetEditor dataSetEditor;

    /**
     * @param dataSetEditor the editor whose selection is handled
     */
    public SelectedObjectsGroup(DataSetEditor dataSetEditor) {
        this.dataSetEditor = dataSetEditor;
    }

    /** @return the extent of the selected objects in the system coordinates of the view, or null */
    @Override
    public Rectangle2D getHandleBounds() {
        SpatialBounds bounds = getBounds();
        if (bounds == null) {
            return null;
        }
        return new Rectangle2D.Double(bounds.getMinX(), bounds.getMinY(), bounds.getSizeX(), bounds.getSizeY());
    }

    /** @return the extent of the selected objects in the system coordinates of the view, or null */
    public SpatialBounds getBounds() {
        ObjectList selection = dataSetEditor.getSelectedObjects();
        if (selection == null || selection.size() == 0) {
            return null;
        }
        SpatialBounds bounds = new SpatialBounds();
        for (ObjectWrapper wrapper : selection.list()) {
            SpatialInformationObject object = dataSetEditor.getTransformManager().getViewObject(wrapper);
            if (object != null && object.hasSpatialObject()) {
                bounds.add(object.getSpatialObject().getBounds());
            }
        }
        return bounds.isValid() ? bounds : null;
    }

    /**
     * @param result true to make the default function (the selection) the active function again,
     *               so the next click selects
     */
    public void setDefaultMouseClick(boolean result) {
        if (result) {
            dataSetEditor.getFunctionManager().setActiveFunction(null);
        }
    }
}
