/*
 * Supplies a read-only Swing table model over a list of MappingRunData rows, with eighteen columns
 * numbered by the INDEX_ constants. Callers fill the list through addRunData or setRunData. The
 * table reads it back through getRowCount, getColumnName and getValueAt, and the last two map each
 * column number to one localized header or one getter on the row. setWidthTable is applied to a
 * JTable afterwards to pin most of those columns to fixed widths.
 */
package com.torvibex.app.ext.catalog2.mapping.model;

import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public final class MappingRunsTableModel extends AbstractTableModel {

    /**
     * Column positions shared by getColumnName, getValueAt and setWidthTable; the values run 0 to
     * 17 with no gaps, so changing one index means keeping all three methods and COLUMN_COUNT in
     * step.
     */
    public static int INDEX_COLOR = 0;
    public static int INDEX_TYPE = 1;
    public static int INDEX_TITLE = 2;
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
    public static int INDEX_WEB = 16;
    public static int INDEX_AVAILABLE = 17;

    /**
     * Must equal the highest index plus one: INDEX_AVAILABLE is 17, so 18 columns are reported and
     * indices 0 to 17 each get a header and a value.
     */
    private static int COLUMN_COUNT = 18;
    /**
     * Rows in insertion order; table row i is element i of this list.
     */
    private ArrayList<MappingRunData> runData;

    /**
     * Constructor of the table model
     */
    public MappingRunsTableModel() {
        runData = new ArrayList<MappingRunData>();
    }

    /**
     *
     * @param mappingRunData The data to add
     */
    public final void addRunData(final MappingRunData mappingRunData) {
        // Appends at the end, so the new run becomes the last row; no check is made for a run with
        // the same project file, so such a run can appear twice.
        runData.add(mappingRunData);
    }

    /**
     * Replaces the run that has the same project file.
     *
     * @param mappingRunData The replacing data
     */
    public final void setRunData(final MappingRunData mappingRunData) {
        // Linear scan comparing project files with equals. Only the first match is replaced, in
        // place, so the run keeps its row position. If no run matches, the list is left unchanged
        // and nothing is added.
        for (int i = 0; i < runData.size(); i++) {
            MappingRunData data = runData.get(i);
            // equals is called on the stored run's project file, so a stored run with a null
            // project file throws here.
            if (data.getProjectFile().equals(mappingRunData.getProjectFile())) {
                runData.set(i, mappingRunData);
                return;
            }
        }
    }

    /**
     *
     * @return The mapping runs data
     */
    public final ArrayList<MappingRunData> getRunData() {
        // Returns the field itself, not a copy, so callers that add or remove through it change
        // the rows the table shows.
        return runData;
    }

    /**
     * Clear a table.
     */
    public final void clearTable() {
        // After this, getRowCount reports 0 and getValueAt returns null for every row.
        runData.clear();
    }

    @Override
    public final int getRowCount() {
        return runData.size();
    }

    @Override
    public final int getColumnCount() {
        return COLUMN_COUNT;
    }

    @Override
    public final String getColumnName(final int col) {

        // Each header text comes from Settings.getLanguage with a key and an English text passed
        // alongside it.
        if (col == INDEX_COLOR) {
            return Settings.getLanguage("catalog.runs.table.model.color", "Color");
        }
        if (col == INDEX_TYPE) {
            return Settings.getLanguage("catalog.runs.table.model.type", "Type");
        }
        if (col == INDEX_TITLE) {
            return Settings.getLanguage("catalog.runs.table.model.title", "Title");
        }
        if (col == INDEX_DATE) {
            return Settings.getLanguage("catalog.runs.table.model.date", "Collection date");
        }
        if (col == INDEX_STATUS) {
            return Settings.getLanguage("catalog.runs.table.model.status", "Status");
        }

        if (col == INDEX_TRAJECTORY) {
            return Settings.getLanguage("catalog.runs.table.model.trajectory", "Trajectory");
        }
        if (col == INDEX_SPHERICALS_COUNT) {
            return Settings.getLanguage("catalog.runs.table.model.sphericals_count", "Panoramas #");
        }
        if (col == INDEX_SPHERICALS_PERCENTAGE) {
            return Settings.getLanguage("catalog.runs.table.model.sphericals_percentage", "Panoramas %");
        }
        if (col == INDEX_PLANARS_COUNT) {
            return Settings.getLanguage("catalog.runs.table.model.planars_count", "Planars #");
        }
        if (col == INDEX_PLANARS_PERCENTAGE) {
            return Settings.getLanguage("catalog.runs.table.model.planars_percentage", "Planars %");
        }

        if (col == INDEX_POINT_CLOUD) {
            return  Settings.getLanguage("catalog.runs.table.model.pointcloud", "Point Cloud");
        }
        if (col == INDEX_DTM) {
            return Settings.getLanguage("catalog.runs.table.model.dtm", "DTM");
        }
        if (col == INDEX_ORTHO) {
             return Settings.getLanguage("catalog.runs.table.model.ortho", "Ortho");
        }
        if (col == INDEX_MESH) {
            return Settings.getLanguage("catalog.runs.table.model.mesh", "Mesh");
        }

        if (col == INDEX_TOTAL_SIZE) {
            return Settings.getLanguage("catalog.runs.table.model.total.size", "Total Size");
        }
        if (col == INDEX_RELEVANT_SIZE) {
            return Settings.getLanguage("catalog.runs.table.model.relevant.size", "Relevant Size");
        }
        if (col == INDEX_WEB) {
            return Settings.getLanguage("catalog.runs.table.model.html5", "Web");
        }
        if (col == INDEX_AVAILABLE) {
            return Settings.getLanguage("catalog.runs.table.model.avail", "Avail.");
        }

        // Any column outside 0 to 17 gets its own number as the header, e.g. column 20 shows "20".
        return "" + col;
    }

    @Override
    public final Object getValueAt(final int rowIndex, final int columnIndex) {

        // Negative rows and an empty list give null without touching the list; any other row index
        // is passed straight to runData.get.
        if (rowIndex < 0 || runData.size() == 0) {
            return null;
        }

        MappingRunData data = runData.get(rowIndex);
        // Each value is returned exactly as the row's getter gives it, with no conversion here.
        if (columnIndex == INDEX_COLOR) {
            return data.getColor();
        }
        if (columnIndex == INDEX_TYPE) {
            return data.getCatalogType();
        }
        if (columnIndex == INDEX_TITLE) {
            return data.getTitle();
        }
        if (columnIndex == INDEX_DATE) {
            return data.getDate();
        }
        if (columnIndex == INDEX_STATUS) {
            return data.getStatus();
        }
        if (columnIndex == INDEX_TRAJECTORY) {
            return data.getTrajectory();
        }
        if (columnIndex == INDEX_SPHERICALS_COUNT) {
            return data.getSphericalsCount();
        }
        if (columnIndex == INDEX_SPHERICALS_PERCENTAGE) {
            return data.getSphericalsPercentage();
        }
        if (columnIndex == INDEX_PLANARS_COUNT) {
            return data.getPlanarsCount();
        }
        if (columnIndex == INDEX_PLANARS_PERCENTAGE) {
            return data.getPlanarsPercentage();
        }
        if (columnIndex == INDEX_POINT_CLOUD) {
            return data.getPointCloud();
        }
        if (columnIndex == INDEX_DTM) {
            return data.getDtm();
        }
        if (columnIndex == INDEX_ORTHO) {
            return data.getOrtho();
        }
        if (columnIndex == INDEX_MESH) {
            return data.getMesh();
        }
        if (columnIndex == INDEX_TOTAL_SIZE) {
            return data.getTotalSize();
        }
        if (columnIndex == INDEX_RELEVANT_SIZE) {
            return data.getRelevantSize();
        }
        if (columnIndex == INDEX_WEB) {
            return data.getWeb();
        }
        if (columnIndex == INDEX_AVAILABLE) {
            return data.getAvailable();
        }
        // Columns outside 0 to 17 yield an empty string rather than null.
        return "";

    }

    /**
     *
     * @param index an index
     * @return mapping run data
     */
    public final MappingRunData getRecord(final int index) {
        // Same guard as getValueAt: an empty list or a negative index gives null, and any
        // non-negative index is used directly.
        if (runData.size() == 0 || index < 0) {
            return null;
        } else {
            return runData.get(index);
        }
    }

    @Override
    public final boolean isCellEditable(final int rowIndex, final int columnIndex) {
        // Every cell is read-only, so a JTable using this model never starts an editor.
        return false;
    }

    /**
     * Call once the table's columns exist for this model and are still in model order, because
     * each getColumn call uses the model index as a position in the column model. Setting
     * preferred, minimum and maximum to the same value fixes the width, e.g. the title column is
     * always 250 pixels. The date, trajectory, point cloud and both size columns are not set and
     * keep the table's default sizing.
     */
    public final void setWidthTable(final JTable table) {

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_COLOR).setPreferredWidth(40);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_COLOR).setMinWidth(40);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_COLOR).setMaxWidth(40);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_TYPE).setPreferredWidth(35);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_TYPE).setMinWidth(35);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_TYPE).setMaxWidth(35);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_TITLE).setPreferredWidth(250);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_TITLE).setMinWidth(250);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_TITLE).setMaxWidth(250);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_STATUS).setPreferredWidth(45);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_STATUS).setMinWidth(45);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_STATUS).setMaxWidth(45);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_SPHERICALS_COUNT).setPreferredWidth(160);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_SPHERICALS_COUNT).setMinWidth(160);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_SPHERICALS_COUNT).setMaxWidth(160);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_SPHERICALS_PERCENTAGE).setPreferredWidth(90);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_SPHERICALS_PERCENTAGE).setMinWidth(90);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_SPHERICALS_PERCENTAGE).setMaxWidth(90);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_PLANARS_COUNT).setPreferredWidth(160);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_PLANARS_COUNT).setMinWidth(160);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_PLANARS_COUNT).setMaxWidth(160);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_PLANARS_PERCENTAGE).setPreferredWidth(90);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_PLANARS_PERCENTAGE).setMinWidth(90);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_PLANARS_PERCENTAGE).setMaxWidth(90);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_DTM).setPreferredWidth(40);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_DTM).setMinWidth(40);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_DTM).setMaxWidth(40);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_ORTHO).setPreferredWidth(40);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_ORTHO).setMinWidth(40);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_ORTHO).setMaxWidth(40);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_MESH).setPreferredWidth(40);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_MESH).setMinWidth(40);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_MESH).setMaxWidth(40);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_WEB).setPreferredWidth(45);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_WEB).setMinWidth(45);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_WEB).setMaxWidth(45);

        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_AVAILABLE).setPreferredWidth(45);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_AVAILABLE).setMinWidth(45);
        table.getColumnModel().getColumn(MappingRunsTableModel.INDEX_AVAILABLE).setMaxWidth(45);

    }

}
