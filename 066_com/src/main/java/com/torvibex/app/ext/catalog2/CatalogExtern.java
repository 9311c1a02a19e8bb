package com.torvibex.app.ext.catalog2;

import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectoryControlPanel;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.ITrajectoryListener;
import com.torvibex.app.ext.panorama.trajectory.LegendPanel;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.publics.ITrajectoryExtension;
import com.torvibex.tool.message.Message;

import javax.swing.JCheckBox;

/**
 * Facade that resolves a panorama viewer by guid through the extension and forwards run,
 * trajectory and legend calls to it. An unknown guid, which gives a null viewer, makes every
 * method return false, null or nothing rather than throw.
 */
public final class CatalogExtern {

    private CatalogExtension extension;

    /**
     * Constructor 
     * @param extension
     */
    public CatalogExtern(CatalogExtension extension) {

        this.extension = extension;

    }

    /**
     * Get the trajectory extension
     * @return
     */
    public final ITrajectoryExtension getTrajectoryExtension() {

        return extension.getTrajectoryExtension();

    }

    /**
     * Find a project-data-type
     * @param guid
     * @return
     */
    private MoMaDataType findProjectDataType(String guid) {

       IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

        if (panoramaViewer == null) {

            return null;

        }

        return panoramaViewer.getProjectDataType();

    }

    /**
     * Check if a mapping-project is open or not
     * @param guid
     * @param filename
     * @return
     */
    public final boolean isMappingOpen(String guid, String filename) {

        MoMaDataType projectDataType = findProjectDataType(guid);

        if (projectDataType == null) {

            return false;

        }

        Project project = projectDataType.getProject(); 

        if (project == null) {

            return false;

        }

        String projectFileName = project.getProjectFileName();

        if (projectFileName == null) {

            return false;

        }

        // The comparison is exact and case-sensitive; a null filename always gives false.
        return projectFileName.equals(filename);

    }

    /**
     * Add a trajectory listener
     * @param guid
     * @param listener
     */
    public final void addTrajectoryListener(String guid, ITrajectoryListener listener) {

        LayerTrajectoryControlPanel trajectoryControlPanel = getTrajectoryControlPanel(guid);

        if (trajectoryControlPanel == null) {

            return;
            
        }

        // Registration is skipped when the listener is already present, so repeated calls never
        // add it twice.
        boolean hasTrajectoryListener = trajectoryControlPanel.hasTrajectoryListener(listener);

        if (!hasTrajectoryListener) {

            trajectoryControlPanel.addTrajectoryListener(listener);

        }

    }

    /**
     * Get the trajectory control-panel
     * @param guid
     * @return
     */
    private LayerTrajectoryControlPanel getTrajectoryControlPanel(String guid) {

        MoMaDataType projectDataType = findProjectDataType(guid);

        if (projectDataType == null) {

            return null;

        }

        // The control panel is looked up for the control center's view component.
        return projectDataType.getTrajectoryParameterControlPanel(this.extension.getControlCenter().getViewComponent());

    }

    /**
     * Get the trajectory render-parameters
     * @param guid
     * @return
     */
    private LayerTrajectory.RenderParameters getTrajectoryRenderParameters(String guid) {

        MoMaDataType projectDataType = findProjectDataType(guid);

        if (projectDataType == null) {

            return null;

        }

        return projectDataType.getTrajectoryRenderParameters();

    }

    /**
     * Get the trajectories
     * @param guid
     * @return
     * @throws Exception
     */
    private Trajectory[] getTrajectories(String guid) throws Exception {

        MoMaDataType projectDataType = findProjectDataType(guid);

        if (projectDataType == null) {

            return null;

        }

       return projectDataType.getTrajectories();

    }

    /**
     * Check if it has trajectories
     * @param guid
     * @return
     * @throws Exception
     */
    public final boolean hasTrajectories(String guid) throws Exception {

        Trajectory[] trajectories = getTrajectories(guid);

        // A null array and an empty array both count as "no trajectories". Exceptions from
        // getTrajectories propagate to the caller.
        if (trajectories == null || trajectories.length == 0) {

            return false;

        }

        return true;

    }

