package com.torvibex.tool.layout;

import java.awt.Component;
import java.awt.Insets;
import java.util.HashMap;

/**
 * Table layout where each component keeps its preferred size in its cell, left aligned and
 * vertically centred, unless it is added with a constraint from {@link #place(boolean, boolean)}
 * that stretches it over the cell.
 */
public final class TableLayout2 extends AbstractTableLayout {

    /**
     * Stretching of a component over its cell.
     */
    private static final class Fill {
        private final boolean width;
        private final boolean height;

        private Fill(boolean width, boolean height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Stretching of the components added with a constraint. */
    private final HashMap<Component, Fill> fills = new HashMap<Component, Fill>();

    /**
     * Create a table <br>
     * @param columns Number of cells per row
     * @param insets Empty space around the table (may be null)
     * @param hgap Space between the columns
     * @param vgap Space between the rows
     */
    public TableLayout2(int columns, Insets insets, int hgap, int vgap) {
        super(columns, insets, hgap, vgap);
    }

    /**
     * Constraint stretching a component over its cell <br>
     * @param fillWidth Stretch to the width of the column
     * @param fillHeight Stretch to the height of the row
     * @return Constraint for {@link java.awt.Container#add(java.awt.Component, Object)}
     */
    public static Object place(boolean fillWidth, boolean fillHeight) {
        return new Fill(fillWidth, fillHeight);
    }

    @Override
    void placeInCell(Component component, int x, int y, int width, int height) {
        Fill fill = fills.get(component);
        int w = (fill != null && fill.width) ? width : Math.min(component.getPreferredSize().width, width);
        int h = (fill != null && fill.height) ? height : Math.min(component.getPreferredSize().height, height);
        component.setBounds(x, y + (height - h) / 2, w, h);
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        if (constraints instanceof Fill) {
            fills.put(comp, (Fill) constraints);
        } else {
            fills.remove(comp);
        }
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        fills.remove(comp);
    }
}
