/*
 * Builds a Swing preference navigator: a container with a toolbar of previous, next and show-all
 * buttons on top, and below it either a home panel of grouped item buttons or one item's component
 * inside a scroll pane. Items are ComponentWrapper objects kept in named groups. Each addItem or
 * removeItem rebuilds the home panel and maps every new button back to its wrapper. A click on a
 * home button reaches actionPerformed(ActionEvent), while the toolbar actions reach
 * actionPerformed(ToolAction), which calls goHome, goNext or goPrevious. Navigation walks only the
 * JComponent items of all groups in order, and selectedItem (null on the home panel) drives the
 * nav buttons.
 */
package com.torvibex.tool.ui.component;

import com.torvibex.tool.Components;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.ComponentWrapper;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.border.LineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Acts as listener for two sources: the three toolbar actions, which receive this from
 * ToolActionFactory.create, and the home buttons, which rebuildHomePanel registers this on.
 */
public class ONavigator implements ToolAction.Listener, ActionListener {

    /** Light color. */
    private static final Color lightColor = OrbitColor.GRAY_7;
    /** Dark color. */
    private static final Color darkColor = OrbitColor.GRAY_6;
    /** Border color. */
    private static final Color borderColor = OrbitColor.GRAY_5;
    /** Group border. */
    private static final Border groupBorder = new CompoundBorder(new LineBorder(borderColor, 0, 0, 1, 0), new EmptyBorder(10, 10, 10, 10));
    /** Panel border. */
    private static final Border panelBorder = new EmptyBorder(5, 10, 0, 0);

    /** Container. */
    private JPanel container;
    /** Home panel. */
    private JPanel homePanel;
    /** Navigator bar. */
    private JPanel navigatorBar;
    /** Preference item panel. */
    private JPanel itemPanel;
    /** Toolbar. */
    private OToolBar toolBar;
    /** Preference groups. */
    private List<PreferenceGroup> groups;
    /** Button items. */
    private Map<JButton, ComponentWrapper> buttonItems;
    /** Selected item. */
    private ComponentWrapper selectedItem;

    /** Home action. */
    private ToolAction showAllAction;
    /** Home button. */
    private JButton showAllButton;

    /** Next action. */
    private ToolAction nextAction;
    /** Next button. */
    private JButton nextButton;

    /** Previous action. */
    private ToolAction previousAction;
    /** Previous button. */
    private JButton previousButton;

    /** Popup menu. */
    private JPopupMenu popupMenu;


    /** Is the list of items sorted using the index ? */
    private boolean sortByIndex = true;

    /** Should the icons for the items have all the same size ? */
    private boolean fixedWidthIcons = true;

    /** Is this component compact ? Compacted components have smaller icons and items. */
    private boolean compact = false;


    /**
     * Listeners added to the different components.
     */
    private List<Listener> listeners;

    /**
     * Add a listener to the different components.
     *
     * @param listener The listener to add.
     */
    public void addListener(Listener listener) {
        // The list is created on first use and stays null until then; goHome and openItem check
        // for null before notifying. Adding the same listener twice gives it two notifications per
        // event.
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        listeners.add(listener);
    }

    /**
     * Remove a listener from the different components.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(Listener listener) {
        // With no listener ever added there is nothing to remove. List.remove drops only the first
        // matching entry.
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Get the state of icons fixed-width.
     *
     * @return If the icons have fixed-width.
     */
    public boolean getFixedWidthIcons() {
        return fixedWidthIcons;
    }

    /**
     * Set if the icons should be fixed width.
     *
     * @param fixedWidthIcons If the icons should be fixed width.
     */
    public void setFixedWidthIcons(boolean fixedWidthIcons) {
        // Does not rebuild the home panel; call refresh to apply the new width rule.
        this.fixedWidthIcons = fixedWidthIcons;
    }

    /**
     * A navigator listener.
     */
    public static interface Listener {

