package com.torvibex.app.framework.workspace;

/**
 * Listener of the visible panel of a <code>SideBarArea</code>.
 */
public interface SideBarAreaListener {

    /**
     * Method called when the visible panel changed or was resized.
     *
     * @param sideBarArea     The side bar area
     * @param visiblePanel    The visible panel (null if none is visible)
     * @param dimensionChange True when the visible panel was resized, false when the panel changed
     */
    void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel visiblePanel, boolean dimensionChange);
}
