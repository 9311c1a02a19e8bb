package com.torvibex.app.framework;

import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;

import java.awt.Component;

/**
 * The application that the extensions are created for: a UIF application with a workspace
 * (tab area, side bar, preference panels) and a map tool bar.
 */
public interface Application extends UIFApplication {

    /**
     * Get the workspace of the application.
     *
     * @return the workspace
     */
    public Workspace getWorkspace();

    /**
     * Get the function manager of the viewports of the application.
     *
     * @return the viewport function manager
     */
    public ViewportFunctionManager getViewManager();

    /**
     * Add a widget to the center of the map tool bar.
     *
     * @param center the widget
     */
    public void addCenterMapToolBar(Component center);
}
