/*
 * Backs the mapping resource table with an ordered list of MappingResource records, one per row.
 * Nineteen fixed column indexes map each record to raw cell values, localized headers and pinned
 * column widths. Rows are appended, replaced in place by project file, or cleared, and no mutator
 * here fires a table change event. Every cell is read-only. The cell renderer reads raw values
 * through getValueAt and uses the same INDEX constants to choose how each column is drawn.
 */
package com.torvibex.app.ext.catalog.mapping.model;

import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Only the read side of AbstractTableModel is overridden; listener handling comes from the
 * superclass.
 */
public final class MappingResourcesTableModel extends AbstractTableModel {

    // Columns *****************************************************************
    public static int INDEX_OPEN = 0;
    /**
     * The indexes run from 0 to 18 without gaps or repeats. getValueAt, getColumnName,
     * setWidthTable and the renderer all compare against them, so renumbering one moves its
     * header, value, width and rendering together.
     */
    public static int INDEX_TYPE = 1;
    public static int INDEX_NAME = 2;
    public static int INDEX_DATE = 3;
    public static int INDEX_STATUS = 4;
    public static int INDEX_TRAJECTORY = 5;
    public static int INDEX_SPHERICALS_COUNT = 6;
    public static int INDEX_SPHERICALS_PERCENTAGE = 7;
    public static int INDEX_PLANARS_COUNT = 8;
    public static int INDEX_PLANARS_PERCENTAGE = 9;
    public static int INDEX_POINT_CLOUD = 10;
    public static int INDEX_DTM = 11;
    public static int INDEX_ORTHO = 12;
    public static int INDEX_MESH = 13;
    public static int INDEX_TOTAL_SIZE = 14;
    public static int INDEX_RELEVANT_SIZE = 15;
    public static int INDEX_COLOR = 16;
    public static int INDEX_WEB = 17;
    public static int INDEX_AVAILABLE = 18;
    /**
     * This must be one more than the highest index (INDEX_AVAILABLE = 18 gives 19). A new column
     * needs both a new index and a larger count, or the table never asks for it.
     */
    private static int columnCount = 19;

    /**
     * List order is the underlying row order. Row i here is expected to match the resource the tab
     * returns for row i.
     */
    private ArrayList<MappingResource> mappingResources;

    public MappingResourcesTableModel() {
        mappingResources = new ArrayList<MappingResource>();
    }

    /**
     * Appends with no duplicate check, so the same project file can appear on two rows.
     */
    public final void addMappingResource(MappingResource record) {
        mappingResources.add(record);
    }

