package com.torvibex.orbitx.uif.application;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.application.ToolApplication;

/**
 * An application built on the UIF desktop: a tool application with an orbit client, a desktop
 * and a dataset list.
 */
public interface UIFApplication extends ToolApplication {

    /** Get the orbit client of the application. */
    public I_OrbitClient getOrbitClient();

    /** Get the desktop holding the viewports and the other UIF components. */
    public UIFDesktop getDesktop();

    /** Get the dataset list of the desktop. */
    public DataSetList getDataSetList();
}
