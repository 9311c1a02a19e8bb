/*
 * Backs the generic resources table: it keeps an ordered list of GenericResource rows and maps
 * each column index to one of the row's getters. Rows are appended, replaced by matching intern
 * directory name, or cleared, and no cell is editable. The public column index constants are
 * shared with the cell renderer. setWidthTable fixes the widths of the narrow columns and the name
 * column.
 */
package com.torvibex.app.ext.catalog.generic.model;

import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public final class GenericResourcesTableModel extends AbstractTableModel {
    
    /**
     * Column positions; COUNT is one past the last index, so the table has 9 columns.
     * getColumnName, getValueAt, setWidthTable and the renderer all depend on these values staying
     * consistent.
     */
    public static int INDEX_OPEN = 0;
    public static int INDEX_TYPE = 1;
    public static int INDEX_NAME = 2;
    public static int INDEX_FORMAT = 3;
    public static int INDEX_FILES = 4;
    public static int INDEX_TOTAL_SIZE = 5;
    public static int INDEX_COLOR = 6;
    public static int INDEX_WEB = 7;
    public static int INDEX_AVAILABLE = 8;
    public static int COUNT = INDEX_AVAILABLE + 1;
    
    private ArrayList<GenericResource> resources;
    
    public GenericResourcesTableModel() {
        resources = new ArrayList<GenericResource>();
    }

    /**
     * Appends without checking for a duplicate intern directory name.
     */
    public final void addGenericResource(GenericResource gr) {
        resources.add(gr);
    }
    
    /**
     * Replaces the first row whose intern directory name equals the given one. If none matches,
     * the list is unchanged and the resource is not added.
     */
    public final void setGenericResource(GenericResource gr) {
        for (int i=0; i<resources.size(); i++) {
            GenericResource thisGR = resources.get(i);
            if (thisGR.getInternDirName().equals(gr.getInternDirName())) {
                resources.set(i, gr);
                break;
            }
        }
    }
    
    /**
     * Returns the model's own list, so changes made by callers affect the model directly.
     */
    public final ArrayList<GenericResource> getGenericResources() {
        return resources;
    }
    
    public final void clearTable() {
        resources.clear();
    }

    @Override
    public final int getRowCount() {
        return resources.size();
    }

    @Override
    public final int getColumnCount() {
        return COUNT;
    }

    /**
     * Header text comes from Settings.getLanguage, using the key and an English fallback. The open
     * column has an empty header, and an unknown index returns its number as text.
     */
    @Override
    public final String getColumnName(int columnIndex) {
        if (columnIndex == INDEX_OPEN) {
            return "";
        } else if (columnIndex == INDEX_TYPE) {
            return Settings.getLanguage("catalog.resources.table.model.type", "Type");
        } else if (columnIndex == INDEX_NAME) {
            return Settings.getLanguage("catalog.resources.table.model.name", "Name");
        } else if (columnIndex == INDEX_FORMAT) {
            return Settings.getLanguage("catalog.resources.table.model.format", "Format");
        } else if (columnIndex == INDEX_FILES) {
            return Settings.getLanguage("catalog.resources.table.model.files", "Files");
        } else if (columnIndex == INDEX_TOTAL_SIZE) {
            return Settings.getLanguage("catalog.resources.table.model.total.size", "Total Size");
        } else if (columnIndex == INDEX_COLOR) {
            return Settings.getLanguage("catalog.resources.table.model.color", "Color");
        } else if (columnIndex == INDEX_WEB) {
            return Settings.getLanguage("catalog.resources.table.model.html5", "Web");
        } else if (columnIndex == INDEX_AVAILABLE) {
            return Settings.getLanguage("catalog.resources.table.model.avail", "Avail.");
        } else {
            return "" + columnIndex;
        }
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // A negative row or an empty list yields null.
        if (rowIndex < 0 || resources.size() == 0) {
            return null;
        }
        GenericResource gr = resources.get(rowIndex);
        
        if (columnIndex == INDEX_OPEN) {
            // Returns the string "true" or "false", or null, as decided by the resource's skip and
            // availability checks.
            return gr.getResourceOpenInOrbit();
        } else if (columnIndex == INDEX_TYPE) {
            return gr.getTypeForValueAt();
        } else if (columnIndex == INDEX_NAME) {
            return gr.getName();
        } else if (columnIndex == INDEX_FORMAT) {
            return gr.getFormat();
        } else if (columnIndex == INDEX_FILES) {
            // The files and size columns return the numeric Long values; the renderer shows their
            // text forms instead.
            return gr.getNumber_Of_Files();
        } else if (columnIndex == INDEX_TOTAL_SIZE) {
            return gr.getTotal_Size();
        } else if (columnIndex == INDEX_COLOR) {
            return gr.getColor();
        } else if (columnIndex == INDEX_WEB) {
            return gr.getWeb();
        } else if (columnIndex == INDEX_AVAILABLE) {
            return gr.getAvailable();
        } else {
            return "";
        }
    }
    
    /**
     * Uses the same guard as getValueAt: returns null for a negative index or an empty model.
     */
    public final GenericResource getRecord(int rowIndex) {
        if (resources.size() == 0 || rowIndex < 0) {return null;}
        return resources.get(rowIndex);
    }
    
    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
    
    /**
     * Sets equal minimum, preferred and maximum widths so these columns cannot be resized: 30 for
     * open, 35 for type, 300 for name, 40 for color, and 45 each for web and available. Format,
     * files and total size get no width limits here.
     */
    public final void setWidthTable(JTable table) {
    
        table.getColumnModel().getColumn(INDEX_OPEN).setPreferredWidth(30);
        table.getColumnModel().getColumn(INDEX_OPEN).setMinWidth(30);
        table.getColumnModel().getColumn(INDEX_OPEN).setMaxWidth(30);
        
        table.getColumnModel().getColumn(INDEX_TYPE).setPreferredWidth(35);
        table.getColumnModel().getColumn(INDEX_TYPE).setMinWidth(35);
        table.getColumnModel().getColumn(INDEX_TYPE).setMaxWidth(35);
        
        table.getColumnModel().getColumn(INDEX_NAME).setPreferredWidth(300);
        table.getColumnModel().getColumn(INDEX_NAME).setMinWidth(300);
        table.getColumnModel().getColumn(INDEX_NAME).setMaxWidth(300);
        
        table.getColumnModel().getColumn(INDEX_COLOR).setPreferredWidth(40);
        table.getColumnModel().getColumn(INDEX_COLOR).setMinWidth(40);
        table.getColumnModel().getColumn(INDEX_COLOR).setMaxWidth(40);
        
        table.getColumnModel().getColumn(INDEX_WEB).setPreferredWidth(45);
        table.getColumnModel().getColumn(INDEX_WEB).setMinWidth(45);
        table.getColumnModel().getColumn(INDEX_WEB).setMaxWidth(45);
        
        table.getColumnModel().getColumn(INDEX_AVAILABLE).setPreferredWidth(45);
        table.getColumnModel().getColumn(INDEX_AVAILABLE).setMinWidth(45);
        table.getColumnModel().getColumn(INDEX_AVAILABLE).setMaxWidth(45);
    }
}
