package com.torvibex.app.framework.workspace;

import com.torvibex.app.framework.AppExtension;

import javax.swing.JComponent;

/**
 * This interface is used to manage the panels for preferences that are displayed
 * in the panel : system and extra (installers and languages)
 *
 * 
 */
public interface PreferencePanel {
    /**
     * Remove a plugin panel from the preferences
     *
     * @param panel The panel to remove
     */
    void removePanel(PluginPanel panel);

    /**
     * Remove all the panels added by the specified extension.
     * This method is called when the user disable the extension.
     *
     * @param e The extension
     */
    void removeAll(AppExtension e);


    /**
     * Show the tab for the specified plugin panel.
     *
     * @param panel The plugin panel
     */
    void showPanel(PluginPanel panel);


    /**
     * Find the PluginPanel object associated with the specified component.
     *
     * @param c The component
     * @return The plugin panel, or null if it has not been found
     */
    PluginPanel findPanelByComponent(JComponent c);


    /**
     * Add a system panel to the preferences
     *
     * @param panel The panel to add
     */
    void addSystemPanel(PluginPanel panel, int weight);

    /**
     * Add a manage panel to the preferences
     *
     * @param panel The panel to add
     */
    void addManagePanel(PluginPanel panel, int weight);

    /**
     * Add an extract panel to the preferences
     *
     * @param panel The panel to add
     */
    void addExtractPanel(PluginPanel panel, int weight);


}
