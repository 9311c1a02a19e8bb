package com.torvibex.app.ext.point_cloud_change;

import com.torvibex.app.ext.point_cloud_change.control.ControlPanel;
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
 * Sidebar extension that shows the control panel only when a license was found in createExtension,
 * and listens for sidebar visibility changes.
 */
public final class PointCloudChangeExtension extends AbstractExtension implements SideBarAreaListener {

    // Extension name
    private String extensionName;
    private String extensionDirectory;

    // Extension type and data key
    private String extensionType;
    private DataKey dataKey;

    // Associated application
    private Application application;

    // The license.
    private LicenseRequest license;

    // The control panel.
    private ControlPanel controlPanel;

    // The side bar area and the panel for the plugin.
    private SideBarArea sideBarArea;
    private PluginPanel pluginPanel;

    /**
     * Get the extension name.
     *
     * @return The extension name.
     */
    @Override
    public final String getExtensionName() {
        return extensionName;
    }

    /**
     * Get the extension type.
     *
     * @return The extension type.
     */
    @Override
    public final String getExtensionType() {
        return extensionType;
    }

    /**
     * Get the extension directory.
     *
     * @return The extension directory.
     */
    @Override
    public final File getExtensionDirectory() {
        // A new File is built on every call; before createExtension has set the directory this
        // throws NullPointerException.
        return new File(extensionDirectory);
    }

    /**
     * Save the extension to the workspace.
     *
     * @param directoryPath Directory path.
     * @param dataKeySave   Data key to save.
     */
    @Override
    public final void saveToWorkspace(String directoryPath, DataKey dataKeySave) {
    }

    /**
     * Load the extension from the workspace.
     *
     * @param directoryPath Directory path.
     * @param dataKeyLoad   Data key to load.
     */
    @Override
    public final void loadFromWorkspace(String directoryPath, DataKey dataKeyLoad) {
    }

    /**
     * Get the main component of this extension.
     *
     * @param compArg Argument.
     * @return The component.
     */
    @Override
    public final Object getComponent(String compArg) {

        return null;
    }

    /**
     * Activate the extension action.
     *
     * @param actionArg Action argument.
     */
    @Override
    public final void activateWizard(String actionArg) {

    }

    /**
     * Do the extension action.
     *
     * @param actionArg Action argument.
     * @param parameters The parameters.
     * @return The object.
     * @throws Exception If an error occurred.
     */
    @Override
    public final Object doAction(String actionArg, Object... parameters) throws Exception {

        return null;
    }

    /**
     * Create the extension.
     *
     * @param application  The application.
     * @param service      The service.
     * @param extName      Extension name.
     * @param extDir       Extension directory.
     * @param extType      Extension type.
     * @param extIndex     Extension index.
     * @param extDataKey   Extension data key.
     * @param extPropeties Extension properties file.
     * @throws Exception If an error occurred.
     */
    @Override
    public final void createExtension(Application application, I_Service service,
                                      String extName, String extDir, String extType, int extIndex, DataKey extDataKey,
                                      Properties extPropeties) throws Exception {

        this.application = application;

        this.extensionName = extName;
        this.extensionDirectory = extDir;
        this.extensionType = extType;
        this.dataKey = extDataKey;

        Message.print(PointCloudChangeExtension.class.getSimpleName(), "The properties of the 'point cloud change' extension are : ");

        // The data key may be null, so getProperties can return null as well.
        if (extDataKey != null) {
            extDataKey.print();
        }

        // A null license is the switch for the whole extension: openExtension and closeExtension
        // then do nothing and no panel is created.
        license = DetectorManager.getSemiAutomatedLicenseRequest();
        if (license != null) {
            Message.print(PointCloudChangeExtension.class.getSimpleName(), "Found the license of the 'point cloud change' extension");
        }
    }

    /**
     * Open the extension.
     *
     * @throws Exception If an error occurred.
     */
    @Override
    public final void openExtension()
            throws Exception {

        if (license != null) {
            // Create the control panel and open it.
            controlPanel = new ControlPanel(this);

            // Needs the application stored by createExtension, so createExtension must run before
            // openExtension.
            sideBarArea = getWorkspace().getSidebarArea();

            // The control panel must exist first because the plugin panel wraps its component.
            pluginPanel = new PluginPanel(this, controlPanel.getComponent())
                    .setLabel(ControlPanel.POINT_CLOUD_CHANGE_NAME);
            sideBarArea.addPanel(pluginPanel);
            // The listener is registered only here, after controlPanel is assigned, so
            // changedVisiblePanel never runs without a control panel.
            sideBarArea.addListener(this);
        }
    }

    /**
     * Close the extension.
     *
     * @throws Exception If an error occurred.
     */
    @Override
    public final void closeExtension()
            throws Exception {

        if (license != null) {
            // Guards the case where the extension is closed without having been opened.
            if (controlPanel != null) {
                sideBarArea.removeListener(this);
                sideBarArea.removePanel(pluginPanel);
                // Close the open panel windows.
                controlPanel.close();
            }
        }
    }

    /**
     * Get the application.
     *
     * @return The application.
     */
    public final Application getApplication() {

        return application;
    }

    /**
     * Get the workspace.
     *
     * @return The workspace.
     */
    public final Workspace getWorkspace() {

        // Throws NullPointerException if called before createExtension has stored the application.
        return getApplication().getWorkspace();
    }

    /**
     * Get the desktop.
     *
     * @return The desktop.
     */
    public final UIFDesktop getDesktop() {

        return getApplication().getDesktop();
    }

    /**
     * Get the properties.
     *
     * @return The properties.
     */
    public final DataKey getProperties() {

        return dataKey;
    }

    /**
     * Listen to changes in the Sidebar area
     *
     * @param sideBarArea The sideBarArea
     * @param panel A panel
     * @param state Visibility state flag; nothing is done when it is true
     */
    @Override
    public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel panel, boolean state){

        // Only a change with state false is acted on.
        if(state){
            return;
        }

        // Identity check: events for other plugin panels in the same sidebar area are ignored.
        if(pluginPanel == panel){
            controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
}
