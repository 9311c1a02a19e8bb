package com.torvibex.orbitx.uif.selection;

/**
 * Listener for changes of an {@link ObjectList}.
 */
public interface ObjectListListener {

    /** Called after objects were added to or removed from the list. */
    public void changedObjects(ObjectList objectList);

    /** Called after the active object of the list changed. */
    public void changedActiveObject(ObjectList objectList);
}
