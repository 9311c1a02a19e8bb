package com.torvibex.tool.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Common part of the table layouts: components fill the cells row by row, a fixed number per row.
 * A column is as wide as its widest component, a row as high as its highest one, and the width
 * left in the container goes to the last column. Where the columns before the last one do not fit
 * in the container, a cell that does not fit after the one before it goes on a further line of its
 * row.
 * Invisible components keep their cell but take no space.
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

    /** Height of the rows last given as the preferred size, or -1; a layout that needs another asks again. */
    private int preferredRows = -1;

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

    /**
     * Place the rows, or only measure them, where the columns do not fit in the width: each cell
     * keeps its column's width (at most the width), and one that does not fit after the one before
     * it starts a further line of its row at the left.
     * @return Height of the rows together
     */
    private int stackRows(Container parent, int[] widths, int left, int top, int available, boolean place) {
        Component[] components = parent.getComponents();
        int y = top;
        for (int start = 0; start < components.length; start += columns) {
            int x = left;
            int lineHeight = 0;
            for (int column = 0; column < columns && start + column < components.length; column++) {
                Component component = components[start + column];
                if (!component.isVisible()) {
                    if (place) {
                        component.setBounds(x, y, 0, 0);
                    }
                    continue;
                }
                int width = Math.min(widths[column], available);
                if (x > left && x + width > left + available) {
                    y += lineHeight + vgap;
                    x = left;
                    lineHeight = 0;
                }
                int height = component.getPreferredSize().height;
                if (place) {
                    placeInCell(component, x, y, width, height);
                }
                lineHeight = Math.max(lineHeight, height);
                x += width + hgap;
            }
            y += lineHeight + vgap;
        }
        return Math.max(0, y - top - vgap);
    }

    /**
     * True where the columns before the last one fit in the width.
     */
    private boolean fits(int[] widths, int available) {
        int[] fitting = widths.clone();
        fitting[columns - 1] = 0;
        return available >= sum(fitting, hgap);
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Insets border = parent.getInsets();
            int[] widths = columnWidths(parent, preferred);
            int sides = border.left + border.right + insets.left + insets.right;
            int width = sum(widths, hgap) + sides;
            int rows = sum(rowHeights(parent, preferred), vgap);
            if (preferred) {
                // The columns in the width the container has, on further lines where they do not fit
                int available = AxisLayout.knownWidth(parent) - sides;
                if (!fits(widths, available)) {
                    rows = stackRows(parent, widths, 0, 0, available, false);
                }
                preferredRows = rows;
            }
            int height = rows + border.top + border.bottom + insets.top + insets.bottom;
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

            int available = parent.getWidth() - left - border.right - insets.right;
            boolean stacked = !fits(widths, available);
            int rows = stacked ? stackRows(parent, widths, left, top, available, true) : sum(heights, vgap);
            if (preferredRows >= 0 && rows != preferredRows && parent instanceof JComponent) {
                // The rows need another height than the one given for a width not known then
                preferredRows = -1;
                SwingUtilities.invokeLater(((JComponent) parent)::revalidate);
            }
            if (stacked) {
                return;
            }
            // The width left in the container goes to the last column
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
