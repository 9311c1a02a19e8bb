package com.torvibex.tool.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Common part of {@link HorizontalLayout} and {@link VerticalLayout}: components are placed one
 * after the other along the main axis, each after its margin, and aligned or stretched along the
 * cross axis. Components with the expand flag share the space left along the main axis.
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

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int mainSize = 0;
            int crossSize = 0;
            ArrayList<Component> visible = visibleComponents(parent);
            for (int i = 0; i < visible.size(); i++) {
                Component component = visible.get(i);
                Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
                mainSize += margin(component, i) + main(d);
                crossSize = Math.max(crossSize, cross(d));
            }
            if (forcedCross > 0) {
                crossSize = forcedCross;
            }

            // Add the insets and the extra border
            Insets insets = parent.getInsets();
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

            // Measure the components and count those sharing the space left
            ArrayList<Component> visible = visibleComponents(parent);
            int count = visible.size();
            Dimension[] sizes = new Dimension[count];
            int used = 0;
            int expanding = 0;
            for (int i = 0; i < count; i++) {
                Component component = visible.get(i);
                sizes[i] = component.getPreferredSize();
                used += margin(component, i) + main(sizes[i]);
                Place place = places.get(component);
                if (place != null && place.expand) {
                    expanding++;
                }
            }
            int extra = availableMain - used;

            // Place the components one after the other
            int position = horizontal ? left : top;
            for (int i = 0; i < count; i++) {
                Component component = visible.get(i);
                Place place = places.get(component);
                position += margin(component, i);

                int mainSize = main(sizes[i]);
                if (place != null && place.expand && expanding > 0) {
                    // The last expanding component takes the rounding remainder
                    int share = extra / expanding;
                    extra -= share;
                    expanding--;
                    mainSize = Math.max(0, mainSize + share);
                }

                int crossSize;
                int crossPosition;
                if (place != null && place.fill) {
                    crossSize = availableCross;
                    crossPosition = 0;
                } else {
                    float align = (place == null || Float.isNaN(place.alignment)) ? alignment : place.alignment;
                    crossSize = Math.min(cross(sizes[i]), availableCross);
                    crossPosition = Math.round((availableCross - crossSize) * align);
                }

                if (horizontal) {
                    component.setBounds(position, top + crossPosition, mainSize, crossSize);
                } else {
                    component.setBounds(left + crossPosition, position, crossSize, mainSize);
                }
                position += mainSize;
            }
        }
    }
}
