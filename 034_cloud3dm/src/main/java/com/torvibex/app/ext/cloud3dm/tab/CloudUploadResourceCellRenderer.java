/*
 * Renders every cell of the cloud upload resource table. For each cell it takes the display text
 * from one of two places: the tab's visible CloudUploadItem (id, dates, file count, byte count,
 * percentage) or the underlying unsorted model value. It then builds one of three components: a
 * borderless text field aligned by column, a split value with a tooltip for column 2, or an icon
 * label for the status column 9. Colours come from the table, and selection is read from the
 * table's selected rows rather than from the isSelected flag.
 */
package com.torvibex.app.ext.cloud3dm.tab;

import com.torvibex.app.ext.cloud3dm.control.CloudUploadPanel;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Holds the tab for the formatted item lookups and the sorted model for mapping view rows back to
 * model rows.
 */
final class CloudUploadResourceCellRenderer implements TableCellRenderer {
    private CloudUploadResourceTab tab;
    private SortedTableModel tableModel;

    public CloudUploadResourceCellRenderer(CloudUploadResourceTab tab, SortedTableModel tableModel) {
        this.tab = tab;
        this.tableModel = tableModel;
    }

    /**
     * Builds a new field on every call; a tooltip is set only for non-blank text, and unselected
     * cells are non-opaque so the table background shows through.
     */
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
        if (selected) {
            field.setOpaque(true);
            field.setBackground(table.getSelectionBackground());
            field.setForeground(table.getSelectionForeground());
        }
        else {
            field.setOpaque(false);
            field.setBackground(table.getBackground());
            field.setForeground(table.getForeground());
        }
        return field;
    }

    /**
     * Checks the row against the table's full selection, so a cell counts as selected whenever its
     * row is, regardless of the isSelected argument.
     */
    private static boolean isRowSelected(JTable table, int row) {
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            if (selectedRows[i] == row) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Converts the sorted view row to the underlying model row; only the fallback branch below
        // reads the model with it.
        int unsortedRow = tableModel.getUnsortedRowIndex(row);

        String text;


        // Columns 0 and 3 to 7 show the item's preformatted text, looked up with the view row;
        // their positions match those in CloudUploadItem.getObjects.
        if (column == 0) {
            CloudUploadItem item = tab.getVisibleCloudUploadItem(row);
            text = item.getId();
        }
        else if (column == 3) {
            CloudUploadItem item = tab.getVisibleCloudUploadItem(row);
            text = item.getCreated_Date();
        }
        else if (column == 4) {
            CloudUploadItem item = tab.getVisibleCloudUploadItem(row);
            text = item.getModified_Date();
        }
        else if (column == 5) {
            CloudUploadItem item = tab.getVisibleCloudUploadItem(row);
            text = item.getNumFiles();
        }
        else if (column == 6) {
            CloudUploadItem item = tab.getVisibleCloudUploadItem(row);
            text = item.getNumBytes();
        }
        else if (column == 7) {
            CloudUploadItem item = tab.getVisibleCloudUploadItem(row);
            text = item.getPercentage();
        }
        else {
            // For the other columns value is replaced by the underlying model's raw value, which
            // the status column 9 then passes to the panel's description and icon lookups.
            value = tableModel.getUnderlyingTableModel().getValueAt(unsortedRow, column);
            text = value.toString();
        }


        // Column 1 is the only left-aligned text column.
        if (column == 1) {
            // Left Align
            return createCellField(table, text, JTextField.LEFT, isRowSelected(table, row));
        }
        else if (column == 9) {
            // Status icon with its description
            String desc = CloudUploadPanel.getDescriptionStatus(value);
            ImageIcon icon = CloudUploadPanel.getIconStatus(value);
            boolean selected = isRowSelected(table, row);
            JLabel label = new JLabel();
            label.setHorizontalAlignment(JLabel.LEFT);
            label.setIcon(icon);
            if (desc != null) {
                label.setText(desc);
            }
            if (selected) {
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
            }
            else {
                label.setOpaque(false);
                label.setBackground(table.getBackground());
            }
            return label;
        }
        else if (column == 2) {
            // The text is split on underscores: the first piece is shown centred and the second
            // becomes the tooltip, e.g. "A_B" shows "A" with the tooltip "B".
            String[] regions = text.split("_");
            JTextField field = createCellField(table, regions[0], JTextField.CENTER, isRowSelected(table, row));
            field.setToolTipText(regions[1]);
            return field;
        }
        // Center Align
        return createCellField(table, text, JTextField.CENTER, isRowSelected(table, row));
    }
}