        /**
         * Called when an item has been openned.
         *
         * @param navigator The preference navigator.
         * @param groupName The group name.
         * @param itemName  The item name.
         */
        void preferenceItemOpen(ONavigator navigator, String groupName, String itemName);

        /**
         * Called when the home panel has been openned.
         *
         * @param navigator The preference navigator.
         */
        void preferenceHomeOpen(ONavigator navigator);

    }

    /**
     * A preference group.
     */
    private class PreferenceGroup {

        /** Group name. */
        public String name;
        /** Group items. */
        public List<ComponentWrapper> items;

        /**
         * Create a new preference group.
         *
         * @param name Group name.
         */
        public PreferenceGroup(String name) {
            // Items start empty. addItem and openItem(String, String) match the name with equals,
            // so matching is exact and case-sensitive.
            this.name = name;
            this.items = new ArrayList<ComponentWrapper>();
        }

        /**
         * Sort the items using their label.
         */
        public void sortItemsByLabel() {
            // Sorts in place with String.compareTo, so the order is case-sensitive (uppercase
            // before lowercase), and a null label throws NullPointerException.
            Collections.sort(items, new Comparator<ComponentWrapper>() {
                @Override
                public int compare(ComponentWrapper o1, ComponentWrapper o2) {
                    return o1.getLabel().compareTo(o2.getLabel());
                }
            });
        }

        /**
         * Sort the items using their index.
         */
        public void sortItemsByIndex() {
            // Collections.sort is stable, so items with equal indexes keep the order in which they
            // were added.
            Collections.sort(items, new Comparator<ComponentWrapper>() {
                @Override
                public int compare(ComponentWrapper o1, ComponentWrapper o2) {
                    int index1 = o1.getIndex();
                    int index2 = o2.getIndex();
                    // A three-way comparison rather than subtracting the indexes, which could
                    // overflow for extreme int values; indexes 1 and 2 give -1.
                    if (index1 == index2) {
                        return 0;
                    } else if (index1 < index2) {
                        return -1;
                    } else {
                        return +1;
                    }
                }
            });
        }
    }

    /**
     * The toolbar, buttons and panels must all exist before the final goHome, because
     * updateNavButtons uses the previous and next buttons.
     */
    public ONavigator(boolean compact) {
        this.compact = compact;
        groups = new ArrayList<PreferenceGroup>();
        buttonItems = new HashMap<JButton, ComponentWrapper>();

        // showPanel puts navigatorBar at NORTH and the current page at CENTER of this
        // BorderLayout.
        container = OrbitComponents.createPanel(new BorderLayout());

        itemPanel = OrbitComponents.createPanel(new VerticalLayout());

        toolBar = OrbitComponents.createToolBar(OrbitComponents.ToolbarStyle.Gradient, 5, 0.5f);
        toolBar.setForceButtonStyle(false, null);
        toolBar.setBorderPainted(false);
        toolBar.setContentAreaFilled(true);

        Components.setPreferredHeight(toolBar, 40);

        navigatorBar = OrbitComponents.createPanel();
        navigatorBar.setLayout(new BorderLayout());
        navigatorBar.add(toolBar, BorderLayout.CENTER);

        homePanel = OrbitComponents.createPanel(new VerticalLayout());
        homePanel.setOpaque(true);

        showAllAction = ToolActionFactory.create("", "tool.component.preference.showall", "Show All", "", "", this);
        showAllButton = showAllAction.createButton(OrbitComponents.ButtonStyle.Round, true, true, true);

        // The enabled icon set here is replaced by updateNavButtons whenever the selection
        // changes.
        nextAction = ToolActionFactory.create("", "tool.component.preference.next", this);
        nextAction.setIcon(Resources.getImageIcon("ogx_prefs_next_enabled.png"));

        previousAction = ToolActionFactory.create("", "tool.component.preference.previous", this);
        previousAction.setIcon(Resources.getImageIcon("ogx_prefs_prev_enabled.png"));

        previousButton = previousAction.createButton(OrbitComponents.ButtonStyle.RoundFirst, true, true, true);
        nextButton = nextAction.createButton(OrbitComponents.ButtonStyle.RoundLast, true, true, true);

        // A client property that some look and feels, such as macOS Aqua, read to draw previous
        // and next as one segmented control.
        previousButton.putClientProperty("JButton.segmentPosition", "first");
        nextButton.putClientProperty("JButton.segmentPosition", "last");

        // All three nav buttons get the same 22-pixel preferred height so they line up in the
        // 40-pixel toolbar.
        Components.setPreferredHeight(previousButton, 22);
        Components.setPreferredHeight(nextButton, 22);
        Components.setPreferredHeight(showAllButton, 22);

        // A 5-by-5 separator keeps the buttons off the left edge.
        toolBar.addLeft(new JToolBar.Separator(new Dimension(5, 5)));
        toolBar.addLeft(previousButton, 0, 0.5f);
        toolBar.addLeft(nextButton, 0, 0.5f);
        toolBar.addLeft(showAllButton);

        toolBar.revalidate();
        toolBar.repaint();

        // Shows the home panel and disables previous and next. listeners is still null here, so no
        // listener hears about this first home view.
        goHome();
    }

