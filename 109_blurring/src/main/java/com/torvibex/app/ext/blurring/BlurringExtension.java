/*
 * Adds the blur and erase tool to the application: createExtension registers a sidebar panel built
 * around the ControlCenter component, and openExtension binds to the default panorama viewer as
 * project and viewer listener and subscribes to mapping preferences. When the bound viewer's
 * project changes or the default mapping extension changes, setConfiguration scans the project's
 * image folders for blur and erase configuration files, passes the two flags to BlurringManager
 * and rebuilds the blur description data set. Writes of blur descriptions to the metadata happen
 * only while a viewer is bound and, in most paths, only while this extension's sidebar panel is
 * the visible one. createExtension must run before openExtension, and closeExtension undoes the
 * registrations made by both.
 */
package com.torvibex.app.ext.blurring;

import com.torvibex.app.ext.blurring.control.BlurDescriptionDataSet;
import com.torvibex.app.ext.blurring.control.ControlCenter;
import com.torvibex.app.ext.blurring.manager.BlurringManager;
import com.torvibex.app.ext.blurring.objects.BlurViewer;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.mapping.client.MappingPreferencesListener;
import com.torvibex.app.ext.mapping.client.MappingPreferencesManager;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.ext.panorama.util.ImageDirManager;
import com.torvibex.app.ext.panorama.util.blurring.AnnotateImageObject;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This extension creates the Blurring and Erasing tool.
 *
 */
