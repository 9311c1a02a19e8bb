package com.torvibex.app.ext.cross_sections;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.io.File;
import java.util.Properties;

/**
 * CrossSectionsExtension is the entry-point of the extension Orbit Profiles. 
 */
public final class CrossSectionsExtension 
        extends AbstractExtension implements SideBarAreaListener, WorkspaceElementListener {

    /** The TorviBex application object. */
    private Application application;
    /** The extension name */
    private String extensionName;
    /** The extension directory path. */
    private String extensionDirectoryPath;
    /** The extension type. */
    private String extensionType;
    /** The extension properties */
    private DataKey properties;
    /** The main panel. */
    private ControlPanel controlPanel;
    /** The sidebar area. */
    private SideBarArea sideBarArea;
    /** The plugin panel of the extension which is added to the sidebar. */
    private PluginPanel pluginPanel;
    /** This flag is set to true when the plugin panel of this extension is selected. */
    private boolean pluginPanelVisible;
    /** The installed panorama viewer. */    
    private IPanoramaViewer panoramaViewer;
    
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
        // A new File is built on each call; a null directory path makes the File constructor throw
        // NullPointerException.
        return new File(extensionDirectoryPath);
    }

    @Override
    public final void saveToWorkspace(String wsElementId, DataKey state) {
    }

    @Override
    public final void loadFromWorkspace(String wsElementId, DataKey state) {        
    }

    @Override
    public final Object getComponent(String id) {
        return null;
    }

    @Override
    public final void activateWizard(String wizardProperty) {
    }

    @Override
    public final Object doAction(String actionID, Object... parameters) throws Exception {
        return null;
    }
    
    @Override
    public final void createExtension(Application app, I_Service service, String name,
            String directoryPath, String type, int programType, DataKey state,
            Properties prop) throws Exception {
        this.application = app;
        this.extensionName = name;
        this.extensionDirectoryPath = directoryPath;
        this.extensionType = type;
        this.properties = state;
        
        Message.print("CrossSectionsExtension", "The properties of the 'Orbit Profiles' extension are : ");
        // The state may be null, in which case nothing is printed and getProperties returns null.
        if (properties != null) {
            properties.print();
        }
        
        // Built first because the plugin panel wraps its component and the sidebar callbacks use
        // it.
        controlPanel = new ControlPanel(this);
        // add plugin panel
        pluginPanel = new PluginPanel(this, controlPanel.getComponent()).
                setLabel(ControlPanel.CROSS_SECTIONS_NAME);
        sideBarArea = application.getWorkspace().getSidebarArea();        
        sideBarArea.addPanel(pluginPanel);
        // Registered last, after controlPanel and pluginPanel are set, since changedVisiblePanel
        // dereferences both.
        sideBarArea.addListener(this);     
    }

    @Override
    public final void openExtension() throws Exception {
        // Requires createExtension to have run first; otherwise controlPanel is null.
        controlPanel.addPanoramaListeners();
        getWorkspace().addElementListener(this);
    }

    /**
     * Removes from the sidebar every panel registered by this extension.
     */
    @Override
    public final void closeExtension() throws Exception {
        // remove plugin panel
        application.getWorkspace().getSidebarArea().removeAll(this);
        sideBarArea.removeListener(this);
        getWorkspace().removeElementListener(this);
    }
    
    /** Gets the torvibex application. */
    public final Application getApplication() {
        return application;
    }

    /** Gets the desktop of TorviBex. */
    public final UIFDesktop getDesktop() {
        return application.getDesktop();
    }

    /** Gets the TorviBex workspace. */
    public final Workspace getWorkspace() {
        return application.getWorkspace();
    }                

    /** Gets the extension properties. */
    public final DataKey getProperties() {
        return properties;
    }

    /** Gets the plugin panel that must be added to the sidebar of TorviBex. */
    public final PluginPanel getPluginPanel() {
        return pluginPanel;
    }
    
    /** Returns true if this plugin panel of this extension is visible in the sidebar, and false otherwise. */
    public final boolean isPluginPanelVisible() {
        return pluginPanelVisible;
    }

    /** Returns true if the sidebar is visible and false otherwise. */
    public final boolean isSidebarVisible() {
        return application.getWorkspace().isElementVisible("torvibex_extension");
    }

    /** Returns the panorama viewer. */
    public final IPanoramaViewer getPanoramaViewer() {
        if (panoramaViewer == null) {
            // Looked up lazily and cached once found; if the lookup returns null, it is repeated
            // on the next call.
            panoramaViewer = PanoramaExtensionUtils.getPanoramaViewer(application, "mobile");
        }
        return panoramaViewer;
    }
    
    /** This method is invoked when the state of the sidebar changes. */
    @Override
    public final void changedVisiblePanel(SideBarArea sbArea, PluginPanel panel, boolean addElement) {
        // Identity comparison: any other panel becoming visible clears the flag, so it tracks only
        // this extension's panel.
        if (panel == pluginPanel) {
            pluginPanelVisible = true;
            controlPanel.refreshViewerTab(pluginPanelVisible);
            // The data set is selected only when the change is not the addition of a panel.
            if (!addElement) {
                controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
            }
        }
        else {                
            pluginPanelVisible = false;
            controlPanel.refreshViewerTab(pluginPanelVisible);
        }
        // Run after the flag is updated on every panel change, so the control panel sees the
        // current visibility.
        controlPanel.enabledComponents();
        controlPanel.prepareViewers();
    }

    /** This method is invoked when a workspace element changes. */
    @Override
    public final void changedWorkspaceElement(ToolWorkspace tws, String id, String type) {
        // The id must be non-null; the type may be null and is checked before comparing.
        if (id.equals("setElementVisible")) {
            // The visibility of a workspace element changed.
            controlPanel.prepareViewers();
        }
        else if (id.equals("updateSideBar") && type != null
                && type.equals("torvibex_tool")) {
            // The user selected the panel "tools" of the sidebar.
            controlPanel.prepareViewers();
        }
    }

}
