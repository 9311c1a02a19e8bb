package com.torvibex.app.ext.point_cloud_detection;

import com.torvibex.app.ext.point_cloud_detection.control.ControlPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.util.point_cloud.ConvertPointCloudToObject;
import com.torvibex.detection.util.point_cloud.IConvertPointCloudToObjects;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.io.File;
import java.util.Properties;

/**
 * This class is the main class for the Point Cloud Detection extension.
 * It adds a control panel to the sidebar of the workspace.
 */
public final class PointCloudDetectionExtension extends AbstractExtension
        implements IConvertPointCloudToObjects {



    /**
     * Set by createExtension; null until then.
     */
    private Application application;

    private String name;
    private String directory;
    private String type;
    private DataKey properties;

    private ControlPanel controlPanel;

    private SideBarArea sidebarArea;
    private PluginPanel pluginPanel;

    @Override
    public final String getExtensionName() {
        return name;
    }

    @Override
    public final String getExtensionType() {
        return type;
    }

    @Override
    public final File getExtensionDirectory() {
        // Builds a new File on each call. Throws NullPointerException if createExtension has not
        // yet set the directory.
        return new File(directory);
    }

    /**
     * This method can be called for some specific behavior of the content in the
     * tree of workspaces, but is not used for this extension.
     */
    @Override
    public final void saveToWorkspace(String name, DataKey node) {        
    }

    /**
     * This method can be called for some specific behavior of the content in the
     * tree of workspaces, but is not used for this extension.
     */
    @Override
    public final void loadFromWorkspace(String name, DataKey node) {        
    }

    /**
     * This method can be called from other extensions to get components.
     * The method returns null always.
     */
    @Override
    public final Object getComponent(String componentName) {
        return null;
    }

    /**
     * This method can be called to open a wizard. This is not used in this
     * extension.
     */
    @Override
    public final void activateWizard(String wizardName) {
    }

    /**
     * This method might be called for doing specific actions from other extensions.
     * It is not used in this extension.
     */
    @Override
    public final Object doAction(String actionName, Object... args) throws Exception {
        return null;
    }

    @Override
    public final void createExtension(Application application, I_Service service,
                                      String name, String directory, String type,
                                      int access, DataKey properties,
                                      Properties extensionProperties) throws Exception {
        this.application = application;

        this.name = name;
        this.directory = directory;
        this.type = type;
        this.properties = properties;

        Message.print("PointCloudDetectionExtension", "The properties of the " +
                "'point cloud detection' extension are : ");
        // Properties may be null; they are then simply not printed.
        if (properties != null) {
            properties.print();
        }

        // Registered as a listener. The two callbacks below act only when the handler passed in is
        // this instance, so requests aimed at other listeners are ignored.
        ConvertPointCloudToObject.addListener(this);
    }

    @Override
    public final void openExtension() throws Exception {
        // The panel is built and added to the sidebar only on the first call. Later calls do
        // nothing, and closeExtension removes it.
        if (controlPanel == null) {
            sidebarArea = getWorkspace().getSidebarArea();
            controlPanel = new ControlPanel(this);
            pluginPanel = new PluginPanel(this,
                    controlPanel.getComponent()).setLabel(ControlPanel.POINT_CLOUD_DETECTION_NAME);
            pluginPanel.setInternName ("point_cloud_detection");

            sidebarArea.addPanel(pluginPanel);
        }
    }

    @Override
    public final void closeExtension() throws Exception {
        if (controlPanel != null) {
            sidebarArea.removePanel(pluginPanel);
        }
    }

    public final Application getApplication() {
        return application;
    }

    /**
     * Needs createExtension to have stored the application first.
     */
    public final Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    public final UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }




    public final DataKey getProperties() {
        return properties;
    }

    @Override
    public final void setPointCloudSelectionFile(IConvertPointCloudToObjects handler,
                                                 String sourceFile, String targetFile) {
        if (handler == this) {
            // Before openExtension has built the panel, requests are dropped with only a warning.
            if (controlPanel != null) {
                controlPanel.setPointCloudSelectionFile (sourceFile, targetFile);
            } else {
                Message.printWarning("PointCloudDetectionExtension",
                        "No converting to objects possible!");
            }
        }
    }

    @Override
    public final void setPointCloudDirectory(IConvertPointCloudToObjects handler,
                                             String srcDirectory, String targetFileName) {
        if (handler == this) {
            // Same rule as setPointCloudSelectionFile: ignored unless addressed to this instance,
            // and dropped before the panel exists.
            if (controlPanel != null) {
                controlPanel.setPointCloudDirectory(srcDirectory, targetFileName);
            } else {
                Message.printWarning("PointCloudDetectionExtension",
                        "No converting to objects possible!");
            }
        }
    }
}
