package com.torvibex.orbitx.uif.viewer.measure2.model;

import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.uif.viewer.measure2.ExportMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table of the measurements kept for export: id, type, code and comment. The rows are read from
 * the export measurement each time, so the table follows its changes after a fireTableDataChanged.
 */
public class ExportTableModel extends AbstractTableModel {

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_TYPE = 1;
    private static final int COLUMN_CODE = 2;
    private static final int COLUMN_COMMENT = 3;

    private final ExportMeasurement exportMeasurement;

    /**
     * @param exportMeasurement The export measurement whose objects are shown
     */
    public ExportTableModel(ExportMeasurement exportMeasurement) {
        this.exportMeasurement = exportMeasurement;
    }

    /**
     * @return the export objects, one per row (a copy of the list)
     */
    public ArrayList<ExportObject> getData() {
        return exportMeasurement.getExportObjects();
    }

    /**
     * @param row A row of the model
     * @return the export object of the row, null for a row out of the table (such as -1)
     */
    public ExportObject getExportObject(int row) {
        ArrayList<ExportObject> data = getData();
        if (row < 0 || row >= data.size()) {
            return null;
        }
        return data.get(row);
    }

    /**
     * Give the columns of a table showing this model their widths: narrow id and type columns.
     */
    public void setWidthTable(JTable table) {
        table.getColumnModel().getColumn(COLUMN_ID).setPreferredWidth(30);
        table.getColumnModel().getColumn(COLUMN_TYPE).setPreferredWidth(40);
        table.getColumnModel().getColumn(COLUMN_CODE).setPreferredWidth(60);
        table.getColumnModel().getColumn(COLUMN_COMMENT).setPreferredWidth(100);
    }

    @Override
    public int getRowCount() {
        return getData().size();
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case COLUMN_ID:
                return Settings.getLanguage("core_uif.measure.export.column.id", "Id");
            case COLUMN_TYPE:
                return Settings.getLanguage("core_uif.measure.export.column.type", "Type");
            case COLUMN_CODE:
                return Settings.getLanguage("core_uif.measure.export.column.code", "Code");
            default:
                return Settings.getLanguage("core_uif.measure.export.column.comment", "Comment");
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == COLUMN_ID ? Integer.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        ExportObject eo = getExportObject(row);
        if (eo == null) {
            return null;
        }
        switch (column) {
            case COLUMN_ID:
                return Integer.valueOf(eo.getId());
            case COLUMN_TYPE:
                return getTypeName(eo.getSpatialObject(MeasureManager.INTERN_CRS));
            case COLUMN_CODE:
                return eo.getCode();
            default:
                return eo.getComment();
        }
    }

    private static String getTypeName(SpatialObject so) {
        if (so instanceof SpatialPoint) {
            return Settings.getLanguage("core_uif.measure.export.type.point", "Point");
        }
        if (so instanceof SpatialLine) {
            return Settings.getLanguage("core_uif.measure.export.type.line", "Line");
        }
        if (so instanceof SpatialArea) {
            return Settings.getLanguage("core_uif.measure.export.type.area", "Area");
        }
        return "";
    }
}
