/*
 * Renders each cell of the UpdatePanel table as a new component on every call. The first column is
 * always a text field. For the other columns, display text supplied by UpdatePanel takes
 * precedence; if there is none, a checkbox is used when the row's attribute type is the boolean
 * type, and a text field otherwise. Selection colours follow the table's currently selected rows
 * rather than the selected flag passed in.
 */
package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer voor de UpdatePanel-tabel: tekstvelden, of een checkbox voor boolean attributen.
 */
public final class UpdateCellRenderer implements TableCellRenderer {

    /**
     * Source of each row's display text and attribute type for columns after the first.
     */
    private UpdatePanel updatePanel;

    public UpdateCellRenderer(UpdatePanel updatePanel) {
        this.updatePanel = updatePanel;
    }


    /**
     * Linear scan of the table's selected rows; for example, with rows {2, 5} selected, row 5
     * gives true and row 3 false.
     */
    private static boolean isRowSelected(JTable table, int row) {
        int[] rows = table.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            int y = rows[i];
            if (y == row) {
                return true;
            }
        }

        return false;
    }


    /**
     * Opaque with selection colours on selected rows, transparent with the table's colours
     * otherwise.
     */
    private static JTextField createTextCellComponent(JTable table,
                                                      java.lang.Object value, int row) {
        JTextField textField = OrbitComponents.createTextField();
        String s = value.toString();
        textField.setHorizontalAlignment(JTextField.LEFT );
        textField.setText(s);

        if (isRowSelected(table, row)) {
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


    @Override
    public final Component getTableCellRendererComponent(JTable table,
                                                         java.lang.Object value,
                                                         boolean selected, boolean focus,
                                                         int row, int column) {
        // The first column is always drawn as plain text, whatever the row's attribute type.
        if (column == 0) {
            return createTextCellComponent(table, value, row);
        }

        String text = null;
        // Non-null display text from UpdatePanel replaces the raw value and is drawn as text.
        if ((text = this.updatePanel.getDisplayAttributeValueList(table, row, value)) != null) {
            return createTextCellComponent(table, text, row);
        }

        /*
         * Type 1 = boolean attribuut.
         */
        int type = this.updatePanel.getAttributeDefinitionType(table, row);
        if (type == 1) {
            JCheckBox checkBox = OrbitComponents.createCheckBox();
            boolean isSelected = Numbers.getBoolean(value.toString(), false);
            checkBox.setSelected(isSelected);
            // Uses the same selection colouring as the text fields, so checkbox rows match the
            // rest of the row.
            if (isRowSelected(table, row)) {
                checkBox.setOpaque(true);
                checkBox.setBackground(table.getSelectionBackground());
                checkBox.setForeground(table.getSelectionForeground());
            } else {
                checkBox.setOpaque(false);
                checkBox.setBackground(table.getBackground());
                checkBox.setForeground(table.getForeground());
            }

            return checkBox;

        }

        // Any other attribute type falls back to a text field showing the raw value.
        return createTextCellComponent(table, value, row);
    }

}
