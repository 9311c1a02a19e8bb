/*
 * Plugs the mask creator into the host application. `createExtension` stores the application and
 * the extension's identification. `openExtension` then builds the `MaskManager` and the control
 * panel and adds that panel to the workspace sidebar; the preferences panel is added only when the
 * debug setting is true. The project and image queries fetch the current panorama extensions on
 * every call and pass them to static `MaskManager` helpers. The mask-location methods use the
 * manager instance, so they need `openExtension` to have run first. Workspace save/load, wizard,
 * component lookup and actions do nothing here.
 */
package com.torvibex.app.ext.maskcreator;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.maskcreator.control.ControlPanel;
import com.torvibex.app.ext.maskcreator.control.MaskCreatorPreferencesPanel;
import com.torvibex.app.ext.maskcreator.manager.MaskManager;
import com.torvibex.app.ext.maskcreator.model.MaskLocation;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;

/**
 * The MaskCreator Extension.
 */
public final class MaskCreatorExtension extends AbstractExtension {

    /***********/
    /* Members */
    /***********/

    // Application (given at creating phasis) :
    private Application application;

    // Identification of the extension (given as parameters) :
    private String extensionName;
    private String extensionId;
    private String extensionType;

    // Masks manager :
    private MaskManager maskManager;

    // Control (GUI) panel :
    private ControlPanel controlPanel;

    // Preferences panel :
    private MaskCreatorPreferencesPanel preferencesPanel;
    /**
     * Both preference fields stay null unless the debug setting was on when `openExtension` ran,
     * which is why `clearPreferencePanel` tests for null.
     */
    private PluginPanel preferencesPluginPanel;

    /*************/
    /* Accessors */
    /*************/

    @Override
    public final String getExtensionName() {
        return extensionName;
    }

    @Override
    public final String getExtensionType() {
        return extensionType;
    }

    /*******************/
    /* Abstract parent */
    /*******************/

    @Override
    public final void saveToWorkspace(String filePath, DataKey key) {

    }

    @Override
    public final void loadFromWorkspace(String filePath, DataKey key) {

    }

    @Override
    public final Object getComponent(String componentId) {
        return null;
    }

    @Override
    public final void activateWizard(String wizardicon) {

    }

    @Override
    public final Object doAction(String actionId, Object... arguments) throws Exception {
        return null;
    }

    @Override
    public final void createExtension(Application application,
                                      I_Service service,
                                      String extensionName,
                                      String extensionId,
                                      String extensionType,
                                      int extensionNumber,
                                      DataKey workspaceKey,
                                      Properties extensionData) throws Exception {

        // Only these four values are kept; the service, extension number, workspace key and
        // extension data are not stored.
        this.application = application;
        this.extensionName = extensionName;
        this.extensionId = extensionId;
        this.extensionType = extensionType;
    }

