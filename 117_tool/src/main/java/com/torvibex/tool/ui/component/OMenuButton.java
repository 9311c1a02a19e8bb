package com.torvibex.tool.ui.component;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A button that opens a popup menu below it when pressed.
 */
public class OMenuButton implements ActionListener {

    /**
     * Told before the menu opens, so that its items can be brought up to date.
     */
    public static interface MenuButtonListener {

        /**
         * Called just before the menu is shown.
         *
         * @param menuButton The menu button being opened.
         */
        void openMenu(OMenuButton menuButton);
    }

    /** Width in pixels of the drop-down arrow. */
    private static final int ARROW_WIDTH = 7;
    /** Space in pixels between an icon and the arrow. */
    private static final int ARROW_GAP = 3;

    /** The button. */
    private final JButton button;
    /** The menu. */
    private final JPopupMenu popupMenu;
    /** Listeners told before the menu opens. */
    private final List<MenuButtonListener> listeners = new ArrayList<MenuButtonListener>();

    /** Whether the menu items of the actions added show their text. */
    private boolean itemWithText = true;
    /** Whether the menu items of the actions added show their icon. */
    private boolean itemWithIcon = true;
    /** Whether the menu items of the actions added show their tool tip. */
    private boolean itemWithToolTip = false;

    /**
     * Creates a menu button showing an icon.
     *
     * @param icon The icon.
     */
    public OMenuButton(Icon icon) {
        this(icon, false);
    }

    /**
     * Creates a menu button showing an icon.
     *
     * @param icon      The icon.
     * @param showArrow True to show a drop-down arrow after the icon.
     */
    public OMenuButton(Icon icon, boolean showArrow) {
        this.button = OrbitComponents.createButton(showArrow ? new ArrowIcon(icon) : icon);
        this.popupMenu = OrbitComponents.createPopupMenu();
        this.button.addActionListener(this);
    }

    /**
     * Creates a menu button showing a text followed by a drop-down arrow.
     *
     * @param text The text.
     */
    public OMenuButton(String text) {
        this.button = OrbitComponents.createButton(new ArrowIcon(null), text);
        this.button.setHorizontalTextPosition(SwingConstants.LEADING);
        this.popupMenu = OrbitComponents.createPopupMenu();
        this.button.addActionListener(this);
    }

    /**
     * @return The button, to be placed in a container.
     */
    public JButton getComponent() {
        return button;
    }

    /**
     * @return The button, the same as getComponent.
     */
    public JButton getButton() {
        return button;
    }

    /**
     * @return The menu.
     */
    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Adds a listener told before the menu opens.
     */
    public void addListener(MenuButtonListener listener) {
        listeners.add(listener);
    }

    /**
     * Sets how the menu items of the actions added later are made.
     *
     * @param withText    True to show the action's text.
     * @param withIcon    True to show the action's icon.
     * @param withToolTip True to show the action's tool tip.
     */
    public void setMenuItemDefaults(boolean withText, boolean withIcon, boolean withToolTip) {
        this.itemWithText = withText;
        this.itemWithIcon = withIcon;
        this.itemWithToolTip = withToolTip;
    }

    /**
     * Adds a menu item for an action, created with the menu item defaults.
     *
     * @param action The action.
     * @return The menu item added.
     */
    public JMenuItem add(ToolAction action) {
        JMenuItem item = action.createMenuItem(null, itemWithText, itemWithIcon, itemWithToolTip);
        popupMenu.add(item);
        return item;
    }

    /**
     * Adds a menu item, or a sub menu.
     *
     * @param item The item.
     * @return The item.
     */
    public JMenuItem add(JMenuItem item) {
        return popupMenu.add(item);
    }

    /**
     * Adds a separator component.
     */
    public void add(JSeparator separator) {
        popupMenu.add(separator);
    }

    /**
     * Adds a separator.
     */
    public void addSeparator() {
        popupMenu.addSeparator();
    }

    /**
     * Adds components in order; they leave the container that held them.
     *
     * @param items The items.
     */
    public void addItems(Collection<? extends Component> items) {
        for (Component item : items) {
            popupMenu.add(item);
        }
    }

    /**
     * Opens the menu below the button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        for (MenuButtonListener listener : listeners.toArray(new MenuButtonListener[0])) {
            listener.openMenu(this);
        }
        popupMenu.show(button, 0, button.getHeight());
    }

    /**
     * An icon followed by a small drop-down arrow.
     */
    private static class ArrowIcon implements Icon {

        /** The icon before the arrow, or null. */
        private final Icon icon;

        ArrowIcon(Icon icon) {
            this.icon = icon;
        }

        @Override
        public int getIconWidth() {
            return icon == null ? ARROW_WIDTH : icon.getIconWidth() + ARROW_GAP + ARROW_WIDTH;
        }

        @Override
        public int getIconHeight() {
            return icon == null ? ARROW_WIDTH : Math.max(icon.getIconHeight(), ARROW_WIDTH);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            int ax = x;
            if (icon != null) {
                icon.paintIcon(c, g, x, y + (getIconHeight() - icon.getIconHeight()) / 2);
                ax += icon.getIconWidth() + ARROW_GAP;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c.isEnabled() ? OrbitColor.GRAY_2 : OrbitColor.GRAY_4);
            int ay = y + (getIconHeight() - ARROW_WIDTH / 2) / 2;
            g2.fill(new Polygon(new int[] {ax, ax + ARROW_WIDTH, ax + ARROW_WIDTH / 2},
                    new int[] {ay, ay, ay + ARROW_WIDTH / 2 + 1}, 3));
            g2.dispose();
        }
    }
}
