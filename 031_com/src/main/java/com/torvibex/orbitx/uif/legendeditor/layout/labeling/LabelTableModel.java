package com.torvibex.orbitx.uif.legendeditor.layout.labeling;

import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Contains all the columns associated to a table of label informations
 */
public final class LabelTableModel extends AbstractTableModel {
    /**
     * Column indexes shared with LabelEditor. COUNT is derived as the last index plus one, giving
     * 2 columns.
     */
    public static int INDEX_ATTRIBUTE = 0;
    public static int INDEX_SEPARATOR = 1;
    public static int COUNT = INDEX_SEPARATOR + 1;

    private ArrayList<LabelData> records = new ArrayList<LabelData>();

    /**
     * Add a LabelData object to the list of informations which is used to create this table
     *
     * @param style The LabelData object to add in the table
     */
    public final void addLabelData(LabelData style) {
        records.add(style);
    }

    /**
     * Remove a LabelData object from the list of informations which is used to create this table
     *
     * @param data A LabelData
     * @return The position of the data
     */
    public final int removeLabelData(LabelData data) {
        // The position is taken before removal. It is -1 if data is absent, and the list is then
        // unchanged.
        int oldPos = records.indexOf(data);
        records.remove(data);
        return oldPos;
    }

    /**
     * Move a LabelData object to a new position (-1 or +1)
     * @param data A LabelData
     * @param moveUp True if the data must be moved up, false if down
     * @return The position of the data
     */
    public final int moveLabelData(LabelData data, boolean moveUp) {
        int oldPos = records.indexOf(data);
        int newPos = moveUp ? oldPos - 1 : oldPos + 1;
        // data must be present, and not first when moving up or last when moving down. Otherwise
        // swap gets index -1 or size and throws IndexOutOfBoundsException.
        Collections.swap(records, oldPos, newPos);
        return newPos;
    }

   /**
     * Find the index to select in the list of informations when one object has been deleted
     * @param oldPos The position of the object deleted
     * @return The new index to select
     */
    public final int getNewIndexToUse(int oldPos) {
        // Runs after removal. Example: rows A,B,C; deleting C (2) leaves size 2, so 1 is selected;
        // deleting B (1) selects 1, now C. An empty list gives -1.
        int index = -1; //Index to select

        if (records.size() == 0) { //The list of informations contains no object
            return index;
        }

        if (oldPos == 0) { //If the first object has been deleted, the new selected index is 0
            index = oldPos;
        } else if (oldPos > records.size() - 1) { //If the last object has been deleted, the new selected index is the last object index
            index = records.size() - 1;
        } else {
            index = oldPos; //If an object in the middle of the list has been deleted, the new selected index is the object index
        }

        return index;
    }

    /**
     * Clear all the informations from table
     */
    public final void clearTable() {
        records.clear();
    }

    /**
     * Returns the number of rows in the model. A JTable uses this method to determine
     * how many rows it should display.  This method should be quick, as it is called
     * frequently during rendering.
     *
     * @return the number of rows in the model
     * @see #getColumnCount
     */
    @Override
    public final int getRowCount() {
        return records.size();
    }

    /**
     * Returns the number of columns in the model. A JTable uses this method to
     * determine how many columns it should create and display by default.
     *
     * @return the number of columns in the model
     * @see #getRowCount
     */
    @Override
    public final int getColumnCount() {
        return COUNT;
    }

    /**
     * Returns the localized name of the column. If <code>column</code> is not a known
     * column, returns the column index as a string.
     *
     * @param column the column being queried
     * @return a string containing the name of <code>column</code>
     */
    @Override
    public final String getColumnName(int column) {
        if (column == INDEX_ATTRIBUTE) {
            return Settings.getLanguage("datasetproperties.legend.labeling.table.model.attribute",
                    "Attribute");
        } else if (column == INDEX_SEPARATOR) {
            return Settings.getLanguage("datasetproperties.legend.labeling.table.model.separator",
                    "Separator");
        }
        // An unknown column is named by its index as text.
        return "" + column;
    }

    /**
     * Returns an attribute value for the cell at <code>columnIndex</code>
     * and <code>rowIndex</code>.
     *
     * @param rowIndex    the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return the value Object at the specified cell
     */
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // Negative rows and an empty list yield null, not an exception.
        if (rowIndex < 0 || records.size() == 0) {
            return null;
        }
        LabelData style = records.get(rowIndex);
        if (columnIndex == INDEX_ATTRIBUTE) {
            return style.getAttribute();
        } else if (columnIndex == INDEX_SEPARATOR) {
            return style.getSeparator();
        }
        // An unknown column shows an empty string.
        return "";
    }

    /**
     * Returns the style at a specific position in the table. null if no style has been found at this location
     *
     * @param modelRow The index of the style
     * @return The style at the "modelRow" position in the table or null if no style has been found at this location
     */
    public final LabelData getRecord(int modelRow) {
        // Returns null for a negative index or an empty list.
        if (records.size() == 0 || modelRow < 0) {
            return null;
        }
        return records.get(modelRow);
    }

    /**
     * Returns true regardless of parameter values.
     *
     * @param rowIndex    the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return true
     */
    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell reports editable. Edits are carried out by the cell editor, not by
        // setValueAt.
        return true;
    }

    /**
     * Give a fixed width to the separator column of the table
     * @param table The table view
     */
    public final void setWidthTable(JTable table) {

        // Equal preferred, minimum and maximum widths pin the separator column at 150 pixels.
        table.getColumnModel().getColumn(INDEX_SEPARATOR).setPreferredWidth(150);
        table.getColumnModel().getColumn(INDEX_SEPARATOR).setMinWidth(150);
        table.getColumnModel().getColumn(INDEX_SEPARATOR).setMaxWidth(150);
    }

}
