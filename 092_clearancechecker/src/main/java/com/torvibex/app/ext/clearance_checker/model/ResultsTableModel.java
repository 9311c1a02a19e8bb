package com.torvibex.app.ext.clearance_checker.model;

import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * The results table of the control panel: one row a clearance result (id, clearance, ground
 * height), rows in the order they were added.
 */
public final class ResultsTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final ArrayList<ClearanceResult> records = new ArrayList<ClearanceResult>();
    private final String[] columns = {
            Settings.getLanguage("clearance_checker.results.id", "#"),
            Settings.getLanguage("clearance_checker.results.clearance", "Clearance"),
            Settings.getLanguage("clearance_checker.results.ground", "Ground Z")};

    /** @param result Add a row for this result. */
    public void addResult(ClearanceResult result) {
        records.add(result);
        fireTableRowsInserted(records.size() - 1, records.size() - 1);
    }

    /**
     * @param row A row.
     * @return The result of the row.
     */
    public ClearanceResult getRecord(int row) {
        return records.get(row);
    }

    @Override
    public int getRowCount() {
        return records.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        ClearanceResult result = records.get(row);
        switch (column) {
            case 0:
                return result.getIdLong();
            case 1:
                return result.getZ_Range();
            default:
                return String.format("%.2f", result.getCoordinate(null).getZ() - result.getZRange());
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
