package com.torvibex.tool.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Common part of {@link HorizontalLayout} and {@link VerticalLayout}: components are placed one
 * after the other along the main axis, each after its margin, and aligned or stretched along the
 * cross axis. Components with the expand flag share the space left along the main axis. Along x,
 * components that do not fit in the container's width go on further lines, each line as high as
 * its highest component; the first component of a further line has no margin, and a component
 * wider than the container alone on its line is given the container's width.
 */
abstract class AxisLayout implements LayoutManager2 {

    /**
     * Placement of one component, as made by the place methods of the layouts.
     */
    static final class Place {
        /** Space before the component along the main axis. */
        final int margin;
        /** Alignment along the cross axis (0 to 1), or NaN for the alignment of the layout. */
        final float alignment;
        /** Stretch the component over the whole cross axis. */
        final boolean fill;
        /** Give the component a share of the space left along the main axis. */
        final boolean expand;

        Place(int margin, float alignment, boolean fill, boolean expand) {
            this.margin = margin;
            this.alignment = alignment;
            this.fill = fill;
            this.expand = expand;
        }
    }

    /** Lay out along x (true) or along y (false). */
    private final boolean horizontal;

    /** Space between components added without a placement. */
    private final int spacing;

    /** Cross axis alignment of components without an own alignment. */
    private final float alignment;

    /** Extra empty border inside the container insets. */
    int extraBorder;

    /** Preferred size along the cross axis forced by the user, or 0. */
    int forcedCross;

    /** Cross size last given as the preferred size, or -1; a layout that needs another asks again. */
    private int preferredCross = -1;

    /** Placements of the components added with a constraint. */
    private final HashMap<Component, Place> places = new HashMap<Component, Place>();

    AxisLayout(boolean horizontal, int spacing, float alignment) {
        this.horizontal = horizontal;
        this.spacing = spacing;
        this.alignment = alignment;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        if (constraints instanceof Place) {
            places.put(comp, (Place) constraints);
        } else {
            places.remove(comp);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        places.remove(comp);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        places.remove(comp);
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
        // Sizes are computed on every call, nothing is cached
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Margin before the component at the index among the visible components.
     */
    private int margin(Component component, int index) {
        Place place = places.get(component);
        if (place != null) {
            return place.margin;
        }
        return index == 0 ? 0 : spacing;
    }

    private int main(Dimension d) {
        return horizontal ? d.width : d.height;
    }

    private int cross(Dimension d) {
        return horizontal ? d.height : d.width;
    }

    private static ArrayList<Component> visibleComponents(Container parent) {
        ArrayList<Component> visible = new ArrayList<Component>();
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                visible.add(component);
            }
        }
        return visible;
    }

