package com.torvibex.app.ext.slopes;

import com.torvibex.app.ext.slopes.control.ControlPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;

/**
 * Slopes extension for TorviBex.
 *
 */
public final class SlopesExtension extends AbstractExtension
        implements SideBarAreaListener {
    /**
     * The application of the extension
     */
    private Application application;
    /**
     * The extension name
     */
    private String extensionName;
    /**
     * The extension file path
     */
    private String extensionPath;
    /**
     * The extension type
     */
    private String extensionType;
    /**
     * The data-key node of this extension
     */
    private DataKey dataKey;
    /**
     * The control panel of the extension
     */
    private ControlPanel controlPanel;
    /**
     * The sidebar area where the plugin panel is added
     */
    private SideBarArea sideBarArea;
    /**
     * The plugin panel holding the control panel, added to the sidebar area
     */
    private PluginPanel pluginPanel;

    @Override
    public final String getExtensionName() {
        return this.extensionName;
    }

    @Override
    public final String getExtensionType() {
        return this.extensionType;
    }

    @Override
    public final File getExtensionDirectory() {
        // A new File is built on every call from the path stored in createExtension; before that
        // the path is null and the File constructor throws.
        return new File(this.extensionPath);
    }

    @Override
    public final void saveToWorkspace(
            final String path,
            final DataKey dataKey) {
    }

    @Override
    public final void loadFromWorkspace(
            final String path,
            final DataKey dataKey) {
    }

    @Override
    public final Object getComponent(
            final String ID) {
        return null;
    }

    @Override
    public final void activateWizard(
            final String id) {
    }

    @Override
    public final Object doAction(
            final String action,
            final Object... parameters)
            throws Exception {
        return null;
    }

    @Override
    public final void createExtension(
            final Application application,
            final I_Service developerConfigFile,
            final String extensionName,
            final String extensionFolder,
            final String extensionType,
            final int extensionID,
            final DataKey dataKey,
            final Properties extensionConfig)
            throws Exception {
        //
        // ---[CREATE EXTENSION]--------------------------------------------------------------------
        //
        this.application = application;
        this.extensionName = extensionName;
        this.extensionPath = extensionFolder;
        this.extensionType = extensionType;
        // These fields must be stored before the panels are built, because getWorkspace, used
        // below to reach the sidebar, goes through the stored application.
        this.dataKey = dataKey;

        Message.print("SlopesExtension", "The properties of the 'slopes' extension are : ");
        // The data key may be null; it is only printed when present.
        if (dataKey != null) {
            dataKey.print();
        }

        // ---[CREATE CONTROL PANEL]----------------------------------------------------------------
        this.controlPanel = new ControlPanel(this);

        // ---[CREATE A PLUGIN PANEL FOR THE CONTROL AREA]------------------------------------------
        this.sideBarArea = this.getWorkspace().getSidebarArea();
        // changedVisiblePanel later compares notifications against this exact instance by
        // identity, so it must be kept in the field.
        this.pluginPanel = new PluginPanel(this, this.controlPanel.getComponent()).setLabel(ControlPanel.SLOPES_NAME);

        // --- [ADD CONTROL PANEL, ADD SIDEBAR LISTENER]-----------------------------------------
        this.sideBarArea.addPanel(this.pluginPanel);
        // The listener is registered last, after the panel exists in the area and the pluginPanel
        // field is set.
        this.sideBarArea.addListener(this);
    }

    @Override
    public final void openExtension() throws Exception {
    }

    @Override
    public final void closeExtension() throws Exception {
        this.sideBarArea.removeListener(this);
        this.sideBarArea.removePanel(this.pluginPanel);
    }

    /**
     * @return The TorviBex application
     */
    public final Application getApplication() {
        return this.application;
    }

    /**
     * @return The TorviBex workspace
     */
    public final Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    /**
     * @return The TorviBex desktop
     */
    public final UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    /**
     * Gives the property for a given key
     */
    public final String getProperty(String key, String defaultValue) {

        try {
            // A child path starting with a slash is still resolved under the parent, giving
            // extensionPath/config/configuration.ini.
            File cfgFile = new File(this.extensionPath, "/config/configuration.ini");

            // Returns null, not defaultValue, when the file cannot be read as properties, or
            // loading throws. defaultValue applies when the file is missing, or loads but lacks
            // the key.
            if (!cfgFile.exists()) {
                return defaultValue;
            }

            Properties cfgProperties = Resources.getProperties(cfgFile.getPath());

            if (cfgProperties == null) {
                return null;
            }

            return cfgProperties.getProperty(key, defaultValue);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public final void changedVisiblePanel(
            final SideBarArea area,
            final PluginPanel panel,
            final boolean isVisible) {
        // Only notifications with isVisible false are handled, and only for this extension's own
        // panel.
        if (isVisible) {
            return;
        }
        if ((this.pluginPanel == panel)) {
            this.controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
}
