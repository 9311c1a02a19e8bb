package com.torvibex.orbitx.uif.viewport;

import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.util.ChildWindow;

import java.awt.event.MouseEvent;

/**
 * A named group of viewport functions, registered at a {@link ViewportFunctionManager}.
 */
public interface ViewportFunctionGroup {

    /** Get the manager this group is registered at. */
    public ViewportFunctionManager getManager();

    /** Get the name of the group, unique within its manager. */
    public String getName();

    /** Get the functions of the group. */
    public ViewportFunction[] getFunctions();

    /** Enable or disable all functions of the group. */
    public void setEnabled(boolean enabled);

    /** Get the dataset editor the functions of the group edit with (may be null). */
    public DataSetEditor getDataSetEditor();

    /** Get the handle box manager of the group (may be null). */
    public HandleBoxManager getHandleBoxManager();

    /** Get the tool bar window of the group (may be null). */
    public ChildWindow getToolBar();

    /** Close all functions of the group. */
    public void close();

    /** Return true if a display hotspot is under the mouse pointer. */
    public boolean hasDisplayHotspot();

    /**
     * Look for a display hotspot at the position of a mouse event.
     * @param event - the mouse event, or null to clear the current hotspot
     */
    public void findDisplayHotspot(MouseEvent event);

    /** Perform the click action of the current display hotspot. */
    public void doClickDisplayHotspot();
}
