package com.torvibex.tool.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Common part of the table layouts: components fill the cells row by row, a fixed number per row.
 * A column is as wide as its widest component, a row as high as its highest one, and the width
 * left in the container goes to the last column. Invisible components keep their cell but take
 * no space.
 */
abstract class AbstractTableLayout implements LayoutManager2 {

    /** Number of cells per row. */
    private final int columns;

    /** Empty space around the table, inside the container insets. */
    private final Insets insets;

    /** Space between columns. */
    private final int hgap;

    /** Space between rows. */
    private final int vgap;

    AbstractTableLayout(int columns, Insets insets, int hgap, int vgap) {
        this.columns = Math.max(1, columns);
        this.insets = insets == null ? new Insets(0, 0, 0, 0) : (Insets) insets.clone();
        this.hgap = hgap;
        this.vgap = vgap;
    }

    /**
     * Place a component within its cell.
     * @param component Component to place
     * @param x Left of the cell
     * @param y Top of the cell
     * @param width Width of the cell
     * @param height Height of the cell
     */
    abstract void placeInCell(Component component, int x, int y, int width, int height);

    /**
     * Return the containers whose cells decide the column widths of the container.
     * @param parent Container laid out
     * @return Containers to measure, including the container itself
     */
    Container[] measuredContainers(Container parent) {
        return new Container[] { parent };
    }

    /**
     * Widths of the columns over the measured containers.
     */
    final int[] columnWidths(Container parent, boolean preferred) {
        int[] widths = new int[columns];
        for (Container container : measuredContainers(parent)) {
            Component[] components = container.getComponents();
            for (int i = 0; i < components.length; i++) {
                if (components[i].isVisible()) {
                    Dimension d = preferred ? components[i].getPreferredSize() : components[i].getMinimumSize();
                    widths[i % columns] = Math.max(widths[i % columns], d.width);
                }
            }
        }
        return widths;
    }

    /**
     * Heights of the rows of the container itself.
     */
    private int[] rowHeights(Container parent, boolean preferred) {
        Component[] components = parent.getComponents();
        int[] heights = new int[(components.length + columns - 1) / columns];
        for (int i = 0; i < components.length; i++) {
            if (components[i].isVisible()) {
                Dimension d = preferred ? components[i].getPreferredSize() : components[i].getMinimumSize();
                heights[i / columns] = Math.max(heights[i / columns], d.height);
            }
        }
        return heights;
    }

    private static int sum(int[] values, int gap) {
        int total = 0;
        for (int value : values) {
            total += value;
        }
        return total + Math.max(0, values.length - 1) * gap;
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Insets border = parent.getInsets();
            int width = sum(columnWidths(parent, preferred), hgap) + border.left + border.right + insets.left + insets.right;
            int height = sum(rowHeights(parent, preferred), vgap) + border.top + border.bottom + insets.top + insets.bottom;
            return new Dimension(width, height);
        }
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

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets border = parent.getInsets();
            int left = border.left + insets.left;
            int top = border.top + insets.top;
            int[] widths = columnWidths(parent, true);
            int[] heights = rowHeights(parent, true);

            // The width left in the container goes to the last column
            int available = parent.getWidth() - left - border.right - insets.right;
            widths[columns - 1] = Math.max(0, widths[columns - 1] + available - sum(widths, hgap));

            Component[] components = parent.getComponents();
            int y = top;
            for (int row = 0; row < heights.length; row++) {
                int x = left;
                for (int column = 0; column < columns; column++) {
                    int index = row * columns + column;
                    if (index < components.length) {
                        if (components[index].isVisible()) {
                            placeInCell(components[index], x, y, widths[column], heights[row]);
                        } else {
                            components[index].setBounds(x, y, 0, 0);
                        }
                    }
                    x += widths[column] + hgap;
                }
                y += heights[row] + vgap;
            }
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // Cells follow the order of the components; names are not used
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
}
