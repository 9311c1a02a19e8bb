/*
 * Lets the application framework plug in image pixel detection as an extension with a tab in the
 * workspace side bar. The framework first calls createExtension, which stores the application and
 * settings that every later call relies on. openExtension then builds the control panel, adds its
 * tab to the side bar and listens for tab changes. closeExtension undoes that registration. When
 * this extension's own tab becomes visible, the control panel is refreshed. Workspace save and
 * load, wizards and actions do nothing, and getComponent and doAction return null.
 */
package com.torvibex.app.ext.image_pixel_detection;

import com.torvibex.app.ext.image_pixel_creator.ImagePixelCreatorExtension;
import com.torvibex.app.ext.image_pixel_detection.control.ControlPanel;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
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

public final class ImagePixelDetectionExtension extends AbstractExtension implements SideBarAreaListener {

    private Application application;
    private String extensionName;
    private String extensionDirectoryPath;
    private String extensionType;
    /**
     * Stored exactly as passed to createExtension and may be null, so any reader must check it
     * first.
     */
    private DataKey properties;

    /**
     * Control panel of 'image pixel detection' extension.
     */
    private ControlPanel controlPanel;

    /**
     * SideBar Area.
     */
    private SideBarArea sidebarArea;

    /**
     * SideBar Tab.
     */
    private PluginPanel pluginPanel;

    public ImagePixelDetectionExtension() {
    }

    @Override
    public final String getExtensionName() {
        return extensionName;
    }

    @Override
    public final String getExtensionType() {
        return extensionType;
    }

    @Override
    public final File getExtensionDirectory() {
        // Builds a new File from the stored path on each call rather than caching one.
        return new File(extensionDirectoryPath);
    }

    @Override
    public final void saveToWorkspace(String path, DataKey properties) {
    }

    @Override
    public final void loadFromWorkspace(String path, DataKey properties) {
    }

    @Override
    public final Object getComponent(String name) {
        return null;
    }

    @Override
    public final void activateWizard(String name) {
    }

    @Override
    public final Object doAction(String name, Object... objects) throws Exception {
        return null;
    }

    @Override
    public final void createExtension(Application application, I_Service service, String extensionName, String extensionDirectoryPath, String extensionType, int action, DataKey properties, Properties others) throws Exception {
        // Set first because getWorkspace, getDesktop and the extension lookups all go through this
        // reference.
        this.application = application;
        this.extensionName = extensionName;
        this.extensionDirectoryPath = extensionDirectoryPath;
        this.extensionType = extensionType;
        this.properties = properties;

        Message.print("ImagePixelDetectionExtension", "The properties of the 'image pixel detection' extension are : ");
        // The framework may pass no properties, so printing is skipped rather than failing on
        // null.
        if (properties != null) properties.print();
    }

    @Override
    public final void openExtension() throws Exception {
        // A null control panel means the tab has not been built yet, so repeat calls do not add a
        // second tab or a second listener.
        if (controlPanel == null) {
            // The side bar is kept in a field because closeExtension needs the same instance to
            // unregister.
            sidebarArea = getWorkspace().getSidebarArea();
            controlPanel = new ControlPanel(this);
            pluginPanel = new PluginPanel(this, controlPanel.getComponent()).setLabel(ControlPanel.IMAGE_PIXEL_DETECTION_NAME);
            sidebarArea.addPanel(pluginPanel);
            // Registered after pluginPanel is assigned, so changedVisiblePanel can compare against
            // it from the first event on.
            sidebarArea.addListener(this);
        }
    }

    @Override
    public final void closeExtension() throws Exception {
        if (controlPanel != null) {
            // Unregisters the listener and the tab that openExtension added, in reverse order.
            sidebarArea.removeListener(this);
            sidebarArea.removePanel(pluginPanel);
        }
    }

    public final Application getApplication() {
        return application;
    }

    public final Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    public final UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    public final DataKey getProperties() {
        return properties;
    }

    /**
     * Get the 'image pixel creator' extension.
     *
     * @return the 'image pixel creator' extension.
     */
    public final ImagePixelCreatorExtension getImagePixelCreatorExtension() {
        // Searches the application's loaded extensions by class, so this works only after
        // createExtension has stored the application.
        return application.findExtension(ImagePixelCreatorExtension.class);
    }

    /**
     * Get the panorama extensions.
     *
     * @return Array of panorama extensions.
     */
    public final IPanoramaExtension[] getPanoramaExtensions() {
        return PanoramaExtensionUtils.getPanoramaExtensions(application);
    }

    /**
     * Change the source selection (referenced to the mapping or mobile mapping extension) for the mapping run based
     * extensions, if it is necessary.
     *
     * @param yesWarning indicates if a warning message will be shown (if needed) or not.
     * @return the source selection to use.
     */
    public final String changeSourceSelectionForMappingRunBasedExtensions(boolean yesWarning) {
        // Delegates to the panorama utilities with this extension's application, returning the
        // source selection they pick.
        return PanoramaExtensionUtils.changeSourceSelectionForMappingRunBasedExtensions(application, yesWarning);
    }

    @Override
    public final void changedVisiblePanel(SideBarArea sidebarArea, PluginPanel panel, boolean closed) {
        // Closing events are ignored, so only a tab becoming visible can trigger a refresh.
        if (closed) return;

        // Compares by identity with the tab created in openExtension, so other extensions' tabs
        // never refresh this panel.
        if (panel == pluginPanel) {
            if (controlPanel != null) controlPanel.doRefreshPanel();
        }
    }
}
