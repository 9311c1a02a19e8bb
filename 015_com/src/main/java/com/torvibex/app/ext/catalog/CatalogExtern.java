package com.torvibex.app.ext.catalog;

import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.consolidation.publics.IConsolidationExtension;
import com.torvibex.app.ext.delivery.DeliveryExtension;
import com.torvibex.app.ext.delivery.publics.IChangeDataTypeListener;
import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.delivery2.publics.IChangeDataTypeListener2;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectoryControlPanel;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.ITrajectoryListener;
import com.torvibex.app.ext.panorama.trajectory.LegendPanel;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.publics.ITrajectoryExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.tool.message.Message;

import javax.swing.JCheckBox;

/**
 * Class that provides the MappingFolder the functions to use other extensions.
 *
 *          Catalog tree part
 *       __________|__________
 *      ROOT                            = Root (empty) folder
 *        Folder 1                      = First Folder which can contains folders and mapping extension.
 *          Folder 1.1                  = Second Folder which can contains mapping extension.
 *            Mapping extension name    = MappingResource
 *        Folder 2                      = Second Folder which can contains folders and mapping extension.
 *
 */
public final class CatalogExtern {

    /**
     * Every method resolves extensions and viewers through this control center at call time. A
     * missing extension or viewer makes a method return false or null, or do nothing, instead of
     * failing.
     */
    private ControlCenter controlCenter;

    /**
     * Create the CatalogExtern Object.
     *
     * @param controlCenter ControlCenter of this extension.
     */
    public CatalogExtern(ControlCenter controlCenter) {
        // The control center is not checked for null here, so a null value fails on first use.
        this.controlCenter = controlCenter;
    }

    /**
     * Get the Application.
     *
     * @return Application.
     */
    private Application getApplication() {
        return controlCenter.getExtension().getApplication();
    }

    /**
     * Return the Consolidation extension if exists.
     *
     * @return Consolidation extension.
     */
    public final IConsolidationExtension getConsolidationExtension() {
        // The extension is looked up on every call rather than cached, so the result follows
        // whichever extensions the application has at that moment. It may be null when absent, as
        // the null checks on the delivery lookups assume.
        return 
                this.getApplication().findExtension(IConsolidationExtension.class);
    }

    /**
     * Return the Trajectory extension if exists.
     *
     * @return Trajectory extension.
     */
    public final ITrajectoryExtension getTrajectoryExtension() {
        return 
                this.getApplication().findExtension(ITrajectoryExtension.class);
    }

    /**
     * Get the Delivery extension if exists.
     *
     * @return Delivery extension.
     */
    private DeliveryExtension getDeliveryExtension() {
        return 
                this.getApplication().findExtension(DeliveryExtension.class);
    }

    /**
     * Get the Delivery2 extension if exists.
     *
     * @return Delivery2 extension.
     */
    private Delivery2Extension getDelivery2Extension() {
        return 
                this.getApplication().findExtension(Delivery2Extension.class);
    }


    ///////////////////////////////////////////////////////////////////////
    ///                             Delivery                            ///
    ///////////////////////////////////////////////////////////////////////

    /**
     * Tell if a Mapping resource should be opened with the Delivery Resource
     * Mapping or not.
     *
     * @param projectFileName Absolute path of the project.
     * @return Return true if the Mapping resource should be opened in the
     * Delivery extension, false otherwise.
     */
    public final boolean isDeliveryMappingResource(final String projectFileName) {
        //Check if a Mapping resource should be opened with Delivery1
        DeliveryExtension deliveryExtension = this.getDeliveryExtension();
        // Delivery1 is asked first, and Delivery2 is consulted only when Delivery1 does not claim
        // the file. A missing extension counts as not claiming it.
        if(deliveryExtension != null && deliveryExtension.isDeliveryRun(projectFileName)) {
            return true;
        }
        //Check if a Mapping resource should be opened with Delivery2
        Delivery2Extension delivery2Extension = this.getDelivery2Extension();
        if(delivery2Extension != null && delivery2Extension.isDeliveryRun(projectFileName)) {
            return true;
        }
        return false;
    }

