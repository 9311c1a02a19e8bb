package com.torvibex.app.framework.workspace;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.tool.action.ToolAction;

/**
 * This interface allows to deal with the side panels and actions that the extensions add to
 * the side bar of the App. One panel at a time is visible.
 */
public interface SideBarArea {

    /**
     * Add a side panel, listed in the menu of its extension's type.
     *
     * @param sidebarPanel The panel to add
     */
    void addPanel(PluginPanel sidebarPanel);

    /**
     * Remove a side panel; when it is visible, the side bar shows no panel.
     *
     * @param sidebarPanel The panel to remove
     */
    void removePanel(PluginPanel sidebarPanel);

    /**
     * Add an action, listed in the menu of the extension's type.
     *
     * @param extension     The extension that adds the action
     * @param sidebarAction The action
     */
    void addAction(AppExtension extension, ToolAction sidebarAction);

    /**
     * Remove an action.
     *
     * @param sidebarAction The action to remove
     */
    void removeAction(ToolAction sidebarAction);

    /**
     * Remove all the panels and actions added by the specified extension.
     * This method is called when the extension is closed.
     *
     * @param extension The extension
     */
    void removeAll(AppExtension extension);

    /**
     * Show a side panel and make the side bar visible.
     *
     * @param sidebarPanel The panel to show (null shows none)
     */
    void showPanel(PluginPanel sidebarPanel);

    /**
     * Make a side panel the visible one, without making the side bar visible.
     *
     * @param sidebarPanel The panel
     */
    void activatedPanel(PluginPanel sidebarPanel);

    /**
     * Get the visible side panel.
     *
     * @return The visible panel, or null if none is visible
     */
    PluginPanel getVisiblePanel();

    /**
     * Find a side panel by its intern name.
     *
     * @param internName The intern name
     * @return The panel, or null if it has not been found
     */
    PluginPanel findPluginPanelByInternName(String internName);

    /**
     * Add a listener of the visible panel changes.
     *
     * @param listener The listener to add
     */
    void addListener(SideBarAreaListener listener);

    /**
     * Remove a listener of the visible panel changes.
     *
     * @param listener The listener to remove
     */
    void removeListener(SideBarAreaListener listener);
}
