package com.torvibex.tool.ui.component;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tabbed panel: a row of tab buttons above the selected tab's component, with room on the
 * right of the row for other components. A tab can be detached into a window of its own; closing
 * that window puts it back.
 */
public class OTabPanel extends JPanel implements ActionListener, ToolAction.Listener {

    /** Points by which small tabs shrink the font. */
    private static final float SMALL_FONT_DECREASE = 2f;

    /**
     * A tab.
     */
    private static class Tab {
        /** Name of the tab's card. */
        String key;
        /** The tab component. */
        JComponent component;
        /** The tab button. */
        JToggleButton button;
        /** Empty panel shown in place of a detached component. */
        JPanel placeholder;
        /** Window holding the component while detached, or null. */
        JFrame window;
    }

    /** The tabs, in order. */
    private final List<Tab> tabs = new ArrayList<Tab>();
    /** Row of tab buttons. */
    private final JPanel tabBar;
    /** Header holding the row of tabs and the other components. */
    private final OToolBar header;
    /** Cards of the tab components. */
    private final JPanel content;
    /** Layout of the cards. */
    private final CardLayout cards = new CardLayout();
    /** Keeps one tab button selected. */
    private final ButtonGroup group = new ButtonGroup();
    /** Listeners told when the selected tab changes. */
    private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    /** Space in pixels between the tab buttons. */
    private final int spacing;

    /** The selected tab, or null. */
    private Tab selected;
    /** True for tabs with a smaller font. */
    private boolean smallTabs;
    /** Counter naming the cards. */
    private int nextKey;
    /** Action detaching the selected tab, created on first use. */
    private ToolAction detachCurrentTabAction;

    /**
     * Creates a panel with its tabs on the left.
     */
    public OTabPanel() {
        this(0f);
    }

    /**
     * Creates a panel.
     *
     * @param horizontalAlignment Position of the tabs in their row: 0 left, 0.5 center, 1 right.
     */
    public OTabPanel(float horizontalAlignment) {
        this(horizontalAlignment, 1f, 0);
    }

