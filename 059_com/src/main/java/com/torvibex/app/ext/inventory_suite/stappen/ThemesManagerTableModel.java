package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.ext.inventory_suite.model.ThemeRow;
import com.torvibex.tool.setting.Settings;
import java.util.ArrayList;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of the themes manager: one theme a row; column 0 is the "available in workspace"
 * flag ("1" or "0"), then name, spatial type, object count, last modified, CRS and tags.
 */
public class ThemesManagerTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {
        Settings.getLanguage("inventory_suite.themes.manager.column.available", "Available"),
        Settings.getLanguage("inventory_suite.themes.manager.column.name", "Name"),
        Settings.getLanguage("inventory_suite.themes.manager.column.type", "Type"),
        Settings.getLanguage("inventory_suite.themes.manager.column.objects", "Objects"),
        Settings.getLanguage("inventory_suite.themes.manager.column.modified", "Last Modified"),
        Settings.getLanguage("inventory_suite.themes.manager.column.crs", "CRS"),
        Settings.getLanguage("inventory_suite.themes.manager.column.tags", "Tags")
    };

    private final ArrayList<ThemeRow> rows = new ArrayList<ThemeRow>();

    /** Removes all rows. */
    public void clearTable() {
        rows.clear();
    }

    /**
     * Adds a row.
     * @param row the theme row
     */
    public void addThemeRow(ThemeRow row) {
        rows.add(row);
    }

    /**
     * @param rowIndex an unsorted row index
     * @return the theme row
     */
    public ThemeRow getThemeRow(int rowIndex) {
        return rows.get(rowIndex);
    }

    /** @return the data set name of a row */
    public String getDataSetName(int rowIndex) { return rows.get(rowIndex).getDataSetName(); }

    /** @return the user name of the data set of a row */
    public String getDataSetUserName(int rowIndex) { return rows.get(rowIndex).getUserName(); }

    /** @return the spatial type of a row */
    public String getSpatialType(int rowIndex) { return rows.get(rowIndex).getSpatialType(); }

    /** @return the CRS of a row */
    public String getCRS(int rowIndex) { return rows.get(rowIndex).getCrs(); }

    /** @return "1" when the theme of a row is open in the workspace, else "0" */
    public String getAvailable(int rowIndex) { return rows.get(rowIndex).getAvailable(); }

    /**
     * @param rowIndex an unsorted row index
     * @param available "1" or "0"
     */
    public void setAvailable(int rowIndex, String available) {
        rows.get(rowIndex).setAvailable(available);
        fireTableCellUpdated(rowIndex, 0);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ThemeRow row = rows.get(rowIndex);
        switch (columnIndex) {
            case 0: return row.getAvailable();
            case 1: return row.getUserName();
            case 2: return row.getSpatialType();
            case 3: return Long.valueOf(row.getObjectCount());
            case 4: return row.getLastModifiedDate();
            case 5: return row.getCrs();
            default: return row.getTags();
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (columnIndex == 0 && value != null) {
            setAvailable(rowIndex, value.toString());
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
