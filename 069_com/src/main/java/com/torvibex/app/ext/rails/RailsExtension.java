/*
 * Builds a rails side-bar extension that stays inactive unless a license request was obtained when
 * it was created. createExtension stores the application, name, directory path, type and data key.
 * When the beta startup check passes, it also prints the data key and asks DetectorManager for a
 * semi-automated license request. openExtension then creates a ControlPanel, wraps its component
 * in a labelled PluginPanel, adds it to the workspace side bar and registers itself as listener.
 * closeExtension removes these again, and visibility changes of that panel are passed to the
 * control panel.
 */
package com.torvibex.app.ext.rails;

import com.torvibex.app.ext.rails.control.ControlPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.Properties;

public final class RailsExtension extends AbstractExtension implements SideBarAreaListener {

    private Application application;
    private String extensionName;
    private String extensionDirectoryPath;
    private String extensionType;
    private DataKey dataKey;
    private LicenseRequest license;
    private ControlPanel controlPanel;

    private SideBarArea sideBarArea;
    private PluginPanel pluginPanel;

    public RailsExtension() {
    }

    public final String getExtensionName() {
        return this.extensionName;
    }

    public final String getExtensionType() {
        return this.extensionType;
    }

    /**
     * Creates a new File from the stored path on every call; before createExtension the path is
     * null and the File constructor throws a NullPointerException.
     */
    public final File getExtensionDirectory() {
        return new File(this.extensionDirectoryPath);
    }

    public final void saveToWorkspace(String s, DataKey datakey) {
    }

    public final void loadFromWorkspace(String s, DataKey datakey) {
    }

    public final Object getComponent(String s) {
        return null;
    }

    public final void activateWizard(String s) {
    }

    public final Object doAction(String s, Object...objects) throws Exception {
        return null;
    }

    /**
     * Must run before openExtension. application is assigned first because getDesktop, used in the
     * beta check below, reads it, and the license stored here decides whether the later open and
     * close do anything.
     */
    public final void createExtension(Application application, I_Service orbitService, String extensionName,
                                      String extensionDirectoryPath, String extensionType, int m, DataKey dataKey,
                                      Properties properties) throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.extensionDirectoryPath = extensionDirectoryPath;
        this.extensionType = extensionType;
        this.dataKey = dataKey;

        // A license is requested only when Start.isStartupBeta accepts the desktop's import-upload
        // flag; otherwise license stays null and the extension never builds its panel.
        if (Start.isStartupBeta(getDesktop().isImportUpload(), "Rails Analysis extension")) {
            Message.print("RailsExtension", "The properties of the 'rails' extension are : ");
            if (dataKey != null) {
                dataKey.print();
            }
            this.license = DetectorManager.getSemiAutomatedLicenseRequest();
            if (this.license != null) {
                Message.print("RailsExtension", "Found the license of the 'rails' extension");
            }
        }
    }

    public final void openExtension() throws Exception {

        if (this.license != null) {

            this.controlPanel = new ControlPanel(this);
            // The side-bar area is kept so closeExtension removes the panel and listener from the
            // same area they were added to.
            this.sideBarArea = getWorkspace().getSidebarArea();
            this.pluginPanel = new PluginPanel(this, this.controlPanel.getComponent()).setLabel(Start.getBetaLabel(ControlPanel.RAILS_NAME));
            this.sideBarArea.addPanel(this.pluginPanel);
            this.sideBarArea.addListener(this);
        }
    }

    public final void closeExtension() throws Exception {

        if (this.license != null) {

            // controlPanel is set only by a licensed openExtension, so closing without a prior
            // open skips the removal; removal runs listener, then panel, then the control panel's
            // own close.
            if (this.controlPanel != null) {

                this.sideBarArea.removeListener(this);
                this.sideBarArea.removePanel(this.pluginPanel);
                this.controlPanel.close();
            }
        }
    }

    public final Application getApplication() {
        return this.application;
    }

    public final Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    public final UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    public final DataKey getProperties() {
        return this.dataKey;
    }

    /**
     * Returns early when the flag is true; otherwise only this extension's own panel triggers the
     * dataset selection. controlPanel is non-null here because the listener is registered only
     * after openExtension created it.
     */
    public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel, boolean b) {

        if (b) {
            return;
        }
        if (this.pluginPanel == pluginPanel) {
            this.controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }

}
