package com.torvibex.app.framework.workspace;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OTabPanel;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.tool.ui.plaf.OFixedWidthButtonUI;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Default implementation of the <code>TabArea</code> interface
 *
 */

public class DefaultTabArea implements TabArea, ToolAction.Listener, ChangeListener {
    /**
     * The extension's reply to this action is turned into text and read as a boolean, with false
     * as the default. A null reply means false, so does an exception.
     */
    public final static String ACTION_CAN_OPEN_SIDEBAR = "can_open_sidebar";
    /**
     * This is sent to the selected panel's extension only. Panels without an extension never
     * receive it.
     */
    public final static String ACTION_OPEN_SIDEBAR = "open_sidebar";

    // Main panel
    private OTabPanel tabPanel;

    private OToolBar toolBar;
    private ToolAction detachAction;
    private ToolAction reattachAction;
    private ToolAction sidebarAction;

    private JButton detachButton;
    private JButton reattachButton;
    private OToolBar rightToolBar;

    // The plugin panels
    private Map<AppExtension, List<PluginPanel>> extensionPanels;

    // Panel with no extension managed !!
    private List<PluginPanel> noExtensionPanels;

    // Listeners
    private ArrayList<ITabAreaListener> listeners;


    /**
     * Creates an instance of <code>DefaultTabArea</code>
     */
    public DefaultTabArea(boolean withToolBar) {
        // Create the tab panel and its tool bar
        tabPanel = new OTabPanel(0f, 1f, 0);
        // Every component passed to addRightToolbar goes into this bar, including rightToolBar
        // itself. The bar is shown only when withToolBar is true.
        toolBar = OrbitComponents.createToolBar();
        toolBar.setForceButtonStyle(true, new OFixedWidthButtonUI());

        detachAction = ToolActionFactory.create("", "tool.action.detach_object_inspector",
                "Detach Object Inspector", "Detach the Object Inspector to the right", this);
        detachAction.setIcon(new ImageIcon(Resources.getImage("action_datasetlist_show.png")));

        reattachAction = ToolActionFactory.create("", "tool.action.reattach_object_inspector",
                "Re-attach Object Inspector", "Re-attach the Object Inspector to the main Tab", this);
        reattachAction.setIcon(new ImageIcon(Resources.getImage("action_datasetlist_hide.png")));

        sidebarAction = ToolActionFactory.create("", "tool.action.open_sidebar",
                "Open sidebar", null, this);

        // This action belongs to the tab panel. Its button is placed in the bar next to the
        // sidebar button.
        ToolAction detachCurrentTabAction = tabPanel.getDetachCurrentTabAction();

        // These two buttons are created once and kept. stateChanged removes them from rightToolBar
        // and adds the same instances back.
        detachButton = detachAction.createButton();
        reattachButton = reattachAction.createButton();

        // This bar is emptied and refilled on every tab change, so it must only hold the detach
        // and reattach buttons.
        rightToolBar = OrbitComponents.createToolBar();
        rightToolBar.setForceButtonStyle(true, new OFixedWidthButtonUI());

        // Add the tool bar
        addRightToolbar(rightToolBar);
        // The order of these calls is the left-to-right order in the bar: rightToolBar, then
        // sidebar, then detach current tab.
        addRightToolbar(sidebarAction.createButton());
        addRightToolbar(detachCurrentTabAction.createButton());
        if (withToolBar) {
            tabPanel.addRight(toolBar);
        }

        // stateChanged reads the panel lists, so they must exist before the first tab is inserted.
        tabPanel.addChangeListener(this);


        // Instantiate the other objects
        extensionPanels = new HashMap<>();
        noExtensionPanels = new ArrayList<>();
        listeners = new ArrayList<>();
    }

    /**
     * Get the component that is handled by this <code>TabArea</code>
     *
     * @return The JComponent that can be added to the GUI
     */
    public JComponent getComponent() {
        return tabPanel;
    }

    /**
     * Add a JComponent to the top-right of the tab area.
     *
     * @param component The component to add
     */
    public void addRightToolbar(JComponent component) {
        toolBar.addRight(component);
    }

