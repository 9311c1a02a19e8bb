package com.torvibex.app.ext.rutting;

import com.torvibex.app.ext.rutting.control.ControlPanel;
import com.torvibex.app.ext.rutting.tab.RuttingTab;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.Properties;

/**
 * A class used to create the the rutting tab and the control panel which are added when this extension is opened.
 */
public final class RuttingExtension extends AbstractExtension implements SideBarAreaListener {
    /**
     * The application
     */
    private Application application;

    /**
     * Name of the extension
     */
    private String extensionName;

    /**
     * The path of the extension directory
     */
    private String extensionDirectoryPath;

    /**
     * Type of the extension. Not really used here.
     */
    private String extensionType;

    /**
     * The properties of the extension. Not really used here.
     */
    private DataKey properties;

    /**
     * The license to check
     */
    private LicenseRequest license;

    /**
     * The Control panel of the extension
     */
    private ControlPanel controlPanel;

    /**
     * The Rutting tab of the extension
     */
    private RuttingTab ruttingTab;

    /**
     * The sidebar area of MapViewerComponent
     */
    private SideBarArea sidebarArea;

    /**
     * The panel added to the sidebar area of MapViewerComponent. This panel contains control panel of this extension
     */
    private PluginPanel sidebarPanel;

    /**
     * The panel added to the tab area of MapViewerComponent. This panel contains tab of this extension
     */
    private PluginPanel tabPanel;

    /**
     * Clear all.
     */
    private boolean reset;


