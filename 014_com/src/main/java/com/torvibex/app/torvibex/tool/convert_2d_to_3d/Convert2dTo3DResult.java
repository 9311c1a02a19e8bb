package com.torvibex.app.torvibex.tool.convert_2d_to_3d;

import com.torvibex.orbit.core.object.SpatialInformationObject;

/**
 * One object made by a 2D to 3D conversion: a converted object, or a source object for which no
 * height could be found (a "no result").
 */
public final class Convert2dTo3DResult {

    private final boolean results;
    private final SpatialInformationObject sio;

    /**
     * @param results true for a converted object, false for an object without result
     * @param sio the object
     */
    public Convert2dTo3DResult(boolean results, SpatialInformationObject sio) {
        this.results = results;
        this.sio = sio;
    }

    /**
     * @return true for a converted object, false for an object that goes to the no-results file
     */
    public boolean hasResults() {
        return results;
    }

    /**
     * @return the object
     */
    public SpatialInformationObject getSio() {
        return sio;
    }
}