    /**
     * The width of the container, or of its nearest ancestor that has one while it has none yet.
     */
    static int knownWidth(Container parent) {
        for (Container container = parent; container != null; container = container.getParent()) {
            if (container.getWidth() > 0) {
                return container.getWidth();
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Fill in the margins of the components. Along x, a component that does not fit within the
     * width after the one before it starts a further line, with no margin.
     * @return The index of the first component of each line, the first being 0
     */
    private ArrayList<Integer> breakLines(ArrayList<Component> visible, Dimension[] sizes, int[] margins, int width) {
        ArrayList<Integer> starts = new ArrayList<Integer>();
        starts.add(0);
        int used = 0;
        for (int i = 0; i < visible.size(); i++) {
            margins[i] = margin(visible.get(i), i);
            if (horizontal && i > starts.get(starts.size() - 1) && used + margins[i] + main(sizes[i]) > width) {
                starts.add(i);
                margins[i] = 0;
                used = 0;
            }
            used += margins[i] + main(sizes[i]);
        }
        return starts;
    }

    /** The cross size of the lines together, each as large as its largest component. */
    private int linesCross(ArrayList<Integer> starts, Dimension[] sizes) {
        int total = 0;
        for (int line = 0; line < starts.size(); line++) {
            int end = line + 1 < starts.size() ? starts.get(line + 1) : sizes.length;
            int lineCross = 0;
            for (int i = starts.get(line); i < end; i++) {
                lineCross = Math.max(lineCross, cross(sizes[i]));
            }
            total += lineCross;
        }
        return total;
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int mainSize = 0;
            ArrayList<Component> visible = visibleComponents(parent);
            Dimension[] sizes = new Dimension[visible.size()];
            int[] margins = new int[visible.size()];
            for (int i = 0; i < visible.size(); i++) {
                Component component = visible.get(i);
                sizes[i] = preferred ? component.getPreferredSize() : component.getMinimumSize();
                mainSize += margin(component, i) + main(sizes[i]);
            }
            Insets insets = parent.getInsets();
            // The preferred length stays that of one line; the lines follow the width the container has
            int lineWidth = preferred ? knownWidth(parent) - insets.left - insets.right - 2 * extraBorder : Integer.MAX_VALUE;
            int crossSize = linesCross(breakLines(visible, sizes, margins, lineWidth), sizes);
            if (forcedCross > 0) {
                crossSize = forcedCross;
            }
            if (preferred) {
                preferredCross = crossSize;
            }

            // Add the insets and the extra border
            int width = (horizontal ? mainSize : crossSize) + insets.left + insets.right + 2 * extraBorder;
            int height = (horizontal ? crossSize : mainSize) + insets.top + insets.bottom + 2 * extraBorder;
            return new Dimension(width, height);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int left = insets.left + extraBorder;
            int top = insets.top + extraBorder;
            int availableWidth = Math.max(0, parent.getWidth() - insets.left - insets.right - 2 * extraBorder);
            int availableHeight = Math.max(0, parent.getHeight() - insets.top - insets.bottom - 2 * extraBorder);
            int availableMain = horizontal ? availableWidth : availableHeight;
            int availableCross = horizontal ? availableHeight : availableWidth;

            // Measure the components and break them into lines
            ArrayList<Component> visible = visibleComponents(parent);
            int count = visible.size();
            Dimension[] sizes = new Dimension[count];
            for (int i = 0; i < count; i++) {
                sizes[i] = visible.get(i).getPreferredSize();
            }
            int[] margins = new int[count];
            ArrayList<Integer> starts = breakLines(visible, sizes, margins, availableMain);
            int linesCross = linesCross(starts, sizes);
            // One line takes the whole cross size, as many lines take the place they need
            int lineTop = starts.size() == 1 ? 0 : Math.round((availableCross - linesCross) * alignment);

            for (int line = 0; line < starts.size(); line++) {
                int first = starts.get(line);
                int end = line + 1 < starts.size() ? starts.get(line + 1) : count;
                // Count the components of the line sharing the space left
                int used = 0;
                int expanding = 0;
                int lineCross = 0;
                for (int i = first; i < end; i++) {
                    used += margins[i] + main(sizes[i]);
                    lineCross = Math.max(lineCross, cross(sizes[i]));
                    Place place = places.get(visible.get(i));
                    if (place != null && place.expand) {
                        expanding++;
                    }
                }
                if (starts.size() == 1) {
                    lineCross = availableCross;
                }
                int extra = availableMain - used;

                // Place the components one after the other
                int position = horizontal ? left : top;
                for (int i = first; i < end; i++) {
                    Component component = visible.get(i);
                    Place place = places.get(component);
                    position += margins[i];

                    int mainSize = main(sizes[i]);
                    if (place != null && place.expand && expanding > 0) {
                        // The last expanding component takes the rounding remainder
                        int share = extra / expanding;
                        extra -= share;
                        expanding--;
                        mainSize = Math.max(0, mainSize + share);
                    }
                    if (horizontal && end - first == 1) {
                        // A component wider than a line alone is cut to the line
                        mainSize = Math.min(mainSize, Math.max(0, availableMain - margins[i]));
                    }

                    int crossSize;
                    int crossPosition;
                    if (place != null && place.fill) {
                        crossSize = lineCross;
                        crossPosition = lineTop;
                    } else {
                        float align = (place == null || Float.isNaN(place.alignment)) ? alignment : place.alignment;
                        crossSize = Math.min(cross(sizes[i]), lineCross);
                        crossPosition = lineTop + Math.round((lineCross - crossSize) * align);
                    }

                    if (horizontal) {
                        component.setBounds(position, top + crossPosition, mainSize, crossSize);
                    } else {
                        component.setBounds(left + crossPosition, position, crossSize, mainSize);
                    }
                    position += mainSize;
                }
                lineTop += lineCross;
            }
            if (horizontal && preferredCross >= 0 && linesCross != preferredCross && parent instanceof JComponent) {
                // The lines need another height than the one given for a width not known then
                preferredCross = -1;
                SwingUtilities.invokeLater(((JComponent) parent)::revalidate);
            }
        }
    }
}
