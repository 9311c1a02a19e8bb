package com.torvibex.app.ext.clash_detection2;

import com.torvibex.app.ext.clash_detection2.control.ControlPanel;
import com.torvibex.app.ext.clash_detection2.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection2.slice.SliceComponent;
import com.torvibex.app.ext.clash_detection2.slice.publics.ISliceListener;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.Properties;

import javax.swing.JToggleButton;

/**
 * Extension of TorviBex to start the detection of 'clashes', located on one or more point clouds.
 *
 * <p>
 * This extension allow to use the functions in a slice ...
 * </p>
 *
 */
public final class ClashDetectionExtension extends AbstractExtension
        implements
        ISliceListener, SideBarAreaListener, WorkspaceElementListener {
    // == PARAMETERS OF THE EXTENSION ==
    // The current application
    private Application application;
    // The name of the extension
    private String extensionName;
    // The directory path where the extension is located
    private String extensionDirectoryPath;
    // The type of the extension
    private String extensionType;
    // The properties of the extension
    private DataKey properties;
    // The license of the extension
    private LicenseRequest license;
    // The control panel of the extension
    private ControlPanel controlPanel;
    // The sidebar area of the extension
    private SideBarArea sideBarArea;
    // The sidebar plugin panel where the extension is displayed
    private PluginPanel sideBarPluginPanel;
    // The slice component of the extension
    private SliceComponent sliceComponent;
    // The tab area of the extension
    private TabArea tabArea;
    // The tab plugin panel where the extension is displayed
    private PluginPanel slicePluginPanel;

    /**
     * Get the name of the extension.
     *
     * @return: The name of the extension.
     */
    @Override
    public final String getExtensionName() {
        return this.extensionName;
    }

    /**
     * Get the type of the extension.
     *
     * @return: The type of the extension.
     */
    @Override
    public final String getExtensionType() {
        return this.extensionType;
    }

    /**
     * Get the directory of the extension.
     *
     * @return: The directory of the extension.
     */
    @Override
    public final File getExtensionDirectory() {
        // A new File is built on each call from the path stored by createExtension. Before
        // createExtension runs the path is null, and the File constructor throws
        // NullPointerException.
        return new File(this.extensionDirectoryPath);
    }

    /**
     * Save the component into the current workspace.
     *
     * @param name - the name of the component to be saved {@code String}.
     * @param properties - the parameters of the component to be saved {@see DataKey}.
     */
    @Override
    public final void saveToWorkspace(final String name, final DataKey properties) {
        // Do nothing --> Let the application save the component contained in the extension
    }

    /**
     * Load the component from the current workspace.
     *
     * @param name - the name of the component to be loaded {@see String}.
     * @param properties - the parameters of the component to be loaded {@see DataKey}.
     */
    @Override
    public final void loadFromWorkspace(final String name, final DataKey properties) {
        // Do nothing --> Let the application load the component contained in the extension
    }

    /**
     * Get a component.
     *
     * @param componentName - The name of the component {@see String}.
     *
     * @return component - The component found {@see Object}.
     */
    public final Object getComponent(final String componentName) {
        // No component is provided by this extension
        return null;
    }

    /**
     * Activate a wizard in the extension.
     *
     * @param wizardName - the name of the wizard to be activated {@see String}.
     */
    @Override
    public final void activateWizard(final String wizardName) {
        // Do nothing
        // Not used
    }

    /**
     * Execute a specific action in the extension.
     *
     * @param actionName - the name of the action to be execute {@see String}.
     * @param elements - the elements of the action to be execute.
     *
     * @return The output of the action {@see Object}
     */
    @Override
    public final Object doAction(final String actionName, final Object... elements) throws Exception {
        // Do nothing
        // Not used
        return null;
    }

    /**
     * Create the extension.
     *
     * @param application - The associated application.
     * @param service - The service which will give access to other external services if needed.
     * @param name - The name of the extension.
     * @param directoryPath - The directory path where the extension is stored.
     * @param type - The type of the extension.
     * @param priority - The priority to load the extension.
     * @param properties - The parameters of the extension.
     * @param langConfig - The configuration of the language if needed.
     *
     * @throws Exception
     */
    public final void createExtension(Application application, final I_Service service, final String name, final String directoryPath, final String type, final int priority, final DataKey properties, final Properties langConfig) throws Exception {
        // Save the parameters of the extension
        this.application = application;
        this.extensionName = name;
        this.extensionDirectoryPath = directoryPath;
        this.extensionType = type;
        this.properties = properties;
        // Write the properties of the extension
        Message.print("ClashDetectionExtension","The properties of the 'Orbit Clash Detection' extension are : ");
        // The extension properties may be null, so they are printed only when present; the null
        // value is still stored and returned by getProperties.
        if (properties != null) {
            properties.print();
        }
        // Create the license
        try {
            // A failed license lookup is logged as a warning and leaves license null instead of
            // letting createExtension throw. openExtension and closeExtension then do nothing, so
            // the extension loads without any UI.
            this.license = DetectorManager.getFullAutomatedLicenseRequest("Orbit Clash Detection");
            Message.print("ClashDetectionExtension","Found the license of the 'Orbit Clash Detection' extension");
        } catch (Exception e){
            Message.printWarning("ClashDetectionExtension","Failed to load the license of the 'Orbit Clash Detection' extension");
            license = null;
        }
    }

    /**
     * Open the extension.
     *
     * @throws Exception
     */
    public final void openExtension() throws Exception {
        // The whole UI is built only when a license was obtained. Without one, sliceComponent,
        // controlPanel, tabArea and the plugin panels stay null, and every delegating method below
        // needs openExtension to have run with a license.
        if (license != null) {
            // Create the slice component
            this.sliceComponent = new SliceComponent(this);
            // The slice component exists before the ControlPanel is constructed, and this
            // extension listens to it. Slice callbacks are routed through the listener methods
            // below into the control panel.
            this.sliceComponent.addSlicePathListener(this);
            // Create the control panel
            this.controlPanel = new ControlPanel(this);
            // Active the tab area, the slice panel and his plugin panel
            this.tabArea = this.getWorkspace().getTabArea();
            // The slice plugin panel is only created here, not added to the tab area. It is added
            // and removed in changedVisiblePanel as the sidebar selection changes.
            this.slicePluginPanel = new PluginPanel(this, this.sliceComponent.getComponent()).setLabel(ControlPanel.CLASH_DETECTION_NAME);
            // Active the sidebar area, and active the listener of the sidebar area.
            this.sideBarArea = this.getWorkspace().getSidebarArea();
            this.sideBarPluginPanel = new PluginPanel(this, this.controlPanel.getComponent()).setLabel(ControlPanel.CLASH_DETECTION_NAME);
            // The sidebar panel is registered before this listener, and the sidebar listener
            // before the workspace element listener.
            this.sideBarArea.addPanel(this.sideBarPluginPanel);
            this.sideBarArea.addListener(this);
            // Active the listener of the workspace
            this.getWorkspace().addElementListener(this);
        }
    }

    /**
     * Close the extension.
     *
     * @throws Exception
     */
    public final void closeExtension() throws Exception {
        // Closing follows the same license check as opening. It closes the control panel, only
        // when openExtension created it, and removes the workspace listener.
        if (license != null) {
            if (this.controlPanel != null) {
                this.sideBarArea.removeListener(this);
                this.sideBarArea.removePanel(this.sideBarPluginPanel);
                this.controlPanel.close();
            }
            this.getWorkspace().removeElementListener(this);
        }
    }

    /**
     * Get the application associated to the extension.
     *
     * @return: The application of the extension.
     */
    public final Application getApplication() {
        return this.application;
    }

    /**
     * Get the workspace of the application associated to the extension.
     *
     * @return: The workspace of the application of the extension.
     */
    public final Workspace getWorkspace() {
        // Needs createExtension to have set the application; before that the application is null
        // and this call throws NullPointerException.
        return this.getApplication().getWorkspace();
    }

    /**
     * Get the desktop of the application associated to the extension.
     *
     * @return: The desktop of the application of the extension.
     */
    public final UIFDesktop getDesktop() {
        return this.getApplication().getDesktop();
    }

    /**
     * Get the properties of the extension.
     *
     * @return: The properties of the extension.
     */
    public final DataKey getProperties() {
        return this.properties;
    }    
    
    /**
     * Get the directory storing the shape files of the 'clash detection' extension.
     *
     * @return: The directory. If non-existent, return null.
     */
    public final File getShapesDirectory() {
        // Returns null when ShapeParameters has no shapes directory for the clash detection
        // feature type. The File is only built from a non-null path.
        String shapesDirectory = ShapeParameters.getShapesDirectory(DetectorManager.FEATURETYPE_CLASH_DETECTION);
        if(shapesDirectory == null)
            return null;
        return new File(shapesDirectory);
    }
    
    /**
     * Check if the action to set the position of the shape is activated.
     * 
     * @return true if the mode 'setPositionShape' is active, otherwise false
     */
    public final boolean isModePositionShapeActivated() {
        // Delegates to the slice component, so this is valid only after openExtension ran with a
        // license.
        return this.sliceComponent.isModePositionShapeActivated();
    }
    
    /**
     * Get the toggle button associated to the 'setPositionShape' mode.
     * 
     * @return The toggle button of the action.
     */
    public final JToggleButton getToggleButtonPositionShape() {
        return this.sliceComponent.getToggleButtonPositionShape();
    }
    
    /**
     * Activate or deactivate components of the slice.
     * 
     * @param activate: True to activate, or false to deactivate.
     */
    public final void enabledSliceComponent(final boolean activate){
        this.sliceComponent.enabledComponents(activate);
    }
    
    /**
     * Activate or deactivate components of the control panel. 
     */
    public final void enabledComponents() {
        this.controlPanel.enabledComponents();
    }

    // == Start - SideBarAreaListener

    /**
     * Define the action when the visibility of the extension changes
     * like when the sidebar change.
     */
    @Override
    public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel selectedPlugin, boolean previousPanelVisibility) {
        // Only a change from a hidden panel to a visible one is handled. When the previous panel
        // was already visible, the tab area is left as it is.
        if (previousPanelVisibility) {
            // --- Nothing to do. ---
        } else {
            // When this extension's sidebar panel is selected, the slice tab is added and brought
            // to front. When any other panel is selected, the slice tab is removed, so it appears
            // only while this sidebar panel is showing.
            if (selectedPlugin == this.sideBarPluginPanel) {
                // === The panel is displayed. ===
                // Activate the extension.
                this.tabArea.addPanel(slicePluginPanel);
                this.tabArea.showPanel(slicePluginPanel);
                // Verify and select if a dataset is found.
                this.controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
            } else {
                // === Another panel is opened. ===
                this.tabArea.removePanel(slicePluginPanel);
            }
        }
    }

    // == End - SideBarAreaListener

    // == Start - ISliceListener
    /**
     * Define the action to execute when the position of the shape is
     * activated or not.
     *
     * @param goodViewer True if the 2D and bird viewers are active, false
     * otherwise.
     */
    @Override
    public final void activatedPositionShape(boolean goodViewer) {
        // Enabling the position-shape mode brings the slice tab to front and refreshes which
        // controls are enabled. It then calls renderViewers with false.
        this.tabArea.showPanel(this.slicePluginPanel);
        this.controlPanel.enabledComponents();
        this.controlPanel.renderViewers(false);
    }

    /**
     * Get the current data type to execute actions in this data type.
     *
     * @return The data type to execute actions in this data type.
     */
    @Override
    public final ClashDetectionDataType getDataType() {
        return this.controlPanel.getDataType();
    }

    /**
     * Refresh the shape file of the current data type.
     *
     * @param resetSliceOnly The flag passed on to the refresh of the shape file.
     */
    @Override
    public final void refreshSelectedShape(boolean resetSliceOnly) {
        ClashDetectionDataType dataType = this.getDataType();
        // With no current data type there is no shape file to refresh, so the request is ignored.
        if (dataType == null) {
            return;
        }
        dataType.refreshShapeFile(resetSliceOnly);
    }

    /**
     * Add the new position of the shape through the control panel.
     *
     * @param idCurrentViewer The id of the current viewer.
     */
    @Override
    public final void setNewShapePosition(int idCurrentViewer) {
        // The viewer id is forwarded unchanged; the second argument is always true from this path.
        this.controlPanel.setNewShapePosition(idCurrentViewer, true);
    }

    // == End - ISliceListener
    
    // == Start - WorkspaceElementListener
    
    @Override
    public final void changedWorkspaceElement(final ToolWorkspace workspace, final String tag, final String name) {
        // Only a "setElementVisible" event for the element named "torvibex_map3D" updates the
        // control panel. Any exception is logged here so it is not raised back into the workspace
        // notifying its listeners.
        if(tag.equals("setElementVisible")) {
            try {
                if(name != null && name.equals("torvibex_map3D")) {
                    this.controlPanel.enabledComponents();
                }
            } catch (Exception ex) {
                Message.printError("ClashDetectionExtension", ex, "Error while changed workspace element");
            }
        }
    }

    // == End - WorkspaceElementListener
}