    /**
     * Creates a panel.
     *
     * @param horizontalAlignment Position of the tabs in their row: 0 left, 0.5 center, 1 right.
     * @param verticalAlignment   Vertical position in the header of the tabs and of the other
     *                            components, 0 (top) to 1 (bottom, against the content).
     * @param spacing             Space in pixels between the tabs.
     */
    public OTabPanel(float horizontalAlignment, float verticalAlignment, int spacing) {
        super(new BorderLayout());
        setOpaque(false);
        this.spacing = spacing;

        tabBar = new JPanel();
        // Tabs that do not fit in the row's width go on further lines.
        tabBar.setLayout(new HorizontalLayout());
        tabBar.setOpaque(false);

        header = new OToolBar(0, verticalAlignment);
        if (horizontalAlignment < 1f / 3f) {
            header.addLeft(tabBar, 0, verticalAlignment);
        } else if (horizontalAlignment > 2f / 3f) {
            header.addRight(tabBar, 0, verticalAlignment, false);
        } else {
            header.addCenter(tabBar, 0, verticalAlignment);
        }

        content = new JPanel(cards);
        content.setOpaque(false);

        add(header, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }

    /**
     * Adds a component at the right of the tab row.
     */
    public void addRight(JComponent component) {
        header.addRight(component);
    }

    /**
     * Adds a tab at the end.
     *
     * @param title     Title of the tab.
     * @param component The tab component.
     */
    public void addTab(String title, JComponent component) {
        insertTab(title, null, component, tabs.size());
    }

    /**
     * Adds a tab at the end.
     *
     * @param icon      Icon of the tab.
     * @param component The tab component.
     * @param title     Title and tool tip of the tab.
     */
    public void addTab(Icon icon, JComponent component, String title) {
        insertTab(title, icon, component, tabs.size());
    }

    /**
     * Adds a tab at the end, as addTab.
     */
    public void add(String title, JComponent component) {
        addTab(title, component);
    }

    /**
     * Inserts a tab.
     *
     * @param title     Title of the tab.
     * @param component The tab component.
     * @param index     Position of the new tab.
     */
    public void insertTab(String title, JComponent component, int index) {
        insertTab(title, null, component, index);
    }

    /**
     * @return The number of tabs, detached ones included.
     */
    public int getTabCount() {
        return tabs.size();
    }

    /**
     * @return The component of a tab.
     */
    public JComponent getTabComponent(int index) {
        return tabs.get(index).component;
    }

    /**
     * @return The index of the tab of a component, or -1.
     */
    public int indexOfTab(Component component) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).component == component) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes a tab; a detached tab's window is closed.
     */
    public void removeTabAt(int index) {
        Tab tab = tabs.get(index);
        if (tab.window != null) {
            tab.window.getContentPane().remove(tab.component);
            tab.window.dispose();
            tab.window = null;
            content.remove(tab.placeholder);
        } else {
            content.remove(tab.component);
        }
        tabs.remove(index);
        group.remove(tab.button);
        tab.button.removeActionListener(this);
        rebuildTabBar();
        if (tab == selected) {
            // The tab now at that place, or the new last one, becomes the selection.
            selected = null;
            if (!tabs.isEmpty()) {
                select(tabs.get(Math.min(index, tabs.size() - 1)));
            } else {
                fireStateChanged();
            }
        }
        revalidate();
        repaint();
    }

    /**
     * @return The index of the selected tab, or -1.
     */
    public int getSelectedIndex() {
        return selected == null ? -1 : tabs.indexOf(selected);
    }

    /**
     * Selects a tab.
     */
    public void setSelectedIndex(int index) {
        select(tabs.get(index));
    }

    /**
     * @return The component of the selected tab, or null.
     */
    public JComponent getSelectedComponent() {
        return selected == null ? null : selected.component;
    }

    /**
     * Selects the tab of a component; nothing happens when no tab holds it.
     */
    public void setSelectedComponent(JComponent component) {
        int index = indexOfTab(component);
        if (index >= 0) {
            setSelectedIndex(index);
        }
    }

    /**
     * @return True when the tab can be selected.
     */
    public boolean isEnabledAt(int index) {
        return tabs.get(index).button.isEnabled();
    }

    /**
     * Enables or disables a tab.
     */
    public void setEnabledAt(int index, boolean enabled) {
        tabs.get(index).button.setEnabled(enabled);
    }

    /**
     * Adds a listener told when the selected tab changes; the event source is this panel.
     */
    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    /**
     * Uses a smaller font for the tabs.
     */
    public void setSmallTabs(boolean smallTabs) {
        if (this.smallTabs == smallTabs) {
            return;
        }
        this.smallTabs = smallTabs;
        for (Tab tab : tabs) {
            applyTabSize(tab.button);
        }
        revalidate();
    }

    /**
     * @return True when the tab is shown in a window of its own.
     */
    public boolean isTabDetached(int index) {
        return tabs.get(index).window != null;
    }

    /**
     * Detaches a tab into a window of its own, or puts it back.
     *
     * @param index    The tab.
     * @param detached True to detach it, false to put it back.
     */
    public void setTabDetached(int index, boolean detached) {
        Tab tab = tabs.get(index);
        if (detached == (tab.window != null)) {
            return;
        }
        if (detached) {
            detach(tab);
        } else {
            attach(tab);
        }
        revalidate();
        repaint();
    }

    /**
     * @return The action detaching the selected tab.
     */
    public ToolAction getDetachCurrentTabAction() {
        if (detachCurrentTabAction == null) {
            detachCurrentTabAction = ToolActionFactory.create("", "tool.component.tabpanel.detach",
                    "Detach Tab", "Show the selected tab in a window of its own", this);
        }
        return detachCurrentTabAction;
    }

    /**
     * Detaches the selected tab when the detach action is performed.
     */
    @Override
    public void actionPerformed(ToolAction action) {
        if (action == detachCurrentTabAction && selected != null) {
            setTabDetached(tabs.indexOf(selected), true);
        }
    }

    /**
     * Selects the tab whose button was pressed; a detached tab's window is brought to the front.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        for (Tab tab : tabs) {
            if (tab.button == e.getSource()) {
                select(tab);
                if (tab.window != null) {
                    tab.window.toFront();
                }
                return;
            }
        }
    }

    /**
     * Inserts a tab.
     */
    private void insertTab(String title, Icon icon, JComponent component, int index) {
        Tab tab = new Tab();
        tab.key = "tab" + (nextKey++);
        tab.component = component;
        tab.button = OrbitComponents.createToggleButton(OrbitComponents.ButtonStyle.Tab, icon, title);
        if (icon != null) {
            tab.button.setToolTipText(title);
        }
        tab.button.setFocusable(false);
        tab.button.addActionListener(this);
        applyTabSize(tab.button);
        group.add(tab.button);

        index = Math.max(0, Math.min(index, tabs.size()));
        tabs.add(index, tab);
        content.add(component, tab.key);
        rebuildTabBar();
        if (selected == null) {
            select(tab);
        } else {
            showSelected();
        }
        revalidate();
        repaint();
    }

    /**
     * Selects a tab and tells the listeners when the selection changed.
     */
    private void select(Tab tab) {
        boolean changed = tab != selected;
        selected = tab;
        tab.button.setSelected(true);
        showSelected();
        if (changed) {
            fireStateChanged();
        }
    }

    /**
     * Shows the card of the selected tab.
     */
    private void showSelected() {
        if (selected != null) {
            cards.show(content, selected.key);
        }
    }

    /**
     * Puts the tab buttons in the row, in tab order.
     */
    private void rebuildTabBar() {
        tabBar.removeAll();
        for (int i = 0; i < tabs.size(); i++) {
            if (i > 0 && spacing > 0) {
                tabBar.add(Box.createRigidArea(new Dimension(spacing, 0)));
            }
            tabBar.add(tabs.get(i).button);
        }
        tabBar.revalidate();
        tabBar.repaint();
    }

    /**
     * Sets the font and margin of a tab button for the tab size.
     */
    private void applyTabSize(JToggleButton button) {
        Font normal = UIManager.getFont("ToggleButton.font");
        if (normal == null) {
            normal = button.getFont();
        }
        if (normal == null) {
            return;
        }
        if (smallTabs) {
            button.setFont(normal.deriveFont(normal.getSize2D() - SMALL_FONT_DECREASE));
            button.setMargin(new Insets(2, 6, 2, 6));
        } else {
            button.setFont(normal);
            button.setMargin(new Insets(4, 10, 4, 10));
        }
    }

    /**
     * Moves a tab's component into a window of its own.
     */
    private void detach(final Tab tab) {
        Dimension size = tab.component.getSize();
        Point location = tab.component.isShowing() ? tab.component.getLocationOnScreen() : null;
        content.remove(tab.component);
        tab.placeholder = new JPanel();
        tab.placeholder.setOpaque(false);
        content.add(tab.placeholder, tab.key);

        Window owner = SwingUtilities.getWindowAncestor(this);
        JFrame window = new JFrame(tab.button.getText());
        if (owner != null) {
            window.setIconImages(owner.getIconImages());
        }
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                int index = tabs.indexOf(tab);
                if (index >= 0) {
                    setTabDetached(index, false);
                }
            }
        });
        tab.component.setVisible(true);
        window.getContentPane().add(tab.component, BorderLayout.CENTER);
        if (size.width > 0 && size.height > 0) {
            window.getContentPane().setPreferredSize(size);
        }
        window.pack();
        if (location != null) {
            window.setLocation(location);
        } else {
            window.setLocationRelativeTo(owner);
        }
        tab.window = window;
        showSelected();
        window.setVisible(true);
    }

    /**
     * Puts a detached tab's component back in the panel and closes its window.
     */
    private void attach(Tab tab) {
        JFrame window = tab.window;
        tab.window = null;
        window.getContentPane().remove(tab.component);
        window.dispose();
        content.remove(tab.placeholder);
        tab.placeholder = null;
        content.add(tab.component, tab.key);
        showSelected();
    }

    /**
     * Tells the listeners that the selected tab changed.
     */
    private void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : changeListeners.toArray(new ChangeListener[0])) {
            listener.stateChanged(event);
        }
    }
}
