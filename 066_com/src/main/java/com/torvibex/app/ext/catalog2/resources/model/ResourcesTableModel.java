/*
 * Backs a read-only Swing table in which each row is one ResourceData from an internal list and
 * each of the seven columns maps by fixed index to one of that record's getters. Rows are added,
 * replaced by matching directory name, or cleared. The table reads them back through getRowCount,
 * getValueAt and getColumnName, which takes localized headers from Settings with English defaults.
 * None of the mutators fire model events, so a caller that changes rows must notify the table
 * itself.
 */
package com.torvibex.app.ext.catalog2.resources.model;

import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of the ressources
 */
public final class ResourcesTableModel extends AbstractTableModel {

    /**
     * Column positions shared by getColumnName, getValueAt and setWidthTable; COUNT is the column
     * total, one past the highest index.
     */
    public static int INDEX_COLOR = 0, INDEX_TITLE = 1, INDEX_TYPE = 2, INDEX_FILES = 3, INDEX_TOTAL_SIZE = 4, INDEX_WEB = 5, INDEX_AVAILABLE = 6, COUNT = 7;
    
    /**
     * The resource data
     */
    private ArrayList<ResourceData> resourceData = new ArrayList<ResourceData>();

    /**
     * Add new resourceData
     *
     * @param data
     */
    public final void addResourceData(ResourceData data) {
        this.resourceData.add(data);
    }

    /**
     * Edit a resource data
     *
     * @param data
     */
    public final void setResourceData(ResourceData data) {
        // Scans for the first row whose directory name equals the new record's, replaces that row
        // in place and stops. When no row matches, nothing changes, and the record is not
        // appended.
        for (int i = 0; i < resourceData.size(); i++) {
            ResourceData resource = this.resourceData.get(i);
            // Update the ResourceData
            if (resource.getResourceDirName().equals(data.getResourceDirName())) {
                this.resourceData.set(i, data);
                return;
            }
        }
    }

    /**
     * Get resourceData list
     *
     * @return
     */
    public final ArrayList<ResourceData> getResourceData() {
        // Returns the model's own list, so edits made through it change the rows the table sees.
        return this.resourceData;
    }

    /**
     * Clear the table
     */
    public final void clearTable() {
        this.resourceData.clear();
    }

    /**
     * Get the number of record
     *
     * @return
     */
    @Override
    public final int getRowCount() {
        return this.resourceData.size();
    }

    /**
     * Get the number of column
     *
     * @return
     */
    @Override
    public final int getColumnCount() {
        return COUNT;
    }

    /**
     * Get the column's name at specified index
     *
     * @param l
     * @return
     */
    @Override
    public final String getColumnName(int l) {
        // Each known index yields a Settings language entry, with the English text as its default.
        if (l == INDEX_COLOR) {
            return Settings.getLanguage("catalog.resources.table.model.color", "Color");
        } else if (l == INDEX_TITLE) {
            return Settings.getLanguage("catalog.resources.table.model.title", "Title");
        } else if (l == INDEX_TYPE) {
            return Settings.getLanguage("catalog.resources.table.model.type", "Type");
        } else if (l == INDEX_FILES) {
            return Settings.getLanguage("catalog.resources.table.model.files", "Files");
        } else if (l == INDEX_TOTAL_SIZE) {
            return Settings.getLanguage("catalog.resources.table.model.total.size", "Total Size");
        } else if (l == INDEX_WEB) {
            return Settings.getLanguage("catalog.resources.table.model.html5", "Web");
        } else if (l == INDEX_AVAILABLE) {
            return Settings.getLanguage("catalog.resources.table.model.avail", "Avail.");
        }
        // Any other index falls back to its number as text, e.g. 9 gives "9".
        return "" + l;
    }

    /**
     * Get a value from a cell at specified row and column index
     *
     * @param rowIndex
     * @param columnIndex
     * @return
     */
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // A negative row or an empty model gives null, but a row at or past the size still reaches
        // ArrayList.get and throws IndexOutOfBoundsException.
        if (rowIndex >= 0 && resourceData.size() != 0) {
            ResourceData rd = this.resourceData.get(rowIndex);
            // Check the column's index
            if (columnIndex == INDEX_COLOR) {
                return rd.getColor();
            } else if (columnIndex == INDEX_TITLE) {
                return rd.getTitle();
            } else if (columnIndex == INDEX_TYPE) {
                return rd.getType();
            } else if (columnIndex == INDEX_FILES) {
                return rd.getFiles();
            } else if (columnIndex == INDEX_TOTAL_SIZE) {
                return rd.getTotalSize();
            } else if (columnIndex == INDEX_WEB) {
                return rd.getWeb();
            } else if (columnIndex == INDEX_AVAILABLE) {
                return rd.getAvailable();
            }
            // Valid row but a column outside the seven indexes gives an empty string.
            return "";
        }
        return null;
    }
    
    /**
     * Returns the whole ResourceData behind a row, with the same guards as getValueAt: null for a
     * negative index or an empty model.
     */
    public final ResourceData getRecord(int rowIndex){
        if(resourceData.size() != 0 && rowIndex >= 0){
            return this.resourceData.get(rowIndex);
        }
        return null;
    }

    /**
     * Cells editor
     *
     * @param rowIndex
     * @param columnIndex
     * @return
     */
    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Assign width to columns
     * @param table The table attached to this model 
     */
    public final void setWidthTable(JTable table) {
        // Equal preferred, minimum and maximum widths lock a column: color at 40 pixels, title at
        // 300, web and available at 45 each. Type, files and total size keep the table's default
        // sizing, and getColumn throws if the table has fewer than seven columns.
        table.getColumnModel().getColumn(INDEX_COLOR).setPreferredWidth(40);
        table.getColumnModel().getColumn(INDEX_COLOR).setMinWidth(40);
        table.getColumnModel().getColumn(INDEX_COLOR).setMaxWidth(40);

        table.getColumnModel().getColumn(INDEX_TITLE).setPreferredWidth(300);
        table.getColumnModel().getColumn(INDEX_TITLE).setMinWidth(300);
        table.getColumnModel().getColumn(INDEX_TITLE).setMaxWidth(300);

        table.getColumnModel().getColumn(INDEX_WEB).setPreferredWidth(45);
        table.getColumnModel().getColumn(INDEX_WEB).setMinWidth(45);
        table.getColumnModel().getColumn(INDEX_WEB).setMaxWidth(45);
        
        table.getColumnModel().getColumn(INDEX_AVAILABLE).setPreferredWidth(45);
        table.getColumnModel().getColumn(INDEX_AVAILABLE).setMinWidth(45);
        table.getColumnModel().getColumn(INDEX_AVAILABLE).setMaxWidth(45);
    }
}
