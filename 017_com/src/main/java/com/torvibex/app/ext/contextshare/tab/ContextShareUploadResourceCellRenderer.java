/*
 * Draws each cell of the resource table as a borderless text field whose text, alignment and
 * colours depend on the column and the row. For each cell it maps the view row to the model row
 * through the shared SortedTableModel. Size and date text comes from the tab's visible resource
 * list, and every other column comes from the underlying table model. Rows whose root column is
 * null or the NOTHING placeholder get the not-editable text colour unless selected. Name, root,
 * data type, content type and owner are left-aligned, and the remaining columns are right-aligned.
 */
package com.torvibex.app.ext.contextshare.tab;

import com.torvibex.app.ext.contextshare.model.RealityDataResource;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * {@link TableCellRenderer} for the table of {@link ContextShareUploadResourceTab}.
 *
 */
final class ContextShareUploadResourceCellRenderer implements TableCellRenderer {

    /**
     * Tab that owns the visible resource list, used to fetch size and date values by view row.
     */
    private ContextShareUploadResourceTab tab;
    /**
     * The same sorted model the table displays, needed to translate view rows into underlying
     * model rows.
     */
    private SortedTableModel sortedTableModel;


    public ContextShareUploadResourceCellRenderer(ContextShareUploadResourceTab tab,
                                         SortedTableModel sortedTableModel) {
        this.tab = tab;
        this.sortedTableModel = sortedTableModel;
    }

    /**
     * Create a {@link JTextField} component to be used when rendering a cell.
     */
    private static JTextField createCellField(JTable table, String text, int horizontalAlignment,
                                              boolean isSelected, boolean isEditable) {
        JTextField textField = OrbitComponents.createTextField();
        // Tooltip is set only for text with non-blank content, so blank cells show no empty
        // tooltip.
        if (text != null && text.trim().length() > 0) {
            textField.setToolTipText(text);
        }
        textField.setHorizontalAlignment(horizontalAlignment);
        textField.setBorder(new EmptyBorder(0, 0, 0, 0));
        // A null text leaves the freshly created field's text as it is.
        if (text != null) {
            textField.setText(text);
        }
        // Selected cells are opaque with the table's selection colours; the others are transparent
        // so the table background shows through.
        if (isSelected) {
            textField.setOpaque(true);
            textField.setBackground(table.getSelectionBackground());
            textField.setForeground(table.getSelectionForeground());
        }
        else {
            textField.setOpaque(false);
            textField.setBackground(table.getBackground());
            // Rows judged not editable get a distinct text colour, and editable ones use the table
            // foreground.
            if (!isEditable) {
                textField.setForeground(OrbitColor.TEXTFIELD_NOT_EDITABLE);
            }
            else {
                textField.setForeground(table.getForeground());
            }
        }
        return textField;
    }

    /**
     * Returns true if a row is present in the table's list of selected rows.
     */
    private static boolean isRowSelected(JTable table, int row) {
        // Linear scan of the selected view rows; the tab sets single selection, so this array
        // holds at most one entry.
        int rows[] = table.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the component used for drawing the cell.
     */
    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                         boolean hasFocus, int row, int col) {
        // Row index in the underlying (unsorted) model
        int unsortedRow = sortedTableModel.getUnsortedRowIndex(row);

        String toDisplay;
        // Size, created and modified come from the RealityDataResource itself, looked up by view
        // row through the tab, rather than from the model's cell value.
        if (col == ContextShareUploadResourceTableModel.INDEX_SIZE) {
            RealityDataResource resource = tab.getVisibleRealityDataResource(row);
            toDisplay = resource.getSize();
        }
        else if (col == ContextShareUploadResourceTableModel.INDEX_CREATED) {
            RealityDataResource resource = tab.getVisibleRealityDataResource(row);
            toDisplay = resource.getCreatedDate();
        }
        else if (col == ContextShareUploadResourceTableModel.INDEX_MODIFIED) {
            RealityDataResource resource = tab.getVisibleRealityDataResource(row);
            toDisplay = resource.getModifiedDate();
        }
        else {
            // Other columns read the model cell at the unsorted row and show its toString text.
            Object obj = sortedTableModel.getUnderlyingTableModel().getValueAt(unsortedRow, col);
            toDisplay = obj.toString();
        }
        // Rows without a root are shown as not editable
        boolean isEditable;
        // The root value decides editability for the whole row: root "-" (NOTHING) or null gives
        // false, and any other text gives true.
        Object obj = sortedTableModel.getUnderlyingTableModel().getValueAt(unsortedRow, ContextShareUploadResourceTableModel.INDEX_ROOT);
        if (obj == null) {
            isEditable = false;
        }
        else {
            String nothing = obj.toString();
            isEditable = !nothing.equals(ContextShareUploadResourceTableModel.NOTHING);
        }
        
        if (col == ContextShareUploadResourceTableModel.INDEX_NAME
                || col == ContextShareUploadResourceTableModel.INDEX_ROOT
                || col == ContextShareUploadResourceTableModel.INDEX_DATA_TYPE
                || col == ContextShareUploadResourceTableModel.INDEX_CONTENT_TYPE
                || col == ContextShareUploadResourceTableModel.INDEX_OWNER) {
            // Highlighting uses the row's selection rather than the isSelected argument, so with
            // cell selection enabled every cell of the selected row is highlighted, not just the
            // clicked cell.
            return createCellField(table, toDisplay, SwingConstants.LEFT, isRowSelected(table, row), isEditable);
        }
        else {
            return createCellField(table, toDisplay, SwingConstants.RIGHT, isRowSelected(table, row), isEditable);
        }
    }

}
