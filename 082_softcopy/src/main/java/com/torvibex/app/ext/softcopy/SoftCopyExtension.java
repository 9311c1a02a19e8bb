package com.torvibex.app.ext.softcopy;

import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.softcopy.control.ControlPanel;
import com.torvibex.app.ext.softcopy.control.SoftCopyPreferencesPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.util.Properties;

/**
 * The softcopy extension adds a sidebar panel that computes softcopy objects for the
 * current project and opens photo pairs in a stereo frame.
 */
public final class SoftCopyExtension extends AbstractExtension implements IProjectListener {

    private Application application;
    private String name;
    private String identifier;
    private String type;
    private DataKey dataKey;

    private ControlPanel controlPanel;
    private SideBarArea sidebar;
    private PluginPanel panel;

    private SoftCopyPreferencesPanel preferencesPanel;
    private PluginPanel preferencesPluginPanel;

    private IPanoramaViewer panoramaViewer;

    @Override
    public String getExtensionName() {
        return name;
    }

    @Override
    public String getExtensionType() {
        return type;
    }

    @Override
    public void saveToWorkspace(String namespace, DataKey properties) {
    
    }

    @Override
    public void loadFromWorkspace(String namespace, DataKey properties) {

    }

    @Override
    public Object getComponent(String personnalization) {
        return null;
    }

    @Override
    public void activateWizard(String panoramaType) {

    }

    @Override
    public Object doAction(String namePredefinedActions, Object... objects) throws Exception {
        return null;
    }

    /**
     * Only stores the arguments; no component is built until openExtension. The properties may be
     * null and are then not printed.
     */
    @Override
    public void createExtension(Application application, I_Service service, String name, String identifier, String type, int position, DataKey properties, Properties directories) throws Exception {
        this.application = application;
        this.name = name;
        this.identifier = identifier;
        this.type = type;
        this.dataKey = properties;

        Message.print(SoftCopyExtension.class.getSimpleName(), "The properties of the 'softcopy' extension are : ");
        if(properties != null) properties.print();
    }
    @Override
    public void openExtension() throws Exception {
    
        // Create the control panel
        controlPanel = new ControlPanel(this);
        sidebar = getWorkspace().getSidebarArea();
        
        panel = new PluginPanel(this, controlPanel.getComponent()).setLabel(ControlPanel.SOFTCOPY_NAME);
        // The viewer is looked up by the type "uas". When none exists, getDEM returns null and
        // project changes never reach the control panel.
        panoramaViewer = PanoramaExtensionUtils.getPanoramaViewer(application, "uas");

        // debug
        if (panoramaViewer != null && Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2,"false"), false)){
            // The sidebar panel, project listener and preferences page are added only when the
            // viewer exists and the debug setting reads as true. Otherwise the control panel is
            // built but never shown.
            sidebar.addPanel(panel);
            panoramaViewer.addProjectListener(this);

            // preferences
            preferencesPanel = new SoftCopyPreferencesPanel(this);
            preferencesPluginPanel = new PluginPanel(this, preferencesPanel.getComponent())
                .setShortLabel(ControlPanel.SOFTCOPY_LABEL)
                .setLabel(ControlPanel.SOFTCOPY_NAME)
                .setIcon(Resources.getImageIcon(Settings.getLanguage("softcopy.preferences.icon", "prefs_software_update.png")));
            // This intern name must match the "softcopy" id that ControlPanel passes to
            // openPreferenceItem. Otherwise the preferences button cannot find this page.
            preferencesPluginPanel.setInternName("softcopy");
            getWorkspace().getPreferencePanel().addExtractPanel(preferencesPluginPanel, 26);
        }
    }
    @Override
    public void closeExtension() throws Exception {
        // Requires openExtension to have run, since controlPanel is created there. Closing resets
        // the panel's project to null before the listener is removed.
        controlPanel.close();
        if (panoramaViewer != null) panoramaViewer.removeProjectListener(this);
    }

    /**
     * Return the {@link Application} object of the extension.
     * 
     * @return The {@link Application} object of the extension.
     */
    public Application getApplication(){
        return application;
    }

    /**
     * Return the {@link Workspace} of the application.
     * 
     * @return The {@link Workspace} of the application.
     */
    public Workspace getWorkspace(){
        return getApplication().getWorkspace();
    }

    /**
     * Return the desktop of the application.
     * 
     * @return The desktop of the application
     */
    public UIFDesktop getDesktop(){
        return getApplication().getDesktop();
    }

    /**
     * Return the properties of the extension
     * 
     * @return The properties of the extension
     */
    public DataKey getProperties(){
        return dataKey;
    }

    /**
     * If the softcopy extension panel is visible then return <code>true</code>
     * else return <code>false</code>
     * 
     * @return <code>true</code> if the softcopy extension panel is visible else 
     * return <code>false</code>
     */
    public boolean isThisPanelVisibleInSidebar(){
        // Swing's isShowing is true only when the panel and all its ancestors are displayed.
        // Hiding the sidebar therefore makes this false.
        return controlPanel.getComponent().isShowing();
    }

    /**
     * Returns the DEM object of the selected project if it exists.
     * @return The DEM of the selected project, or <code>null</code>.
     */
    public DEM getDEM() {
        // Returns null at the first missing step: no viewer, no project data type, or no DTM.
        if (panoramaViewer != null){
            MoMaDataType type = panoramaViewer.getProjectDataType();
            if (type == null) return null;

            DEMDataType dtm = type.getDtmDataType();
            if (dtm == null) return null;

            return dtm.getDEM();
        }
        return null;
    }

    @Override
    public void changedProject(IPanoramaViewer panoramaViewer) {
        // Compares by identity, so only events from the viewer this extension registered with
        // update the panel.
        if (this.panoramaViewer == panoramaViewer){
            controlPanel.setRun(panoramaViewer.getProject());
        }
    }
}