    /**
     * This method adds the Delivery Resource Declaration into the Delivery
     * extension.
     *
     * @param declarations It's the Delivery Resources Declaration.
     */
    public final void addDeliveryMappingResources(ProjectDeclaration[] declarations) {
        DeliveryExtension deliveryExtension = this.getDeliveryExtension();
        //Add Delivery Resource in Delivery1
        if(deliveryExtension != null) {
            // The same declarations are handed to both delivery extensions, not split between
            // them.
            deliveryExtension.addDeliveryRuns(declarations);
        }
        Delivery2Extension delivery2Extension = this.getDelivery2Extension();
        //Add Delivery Resource in Delivery2
        if(delivery2Extension != null) {
            delivery2Extension.addDeliveryRuns(declarations);
        }
    }

    /**
     * This method removes a Delivery Resource Mapping from the Delivery
     * extension.
     *
     * @param declaration Delivery resource declaration to delete.
     */
    public final void removeDeliveryMappingResource(ProjectDeclaration declaration) {
        DeliveryExtension deliveryExtension = this.getDeliveryExtension();
        //Remove Delivery Resource from Delivery1
        if(deliveryExtension != null) {
            deliveryExtension.removeDeliveryRun(declaration);
        }
        Delivery2Extension delivery2Extension = this.getDelivery2Extension();
        //Remove Delivery Resource from Delivery2
        if(delivery2Extension != null) {
            delivery2Extension.removeDeliveryRun(declaration);
        }
    }
    /**
     * This method removes a Delivery Resources Mapping from the Delivery
     * extension.
     *
     * @param declarations Delivery resources declaration to delete.
     */
    public final void removeDeliveryMappingResources(ProjectDeclaration[] declarations) {
        DeliveryExtension deliveryExtension = this.getDeliveryExtension();
        //Remove Delivery Resource from Delivery1
        if(deliveryExtension != null) {
            deliveryExtension.removeDeliveryRuns(declarations);
        }
        Delivery2Extension delivery2Extension = this.getDelivery2Extension();
        //Remove Delivery Resource from Delivery2
        if(delivery2Extension != null) {
            delivery2Extension.removeDeliveryRuns(declarations);
        }
    }

    /**
     * @return true if a delivery data type exists.
     */
    public final boolean hasDeliveryDataType() {
        //Check if Delivery1 has a delivery data type
        DeliveryExtension deliveryExtension = this.getDeliveryExtension();
        // Either delivery extension reporting a data type is enough.
        if(deliveryExtension != null && deliveryExtension.hasDeliveryDataType()) {
            return true;
        }
        //Check if Delivery2 has a delivery data type
        Delivery2Extension delivery2Extension = this.getDelivery2Extension();
        if(delivery2Extension != null && delivery2Extension.hasDeliveryDataType()) {
            return true;
        }
        return false;
    }

    /**
     * Add a ChangeDataTypeListener to delivery1 and delivery2 extension.
     *
     * @param cDTL change Data Type Listener delivery.
     * @param cDTL2 change Data Type Listener delivery2.
     */
    public final void addChangeDataTypeListener(IChangeDataTypeListener cDTL,
                                                IChangeDataTypeListener2 cDTL2) {
        //Add ChangeDataTypeListener to Delivery1
        DeliveryExtension deliveryExtension = this.getDeliveryExtension();
        if(deliveryExtension != null) {
            // Each listener goes only to its own extension. A listener whose extension is not
            // loaded is registered nowhere, and no error is reported.
            deliveryExtension.addChangeDataTypeListener(cDTL);
        }
        //Add ChangeDataTypeListener to Delivery2
        Delivery2Extension delivery2Extension = this.getDelivery2Extension();
        if(delivery2Extension != null) {
            delivery2Extension.addChangeDataTypeListener(cDTL2);
        }
    }

    /**
     * Remove a ChangeDataTypeListener from delivery1 and delivery2 extension.
     *
     * @param cDTL change Data Type Listener delivery.
     * @param cDTL2 change Data Type Listener delivery2.
     */
    public final void removeChangeDataTypeListener(IChangeDataTypeListener cDTL,
                                                   IChangeDataTypeListener2 cDTL2) {
        //Remove ChangeDataTypeListener to Delivery1
        DeliveryExtension deliveryExtension = this.getDeliveryExtension();
        if(deliveryExtension != null) {
            // Removal mirrors registration: a missing extension is skipped without notice.
            deliveryExtension.removeChangeDataTypeListener(cDTL);
        }
        //Remove ChangeDataTypeListener to Delivery2
        Delivery2Extension delivery2Extension = this.getDelivery2Extension();
        if(delivery2Extension != null) {
            delivery2Extension.removeChangeDataTypeListener(cDTL2);
        }
    }


