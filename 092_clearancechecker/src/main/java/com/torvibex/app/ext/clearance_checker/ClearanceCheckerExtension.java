/*
 * Hooks the clearance checker into the host application. createExtension stores the context and
 * tries to get a license, and openExtension builds a sidebar control panel and a report tab only
 * if that lookup succeeded. The extension then listens to the sidebar area and puts the report tab
 * into the workspace tab area, or takes it out, depending on which panel a notification names.
 * closeExtension undoes the sidebar registration. Most public getters forward to the control panel
 * or the tab, so they rely on openExtension having created them with a license.
 */
package com.torvibex.app.ext.clearance_checker;

import com.torvibex.app.ext.clearance_checker.control.ControlPanel;
import com.torvibex.app.ext.clearance_checker.tab.ClearanceCheckerTab;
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

/*
 * Extension checking clearances in point cloud projects, with a control panel in the sidebar and an overview tab.
 */
public final class ClearanceCheckerExtension extends AbstractExtension implements SideBarAreaListener {

    private Application application;
    private String extensionName;
    private String extensionDirectory;
    private String extensionType;

    private DataKey dataKey;

    /**
     * Set to null when the license lookup in createExtension throws, and openExtension and
     * closeExtension then do nothing; this is the single switch that enables the extension's UI.
     */
    private LicenseRequest license;

    // The control panel is put in the left sidebar area
    private ControlPanel controlPanel;
    // The analysis report is displayed in a dedicated tab
    private ClearanceCheckerTab tab;

    /**
     * Kept so that closeExtension removes the listener and the panel from the same area they were
     * added to.
     */
    private SideBarArea sidebarArea;
    private PluginPanel sidebarPanel;
    /**
     * Built in openExtension but not placed anywhere there; only changedVisiblePanel adds this
     * panel to the workspace tab area, shows it or removes it.
     */
    private PluginPanel tabPanel;


    public final String getExtensionName() {
        return extensionName;
    }

    public final String getExtensionType() {
        return extensionType;
    }

    /**
     * Builds a new File from the stored path string on each call.
     */
    public final File getExtensionDirectory() {
        return new File(extensionDirectory);
    }

    @Override
    public final void createExtension(Application app, I_Service defaultSender, String extensionName, String extensionDirectory, String extensionType, int sessionId, DataKey dataKey, Properties prop) throws Exception {
        this.application = app;
        this.extensionName = extensionName;
        this.extensionDirectory = extensionDirectory;
        this.extensionType = extensionType;

        this.dataKey = dataKey;

        Message.print("ClearanceCheckerExtension", "The properties of the 'Orbit Clearance Checker' extension are : ");

        if (dataKey != null) {
            dataKey.print();
        }
        // A failed lookup is logged as a warning rather than thrown, so the host still finishes
        // creating the extension, which then stays inert.
        try {
            this.license = DetectorManager.getFullAutomatedLicenseRequest("Orbit Clearance Checker");
            Message.print("ClearanceCheckerExtension", "Found the license of the 'Orbit Clearance Checker' extension");
        } catch (Exception e) {
            Message.printWarning("ClearanceCheckerExtension", "Failed to load the license of the 'Orbit Clearance Checker' extension");
            license = null;
        }
    }

    @Override
    public final void openExtension() throws Exception {
        if (license != null) {
            // The control panel is put in the left sidebar area
            this.controlPanel = new ControlPanel(this);

            // The control panel is created before the tab because the tab's constructor asks the
            // extension whether an analysis is busy, and that call goes to the control panel.
            this.sidebarArea = getWorkspace().getSidebarArea();
            sidebarPanel = new PluginPanel(this, controlPanel.getComponent()).setLabel(ControlPanel.CLEARANCE_CHECKER_NAME);
            sidebarArea.addPanel(sidebarPanel);


            // The analysis report is displayed in a dedicated tab
            this.tab = new ClearanceCheckerTab(this);
            this.tabPanel = new PluginPanel(this, tab.getMainComponent()).setLabel(ControlPanel.CLEARANCE_CHECKER_NAME);

            // The listener is registered last, once controlPanel, sidebarPanel and tabPanel all
            // exist, because changedVisiblePanel uses all three.
            sidebarArea.addListener(this);

        }
    }

    @Override
    public final void closeExtension() throws Exception {
        if (license != null) {
            // controlPanel is non-null only if openExtension ran with a license, which guards
            // against closing an extension that was never opened.
            if (controlPanel != null) {
                sidebarArea.removeListener(this);
                sidebarArea.removePanel(sidebarPanel);
                controlPanel.close();
            }
            if (tab != null) {
                // Passing null empties the report table without contacting the data set.
                tab.refreshTab(null);
            }
        }
    }

    @Override
    public final void saveToWorkspace(String projectDirectory, DataKey dataKey) {
    }

    @Override
    public final void loadFromWorkspace(String projectDirectory, DataKey dataKey) {
    }

    @Override
    public final Object getComponent(String info) {
        return null;
    }

    @Override
    public final void activateWizard(String action) {
    }

    @Override
    public final Object doAction(String action, Object... parameters) throws Exception {
        return null;
    }

    public final Application getApplication() {
        return application;
    }

    public final Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    public final UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    public final DataKey getProperties() {
        return dataKey;
    }


    /**
     * Like the other control panel delegates below, this needs openExtension to have run with a
     * license, otherwise controlPanel is still null.
     */
    public final boolean isThisPanelVisibleInSidebar() {
        return controlPanel.getComponent().isShowing();
    }

    public final void refreshTab(I_DataSet dataSet) {
        if (tab != null) {
            tab.refreshTab(dataSet);
        }
    }

    /**
     * The tab's refresh button gets its data set from here.
     */
    public final I_DataSet getPointCloudDataSet() {
        return controlPanel.getPointCloudDataSet();
    }


    public final boolean busyAnalyze() {
        return controlPanel.busyAnalyze();
    }


    public final boolean isProjectOpened(String dataSetFolder) {
        return controlPanel.isProjectOpened(dataSetFolder);
    }

    public final String getTextGroupBy(String groupBy) {
        return controlPanel.getTextGroupBy(groupBy);
    }


    public final String getTextGroundReference(String groundRef) {
        return controlPanel.getTextGroundReference(groundRef);
    }


    /**
     * Notifications with added set to true are ignored. Otherwise, if the panel is this
     * extension's sidebar panel, the report tab is added and shown and the control panel selects
     * its data set. For any other panel the report tab is removed.
     */
    public final void changedVisiblePanel(SideBarArea sidebarArea, PluginPanel panel, boolean added) {
        if (added) {
            return;
        }
        if (panel == sidebarPanel) {
            // Adds and shows the clearance checker tab for the sidebar panel
            getWorkspace().getTabArea().addPanel(tabPanel);
            getWorkspace().getTabArea().showPanel(tabPanel);

            controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();

        } else {
            // Removes the clearance checker tab from the workspace otherwise
            getWorkspace().getTabArea().removePanel(tabPanel);
        }
    }
}
