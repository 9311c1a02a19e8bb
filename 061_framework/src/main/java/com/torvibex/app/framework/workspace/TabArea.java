package com.torvibex.app.framework.workspace;

import com.torvibex.app.framework.AppExtension;

import javax.swing.JComponent;

/**
 * This interface allows to deal with the plugin panels that are displayed
 * in the upper-middle area of the App.
 * <p/>
 * Each plugin can add buttons and panels to the App through this interface.
 *
 */
public interface TabArea {

    /**
     * Intern names for some plugin panels
     */
    String INTERN_OBJECT_INSPECTOR = "object_inspector";
    /**
     * Intern names are compared with equals against PluginPanel.getInternName(). For system panels
     * they are also the names accepted by the tab order setting.
     */
    String INTERN_TASK_MANAGER = "task_manager";
    String INTERN_SLICE_VIEW = "slice_view";
    String INTERN_QUERY_SEARCH = "query_search";

    String INTERN_CLOUD3DM_UPLOAD = "cloud3dm_upload";

    String INTERN_CONTEXTSHARE_UPLOAD = "contextshare_upload";

    String INTERN_ORBIT_MAP = "orbit_map";

    String INTERN_CATALOG = "catalog";


    /**
     * Add a plugin panel to the <code>TabArea</code>
     *
     * @param panel The panel to add
     */
    void addPanel(PluginPanel panel);

    /**
     * Remove a plugin panel from the <code>TabArea</code>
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
     * Determine if the specified plugin panel is currently displayed in the
     * <code>TabArea</code>.
     *
     * @param panel The plugin panel
     * @return True if the panel is currently shown in the tabs, false otherwise
     */
    boolean isShowingPanel(PluginPanel panel);

    /**
     * Find the PluginPanel object associated with the specified component.
     *
     * @param c The component
     * @return The plugin panel, or null if it has not been found
     */
    PluginPanel findPanelByComponent(JComponent c);

    /**
     * Find the PluginPanel object associated with the specified intern name.
     *
     * @param name The intern name
     * @return The plugin panel, or null if it has not been found
     */
    PluginPanel findPanelByInternName(String name);


    /**
     * Add a listener of this <code>TabArea</code>
     *
     * @param listener The listener to add
     */
    void addListener(DefaultTabArea.ITabAreaListener listener);

    /**
     * Remove a listener of this <code>TabArea</code>
     *
     * @param listener The listener to remove
     */
    void removeListener(DefaultTabArea.ITabAreaListener listener);

    /**
     * Enable or disable all the tabs.
     *
     * @param enable True to enable, false to disable.
     */
    void setEnabledTabs(boolean enable);

    /**
     * Reattache all the tabs
     */
    void reattachAllTabs();

}
