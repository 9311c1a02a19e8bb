package com.torvibex.orbitx.uif.viewport;

import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.tool.message.Message;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * A named group of viewport functions that callers fill with {@link #addFunction(ViewportFunction)}.
 * Register it at its manager with {@link ViewportFunctionManager#add(ViewportFunctionGroup)}.
 */
public final class BasicFunctionGroup implements ViewportFunctionGroup {

    /** The manager of the group */
    private ViewportFunctionManager manager;
    /** The name of the group */
    private String name;
    /** The functions of the group */
    private ArrayList<ViewportFunction> functions;
    /** The dataset editor used by the functions (may be null) */
    private DataSetEditor dataSetEditor;

    /**
     * Create an empty group.
     * @param manager - the manager of the group
     * @param name - the name of the group
     */
    public BasicFunctionGroup(ViewportFunctionManager manager, String name) {
        this.manager = manager;
        this.name = name;
        this.functions = new ArrayList<ViewportFunction>();
    }

    /** Add a function to the group (a function is added once). */
    public void addFunction(ViewportFunction function) {
        if (function != null && !functions.contains(function)) {
            functions.add(function);
        }
    }

    /** Remove a function from the group. */
    public void removeFunction(ViewportFunction function) {
        functions.remove(function);
    }

    /** Set the dataset editor used by the functions of the group. */
    public void setDataSetEditor(DataSetEditor dataSetEditor) {
        this.dataSetEditor = dataSetEditor;
    }

    /** See {@link ViewportFunctionGroup#getDataSetEditor()} */
    @Override
    public DataSetEditor getDataSetEditor() {
        return dataSetEditor;
    }

    /** See {@link ViewportFunctionGroup#getManager()} */
    @Override
    public ViewportFunctionManager getManager() {
        return manager;
    }

    /** See {@link ViewportFunctionGroup#getName()} */
    @Override
    public String getName() {
        return name;
    }

    /** See {@link ViewportFunctionGroup#getFunctions()} */
    @Override
    public ViewportFunction[] getFunctions() {
        return functions.toArray(new ViewportFunction[0]);
    }

    /** See {@link ViewportFunctionGroup#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        for (ViewportFunction function : getFunctions()) {
            function.setEnabled(enabled);
        }
    }

    /** This group shows no handle boxes: always null. */
    @Override
    public HandleBoxManager getHandleBoxManager() {
        return null;
    }

    /** This group has no tool bar window: always null. */
    @Override
    public ChildWindow getToolBar() {
        return null;
    }

    /** See {@link ViewportFunctionGroup#close()} */
    @Override
    public void close() {
        for (ViewportFunction function : getFunctions()) {
            try {
                function.close();
            } catch (Exception e) {
                Message.printError("BasicFunctionGroup", e, "Error while closing function '" + function.getName() + "'");
            }
        }
    }

    /** This group has no display hotspot. */
    @Override
    public boolean hasDisplayHotspot() {
        return false;
    }

    /** Does nothing, as this group has no display hotspot. */
    @Override
    public void findDisplayHotspot(MouseEvent event) {
    }

    /** Does nothing, as this group has no display hotspot. */
    @Override
    public void doClickDisplayHotspot() {
    }
}
