package com.torvibex.app.framework.workspace;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.ComponentWrapper;
import com.torvibex.tool.ui.component.ONavigator;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class DefaultPreferencePanel implements PreferencePanel {

    /**
     * These are computed once at class load from the language settings. The same strings serve as
     * the navigator group keys passed to createGroups and addItem.
     */
    public static final String PREFERENCE_GROUP_SYSTEM = Settings.
            getLanguage("torvibex.preference.system.title", "System");

    public static final String PREFERENCE_GROUP_MANAGE = Settings.
            getLanguage("torvibex.preference.manage.title", "Manage");

    public static final String PREFERENCE_GROUP_EXTRACT = Settings.
            getLanguage("torvibex.preference.extract.title", "Extract");

    /**
     * Names of the preference items
     */
    public static final String PREFERENCE_ITEM_SELECTION = "selection";
    public static final String PREFERENCE_ITEM_MAPCANVAS = "mapcanvas";
    public static final String PREFERENCE_ITEM_WORKSPACE = "workspace";
    public static final String PREFERENCE_ITEM_EDITING = "editing";
    public static final String PREFERENCE_ITEM_CONSTRUCTION = "construction";
    public static final String PREFERENCE_ITEM_DATABASES = "databases";
    public static final String PREFERENCE_ITEM_DATASETLIST = "datasetlist";
    public static final String PREFERENCE_ITEM_DETECTORS = "detectors";
    public static final String PREFERENCE_ITEM_TAGS = "tags";
    public static final String PREFERENCE_ITEM_3D_HOVER_MEASURE = "3d_hover_measure";
    public static final String PREFERENCE_ITEM_STARTUP = "startup";

    /**
     * Definition of preference item numbers
     */
    public static final int PREFERENCE_INDEX_WORKSPACE = 1;
    public static final int PREFERENCE_INDEX_DATASETLIST = 2;
    public static final int PREFERENCE_INDEX_MAPCANVAS = 3;
    public static final int PREFERENCE_INDEX_SELECTION = 4;
    public static final int PREFERENCE_INDEX_STARTUP = 5;
    public static final int PREFERENCE_INDEX_CATALOG = 6;
    public static final int PREFERENCE_INDEX_TAGS = 7;
    public static final int PREFERENCE_INDEX_MAPPING = 8;
    public static final int PREFERENCE_INDEX_AERIAL = 9;
    public static final int PREFERENCE_INDEX_MOBILE = 10;
    public static final int PREFERENCE_INDEX_OBLIQUE = 11;
    public static final int PREFERENCE_INDEX_TERRESTRIAL = 12;
    public static final int PREFERENCE_INDEX_INDOOR = 13;
    public static final int PREFERENCE_INDEX_3D_HOVER_MEASURE = 14;
    public static final int PREFERENCE_INDEX_DATABASES = 15;
    public static final int PREFERENCE_INDEX_ASSETS = 16;
    public static final int PREFERENCE_INDEX_EDITING = 17;
    public static final int PREFERENCE_INDEX_CONSTRUCTION = 18;
    public static final int PREFERENCE_INDEX_DETECTORS = 19;
    public static final int PREFERENCE_INDEX_INSIGHTS = 20;
    public static final int PREFERENCE_INDEX_IMAGE_ANNO = 21;
    public static final int PREFERENCE_INDEX_PAR_EXTRACT = 22;
    public static final int PREFERENCE_INDEX_CLASHES = 23;
    public static final int PREFERENCE_INDEX_SHAPE_CREATOR = 24;
    public static final int PREFERENCE_INDEX_MASK_CREATOR = 25;
    public static final int PREFERENCE_INDEX_SOFT = 26;

    // The root navigator panel
    private ONavigator navigator;

    // The main context for opening the preference panel
    private Context context;

    // The list of manage panels (according to their extension)
    private Map<AppExtension, List<PluginPanel>> manageLists;

    // The list of extract panels (according to their extension)
    private Map<AppExtension, List<PluginPanel>> extractLists;

    // The list of plugin not attached to an extension
    private List<PluginPanel> unassignedPanels;

    // A map between the panel and the wrapper components
    private Map<PluginPanel, ComponentWrapper> wrappers;

    /**
     * Creation of the navigator (with groups) and the lists of panels.
     */
    public DefaultPreferencePanel(Context context) {
        this.context = context;

        navigator = new ONavigator(false);
        navigator.createGroups(new String[]{PREFERENCE_GROUP_SYSTEM,
                PREFERENCE_GROUP_MANAGE, PREFERENCE_GROUP_EXTRACT});

        manageLists = new HashMap<AppExtension, List<PluginPanel>>();
        extractLists = new HashMap<AppExtension, List<PluginPanel>>();
        wrappers = new HashMap<PluginPanel, ComponentWrapper>();
        unassignedPanels = new ArrayList<PluginPanel>();
    }

    public JComponent getComponent() {
        return navigator.getComponent();
    }

    public JPopupMenu getPopupMenu(ActionListener listener) {
        return navigator.getPopupMenu(listener);
    }

    public void setFontPopupMenu(JPopupMenu menu) {
        navigator.setFontPopupMenu(menu);
    }

    @Override
    public void addSystemPanel(PluginPanel panel, int traceOrder) {
        ComponentWrapper wrapper = navigator.addItem(PREFERENCE_GROUP_SYSTEM, panel.getShortLabel(),
                panel.getLabel(), panel.getIcon(), panel.getComponent(), traceOrder);
        wrappers.put(panel, wrapper);
    }

    @Override
    public void addManagePanel(PluginPanel panel, int traceOrder) {
        // Identify the dedicated list
        List<PluginPanel> list = manageLists.get(panel.getExtension());
        // Panels without an extension go to unassignedPanels, which the extract group shares. Such
        // a panel is therefore accepted only by whichever of addManagePanel or addExtractPanel
        // runs first. The null key is never stored in manageLists.
        if (panel.getExtension()==null) {
            list = unassignedPanels;
        }

        // If the list was not yet created
        if (list==null) {
            list = new ArrayList<PluginPanel>();
            manageLists.put(panel.getExtension(), list);
        }

        // In case the panel already exists within the current set of panels, we do not
        // add it to the list
        if (list.contains(panel)) {
            return;
        }

        // Add the panel to the navigator and store the related wrapper
        ComponentWrapper wrapper = navigator.addItem(PREFERENCE_GROUP_MANAGE, panel.getShortLabel(),
                panel.getLabel(), panel.getIcon(), panel.getComponent(), traceOrder);
        wrappers.put(panel, wrapper);

        // Add the panel to the dedicated list
        list.add(panel);
    }

    @Override
    public void addExtractPanel(PluginPanel panel, int traceOrder) {
        // Identify the dedicated list
        List<PluginPanel> list = extractLists.get(panel.getExtension());
        // This is the same shared list as in addManagePanel, so a null-extension panel already
        // added as a manage panel is skipped here.
        if (panel.getExtension()==null) {
            list = unassignedPanels;
        }

        // If the list was not yet created
        if (list==null) {
            list = new ArrayList<PluginPanel>();
            extractLists.put(panel.getExtension(), list);
        }

        // In case the panel already exists within the current set of panels, we do not
        // add it to the list
        if (list.contains(panel)) {
            return;
        }

        // Add the panel to the navigator and store the related wrapper
        ComponentWrapper wrapper = navigator.addItem(PREFERENCE_GROUP_EXTRACT,
                panel.getShortLabel(), panel.getLabel(), panel.getIcon(),
                panel.getComponent(), traceOrder);
        wrappers.put(panel, wrapper);

        // Add the panel to the dedicated list
        list.add(panel);
    }

    @Override
    public void removePanel(PluginPanel panel) {
        // Remove the panel from the related navigator item
        ComponentWrapper wrapper;
        // The wrapper lookup also covers system panels, which are held in no list.
        if ((wrapper = wrappers.get(panel)) != null) {
            navigator.removeItem(wrapper);
            wrappers.remove(panel);
        }

        // Parse the manage lists and remove the panel from any of them
        for (List<PluginPanel> list : manageLists.values()) {
            // Every list is scanned because the caller gives neither group nor extension.
            list.remove(panel);
        }
        // Parse the extract lists and remove the panel from any of them
        for (List<PluginPanel> list : extractLists.values()) {
            list.remove(panel);
        }
        // Remove the panel from the unassigned list of panels
        unassignedPanels.remove(panel);
    }

    @Override
    public void removeAll(AppExtension extension) {
        List<PluginPanel> list = new ArrayList<PluginPanel>();

        // First we explore the manage items
        List<PluginPanel> manageFound;
        // An extension with no manage panels gives null here. A null extension also finds nothing,
        // because null is never a key, so unassigned panels are left in place.
        if ((manageFound = manageLists.get(extension)) != null) {
            list.addAll(manageFound);
        }
        // We call a removePanel to each of them
        for (PluginPanel panel : list) {
            // Iterating a copy is required, because removePanel deletes from manageFound itself
            // and would otherwise throw ConcurrentModificationException.
            removePanel(panel);
        }
        // We remove the extension list from the general map
        manageLists.remove(extension);

        // Then, we explore the extract items
        list = new ArrayList<PluginPanel>();
        List<PluginPanel> extractFound;
        if ((extractFound = extractLists.get(extension)) != null) {
            list.addAll(extractFound);
        }
        // We call a removePanel to each of them
        for (PluginPanel panel : list) {
            // Iterate the copy here too, since removePanel also edits extractFound.
            removePanel(panel);
        }
        // We remove the extension list from the general map
        extractLists.remove(extension);
    }

    @Override
    public void showPanel(PluginPanel panel) {
        // Unregistered panels are ignored. With a null context, only the navigator item is
        // selected and no window opens.
        ComponentWrapper wrapper = wrappers.get(panel);
        if (wrapper != null) {
            navigator.openItem(wrapper);
            if (context != null) {
                context.openPreferenceWindow();
            }
        }
    }

    public void showPanel(String name) {
        if(name == null) {
            return;
        }
        Message.print("DefaultPreferencePanel", "Try to open preference panel with name : " + name);
        Set<PluginPanel> panels = wrappers.keySet();
        for(PluginPanel panel : panels) {
            // This matches the display label, not the intern name. If labels repeat, the panel
            // that is opened depends on HashMap iteration order. System panels are included.
            if (name.equals(panel.getLabel())) {
                showPanel(panel);
                return;
            }
        }
    }

    @Override
    public PluginPanel findPanelByComponent(JComponent component) {
        // Panels are compared by identity. System panels are never found, because they are kept
        // only in wrappers.
        for (List<PluginPanel> list : manageLists.values()) {
            for (PluginPanel panel : list) {
                if (panel.getComponent() == component) {
                    return panel;
                }
            }
        }
        for (List<PluginPanel> list : extractLists.values()) {
            for (PluginPanel panel : list) {
                if (panel.getComponent() == component) {
                    return panel;
                }
            }
        }
        for (PluginPanel panel : unassignedPanels) {
            if (panel.getComponent() == component) {
                return panel;
            }
        }
        return null;
    }

    public PluginPanel findSystemPanelByName(String internName) {
        // Despite the name, this searches every registered panel, including manage and extract
        // ones, because wrappers holds them all. A null internName never matches.
        Set<PluginPanel> panels = wrappers.keySet();

        for(PluginPanel panel : panels) {
            String panelInternName = panel.getInternName();
            if(panelInternName != null && panelInternName.equals(internName)) {
                return panel;
            }
        }

        return null;
    }

    public PluginPanel findManagePanelByName(String internName) {
        // Panels without an extension are not found here, because they live only in
        // unassignedPanels.
        for (List<PluginPanel> list : manageLists.values()) {
            for (PluginPanel panel : list) {
                String panelInternName = panel.getInternName();
                if(panelInternName != null && panelInternName.equals(internName)) {
                    return panel;
                }
            }
        }
        return null;
    }

    public PluginPanel findExtractPanelByName(String internName) {
        // As with manage panels, null-extension panels are only in unassignedPanels and are missed
        // here.
        for (List<PluginPanel> list : extractLists.values()) {
            for (PluginPanel panel : list) {
                String panelInternName = panel.getInternName();
                if(panelInternName != null && panelInternName.equals(internName)) {
                    return panel;
                }
            }
        }
        return null;
    }

    /**
     * Lets the owner bring up the window that holds this panel when showPanel opens an item.
     */
    public interface Context {

        void openPreferenceWindow();

    }
}
