package com.torvibex.orbit.core.rendergl.layer;

import com.torvibex.orbit.system.viewer.IMapViewer;

/**
 * A driver that creates the view layers of data set files in a viewer.
 */
public interface DriverGL {

    /**
     * Check if the driver opens a file.
     */
    boolean acceptsFile(String fileName);

    /**
     * Create the view of a data set in a viewer, or null when the driver does not open it.
     */
    DataSetViewGL createView(DataSetGL dataSet, IMapViewer viewer) throws Exception;
}