    /**
     * Add preference groups.
     *
     * @param groupNames The group names.
     */
    public void createGroups(String[] groupNames) {
        // Appends without checking existing names, so a name given twice makes two groups, and
        // addItem finds only the first. Nothing is rebuilt here; empty groups show as bare titles
        // at the next rebuild.
        for (int i = 0; i < groupNames.length; i++) {
            this.groups.add(new PreferenceGroup(groupNames[i]));
        }
    }

    /**
     * Return the popup menu items.
     *
     * @param actionListener The action listener.
     * @return The popup menu.
     */
    public JPopupMenu getPopupMenu(ActionListener actionListener) {
        // Later calls return the cached menu and ignore their actionListener argument.
        if (popupMenu == null) {
            popupMenu = OrbitComponents.createPopupMenu();
            for (int g = 0; g < groups.size(); g++) {
                PreferenceGroup group = groups.get(g);
                for (int i = 0; i < group.items.size(); i++) {
                    ComponentWrapper item = group.items.get(i);
                    JMenuItem menuItem = OrbitComponents.createMenuItem(item.getLabel());
                    // The action command is the item label, which setFontPopupMenu compares with
                    // the selected item's label.
                    menuItem.setActionCommand(item.getLabel());
                    menuItem.addActionListener(actionListener);
                    popupMenu.add(menuItem);
                }
                // Separators go only between groups; with 3 groups the menu gets 2.
                if (g != groups.size() - 1) {
                    popupMenu.addSeparator();
                }
            }
        }
        return popupMenu;
    }


