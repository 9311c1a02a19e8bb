/*
 * Holds run group records in a list and exposes them as a read-only Swing table of twelve columns,
 * one row per record. Callers fill the list with addRunGroupData, replace entries by project file
 * with setRunGroupData, or empty it with clearTable. getValueAt and getColumnName map each column
 * index to one getter of the record and one localized header. The column index constants are
 * shared with the cell renderer, which compares against them to decide how each cell is drawn, and
 * setWidthTable fixes the widths of five columns.
 */
package com.torvibex.app.ext.catalog2.mapping.model;

import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 *
 * <p>
 * Mapping Run Groups
 * Table model
 */
public final class MappingRunGroupsTableModel
        extends AbstractTableModel {

    /**
     * Column positions in model order, from 0 to 11; COUNT is one past the last index, and
     * getColumnCount returns it.
     */
    public static int INDEX_COLOR = 0;
    public static int INDEX_TYPE = 1;
    public static int INDEX_TITLE = 2;
    public static int INDEX_RUNS = 3;
    public static int INDEX_OLDEST = 4;
    public static int INDEX_NEWEST = 5;
    public static int INDEX_TRAJECTORY = 6;
    public static int INDEX_SPHERICALS = 7;
    public static int INDEX_PLANARS = 8;
    public static int INDEX_POINT_CLOUD = 9;
    public static int INDEX_TOTAL_SIZE = 10;
    public static int INDEX_AVAILABLE = 11;
    public static int COUNT = 12;
    // The run groups
    private ArrayList<MappingRunGroupData> runGroupDataList;
    

    /**
     * The list starts empty, so the table has zero rows until records are added.
     */
    public MappingRunGroupsTableModel() {
        runGroupDataList = new ArrayList<>();
    }

    /**
     * Add a run group to be shown in the table.
     */
    public final void addRunGroupData(MappingRunGroupData data) {
        // Appends without looking for an existing record with the same project file, so the same
        // project can appear twice.
        runGroupDataList.add(data);
    }
    
    /**
     * Replace the run group that has the same project file.
     */
    public final void setRunGroupData(MappingRunGroupData data) {
        // Only the first record whose project file equals the new one is replaced, and it keeps
        // its row position; if none matches, the list is left unchanged and the new record is not
        // added.
        for (int i=0; i<runGroupDataList.size(); i++) {
            MappingRunGroupData mapping = runGroupDataList.get(i);
            // Calls equals on the stored record's project file, so every stored record is expected
            // to have a non-null project file.
            if (mapping.getProjectFile().equals(data.getProjectFile())) {
                runGroupDataList.set(i, data);
                return;
            }
        }
    }
    
    /**
     * Get the run group list.
     */
    public final ArrayList<MappingRunGroupData> getRunGroupData() {
        // Returns the live list, not a copy, so changes made through it change the table's rows.
        return runGroupDataList;
    }
    
    /**
     * Clear the table
     */
    public final void clearTable() {
        // Empties the list in place; the same list object is used afterwards.
        runGroupDataList.clear();
    }

    @Override
    public final int getRowCount() {
        return runGroupDataList.size();
    }

    @Override
    public final int getColumnCount() {
        return MappingRunGroupsTableModel.COUNT;
    }

    @Override
    public final String getColumnName(final int col) {
        // Each header is looked up with Settings.getLanguage under a catalog.projects.table.model
        // key, with English text as the second argument.
        if (col == INDEX_COLOR) {
            return Settings.getLanguage("catalog.projects.table.model.color", "Color");
        } else if (col == INDEX_TYPE) {
            return Settings.getLanguage("catalog.projects.table.model.type", "Type");
        } else if (col == INDEX_TITLE) {
            return Settings.getLanguage("catalog.projects.table.model.title", "Title");
        } else if (col == INDEX_RUNS) {
            return Settings.getLanguage("catalog.projects.table.model.runs", "Mapping Resources");
        } else if (col == INDEX_OLDEST) {
            return Settings.getLanguage("catalog.projects.table.model.oldest_run", "Oldest Mapping Resource");
        } else if (col == INDEX_NEWEST) {
            return Settings.getLanguage("catalog.projects.table.model.newest_run", "Newest Mapping Resource");
        } else if (col == INDEX_TRAJECTORY) {
            return Settings.getLanguage("catalog.projects.table.model.trajectory", "Trajectory");
        } else if (col == INDEX_SPHERICALS) {
            return Settings.getLanguage("catalog.projects.table.model.sphericals", "Sphericals");
        } else if (col == INDEX_PLANARS) {
            return Settings.getLanguage("catalog.projects.table.model.planars", "Planars");
        } else if (col == INDEX_POINT_CLOUD) {
            return Settings.getLanguage("catalog.projects.table.model.pointcloud", "Point Cloud");
        } else if (col == INDEX_TOTAL_SIZE) {
            return Settings.getLanguage("catalog.projects.table.model.total.size", "Total Size");
        } else if (col == INDEX_AVAILABLE) {
            return Settings.getLanguage("catalog.projects.table.model.available", "Available");
        }
        // Any index outside the known columns yields its own number as text, so 12 gives "12".
        return "" + col;
    }

    @Override
    public final Object getValueAt(final int row, final int col) {
        // A negative row or an empty list gives null instead of a value; any other row is read
        // directly from the list.
        if (row < 0 || runGroupDataList.size() == 0) {
            return null;
        }
        // The row is a model index; the renderers pass rows already translated by the sorted
        // wrapper.
        MappingRunGroupData mappingData = runGroupDataList.get(row);
        // Values
        if (col == INDEX_COLOR) {
            return mappingData.getColor();
        } else if (col == INDEX_TYPE) {
            return mappingData.getCatalogType();
        } else if (col == INDEX_TITLE) {
            return mappingData.getTitle();
        } else if (col == INDEX_RUNS) {
            return mappingData.getNumberOfRuns();
        } else if (col == INDEX_OLDEST) {
            return mappingData.getOldestRun();
        } else if (col == INDEX_NEWEST) {
            return mappingData.getNewestRun();
        } else if (col == INDEX_TRAJECTORY) {
            return mappingData.getTrajectory();
        } else if (col == INDEX_SPHERICALS) {
            return mappingData.getSphericals();
        } else if (col == INDEX_PLANARS) {
            return mappingData.getPlanars();
        } else if (col == INDEX_POINT_CLOUD) {
            return mappingData.getPointCloud();
        } else if (col == INDEX_TOTAL_SIZE) {
            return mappingData.getTotalSize();
        } else if (col == INDEX_AVAILABLE) {
            return mappingData.getAvailable();
        }
        // An unknown column gives an empty string rather than null.
        return "";
    }

    public final MappingRunGroupData getRecord(final int idx) {
        // Returns null for an empty list or a negative index; an index in range gives the stored
        // record itself.
        if (runGroupDataList.size() == 0) {
            return null;
        }
        if (idx < 0) {
            return null;
        }
        return runGroupDataList.get(idx);
    }

    /**
     * Is cell editable ?
     */
    @Override
    public final boolean isCellEditable(final int row, final int col) {
        // No cell can be edited, including the colour cell whose renderer tooltip invites a click,
        // so a click there starts no cell editor.
        return false;
    }

    /**
     * Set the column widths
     */
    public final void setWidthTable(JTable table) {
        // Each of the five columns below gets equal preferred, minimum and maximum widths, which
        // fixes its width at that many pixels, while the other columns stay resizable; getColumn
        // takes view positions, so this expects the columns to still be in model order.
        table.getColumnModel().getColumn(INDEX_COLOR).setPreferredWidth(40);
        table.getColumnModel().getColumn(INDEX_COLOR).setMinWidth(40);
        table.getColumnModel().getColumn(INDEX_COLOR).setMaxWidth(40);

        table.getColumnModel().getColumn(INDEX_TYPE).setPreferredWidth(35);
        table.getColumnModel().getColumn(INDEX_TYPE).setMinWidth(35);
        table.getColumnModel().getColumn(INDEX_TYPE).setMaxWidth(35);

        table.getColumnModel().getColumn(INDEX_TITLE).setPreferredWidth(250);
        table.getColumnModel().getColumn(INDEX_TITLE).setMinWidth(250);
        table.getColumnModel().getColumn(INDEX_TITLE).setMaxWidth(250);

        table.getColumnModel().getColumn(INDEX_RUNS).setPreferredWidth(60);
        table.getColumnModel().getColumn(INDEX_RUNS).setMinWidth(60);
        table.getColumnModel().getColumn(INDEX_RUNS).setMaxWidth(60);

        // Availability is fixed at 60 pixels like the run count; the remaining columns, including
        // both date columns, share the rest of the width.
        table.getColumnModel().getColumn(INDEX_AVAILABLE).setPreferredWidth(60);
        table.getColumnModel().getColumn(INDEX_AVAILABLE).setMinWidth(60);
        table.getColumnModel().getColumn(INDEX_AVAILABLE).setMaxWidth(60);
    }
}
