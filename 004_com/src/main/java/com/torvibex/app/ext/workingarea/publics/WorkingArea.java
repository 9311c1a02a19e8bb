package com.torvibex.app.ext.workingarea.publics;

/**
 * Allows to access the Working Area public API.
 */
public interface WorkingArea {

    /**
     * Zoom to the working area.
     */
    void zoomToWorkingArea();
    

}
