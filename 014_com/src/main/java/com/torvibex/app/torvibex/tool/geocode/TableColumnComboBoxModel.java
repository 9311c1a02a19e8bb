package com.torvibex.app.torvibex.tool.geocode;

import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.ColumnDefinition;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Combo box model listing the columns of a table. List position 0 is the "no column" entry, so
 * list position i holds table column i - 1.
 */
public class TableColumnComboBoxModel extends AbstractListModel implements ComboBoxModel {

    /**
     * The first entry, meaning no column.
     */
    private final String noneItem = Settings.getLanguage("uif.importgeocodewizard.column.none", "- None -");

    /**
     * One holder per table column, holding the column definition and titled by its name.
     */
    private final ArrayList<ItemHolder> columns = new ArrayList<ItemHolder>();

    /**
     * The selected entry.
     */
    private Object selected = noneItem;

    /**
     * Remove all columns; only the "no column" entry stays, and it is selected.
     */
    public void clear() {
        int size = getSize();
        columns.clear();
        selected = noneItem;
        if (size > 1) {
            fireIntervalRemoved(this, 1, size - 1);
        }
    }

    /**
     * Fill the model with the columns of a table, after the "no column" entry.
     * @param definitions the column definitions of the table, in table order
     */
    public void setColumnDefinitions(ColumnDefinition[] definitions) {
        clear();
        if (definitions == null || definitions.length == 0) {
            return;
        }
        for (ColumnDefinition definition : definitions) {
            columns.add(new ItemHolder(definition, definition.getName()));
        }
        fireIntervalAdded(this, 1, definitions.length);
    }

    /**
     * Find a column by name, ignoring case.
     * @param name the column name
     * @return the table index of the column, or -1 when there is none
     */
    public int getTableIndex(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getTitle().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Convert a table index to a list position.
     * @param tableIndex the table index, negative for no column
     * @return the list position (0 for no column or an index past the columns)
     */
    public int toListIndex(int tableIndex) {
        if (tableIndex < 0 || tableIndex >= columns.size()) {
            return 0;
        }
        return tableIndex + 1;
    }

    /**
     * Convert a list position to a table index.
     * @param listIndex the list position, as a combo box gives it (-1 for no selection)
     * @return the table index, or -1 for the "no column" entry or no selection
     */
    public int toTableIndex(int listIndex) {
        if (listIndex < 1 || listIndex > columns.size()) {
            return -1;
        }
        return listIndex - 1;
    }

    @Override
    public int getSize() {
        return columns.size() + 1;
    }

    @Override
    public Object getElementAt(int index) {
        if (index == 0) {
            return noneItem;
        }
        return columns.get(index - 1);
    }

    @Override
    public void setSelectedItem(Object item) {
        selected = item;
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }
}
