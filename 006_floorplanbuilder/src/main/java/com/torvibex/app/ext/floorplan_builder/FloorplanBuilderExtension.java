package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.LicenseRequest;

import java.util.Properties;

/**
 * Main extension class.
 *
 */
public final class FloorplanBuilderExtension extends AbstractExtension implements AppExtension,
        ToolAction.Listener, WorkspaceElementListener {

    /**
     * These fields stay null until createExtension runs. The getters below depend on application
     * being set.
     */
    private Application application;
    private I_Service service;
    private String extensionName;
    private String category;
    private String extensionType;
    private int priority;
    private DataKey dataKey;

    private FloorplanBuilderSideBar sideBar;
    private PluginPanel pluginPanel;

    private LicenseRequest licenseRequest;

    /**
     *
     * @param application Application.
     * @param service Service.
     * @param extensionName Extension name.
     * @param category Extension category.
     * @param extensionType Extension type.
     * @param priority Extension priority.
     * @param dataKey Data key.
     * @param initializationParameters Initialization parameters.
     * @throws Exception If the extension cannot be created.
     */
    @Override
    public final void createExtension(Application application, I_Service service,
                                        String extensionName, String category, String extensionType,
                                        int priority, DataKey dataKey,
                                        Properties initializationParameters)
            throws Exception {

        this.application = application;
        this.service = service;
        this.extensionName = extensionName;
        this.category = category;
        this.extensionType = extensionType;
        this.priority = priority;
        this.dataKey = dataKey;

        this.licenseRequest = new LicenseRequest("266", "Floorplan Builder", null);

        // The side bar is built before the plugin panel because the panel wraps its tab panel. The
        // label comes from settings, with a fallback text when the key is absent.
        this.sideBar = new FloorplanBuilderSideBar(this);
        this.pluginPanel = new PluginPanel(this, this.sideBar.getTabPanel());
        this.pluginPanel.setLabel(Settings.getLanguage("floorplan.sidebar.title", "Floorplan Builder"));

    }

    /**
     * Opens the extension.
     */
    @Override
    public final void openExtension() throws Exception {

        // Workspace element changes drive changedWorkspaceElement, which refreshes the side bar's
        // components.
        getWorkspace().getSidebarArea().addPanel(pluginPanel);
        getWorkspace().addElementListener(this);

    }

    /**
     * Closes the extension.
     */
    @Override
    public final void closeExtension() throws Exception {

        // Removes the same panel instance and listener that openExtension added.
        getWorkspace().getSidebarArea().removePanel(pluginPanel);
        getWorkspace().removeElementListener(this);

    }

    /**
     *
     * @return Extension name.
     */
    @Override
    public final String getExtensionName() {

        return extensionName;

    }

    /**
     *
     * @return Extension type.
     */
    @Override
    public final String getExtensionType() {

        return extensionType;

    }

    /**
     * Loads the extension contents from the workspace.
     * @param elementName Element name.
     * @param dataKey Data Key.
     */
    @Override
    public final void loadFromWorkspace(String elementName, DataKey dataKey) {

    }

    /**
     * Saves the extension contents to the workspace.
     * @param elementName Element name.
     * @param dataKey Data Key.
     */
    @Override
    public final void saveToWorkspace(String elementName, DataKey dataKey) {

    }

    /**
     *
     * @param componentName Component name.
     * @return Null, for when an extension does not have any internal component.
     */
    @Override
    public final Object getComponent(String componentName) {
        // This extension exposes no components by name, so every name gives null.
        return null;
    }

    /**
     *
     * @param wizardName Wizard name.
     */
    @Override
    public final void activateWizard(String wizardName) {

    }

    /**
     *
     * @param toolAction Tool action.
     */
    @Override
    public final void actionPerformed(ToolAction toolAction) {

    }

    /**
     *
     * @return Application.
     */
    public final Application getApplication() {

        return this.application;

    }

    /**
     *
     * @return The UIF desktop.
     */
    public final UIFDesktop getDesktop() {

        // Desktop and workspace are read from the application on every call and are not cached.
        return getApplication().getDesktop();

    }

    /**
     *
     * @return The workspace.
     */
    public final Workspace getWorkspace() {

        return getApplication().getWorkspace();

    }

    /**
     *
     * @return The 3D viewer, or null if not 3D mode.
     */
    public final Viewer getViewer3D() {

        // Null outside 3D view, so callers must check the result before using the viewer.
        if (!getDesktop().isView3D()) {
            return null;
        }
        return getDesktop().getViewerComponent3D().getViewer();

    }

    /**
     * Called when a workspace element has changed.
     * @param workspace Workspace.
     * @param methodName Method name.
     * @param elementName Element name.
     */
    @Override
    public final void changedWorkspaceElement(ToolWorkspace workspace, String methodName,
                                        String elementName) {

        // Only a visibility change of either map element refreshes the side bar components.
        // methodName must not be null; elementName may be.
        if (methodName.equals("setElementVisible") &&
                elementName != null &&
                (elementName.equals("torvibex_map3D") ||
                 elementName.equals("torvibex_map"))) {
            this.sideBar.enableComponents();
        }

    }

}
