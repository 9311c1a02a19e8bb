package com.torvibex.orbitx.uif.legendeditor.layout.labeling;

import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

/**
 * This is the Cell Renderer of the label panel table
 */
public final class LabelCellRenderer implements TableCellRenderer {

    /**
     * Generate a Swing component as a cell renderer
     * @param table The table view
     * @param value The value of the cell
     * @param isSelected True if the cell is selected
     * @param hasFocus True if the cell has focus
     * @param row The index row
     * @param column The index column
     * @return The row component
     */
    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
            boolean hasFocus, int row, int column) {
        // Expects a non-null cell value.
        String str = value.toString();
        // A new text field is built on every call, so no state carries over between cells.
        JTextField text = OrbitComponents.createTextField();
        text.setHorizontalAlignment(JTextField.LEFT);
        text.setText(str);

        if (isSelected) {
            text.setOpaque(true);
            text.setBackground(table.getSelectionBackground());
            text.setForeground(table.getSelectionForeground());
        } else {
            // Unselected cells are transparent, so the table's own background shows.
            text.setOpaque(false);
            text.setBackground(table.getBackground());
            text.setForeground(table.getForeground());
        }
        return text;
    }
}
