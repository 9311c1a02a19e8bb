/*
 * Hooks a calibration control panel into the application's side bar and keeps a calibration data
 * type in step with the project of the default panorama viewer. createExtension builds the panel
 * and adds it to the side bar, openExtension subscribes to workspace, viewer and
 * mapping-preference events, and closeExtension removes those registrations. Project changes
 * rebuild or drop the data type, and viewer changes pass it the current photo viewers. Side-bar,
 * workspace and viewer-mode changes only stop the panel's running functions. The panoramaViewer
 * and dataType fields are the state that the project, viewer and preference handlers read and
 * replace.
 */
package com.torvibex.app.ext.post_collection_calibration;

import com.torvibex.app.ext.mapping.client.MappingPreferencesListener;
import com.torvibex.app.ext.mapping.client.MappingPreferencesManager;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.ext.post_collection_calibration.control.ControlPanel;
import com.torvibex.app.ext.post_collection_calibration.datatype.PostCollectionCalibrationDataType;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

/**
 * Each listener registration made in createExtension or openExtension, along with the side-bar
 * panel, is removed again in closeExtension.
 */
public final class PostCollectionCalibrationExtension extends AbstractExtension implements
        MappingPreferencesListener,
        IProjectListener,
        IViewerListener,
        SideBarAreaListener,
        WorkspaceElementListener {

    private Application application;
    private String extensionName;
    private String extensionDescription;
    private String extensionType;
    private DataKey dataKey;
    private ControlPanel controlPanel;
    private SideBarArea sideBarArea;
    private PluginPanel pluginPanel;


    /**
     * Filled lazily by getPanoramaViewer and null until a default viewer is found. It is reset to
     * null when the default mapping extension changes, so the next lookup fetches the new viewer.
     */
    private IPanoramaViewer panoramaViewer;
    /**
     * Null when no project is open or the project fails the processed-directory check. Otherwise
     * it holds an open data type, which is closed before the field is replaced or cleared.
     */
    private PostCollectionCalibrationDataType dataType;
    
    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionType;
    }

    @Override
    public void saveToWorkspace(String dataBool, DataKey nodeKey) {
        // No saving in the workspace
    }

    @Override
    public void loadFromWorkspace(String dataBool, DataKey nodeKey) {
        // No loading in the workspace
    }

    @Override
    public Object getComponent(String componentId) {
        // No component to extract
        return null;
    }

    @Override
    public void activateWizard(String wizardId) {
        // No wizard
    }

    @Override
    public Object doAction(String actionId, Object... parameters) throws Exception {
        // No action
        return null;
    }
    
    
    @Override
    public void createExtension(Application app,
                                I_Service service,
                                String name,
                                String description,
                                String type,
                                int turnOnOff,
                                DataKey nodeKey,
                                Properties properties) throws Exception {
        

        this.application = app;

        this.extensionName = name;
        this.extensionDescription = description;
        this.extensionType = type;
        this.dataKey = nodeKey;

        Message.print("PostCollectionCalibrationExtension",
                "The properties of the 'post collection calibration' extension are : ");
        if (nodeKey != null) {
            nodeKey.print();
        }


        // The control panel must exist before the plugin panel wraps its component. getWorkspace
        // goes through the application, so it only works after the application field is assigned
        // above.
        this.controlPanel = new ControlPanel(this);
        this.sideBarArea = getWorkspace().getSidebarArea();
        this.sideBarArea.addListener(this);

        // changedVisiblePanel compares against this instance by identity.
        this.pluginPanel = new PluginPanel(this, controlPanel.getComponent()).setLabel(ControlPanel.POST_COLLECTION_CALIBRATION_NAME);
        this.sideBarArea.addPanel(pluginPanel);
    }

    @Override
    public void openExtension() throws Exception {
        // Add listener to the workspace
        Workspace workspace = getWorkspace();
        workspace.addElementListener(this);

        // Get panorama viewer if already opened
        IPanoramaViewer viewer = getPanoramaViewer();
        if (viewer != null) {
            Message.print("PostCollectionCalibrationExtension", "Panorama viewer found : " + viewer.getMappingDescription());
            viewer.addProjectListener(this);
            viewer.addViewerListener(this);
        }

        // Add listener to the mapping preferences
        MappingPreferencesManager.addMappingPreferencesListener(this);
    }

    @Override
    public void closeExtension() throws Exception {
        // Remove listener from the workspace
        getWorkspace().removeElementListener(this);
        // Remove listener and panel from the side bar
        sideBarArea.removeListener(this);
        // The viewer check is needed because a viewer may never have been found.
        sideBarArea.removePanel(pluginPanel);
        MappingPreferencesManager.removeMappingPreferencesListener(this);
        if (panoramaViewer != null) {
            panoramaViewer.removeProjectListener(this);
            panoramaViewer.removeViewerListener(this);
        }
    }




    public Application getApplication() {
        return application;
    }

    /**
     * These accessors all go through the application field, so calling them before createExtension
     * throws a NullPointerException.
     */
    public Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    public UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    public DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    public boolean isView3D() {
        return getDesktop().isView3D();
    }

    public PostCollectionCalibrationDataType getDataType() {
        return dataType;
    }

    public MeasureManager getMeasureManager() {
        return getDesktop().getMeasureManager();
    }

    /**
     * While no viewer is available, every call repeats the lookup. Once one is found it is cached
     * until mappingPreferenceChanged clears it.
     */
    public IPanoramaViewer getPanoramaViewer() {
        if (panoramaViewer == null) {
            panoramaViewer = PanoramaExtensionUtils.getDefaultPanoramaViewer(getApplication());
        }
        return panoramaViewer;
    }

    public boolean isThisPanelVisibleInSidebar() {
        return controlPanel.getComponent().isShowing();
    }


    @Override
    public void changedProject(IPanoramaViewer viewer) {
        // Only react to the project of the current panorama viewer
        if (panoramaViewer == viewer) {
            Project project = viewer.getProject();

            if (project == null) {
                // Close the data type
                if (dataType != null) {
                    dataType.close();
                }
                this.dataType = null;
            } else {
                // Check the 'processed' directory
                if (PostCollectionCalibrationDataType.checkProcessedDirectory(project)) {
                    if (dataType != null) {
                        dataType.close();
                    }
                    dataType = new PostCollectionCalibrationDataType(controlPanel);
                    dataType.open(viewer.getProjectDataType(), project);
                } else {
                    // When the check fails, a warning is logged and the data type is dropped, the
                    // same as when no project is open.
                    Message.printWarning("PostCollectionCalibrationExtension", "Existing 'processed' directory with processed" +
                            " images.");

                    // Close the data type
                    if (dataType != null) {
                        dataType.close();
                    }
                    this.dataType = null;
                }
            }

            // Runs after every branch, so the panel reflects either the new data type or none.
            controlPanel.setComponents();
        }
    }

    /**
     * Takes a snapshot of the viewer's photo viewers by index. For example, a count of 2 gives
     * [getPhotoViewer(0), getPhotoViewer(1)]. A null viewer gives an empty array.
     */
    private static IPhotoViewer[] getPhotoViewers(IPanoramaViewer viewer) {
        if (viewer == null) {
            return new IPhotoViewer[0];
        }
        int max = viewer.getPhotoViewerCount();
        IPhotoViewer[] viewers = new IPhotoViewer[max];
        for (int i=0; i<max; i++) {
            viewers[i] = viewer.getPhotoViewer(i);
        }
        return viewers;
    }

    @Override
    public void changedViewers(IPanoramaViewer viewer) {
        // Add photo viewers to the data type
        if (dataType != null) {
            // Reads from the cached panoramaViewer field, not from the event's viewer argument.
            IPhotoViewer[] viewers = getPhotoViewers(panoramaViewer);

            // Stop the running functions before adding the photo viewers
            controlPanel.stopFunctionsOfThisExtension();
            dataType.addPhotoViewers(viewers);
            controlPanel.refreshComponents();
        }
    }

    @Override
    public void changedViewerMode(IPanoramaViewer viewer, IPhotoViewer photoViewer) {
        // No need to reset the data
        controlPanel.stopFunctionsOfThisExtension();
    }

    @Override
    public void changedVisiblePanel(SideBarArea sideBarArea,
                                    PluginPanel pluginPanel,
                                    boolean isSlideBarOpen) {
        // Stop the functions if another panel appears in the side bar
        if (this.pluginPanel != pluginPanel) {
            controlPanel.stopFunctionsOfThisExtension();
        }
    }

    @Override
    public void changedWorkspaceElement(ToolWorkspace workspace,
                                        String type,
                                        String elementId) {
        // Only an updateSideBar event for one specific element id stops the functions. A null
        // element id is ignored.
        if (type.equals("updateSideBar")) {
            if (elementId != null) {
                if (elementId.equals("torvibex_tool")) {
                    controlPanel.stopFunctionsOfThisExtension();
                }
            }
        }
    }

    @Override
    public void mappingPreferenceChanged(String preferenceKey) {
        // All other preference keys are ignored. The order is: detach from the old viewer, clear
        // the cache, stop functions, close the data type, then look up and attach to the new
        // viewer.
        if (preferenceKey.equals("DefaultExtension")) {
            Message.print("PostCollectionCalibrationExtension", "Change primary mapping extension");

            // Remove listeners
            if (this.panoramaViewer != null) {
                this.panoramaViewer.removeProjectListener(this);
                this.panoramaViewer.removeViewerListener(this);
            }
            // Clearing the cache makes the getPanoramaViewer call below fetch the new default
            // viewer.
            this.panoramaViewer = null;





            // Reset the interface
            controlPanel.stopFunctionsOfThisExtension();




            // Remove current data type
            if (dataType != null) {
                dataType.close();
            }
            this.dataType = null;

            // Get panorama viewer of the primary extension
            IPanoramaViewer viewer = getPanoramaViewer();
            if (viewer != null) {
                Message.print("PostCollectionCalibrationExtension", "New panorama viewer found : " + viewer.getMappingDescription());
                viewer.addProjectListener(this);
                viewer.addViewerListener(this);

                // Read project of the viewer
                Project project = viewer.getProject();

                // Recreate the data type
                if (project != null) {
                    // Check the 'processed' directory
                    if (PostCollectionCalibrationDataType.checkProcessedDirectory(project)) {
                        // Unlike changedProject, this path hands the new viewer's current photo
                        // viewers to the data type straight away, through addPhotoViewers2. If the
                        // check fails here, no warning is logged and dataType stays null.
                        dataType = new PostCollectionCalibrationDataType(controlPanel);
                        dataType.open(viewer.getProjectDataType(), project);

                        IPhotoViewer[] viewers = getPhotoViewers(viewer);
                        dataType.addPhotoViewers2(viewers);

                        controlPanel.refreshComponents();
                    }
                }
            }

            // Reset the components
            controlPanel.setComponents();
        }
    }
}