    /***************************************************
     * Abstract methods
     **************************************************/

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionType;
    }

    @Override
    public File getExtensionDirectory() {
        // Throws NullPointerException if createExtension has not yet stored a directory path,
        // because File rejects a null path.
        return new File(extensionDirectoryPath);
    }

    /**
     * Stores the launch arguments and looks up the license. launchingCounter and mapProperties are
     * not kept.
     */
    @Override
    public void createExtension(Application application, I_Service service, String extensionName, String extensionDirectoryPath, String extensionType, int launchingCounter, DataKey properties, Properties mapProperties) throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.extensionDirectoryPath = extensionDirectoryPath;
        this.extensionType = extensionType;
        this.properties = properties;
        Message.print("RuttingExtension", "The properties of the 'Orbit Rutting' extension are : ");
        if (properties != null) properties.print();

        //Check the software license
        try {
            // A license lookup failure is only logged. The null license left behind makes
            // openExtension and closeExtension do nothing.
            license = DetectorManager.getFullAutomatedLicenseRequest("Orbit Rutting");
            Message.print("RuttingExtension", "Found the license of the 'Orbit Rutting' extension");
        } catch (Exception e) {
            Message.printWarning("RuttingExtension", "Failed to load the license of the 'Orbit Rutting' extension");
            license = null;
        }
    }

    @Override
    public void openExtension() throws Exception {
        // Without a license no control panel is created. The delegating methods below, which call
        // controlPanel directly, then throw NullPointerException, so they assume a licensed open
        // has run.
        if (license != null) {   //Check the license
            //Create the control panel
            reset = false;
            controlPanel = new ControlPanel(this);
            // Only the control panel goes into the sidebar here. The tab panel is built below but
            // is added to the tab area only when the sidebar panel becomes visible.
            sidebarArea = getWorkspace().getSidebarArea();

            //Add the control panel to the sidebar area of MapViewerComponent
            sidebarPanel = new PluginPanel(this, controlPanel.getComponent())
                    .setLabel(ControlPanel.RUTTING_NAME);
            sidebarArea.addPanel(sidebarPanel);

            //Create the tab
            ruttingTab = new RuttingTab(this);

            //Create the panel for the tab area of MapViewerComponent
            tabPanel = new PluginPanel(this, ruttingTab.getMainComponent())
                    .setLabel(ControlPanel.RUTTING_NAME);
            // The listener is registered last because changedVisiblePanel uses sidebarPanel,
            // tabPanel and controlPanel, which must all exist before the first visibility event.
            sidebarArea.addListener(this);
        }
    }

    @Override
    public void closeExtension() throws Exception {
        // Guarded by the license like openExtension, so it only acts on the panels that
        // openExtension created.
        if (license != null) {
            if (controlPanel != null) {
                sidebarArea.removeListener(this);
                sidebarArea.removePanel(sidebarPanel);
                controlPanel.close();
            }
            // Passes no data set to the tab.
            if (ruttingTab != null) ruttingTab.refreshTab(null);
        }
    }

    @Override
    public void saveToWorkspace(String workspaceArgument, DataKey workspaceProperties) {
    }

    @Override
    public void loadFromWorkspace(String workspaceArgument, DataKey workspaceProperties) {
    }

    @Override
    public Object getComponent(String argument) {
        return null;
    }

    @Override
    public void activateWizard(String wizardHints) {
    }

    @Override
    public Object doAction(String s, Object... objects) throws Exception {
        return null;
    }

    /***************************************************
     * Getters
     **************************************************/

    /**
     * @return the application
     */
    public Application getApplication() {
        return application;
    }

    /**
     * @return the workspace
     */
    public Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    /**
     * Get the desktop
     *
     * @return UIFDesktop
     */
    public UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    /**
     * Get the property to merge the layer
     *
     * @return boolean
     */
    public boolean getMergeOption() {
        // Always false, so layers are never merged through this option.
        return false;
    }

    /**
     * @return the properties
     */
    public DataKey getProperties() {
        return properties;
    }

    /***************************************************
     * Methods
     **************************************************/

    /**
     * Test if the control panel of this extension is shown or not
     *
     * @return boolean
     */
    public boolean isThisPanelVisibleInSidebar() {
        // Component.isShowing is true only while the component and all its ancestors are
        // displayed, not merely added to the sidebar.
        return controlPanel.getComponent().isShowing();
    }


    /**
     * Refresh the tab with the given Point Cloud data set.
     */
    public void refreshTab(I_DataSet pointCloudDataSet) {
        // Does nothing before a licensed open has created the tab.
        if (ruttingTab != null)
            ruttingTab.refreshTab(pointCloudDataSet);
    }


    /**
     * Get the Point Cloud data set from the control panel when a data set is selected
     *
     * @return I_DataSet
     */
    public I_DataSet getPointCloudDataSet() {
        return controlPanel.getPointCloudDataSet();
    }


    /**
     * Get if there is an analyze in process
     *
     * @return boolean
     */
    public boolean busyAnalyze() {
        return controlPanel.busyAnalyze();
    }


    /**
     * Get if there is a rutting merge in process
     *
     * @return boolean
     */
    public boolean busyMerge() {
        return controlPanel.busyMerge();
    }

    /**
     * Test if the Orbit Point Cloud data set is part of a rutting project
     *
     * @param pointCloudDataSet
     * @return boolean
     */
    public boolean isProjectOpened(String pointCloudDataSet) {
        return controlPanel.isProjectOpened(pointCloudDataSet);
    }


    /**
     * Open as a rutting data type the Orbit Point Cloud data set
     *
     * @param pointCloudDataSet
     */
    public void openRuttingDataType(File pointCloudDataSet) {
        controlPanel.openDataType(pointCloudDataSet);
    }

    /***************************************************
     * Capture events
     **************************************************/

    /**
     * Invoked when a panel that was visible in one of the areas become hidden.
     * Or hidden panel becomes visible. If it is the sidebar axis, control if the panel is the panel
     * of this extension, select the data set and show the panel in tab area or remove the panel from tab area
     */
    public void changedVisiblePanel(SideBarArea area, PluginPanel panel, boolean hidden) {
        // Events for panels becoming hidden are ignored. Only a panel becoming visible decides
        // whether the tab is shown.
        if (hidden) return;
        // When this extension's sidebar panel is shown, the tab is added and brought to front.
        // When any other sidebar panel is shown, the tab is removed.
        if (panel == sidebarPanel) {
            getWorkspace().getTabArea().addPanel(tabPanel);
            getWorkspace().getTabArea().showPanel(tabPanel);
            controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        } else getWorkspace().getTabArea().removePanel(tabPanel);
    }
}