    /**
     * Set the font for the popup menu.
     *
     * @param popupMenu The pop up menu.
     */
    public void setFontPopupMenu(JPopupMenu popupMenu) {
        // Children that are not JMenuItem, such as separators, are skipped. deriveFont keeps the
        // family and size and changes only the style.
        for (int i = 0; i < popupMenu.getComponentCount(); i++) {
            Component component = popupMenu.getComponent(i);
            if (component instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) component;
                String actionCommand = menuItem.getActionCommand();
                // With nothing selected (the home panel) every item is set plain. Otherwise every
                // item whose label equals the selected label turns bold, so two items sharing a
                // label across groups both turn bold.
                if (actionCommand != null && selectedItem != null) {
                    if (selectedItem.getLabel().equals(actionCommand)) {
                        menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
                    } else {
                        menuItem.setFont(menuItem.getFont().deriveFont(Font.PLAIN));
                    }
                } else {
                    menuItem.setFont(menuItem.getFont().deriveFont(Font.PLAIN));
                }
            }
        }
    }

    /**
     * Return true when the neighbouring item exists and is enabled.
     *
     * @param item   The item.
     * @param offset The offset (-1 for previous, +1 for next).
     * @return True when it is enabled.
     */
    private boolean isNeighbourEnabled(ComponentWrapper item, int offset) {
        // Builds the same flat sequence that indexOfSelected, countItems and getItemAt walk:
        // JComponent items only, group by group in list order. ToolAction items are skipped, so
        // they never count as neighbours.
        ArrayList<ComponentWrapper> list = new ArrayList<ComponentWrapper>();
        for (int g = 0; g < this.groups.size(); g++) {
            PreferenceGroup group = this.groups.get(g);
            for (int i = 0; i < group.items.size(); i++) {
                ComponentWrapper el = group.items.get(i);
                if (el.getComponent() instanceof JComponent) {
                    list.add(el);
                }
            }
        }

        for (int i = 0; i < list.size(); i++) {
            ComponentWrapper cur = list.get(i);
            // Matches the item by identity. A missing neighbour, or an offset other than 1 or -1,
            // falls through to false; with 3 items, the last one and offset 1 gives 3 > 3, which
            // is false.
            if (cur == item && offset == 1 && list.size() > i + 1) {
                return list.get(i + 1).isEnabled();
            } else if (cur == item && offset == -1 && 0 <= i - 1) {
                return list.get(i - 1).isEnabled();
            }
        }
        return false;
    }

    /**
     * Return the position of the current selected index.
     *
     * @return The selected item.
     */
    private int indexOfSelected() {
        // Counts only JComponent items, so the result is a position in the navigable sequence, not
        // in a group list. With group A holding a panel, an action and a second panel, the second
        // panel is at index 1.
        int index = 0;
        for (Iterator<? extends PreferenceGroup> i = this.groups.iterator(); i.hasNext(); ) {
            PreferenceGroup group = i.next();
            for (Iterator<? extends ComponentWrapper> j = group.items.iterator(); j.hasNext(); ) {
                ComponentWrapper el = j.next();
                if (el.getComponent() instanceof JComponent) {
                    if (el == selectedItem) {
                        return index;
                    }
                    index++;
                }
            }
        }
        // Reached when selectedItem is null or is no longer in any group, for example after
        // removeItem.
        return -1;
    }

    /**
     * Return number of items.
     *
     * @return The number of items.
     */
    private int countItems() {
        // Uses the same JComponent filter as indexOfSelected, so goNext's bound matches that
        // numbering.
        int count = 0;
        for (Iterator<? extends PreferenceGroup> i = this.groups.iterator(); i.hasNext(); ) {
            PreferenceGroup group = i.next();
            for (Iterator<? extends ComponentWrapper> j = group.items.iterator(); j.hasNext(); ) {
                ComponentWrapper el = j.next();
                if (el.getComponent() instanceof JComponent) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Return the item at the given position.
     *
     * @param atIndex The index.
     * @return The item.
     */
    private ComponentWrapper getItemAt(int atIndex) {
        // Returns null for a negative index or one of countItems() or more; goNext and goPrevious
        // check the bounds before calling.
        int index = 0;
        for (Iterator<? extends PreferenceGroup> i = this.groups.iterator(); i.hasNext(); ) {
            PreferenceGroup group = i.next();
            for (Iterator<? extends ComponentWrapper> j = group.items.iterator(); j.hasNext(); ) {
                ComponentWrapper el = j.next();
                if (el.getComponent() instanceof JComponent) {
                    if (index == atIndex) {
                        return el;
                    }
                    index++;
                }
            }
        }
        return null;
    }

    /**
     * Go to the next preference item.
     */
    public void goNext() {
        int currentIndex = indexOfSelected();
        // -1 means the home panel is shown or the selection has gone, so there is nothing to step
        // from.
        if (currentIndex == -1) {
            return;
        }
        int count = countItems();
        // With 3 items and the last one open, 3 < 3 fails and nothing happens. The neighbour's
        // enabled state is not checked here; only updateNavButtons uses it, to disable the button.
        if (currentIndex + 1 < count) {
            ComponentWrapper newSelected = getItemAt(currentIndex + 1);
            openItem(newSelected);
        }
    }

    /**
     * Go to the previous preference item.
     */
    public void goPrevious() {
        int currentIndex = indexOfSelected();
        if (currentIndex == -1) {
            return;
        }
        // At index 0 there is no previous item, so the call does nothing.
        if (currentIndex > 0) {
            ComponentWrapper newSelected = getItemAt(currentIndex - 1);
            openItem(newSelected);
        }
    }

    /**
     * Go back to home.
     */
    public void goHome() {
        // The selection is cleared first so that updateNavButtons, called last, disables both
        // buttons. Listeners are notified after the panel switch.
        selectedItem = null;
        showPanel(homePanel);
        if (listeners != null) {
            for (Listener l : listeners) {
                Listener listener = l;
                listener.preferenceHomeOpen(this);
            }
        }
        updateNavButtons();
    }

    /**
     * Return the selected preference item, or null when no
     * item is selected.
     *
     * @return The selected preference item, or null.
     */
    public ComponentWrapper getSelectedPreferenceItem() {
        return selectedItem;
    }

    /**
     * Change the state of the navigation panel.
     */
    private void updateNavButtons() {
        // The icon and the enabled state are always set together so the arrow's look matches its
        // state.
        if (selectedItem == null) {
            nextButton.setIcon(Resources.getImageIcon("ogx_prefs_next_disabled.png"));
            previousButton.setIcon(Resources.getImageIcon("ogx_prefs_prev_disabled.png"));
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
        } else {
            int currentIndex = indexOfSelected();
            int count = countItems();

            // The selection exists but is not in the navigable sequence, for example after it was
            // removed, so both buttons are disabled.
            if (currentIndex == -1) {
                nextButton.setIcon(Resources.getImageIcon("ogx_prefs_next_disabled.png"));
                previousButton.setIcon(Resources.getImageIcon("ogx_prefs_prev_disabled.png"));
                nextButton.setEnabled(false);
                previousButton.setEnabled(false);

            } else if (currentIndex == 0) {
                nextButton.setIcon(Resources.getImageIcon("ogx_prefs_next_enabled.png"));
                previousButton.setIcon(Resources.getImageIcon("ogx_prefs_prev_disabled.png"));
                nextButton.setEnabled(isNeighbourEnabled(selectedItem, 1));
                previousButton.setEnabled(false);
            } else if (currentIndex == count - 1) {
                nextButton.setIcon(Resources.getImageIcon("ogx_prefs_next_disabled.png"));
                previousButton.setIcon(Resources.getImageIcon("ogx_prefs_prev_enabled.png"));
                nextButton.setEnabled(false);
                previousButton.setEnabled(isNeighbourEnabled(selectedItem, -1));
            } else {
                nextButton.setIcon(Resources.getImageIcon("ogx_prefs_next_enabled.png"));
                previousButton.setIcon(Resources.getImageIcon("ogx_prefs_prev_enabled.png"));
                nextButton.setEnabled(isNeighbourEnabled(selectedItem, 1));
                previousButton.setEnabled(isNeighbourEnabled(selectedItem, -1));
            }
        }
        nextButton.validate();
        nextButton.repaint();
        previousButton.validate();
        previousButton.repaint();
    }

    /**
     * Add a panel to the container.
     *
     * @param panel Panel to add.
     */
    private void showPanel(JComponent panel) {
        // removeAll also drops navigatorBar, so the bar is added again each time before the new
        // page.
        container.removeAll();
        container.add(navigatorBar, BorderLayout.NORTH);
        container.add(panel, BorderLayout.CENTER);
        // Revalidate then repaint so the swapped children are laid out and drawn at once.
        container.revalidate();
        container.repaint();
    }

    /**
     * Return the container.
     *
     * @return The container.
     */
    public JComponent getComponent() {
        return container;
    }

    /**
     * Add a new component in the navigator.
     *
     * @param groupName      The group name.
     * @param shortLabel     The short label.
     * @param label          The label.
     * @param icon           The icon.
     * @param componentOrAction The JButton, JComponent or ToolAction to create.
     * @param index          The index to use for the sort. Values of 0 or below keep the default index.
     * @return The component wrapper.
     */
    public ComponentWrapper addItem(String groupName, String shortLabel, String label, Icon icon, Object componentOrAction, int index) {
        // JButton is a JComponent, so it passes too. Any other type, including null, throws before
        // a wrapper is built.
        Object component = componentOrAction;
        if (component instanceof JComponent || component instanceof ToolAction) {
        } else {
            throw new RuntimeException("Invalid component type for object : '" + component + "'.  Only JComponent and ToolAction are accepted.");
        }
        // The setters are chained, so each one returns the wrapper.
        ComponentWrapper item = new ComponentWrapper(componentOrAction).setShortLabel(shortLabel).setLabel(label).setIcon(icon);
        // An index of 0 or less leaves the wrapper's own default index in place.
        if (index > 0) {
            item.setIndex(index);
        }
        return addItem(groupName, item);
    }

    /**
     * Add a new component in the navigator.
     *
     * @param groupName The group name.
     * @param item      The item.
     * @return The component wrapper.
     */
    public ComponentWrapper addItem(String groupName, ComponentWrapper item) {
        ONavigator element = this;
        PreferenceGroup group = null;
        // Linear search; the first group whose name equals groupName wins.
        for (Iterator<? extends PreferenceGroup> i = element.groups.iterator(); i.hasNext(); ) {
            PreferenceGroup el = i.next();
            if (el.name.equals(groupName)) {
                group = el;
                break;
            }
        }

        // A new group is appended at the end, so groups show in order of first use.
        if (group == null) {
            group = new PreferenceGroup(groupName);
            element.groups.add(group);
        }
        // Back-reference that removeItem reads to find the group and openItem reads to report the
        // group name to listeners.
        item.setProperty("group", group);
        group.items.add(item);
        // Re-sorts every group, not only the one that changed.
        if (element.sortByIndex) {
            for (Iterator<? extends PreferenceGroup> i = element.groups.iterator(); i.hasNext(); ) {
                PreferenceGroup el = i.next();
                el.sortItemsByIndex();
            }
        }
        // Each add triggers a full rebuild, so adding n items rebuilds the home panel n times.
        rebuildHomePanel();
        return item;
    }

    /**
     * Remove an item from the navigator.
     *
     * @param item The item to remove.
     * @return True if it has been removed.
     */
    public boolean removeItem(ComponentWrapper item) {
        // A null group property makes this return false without a rebuild.
        PreferenceGroup group = (PreferenceGroup) item.getProperty("group");
        if (group == null) {
            return false;
        }
        // rv is false when the item was already gone, but the home panel is rebuilt anyway.
        // selectedItem and the cached popup menu are left as they are.
        boolean rv = group.items.remove(item);
        rebuildHomePanel();
        return rv;
    }

    /**
     * Open an item.
     *
     * @param item The item to open.
     */
    public void openItem(ComponentWrapper item) {
        // ToolAction items cannot be opened: the call returns without changing the selection or
        // the panel.
        if (!(item.getComponent() instanceof JComponent)) {
            return;
        }
        selectedItem = item;

        // A wrapped JButton becomes the selection, but the shown panel stays and no listener is
        // told; only the nav buttons update.
        if (item.getComponent() instanceof JButton) {
            updateNavButtons();
            return;
        }

        // Builds a title label on the light color with the same border as the home groups.
        JLabel itemLabel = OrbitComponents.createH3Label();
        itemLabel.setOpaque(true);
        itemLabel.setBackground(lightColor);
        itemLabel.setText(item.getLabel());
        itemLabel.setBorder(groupBorder);

        ((JComponent) selectedItem.getComponent()).setOpaque(false);

        ((JComponent) selectedItem.getComponent()).setBorder(new EmptyBorder(10, 10, 10, 10));

        JScrollPane panel;
        // Non-compact navigators never scroll sideways, so the item is laid out to the viewport
        // width; compact ones allow horizontal scrolling.
        if (!compact) {
            panel = OrbitComponents.createScrollPane((JComponent) selectedItem.getComponent(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            panel = OrbitComponents.createScrollPane((JComponent) selectedItem.getComponent(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }

        // itemPanel is reused for every item; removeAll drops the previous title and scroll pane.
        itemPanel.removeAll();
        itemPanel.setOpaque(true);
        itemPanel.setBackground(darkColor);

        itemPanel.add(itemLabel, VerticalLayout.place(0, true));
        itemPanel.add(panel, VerticalLayout.place(0, true, true));

        showPanel(itemPanel);

        if (listeners != null) {
            for (Iterator<? extends Listener> i = listeners.iterator(); i.hasNext(); ) {
                Listener listener = i.next();
                // Relies on the group property set by addItem to get the group name.
                listener.preferenceItemOpen(this, ((PreferenceGroup) item.getProperty("group")).name, item.getLabel());
            }
        }
        updateNavButtons();
    }

    /**
     * Open an item.
     *
     * @param groupName The group name.
     * @param itemName  The item name.
     * @return True when found, false otherwise.
     */
    public boolean openItem(String groupName, String itemName) {
        // This local shadows the field; the field changes only inside openItem(ComponentWrapper).
        ComponentWrapper selectedItem = null;
        for (Iterator<? extends PreferenceGroup> i = groups.iterator(); i.hasNext(); ) {
            PreferenceGroup group = i.next();
            // Every group with a matching name is searched until a label matches, so duplicate
            // group names are all checked.
            if (group.name.equals(groupName)) {
                for (Iterator<? extends ComponentWrapper> j = group.items.iterator(); j.hasNext(); ) {
                    ComponentWrapper item = j.next();
                    if (item.getLabel().equals(itemName)) {
                        selectedItem = item;
                        break;
                    }
                }
                if (selectedItem != null) {
                    break;
                }
            }
        }
        // Returns true once a label matches, even if openItem then ignores the item because it
        // wraps a ToolAction.
        if (selectedItem != null) {
            openItem(selectedItem);
            return true;
        } else {
            Message.printError("ONavigator", "Preference item '" + itemName + "' not found in group '" + groupName + "'");
            return false;
        }
    }

    /**
     * Refresh the home panel.
     */
    public void refresh() {
        // rebuildHomePanel does not revalidate by itself, so refresh does it here. Enabled states
        // may have changed, which is why the nav buttons are updated too.
        rebuildHomePanel();
        homePanel.revalidate();
        homePanel.repaint();
        updateNavButtons();
    }

    /**
     * Rebuild the home panel.
     */
    private void rebuildHomePanel() {
        int groupIndex = 0;
        // buttonItems is cleared with the panel so buttons from the old layout no longer resolve
        // to wrappers.
        homePanel.removeAll();
        buttonItems.clear();
        for (Iterator<? extends PreferenceGroup> h = groups.iterator(); h.hasNext(); ) {
            PreferenceGroup group = h.next();

            JLabel groupLabel = OrbitComponents.createH3Label();
            JPanel panelFirstPart = OrbitComponents.createPanel();
            JPanel panelSecondPart = null;

            // Groups with more than seven items split their buttons over two panels: the first
            // seven, then the rest. Ten items give 7 and 3.
            if (group.items.size() > 7) {
                panelSecondPart = OrbitComponents.createPanel();
            }

            groupLabel.setText(group.name);

            panelFirstPart.setBorder(panelBorder);
            panelFirstPart.setLayout(new FlowLayout(FlowLayout.LEFT));

            if (panelSecondPart != null) {
                panelSecondPart.setBorder(panelBorder);
                panelSecondPart.setLayout(new FlowLayout(FlowLayout.LEFT));
            }

            // A 1-based counter, so the test item_count <= 7 keeps exactly seven buttons in the
            // first panel.
            int item_count = 0;
            for (Iterator<? extends ComponentWrapper> i = group.items.iterator(); i.hasNext(); ) {
                ComponentWrapper wrapper = i.next();
                item_count++;

                JButton button = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, wrapper.getIcon(), wrapper.getLabel());
                button.addActionListener(this);
                button.setIcon(wrapper.getIcon());

                String shortLabel = wrapper.getShortLabel();
                // A null or blank short label falls back to the full label, so every button has
                // visible text.
                if (shortLabel == null || Strings.trim(shortLabel).length() == 0) {
                    shortLabel = wrapper.getLabel();
                }
                button.setText(shortLabel);
                // Each button copies the wrapper's enabled state at rebuild time; refresh picks up
                // later changes.
                button.setEnabled(wrapper.isEnabled());
                buttonItems.put(button, wrapper);

                if (fixedWidthIcons) {
                    // An 80-pixel preferred width makes the buttons line up in even columns in the
                    // FlowLayout.
                    Components.setPreferredWidth(button, 80);
                }
                if (item_count <= 7) {
                    panelFirstPart.add(button);
                } else {
                    panelSecondPart.add(button);
                }
            }
            JPanel groupPanel = OrbitComponents.createPanel();
            groupPanel.setOpaque(true);
            groupLabel.setText(group.name);

            groupPanel.setLayout(new VerticalLayout(0, 0.0f));
            groupPanel.setBorder(groupBorder);
            // groupIndex++ alternates the backgrounds: groups 0 and 2 are light, group 1 is dark.
            groupPanel.setBackground(groupIndex++ % 2 == 0 ? lightColor : darkColor);
            groupPanel.removeAll();

            groupPanel.add(groupLabel);
            groupPanel.add(panelFirstPart);
            if (panelSecondPart != null) {
                groupPanel.add(panelSecondPart);
            }

            this.homePanel.add(groupPanel, VerticalLayout.place(0, true));
        }
        // After the loop groupIndex equals the group count. With 3 groups the last group (index 2)
        // is light, so the area below it becomes dark to contrast.
        homePanel.setBackground(groupIndex % 2 == 0 ? lightColor : darkColor);
    }

    /**
     * Calld when a button has been pressed.
     */
    public void actionPerformed(ActionEvent e) {
        ONavigator element = this;
        // Casts without checking; rebuildHomePanel registers this listener on each home button.
        JButton sourceButton = (JButton) e.getSource();
        ComponentWrapper wrapper;
        if ((wrapper = element.buttonItems.get(sourceButton)) != null) {
            // JButton is tested before the plain JComponent case because it is also a JComponent:
            // wrapped buttons are clicked rather than opened.
            if (wrapper.getComponent() instanceof JButton) {
                JButton button = (JButton) wrapper.getComponent();
                button.doClick();
            } else if (wrapper.getComponent() instanceof ToolAction) {
                ToolAction action = (ToolAction) wrapper.getComponent();
                // ToolAction items run their action and never become the selection.
                action.doAction();
            } else {
                element.openItem(wrapper);
            }
        } else {
            // Reached when the button is not in buttonItems, for example a button from before the
            // last rebuild.
            Message.printError("ONavigator", "No preference item found for button!");
        }
    }

    /**
     * Compares actions by identity; any other action is ignored.
     */
    public void actionPerformed(ToolAction action) {
        ONavigator element = this;
        if (action == element.showAllAction) {
            element.goHome();
        } else if (action == element.nextAction) {
            element.goNext();
        } else if (action == element.previousAction) {
            element.goPrevious();
        }
    }

}
