package com.torvibex.orbitx.uif.measure;

import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.action.ToolAction;

/**
 * A 2D measure function: it is started with its action and tells its listeners the measured
 * values.
 */
public interface I_MeasureFunction extends ViewportFunction {

    /**
     * @return the action that starts the function
     */
    ToolAction getStartAction();

    /**
     * @return a short description of how to measure
     */
    String getDescription();

    /**
     * Add a listener of the measured values.
     */
    void addMeasureListener(MeasureListener listener);

    /**
     * Forget the current measurement (the listeners are told).
     */
    void clearMeasurement();
}