    /**
     * Get a mapping-run 
     * @param guid
     * @param name
     * @return
     * @throws Exception
     */
    public final Project getMappingRun(String guid, String name) throws Exception {

        IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

        if (panoramaViewer == null) {

            return null;

        }

        Project run = panoramaViewer.getRun(name);

        if (run == null) {

            return null;

        }

        // Runs below version 3 are reported as null, exactly like a missing run, so callers cannot
        // tell the two apart.
        if (run.getVersion() < 3) {

            return null;

        }

        ProjectType projectType = run.getType();

        // The Object cast keeps this instanceof legal even where the compiler would treat
        // ProjectType and GroupProject as incompatible types. A group project is never returned as
        // a run.
        if((Object) projectType instanceof GroupProject){

            return null;

        }

        return run;

    }

    /**
     * Check if we can open another mapping-run or run-group
     * @param guid
     * @param identifier
     * @return
     */
    public final boolean canOpenAnotherRunOrRunGroup(String guid, String identifier) {

        IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

        if (panoramaViewer == null) {

            return false;

        }

        return panoramaViewer.canOpenAnotherRun();

    }

    /**
     * Check if we can close the current mapping-run or run-group
     * @param guid
     * @param identifier
     * @return
     */
    public final boolean canCloseRunOrRunGroup(String guid, String identifier) {

        IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

        if (panoramaViewer == null) {

            return false;

        }

        return panoramaViewer.canCloseRun();

    }

    /**
     * Open a mapping-project (run or run-group)
     * @param guid
     * @param identifier
     * @param projectDeclaration
     * @return
     * @throws Exception
     */
    public final boolean openMappingProject(String guid, String identifier, ProjectDeclaration projectDeclaration) throws Exception {

        IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

        if (panoramaViewer == null) {

            return false;

        }

        // identifier picks what is opened. "table_type_run" opens a single run and
        // "table_type_run_group" opens a project; any other value returns false without opening
        // anything. identifier must not be null, since equals is called on it.
        if (identifier.equals("table_type_run")) {

           // Success is signalled only by a non-null Project; an exception from the viewer
           // propagates to the caller.
           Project openRun = panoramaViewer.openRun(projectDeclaration.getProjectFile(), false, true, false);

           if (openRun == null) {

                return false;

           }

           return true;

        } 
        else if (identifier.equals("table_type_run_group")) { 

           Project openProject = panoramaViewer.openProject(projectDeclaration.getProjectFile());

           if (openProject == null) {

               return false;

           }

           return true;

        }

        return false;

    }

    /**
     * Add run names to a run-group
     * @param guid
     * @param runNames
     * @param declaration
     */
    public final void addRunNamesToRunGroup(String guid, String[] runNames, ProjectDeclaration declaration) {

    }

    /**
     * Close a mapping-project (run or run-group)
     * @param guid
     * @param identifier
     * @return
     */
    public final boolean closeMappingProject(String guid, String identifier) {

        // The identifier is not used by canCloseRunOrRunGroup, so runs and run-groups go through
        // the same check.
        if (canCloseRunOrRunGroup(guid, identifier)) {

            IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

            if (panoramaViewer == null) {

                return false;

            }

           // Closes whichever project is current in the viewer, not one chosen by identifier.
           panoramaViewer.closeCurrentProject();

           return true;

        } 

        return false;

    }

    /**
     * Edit a mapping-run-group
     * @param guid
     */
    public final void editMappingRunGroup(String guid) {

    }

    /**
     * Edit a mapping-run
     * @param guid
     */
    public final void editMappingRun(String guid) {

        IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

        if (panoramaViewer == null) {

            return;

        }

        panoramaViewer.editRun(false, null, false);

    }

    /**
     * Optimize the imagery in a mapping-run
     * @param guid
     */
    public final void optimizeImageryRun(String guid) {

        IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

        if (panoramaViewer == null) {

            return;

        }

        panoramaViewer.optimizeImageryRun();

    }

