package com.torvibex.app.ext.cc_insight;

import com.torvibex.app.ext.cc_insight.control.CCInsightPreferencesPanel;
import com.torvibex.app.ext.cc_insight.control.ControlPanel;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.insight.detector.model.ContextInsightsDetector;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Class to create the CC Insight extension.
 */
public final class CCInsightExtension extends AbstractExtension
{
    //Application and general information
    private Application application;
    /**
     * These fields are set only in createExtension and stay null until it runs.
     */
    private String extensionName;
    private String extensionDirectory;
    private String extensionType;
    private DataKey properties;

    //Panel to show and panel to edit the preferences
    private ControlPanel controlPanel;
    private SideBarArea sidebarArea;
    private PluginPanel controlPluginPanel;
    private CCInsightPreferencesPanel preferencesPanel;
    private PluginPanel preferencesPluginPanel;

    //Constructor
    public CCInsightExtension()
    {
        super();
    }

    //GENERAL //

    @Override
    public final String getExtensionName()
    {
        return this.extensionName;
    }

    @Override
    public final String getExtensionType()
    {
        return this.extensionType;
    }

    @Override
    public final File getExtensionDirectory()
    {
        // java.io.File rejects a null path, so this throws if called before createExtension.
        return new File(this.extensionDirectory);
    }

    @Override
    public final void saveToWorkspace(String suffix, DataKey parameters)
    {
    }

    @Override
    public final void loadFromWorkspace(String suffix, DataKey parameters)
    {
    }

    @Override
    public final Object getComponent(String key)
    {
        return null;
    }

    @Override
    public final void activateWizard(String wizard)
    {
    }

    @Override
    public final Object doAction(String key, Object... params) throws Exception
    {
        return null;
    }

    /**
     * Only stores the arguments; the panels are built later in openExtension, so the panel-backed
     * getters return null until then.
     */
    @Override
    public final void createExtension(Application application, I_Service service, String name, String directory, String type, int index, DataKey properties, Properties initProperties) throws Exception
    {
        this.application = application;
        this.extensionName = name;
        this.extensionDirectory = directory;
        this.extensionType = type;
        this.properties = properties;

        //Print the properties
        Message.print("CCInsightExtension", "The properties of the 'context insights' extension are : ");
        // Properties may be null; they are printed only when present.
        if (properties != null)
        {
            properties.print();
        }
    }

    @Override
    public final void openExtension() throws Exception
    {
        //Create the preferences panel
        this.preferencesPanel = new CCInsightPreferencesPanel(this);

        //Create the control panel
        this.controlPanel = new ControlPanel(this);

        //Get the sidebar and add the control panel
        this.sidebarArea = this.getWorkspace().getSidebarArea();
        // The sidebar entry and the preferences entry share the same label constant.
        this.controlPluginPanel = (new PluginPanel(this, this.controlPanel.getComponent())).setLabel(com.torvibex.app.ext.cc_insight.control.ControlPanel.CC_INSIGHT_NAME);
        this.sidebarArea.addPanel(controlPluginPanel);

        //Add the preferences panel
        this.preferencesPluginPanel = (new PluginPanel(this, this.preferencesPanel.getComponent())).setShortLabel(com.torvibex.app.ext.cc_insight.control.ControlPanel.CC_INSIGHT_LABEL).
                setLabel(com.torvibex.app.ext.cc_insight.control.ControlPanel.CC_INSIGHT_NAME).
                setIcon(Resources.getImageIcon(Settings.getLanguage("cc_insight.preferences.icon", "prefs_cc_insight.png")));
        this.preferencesPluginPanel.setInternName("context_insights");
        // The preferences entry is added after the sidebar entry, so both panels exist once this
        // method returns.
        this.getWorkspace().getPreferencePanel().addExtractPanel(this.preferencesPluginPanel, 20);
    }

    @Override
    public final void closeExtension() throws Exception
    {
        //Leaving, close all
        if (this.controlPanel != null)
        {
            this.controlPanel.close();
        }
    }

    //OTHER METHODS //

    /**
     * Return the current application.
     *
     * @return The current application
     */
    public final Application getApplication()
    {
        return this.application;
    }

    /**
     * Return the current workspace.
     *
     * @return The current workspace
     */
    public final Workspace getWorkspace()
    {
        // Needs the application stored by createExtension; calling earlier throws
        // NullPointerException.
        return this.getApplication().getWorkspace();
    }

    /**
     * Return the current desktop.
     *
     * @return The current desktop
     */
    public final UIFDesktop getDesktop()
    {
        return this.getApplication().getDesktop();
    }

    /**
     * Return the properties.
     *
     * @return The properties
     */
    public final DataKey getProperties()
    {
        return this.properties;
    }

    /**
     * Return the PreferenceManager.
     *
     * @return The PreferenceManager
     */
    public final PreferenceManager getPreferenceManager()
    {
        return this.getDesktop().getPreferenceManager();
    }

    /**
     * Return the panorama extensions.
     *
     * @return The panorama extensions
     */
    public final IPanoramaExtension[] getPanoramaExtensions()
    {
        return PanoramaExtensionUtils.getPanoramaExtensions(this.application);
    }

    /**
     * Enable or disable all the components associated to the preferences panel (to allow/forbid the user to modify the
     * paramaters).
     * @param enabled The value of the enable/disable
     */
    public final void enabledPreferenceComponents(boolean enabled)
    {
        // No-op before openExtension has built the preferences panel.
        if (this.preferencesPanel == null)
        {
            return;
        }
        this.preferencesPanel.enabledComponents(enabled);
    }

    /**
     * Get the enabled Context Insights detectors.
     *
     * @return The enabled Context Insights detectors
     */
    public final ArrayList<ContextInsightsDetector> getContextInsightsDetectors()
    {
        // Returns null, not an empty list, before openExtension; callers must handle both.
        if (this.preferencesPanel == null)
        {
            return null;
        }
        return this.preferencesPanel.getContextInsightsDetectors();
    }

    /**
     * Get the directory for detectors (i.e. where are stored all detectors).
     * This method returns null if there is no preferences panel.
     * @return The directory for detectors
     */
    public final File getDetectorsDirectory()
    {
        if (this.preferencesPanel == null)
        {
            return null;
        }
        return this.preferencesPanel.getDetectorsDirectory();
    }

    /**
     * Notify that the sidebar should be refreshed.
     *
     * @param refresh If the sidebar must be refreshed
     */
    public final void refreshSidebar(boolean refresh)
    {
        // Ignored before openExtension has built the control panel.
        if (this.controlPanel != null)
        {
            this.controlPanel.refreshSidebar(refresh);
        }
    }
}
