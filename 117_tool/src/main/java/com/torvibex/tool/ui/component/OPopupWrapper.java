/*
 * Wraps a Swing component in a panel that lays a small arrow button, and optionally a notification
 * dot button, over it; clicking either button opens a popup menu below the component. Callers put
 * the panel from getComponent in their UI, not the child. PrivateLayout sizes the panel from the
 * child and places the overlays using the wrapper's alignment, offset and toolbar fields. Both
 * buttons go through actionPerformed to showPopup, which lets the one registered Listener adjust
 * the menu before it is shown.
 */
package com.torvibex.tool.ui.component;

import com.torvibex.tool.Strings;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class OPopupWrapper<T extends JComponent> implements ActionListener {
    // //////////// //
    // Constructors //
    // //////////// //

    public OPopupWrapper(T childComponent) {
        this(childComponent, null);
    }

    public OPopupWrapper(T childComponent, JPopupMenu popupMenu) {
        this.childComponent = childComponent;
        this.popupMenu = popupMenu;
        ImageIcon arrowIcon = Resources.getImageIcon("arrow_down_small_shadow.png");
        this.arrowButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, arrowIcon, null);
        this.arrowButton.setMargin(new Insets(0, 0, 0, 0));
        ImageIcon dotIcon = Resources.getImageIcon("ogx_dot8_red.png");
        this.dotButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, dotIcon, null);
        this.dotButton.setMargin(new Insets(0, 0, 0, 0));
        this.arrowButton.addActionListener(this);
        this.dotButton.addActionListener(this);

        this.panel = OrbitComponents.createPanel();
        // The layout reads this wrapper's fields on every pass, so the setters only need to
        // revalidate the panel.
        this.panel.setLayout(new PrivateLayout<T>(this));
        // Swing paints lower child indices on top, so adding the arrow before the child draws it
        // over the child.
        this.panel.add(this.arrowButton);
        this.panel.add(this.childComponent);
    }

    // /////////// //
    // Inner types //
    // /////////// //

    public static interface Listener {
        public void preOpeningPopupMenu(OPopupWrapper<?> source, JPopupMenu popupMenu);
    }

    // ////////////// //
    // Public methods //
    // ////////////// //

    public JPopupMenu getPopupMenu() {
        return this.popupMenu;
    }

    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    public void setEnabled(boolean enabled) {
        this.arrowButton.setEnabled(enabled);
        this.dotButton.setEnabled(enabled);
        this.childComponent.setEnabled(enabled);
    }

    /**
     * Enable if you want the arrow to be displayed like a dropdown button in a main toolbar.
     */
    public void setButtonFromMainToolbar(boolean enable) {
        this.buttonFromMainToolbar = enable;
    }

    /**
     * These are fractions of the free width and height at which both overlays are placed; the
     * default of 1 puts them at the right and bottom of the target area.
     */
    public void setAlignment(float x, float y) {
        this.alignmentX = x;
        this.alignmentY = y;
        this.panel.revalidate();
        this.panel.repaint();
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * Does nothing until a menu is set. The listener runs first so it can fill or change the menu,
     * which then opens at the child's bottom-left corner.
     */
    public void showPopup() {
        if (this.popupMenu == null) {
            return;
        }
        if (this.listener != null) {
            this.listener.preOpeningPopupMenu(this, this.popupMenu);
        }
        this.popupMenu.show(this.childComponent, 0, this.childComponent.getHeight());
    }

    public JComponent getComponent() {
        return this.panel;
    }

    public T getChildComponent() {
        return this.childComponent;
    }

    /**
     * Rebuilds the children in the fixed order arrow, dot, child, so the arrow stays over the dot
     * and the dot over the child. Revalidating lets the layout place a newly added dot.
     */
    public void setNotification(boolean enable) {
        this.panel.removeAll();
        this.panel.add(this.arrowButton);
        if (enable) {
            this.panel.add(this.dotButton);
        }
        this.panel.add(this.childComponent);
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void addListener(Listener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    // ////////////// //
    // ActionListener //
    // ////////////// //

    @Override
    public void actionPerformed(ActionEvent e) {
        showPopup();
    }

    // ////////////////// //
    // Private management //
    // ////////////////// //

    private T childComponent;
    private JButton arrowButton;
    private JButton dotButton;
    private JPanel panel;
    private JPopupMenu popupMenu;

    private boolean buttonFromMainToolbar = false;
    private float alignmentX = 1;
    private float alignmentY = 1;
    private int offsetX = 0;
    private int offsetY = 0;
    private Listener listener;

    /**
     * Ignores constraints and add/remove calls, because it reaches the child and both buttons
     * through the wrapper's fields on each pass.
     */
    @SuppressWarnings("unchecked")
    class PrivateLayout<T extends JComponent> implements LayoutManager2 {
        private OPopupWrapper<T> wrapper;
        private OPopupWrapper owner;

        @SuppressWarnings("unchecked")
        public PrivateLayout(OPopupWrapper<T> wrapper) {
            this.owner = OPopupWrapper.this;
            this.wrapper = wrapper;
        }

        @Override
        public void addLayoutComponent(Component comp, Object constraints) {
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Toolbar mode widens the panel to at least 65 pixels: a 40x30 child gives 65x30, while an
         * 80x30 child stays 80x30. The overlays add nothing to the size.
         */
        @Override
        public Dimension preferredLayoutSize(Container parent) {
            if (!this.wrapper.buttonFromMainToolbar) {
                return this.wrapper.childComponent.getPreferredSize();
            } else {
                Dimension compPrefSize = this.wrapper.childComponent.getPreferredSize();
                int width = compPrefSize.width < 65 ? 65 : compPrefSize.width;
                return new Dimension(width, compPrefSize.height);
            }
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(500, 500);
        }

        @Override
        public Dimension maximumLayoutSize(Container target) {
            return new Dimension(500, 500);
        }

        @Override
        public float getLayoutAlignmentX(Container target) {
            return 0.5f;
        }

        @Override
        public float getLayoutAlignmentY(Container target) {
            return 0.5f;
        }

        @Override
        public void invalidateLayout(Container target) {
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int x = insets.left;
            int y = insets.top;
            int w = parent.getWidth() - (insets.left + insets.right);
            int h = parent.getHeight() - (insets.top + insets.bottom);
            this.wrapper.childComponent.setLocation(x, y);
            this.wrapper.childComponent.setSize(w, h);

            // If the child is a button with an icon, lay out relative to the icon area.
            if (this.wrapper.childComponent instanceof AbstractButton) {
                AbstractButton childButton = (AbstractButton) this.wrapper.childComponent;

                // For a button child with an icon, the target area shrinks to the icon. Example: a
                // 64x48 child with a 24x24 icon, text, a gap of 4 and a text height of 16 gives x
                // = 20, y = (48-24-4-16)/2 = 2 and a 24x24 area. Blank text counts as none, which
                // gives y = 12.
                boolean hasText = childButton.getText() != null && Strings.trim(childButton.getText()).length() > 0;
                Icon icon = childButton.getIcon();
                int textIconGap = childButton.getIconTextGap();
                FontMetrics fm = childButton.getFontMetrics(childButton.getFont());
                int textHeight = fm.getHeight();

                if (icon != null) {
                    x = (w - icon.getIconWidth()) / 2;
                    y = (h - icon.getIconHeight() - (hasText ? textIconGap + textHeight : 0)) / 2;
                    w = icon.getIconWidth();
                    h = icon.getIconHeight();
                }
            }

            // The number of pixels the popup button should be inset from the right of the popup child
            // component.
            int offset = 10;

            // A button from the main toolbar uses a larger inset.
            if (this.wrapper.buttonFromMainToolbar) {
                offset = 18;
            }

            // Place the arrowButton.
            final int arrowButtonImageWidth = this.wrapper.arrowButton.getPreferredSize().width - 7 - offset;
            // Example with a 20x20 arrow preferred size, offset 10, a 40x30 area at 0,0, alignment
            // 1 and offset 0: the image size is 3x6 and the location is (40-3-7, 30-6-7) = (30,
            // 17). Adding the 7 and the offset back sets a 20x20 size, so the button keeps its
            // preferred size and ends at 50 across and 37 down.
            final int arrowButtonImageHeight = this.wrapper.arrowButton.getPreferredSize().height - 7 - 7;
            final int arrowButtonOffsetX = (int) (owner.alignmentX * (w - arrowButtonImageWidth)) + owner.offsetX - 7;
            final int arrowButtonOffsetY = (int) (owner.alignmentY * (h - arrowButtonImageHeight)) + owner.offsetY - 7;
            this.wrapper.arrowButton.setLocation(x + arrowButtonOffsetX, y + arrowButtonOffsetY);
            this.wrapper.arrowButton.setSize(arrowButtonImageWidth + 7 + offset, arrowButtonImageHeight + 7 + 7);

            // Place the dotButton.
            final int dotButtonFromCornerX = this.wrapper.dotButton.getPreferredSize().width;
            final int dotButtonFromCornerY = this.wrapper.dotButton.getPreferredSize().height;
            // The dot moves right and up by half its size from its aligned spot. A 10x10 dot in
            // the same 40x30 area lands at (30+5, 20-5) = (35, 15), so it covers 35 to 45 across
            // and 15 to 25 down.
            final int dotButtonOffsetX = (int) (owner.alignmentX * (w - dotButtonFromCornerX)) + owner.offsetX;
            final int dotButtonOffsetY = (int) (owner.alignmentY * (h - dotButtonFromCornerY)) + owner.offsetY;
            this.wrapper.dotButton.setLocation(x + dotButtonOffsetX + dotButtonFromCornerX / 2, y + dotButtonOffsetY
                    - dotButtonFromCornerY / 2);
            this.wrapper.dotButton.setSize(dotButtonFromCornerX, dotButtonFromCornerY);
        }

    }
}
