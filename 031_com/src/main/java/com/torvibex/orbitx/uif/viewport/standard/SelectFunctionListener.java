package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbitx.uif.selection.ObjectWrapper;

/**
 * Listener for the objects found by a select function.
 */
public interface SelectFunctionListener {

    /**
     * Called after a selection.
     * @param objects - the objects found (empty when nothing was found)
     * @param addToSelection - true to add the objects to the current selection, false to replace it
     * @param toggleSelection - true to toggle the selection state of the objects
     */
    public void selectedObjects(ObjectWrapper[] objects, boolean addToSelection, boolean toggleSelection);
}