    /**
     * Reads `this.application`, so it must follow `createExtension`. It also creates the
     * `maskManager` and `controlPanel` that `getMaskLocations` and `refreshMaskLocations`
     * dereference.
     */
    @Override
    public final void openExtension() throws Exception {

        // Controller :
        this.maskManager = new MaskManager(this);

        // Control (GUI panel) :
        this.controlPanel = new ControlPanel(this);
        final SideBarArea sidebarArea = this.application.getWorkspace().getSidebarArea();
        // The sidebar entry is labelled with the control panel's `MASK_CREATOR_NAME` constant.
        final PluginPanel controlPluginPanel = new PluginPanel(this, this.controlPanel.getComponent()).setLabel(ControlPanel.MASK_CREATOR_NAME);
        sidebarArea.addPanel(controlPluginPanel);

        // Preferences (only shown in debug mode) :
        final boolean debug = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN, "false"), false);
        // The setting is read as text with a default of "false" and parsed by `Numbers.getBoolean`
        // with a fallback of false, so a missing setting keeps the preferences panel hidden.
        if (debug) {
            this.preferencesPanel = new MaskCreatorPreferencesPanel(this);
            this.preferencesPluginPanel = new PluginPanel(this, this.preferencesPanel.getComponent()).
                    setShortLabel(ControlPanel.MASK_CREATOR_LABEL).
                    setLabel(ControlPanel.MASK_CREATOR_NAME).
                    setIcon(Resources.getImageIcon(Settings.getLanguage("mask_creator.preferences.icon", "prefs_mask_creator.gif")));
            // `getWorkspace` goes through the stored application, so this is the same workspace
            // whose sidebar received the control panel above.
            this.getWorkspace().getPreferencePanel().addExtractPanel(this.preferencesPluginPanel, 25);
        }
    }

    @Override
    public final void closeExtension() throws Exception {

    }

    /*********/
    /* Utils */
    /*********/

    public final Application getApplication() {
        return this.application;
    }

    public final UIFDesktop getDesktop() {
        return this.application.getDesktop();
    }

    public final Workspace getWorkspace() {
        return this.application.getWorkspace();
    }

    /**
     * Returns the manager's list directly. It fails with a `NullPointerException` if called before
     * `openExtension` has created `maskManager`.
     */
    public final ArrayList<MaskLocation> getMaskLocations() {
        return this.maskManager.getList();
    };

    /**
     * True only for exactly one location; an empty list or two or more locations both give false.
     */
    public final boolean oneMaskLocation() {
        final ArrayList<MaskLocation> list = this.getMaskLocations();
        if (list.size() == 1) {
            return true;
        }
        return false;
    }

    /**
     * The panorama extensions are collected fresh each time, so panoramas opened after this
     * extension started are also searched.
     */
    public final IPanoramaViewer findPanoramaViewer(String panoramaId) {

        final var extensions = PanoramaExtensionUtils.getPanoramaExtensions(this.application);

        return MaskManager.findPanoramaViewer(extensions, panoramaId);
    }

    /**
     * Reduces to whether `MaskManager.findProject` returns a non-null `Project` for the id among
     * the current panorama extensions.
     */
    public final boolean hasOpenMappingRun(String projectId) {

        final var extensions = PanoramaExtensionUtils.getPanoramaExtensions(this.application);

        final Project project = MaskManager.findProject(extensions, projectId);
        if (project != null)
            return true;
        return false;
    }

    public final ArrayList<File> getImageDirectories(String projectId) {
        final var extensions = PanoramaExtensionUtils.getPanoramaExtensions(this.application);
        return MaskManager.getImageDirectories(extensions, projectId);
    }

    /**
     * `directory.getAbsolutePath()` is evaluated for the log message before the lookup, so
     * `directory` must not be null here or in `findImageFile` and `getImageNames`.
     */
    public final File getFirstImageFile(String projectId, File directory) {

        Message.print(MaskCreatorExtension.class.getSimpleName(), "Get first image file from extension '" + projectId + "' and "
                + "image directory '" + directory.getAbsolutePath() + "'");

        final var extensions = PanoramaExtensionUtils.getPanoramaExtensions(this.application);
        final File file = MaskManager.getFirstImageFile(extensions, projectId, directory);
        // A missing file is only logged as a warning; the null still goes back to the caller, who
        // must handle it.
        if (file == null)
            Message.printWarning(MaskCreatorExtension.class.getSimpleName(), "No first image file found!");
        return file;
    }

    public final File findImageFile(String projectId, File directory, String imageName) {

        Message.print(MaskCreatorExtension.class.getSimpleName(), "Find image file from extension '" + projectId + "', "
                + "image directory '" + directory.getAbsolutePath() + "' and '" + imageName + "'");

        final var extensions = PanoramaExtensionUtils.getPanoramaExtensions(this.application);
        final File file = MaskManager.findImageFile(extensions, projectId, directory, imageName);
        // As in `getFirstImageFile`, a failed lookup is logged and null is returned rather than
        // thrown.
        if (file == null)
            Message.printWarning(MaskCreatorExtension.class.getSimpleName(), "No image file found!");
        return file;
    }

    public final ArrayList<String> getImageNames(String projectId, File directory) {

        Message.print(MaskCreatorExtension.class.getSimpleName(), "Get image names from extension '" + projectId + "' and "
                + "image directory '" + directory.getAbsolutePath() + "'");

        final var extensions = PanoramaExtensionUtils.getPanoramaExtensions(this.application);
        return MaskManager.getImageNames(extensions, projectId, directory);
    }

    public final String getPhotoFileExtension(String projectId) {

        Message.print(MaskCreatorExtension.class.getSimpleName(), "Get photo file extension from extension '" + projectId + "'");

        final var extensions = PanoramaExtensionUtils.getPanoramaExtensions(this.application);
        return MaskManager.getPhotoFileExtension(extensions, projectId);
    }

    /**
     * The manager is refreshed before `setThisPanel` is called on the control panel, so the panel
     * is updated after the location list has been rebuilt.
     */
    public final void refreshMaskLocations() {
        this.maskManager.refreshMaskLocations();
        this.controlPanel.setThisPanel();
    }

    /**
     * Does nothing outside debug mode, where no preferences panel was created.
     */
    public final void clearPreferencePanel() {
        if (this.preferencesPanel != null) {
            this.preferencesPanel.clearPanel();
        }
    }

    // Reattach all windows :
    public final void reattachWindows() {
        // `findExtension` yields null when no `MappingExtension` is loaded; that case and a null
        // button both skip the click.
        final MappingExtension mappingExtension = this.getApplication().findExtension(MappingExtension.class);
        JButton reattachButton = null;
        if (mappingExtension != null) {
            reattachButton = mappingExtension.getReattachButton();
        }
        if (reattachButton != null) {
            // `doClick` presses the button programmatically, running its registered action
            // listeners just as a user click would.
            reattachButton.doClick();
        }
        // Reattach all other tabs :
        this.getWorkspace().getTabArea().reattachAllTabs();
    }

}
