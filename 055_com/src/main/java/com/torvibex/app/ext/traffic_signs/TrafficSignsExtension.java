/*
 * Adds the traffic sign control panel to the host application's side bar, but only when a license
 * request is found. createExtension stores what the host passes in and fetches the license request
 * from DetectorManager. openExtension and closeExtension do nothing while that request is null.
 * openExtension builds the ControlPanel, wraps its component in a labelled PluginPanel, adds it to
 * the workspace side bar and registers this object as the side bar listener, and closeExtension
 * undoes these steps in reverse. createExtension must run first, because workspace access goes
 * through the stored application.
 */
package com.torvibex.app.ext.traffic_signs;

import com.torvibex.app.ext.traffic_signs.control.ControlPanel;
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
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.Properties;

/**
 * The extension 'Traffic Signs' loads the main control panel 'ControlPanel'.
 */
public final class TrafficSignsExtension extends AbstractExtension implements SideBarAreaListener {

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * The application, a global interface to homogenize access to some important components of the application.
     */
    private Application application;

    /**
     * The extension name.
     */
    private String extensionName;

    /**
     * The extension directory.
     */
    private String extensionDirectory;

    /**
     * The extension type.
     */
    private String extensionType;

    /**
     * DataKey object containing the properties of the extension.
     */
    private DataKey properties;

    /**
     * The license of the extension.
     */
    private LicenseRequest license;

    /**
     * The main control panel.
     */
    private ControlPanel controlPanel;

    /**
     * The side bar of the main TorviBex Window.
     */
    private SideBarArea sideBarArea;

    /**
     * The plugin panel.
     */
    private PluginPanel pluginPanel;

    //-----------------------------------------------------------------------------------------------------------------

    public TrafficSignsExtension() {
    }

    //-----------------------------------------------------------------------------------------------------------------

    public final String getExtensionName() { return this.extensionName; }

    public final String getExtensionType() { return this.extensionType; }

    /**
     * A new File is built on every call from the stored path; before createExtension the path is
     * null, so the File constructor throws a NullPointerException.
     */
    public final File getExtensionDirectory() { return new File(this.extensionDirectory); }

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public final void saveToWorkspace(String path, DataKey dk) {
    }

    @Override
    public final void loadFromWorkspace(String path, DataKey dk) {
    }

    /**
     * Returns null for every component name; the extension exposes no components by name.
     */
    @Override
    public final Object getComponent(String componentName) {
        return null;
    }

    @Override
    public final void activateWizard(String wizardName) {
    }

    /**
     * Every key yields null, and no exception is raised.
     */
    @Override
    public final Object doAction(String key, Object... params) throws Exception {
        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public final void createExtension(Application application, I_Service service, String extensionName,
                                      String extensionDirectory, String extensionType, int extensionId,
                                      DataKey properties, Properties configuration) throws Exception {

        // These fields are only set here, so every getter returns null until the host calls this
        // method.
        this.application = application;
        this.extensionName = extensionName;
        this.extensionDirectory = extensionDirectory;
        this.extensionType = extensionType;
        this.properties = properties;

        Message.print("TrafficSignsExtension", "The properties of the 'traffic signs' extension are : ");

        // The host may pass no properties, so they are printed only when present.
        if (this.properties != null)
            this.properties.print();

        // get the license of the extension
        this.license = DetectorManager.getSemiAutomatedLicenseRequest();

        // A null license here disables the whole panel lifecycle in openExtension and
        // closeExtension.
        if (this.license != null)
            Message.print("TrafficSignsExtension", "Found the license of the 'traffic signs' extension");
    }

    @Override
    public final void openExtension() throws Exception {

        if (this.license != null) {

            // The control panel must exist before the PluginPanel is built, because the plugin
            // panel wraps its component.
            this.controlPanel = new ControlPanel(this);

            // create the side bar
            this.sideBarArea = this.getWorkspace().getSidebarArea();
            // setLabel returns the same PluginPanel, so the labelled panel is kept for later
            // removal.
            this.pluginPanel = new PluginPanel(this, this.controlPanel.getComponent()).setLabel(ControlPanel.TRAFFIC_SIGNS_NAME);
            this.sideBarArea.addPanel(this.pluginPanel);
            // The listener is registered only after controlPanel is assigned, so
            // changedVisiblePanel can use it without a null check.
            this.sideBarArea.addListener(this);
        }
    }

    @Override
    public final void closeExtension() throws Exception {

        if (this.license != null) {

            // Each reference is checked because openExtension may have thrown before assigning it.
            if (this.sideBarArea != null) {
                // Removal runs in the reverse order of openExtension: listener first, then panel,
                // then the control panel.
                this.sideBarArea.removeListener(this);
                if (this.pluginPanel != null)
                    this.sideBarArea.removePanel(this.pluginPanel);
            }

            if (this.controlPanel != null)
                this.controlPanel.close();
        }
    }

    public final Application getApplication() {
        return this.application;
    }

    /**
     * Goes through the stored application, so it fails with a NullPointerException if called
     * before createExtension.
     */
    public final Workspace getWorkspace() { return this.getApplication().getWorkspace(); }

    public final UIFDesktop getDesktop() {
        return this.getApplication().getDesktop();
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Returns the properties of the extension.
     *
     * @return A DataKey object.
     */
    public final DataKey getProperties() { return this.properties; }

    // ----------------------------------------------------------------------------------------------------------------
    // sidebar

    @Override
    public final void changedVisiblePanel(SideBarArea area, PluginPanel panel, boolean status) {

        // The callback acts only when status is false and the panel is this extension's own;
        // events for other side bar panels are ignored.
        if (!status) {

            if (this.pluginPanel == panel) {
                // Asks the control panel to preselect a dataset in its combo box.
                this.controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
}
