/*
 * Builds the Preferences dialog content and keeps its controls in step with three preference
 * stores: the UIF preference manager, the snap preferences and the construction preference
 * manager. The constructor creates one preferences object per topic and wraps each component in a
 * PluginPanel. It adds those panels to a DefaultPreferencePanel under the system, manage or
 * extract group, depending on the desktop's import-upload mode and other flags, and then loads the
 * controls from the stores. Afterwards data flows two ways. panelChanged writes every panel back
 * into the stores and saves them. Change notifications from the stores reload the panels, except
 * while panelChanged is running.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.orbitx.interactive.construction.preference.ConstructionPreferenceManager;
import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.SnapPreferences;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * The UI of the Preferences dialog.
 */

public class PreferencesView implements I_PreferencesContext, UIFPreferenceManager.ChangeListener,
        ConstructionPreferenceManager.ChangeListener, SnapPreferences.ChangeListener, ActionListener {
    /**
     * Kept for the desktop's import-upload mode and as the argument for the panels that are built
     * from the desktop.
     */
    private UIFDesktop desktop;
    private JComponent rootPanel;
    private DefaultPreferencePanel preferencePanel;
    private PreferencesOfSelection selectionPreferences;
    private PreferencesOfView viewPreferences;
    private PreferencesOfWorkspace workspacePreferences;
    private PreferencesOfEditing editingPreferences;
    private PreferencesOfConstruction constructionPreferences;
    private PreferencesOfJDSA jdsaPreferences;
    private PreferencesOfDataSetList dataSetListPreferences;
    private PreferencesOfLibraries librariesPreferences;
    private PreferencesOfSoftwareUpdate softwareUpdatePreferences;
    private PreferencesOfDetectors detectorsPreferences;
    private PreferencesOfTags tagsPreferences;
    private PreferencesOf3DHoverMeasure hoverMeasurePreferences;
    private PreferencesOfStartup startupPreferences;
    private UIFPreferenceManager uifPreferenceManager;
    private SnapPreferences snapPreferences;
    private ConstructionPreferenceManager constructionPreferenceManager;
    private ToolAction selectionAction;
    private ToolAction mapCanvasAction;
    private ToolAction workspaceAction;
    private ToolAction editingAction;
    private ToolAction constructionAction;
    private ToolAction databasesAction;
    private ToolAction dataSetListAction;
    private ToolAction detectorsAction;
    private ToolAction tagsAction;
    private ToolAction hoverMeasureAction;
    private ToolAction startupAction;
    private PluginPanel dataSetListPanel;
    private PluginPanel selectionPanel;
    private PluginPanel editingPanel;
    private PluginPanel mapCanvasPanel;
    private PluginPanel workspacePanel;
    private PluginPanel constructionPanel;
    private PluginPanel databasesPanel;
    private PluginPanel detectorsPanel;
    private PluginPanel tagsPanel;
    private PluginPanel hoverMeasurePanel;
    private PluginPanel startupPanel;
    /**
     * Set only for the duration of panelChanged. While it is true, the three preferencesChanged
     * handlers return at once, so a notification raised while the panels are being written out
     * does not copy store values back into the panels halfway through.
     */
    private boolean updating;
    /**
     * Handed to the DefaultPreferencePanel at construction; PreferencesWindow passes itself here.
     */
    private DefaultPreferencePanel.Context context;

    /**
     * Read once from the desktop at construction. When it is true, the databases, detectors,
     * editing and 3D hover panels are left out of the extract group.
     */
    private boolean importUpload;

    /**
     * Creates the preferences view, builds the preference panels and registers
     * itself as listener of the given preference managers.
     *
     * @param Context
     * @param aPreferenceManager
     * @param snapPreferences
     * @param constructionPreferenceManager
     */
    public PreferencesView(UIFDesktop desktop,
                           DefaultPreferencePanel.Context Context,
                           UIFPreferenceManager aPreferenceManager,
                           SnapPreferences snapPreferences,
                           ConstructionPreferenceManager constructionPreferenceManager) {
        // The view subscribes to all three stores before any panel exists. The panels are filled
        // later by copyPreferencesToPanels at the end of the constructor.
        this.desktop = desktop;
        this.context = Context;
        this.uifPreferenceManager = aPreferenceManager;
        this.uifPreferenceManager.addChangeListener(this);
        this.snapPreferences = snapPreferences;
        this.snapPreferences.addChangeListener(this);
        this.constructionPreferenceManager = constructionPreferenceManager;
        this.constructionPreferenceManager.addChangeListener(this);
        this.importUpload = desktop.isImportUpload();

        // Each action carries the language key for its panel. copyFromAction later takes the
        // panel's label and icon from it. The detectors, tags and startup actions also get an
        // explicit label, tooltip and icon.
        this.workspaceAction = ToolActionFactory.create("",
                "torvibex.preferences.workspace", null);
        this.mapCanvasAction = ToolActionFactory.create("",
                "torvibex.preferences.mapcanvas", null);
        this.selectionAction = ToolActionFactory.create("",
                "torvibex.preferences.selection", null);
        this.editingAction = ToolActionFactory.create("",
                "torvibex.preferences.editing", null);
        this.constructionAction = ToolActionFactory.create("",
                "torvibex.preferences.construction", null);
        this.databasesAction = ToolActionFactory.create("", "torvibex.preferences.databases", null);
        this.dataSetListAction = ToolActionFactory.create("",
                "torvibex.preferences.datasetlist", null);
        this.detectorsAction = ToolActionFactory.create("",
                "torvibex.preferences.detectors", "Detectors",
                "The detectors preferences", Resources.getImageIcon("prefs_detectors.png"), null);
        this.tagsAction = ToolActionFactory.create("", "torvibex.preferences.tags",
                "Tags", "The tags preferences", Resources.getImageIcon("prefs_tags.png"),
                null);
        this.hoverMeasureAction = ToolActionFactory.create("",
                "torvibex.preferences.3d_hover", null);
        this.startupAction = ToolActionFactory.create("", "torvibex.preferences.startup", "Startup",
                "The startup preferences",
                Resources.getImageIcon("prefs_startup.png"), null);
        // The root panel holds either the full preference panel or, in the simplified
        // import-upload case, only the startup component.
        rootPanel = OrbitComponents.createPanel(new BorderLayout());
        rootPanel.setMinimumSize(new Dimension(120, 100));
        selectionPreferences = new PreferencesOfSelection(this);
        workspacePreferences = new PreferencesOfWorkspace(this);
        editingPreferences = new PreferencesOfEditing(this);
        constructionPreferences = new PreferencesOfConstruction(this);
        // The databases and hover preferences take no reference to this view, and
        // copyPreferencesToPanels and panelChanged do not sync them. The same is true of the
        // detectors, tags and startup preferences.
        jdsaPreferences = new PreferencesOfJDSA();
        viewPreferences = new PreferencesOfView(desktop, this);
        dataSetListPreferences = new PreferencesOfDataSetList(this);
        librariesPreferences = new PreferencesOfLibraries(this);
        softwareUpdatePreferences = new PreferencesOfSoftwareUpdate(this);
        detectorsPreferences = new PreferencesOfDetectors(desktop);
        tagsPreferences = new PreferencesOfTags(desktop);
        hoverMeasurePreferences = new PreferencesOf3DHoverMeasure(desktop, desktop.getPreferenceManager());
        startupPreferences = new PreferencesOfStartup(desktop);
        preferencePanel = new DefaultPreferencePanel(context);
        dataSetListPanel = new PluginPanel(null, dataSetListPreferences.getComponent()).
                copyFromAction(dataSetListAction);
        selectionPanel = new PluginPanel(null, selectionPreferences.getComponent()).
                copyFromAction(selectionAction);
        editingPanel = new PluginPanel(null, editingPreferences.getComponent()).copyFromAction(editingAction);
        mapCanvasPanel = new PluginPanel(null, viewPreferences.getComponent()).copyFromAction(mapCanvasAction);
        workspacePanel = new PluginPanel(null, workspacePreferences.getComponent()).copyFromAction(workspaceAction);
        constructionPanel = new PluginPanel(null, constructionPreferences.getComponent()).
                copyFromAction(constructionAction);
        databasesPanel = new PluginPanel(null, jdsaPreferences.getComponent()).copyFromAction(databasesAction);
        detectorsPanel = new PluginPanel(null, detectorsPreferences.getComponent()).copyFromAction(detectorsAction);
        tagsPanel = new PluginPanel(null, tagsPreferences.getComponent()).copyFromAction(tagsAction);
        hoverMeasurePanel = new PluginPanel(null, hoverMeasurePreferences.getComponent()).
                copyFromAction(hoverMeasureAction);
        // The labels from the hover action are replaced by language settings, with "3D Hover" and
        // "3D Hover and Measurements" as defaults.
        hoverMeasurePanel.setShortLabel(Settings.getLanguage("torvibex.preferences.3d_hover.short_label", "3D Hover"));
        hoverMeasurePanel.setLabel(Settings.getLanguage("torvibex.preferences.3d_hover.label", "3D Hover and Measurements"));
        startupPanel = new PluginPanel(null, startupPreferences.getComponent()).copyFromAction(startupAction);
        // The construction panel depends only on this workspace-element flag. It does not depend
        // on import-upload mode.
        boolean displayconstruction = UIFWorkspaceElement.isVisible2("torvibex_preference_settings");
        // The system and manage panels are added in every mode. The integer given with each panel
        // is passed through unchanged.
        preferencePanel.addSystemPanel(workspacePanel, 1);
        preferencePanel.addSystemPanel(dataSetListPanel,
                    2);
        preferencePanel.addSystemPanel(mapCanvasPanel, 3);
        preferencePanel.addSystemPanel(selectionPanel, 4);
        preferencePanel.addSystemPanel(startupPanel,
                5);
        preferencePanel.addManagePanel(tagsPanel, 7);

        // The extract panels are added in the order 15, 19, 17, 18, 14. The integers therefore do
        // not follow the call order.
        if (!importUpload) {
            preferencePanel.addExtractPanel(databasesPanel, 15);
        }
        // The detectors panel needs two things: import-upload mode must be off and there must be
        // at least one detector.
        if (!importUpload && detectorsPreferences.hasDetectors()) {
            preferencePanel.addExtractPanel(detectorsPanel, 19);
        }
        if (!importUpload) {
            preferencePanel.addExtractPanel(editingPanel, 17);
        }
        if (displayconstruction) {
            preferencePanel.addExtractPanel(constructionPanel, 18);
        }

        if (!importUpload) {
            preferencePanel.addExtractPanel(hoverMeasurePanel, 14);
        }
        // The full panel is shown unless import-upload is on and the application is simplified.
        // Example: import-upload true and simplified true gives false || false, so the else branch
        // shows only the startup preferences inside a 5-pixel empty border. Import-upload true
        // with simplified false still shows the full panel.
        if (!desktop.isImportUpload() || !Start.isSimplifiedApplication()) {
            rootPanel.add(preferencePanel.getComponent(), BorderLayout.CENTER);
        }
        else{
            JPanel contentPanel = OrbitComponents.createPanel(new BorderLayout());
            contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            contentPanel.add(startupPreferences.getComponent(), BorderLayout.CENTER);
            rootPanel.add(contentPanel, BorderLayout.CENTER);
        }
        // This must run after every preferences object is built, because it calls into them. It
        // must also run before the map-CRS step below.
        copyPreferencesToPanels();

        // The setting defaults to "false", and Numbers.getBoolean falls back to false. When the
        // setting is true, the point-cloud map-CRS option is selected. panelChanged then writes
        // all panels to the stores and saves them. This is why the panels must already hold the
        // loaded values at this point; otherwise their prior contents would be saved.
        boolean mapCRSBehaviorCellOverPOintCloudIsVisible = Numbers.getBoolean(Settings.get("preference.map_crs.visible_point_cloud", "false"), false);
        if(mapCRSBehaviorCellOverPOintCloudIsVisible){
            viewPreferences.setSelectedMapCRSBehaviorPointCloud();
            panelChanged();
        }
    }

    public DefaultPreferencePanel getPreferencePanel() {
        return preferencePanel;
    }

    public JComponent getComponent() {
        return rootPanel;
    }

    public JPopupMenu getPopupMenu() {
        // The menu is built by the preference panel with this view passed in. Selections that
        // arrive as menu items go through actionPerformed below.
        return preferencePanel.getPopupMenu(this);
    }

    public void setFontPopupMenu(JPopupMenu fontPopup) {
        preferencePanel.setFontPopupMenu(fontPopup);
    }

    /**
     * Resolves a panel from a group constant and a function name. If either argument is null, or
     * the group is unknown, the result is null. Known names return this view's own field even when
     * the panel was never added. For example, the extract group with "3d_hover_measure" returns
     * hoverMeasurePanel even in import-upload mode. Any other name is looked up in that group of
     * the preference panel.
     */
    public PluginPanel getPluginPanel(String group, String com_function) {
        if (group==null || com_function==null){
            return null;
        }
        if(group.equals(DefaultPreferencePanel.PREFERENCE_GROUP_SYSTEM)){
            if (com_function.equals("workspace")) {
                return workspacePanel;
            }
            else if (com_function.equals("datasetlist")) {
                return dataSetListPanel;
            }
            else if (com_function.equals("mapcanvas")) {
                return mapCanvasPanel;
            }
            else if (com_function.equals("selection")) {
                return selectionPanel;
            }
            else if (com_function.equals("startup")) {
                return startupPanel;
            }
            else {
                return preferencePanel.findSystemPanelByName(com_function);
            }
        }
        else if (group.equals(DefaultPreferencePanel.PREFERENCE_GROUP_MANAGE)){
            if (com_function.equals("tags")) {
                return tagsPanel;
            }
            else {
                return preferencePanel.findManagePanelByName(com_function);
            }
        }
        else if (group.equals(DefaultPreferencePanel.PREFERENCE_GROUP_EXTRACT)){
            if (com_function.equals("databases")) {
                return databasesPanel;
            }
            else if (com_function.equals("detectors")) {
                return detectorsPanel;
            }
            else if (com_function.equals("editing")) {
                return editingPanel;
            }
            else if (com_function.equals("construction")) {
                return constructionPanel;
            }
            else if (com_function.equals("3d_hover_measure")) {
                return hoverMeasurePanel;
            }
            else {
                return preferencePanel.findExtractPanelByName(com_function);
            }
        }
        else {
            return null;
        }
    }

    @Override
    public UIFPreferenceManager getPreferences() {
        return uifPreferenceManager;
    }

    @Override
    public SnapPreferences getSnapPreferences() {
        return snapPreferences;
    }

    public PreferencesOfDetectors getDetectorsPreferences() {
        return detectorsPreferences;
    }

    /**
     * The next three methods forward straight to one topic panel. PreferencesWindow calls the
     * tooltip and storage-unit ones each time the dialog is shown.
     */
    public void setSelectedCheckboxStatusBar(boolean selected) {
        viewPreferences.setSelectedStatusBar(selected);
    }

    public void setTooltipBeta() {
        startupPreferences.setTooltipBeta();
    }

    public void setStorageUnitPanelVisible(boolean visible) {
        workspacePreferences.setStorageUnitPanelVisible(visible);
    }

    /**
     * The content of the panels gets from the preference manager.
     */
    private void copyPreferencesToPanels() {
        // The editing panel reads from two stores, snap and construction. panelChanged writes to
        // the stores in this same order.
        editingPreferences.copyPreferencesToPanel(snapPreferences);
        editingPreferences.copyPreferencesToPanel(constructionPreferenceManager);
        selectionPreferences.copyPreferencesToPanel(uifPreferenceManager);
        viewPreferences.copyPreferencesToPanel(uifPreferenceManager);
        workspacePreferences.copyPreferencesToPanel(uifPreferenceManager);
        constructionPreferences.copyPreferencesToPanel(constructionPreferenceManager);
        dataSetListPreferences.copyPreferencesToPanel(uifPreferenceManager);
        librariesPreferences.copyPreferencesToPanel(uifPreferenceManager);
        softwareUpdatePreferences.copyPreferencesToPanel(uifPreferenceManager);
        // This is the only place the topic panels are loaded from the stores. It is reached from
        // the constructor and from the change handlers.
        Message.printDebug("PreferencesView", "Copied preferences to panels.");
    }

    /**
     * The content of the panels is copied to the preference managers, which are then saved.
     */
    public void panelChanged() {
        // Every topic panel is written back on any single change. All three stores are saved
        // afterwards, whichever panel changed.
        updating = true;
        editingPreferences.copyPanelToPreferences(snapPreferences);
        editingPreferences.copyPanelToPreferences(constructionPreferenceManager);
        selectionPreferences.copyPanelToPreferences(uifPreferenceManager);
        viewPreferences.copyPanelToPreferences(uifPreferenceManager);
        workspacePreferences.copyPanelToPreferences(uifPreferenceManager);
        constructionPreferences.copyPanelToPreferences(constructionPreferenceManager);
        dataSetListPreferences.copyPanelToPreferences(uifPreferenceManager);
        librariesPreferences.copyPanelToPreferences(uifPreferenceManager);
        softwareUpdatePreferences.copyPanelToPreferences(uifPreferenceManager);
        Message.printDebug("PreferencesView", "Copied panels to preferences.");
        // Saving happens only after all the copying is done, so each store is saved with the
        // values of every panel.
        this.uifPreferenceManager.savePreferences();
        this.snapPreferences.savePreferences();
        this.constructionPreferenceManager.savePreferences();
        updating = false;
    }

    /**
     * Copies the preferences to the panels (if preferences changed).
     */
    @Override
    public void preferencesChanged(UIFPreferenceManager pm) {
        // This guard is also what makes the reload in panelChanged's caller path safe. A reload
        // only happens for changes made outside this view.
        if (updating) {
            return;
        }
        copyPreferencesToPanels();
    }

    @Override
    public void preferencesChanged(SnapPreferences sp) {
        if (updating) {
            return;
        }
        copyPreferencesToPanels();
    }

    @Override
    public void preferencesChanged(ConstructionPreferenceManager cp) {
        if (updating) {
            return;
        }
        copyPreferencesToPanels();
    }

    /**
     * Shows the data set list panel.
     */
    public void showPanelDataSetList() {
        // showPanel is keyed by the visible label, so the data set list panel is found through its
        // action's label.
        preferencePanel.showPanel(dataSetListAction.getLabel());
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object ob;
        // The panel is chosen by the clicked menu item's text, which must match a panel label.
        // Events from sources that are not menu items are ignored.
        if ((ob = actionEvent.getSource()) instanceof JMenuItem) {
            JMenuItem menuItem = (JMenuItem) ob;
            preferencePanel.showPanel(menuItem.getText());
        }
    }
}
