package com.torvibex.tool.ui.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;

import com.torvibex.tool.layout.HorizontalLayout;

/**
 * A toolbar with three sections: components added on the left, in the center and on the right.
 * Components in a section are spaced by the toolbar's spacing unless a spacing is given, and
 * placed vertically by an alignment from 0 (top) to 1 (bottom). Where the toolbar or a section is
 * narrower than its components, they go on further lines.
 */
public class OToolBar extends JPanel {

    /** Space in pixels on each side of a separator. */
    private static final int SEPARATOR_SPACING = 4;
    /** Height in pixels of a separator. */
    private static final int SEPARATOR_HEIGHT = 16;

    /** Left section. */
    private final JPanel left;
    /** Center section. */
    private final JPanel center;
    /** Right section. */
    private final JPanel right;
    /** Default space in pixels before each component after the first of a section. */
    private final int spacing;
    /** Default vertical alignment of the components. */
    private final float alignment;

    /** True when added buttons are given forcedUI. */
    private boolean forceButtonStyle;
    /** The UI given to buttons while the style is forced, or null. */
    private ButtonUI forcedUI;
    /** Border painting applied to the buttons, or null to leave it. */
    private Boolean borderPainted;
    /** Content area filling applied to the buttons, or null to leave it. */
    private Boolean contentAreaFilled;

    /**
     * Creates a toolbar with no spacing and centered components.
     */
    public OToolBar() {
        this(0, 0.5f);
    }