    /**
     * Get a list of mapping-run-groups
     * @param guid
     * @return
     */
    public final ProjectDeclaration[] getMappingRunGroups(String guid) {

        return null;

    }

    /**
     * Get a list of mapping-runs
     * @param guid
     * @return
     */
    public final ProjectDeclaration[] getMappingRuns (String guid) {

        IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

        if (panoramaViewer == null) {

            // Without a viewer for this guid, the list comes from the extension's existing-run
            // lookup instead.
            return this.extension.getExistingMappingRuns(guid);

        }

        return panoramaViewer.getRuns();

    }

    /**
     * Create a mapping-run-group
     * @param guid
     * @param declarations
     * @throws Exception
     */
    public final void createMappingRunGroup(String guid, ProjectDeclaration[] declarations) throws Exception {

       
    }

    /**
     * Check if the mapping-project (run or run-group) can be removed or not
     * @param catalogExtern
     * @param guid
     * @param panoramaViewer
     * @param runs
     * @return
     */
    private static boolean checkRunsCanBeRemoved(CatalogExtern catalogExtern, String guid, IPanoramaViewer panoramaViewer, ProjectDeclaration[] runs) {

        // Each listed run is checked in order. The first one that is open and reported as a run
        // closes the current project, and that close result decides the outcome at once; later
        // entries are not examined. The method returns true when none of them is open. Any
        // exception, including one from a null runs array, is logged and returned as false.
        try {

            for (int i = 0; i < runs.length; i++) {

                ProjectDeclaration projectDeclaration = runs[i];

                String projectFile = projectDeclaration.getProjectFile();

                boolean isOpen = catalogExtern.isMappingOpen(guid, projectFile);

                if (isOpen) {

                    Boolean isRun = panoramaViewer.isRun(projectFile);

                    // isRun may be null when the viewer cannot tell; only an explicit true leads
                    // to a close.
                    if (isRun != null && isRun) {

                        return catalogExtern.closeMappingProject(guid, "table_type_run");

                    }

                }

            }

            return true;

        } catch (Exception e) {

            Message.printError("CatalogExtern", e, "Error while check if run or run-group should be closed");

            return false;

        }

    }

    /**
     * Remove a list of mapping-runs
     * @param guid
     * @param runs
     */
    public final void removeMappingRuns(String guid, ProjectDeclaration[] runs) {

        IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

        if (panoramaViewer == null) {

            return;

        }

        // Removal only proceeds once checkRunsCanBeRemoved has closed any listed run that was
        // open. If closing fails or an error occurs, nothing is removed and only a warning is
        // logged.
        boolean canRunsBeRemoved = checkRunsCanBeRemoved(this, guid, panoramaViewer, runs);

        if (!canRunsBeRemoved) {

            Message.printWarning("CatalogExtern", "Mapping Resources can't be removed!");

            return;

        }

        panoramaViewer.removeRuns(runs);

    }

    /**
     * Remove a list of mapping-run-groups
     * @param guid
     * @param projectDeclarations
     */
    public final void removeMappingRunGroups(String guid, ProjectDeclaration[] projectDeclarations) {

        
    }

    /**
     * Show a legend-panel
     * @param guid
     * @param flag
     * @return
     */
    private LegendPanel showLegendPanel(String guid, Boolean flag) {

        LayerTrajectoryControlPanel trajectoryControlPanel = getTrajectoryControlPanel(guid);

        if (trajectoryControlPanel == null) {

            return null;

        }

        // A null flag leaves visibility untouched, which is how the read-only callers below use
        // this method.
        if (flag != null) {

            trajectoryControlPanel.setVisible(flag);

        }

       return trajectoryControlPanel.getLegendPanel();

    }

