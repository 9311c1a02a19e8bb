package com.torvibex.app.framework.workspace;

import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.wizard2.tree.WizardGroup;

import javax.swing.JComponent;

/**
 * A Workspace is the home of all the GUI elements that are in this
 * Application. Using this Workspace you can :
 * <ul>
 * <li>Show/hide dialogs and window</li>
 * <li>Manage workflows</li>
 * <li>Control the layout of the GUI</li>
 * </ul>
 *
 */
public interface Workspace extends ToolWorkspace {
    /**
     * Available layout types.
     */
    public static final int LAYOUT_SPLIT = 0;
    /**
     * The numeric values do not follow the declaration order: SPLIT is 0, MAP is 1 and DETAIL is
     * 2. Compare against the constants rather than relying on their order.
     */
    public static final int LAYOUT_DETAIL = 2;
    /**
     * Stored or compared values must use this constant, since 1 means the map layout and not the
     * detail layout.
     */
    public static final int LAYOUT_MAP = 1;

    /**
     * Get the map <code>JComponent</code>. This is used when an extension wants
     * to show a map.
     *
     * @return the map component we are using.
     */
    public abstract JComponent getMapComponent();


    /**
     * Given the map <code> JComponent</code> to show on the workspace.
     * Remove the old map if it exists.
     * <p/>
     * The effect is instantaneous. So it must be used with caution.
     *
     * @param map Map to show
     */
    public abstract void setMapComponent(JComponent map);


    /**
     * Get the Object inspector <code> JComponent</code>. This is used when an extension wants
     * to show an Object Inspector.
     *
     * @return the Object Inspector component we are using.
     */
    public abstract JComponent getObjectInspector();


    /**
     * Given the Object Inspector <code> JComponent</code> to show on the workspace.
     * Remove the old Object Inspector if it exists.
     * <p/>
     * The effect is instantaneous. So it must be used with caution.
     *
     * @param inspector Object Inspector to show
     */
    public abstract void setObjectInspector(JComponent inspector);


    /**
     * Return a default <code>WizardGroup</code> of this
     * <code>Workspace</code>.
     *
     * @return The WizardGroup
     */
    public WizardGroup getDefaultWizardGroup();

    /**
     * Display the specified Component in the main tab. The main tab
     * contains the map.
     *
     * @param c Component to show
     * @return True if we have found the Component, false otherwise.
     */
    public boolean setSelectedTab(JComponent c);


    /**
     * Return the tool bar that is displayed just above the wizard mode panel.
     * This is the "search on" panel
     *
     * @return SearchPanel
     */
    public SearchPanel getSearchPanel();


    /**
     * Get the preferences panel. You can add panels to the workspace that
     * are displayed in the preferences branch of the wizard.
     *
     * @return The preferences panel
     */
    public PreferencePanel getPreferencePanel();

    /**
     * Set the tool/extension sidebar.
     * Can be null to remove the sidebar.
     *
     * @param sidebar The sidebar
     */
    public void setToolSidebar(JComponent sidebar);

    /**
     * Get the side bar area. It is used to display side panel for
     * tools and extensions.
     *
     * @return The sidebar area.
     */
    public SideBarArea getSidebarArea();


    /**
     * Get the tab area interface. It is used to manage tabs in the central
     * panel of the Application.
     *
     * @return The tab area.
     */
    public TabArea getTabArea();


    /**
     * Maximize Detail pane.
     */
    public void setLayoutMaximizeDetail();


    /**
     * Maximize Map pane.
     */
    public void setLayoutMaximizeMap();


    /**
     * Restore split layout
     */
    public void setLayoutDefault();


    /**
     * Some wizard nodes may not appear at the initialization of the workbench.
     * So we need to be able to refresh the <code>WizardTree</code>.
     */
    public void repaintWizardTree();


    /**
     * Determine if the print layout is visible.
     *
     * @return True if the print layout is visible, false otherwise.
     */
    public boolean isPrintLayoutVisible();


    /**
     * Instead of returning "map" or "detail", this method returns the selected
     * name of the workspace.
     *
     * @return The name of the map/detail workspace.
     */
    public String getSelectedToggleName();

}
