/*
 * Hooks a license-gated trees control panel into the application's sidebar. createExtension stores
 * the application, name, directory, type and properties, then asks DetectorManager for a
 * semi-automated license request. openExtension and closeExtension act only when that request was
 * found: opening builds a ControlPanel, wraps it in a PluginPanel, adds it to the sidebar and
 * registers this object as the sidebar listener, and closing undoes these steps. While the panel
 * is registered, sidebar visibility events for it are forwarded to the control panel, so
 * createExtension must run before openExtension.
 */
package com.torvibex.app.ext.trees;

import com.torvibex.app.ext.trees.control.ControlPanel;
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
 * Adds the trees control panel to the sidebar when the license is available.
 */
public final class TreesExtension extends AbstractExtension implements SideBarAreaListener {

    /**
     * Application
     */
    private Application application;

    /**
     * Extension Name
     */
    private String extensionName;

    /**
     * Extension Directory
     */
    private String extensionDirectory;

    /**
     * Extension Type
     */
    private String extensionType;

    /**
     * Extension Properties
     */
    private DataKey properties;

    /**
     * Extension License
     */
    private LicenseRequest license;

    /**
     * Control Panel
     */
    private ControlPanel controlPanel;

    /**
     * SideBarArea
     */
    private SideBarArea sidebarArea;

    /**
     * Plugin Panel
     */
    private PluginPanel pluginPanel;

    @Override
    public final String getExtensionName() {
        return extensionName;
    }

    @Override
    public final String getExtensionType() {
        return extensionType;
    }

    @Override
    public final File getExtensionDirectory() {
        // A new File is built on every call, so callers get a fresh object each time; before
        // createExtension runs, extensionDirectory is null and the File constructor throws a
        // NullPointerException.
        return new File(extensionDirectory);
    }

    /**
     * Saving and loading workspace state are empty here, so this extension adds nothing to a saved
     * workspace.
     */
    @Override
    public final void saveToWorkspace(String id, DataKey dataKey) {

    }

    @Override
    public final void loadFromWorkspace(String id, DataKey dataKey) {

    }

    /**
     * No component id is resolved, and doAction and activateWizard likewise do nothing, so every
     * lookup or action request made through these hooks returns null or has no effect.
     */
    @Override
    public final Object getComponent(String id) {
        return null;
    }

    @Override
    public final void activateWizard(String wizardId) {

    }

    @Override
    public final Object doAction(String processId, Object... arguments) throws Exception {
        return null;
    }

    @Override
    public final void createExtension(Application application,
                                      I_Service service,
                                      String name,
                                      String directory,
                                      String type,
                                      int priority,
                                      DataKey properties,
                                      Properties strings) throws Exception {
        this.application = application;
        this.extensionName = name;
        this.extensionDirectory = directory;
        this.extensionType = type;
        this.properties = properties;
        Message.print("TreesExtension", "The properties of the 'trees' extension are : ");
        // A null properties key is allowed; the header message is still printed but the dump is
        // skipped.
        if (this.properties != null) {
            this.properties.print();
        }
        
        /* Find the extension's license */
        this.license = DetectorManager.getSemiAutomatedLicenseRequest();
        // A null license leaves the extension inert, since openExtension and closeExtension both
        // check it before touching the sidebar.
        if (this.license != null) {
            Message.print("TreesExtension", "Found the license of the 'trees' extension");
        }
    }

    @Override
    public final void openExtension() throws Exception {
        if (this.license != null) {
            this.controlPanel = new ControlPanel(this);
            // getWorkspace goes through the stored application, so this line needs createExtension
            // to have run first.
            this.sidebarArea = this.getWorkspace().getSidebarArea();
            // The sidebar panel wraps the control panel's component and is labelled with
            // ControlPanel.TREES_NAME.
            this.pluginPanel = new PluginPanel(this, this.controlPanel.getComponent()).setLabel(ControlPanel.TREES_NAME);
            this.sidebarArea.addPanel(this.pluginPanel);
            // The listener is registered after the panel is stored in pluginPanel, so
            // changedVisiblePanel can match events against it.
            this.sidebarArea.addListener(this);
        }
    }

    @Override
    public final void closeExtension() throws Exception {
        if (this.license != null) {
            // A non-null controlPanel shows openExtension has run, so closing without a prior open
            // leaves the sidebar untouched.
            if (this.controlPanel != null) {
                // The listener is removed before the panel and the control panel, so no visibility
                // event reaches a control panel that is shutting down.
                this.sidebarArea.removeListener(this);
                this.sidebarArea.removePanel(this.pluginPanel);
                this.controlPanel.close();
            }
        }
    }

    public final Application getApplication() {
        return this.application;
    }

    public final Workspace getWorkspace() {
        return this.getApplication().getWorkspace();
    }

    public final UIFDesktop getDesktop() {
        return this.getApplication().getDesktop();
    }

    public final DataKey getProperties() {
        return this.properties;
    }

    @Override
    public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel, boolean b) {
        // Only events whose flag is false go on; any event with the flag true returns at once.
        if (b) {
            return;
        }
        // Panels are compared by identity, so events for other extensions' sidebar panels are
        // ignored.
        if (this.pluginPanel == pluginPanel) {
            this.controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
}
