package com.torvibex.orbitx.uif.measure;

import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

import java.awt.event.MouseEvent;

/**
 * The group of the 2D measure functions of a viewport, registered under the name
 * "MeasureFunctionGroup".
 */
public class MeasureFunctionGroup implements ViewportFunctionGroup, ToolAction.Listener {

    /** Name of the group. */
    public static final String NAME = "MeasureFunctionGroup";

    private final ViewportFunctionManager manager;
    private final DistanceMeasureFunction distanceMeasureFunction;
    private final ToolAction stopAction;

    /**
     * Create the group and its functions.
     *
     * @param manager The function manager of the viewport
     */
    public MeasureFunctionGroup(ViewportFunctionManager manager) {
        this.manager = manager;
        this.distanceMeasureFunction = new DistanceMeasureFunction(this);
        this.stopAction = ToolActionFactory.create("", "torvibex.measure.stop", "Stop", "Stop measuring", this);
    }

    /**
     * @return the distance measure function
     */
    public DistanceMeasureFunction getDistanceMeasureFunction() {
        return distanceMeasureFunction;
    }

    /**
     * @return the action that stops measuring (the default function becomes active)
     */
    public ToolAction getStopAction() {
        return stopAction;
    }

    /**
     * Clear the measurements of all functions.
     */
    public void clearMeasurements() {
        for (ViewportFunction function : getFunctions()) {
            if (function instanceof I_MeasureFunction) {
                ((I_MeasureFunction) function).clearMeasurement();
            }
        }
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == stopAction) {
            clearMeasurements();
            manager.setActiveFunction(null);
        }
    }

    @Override
    public ViewportFunctionManager getManager() {
        return manager;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ViewportFunction[] getFunctions() {
        return new ViewportFunction[]{distanceMeasureFunction};
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (ViewportFunction function : getFunctions()) {
            function.setEnabled(enabled);
        }
        stopAction.setEnabled(enabled);
    }

    /** The measure functions edit no data set: always null. */
    @Override
    public DataSetEditor getDataSetEditor() {
        return null;
    }

    /** The measure functions show no handle boxes: always null. */
    @Override
    public HandleBoxManager getHandleBoxManager() {
        return null;
    }

    /** The group has no tool bar window: always null. */
    @Override
    public ChildWindow getToolBar() {
        return null;
    }

    /**
     * Close the functions: the measurement is cleared and the functions release the viewport.
     */
    @Override
    public void close() {
        for (ViewportFunction function : getFunctions()) {
            try {
                function.close();
            } catch (Exception e) {
                Message.printError("MeasureFunctionGroup", e, "Error while closing function '" + function.getName() + "'");
            }
        }
        if (manager.isActiveFunction(distanceMeasureFunction)) {
            manager.setActiveFunction(null);
        }
    }

    /** The group has no display hotspot. */
    @Override
    public boolean hasDisplayHotspot() {
        return false;
    }

    /** Does nothing, as the group has no display hotspot. */
    @Override
    public void findDisplayHotspot(MouseEvent event) {
    }

    /** Does nothing, as the group has no display hotspot. */
    @Override
    public void doClickDisplayHotspot() {
    }
}
