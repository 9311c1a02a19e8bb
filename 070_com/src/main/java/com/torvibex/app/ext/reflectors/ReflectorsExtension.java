package com.torvibex.app.ext.reflectors;

import com.torvibex.app.ext.reflectors.control.ControlPanel;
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

/**
 * The extension for the Reflectors detection project.
 * <p>
 * This class is an extension (extension of  {@link com.torvibex.app.framework.AbstractExtension}).
 * <p>
 * This class implements SideBarAreaListener to listen the visibility of the panel in the sidebar.
 */
public final class ReflectorsExtension extends AbstractExtension implements SideBarAreaListener {
    /**
     * The root of the application (frame).
     */
    private Application application;
    /**
     * The name of the extension.
     */
    private String extensionName;
    /**
     * The path to the extension directory.
     */
    private String extensionDirectoryPath;
    /**
     * The type of the extension.
     */
    private String extensionType;
    /**
     * The properties of the extension.
     * Can be null.
     */
    private DataKey dataKey;
    /**
     * Used to check if the extension is accessible.
     */
    private LicenseRequest licenseRequest;
    /**
     * Control panel to create or open a project and send command to analyze.
     */
    private ControlPanel controlPanel;
    /**
     * Sidebar area containing the panels loaded.
     */
    private SideBarArea sideBarArea;
    /**
     * Panel of the plugin in the sidebar area, with the control panel as the centered component.
     */
    private PluginPanel pluginPanel;

    /**
     * Retrieves the name of the extension.
     *
     * @return The name of the extension.
     */
    @Override
    public final String getExtensionName() {
        return this.extensionName;
    }

    /**
     * Retrieves the type of the extension.
     *
     * @return The type of the extension.
     */
    @Override
    public final String getExtensionType() {
        return this.extensionType;
    }

    /**
     * Retrieves the directory of the extension.
     *
     * @return The directory of the extension.
     */
    @Override
    public final File getExtensionDirectory() {
        // A new File is built on every call. Before createExtension has run the path is null, and
        // the File constructor throws NullPointerException.
        return new File(this.extensionDirectoryPath);
    }

    /**
     * Does nothing.
     *
     * @param key     Not used.
     * @param dataKey Not used.
     */
    @Override
    public final void saveToWorkspace(final String key, final DataKey dataKey) {

    }

    /**
     * Does nothing.
     *
     * @param key      Not used.
     * @param dataKey  Not used.
     */
    @Override
    public final void loadFromWorkspace(final String key, final DataKey dataKey) {

    }

    /**
     * Returns the component associated with a key.
     *
     * @param key Not used.
     * @return Null.
     */
    @Override
    public final Object getComponent(final String key) {
        return null;
    }

    /**
     * To launch wizards. Does nothing.
     *
     * @param key Not used.
     */
    @Override
    public final void activateWizard(final String key) {

    }

    /**
     * To customize additional actions of the extension. Does nothing.
     *
     * @param action Not used.
     * @param objs   Not used.
     * @return Null.
     *
     * @throws Exception Never thrown.
     */
    @Override
    public final Object doAction(final String action, final Object... objs)
            throws Exception {
        return null;
    }

    /**
     * Creates the extension.
     *
     * @param application           The root of the application (frame).
     * @param i_service             The service.
     * @param extensionName         The name of the extension.
     * @param extensionPathName     The path to the extension directory.
     * @param extensionType         The type of the extension.
     * @param groupOSId             The group id.
     * @param properties            The properties of the extension. Can be null.
     * @param orbitsystemProperties Additional properties.
     */
    @Override
    public final void createExtension(final Application application, final I_Service i_service, final String extensionName, final String extensionPathName,
                                      final String extensionType, final int groupOSId, final DataKey properties, final Properties orbitsystemProperties)
            throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.extensionDirectoryPath = extensionPathName;
        this.extensionType = extensionType;

        // May be null. It is printed only when present.
        this.dataKey = properties;
        // The license request is fetched only when this check passes. Otherwise licenseRequest
        // stays null, and openExtension and closeExtension then do nothing.
        if (Start.isStartupBeta(getDesktop().isImportUpload(), "Reflectors Analysis extension")) {
            Message.print("ReflectorsExtension", "The properties of the 'reflectors' extension are : ");
            if (this.dataKey != null)
                this.dataKey.print();
            licenseRequest = DetectorManager.getSemiAutomatedLicenseRequest();
            if (licenseRequest != null)
                Message.print("ReflectorsExtension", "Found the license of the 'reflectors' extension");
        }
    }

    /**
     * Opens the sidebar panel.
     */
    @Override
    public final void openExtension() throws Exception {
        // Without a license request no panel is built and no listener is registered, so
        // controlPanel and pluginPanel stay null.
        if (licenseRequest != null) {
            this.controlPanel = new ControlPanel(this);
            this.sideBarArea = this.getWorkspace().getSidebarArea();
            this.pluginPanel = new PluginPanel(this, this.controlPanel.getComponent()).setLabel(Start.getBetaLabel(ControlPanel.REFLECTORS_NAME));
            this.sideBarArea.addPanel(this.pluginPanel);
            // The listener is registered only after the panel has been added, so
            // changedVisiblePanel can only be reached once controlPanel exists.
            this.sideBarArea.addListener(this);
        }
    }

    /**
     * Closes the sidebar panel.
     */
    @Override
    public final void closeExtension() throws Exception {
        // The inner null check also covers the case where openExtension never ran after a license
        // was found.
        if (licenseRequest != null) {
            if (this.controlPanel != null) {
                this.sideBarArea.removeListener(this);
                this.sideBarArea.removePanel(this.pluginPanel);
                this.controlPanel.close();
            }
        }
    }

    /**
     * Retrieves the application.
     *
     * @return The application.
     */
    public final Application getApplication() {
        return this.application;
    }

    /**
     * Retrieves the workspace of the sidebar area.
     *
     * @return The workspace of the sidebar area.
     */
    public final Workspace getWorkspace() {
        // Depends on the application stored by createExtension. Called earlier, it throws
        // NullPointerException.
        return this.getApplication().getWorkspace();
    }

    /**
     * Retrieves the desktop (frame of the application).
     *
     * @return The desktop.
     */
    public final UIFDesktop getDesktop() {
        return this.getApplication().getDesktop();
    }

    /**
     * Retrieves the properties of the extension.
     *
     * @return The extension properties.
     */
    public final DataKey getProperties() {
        return this.dataKey;
    }

    /**
     * Listens to the visibility of the panel in the sidebar.
     *
     * @param sideBarArea    The sidebar area.
     * @param pluginPanel    The panel in the sidebar area.
     * @param visiblePanel   The visibility flag of the panel.
     */
    @Override
    public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel, boolean visiblePanel) {
        // Only a false flag goes past this point to the combo-box selection below.
        if (visiblePanel)
            return;
        // This is an identity comparison. Only the panel created in openExtension matches, and
        // events for any other panel are ignored.
        if (this.pluginPanel == pluginPanel) {
            this.controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
}
