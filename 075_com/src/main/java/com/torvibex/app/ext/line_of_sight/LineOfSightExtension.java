/*
 * Plugs the line-of-sight tool into the application as an extension with its own side-bar panel.
 * createExtension stores the context handed in by the framework and asks DetectorManager for a
 * license request. openExtension then builds a ControlPanel and adds it to the workspace side bar
 * only when that request was found, and closeExtension takes the panel down again. While open, the
 * extension listens to the side bar so the control panel can pick a data set the first time its
 * panel becomes visible.
 */
package com.torvibex.app.ext.line_of_sight;

import com.torvibex.app.ext.line_of_sight.control.ControlPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.Properties;

/**
 * Line of sight extension.
 *
 */
public final class LineOfSightExtension extends AbstractExtension implements SideBarAreaListener {

    /**
     * The first six fields are set by createExtension and the last three by openExtension; each
     * stays null until its method has run.
     */
    private Application application;
    private String extensionName;
    private String extensionDirectoryPath;
    private String extensionType;
    private DataKey properties;
    private LicenseRequest licenseRequest;
    private ControlPanel controlPanel;
    private SideBarArea sideBarArea;
    private PluginPanel pluginPanel;


    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionType;
    }

    /**
     * Builds a new File from the stored path on every call; before createExtension the path is
     * null and the File constructor throws NullPointerException.
     */
    public File getExtensionDirectory() {
        return new File(extensionDirectoryPath);
    }

    @Override
    public void saveToWorkspace(String path, DataKey properties) {}

    @Override
    public void loadFromWorkspace(String path, DataKey properties) {}

    @Override
    public Object getComponent(String component) {
        return null;
    }


    @Override
    public void activateWizard(String wizard) {}

    @Override
    public Object doAction(String action, Object... parameters) throws Exception {
        return null;
    }

    @Override
    public void createExtension(Application application, I_Service service, String extensionName, String extensionDirectoryPath,
                                String extensionType, int dividerLocation, DataKey properties, Properties extensionRes) throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.extensionDirectoryPath = extensionDirectoryPath;
        this.extensionType = extensionType;
        this.properties = properties;

        Message.print("LineOfSightExtension","The properties of the 'line of sight' extension are : ");
        // Properties may be null, so they are only printed when present, while the header message
        // is printed either way.
        if (properties != null) {
            properties.print();
        }

        // This result gates openExtension and closeExtension: a null request leaves the extension
        // without any panel or side-bar listener.
        licenseRequest = DetectorManager.getSemiAutomatedLicenseRequest();
        if (licenseRequest != null) Message.print("LineOfSightExtension","Found the license of the 'line of sight' extension");
    }

    @Override
    public void openExtension() throws Exception {
        // The side bar panel is only created when a license was found.
        if (licenseRequest != null) {
            controlPanel = new ControlPanel(this);
            sideBarArea = getWorkspace().getSidebarArea();
            // The panel wraps the control panel's component and is kept in a field so that
            // changedVisiblePanel and closeExtension can recognise and remove this same instance.
            pluginPanel = new PluginPanel(this, controlPanel.getComponent()).setLabel(ControlPanel.LINE_OF_SIGHT_NAME);
            sideBarArea.addPanel(pluginPanel);
            sideBarArea.addListener(this);
        }
    }

    @Override
    public void closeExtension() throws Exception {
        if (licenseRequest != null) {
            // controlPanel is only non-null after openExtension ran with a license, so closing an
            // extension that was never opened does nothing.
            if (controlPanel != null) {
                sideBarArea.removeListener(this);
                sideBarArea.removePanel(pluginPanel);
                controlPanel.close();
            }
        }
    }

    public Application getApplication() {
        return application;
    }
    
    /**
     * Delegates to the application stored by createExtension, so it must not be called before that
     * method.
     */
    public Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    public UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    public DataKey getProperties() {
        return this.properties;
    }

    @Override
    public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel visiblePanel, boolean isClosed) {
        // Events that report a closed side bar are ignored; only a switch to this extension's own
        // panel, compared by identity, asks the control panel to select a data set.
        if (isClosed) return;
        if (pluginPanel == visiblePanel) {
            controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
}