    /**
     * Enable or disable all the tabs.
     *
     * @param enable True to enable, false to disable.
     */
    @Override
    public void setEnabledTabs(boolean enable) {
        tabPanel.getTabCount();
        // The tab count is read again on each pass. All tabs present at call time are covered,
        // including detached ones.
        for (int i = 0; i < tabPanel.getTabCount(); i++) {
            tabPanel.setEnabledAt(i, enable);
        }
    }

    /**
     * Order the tab components according to the settings.
     */
    private void orderTabs() {
        // The setting is a comma-separated list of names, matched exactly with no trimming. Each
        // name is a system panel's intern name or an extension name, and matching tabs are moved
        // to the front in list order. For example, "catalog,MyExt" puts the catalog tab at 0 and
        // every MyExt tab at 1, 2 and so on. Tabs not listed keep their relative order after
        // those.
        String order = Settings.get("client.display_order.tabs");
        if (order == null) {
            return;
        }
        // Removing and reinserting tabs can change which tab is selected. The selection is
        // captured here and restored at the end without logging an error.
        PluginPanel selected = getSelectedPanel();
        if (selected != null) {
            Message.print("DefaultTabArea", "Selected plugin panel = " + selected.getLabel());
        }
        int pos = 0;
        Message.print("DefaultTabArea", "Order the tabs with list : " + order);
        String[] split = order.split(",");
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            for (PluginPanel panel : noExtensionPanels) {
                String intern = panel.getInternName();
                if (intern != null && intern.equals(s)) {
                    int index = tabPanel.indexOfTab((Component) panel.getComponent());
                    if (index >= 0) {
                        // The enabled state is read before removal and applied again after
                        // insertion, so reordering keeps disabled tabs disabled.
                        boolean enabled = tabPanel.isEnabledAt(index);
                        tabPanel.removeTabAt(index);
                        tabPanel.insertTab(getTabTitle(panel),
                                (JComponent) panel.getComponent(), pos);
                        tabPanel.setEnabledAt(pos, enabled);

                        pos++;
                    }
                }
            }
            // If two extensions share a name, their tabs follow the HashMap key order, which is
            // unspecified.
            for (AppExtension ext : extensionPanels.keySet()) {
                if (ext != null) {
                    String extName = ext.getExtensionName();
                    if (extName != null) {
                        for (PluginPanel panel : extensionPanels.get(ext)) {
                            if (extName.equals(s)) {
                                int index = tabPanel.indexOfTab((Component) panel.getComponent());
                                if (index >= 0) {
                                    boolean enabled = tabPanel.isEnabledAt(index);
                                    tabPanel.removeTabAt(index);
                                    tabPanel.insertTab(getTabTitle(panel),
                                            (JComponent) panel.getComponent(), pos);
                                    tabPanel.setEnabledAt(pos, enabled);
                                    pos++;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (selected != null) {
            selectPanel(selected, false);
        }
    }


    /**
     * Add a plugin panel to the <code>TabArea</code>
     *
     * @param panel The panel to add
     */
    @Override
    public void addPanel(PluginPanel panel) {
        if (!(panel.getComponent() instanceof Component)) {
            throw new RuntimeException("Only JComponent plugins are " +
                    "supported by the tab area.");
        }
        // Panels without an extension go to noExtensionPanels. As a result, addPanel never puts a
        // null key into extensionPanels.
        List<PluginPanel> list = extensionPanels.get(panel.getExtension());
        if(panel.getExtension()==null){
            list=noExtensionPanels;
        }

        if (list == null) {
            list = new ArrayList<>();
            extensionPanels.put(panel.getExtension(), list);
        }
        // Adding the same panel twice is ignored. contains() uses equals, which PluginPanel does
        // not override, so this compares identity.
        if(list.contains(panel)){
            return;
        }
        list.add(panel);
        if(list==noExtensionPanels) {
            // "System" tabs are ALWAYS on top !!
            tabPanel.insertTab(getTabTitle(panel),(JComponent)panel.getComponent(), noExtensionPanels.size() - 1);
        }else{
            tabPanel.insertTab(getTabTitle(panel),(JComponent)panel.getComponent(), tabPanel.getTabCount());
        }
        // The configured order is applied after each insertion, so the insert position above only
        // holds for tabs the setting does not list.
        orderTabs();
    }


    /**
     * Remove a plugin panel from the <code>TabArea</code>
     *
     * @param panel The panel to remove
     */
    @Override
    public void removePanel(PluginPanel panel) {
        int index = tabPanel.indexOfTab((Component) panel.getComponent());
        // If the panel's tab is not found, nothing happens and the panel stays registered in its
        // list.
        if (index != -1) {
            int selectedIndex = tabPanel.getSelectedIndex();
            boolean selected = selectedIndex == index;
            boolean detached = tabPanel.isTabDetached(index);
            // A detached tab is reattached before removal. It is also treated as selected, so
            // another tab is shown afterwards.
            if (detached) {
                selected = true;
                tabPanel.setTabDetached(index, false);
            }
            tabPanel.removeTabAt(index);
            List<PluginPanel> list = extensionPanels.get(panel.getExtension());
            if(panel.getExtension()==null){
                list=noExtensionPanels;
            }
            if (list != null && list.contains(panel)) {
                Message.print("DefaultTabArea", "Remove panel : "+panel.getLabel());
                list.remove(panel);
            }
            if (selected) {
                // The fallback is the first system panel. Otherwise it is the first non-null panel
                // of the first non-null extension in HashMap order.
                if(noExtensionPanels.size()>0){
                    showPanel(noExtensionPanels.get(0));
                }else if(extensionPanels.size()>0){
                    // Show the first panel found among the extensions
                    outer:
                    for(AppExtension ext : extensionPanels.keySet()){
                        if(ext!=null){
                            for(PluginPanel tmp : extensionPanels.get(ext)){
                                if(tmp!=null){
                                    showPanel(tmp);
                                    break outer;
                                }
                            }
                        }
                    }
                }
            }
            orderTabs();
        }
    }

    /**
     * Remove all the panels added by the specified extension.
     * This method is called when the user disable the extension.
     *
     * @param e The extension
     */
    @Override
    public void removeAll(AppExtension e) {
        // Detached tabs are reattached before removal. The extension's key is dropped even if none
        // of its tabs were found. Selection is not changed, and the configured order is not
        // applied again.
        List<PluginPanel> list = extensionPanels.get(e);
        if (list != null) {
            for (PluginPanel panel : list) {
                JComponent c = (JComponent) panel.getComponent();
                int index = tabPanel.indexOfTab(c);
                if (index >= 0) {
                    boolean detached = tabPanel.isTabDetached(index);
                    if (detached) {
                        tabPanel.setTabDetached(index, false);
                    }
                    tabPanel.removeTabAt(index);
                }
            }
        }
        extensionPanels.remove(e);
    }


    /**
     * Reattache all the tabs
     */
    @Override
    public void reattachAllTabs() {
        Message.print("DefaultTabArea", "Reattach all tabs : "+tabPanel.getTabCount());
        for (int i = 0; i < tabPanel.getTabCount(); i++) {
            JComponent c = tabPanel.getTabComponent(i);
            // This looks up the index again from the component instead of using i directly.
            int index = tabPanel.indexOfTab(c);
            if (index >= 0) {
                boolean detached = tabPanel.isTabDetached(index);
                if (detached) {
                    tabPanel.setTabDetached(index, false);
                }
            }
        }

    }

    /**
     * Get the currently selected plugin panel (or null if there is no component
     * or if this tab is not found)
     *
     * @return The <code>PluginPanel</code>
     */
    private PluginPanel getSelectedPanel() {
        JComponent c = tabPanel.getSelectedComponent();
        if (c == null) {
            return null;
        }
        return findPanelByComponent(c);
    }

    /**
     * Find the PluginPanel object associated with the specified component.
     *
     * @param c The component
     * @return The plugin panel, or null if it has not been found
     */
    @Override
    public PluginPanel findPanelByComponent(JComponent c) {
        if (c == null) {
            return null;
        }

        // System panels are searched first. Matching is by identity of the component object.
        for (PluginPanel panel : noExtensionPanels) {
            if (panel.getComponent() == c) {
                return panel;
            }
        }
        for (AppExtension e : extensionPanels.keySet()) {
            for (PluginPanel panel : extensionPanels.get(e)) {
                if (panel.getComponent() == c) {
                    return panel;
                }
            }
        }
        return null;
    }

    /**
     * Find the PluginPanel object associated with the specified intern name.
     *
     * @param name The intern name
     * @return The plugin panel, or null if it has not been found
     */
    @Override
    public PluginPanel findPanelByInternName(String name) {
        if (name == null) {
            return null;
        }
        for (PluginPanel panel : noExtensionPanels) {
            if (panel.getInternName() != null && panel.getInternName().equals(name)) {
                return panel;
            }
        }
        for (AppExtension e : extensionPanels.keySet()) {
            for (PluginPanel panel : extensionPanels.get(e)) {
                if (panel.getInternName() != null && panel.getInternName().equals(name)) {
                    return panel;
                }
            }
        }
        return null;
    }

    /**
     * Show the tab for the specified plugin panel.
     *
     * @param panel The plugin panel
     */
    @Override
    public void showPanel(PluginPanel panel) {
        selectPanel(panel, true);
    }

    /**
     * Select a panel if it is in the tab area.
     *
     * @param panel     Panel to select
     * @param showError True if the error have to be displayed
     */
    private void selectPanel(PluginPanel panel, boolean showError) {
        int selectedIndex = tabPanel.indexOfTab((Component) panel.getComponent());
        // A panel that has no tab is logged only when showError is true. orderTabs passes false.
        if (selectedIndex != -1) {
            tabPanel.setSelectedIndex(selectedIndex);
        } else {
            if (showError) {
                Message.printError("DefaultTabArea", "Panel not found : "+panel.getLabel());
            }
        }
    }

    /**
     * Determine if the specified plugin panel is currently displayed in the
     * <code>TabArea</code>.
     *
     * @param panel The plugin panel
     * @return True if the panel is currently shown in the tabs, false otherwise
     */
    @Override
    public boolean isShowingPanel(PluginPanel panel) {
        // This returns true only when the panel's tab exists and is the selected one, not merely
        // present.
        int selectedIndex = tabPanel.getSelectedIndex();
        if (selectedIndex < 0) {
            return false;
        }
        int tabIndex = tabPanel.indexOfTab((Component) panel.getComponent());
        if (tabIndex < 0) {
            return false;
        }
        return tabIndex == selectedIndex;
    }

    /**
     * Get the tab title for the specified <code>PluginPanel</code>
     *
     * @param panel The plugin panel
     * @return The title
     */
    private static String getTabTitle(PluginPanel panel) {
        String title = panel.getLabel();
        // A label equal to "ContextShare", ignoring case, is returned as is, without the beta
        // marker.
        if (title != null && title.equalsIgnoreCase("ContextShare")) {
            return title;
        }
        String[] split = Strings.split(title, " ");
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            boolean allUpper = true;
            // A word with no lowercase letter is kept as is, for example "3D" or "GIS". Any other
            // word is lowercased and then capitalised. For example, "sLICE view" becomes "Slice
            // View".
            for (int j = 0; j < s.length(); j++) {
                if (Character.isLetter(s.charAt(j)) &&
                        Character.isLowerCase(s.charAt(j))) {
                    allUpper = false;
                    break;
                }
            }
            if (!allUpper) {
                s = s.toLowerCase();
            }
            s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
            split[i] = s;
        }
        String r = Strings.join(split, " ");
        if (panel.isBetaVersion()) {
            r = Start.getBetaLabel(r);
        }
        return r;
    }

    /**
     * Add a listener of this <code>TabArea</code>
     *
     * @param listener The listener to add
     */
    @Override
    public void addListener(ITabAreaListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a listener of this <code>TabArea</code>
     *
     * @param listener The listener to remove
     */
    @Override
    public void removeListener(ITabAreaListener listener) {
        listeners.remove(listener);
    }

    /**
     * Ask if the sidebar can be opened for the selected panel.
     *
     * @return Return true if the sidebar is can be opened. By default, this is false.
     */
    private boolean canOpenSidebar() {
        // Any exception while asking the extension is logged and treated as false, so a failing
        // extension only disables the sidebar button.
        try {
            PluginPanel panel = getSelectedPanel();
            if (panel == null) {
                return false;
            }
            AppExtension extension = panel.getExtension();
            if (extension == null) {
                return false;
            }
            Object result = extension.doAction(ACTION_CAN_OPEN_SIDEBAR);
            if (result == null) {
                return false;
            }
            return Numbers.getBoolean(result.toString(), false);
        } catch (Exception e) {
            Message.printError("DefaultTabArea", e, "Error while check if sidebar can be opened.");
            return false;
        }
    }

    /**
     * Method called when the state of the TabbedPane has changed.
     * In this case, this is called to notify the listeners and to
     * activate/deactivate the correct toolbar buttons.
     *
     * @param e The event
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        PluginPanel selected = getSelectedPanel();
        if (selected != null) {
            // Listeners are notified only when the selected tab maps to a registered panel.
            // Iterating over an array copy lets a listener add listeners during the call.
            for (ITabAreaListener l : listeners.toArray(new ITabAreaListener[0])) {
                l.showPanel(selected);
            }
        }
        // The sidebar button is enabled again on every tab change, based on the newly selected
        // panel.
        sidebarAction.setEnabled(canOpenSidebar());

        // The simplified application never rebuilds the right bar, so the detach and reattach
        // buttons stay as they were.
        if (!Start.isSimplifiedApplication()) {
            rightToolBar.removeAll();
            PluginPanel panel = getSelectedPanel();
            String intern;
            if (panel != null && (intern = panel.getInternName()) != null &&
                    intern.equals(TabArea.INTERN_OBJECT_INSPECTOR)) {
                // The detach button is offered only while the object inspector tab is the selected
                // one.
                rightToolBar.add(detachButton);
            }

            // Second, we should check if one tab contains the Object Inspector.
            // If not, we need to add the reattach button
            boolean found = false;
            for (int i = 0; i < tabPanel.getTabCount(); i++) {
                PluginPanel p = findPanelByComponent(tabPanel.getTabComponent(i));
                if (p != null && (intern = p.getInternName()) != null &&
                        intern.equals(TabArea.INTERN_OBJECT_INSPECTOR)) {
                    found = true;
                    break;
                }
            }

            // If no tab holds the object inspector, it is currently outside the tabs, so the
            // reattach button is offered instead.
            if (!found) {
                rightToolBar.add(reattachButton);
            }

            // Components were removed and added at runtime, so the bar has to be laid out and
            // painted again.
            rightToolBar.revalidate();
            rightToolBar.repaint();
        }
    }

    /**
     * Method called when an action is performed
     *
     * @param action The action
     */
    @Override
    public void actionPerformed(ToolAction action) {
        if (action == detachAction) {
            for (ITabAreaListener l : listeners.toArray(new ITabAreaListener[0])) {
                // false means detached and true means attached, matching
                // refreshPositionObjectInspector.
                l.refreshPositionObjectInspector(false);
            }
        } else if (action == reattachAction) {
            for (ITabAreaListener l : listeners.toArray(new ITabAreaListener[0])) {
                l.refreshPositionObjectInspector(true);
            }
        } else if (action == sidebarAction) {
            try {
                PluginPanel panel = getSelectedPanel();
                if (panel == null) {
                    return;
                }
                AppExtension extension = panel.getExtension();
                if (extension == null) {
                    return;
                }
                extension.doAction(ACTION_OPEN_SIDEBAR);
            } catch (Exception ex) {
                Message.printError("DefaultTabArea", ex, "Error while open sidebar.");
            }
        }
    }

    /**
     * This interface allows you to be notified of the selection of a new tab
     * and of the position changes of the object inspector
     */
    public interface ITabAreaListener {
        /**
         * Method called when a tab is selected.
         *
         * @param panel The panel selected
         */
        void showPanel(PluginPanel panel);

        /**
         * Method called when the position of the object inspector changed
         * (attached/detached)
         *
         * @param attached True if it is attached, false otherwise.
         */
        void refreshPositionObjectInspector(boolean attached);
    }

}
