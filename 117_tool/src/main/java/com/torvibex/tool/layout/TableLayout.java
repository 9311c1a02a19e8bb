package com.torvibex.tool.layout;

import java.awt.Component;
import java.awt.Insets;

/**
 * Table layout: components fill the cells row by row, a fixed number per row. Each component is
 * stretched to the width of its column and vertically centred in its row.
 */
public final class TableLayout extends AbstractTableLayout {

    /**
     * Create a table without gaps <br>
     * @param columns Number of cells per row
     */
    public TableLayout(int columns) {
        this(columns, 0);
    }

    /**
     * Create a table <br>
     * @param columns Number of cells per row
     * @param gap Space between the columns and between the rows
     */
    public TableLayout(int columns, int gap) {
        this(columns, null, gap, gap);
    }

    /**
     * Create a table <br>
     * @param columns Number of cells per row
     * @param insets Empty space around the table (may be null)
     * @param hgap Space between the columns
     * @param vgap Space between the rows
     */
    public TableLayout(int columns, Insets insets, int hgap, int vgap) {
        super(columns, insets, hgap, vgap);
    }

    @Override
    void placeInCell(Component component, int x, int y, int width, int height) {
        int h = Math.min(component.getPreferredSize().height, height);
        component.setBounds(x, y + (height - h) / 2, width, h);
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // Cells follow the order of the components; constraints are not used
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        // Nothing is kept per component
    }
}
