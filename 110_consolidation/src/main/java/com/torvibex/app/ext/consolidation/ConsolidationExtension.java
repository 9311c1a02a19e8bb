/*
 * Adds a consolidation panel to the application's sidebar and keeps it in step with the default
 * panorama viewer. createExtension builds the ControlCenter, wraps its component in a PluginPanel
 * and registers for sidebar events; openExtension later attaches to the default viewer and to
 * mapping preferences, so createExtension must run first. The panel is refreshed through
 * controlCenter.setPanel when it becomes visible, when the tracked viewer changes project, or when
 * the default mapping extension changes. The remaining methods locate, check or open the viewer's
 * current project and reach the trajectory extension for adjustments.
 */
package com.torvibex.app.ext.consolidation;

import com.torvibex.app.ext.consolidation.control.ControlCenter;
import com.torvibex.app.ext.consolidation.publics.IConsolidationExtension;
import com.torvibex.app.ext.mapping.client.MappingPreferencesListener;
import com.torvibex.app.ext.mapping.client.MappingPreferencesManager;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.publics.ITrajectoryExtension;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.Properties;

/**
 * Consolidation plugin
 *
 */

public final class ConsolidationExtension extends AbstractExtension
        implements  IConsolidationExtension, MappingPreferencesListener,IProjectListener ,SideBarAreaListener{

    /**
     * Constant related to the extension
     */
    public static final String EXTENSION_NAME = "consolidation";

    /**
     * Built in the constructor because createExtension copies its settings into the plugin panel.
     */
    private ToolAction toolAction;

    private Application application;
    private String extensionId;
    private String extensionDirectory;
    private String extensionType;
    private LicenseRequest licenseRequest;

    private ControlCenter controlCenter;
    /**
     * Cached default viewer, filled lazily by getPanoramaViewer and cleared when the default
     * mapping extension changes; null while no viewer is found.
     */
    private IPanoramaViewer panoramaViewer;
    private PluginPanel pluginPanel;
    private SideBarArea sideBarArea;

    public ConsolidationExtension() {
        toolAction = ToolActionFactory.create("", "consolidation.menu", "Consolidation", null, null);
    }

    @Override
    public final String getExtensionName() {
        return EXTENSION_NAME;
    }


    @Override
    public final String getExtensionType() {
        // Null until createExtension has stored the type.
        return extensionType;
    }

    @Override
    public final void saveToWorkspace(String path, DataKey workspace) {
    }

    @Override
    public final void loadFromWorkspace(String path, DataKey workspace) {
    }

    @Override
    public final void createExtension(Application application, I_Service queryGate,
                                      String extensionId, String extensionDirectory, String extensionType,
                                      int order, DataKey conf, Properties specificProperties) throws Exception {
        // The application must be stored before the sidebar lookup below, and every getter here
        // reads these fields.
        this.application = application;
        this.extensionId = extensionId;
        this.extensionDirectory = extensionDirectory;
        this.extensionType = extensionType;
        licenseRequest = new LicenseRequest("264", "Orbit Consolidation", null);
        controlCenter = new ControlCenter(this);
        // The panel shows the ControlCenter's component, takes its settings from toolAction and
        // uses the ControlCenter constant as its short label.
        pluginPanel = new PluginPanel(this, controlCenter.getComponent()).copyFromAction(toolAction).setShortLabel(ControlCenter.CONSOLIDATION_NAME);
        sideBarArea =   this.application.getWorkspace().getSidebarArea();
        sideBarArea.addPanel(pluginPanel);

        // Sidebar events reach changedVisiblePanel, which refreshes the control center when this
        // panel comes to the front.
        sideBarArea.addListener(this);

    }

    @Override
    public final void openExtension() throws Exception {
        // Only the cached default viewer gets this listener, so changedProject is called only for
        // its project changes.
        IPanoramaViewer pview = getPanoramaViewer();
        if( pview!=null){
            Message.print("ConsolidationExtension", "Panorama viewer found : "+pview.getMappingDescription());
            ((IPanoramaViewer) pview).addProjectListener(this);
        }

        IPanoramaExtension[] pexts =PanoramaExtensionUtils.getPanoramaExtensions(application);
        // Every panorama extension's viewer is asked to create its managed images, not only the
        // default one.
        for( int i=0;i<pexts.length;i++){
            IPanoramaViewer p = pexts[i].getPanoramaViewer();
            p.createManageImagesAtConsolidation();
        }
        // After this, mappingPreferenceChanged can replace the tracked viewer.
        MappingPreferencesManager.addMappingPreferencesListener(this);

    }

    @Override
    public final void closeExtension() throws Exception {

        // Removes the sidebar listener and every panel this extension added to the sidebar.
        sideBarArea.removeListener(this);
        sideBarArea.removePanel(pluginPanel);
        sideBarArea.removeAll(this);
        MappingPreferencesManager.removeMappingPreferencesListener(this);
        // The listener is removed only from the viewer cached at this moment.
        if( panoramaViewer!=null) {
            panoramaViewer.removeProjectListener(this);
        }
    }

    @Override
    public final Object doAction(String action,Object... arguments) throws Exception {
        // Every action returns null, whatever the arguments.
        return null;
    }

    @Override
    public final Object getComponent(String component) {
        return null;
    }

    @Override
    public final void activateWizard(String wizardType) {
    }



    @Override
    public final File getExtensionDirectory() {
        // A new File is built on each call, and whether the directory exists is not checked.
        return new File(extensionDirectory);
    }

    @Override
    public final Application getApplication() {
        return application;
    }

    @Override
    public final UIFDesktop getDesktop() {
        return application.getDesktop();
    }

    @Override
    public final Workspace getWorkspace() {
        return application.getWorkspace();
    }

    @Override
    public final TaskManager getTaskManager() {
        return getDesktop().getTaskManager();
    }

    @Override
    public final IPanoramaViewer getPanoramaViewer() {
        // When no default viewer is found the field stays null, so the next call looks it up
        // again.
        if( this.panoramaViewer==null) this.panoramaViewer = PanoramaExtensionUtils.getDefaultPanoramaViewer(application);
        return panoramaViewer;
    }


    @Override
    public final Project getMoMaRun() {
        // A project is returned only if a viewer exists, it has a project, the project is version
        // 3 and its type is a LocalProject; in every other case the result is null.
        IPanoramaViewer v = getPanoramaViewer();
        if( v ==null) return null;
        Project project = v.getProject();
        if( project==null) return null;
        if( !project.isVersion3()) return null;
        ProjectType type = project.getType();
        if( type instanceof LocalProject) {
            return project;
        }
        return null;
    }

    @Override
    public final String checkMoMaRun() {
        // Returns null when the project is usable, otherwise a message. The type is checked before
        // the version, so a non-local project of the wrong version reports "No single ... Mapping
        // Resource" and not the version.
        IPanoramaViewer v = getPanoramaViewer();
        if( v ==null) return "No Mapping extension";
        Project project = v.getProject();
        if( project==null) return " No "+v.getMappingDescription()+" Mapping Resource selected";
        ProjectType type = project.getType();
        if( type instanceof LocalProject) {
            if( !project.isVersion3()) return "Wrong version --> "+project.getVersion();
            return null;
        }
        return "No single "+v.getMappingDescription()+" Mapping Resource";
    }

    @Override
    public final Project getMoMaRun(String projectKey) throws Exception {
        IPanoramaViewer v = getPanoramaViewer();
        if( v ==null) return null;
        // Null when there is no viewer; otherwise the viewer resolves the key.
        return v.getRun(projectKey);
    }
    @Override
    public final Project openMoMaRun(ProjectDeclaration pd) throws Exception {
        IPanoramaViewer v = getPanoramaViewer();
        if( v ==null) return null;
        // The declaration's project file is opened through the viewer with fixed flags.
        return v.openRun(pd.getProjectFile(), true,true,false);
    }
    @Override
    public final ITrajectoryExtension getTrajectoryExtension(){
        // Null when the application has no trajectory extension.
        ITrajectoryExtension trext = (ITrajectoryExtension) application.findExtension(ITrajectoryExtension.class);
        return trext;
    }

    @Override
    public final TAdjustments getAdjustments(ProjectDeclaration pd){
        ITrajectoryExtension trext = getTrajectoryExtension();
        if (trext == null)return null;
        // Adjustments are null when the trajectory extension is missing.
        return trext.getAdjustments(pd);
    }
    @Override
    public final boolean isPluginPanelVisible(){
        // True only when the sidebar's visible panel is this extension's own panel; a null visible
        // panel gives false.
        PluginPanel firstPanel = sideBarArea.getVisiblePanel();

        if (firstPanel == null) return false;
        if (firstPanel == pluginPanel) return true;

        return false;

    }

    @Override
    public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel firstPanel, boolean adjusting){
        // Events sent while the sidebar is still adjusting are ignored, and only the final one can
        // refresh.
        if( adjusting) return;
        if( pluginPanel == firstPanel){
            controlCenter.setPanel();
        }
    }

    @Override
    public final void sidebarToFront(ProjectDeclaration pd){
        // A null declaration returns without opening or showing anything.
        if( pd==null) return;
        try {
            String projectFile = pd.getProjectFile();
            //check if the right project is openned
            Project run = getMoMaRun();
            if( run==null){
                run = openMoMaRun(pd);
            } else {
                ProjectDeclaration pap = run.getDeclaration();
                String pf = pap.getProjectFile();
                // The current run counts as the requested one only when the project file strings
                // are equal; for example, with run file "a" and requested file "b", "b" is opened.
                if( !pf.equals(projectFile)){
                    run = openMoMaRun(pd);
                }
            }
            // If opening gave no project, the panel is not brought forward.
            if( run==null) return;

            //show the consolidation panel
            PluginPanel viewer = sideBarArea.getVisiblePanel();
            // showPanel is called only when another panel, or none, is visible.
            if( viewer !=pluginPanel){
                sideBarArea.showPanel(pluginPanel);
            }

        } catch (Exception e){
            // Errors from opening or showing are logged and not passed on to the caller.
            Message.printError("ConsolidationExtension",e, "Error while sidebar to the front");
        }
    }
    @Override
    public final void changedProject(IPanoramaViewer pviewer){

        // The comparison is by reference, so changes from any viewer other than the cached one are
        // ignored.
        if( panoramaViewer ==pviewer) {
            controlCenter.setPanel();
        }
    }

    @Override
    public final void mappingPreferenceChanged(String pref) {
        // Only the "DefaultExtension" preference is handled; other preference names change
        // nothing.
        if(pref.equals("DefaultExtension")) {
            Message.print("ConsolidationExtension", "Change primary mapping extension");


            if( panoramaViewer!=null) {
                // The listener is removed from the old viewer first, so that viewer no longer
                // calls changedProject after the cache is cleared.
                panoramaViewer.removeProjectListener(this);
            }
            // Clearing the cache makes getPanoramaViewer look up the new default viewer.
            panoramaViewer =null;

            IPanoramaViewer pview = getPanoramaViewer();
            if( pview!=null){
                Message.print("ConsolidationExtension", "New panorama viewer found : "+pview.getMappingDescription());
                ((IPanoramaViewer) pview).addProjectListener(this);
            }
            // The control center is refreshed even when no new viewer was found.
            controlCenter.setPanel();
        }
    }

}