    /**
     * Replaces only the first record whose project file matches and leaves the row count
     * unchanged. A record that matches no row is dropped and not appended.
     */
    public final void setMappingResource(MappingResource record) {
        for (int i = 0; i < mappingResources.size(); i++) {
            MappingResource mappingResourceExist = mappingResources.get(i);
            if (mappingResourceExist.sameProjectFile(record.getProjectFile())) {
                mappingResources.set(i, record);
                return;
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it change the model's rows
     * directly.
     */
    public final ArrayList<MappingResource> getMappingResources() {
        return mappingResources;
    }

    /**
     * The table is not notified here, so it keeps its old row count until a change event reaches
     * it.
     */
    public final void clearTable() {
        mappingResources.clear();
    }

    @Override
    public final int getRowCount() {
        return mappingResources.size();
    }

    @Override
    public final int getColumnCount() {
        return columnCount;
    }

    @Override
    public final String getColumnName(int columnIndex) {
        // Headers are looked up in Settings by key, with the English text as the default. The open
        // column's header is empty, and an unknown index returns its number as text, so 25 gives
        // "25".
        if (columnIndex == INDEX_OPEN) {
            return "";
        }
        else if (columnIndex == INDEX_TYPE) {
            return Settings.getLanguage("catalog.runs.table.model.type", "Type");
        }
        else if (columnIndex == INDEX_NAME) {
            return Settings.getLanguage("catalog.runs.table.model.name", "Name");
        }
        else if (columnIndex == INDEX_DATE) {
            return Settings.getLanguage("catalog.runs.table.model.date", "Collection date");
        }
        else if (columnIndex == INDEX_STATUS) {
            return Settings.getLanguage("catalog.runs.table.model.status", "Status");
        }
        else if (columnIndex == INDEX_TRAJECTORY) {
            return Settings.getLanguage("catalog.runs.table.model.trajectory", "Trajectory");
        }
        else if (columnIndex == INDEX_SPHERICALS_COUNT) {
            return Settings.getLanguage("catalog.runs.table.model.sphericals_count", "Panoramas #");
        }
        else if (columnIndex == INDEX_SPHERICALS_PERCENTAGE) {
            return Settings.getLanguage("catalog.runs.table.model.sphericals_percentage", "Panoramas %");
        }
        else if (columnIndex == INDEX_PLANARS_COUNT) {
            return Settings.getLanguage("catalog.runs.table.model.planars_count", "Planars #");
        }
        else if (columnIndex == INDEX_PLANARS_PERCENTAGE) {
            return Settings.getLanguage("catalog.runs.table.model.planars_percentage", "Planars %");
        }
        else if (columnIndex == INDEX_POINT_CLOUD) {
            return Settings.getLanguage("catalog.runs.table.model.pointcloud", "Point Cloud");
        }
        else if (columnIndex == INDEX_DTM) {
            return Settings.getLanguage("catalog.runs.table.model.dtm", "DTM");
        }
        else if (columnIndex == INDEX_ORTHO) {
            return Settings.getLanguage("catalog.runs.table.model.ortho", "Ortho");
        }
        else if (columnIndex == INDEX_MESH) {
            return Settings.getLanguage("catalog.runs.table.model.mesh", "Mesh");
        }
        else if (columnIndex == INDEX_TOTAL_SIZE) {
            return Settings.getLanguage("catalog.runs.table.model.total.size", "Total Size");
        }
        else if (columnIndex == INDEX_RELEVANT_SIZE) {
            return Settings.getLanguage("catalog.runs.table.model.relevant.size", "Relevant Size");
        }
        else if (columnIndex == INDEX_COLOR) {
            return Settings.getLanguage("catalog.runs.table.model.color", "Color");
        }
        else if (columnIndex == INDEX_WEB) {
            return Settings.getLanguage("catalog.runs.table.model.html5", "Web");
        }
        else if (columnIndex == INDEX_AVAILABLE) {
            return Settings.getLanguage("catalog.runs.table.model.avail", "Avail.");
        }
        else {
            return "" + columnIndex;
        }
    }

    @Override
    public final Object getValueAt(int rowIndex, int colIndex) {

        // A negative row or an empty list gives null, which the renderer treats as a missing
        // value. A row at or past the list size still makes get throw.
        if (rowIndex < 0 || mappingResources.size() == 0) {
            return null;
        }

        MappingResource record = mappingResources.get(rowIndex);
        // Each column returns the record's raw field without formatting. The renderer turns these
        // into icons or text and substitutes formatted strings for several columns.
        if (colIndex == INDEX_OPEN) {
            return record.getResourceOpenInOrbit();
        }
        else if (colIndex == INDEX_TYPE) {
            return record.getCatalogType();
        }
        else if (colIndex == INDEX_NAME) {
            return record.getName();
        }
        else if (colIndex == INDEX_DATE) {
            return record.getDate();
        }
        else if (colIndex == INDEX_STATUS) {
            return record.getStatus();
        }
        else if (colIndex == INDEX_TRAJECTORY) {
            return record.getTrajectory_Length();
        }
        else if (colIndex == INDEX_SPHERICALS_COUNT) {
            return record.getSphericals_Positions();
        }
        else if (colIndex == INDEX_SPHERICALS_PERCENTAGE) {
            return record.getSphericals_Percentage();
        }
        else if (colIndex == INDEX_PLANARS_COUNT) {
            return record.getPlanars_Positions();
        }
        else if (colIndex == INDEX_PLANARS_PERCENTAGE) {
            return record.getPlanars_Percentage();
        }
        else if (colIndex == INDEX_POINT_CLOUD) {
            return record.getPointCloud_Count();
        }
        else if (colIndex == INDEX_DTM) {
            return record.getDtm();
        }
        else if (colIndex == INDEX_ORTHO) {
            return record.getOrtho();
        }
        else if (colIndex == INDEX_MESH) {
            return record.getMesh();
        }
        else if (colIndex == INDEX_TOTAL_SIZE) {
            return record.getTotal_Size();
        }
        else if (colIndex == INDEX_RELEVANT_SIZE) {
            return record.getRelevant_Size();
        }
        else if (colIndex == INDEX_COLOR) {
            return record.getColor();
        }
        else if (colIndex == INDEX_WEB) {
            return record.getWeb();
        }
        else if (colIndex == INDEX_AVAILABLE) {
            return record.getAvailable();
        }
        else {
            // An unknown column gives an empty string rather than null.
            return "";
        }
    }

    /**
     * Uses the same guards as getValueAt: null for an empty list or a negative row, and an
     * exception for a row past the end.
     */
    public final MappingResource getRecord(int rowIndex) {
        if (mappingResources.size() == 0 || rowIndex < 0) {
            return null;
        }
        return mappingResources.get(rowIndex);
    }

    /**
     * No cell can be edited through the model, whatever its column.
     */
    @Override
    public final boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Fourteen columns are pinned by giving them equal preferred, minimum and maximum widths, for
     * example 30 pixels for the open column. The date, trajectory, point cloud, total size and
     * relevant size columns are left free, so only they change width when the table is resized.
     * getColumn takes a column-model position, so these indexes match only while the columns are
     * in model order.
     */
    public final void setWidthTable(final JTable table) {

        table.getColumnModel().getColumn(INDEX_OPEN).setPreferredWidth(30);
        table.getColumnModel().getColumn(INDEX_OPEN).setMinWidth(30);
        table.getColumnModel().getColumn(INDEX_OPEN).setMaxWidth(30);

        table.getColumnModel().getColumn(INDEX_TYPE).setPreferredWidth(35);
        table.getColumnModel().getColumn(INDEX_TYPE).setMinWidth(35);
        table.getColumnModel().getColumn(INDEX_TYPE).setMaxWidth(35);

        table.getColumnModel().getColumn(INDEX_NAME).setPreferredWidth(250);
        table.getColumnModel().getColumn(INDEX_NAME).setMinWidth(250);
        table.getColumnModel().getColumn(INDEX_NAME).setMaxWidth(250);

        // Index 3 (the date) is skipped here and stays resizable.
        table.getColumnModel().getColumn(INDEX_STATUS).setPreferredWidth(45);
        table.getColumnModel().getColumn(INDEX_STATUS).setMinWidth(45);
        table.getColumnModel().getColumn(INDEX_STATUS).setMaxWidth(45);

        // The trajectory column (index 5) is left unpinned. The two count columns get the widest
        // fixed width, 160, and the percentage columns get 90.
        table.getColumnModel().getColumn(INDEX_SPHERICALS_COUNT).setPreferredWidth(160);
        table.getColumnModel().getColumn(INDEX_SPHERICALS_COUNT).setMinWidth(160);
        table.getColumnModel().getColumn(INDEX_SPHERICALS_COUNT).setMaxWidth(160);

        table.getColumnModel().getColumn(INDEX_SPHERICALS_PERCENTAGE).setPreferredWidth(90);
        table.getColumnModel().getColumn(INDEX_SPHERICALS_PERCENTAGE).setMinWidth(90);
        table.getColumnModel().getColumn(INDEX_SPHERICALS_PERCENTAGE).setMaxWidth(90);

        table.getColumnModel().getColumn(INDEX_PLANARS_COUNT).setPreferredWidth(160);
        table.getColumnModel().getColumn(INDEX_PLANARS_COUNT).setMinWidth(160);
        table.getColumnModel().getColumn(INDEX_PLANARS_COUNT).setMaxWidth(160);

        table.getColumnModel().getColumn(INDEX_PLANARS_PERCENTAGE).setPreferredWidth(90);
        table.getColumnModel().getColumn(INDEX_PLANARS_PERCENTAGE).setMinWidth(90);
        table.getColumnModel().getColumn(INDEX_PLANARS_PERCENTAGE).setMaxWidth(90);

        // The point cloud column (index 10) is left unpinned before the three 40-pixel product
        // columns.
        table.getColumnModel().getColumn(INDEX_DTM).setPreferredWidth(40);
        table.getColumnModel().getColumn(INDEX_DTM).setMinWidth(40);
        table.getColumnModel().getColumn(INDEX_DTM).setMaxWidth(40);

        table.getColumnModel().getColumn(INDEX_ORTHO).setPreferredWidth(40);
        table.getColumnModel().getColumn(INDEX_ORTHO).setMinWidth(40);
        table.getColumnModel().getColumn(INDEX_ORTHO).setMaxWidth(40);

        table.getColumnModel().getColumn(INDEX_MESH).setPreferredWidth(40);
        table.getColumnModel().getColumn(INDEX_MESH).setMinWidth(40);
        table.getColumnModel().getColumn(INDEX_MESH).setMaxWidth(40);

        // Both size columns (indexes 14 and 15) stay free. The last three columns are fixed narrow
        // icon columns, at 40 or 45 pixels.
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
