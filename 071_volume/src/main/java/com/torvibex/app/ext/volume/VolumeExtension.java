package com.torvibex.app.ext.volume;

import com.torvibex.app.ext.volume.control.ControlPanel;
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

import java.io.File;
import java.util.Properties;

/**
 * The 'Orbit Volumes' extension manages the computation of cut / fill volumes.
 *
 */
public final class VolumeExtension extends AbstractExtension implements SideBarAreaListener {

    // the TorviBex application to which is added the 'Orbit Volumes' extension
    private Application application;

    // the name of the extension
    private String extensionName;
    // the path of the directory of the extension
    private String directory;
    // the extension type
    private String extensionType;
    // the properties (DataKey) of the extension
    private DataKey properties;

    // the ControlPanel of the extension, in charge of managing the cut / fill volumes in the sidebar 
    private ControlPanel controlPanel;
    // the recipient of the "volumes" panel
    private SideBarArea sideBarArea;
    // the "volumes" panel, to be stored in the SideBarArea
    private PluginPanel pluginPanel;

    /**
     * Returns the name of the extension.
     *
     * @return the extension name
     */
    @Override
    public final String getExtensionName() {
        return this.extensionName;
    }

    /**
     * Returns the extension type.
     *
     * @return the extension type
     */
    @Override
    public final String getExtensionType() {
        return this.extensionType;
    }

    /**
     * Saves the data of this extension.
     *
     * @param fileName name of the file where to save the data
     * @param data     the DataKey Object containing the data to save
     */
    @Override
    public final void saveToWorkspace(String fileName, DataKey data) {

        /* no-op */
    }

    /**
     * Loads the data of this extension.
     *
     * @param fileName name of the file from which to load the data
     * @param data     the DataKey Object containing the data to load
     */
    @Override
    public final void loadFromWorkspace(String fileName, DataKey data) {

        /* no-op */
    }

    /**
     * Return an element contained within the plugin according to its name.
     *
     * @param componentName - name of the wanted component
     * @return the wanted component
     */
    @Override
    public final Object getComponent(String componentName) {

        /* no-op */
        return null;
    }

    /**
     * Starts the wizard according to its name.
     *
     * @param wizardName the name of the wizard to start
     */
    @Override
    public final void activateWizard(String wizardName) {

        /* no-op */
    }

    /**
     * Executes an ordered set of actions defined by a string. All of the additional data needed to execute these
     * commands are passed inside a set of named parameters.
     *
     * @param actionCommands - string composed of one or many commands.
     * @param parameters     - Set of parameters
     * @return the results of the actions to perform (if any)
     * @throws Exception
     */
    @Override
    public final Object doAction(String actionCommands, Object... parameters) throws Exception {

        /* no-op */
        return null;
    }

    /**
     * Sets the parameters of the plugin and prints its properties.
     *
     * @param application        the TorviBex application to which is added the plugin
     * @param catalog            I_Service used by the plugin
     * @param extensionName      name of the extension
     * @param extensionDirectory path of the directory of the extension
     * @param extensionType      extension type
     * @param numberOfProcessors number of processors
     * @param properties         DataKey containing the properties of the extension
     * @param reports            additional properties of the extension
     * @throws Exception
     */
    @Override
    public final void createExtension(Application application, I_Service catalog, String extensionName, String extensionDirectory,
                                      String extensionType, int numberOfProcessors, DataKey properties, Properties reports) throws Exception {

        // createExtension has to run before openExtension, because getWorkspace, getDesktop and
        // openExtension all go through the application stored here.
        this.application = application;
        this.extensionName = extensionName;
        // The directory string is stored as given; getExtensionDirectory builds a File from it on
        // each call, and a null string makes that constructor throw NullPointerException.
        directory = extensionDirectory;
        this.extensionType = extensionType;
        this.properties = properties;

        // The header line is printed even when there are no properties to list.
        Message.print(VolumeExtension.class.getSimpleName(), "The properties of the 'Orbit Volumes' extension are : ");

        // Properties may be null; printing is then skipped, and getProperties returns null to its
        // callers.
        if (this.properties != null) {
            this.properties.print();
        }
    }

    /**
     * Installs the extension.
     *
     * @throws Exception
     */
    @Override
    public final void openExtension() throws Exception {

        // the ControlPanel of the extension, in charge of managing the cut / fill volumes in the sidebar 
        controlPanel = new ControlPanel(this);
        // the recipient of the "volumes" panel
        sideBarArea = getWorkspace().getSidebarArea();
        // the "volumes" panel, to be stored in the SideBarArea
        pluginPanel = new PluginPanel(this, controlPanel.getComponent());
        // add a PluginPanel to the SideBarArea
        sideBarArea.addPanel(pluginPanel.setLabel(ControlPanel.VOLUMES_NAME));
        // add a SideBarAreaListener to the SideBarArea
        sideBarArea.addListener(this);
    }

    /**
     * Uninstalls the extension.
     *
     * @throws Exception
     */
    @Override
    public final void closeExtension() throws Exception {

        // the "volumes" panel is null when openExtension never ran
        if (pluginPanel != null) {
            sideBarArea.removeListener(this);
            sideBarArea.removePanel(pluginPanel);
        }
    }

    /**
     * Returns the TorviBex application to which is added the 'Orbit Volumes' extension.
     *
     * @return the TorviBex application
     */
    public final Application getApplication() {
        return application;
    }

    /**
     * Returns the Workspace of the TorviBex application to which is added the 'Orbit Volumes' extension (it contains
     * the SideBarArea to which the "volumes" panel is added).
     *
     * @return the Workspace of the TorviBex application
     */
    public final Workspace getWorkspace() {
        // Needs the application set by createExtension; openExtension reaches the SideBarArea
        // through this call.
        return getApplication().getWorkspace();
    }

    /**
     * Returns the UIFDesktop of the TorviBex application.
     *
     * @return the Desktop
     */
    public final UIFDesktop getDesktop() {
        // Same precondition as getWorkspace: the application must already be set.
        return getApplication().getDesktop();
    }

    /**
     * Returns the directory of the extension.
     *
     * @return the directory of the extension
     */
    public final File getExtensionDirectory() {
        // Each call creates a new File, so callers never share an instance; the path is not
        // checked for existence.
        return new File (directory);
    }

    /**
     * Returns the properties of the extension.
     *
     * @return the properties of the extension
     */
    public final DataKey getProperties() {
        return properties;
    }

    /**
     * Called when the visible panel of the SideBarArea changes; when the flag is false and the panel is the
     * "volumes" panel, a data set is selected in the combo box of the ControlPanel.
     *
     * @param sideBarArea  the side bar area recipient
     * @param pluginPanel  the PluginPanel of interest
     * @param selected     the state flag reported by the SideBarArea
     */
    @Override
    public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel, boolean selected) {

        // Only a false flag goes on; a true flag returns at once without touching the
        // ControlPanel.
        if (selected) {
            return;
        }

        // Identity comparison: only the panel instance built in openExtension matches, so panels
        // of other extensions in the same SideBarArea are ignored.
        if (this.pluginPanel == pluginPanel) {
            // This runs every time the flag is false for the volumes panel; any once-only
            // behaviour has to come from the ControlPanel itself.
            controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
}
