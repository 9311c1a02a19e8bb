package com.torvibex.tool.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.util.ArrayList;

/**
 * Table layout shared by several containers, so that their columns line up: the column widths
 * are taken over all containers added with {@link #addContainer(Container)} and the container laid
 * out. Each component is stretched to the width of its column and vertically centred in its row.
 */
public final class SpanningTableLayout extends AbstractTableLayout {

    /** Containers whose cells take part in the column widths. */
    private final ArrayList<Container> containers = new ArrayList<Container>();

    /**
     * Create a table <br>
     * @param columns Number of cells per row
     * @param insets Empty space around the table (may be null)
     * @param hgap Space between the columns
     * @param vgap Space between the rows
     */
    public SpanningTableLayout(int columns, Insets insets, int hgap, int vgap) {
        super(columns, insets, hgap, vgap);
    }

    /**
     * Let the cells of a container take part in the column widths <br>
     * @param container Container using this layout
     */
    public void addContainer(Container container) {
        if (!containers.contains(container)) {
            containers.add(container);
        }
    }

    @Override
    Container[] measuredContainers(Container parent) {
        ArrayList<Container> measured = new ArrayList<Container>(containers);
        if (!measured.contains(parent)) {
            measured.add(parent);
        }
        return measured.toArray(new Container[0]);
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
