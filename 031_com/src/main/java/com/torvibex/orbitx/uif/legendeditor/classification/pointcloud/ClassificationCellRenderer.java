/*
 * Draws each cell of the point-cloud classification table as a component built on every call
 * through OrbitComponents. It first reads the row's record from the table model it was given, and
 * shows a placeholder while that record is absent. The colour column becomes a solid panel. Every
 * other column becomes a text field whose alignment depends on the column and whose colours follow
 * the table's selection.
 */
package com.torvibex.orbitx.uif.legendeditor.classification.pointcloud;

import com.torvibex.tool.Colors;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderer of item list values.
 */
public final class ClassificationCellRenderer implements TableCellRenderer {

    /**
     * Source of row records, and the same model the table displays, so the table's row indexes
     * apply to it directly.
     */
    private ClassificationTableModel tableModel;

    public ClassificationCellRenderer(final ClassificationTableModel tableModel) {
        this.tableModel = tableModel;
    }

    /**
     * Get the renderer component of the cell.
     *
     * @param table      tabe that contains the cell
     * @param value      cell item value
     * @param isSelected cell selection status
     * @param hasFocus   Cell focus status
     * @param row        Cell row index
     * @param column     Cell column index
     * @return Cell renderer component.
     */
    public final Component getTableCellRendererComponent(final JTable table,
                                                         final Object value,
                                                         final boolean isSelected,
                                                         final boolean hasFocus,
                                                         final int row,
                                                         final int column) {

        // Get the line record
        ClassificationData lineData = tableModel.getRecord(row);
        // A null record means the model has no entry for this row yet, so a placeholder field
        // stands in for every column.
        if (lineData == null) {
            // First rendering, no data...
            return OrbitComponents.createTextField("loading");
        }
        // Selection is found by scanning the table's selected rows rather than by using
        // isSelected; with single selection at most one row matches.
        boolean selected = false;
        int[] rows = table.getSelectedRows();
        for (int selectedRow : rows) {
            if (selectedRow == row) {
                selected = true;
                break;
            }
        }

        String textValue = value.toString();
        if (column == ClassificationTableModel.INDEX_COLOR) {
            // Color Column
            JPanel panel = OrbitComponents.createPanel();
            // Colour text that cannot be parsed falls back to red, and alpha is then forced to
            // 255, so a half-transparent colour is still painted solid.
            Color color = Colors.parseColor(textValue, Color.RED);
            color = Colors.adjustAlpha(color, 255);
            panel.setOpaque(true);
            panel.setBackground(color);
            return panel;
        } else {
            // Text Column
            JTextField textField = OrbitComponents.createTextField();

            // Class code and point count align right so their digits line up; the label aligns
            // left and any other text column is centred.
            if (column == ClassificationTableModel.INDEX_CLASS || column == ClassificationTableModel.INDEX_POINT_COUNT) {
                textField.setHorizontalAlignment(SwingConstants.RIGHT);
            } else if (column == ClassificationTableModel.INDEX_LABEL) {
                textField.setHorizontalAlignment(SwingConstants.LEFT);
            } else {
                textField.setHorizontalAlignment(SwingConstants.CENTER);
            }

            textField.setText(textValue);
            // Selected rows are opaque and use the table's selection colours; other rows are
            // transparent so the table background shows through.
            if (selected) {
                textField.setOpaque(true);
                textField.setBackground(table.getSelectionBackground());
                textField.setForeground(table.getSelectionForeground());
            } else {
                textField.setOpaque(false);
                textField.setBackground(table.getBackground());
                textField.setForeground(table.getForeground());
            }
            return textField;
        }
    }
}
