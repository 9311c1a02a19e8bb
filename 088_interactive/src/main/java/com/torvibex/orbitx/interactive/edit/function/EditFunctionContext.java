package com.torvibex.orbitx.interactive.edit.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.interactive.edit.function.point.RemovePointFunction;
import com.torvibex.orbitx.interactive.support.render.RenderManager;
import com.torvibex.orbitx.interactive.support.snap.SnapToPointList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.layout.ItemHolder;

import java.awt.Cursor;
import java.util.List;

/**
 * What the edit functions get from the group holding them: the dataset editor and viewport
 * (through the group), the selection, the model new objects are made in, the edit distances,
 * cursors, snapping and drawing support.
 */
public interface EditFunctionContext extends ViewportFunctionGroup {

    /** @return the cursor of the selection */
    Cursor getSelectCursor();

    /** @return the cursor while editing */
    Cursor getEditCursor();

    /**
     * @return the dataset and model new objects are made in, as an {@link ItemHolder} of
     *         Object[] {I_DataSet, ModelDefinition}, or null when none is chosen
     */
    ItemHolder getSelectedNewObjectProps();

    /** @return the selected objects */
    ObjectWrapper[] getObjectWrappers();

    /** @return the group handling the selected objects (handle boxes) */
    SelectedObjectsGroup getSelectedObjectsGroup();

    /** @return true if the selection is one symbol */
    boolean isOnlySelectedSymbol();

    /** @return the function removing vertices (may be null) */
    RemovePointFunction getRemovePointFunction();

    /** @return the manager drawing the geometry being edited */
    RenderManager getRenderManager();

    /** @param points extra points the edit snaps to (for instance those of the object being drawn) */
    void setListToSnap(List<Coordinate> points);

    /** @return the extra points the edit snaps to */
    SnapToPointList getListToSnap();

    /** @return the distance used by functions on objects (nudge, parallel) */
    double getDistanceObject();

    /** @return the distance used by functions on points (tolerances, parallel segments) */
    double getDistancePoint();

    /** @param result true to hand the mouse back to the default (selection) function */
    void setDefaultMouseClick(boolean result);

    /** Work out again which functions are enabled. */
    void updateEnabled();
}