    ///////////////////////////////////////////////////////////////////////
    ///                          Mapping Extension                     ///
    ///////////////////////////////////////////////////////////////////////

    /**
     * Get the MoMa Data Type from the Mapping extension.
     *
     * @param extensionName Name of the Mapping extension.
     * @return MoMa Data Type or null if not exists.
     */
    private MoMaDataType getMappingDataType(String extensionName) {
        // The result is null when no viewer exists for the name. Every data type lookup below
        // starts from here.
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return null;
        }
        return panoramaViewer.getProjectDataType();
    }

    /**
     * Tell if the Mapping resource is the current mapping resource opened in
     * the Mapping extension.
     *
     * @param extensionName Mapping extension name.
     * @param fileName Mapping Resource file name.
     * @return Return true if the Mapping Resource is open in the Mapping
     * extension and false otherwise.
     */
    public final boolean isMappingOpen(String extensionName, String fileName) {
        //Get the Mapping Data Type
        MoMaDataType mappingDataType = getMappingDataType(extensionName);
        if(mappingDataType == null) {
            return false;
        }
        //Check if a Mapping it open
        Project project = mappingDataType.getProject();
        if(project == null) {
            return false;
        }
        //Check if the Project of the Mapping is open
        String projectFileName = project.getProjectFileName();
        if(projectFileName == null) {
            // A project without a file name counts as not open.
            return false;
        }
        //Check if the Mapping Resource is Open or not
        return projectFileName.equals(fileName);
    }

    /**
     * Add a trajectory listener to the Layer Trajectory in the Mapping extension.
     *
     * @param extensionName Mapping extension name.
     * @param trajectoryListener Trajectory listener to get trajectories.
     */
    public final void addTrajectoryListener(String extensionName, ITrajectoryListener trajectoryListener) {
        //Get the trajectory control panel
        LayerTrajectoryControlPanel controlPanel = getTrajectoryControlPanel(extensionName);
        if(controlPanel == null) {
            return;
        }
        //Add a trajectory listener to the Layer Trajectory if it's not already added
        boolean exists = controlPanel.hasTrajectoryListener(trajectoryListener);
        if(!exists) {
            controlPanel.addTrajectoryListener(trajectoryListener);
        }
    }

    /**
     * Get the LayerTrajectoryControlPanel from the MoMa Data Type of the
     * Mapping extension.
     *
     * @param extensionName Mapping extension name.
     * @return LayerTrajectoryControlPanel or null if not exists.
     */
    private LayerTrajectoryControlPanel getTrajectoryControlPanel(String extensionName) {
        //Get the Mapping Data Type
        MoMaDataType mappingDataType = getMappingDataType(extensionName);
        if(mappingDataType == null) {
            return null;
        }
        //Get the Trajectory Control Panel from the Mappting Data Type
        return mappingDataType.getTrajectoryParameterControlPanel(controlCenter.getViewComponent());
    }

    /**
     * Get the Render Parameters of the Trajectory Layer.
     *
     * @param extensionName Mapping extension name.
     * @return Render Parameters or null if not exists.
     */
    private LayerTrajectory.RenderParameters getTrajectoryRenderParameters(String extensionName) {
        //Get the Mapping Data Type
        MoMaDataType mappingDataType = getMappingDataType(extensionName);
        if(mappingDataType == null) {
            return null;
        }
        //Get the Render Parameters of the Mapping
        return mappingDataType.getTrajectoryRenderParameters();
    }

    /**
     * Get the trajectories of the Mapping.
     *
     * @param extensionName Mapping extension name.
     * @return Trajectories array.
     * @throws Exception If an error occur while get the Trajectories name.
     */
    private Trajectory[] getTrajectories(String extensionName) throws Exception {
        //Get the Mapping Data Type
        MoMaDataType mappingDataType = getMappingDataType(extensionName);
        // Null means no data type was found, while an empty array means a data type with no
        // trajectories.
        if(mappingDataType == null) {
            return null;
        }
        //Get the Trajectories from the Mapping Data Type
        return mappingDataType.getTrajectories();
    }

    /**
     * Tell if the Mapping resource has trajectories.
     *
     * @param extensionName Mapping extension name.
     * @return True if the Mapping Resource has trajectories and false otherwise.
     * @throws Exception If an error occur while get the Trajectories name.
     */
    public final boolean hasTrajectories(String extensionName) throws Exception {
        //Get the Trajectories in the Mapping Resource
        Trajectory[] trajectories = getTrajectories(extensionName);
        // A null result and an empty array both count as no trajectories.
        if(trajectories == null || trajectories.length == 0) {
            return false;
        }
        //A Trajectory exists at least in the Mapping
        return true;
    }


    ///////////////////////////////////////////////////////////////////////
    ///                  Mapping Extension (Open/Close)                 ///
    ///////////////////////////////////////////////////////////////////////

    /**
     * Get the Mapping project.
     *
     * @param extensionName Mapping extension name.
     * @param projectFileName Absolute path of the project.
     * @return Mapping Project or null if not exists.
     */
    public final Project getMappingProject(String extensionName, String projectFileName) {
        try {
            //Get the Panorama Viewer of the Mapping
            IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
            if(panoramaViewer == null) {
                return null;
            }
            //Get the Project according to the projectFileName of the declaration
            Project project = panoramaViewer.getRun(projectFileName);
            if(project == null) {
                return null;
            }
            //Check the version of the project
            if(project.getVersion() < 3) {
                //Nothing to do
                return null;
            }
            //Check if the current project is in a local project
            ProjectType type = project.getType();
            // Only projects whose type is a LocalProject are returned. A null result can therefore
            // mean no viewer, no project, a version below 3, a non-local type or a caught
            // exception.
            if(!(type instanceof LocalProject)) {
                //Nothing to do
                return null;
            }
            return project;
        } catch (Exception e) {
            Message.printError("CatalogExtern", e, "Error while get Mapping Project.");
            return null;
        }
    }

    /**
     * Tell if another project can be open in the Mapping extension.
     *
     * @param extensionName Mapping extension name.
     * @return True if a mapping resource can be open;
     * false otherwise.
     */
    public final boolean canOpenAnotherMappingResource(String extensionName) {
        //Check if another Mapping Resource can be opened
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return false;
        }
        // Without a viewer this reports false instead of failing.
        return panoramaViewer.canOpenAnotherRun();
    }

    /**
     * Tell if the extension can close its current mapping resource.
     *
     * @param extensionName Mapping extension name.
     * @return True if a mapping resource is open and can be closed;
     * false otherwise.
     */
    public final boolean canCloseMappingResource(String extensionName) {
        //Check if the current Mapping Resource can be close
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return false;
        }
        return panoramaViewer.canCloseRun();
    }

    /**
     * @param extensionName Mapping extension name.
     * @return Return true if the import process wizard can be opened;
     * false otherwise.
     */
    public final boolean canOpenImportProcessWizard(String extensionName) {
        //Check if the Import Process Wizard can be opened
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return false;
        }
        return panoramaViewer.canOpenImportProcessWizard();
    }

    /**
     * Open a project in the Mapping extension according to its Mapping
     * Declaration.
     *
     * @param extensionName Mapping extension name.
     * @param declaration Declaration of the resource.
     * @param forceOpen Force the project to open.
     * @return True if the project can be open and false otherwise.
     * @throws Exception If an error occur while open the Mapping Resource.
     */
    public final boolean openMappingProject(String extensionName,
                                            ProjectDeclaration declaration,
                                            boolean forceOpen)
            throws Exception {
        //Open a Mapping Resource in the Mapping extension according to
        //the declaration
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return false;
        }
        // The declaration must be non-null, since its project file is read directly. The result is
        // true only when the viewer returns a project.
        Project project = panoramaViewer.openRun(declaration.getProjectFile(), false, true, forceOpen);
        if(project == null) {
            return false;
        }
        return true;
    }

    /**
     * Close the current mapping.
     *
     * @param extensionName Mapping extension name.
     * @return True if the current mapping can be close and false otherwise.
     */
    public final boolean closeMappingProject(String extensionName) {
        //Check if the current project can be closed
        if(!canCloseMappingResource(extensionName)) {
            return false;
        }
        //Close the current mapping
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return false;
        }
        // Returns true once closeCurrentProject has been called, and nothing after that call
        // confirms the project is closed.
        panoramaViewer.closeCurrentProject();
        return true;
    }

    /**
     * @param extensionName Mapping extension name.
     * @param declaration Declaration of the replacing resource.
     * @param projectFileName Name of the project to replace.
     * @return Message result.
     */
    public final String replaceMappingResource(String extensionName,
                                               ProjectDeclaration declaration,
                                               String projectFileName) {
        // The result is a message string rather than a flag. Whatever replaceRun returns is passed
        // through unchanged.
        if(declaration == null) {
            return "No declaration available.";
        }
        //Check if the project can be replace
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return "No Mapping extension available.";
        }
        //Replace a Mapping Resource in the Mapping extension
        return panoramaViewer.replaceRun(declaration.getProjectFile(), projectFileName);
    }


    ///////////////////////////////////////////////////////////////////////
    ///                 Mapping Extension (Actions)                     ///
    ///////////////////////////////////////////////////////////////////////

    /**
     * Edit the current mapping.
     *
     * @param extensionName Mapping extension name.
     */
    public final void editMappingResource(String extensionName) {
        //Edit the current project
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return;
        }
        // Acts on the current project of the viewer chosen by extensionName.
        panoramaViewer.editRun(false, null, false);
    }

    /**
     * Generate the data of the current mapping.
     *
     * @param extensionName Mapping extension name.
     */
    public final void generateDataMappingResource(String extensionName) {
        //Generate data of the current mapping
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return;
        }
        panoramaViewer.generateDataRun();
    }

    /**
     * Optimize the imagery of the current mapping.
     *
     * @param extensionName Mapping extension name.
     */
    public final void optimizeImageryMappingResource(String extensionName) {
        //Optimize the imagery of the current mapping
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return;
        }
        panoramaViewer.optimizeImageryRun();
    }

    /**
     * Open the template wizard in the Mapping extension.
     *
     * @param extensionName Mapping extension name.
     */
    public final void createTemplate(String extensionName) {
        //Open the template wizard
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return;
        }
        panoramaViewer.createTemplate();
    }

    /**
     * Start the Import Process.
     *
     * @param extensionName Mapping extension name.
     */
    public final void importProcessMappingResource(String extensionName) {
        //Start the Import Process
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return;
        }
        panoramaViewer.importProcessRun();
    }


    ///////////////////////////////////////////////////////////////////////
    ///                 Mapping Extension (MappingResource)             ///
    ///////////////////////////////////////////////////////////////////////

    /**
     * Get the declaration of all mapping resources.
     * The declarations come from the Mapping extension. If the Mapping
     * extension is not available, the existing declarations known by this
     * extension are returned.
     *
     * @param extensionName Mapping extension name.
     * @return Declarations of the Mapping resources.
     */
    public final ProjectDeclaration[] getMappingResources(String extensionName) {
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        // Without a viewer, the declarations already known to the catalog extension are returned,
        // so a list exists before the Mapping extension is available.
        if(panoramaViewer == null) {
            //if the mapping extension is not available yet
            return controlCenter.getExtension().getExistingMappingResources(extensionName);
        } else {
            return panoramaViewer.getRuns();
        }
    }

    /**
     * Close the open mapping resource if it is one of the given declarations.
     *
     * @param controlCenter A CatalogExtern with Mapping extension.
     * @param extensionName Mapping extension name.
     * @param declarations Mapping Resources to close if mapping resources is active (open).
     * @return Return false if the open Mapping Resource can't be closed.
     */
    private static boolean closeOpenMappingProjects(CatalogExtern controlCenter,
                                                    String extensionName,
                                                    ProjectDeclaration[] declarations) {
        try {
            // The parameter named controlCenter is a CatalogExtern, and removeMappingResources
            // passes itself. A null declarations array throws inside the try, is logged and gives
            // false. An empty array gives true. The loop returns on the first declaration that is
            // open, with whatever closing returned, and the remaining declarations are not
            // checked.
            for(int i = 0; i < declarations.length; i++) {
                ProjectDeclaration declaration = declarations[i];
                //Check if the current project is open. If it's the case the project will be close
                if(controlCenter.isMappingOpen(extensionName, declaration.getProjectFile())) {
                    return controlCenter.closeMappingProject(extensionName);
                }
            }
            //or if the mapping extension has no Open Mapping Resources
            return true;
        } catch (Exception e) {
            Message.printError("CatalogExtern", e, "Error while check if Mapping Resource should be closed");
        }
        // Reached only after an exception, so a failure counts as the resource not being closable.
        return false;
    }

    /**
     * Remove all declarations from the Mapping extension and clean its Data
     * Type.
     *
     * @param extensionName Mapping extension name.
     * @param declarations Declarations of the Mapping resource to remove
     * from Mapping extension.
     */
    public final void removeMappingResources(String extensionName, ProjectDeclaration[] declarations) {
        //Check if the project can be closed
        if(!canCloseMappingResource(extensionName)) {
            return;
        }
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return;
        }
        //close open Mapping Resources
        boolean closeProject = closeOpenMappingProjects(this, extensionName, declarations);
        if(!closeProject) {
            Message.printWarning("CatalogExtern", "Mapping Resources can't be removed!");
            return;
        }
        //Remove the Mapping Resources from Mapping extension
        panoramaViewer.removeRuns(declarations);
    }


    ///////////////////////////////////////////////////////////////////////
    ///         Mapping Extension (Show checkbox in ControlCenter)      ///
    ///////////////////////////////////////////////////////////////////////

    /**
     * Get the LegendPanel from the Trajectory LayerTrajectoryControlPanel
     * of the Map Extension.
     *
     * @param extensionName Mapping extension name.
     * @param visible Visibility of the Trajectory.
     * @return LegendPanel or null if not exists.
     */
    private LegendPanel getLegendPanel(String extensionName, Boolean visible) {
        //Get the Trajectory Control Panel from the Mapping extension
        LayerTrajectoryControlPanel controlPanel = getTrajectoryControlPanel(extensionName);
        if(controlPanel == null) {
            return null;
        }
        //Make the trajectory visible
        if(visible != null) {
            controlPanel.setVisible(visible);
        }
        //Get the Legend Panel from the Control Panel of the Mapping
        return controlPanel.getLegendPanel();
    }

    /**
     * Make the Trajectory of the current Mapping Resource visible.
     *
     * @param extensionName Mapping extension name.
     * @throws Exception If an error occur while make trajectory visible.
     */
    public final void setTrajectoryVisible(String extensionName) throws Exception {
        //Get the Trajectory Control Panel from the Mapping extension
        LayerTrajectoryControlPanel controlPanel = getTrajectoryControlPanel(extensionName);
        if(controlPanel == null) {
            return;
        }
        //Get the Legend Panel from the Control Panel of the Mapping
        LegendPanel legendPanel = controlPanel.getLegendPanel();
        if(legendPanel == null) {
            // Each missing piece ends the call quietly, before anything is made visible.
            return;
        }
        //Get the ShowTrajectory CheckBox from the Legend Panel of the Mapping
        JCheckBox checkBoxShowTrajectory =
                legendPanel.getVisibilityCheckBox();
        if(checkBoxShowTrajectory == null) {
            return;
        }
        //Get the Render Parameters of the Trajectory Layer of the Mapping
        LayerTrajectory.RenderParameters renderParameters =
                getTrajectoryRenderParameters(extensionName);
        if(renderParameters == null) {
            return;
        }
        //Make the Trajectory Layer visible
        Trajectory[] trajectories = getTrajectories(extensionName);
        // The control panel is shown only when trajectories exist. The legend is still
        // recalculated, and the render parameters and checkbox are still set visible, with a null
        // or empty array.
        if(trajectories != null && trajectories.length != 0) {
            controlPanel.setVisible(true);
        }
        legendPanel.calculate(trajectories);
        renderParameters.setVisible(true);
        //Select the CheckBox of the legend panel
        checkBoxShowTrajectory.setSelected(true);
    }

    /**
     * Select the CheckBox Show Trajectory in the ControlCenter according to
     * the Show Trajectory CheckBox of each Mapping Extension.
     */
    public final void selectCheckBoxShowTrajectory() {
        //For all Mapping Extension
        for(int i = 0; i < CatalogTypes.MAPPING_TYPES.length; i++) {
            String extensionName = CatalogTypes.MAPPING_TYPES[i];
            //Get the LegendPanel
            LegendPanel legendPanel = getLegendPanel(extensionName, null);
            if(legendPanel != null) {
                //Get the Show Trajectory CheckBox from the Legend Panel
                JCheckBox checkBoxShowTrajectory = legendPanel.getVisibilityCheckBox();
                if(checkBoxShowTrajectory != null) {
                    //Select or unselect the CheckBox from the ControlCenter
                    controlCenter.selectCheckBoxShowTrajectory(checkBoxShowTrajectory.isSelected());
                }
            }
        }
    }

    /**
     * Tell if the Show Trajectory CheckBox of a Mapping Extension is selected
     * or not.
     *
     * @param extensionName Mapping extension name.
     * @return True if the Show Trajectory CheckBox from the Mapping Extension
     * is selected and false otherwise.
     */
    public final boolean isCheckBoxShowTrajectorySelected(String extensionName) {
        LegendPanel legendPanel = getLegendPanel(extensionName, null);
        if(legendPanel == null) {
            return false;
        }
        //Get the Show Trajectory CheckBox from the Legend Panel
        JCheckBox checkBoxShowTrajectory = legendPanel.getVisibilityCheckBox();
        if(checkBoxShowTrajectory == null) {
            return false;
        }
        //Check if the CheckBox is selected or not
        return checkBoxShowTrajectory.isSelected();
    }

    /**
     * Set the visibility to the ControlCenter checkBox showTrajectory and
     * to the Mapping checkBox ShowTrajectory.
     *
     * @param extensionName Mapping extension name.
     * @param visible True for visible, false otherwise.
     * @throws Exception If an error occur while get the Render Parameters.
     */
    public final void visibleTrajectory(String extensionName, Boolean visible) throws Exception {
        //Get the Legend Panel from the Trajectory Control Panel of the Mapping
        LegendPanel legendPanel = getLegendPanel(extensionName, visible);
        if(legendPanel == null) {
            return;
        }
        //Get the Render Parameters of the Trajectory Layer from the Mapping
        LayerTrajectory.RenderParameters renderParameters =
                getTrajectoryRenderParameters(extensionName);
        if(renderParameters == null) {
            return;
        }
        //Calculate the Legend Panel from the Control Panel with its Trajectories
        Trajectory[] trajectories = getTrajectories(extensionName);
        // The trajectories may be null here when no data type is found.
        legendPanel.calculate(trajectories);
        //Add the Show Trajectory CheckBox of the ControlCenter to the Legend Panel
        JCheckBox checkBoxShowTrajectory =
                controlCenter.getExtension().getPreferencesPanel().getCheckBoxShowTrajectory();
        legendPanel.addShowTrajectoryCheckBox(checkBoxShowTrajectory);
        //Set visibility to the Trajectory Layer
        legendPanel.setShowTrajectory(checkBoxShowTrajectory);
    }


    ///////////////////////////////////////////////////////////////////////
    ///                             External                            ///
    ///////////////////////////////////////////////////////////////////////

    /**
     * Tell if the Mapping resource is a Mapping resource that should be open
     * with the extension of the CatalogTypes.
     *
     * @param extensionName Mapping extension name.
     * @param declaration Declaration of the Mapping resource to check.
     * @return Return true if the Mapping resource should be open in the extension
     * that is in the CatalogTypes, false otherwise. If no extension are found
     * the default value return false.
     */
    public final boolean isMappingResource(String extensionName, ProjectDeclaration declaration) {
        //Check if a declaration is given
        if(declaration == null) {
            return false;
        }
        //Check if the resource is a Mapping Resource or not
        IPanoramaViewer panoramaViewer = CatalogTypes.getPanoramaViewer(controlCenter, extensionName);
        if(panoramaViewer == null) {
            return false;
        }
        //Check if the project is registered as a run
        Boolean isRegistered = panoramaViewer.isRun(declaration.getProjectFile());
        // isRun returns a Boolean. Null is treated as not registered, which also keeps the
        // unboxing on the next test from throwing.
        if(isRegistered == null) {
            return false;
        }
        if(isRegistered) {
            return true;
        }
        return false;
    }
}