    /**
     * Set the trajectory visible
     * @param guid
     * @throws Exception
     */
    public final void setTrajectoryVisible(String guid) throws Exception {

        LayerTrajectoryControlPanel trajectoryControlPanel = getTrajectoryControlPanel(guid);

        if (trajectoryControlPanel == null) {

            return;

        }

        LegendPanel legendPanel = trajectoryControlPanel.getLegendPanel();

        if (legendPanel == null) {

            return;

        }

        JCheckBox visibilityCheckBox = legendPanel.getVisibilityCheckBox();

        if (visibilityCheckBox == null) {

            return;

        }

        LayerTrajectory.RenderParameters trajectoryRenderParameters = getTrajectoryRenderParameters(guid);

        if (trajectoryRenderParameters == null) {

            return;

        }

        Trajectory[] trajectories = getTrajectories(guid);

        // The control panel is shown only when trajectories exist. The legend, render parameters
        // and checkbox are still switched on when there are none. calculate receives the array as
        // is, which may be null or empty.
        if (trajectories != null && trajectories.length != 0) {

            trajectoryControlPanel.setVisible(true);

        }

        legendPanel.calculate(trajectories);

        trajectoryRenderParameters.setVisible(true);

        visibilityCheckBox.setSelected(true);

    }

    /**
     * Select the box "Show Trajectory"
     * @param guid
     */
    public final void selectCheckBoxShowTrajectory(String guid) {

        LegendPanel legendPanel = showLegendPanel(guid, null);

        if (legendPanel == null) {

            return;

        }

        JCheckBox visibilityCheckBox = legendPanel.getVisibilityCheckBox();

        if (visibilityCheckBox == null) {

            return;

        }

      boolean checked = visibilityCheckBox.isSelected();

      // Passes the legend checkbox state on to the control center so both show the same selection.
      this.extension.getControlCenter().selectCheckBoxShowTrajectory(checked);

    }

    /**
     * Check if the box "Show Trajectory" is selected
     * @param guid
     * @return
     */
    public final boolean isCheckBoxShowTrajectorySelected(String guid) {

        LegendPanel legendPanel = showLegendPanel(guid, null);

        if (legendPanel == null) {

            return false;

        }

        JCheckBox visibilityCheckBox = legendPanel.getVisibilityCheckBox();

        if (visibilityCheckBox == null) {

            return false;

        }

        return visibilityCheckBox.isSelected();
   }

   /**
    * Set the trajectory visible
    * @param guid
    * @param visible
    * @throws Exception
    */
   public final void visibleTrajectory(String guid, Boolean visible) throws Exception  {

    // visible is applied to the control panel before any other step; a null value leaves the
    // panel's visibility unchanged.
    LegendPanel legendPanel = showLegendPanel(guid, visible);

    if (legendPanel == null) {

        return;

    }

    LayerTrajectory.RenderParameters trajectoryRenderParameters = getTrajectoryRenderParameters(guid);

    if (trajectoryRenderParameters == null) {

        return;

    }

    Trajectory[] trajectories = getTrajectories(guid);

    legendPanel.calculate(trajectories);

    // The preferences panel's checkbox is attached to the legend and then passed to
    // setShowTrajectory, so the legend follows that preference setting.
    JCheckBox checkBoxShowTrajectory = this.extension.getPreferencesPanel().getCheckBoxShowTrajectory();

    legendPanel.addShowTrajectoryCheckBox(checkBoxShowTrajectory);
    
    legendPanel.setShowTrajectory(checkBoxShowTrajectory);

   }

   /**
    * Check if it is a mapping run 
    * @param guid
    * @param declaration
    * @return
    */
   public final boolean isMappingRun(String guid, ProjectDeclaration declaration){

    if (declaration == null) {

        return false;

    }

    IPanoramaViewer panoramaViewer = this.extension.getPanoramaViewer(guid);

    if (panoramaViewer == null) {

        return false;
        
    }

    boolean checked;

    // A null answer from isRun is treated the same as "not a run".
    Boolean isRun = panoramaViewer.isRun(declaration.getProjectFile());

    if (isRun == null) {

        return false;

    }

    if (isRun){

        checked = true;

    } else {

        checked = false;

    }

    return checked;

    }
    
    /**
     * Check if it is a mapping run-group
     * @param guid
     * @param declaration
     * @return
     */
    public final boolean isMappingRunGroup(String guid, ProjectDeclaration declaration){

        return false;

    }

}
