package com.torvibex.app.gps_photography;

import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.util.Properties;

/**
 * The extension that holds the "GPS Photography" module of the library. Opened, it creates the
 * module on the application (its folders below the user data folder, its functions on the map,
 * its control center and map overlay) and gives it as the component named "GPSPhotography", the
 * name by which the library's standard elements ask the extensions for it.
 */
public class GPSPhotographyExtension extends AbstractExtension {

    /**
     * The name of the component under which the module is given.
     */
    public static final String COMPONENT_GPS_PHOTOGRAPHY = "GPSPhotography";

    private Application application;
    private String extensionName;
    private String extensionType;
    private GPSPhotography gpsPhotography;

    @Override
    public void createExtension(Application application, I_Service service, String description, String keyword,
            String function, int priority, DataKey dataKey, Properties properties) throws Exception {
        this.application = application;
        this.extensionName = description;
        this.extensionType = function;
        if (properties != null) {
            Settings.addLanguage(properties);
        }
    }

    /**
     * Creates the GPS photography module on the application.
     */
    @Override
    public void openExtension() throws Exception {
        this.gpsPhotography = new GPSPhotography(this.application);
        Message.print("GPSPhotographyExtension", "GPS Photography module created");
    }

    /**
     * Takes the module's overlay and mouse handling off the map and drops the module.
     */
    @Override
    public void closeExtension() throws Exception {
        if (this.gpsPhotography == null) {
            return;
        }
        /* Step. Off the map: the overlay and the click handling the module added. */
        I_ViewportComponent viewport = this.gpsPhotography.getViewportComponent();
        if (viewport != null) {
            if (this.gpsPhotography.getMapcanvasOverlay() != null) {
                viewport.removeOverlay(this.gpsPhotography.getMapcanvasOverlay());
            }
            if (this.gpsPhotography.getMouseManager() != null) {
                viewport.getComponent().removeMouseListener(this.gpsPhotography.getMouseManager());
            }
        }
        this.gpsPhotography = null;
    }

    /**
     * @return the GPS photography module, null while the extension is not open
     */
    public GPSPhotography getGPSPhotography() {
        return this.gpsPhotography;
    }

    /**
     * Get a component of this extension: the module under the name "GPSPhotography".
     *
     * @param componentName the name of the component
     * @return the module for "GPSPhotography" (null while not open), null for any other name
     */
    @Override
    public Object getComponent(String componentName) {
        if (COMPONENT_GPS_PHOTOGRAPHY.equals(componentName)) {
            return this.gpsPhotography;
        }
        return null;
    }

    @Override
    public String getExtensionName() {
        return this.extensionName;
    }

    @Override
    public String getExtensionType() {
        return this.extensionType;
    }

    /**
     * The module keeps its tags, import lists and histories in its own folders below the user data
     * folder, so nothing goes into the workspace.
     */
    @Override
    public void saveToWorkspace(String destinationDirectoryName, DataKey key) {
        Message.printDebug("GPSPhotographyExtension", "Nothing to save in the workspace: the module keeps its data in " + GPSPhotography.PATH_MEDIA_PICTURES);
    }

    /**
     * The module reads its tags, import lists and histories from its own folders, so nothing is
     * read from the workspace.
     */
    @Override
    public void loadFromWorkspace(String sourceDirectoryName, DataKey key) {
        Message.printDebug("GPSPhotographyExtension", "Nothing to load from the workspace: the module keeps its data in " + GPSPhotography.PATH_MEDIA_PICTURES);
    }

    /**
     * The module has no wizards: its imports open from its control center.
     */
    @Override
    public void activateWizard(String wizardName) {
        Message.printWarning("GPSPhotographyExtension", "Unknown wizard '" + wizardName + "'");
    }
}
