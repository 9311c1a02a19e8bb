package com.torvibex.app.ext.cloud3dm.tab;

import com.torvibex.app.ext.cloud3dm.control.CloudUploadPanel;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DSymbol;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Renders cells of the symbol tab from the model values (see {@link CloudUploadItem#getObjects()}):
 * the dates, sizes and percentages in the text forms of the symbols, the thumbnail flag as a check
 * box and the status with its icon.
 */
final class CloudUploadSymbolCellRenderer implements TableCellRenderer {
    private SortedTableModel tableModel;

    /**
     * @param tableModel the sorted model of the table; values are read from its underlying model
     */
    public CloudUploadSymbolCellRenderer(SortedTableModel tableModel) {
        this.tableModel = tableModel;
    }

    /* A text field as the resource tab draws its cells: transparent unless selected. */
    private static JTextField createCellField(JTable table, String text, int alignment, boolean selected) {
        JTextField field = OrbitComponents.createTextField();
        if ((text != null) && (text.trim().length() > 0)) {
            field.setToolTipText(text);
        }
        field.setHorizontalAlignment(alignment);
        field.setBorder(new EmptyBorder(0, 0, 0, 0));
        if (text != null) {
            field.setText(text);
        }
        field.setOpaque(selected);
        field.setBackground(selected ? table.getSelectionBackground() : table.getBackground());
        field.setForeground(selected ? table.getSelectionForeground() : table.getForeground());
        return field;
    }

    /* Selection is read from the table itself. */
    private static boolean isRowSelected(JTable table, int row) {
        for (int selectedRow : table.getSelectedRows()) {
            if (selectedRow == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text of a cell value: dates and sizes as the symbols show them, percentages with "%".
     *
     * @param value  the model value
     * @param column the column
     * @return the text, "" for a missing value
     */
    static String getText(Object value, int column) {
        if (value == null) {
            return "";
        }
        switch (column) {
            case 3:
                return Mapping3DSymbol.getCreatedDate((Date) value);
            case 4:
                return Mapping3DSymbol.getModifiedDate((Date) value);
            case 6:
                return CloudUploadManager.getFileSizeRepresentation((Long) value);
            case 7:
                return value + "%";
            default:
                return value.toString();
        }
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        /* The value of the unsorted model row shown at this view row. */
        int unsortedRow = tableModel.getUnsortedRowIndex(row);
        Object modelValue = tableModel.getUnderlyingTableModel().getValueAt(unsortedRow, column);
        boolean selected = isRowSelected(table, row);

        if (column == 2) {
            // Thumbnail flag
            JCheckBox box = new JCheckBox();
            box.setSelected(Boolean.TRUE.equals(modelValue));
            box.setEnabled(false);
            box.setHorizontalAlignment(JCheckBox.CENTER);
            box.setOpaque(selected);
            box.setBackground(selected ? table.getSelectionBackground() : table.getBackground());
            return box;
        }
        else if (column == 9) {
            // Status icon with its description
            String desc = CloudUploadPanel.getDescriptionStatus(modelValue);
            ImageIcon icon = CloudUploadPanel.getIconStatus(modelValue);
            JLabel label = new JLabel();
            label.setHorizontalAlignment(JLabel.LEFT);
            label.setIcon(icon);
            if (desc != null) {
                label.setText(desc);
            }
            label.setOpaque(selected);
            label.setBackground(selected ? table.getSelectionBackground() : table.getBackground());
            return label;
        }
        else if (column == 1) {
            // Left Align
            return createCellField(table, getText(modelValue, column), JTextField.LEFT, selected);
        }
        // Center Align
        return createCellField(table, getText(modelValue, column), JTextField.CENTER, selected);
    }
}