    /**
     * Creates a toolbar.
     *
     * @param spacing   Default space in pixels between components.
     * @param alignment Default vertical alignment, 0 (top) to 1 (bottom).
     */
    public OToolBar(int spacing, float alignment) {
        super(new FittingLayout());
        this.spacing = spacing;
        this.alignment = alignment;
        setOpaque(false);

        left = createSection();
        center = createSection();
        right = createSection();

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        // The center section takes the extra width, which keeps the right one at the edge.
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        super.add(left, c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        super.add(center, c);
        c.gridx = 2;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.EAST;
        super.add(right, c);
    }

    /**
     * Adds a component on the left.
     */
    @Override
    public Component add(Component component) {
        addLeft(component);
        return component;
    }

    /**
     * Adds a component on the left; the constraints (such as a placement of
     * {@link com.torvibex.tool.layout.HorizontalLayout}) are not used by the toolbar's sections.
     */
    @Override
    public void add(Component component, Object constraints) {
        addLeft(component);
    }

    /**
     * Adds a component on the left with the default spacing and alignment.
     */
    public void addLeft(Component component) {
        addTo(left, component, -1, alignment, false, 0);
    }

    /**
     * Adds a component on the left.
     *
     * @param component The component.
     * @param spacing   Space in pixels before it.
     * @param alignment Vertical alignment, 0 (top) to 1 (bottom).
     */
    public void addLeft(Component component, int spacing, float alignment) {
        addTo(left, component, spacing, alignment, false, 0);
    }

    /**
     * Adds a component in the center with the default spacing and alignment.
     */
    public void addCenter(Component component) {
        addTo(center, component, -1, alignment, false, 0);
    }

    /**
     * Adds a component in the center.
     *
     * @param component The component.
     * @param spacing   Space in pixels before it.
     * @param alignment Vertical alignment, 0 (top) to 1 (bottom).
     */
    public void addCenter(Component component, int spacing, float alignment) {
        addTo(center, component, spacing, alignment, false, 0);
    }

    /**
     * Adds a component on the right with the default spacing and alignment.
     */
    public void addRight(Component component) {
        addTo(right, component, -1, alignment, false, 0);
    }

    /**
     * Adds a component on the right.
     *
     * @param component The component.
     * @param spacing   Space in pixels before it.
     * @param alignment Vertical alignment, 0 (top) to 1 (bottom).
     * @param fill      True to stretch it to the toolbar's height.
     */
    public void addRight(Component component, int spacing, float alignment, boolean fill) {
        addTo(right, component, spacing, alignment, fill, 0);
    }

    /**
     * Adds a vertical separator on the left.
     */
    public void addSeparatorLeft() {
        addTo(left, createSeparator(), SEPARATOR_SPACING, 0.5f, false, SEPARATOR_SPACING);
    }

    /**
     * Adds a vertical separator in the center.
     */
    public void addSeparatorCenter() {
        addTo(center, createSeparator(), SEPARATOR_SPACING, 0.5f, false, SEPARATOR_SPACING);
    }

    /**
     * Removes every component from the three sections.
     */
    @Override
    public void removeAll() {
        left.removeAll();
        center.removeAll();
        right.removeAll();
    }

    /**
     * Sets whether the buttons of the toolbar get a given UI. This applies to the buttons
     * already added and to those added later.
     *
     * @param force True to force the style.
     * @param ui    The UI given to the buttons, null to leave their own.
     */
    public void setForceButtonStyle(boolean force, ButtonUI ui) {
        this.forceButtonStyle = force;
        this.forcedUI = ui;
        applyToButtons();
    }

    /**
     * Sets whether the buttons of the toolbar paint their border, now and when added later.
     */
    public void setBorderPainted(boolean borderPainted) {
        this.borderPainted = borderPainted;
        applyToButtons();
    }

    /**
     * Sets whether the buttons of the toolbar fill their content area, now and when added later.
     */
    public void setContentAreaFilled(boolean contentAreaFilled) {
        this.contentAreaFilled = contentAreaFilled;
        applyToButtons();
    }

    /**
     * Adds a component to a section.
     *
     * @param section    The section.
     * @param component  The component.
     * @param gap        Space before it, or -1 for the default spacing.
     * @param alignment  Vertical alignment.
     * @param fill       True to stretch it vertically.
     * @param rightInset Space after it.
     */
    private void addTo(JPanel section, Component component, int gap, float alignment, boolean fill,
                       int rightInset) {
        if (gap < 0) {
            gap = section.getComponentCount() == 0 ? 0 : spacing;
        }
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        c.weighty = 1.0;
        c.insets = new Insets(0, gap, 0, rightInset);
        if (fill) {
            c.fill = GridBagConstraints.VERTICAL;
        } else if (alignment < 1f / 3f) {
            c.anchor = GridBagConstraints.NORTH;
        } else if (alignment > 2f / 3f) {
            c.anchor = GridBagConstraints.SOUTH;
        } else {
            c.anchor = GridBagConstraints.CENTER;
        }
        applyToButton(component);
        section.add(component, c);
    }

    /**
     * Applies the forced style to every button in the sections.
     */
    private void applyToButtons() {
        for (JPanel section : new JPanel[] {left, center, right}) {
            for (Component component : section.getComponents()) {
                applyToButton(component);
            }
        }
    }

    /**
     * Applies the forced style to a component when it is a button.
     */
    private void applyToButton(Component component) {
        if (!(component instanceof AbstractButton)) {
            return;
        }
        AbstractButton button = (AbstractButton) component;
        if (forceButtonStyle && forcedUI != null) {
            button.setUI(forcedUI);
        }
        if (borderPainted != null) {
            button.setBorderPainted(borderPainted);
        }
        if (contentAreaFilled != null) {
            button.setContentAreaFilled(contentAreaFilled);
        }
    }

    /**
     * @return A new empty, transparent section.
     */
    private static JPanel createSection() {
        JPanel section = new JPanel(new FittingLayout());
        section.setOpaque(false);
        return section;
    }

    /**
     * @return A vertical separator line.
     */
    private static JComponent createSeparator() {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setPreferredSize(new Dimension(2, SEPARATOR_HEIGHT));
        return separator;
    }

    /**
     * A grid bag while the components fit in the width of the container (or of its nearest
     * ancestor, before it has one) at least at their smallest sizes, else the components in lines,
     * each after the space before it.
     */
    private static final class FittingLayout extends GridBagLayout {

        /** The layout in lines. */
        private final HorizontalLayout lines = new HorizontalLayout();

        /** Whether the last preferred size was that of the grid bag, null once laid out after it. */
        private Boolean reportedFits;

        @Override
        public void addLayoutComponent(Component component, Object constraints) {
            super.addLayoutComponent(component, constraints);
            if (!(constraints instanceof GridBagConstraints)) {
                return;
            }
            GridBagConstraints c = (GridBagConstraints) constraints;
            float alignment = c.anchor == GridBagConstraints.NORTH ? 0f : c.anchor == GridBagConstraints.SOUTH ? 1f : 0.5f;
            lines.addLayoutComponent(component, c.fill == GridBagConstraints.VERTICAL
                    ? HorizontalLayout.place(c.insets.left, true) : HorizontalLayout.place(c.insets.left, alignment));
        }

        @Override
        public void removeLayoutComponent(Component component) {
            super.removeLayoutComponent(component);
            lines.removeLayoutComponent(component);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Dimension inLines = lines.preferredLayoutSize(parent);
            Container known = parent;
            while (known.getWidth() == 0 && known.getParent() != null) {
                known = known.getParent();
            }
            Dimension size = super.preferredLayoutSize(parent);
            reportedFits = fits(parent, known.getWidth());
            return reportedFits ? size : new Dimension(size.width, inLines.height);
        }

        @Override
        public void layoutContainer(Container parent) {
            boolean fits = fits(parent, parent.getWidth());
            if (fits) {
                super.layoutContainer(parent);
            } else {
                lines.layoutContainer(parent);
            }
            if (reportedFits != null && reportedFits != fits && parent instanceof JComponent) {
                // The preferred height was given for a width not known then
                reportedFits = null;
                SwingUtilities.invokeLater(((JComponent) parent)::revalidate);
            }
        }

        /** True where the grid bag has room for the components at their preferred or their smallest sizes. */
        private boolean fits(Container parent, int width) {
            return width == 0 || width >= Math.min(super.minimumLayoutSize(parent).width, super.preferredLayoutSize(parent).width);
        }
    }
}
