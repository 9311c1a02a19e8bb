package com.torvibex.app.ext.ghost_cleaning;

import com.torvibex.app.ext.ghost_cleaning.control.ControlPanel;
import com.torvibex.app.ext.ghost_cleaning.tab.GhostCleaningTab;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;

import javax.swing.JButton;

/**
 * 'Ghost Cleaning' extension.
 *
 */

public final class GhostCleaningExtension extends AbstractExtension implements SideBarAreaListener,
        ToolAction.Listener {

    //The properties of this extension
    private Application application;
    private String extensionName;
    private String extensionPath;
    private String extensionType;
    private DataKey dataKey;

    //The tool action to open this extension
    private ToolAction toolAction;

    //The button created from the tool action
    private JButton button;

    //The control panel
    private ControlPanel controlPanel;

    //The tab displaying the view of the data points where the ghosts were found
    private GhostCleaningTab ghostCleaningTab;

    //The side bar of the workspace
    private SideBarArea sideBarArea;

    //The plugin used to display the control panel in the side bar
    private PluginPanel controlPanelPlugin;

    //The tab area of the workspace
    private TabArea tabArea;

    //The plugin used to display the ghost cleaning tab in the tab area
    private PluginPanel tabPanel;

    /**
     * Creates an extension: builds the control panel in the sidebar and the ghost cleaning tab.
     *
     * @throws Exception if an error occurs
     */

    @Override
    public void createExtension(Application core, I_Service service, String name, String path, String type, int tab,
            DataKey input, Properties properties) throws Exception {
        // The application must be stored before getWorkspace() is called further down, because
        // getWorkspace() dereferences it.
        this.application = core;
        this.extensionName = name;
        this.extensionPath = path;
        this.extensionType = type;
        this.dataKey = input;

        Message.print("GhostCleaningExtension", "The properties of the 'ghost cleaning' extension are : ");

        if (input != null) {
            input.print();
        }

        //Create the tool action to open the extension and its button
        this.toolAction = ToolAction.create("", "ghost_cleaning.open", "Ghost Cleaning",
                "Open the Ghost Cleaning extension", this);
        this.button = toolAction.createButton();

        //Build the control panel (in the sidebar)
        this.controlPanel = new ControlPanel(this);

        //Build the ghost cleaning tab (in the tab area)
        this.ghostCleaningTab = new GhostCleaningTab(this);

        //Add the panel of the ghost cleaning extension to the sidebar
        this.sideBarArea = getWorkspace().getSidebarArea();
        // The listener is registered before the control panel is added, so visibility changes of
        // that panel reach changedVisiblePanel.
        this.sideBarArea.addListener(this);

        this.controlPanelPlugin = new PluginPanel(this, this.controlPanel.getComponent())
                .setLabel(ControlPanel.GHOST_CLEANING_NAME);
        this.sideBarArea.addPanel(this.controlPanelPlugin);

        //Prepare the tab of the ghost cleaning extension for the tab area
        this.tabArea = getWorkspace().getTabArea();

        // The tab panel is only built here. It is added to and removed from the tab area in
        // changedVisiblePanel, each time the sidebar panel changes.
        this.tabPanel = new PluginPanel(this, this.ghostCleaningTab.getComponent())
                .setLabel(ControlPanel.GHOST_CLEANING_NAME);
    }

    /**
     * Opens the extension.
     *
     * @throws Exception is an error occurs
     */

    @Override
    public void openExtension() throws Exception {
        //Do nothing : everything is already set up in the 'createExtension' method
    }

    @Override
    public void closeExtension() throws Exception {
        this.sideBarArea.removeListener(this);
        this.sideBarArea.removePanel(this.controlPanelPlugin);
    }

    @Override
    public Object doAction(String command, Object... param) throws Exception {
        // No command is handled, so every command returns null.
        return null;
    }

    @Override
    public Object getComponent(String name) {
        return null;
    }

    @Override
    public void activateWizard(String s) {
    }

    @Override
    public void loadFromWorkspace(String s, DataKey dataKey) {
    }

    @Override
    public void saveToWorkspace(String s, DataKey dataKey) {
    }

    public String getExtensionName() {
        return this.extensionName;
    }

    public String getExtensionType() {
        return this.extensionType;
    }

    public File getExtensionDirectory() {
        return new File(this.extensionPath);
    }

    /**
     * Get the application object.
     *
     * @return the application object
     */

    public Application getApplication() {
        return this.application;
    }

    /**
     * Get the workspace object.
     *
     * @return the workspace object
     */

    public Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    /**
     * Get the desktop object.
     *
     * @return the desktop object
     */

    public UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    /**
     * Gets the 'property' defined in the configuration file, or the 'default' value entered as parameter if the
     * property is not defined there. Returns null if the configuration file does not exist or if it is not possible
     * to read this one.
     *
     * @param property     the name of a property defined in the property file
     * @param defaultValue the value to return if the property is not defined in the property file
     *
     * @return the property if there is, else the default value entered as parameter, or null
     */

    public String getProperty(String property, String defaultValue) {
        try {
            // java.io.File resolves a child that starts with a separator under the parent, so this
            // file lies inside the extension path.
            File configurationFile = new File(this.extensionPath, "/config/configuration.ini");

            // A missing or unreadable file returns null, not defaultValue. Callers must handle
            // null even when they pass a default.
            if (!configurationFile.exists()) {
                return null;
            }

            // The file is read again on every call, so edits to it show up on the next lookup.
            Properties properties = Resources.getProperties(configurationFile.getPath());

            if (properties == null) {
                return null;
            } else {
                // defaultValue applies only when the file was loaded but has no such key.
                return properties.getProperty(property, defaultValue);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Indicates if the control panel is shown : True if the panel is shown, False if it is folded
     *
     * @return panel shown
     */

    public boolean isThisPanelVisibleInSidebar() {
        // Swing's isShowing is true only when the component and all its ancestors are visible and
        // on screen. A folded panel gives false.
        return this.controlPanel.getComponent().isShowing();
    }

    /**
     * Indicates if the DataType of 'ghost cleaning' indicated is open.
     *
     * @param file The DataType
     *
     * @return True if the DataType is open, else false
     */

    public boolean isOpen(File file) {
        return this.controlPanel.isOpen(file);
    }

    /**
     * Opens a new DataType of 'ghost cleaning'.
     *
     * @param file The DataType
     */

    public void openGhostCleaningDataType(File file) {
        this.controlPanel.openGhostCleaningDataType(file);
    }

    @Override
    public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel, boolean isShowing) {
        //Manage the plugin shown in the side bar

        if (isShowing) {
            // Only events with isShowing false are acted on. All events with isShowing true are
            // ignored.
            return;
        } else {
            // With isShowing false, an event for this extension's plugin adds and shows the tab.
            // An event for any other plugin removes it.
            if (pluginPanel == this.controlPanelPlugin) {
                //The ghost cleaning extension is displayed in the sidebar

                //Display and show the 'ghost cleaning' tab in the tab area
                this.tabArea.addPanel(tabPanel);
                this.tabArea.showPanel(this.tabPanel);

                // This runs on every matching event, not only the first one.
                this.controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
            } else {
                //The 'ghost cleaning' panel is hide
                //Remove the 'ghost cleaning' tab from the tab area
                this.tabArea.removePanel(this.tabPanel);
            }
        }
    }

    /**
     * Refresh the tab by displaying the view of the data points where the ghosts were found, for the ghost cleaning
     * DataSet indicated.
     *
     * @param dataSet The DataSet (null if no DataSet is selected)
     */

    public void refreshTab(I_DataSet dataSet) {
        this.ghostCleaningTab.refreshTab(dataSet);
    }

    public void setLabel(File file, String label) {
        this.ghostCleaningTab.setLabel(file, label);
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
    }
}