public final class BlurringExtension extends AbstractExtension implements MappingPreferencesListener,
        IProjectListener, IViewerListener, SideBarAreaListener {
    public static final String FOLDER_ORIGINAL_BLURRED = "original_blurred";
    public static final String FOLDER_PROCESSED_BLURRED = "processed_blurred";

    /**
     * The application that contains this extension
     */
    private Application application;

    /**
     * The extension name
     */
    private String extensionName = null;
    /**
     * The extension folder
     */
    private String extensionFolder = null;

    /**
     * The extension type
     */
    private String extensionType = null;

    /**
     * The mapping viewer
     */
    private IPanoramaViewer panoramaViewer = null;

    /**
     * The menu-gui-action
     */
    private ToolAction menuAction;

    /**
     * The control center
     */
    private ControlCenter controlCenter;

    /**
     * The blurring manager
     */
    private BlurringManager blurringManager;

    /**
     * The blur description management in the metadata
     */
    private BlurDescriptionDataSet blurDescriptionDataSet;

    /**
     * This panel will be used in the sidebar
     */
    private PluginPanel sidebarPanel;

    /**
     * Default constructor
     */
    public BlurringExtension() {
        // The action is built in the constructor so that it already exists when createExtension
        // copies it into the sidebar panel via copyFromAction.
        menuAction = ToolActionFactory.create("", "blurring.menu",
                "Blur & Erase", null, null);
    }

    /**
     * Does nothing, so no blurring state is written to or read from the workspace through these
     * two hooks.
     */
    @Override
    public void saveToWorkspace(String extensionName, DataKey extensionKey) {
    }

    @Override
    public void loadFromWorkspace(String extensionName, DataKey extensionKey) {
    }

    /**
     * Null until createExtension has stored the name; the same holds for getExtensionType.
     */
    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionType;
    }

    /**
     * Get the specified component.
     *
     * @param pointer The locator.
     */
    @Override
    public Object getComponent(String pointer) {
        // Nothing to do.
        return null;
    }

    @Override
    public void activateWizard(String pointer) {
        // Nothing to do.
    }

    /**
     * Returns null for every pointer and argument list; no actions are dispatched through this
     * entry point.
     */
    @Override
    public Object doAction(String pointer, Object... arguments) throws Exception {
        return null;
    }

    @Override
    public void createExtension(Application application, I_Service service, String extensionName,
            String extensionFolder, String extensionType, int appId, DataKey extensionKey, Properties projectProperties) throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.extensionFolder = extensionFolder;
        this.extensionType = extensionType;
        // The control center must exist before the sidebar panel is built, because the panel wraps
        // controlCenter.getComponent().
        controlCenter = new ControlCenter(this);

        // The listener callbacks and setConfiguration use blurringManager without a null check, so
        // they rely on this assignment having run.
        blurringManager = new BlurringManager(BlurringExtension.this);

        // Finish up
        sidebarPanel =
                new PluginPanel(BlurringExtension.this, controlCenter.getComponent())
                        .copyFromAction(menuAction).setShortLabel(Settings.getLanguage(
                        "blurring.sidebar.title", "Blur & Erase"));

        // Registering as a sidebar listener is what makes changedVisiblePanel fire when the user
        // switches sidebar panels.
        this.application.getWorkspace().getSidebarArea().addPanel(sidebarPanel);
        this.application.getWorkspace().getSidebarArea().addListener(this);
    }

    @Override
    public void openExtension() throws Exception {
        // Search the active viewer to use
        IPanoramaViewer viewer = getPanoramaViewer();
        // getPanoramaViewer caches the default viewer in panoramaViewer; when none is found, no
        // listeners are attached and the later write methods return early until a viewer is bound.
        if (viewer != null) {
            Message.print("BlurringExtension", "Panorama viewer found : " + viewer.getMappingDescription());
            viewer.addProjectListener(this);
            viewer.addViewerListener(this);
        }

        // The data set is created here rather than in createExtension; setConfiguration and the
        // write methods touch it only after checking that a viewer is bound.
        blurDescriptionDataSet = new BlurDescriptionDataSet(BlurringExtension.this);
        MappingPreferencesManager.addMappingPreferencesListener(this);
        MappingExtension mappingExtension;
        // Tells the mapping extension that blurring is available, but only when that extension is
        // loaded.
        if((mappingExtension = application.findExtension(MappingExtension.class)) != null) {
            mappingExtension.setSettingBlurringAvailable();
        }
    }

    @Override
    public void closeExtension() throws Exception {
        // Undoes the registrations from createExtension and openExtension; removeAll then removes
        // from the sidebar whatever is still registered under this extension.
        application.getWorkspace().getSidebarArea().removeListener(this);
        application.getWorkspace().getSidebarArea().removePanel(sidebarPanel);
        MappingPreferencesManager.removeMappingPreferencesListener(this);
        if (panoramaViewer != null) {
            panoramaViewer.removeProjectListener(this);
            panoramaViewer.removeViewerListener(this);
        }
        application.getWorkspace().getSidebarArea().removeAll(BlurringExtension.this);
    }

    /**
     * If it is a "Marker"-DataSet
     */
    public boolean isMarker() {
        // A data set counts as a marker one when a file named marker.txt exists directly inside
        // the extension folder.
        File file = new File(extensionFolder + "/marker.txt");
        return file.exists();
    }

    /**
     * Get the application that contains this extension.
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Get the desktop that contains this extension.
     */
    public UIFDesktop getDesktop() {
        return application.getDesktop();
    }

    /**
     * Get the workspace that contains this extension.
     */
    public Workspace getWorkspace() {
        return application.getWorkspace();
    }


    /**
     * Get the control center
     */
    public ControlCenter getControlCenter() {
        return controlCenter;
    }


    /**
     * Get the blurring manager
     */
    public BlurringManager getBlurringManager() {
        return blurringManager;
    }


    /**
     * Set configurations
     */
    public void setConfiguration() {
        // Both flags start false and are switched on by any match, so a single configuration
        // anywhere in the scanned folders is enough to enable a mode.
        boolean blur = false;
        boolean erase = false;
        File configurationBlur;
        File configurationErase;

        File[] imageSubDirs;
        // The scan is null when no viewer or project is available, or when listing failed; both
        // flags then stay false.
        if ((imageSubDirs = getImageSubDirectories()) != null) {
            for (int i = 0; i < imageSubDirs.length; i++) {
                // Each image subdirectory is first passed through checkLinkDirectory, and both
                // levels of the scan use the returned folder.
                File rootfolder = MappingUtil.checkLinkDirectory(imageSubDirs[i], false);
                // 1. level
                if ((configurationBlur = hasConfigurationBlur(rootfolder)) != null) {
                    blur = true;
                }
                if ((configurationErase = hasConfigurationErase(rootfolder)) != null) {
                    erase = true;
                }
                // 2. level
                File[] follow_ups = ImageDirManager.getSubFoldersInImageSubdirectory(rootfolder);
                // The second level covers the direct subfolders of each image folder. Example:
                // with three image folders where only one subfolder of the second holds a blur
                // configuration, blur ends true and erase stays false.
                for (int j = 0; j < follow_ups.length; j++) {
                    File subfolder = follow_ups[j];
                    if ((configurationBlur = hasConfigurationBlur(subfolder)) != null) {
                        blur = true;
                    }
                    if ((configurationErase = hasConfigurationErase(subfolder)) != null) {
                        erase = true;
                    }
                }
            }
        }

        // Sets the blur/erase configuration
        blurringManager.setBlurConfiguration(blur);
        // Both flags are replaced on every call, so a project without configurations clears what
        // the previous project had set.
        blurringManager.setEraseConfiguration(erase);


        // Manage the blur description DataSet
        if (panoramaViewer != null) {
            // The data set is closed and recreated so the list reflects the current project; it is
            // shown again only while this extension's panel is visible.
            blurDescriptionDataSet.closeDataSetInDataSetList();
            blurDescriptionDataSet.createDataSetIfNotExists();
            if (isVisiblePanel()) {
                blurDescriptionDataSet.openDataSetInDataSetList();
            }
        }
    }

    /**
     * Write the blur description in the metadata
     */
    public void writeBlurDescriptions(ArrayList<BlurViewer> blurViewers) {
        // Unlike the other write methods, this one creates and opens the data set first, so it can
        // be the first write for a project.
        if (panoramaViewer == null) {
            return;
        }
        if (!isVisiblePanel()) {
            return;
        }
        blurDescriptionDataSet.createDataSetIfNotExists();
        blurDescriptionDataSet.openDataSetInDataSetList();
        // The list is refreshed only when the data set reports that the write changed something.
        if (blurDescriptionDataSet.writeBlurDescription(blurViewers)) {
            blurDescriptionDataSet.refreshDataSetInDataSetList();
        }
    }

    /**
     * Write the blur description in the metadata
     */
    public void writeBlurDescriptionsWithPhotoWrappers(ArrayList<ObjectWrapper> photoWrappers) {
        if (panoramaViewer == null) {
            return;
        }
        if (!isVisiblePanel()) {
            return;
        }
        // Neither creates nor opens the data set, so it depends on an earlier setConfiguration or
        // writeBlurDescriptions call having set it up.
        if (blurDescriptionDataSet.writeBlurDescriptionsWithPhotoWrappers(photoWrappers)) {
            blurDescriptionDataSet.refreshDataSetInDataSetList();
        }
    }

    /**
     * Write the blur description in the metadata
     */
    public void writeBlurDescriptionWithBlurAnnotationObjects(ArrayList<AnnotateImageObject> blurAnnotationObjects,
                                                              ProgressMonitor pm) {
        if (panoramaViewer == null) {
            return;
        }
        if (!isVisiblePanel()) {
            return;
        }

        if (blurDescriptionDataSet.writeBlurDescriptionWithBlurAnnotationObjects(blurAnnotationObjects, pm)) {
            blurDescriptionDataSet.refreshDataSetInDataSetList();
        }
    }

    /**
     * Delete Object in the blur description
     */
    public void deleteObjectsInBlurDescriptionDataSet(ArrayList<ObjectWrapper> selectedObjectWrappers,
                                                      ProgressMonitor progressMonitor) {
        // Skipped entirely while the sidebar panel is hidden, so selections deleted then are left
        // untouched in the metadata.
        if (panoramaViewer == null) {
            return;
        }
        if (!isVisiblePanel()) {
            return;
        }
        if (blurDescriptionDataSet.deleteObjectsInBlurDescriptionDataSet(selectedObjectWrappers, progressMonitor)) {
            blurDescriptionDataSet.refreshDataSetInDataSetList();
        }
    }

    /**
     * Update the blur description
     */
    public void refreshBlurDescriptionWithBlurAnnotationObjects(ArrayList<AnnotateImageObject> blurAnnotationObjects,
                                                                ProgressMonitor progressMonitor) {
        // Unlike the other write methods, this one is not gated on panel visibility; only a bound
        // viewer is required.
        if (panoramaViewer == null) {
            return;
        }

        // deletes the previous one
        blurDescriptionDataSet.deleteObjectsInBlurDescriptionDataSet(null, progressMonitor);

        // adds the blur annotation objects as new objects
        blurDescriptionDataSet.writeBlurDescriptionWithBlurAnnotationObjects(blurAnnotationObjects, progressMonitor);

        // Refreshed unconditionally, because the results of the delete and the write are not
        // checked.
        blurDescriptionDataSet.refreshDataSetInDataSetList();
    }


    /**
     * Get the active panorama viewer
     */
    public IPanoramaViewer getPanoramaViewer() {
        // Lazy lookup: a found viewer stays cached until mappingPreferenceChanged resets the
        // field, while a failed lookup is retried on the next call.
        if (panoramaViewer == null) {
            panoramaViewer = PanoramaExtensionUtils.getDefaultPanoramaViewer(application);
        }
        return panoramaViewer;
    }


    /**
     * Get the project data type of the active viewer. If there is no active
     * viewer this method returns null.
     */
    private MoMaDataType getViewerProjectDataType() {
        // Reads the cached field without triggering a lookup, so the result is null until
        // getPanoramaViewer has bound a viewer.
        if (panoramaViewer == null) {
            return null;
        }
        MoMaDataType viewerDataType = panoramaViewer.getProjectDataType();
        if (viewerDataType == null) {
            return null;
        }
        return viewerDataType;
    }

    /**
     * Get the project that is open in the panorama viewer
     */
    public Project getOpenedProject() {
        // Unlike getProject, this returns the viewer's project whether or not any blur or erase
        // configuration was found.
        MoMaDataType viewerDataType = getViewerProjectDataType();
        if (viewerDataType == null) {
            return null;
        }
        Project project = viewerDataType.getProject();
        return project;
    }

    /**
     * Get the project that is open in the mapping-viewer, if there is
     * a blur or erase configuration.
     */
    public Project getProject() {
        MoMaDataType viewerDataType = getViewerProjectDataType();
        if (viewerDataType == null) {
            return null;
        }
        // The flags come from the last setConfiguration run; with neither set, callers get no
        // project even though one is open.
        if (!blurringManager.hasBlurConfiguration() && !blurringManager.hasEraseConfiguration()) {
            return null;
        }
        Project project = viewerDataType.getProject();
        if (project == null) {
            return null;
        }
        return project;
    }

    /**
     * Get the name of the project that is open in the
     * mapping-viewer
     */
    public String getMappingProjectName() {
        // The name is null whenever no project qualifies under getProject or the project has no
        // declaration.
        Project project = getProject();
        if (project == null) {
            return null;
        }
        ProjectDeclaration declaration = project.getDeclaration();
        if (declaration == null) {
            return null;
        }
        return declaration.getName();
    }

    /**
     * Get all the sub-directories of the project that contain the
     * images
     */
    private File[] getImageSubDirectories() {
        // Any exception from the lookup is logged and turned into null, which setConfiguration
        // treats the same as having no image folders.
        try {
            MoMaDataType dt = getViewerProjectDataType();
            if (dt == null) {
                return null;
            }
            return ImageDirManager.getImageSubDirectoriesFast(dt.getProject());
        } catch (Exception e) {
            Message.printError("BlurringExtension", e, "Error while get sub-directories of the images");
        }
        return null;
    }

    /**
     * Get the meta-data-directory of the project
     */
    public File getMetaDataDirectory() {
        // A metadata directory that does not exist yet is reported as null rather than returned,
        // and errors during the lookup are logged and also yield null.
        try {
            File metada = null;
            MoMaDataType dt = getViewerProjectDataType();
            if (dt == null) {
                return null;
            }
            Project project = dt.getProject();
            File projectDir = project.getProjectDirectory();
            metada = MappingUtil.getMetaDataDirectory(projectDir);
            if (!metada.exists()) {
                return null;
            }
            return metada;
        } catch (Exception e) {
            Message.printError("BlurringExtension", e, "Error while get metadata directory");
        }
        return null;
    }

    /**
     * Get the crs string of the mapping-datatype
     */
    public String getMappingCRS() {
        try {
            MoMaDataType mappingDataType = getViewerProjectDataType();
            if (mappingDataType == null) {
                return null;
            }
            // Exceptions are logged and yield null, just like a missing data type, so callers
            // cannot tell the two cases apart.
            return mappingDataType.getCRS();
        } catch (Exception e) {
            Message.printError("BlurringExtension", e, "Error while get mapping-CRS");
        }
        return null;
    }


    /**
     * Determine whether there is a loadable blur configuration
     */
    public File hasConfigurationBlur(File rootfolder) {
        // Looks up the configuration using both the extension folder and the given folder; a
        // non-null File means a loadable blur configuration was found.
        return BlurManager.hasConfigurationBlur(extensionFolder, rootfolder);
    }


    /**
     * Determine whether there is a loadable erase configuration
     */
    public File hasConfigurationErase(File rootfolder) {
        // Same contract as hasConfigurationBlur, but for erase configurations.
        return EraseManager.hasConfigurationErase(extensionFolder, rootfolder);
    }


    /**
     * Verify if the sidebar-panel sidebarPanel is visible
     */
    public boolean isVisiblePanel() {
        // Both conditions are required: the workspace element "torvibex_extension" must be
        // visible, and the sidebar's visible panel must be this exact panel instance.
        if (!application.getWorkspace().isElementVisible("torvibex_extension")) {
            return false;
        }
        PluginPanel visiblePanel = application.getWorkspace().getSidebarArea().getVisiblePanel();
        if (visiblePanel == null) {
            return false;
        } else if (sidebarPanel == visiblePanel) {
            return true;
        }
        return false;
    }


    /**
     * This method is called when the active project are changed
     */
    @Override
    public void changedProject(IPanoramaViewer viewer) {
        // Events from any viewer other than the bound one are ignored.
        if (panoramaViewer != viewer) {
            return;
        }

        // Mapping-Project changing response
        controlCenter.checkDeselectApplyBlurringInViewers();
        setConfiguration();
        controlCenter.setPanels();
    }

    /**
     * This method is called when the visible viewers are changed
     */
    @Override
    public void changedViewers(IPanoramaViewer viewer) {
        if (panoramaViewer != viewer) {
            return;
        }
        // Passes false here, whereas mappingPreferenceChanged passes true after rebinding to a new
        // viewer.
        blurringManager.changedViewers(panoramaViewer, false);
    }


    /**
     * This method is called when the panorama viewer changes its mode
     */
    @Override
    public void changedViewerMode(IPanoramaViewer viewer, IPhotoViewer photo) {
        if (panoramaViewer != viewer) {
            return;
        }
        // Any mode change of the bound viewer switches the blur function off, whichever photo
        // viewer is passed.
        blurringManager.deactivatedBlurFunction();
    }


    /**
     * This method is called when the visible panel of the sidebar are changed
     */
    public void changedVisiblePanel(SideBarArea sidebar, PluginPanel panel, boolean isOpen) {
        // Another panel being shown deactivates blurring, while this panel being shown saves all
        // blur viewers; either step runs only when at least one blur viewer exists.
        if (sidebarPanel != panel) {
            if (blurringManager.sizeBlurViewers() > 0) {
                blurringManager.deactivatedBlurFunction();
            }
        } else {
            if (blurringManager.sizeBlurViewers() > 0) {
                blurringManager.savingAllBlurViewers();
            }
        }
        // Runs on every panel change, whichever panel was involved.
        blurringManager.writeBlurDescriptions();
    }

    /**
     * This method is called when the mapping-preferences has been changed.
     */
    @Override
    public void mappingPreferenceChanged(String property) {
        // Only a change of the "DefaultExtension" preference triggers rebinding; all other
        // properties are ignored.
        if (!property.equals("DefaultExtension")) {
            return;
        }
        Message.print("BlurringExtension", "Change primary mapping extension");
        // While exporting or processing is under way, the change is refused and the old viewer
        // stays bound.
        if (controlCenter.busyDeliver()) {
            Message.printWarning("BlurringExtension", "Busy with exporting or processing images!");
            return;
        }
        controlCenter.checkDeselectApplyBlurringInViewers();
        blurringManager.deactivatedBlurFunction();
        // The extension detaches from the old viewer and closes its data set before clearing the
        // cache; otherwise getPanoramaViewer would return the old viewer instead of looking up the
        // new one.
        if (panoramaViewer != null) {
            panoramaViewer.removeProjectListener(this);
            panoramaViewer.removeViewerListener(this);
            blurDescriptionDataSet.closeDataSetInDataSetList();
        }
        panoramaViewer = null;
        // Searches and refreshes the active viewer to use
        IPanoramaViewer viewer = getPanoramaViewer();
        if (viewer != null) {
            Message.print("BlurringExtension", "New panorama viewer found : " + viewer.getMappingDescription());
            viewer.addProjectListener(this);
            viewer.addViewerListener(this);
        }
        // Called even when no new viewer was found, in which case null is passed and the second
        // argument is true.
        blurringManager.changedViewers(viewer, true);
        // The configuration is recomputed against the new viewer's project before the panels are
        // set.
        setConfiguration();
        controlCenter.setPanels();
    }
}
