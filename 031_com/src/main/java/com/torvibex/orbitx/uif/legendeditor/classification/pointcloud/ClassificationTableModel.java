package com.torvibex.orbitx.uif.legendeditor.classification.pointcloud;

import com.torvibex.tool.Strings;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model with one row per ClassificationData, in insertion order, and four columns placed by
 * the INDEX_* constants. Rows change only through addClassificationData and clearTable.
 */
public final class ClassificationTableModel extends AbstractTableModel {

    /** Index of the class column. */
    public static int INDEX_CLASS = 0;

    /** Index of the label column. */
    public static int INDEX_LABEL = 1;

    /** Index of the color column. */
    public static int INDEX_COLOR = 2;

    /** Index of the point count column. */
    public static int INDEX_POINT_COUNT = 3;

    /** Number of columns of the table. */
    public static int COUNT = 4;

    /** Records to display on the table. */
    private ArrayList<ClassificationData> records;

    /**
     * Creates a new empty model.
     */
    public ClassificationTableModel() {
        records = new ArrayList<ClassificationData>();
    }

    /**
     * Adds a record to be visualized on the table.
     */
    public final void addClassificationData(final ClassificationData cd) {
        records.add(cd);
    }

    /**
     * Remove all the records of the table.
     */
    public final void clearTable() {
        records.clear();
    }

    @Override
    public final int getRowCount() {
        return records.size();
    }

    @Override
    public final int getColumnCount() {
        return COUNT;
    }

    @Override
    public final String getColumnName(final int c) {
        if (c == INDEX_CLASS) {
            return Settings.getLanguage(
                    "datasetproperties.legend.classification"
                            + ".pointcloud.table.model.class",
                    "Class");
        } else if (c == INDEX_LABEL) {
            return Settings.getLanguage(
                    "datasetproperties.legend.classification"
                            + ".pointcloud.table.model.label",
                    "Label");
        } else if (c == INDEX_COLOR) {
            return Settings.getLanguage(
                    "datasetproperties.legend.classification"
                            + ".pointcloud.table.model.color",
                    "Color");
        } else if (c == INDEX_POINT_COUNT) {
            return Settings.getLanguage(
                    "datasetproperties.legend.classification"
                            + ".pointcloud.table.model.point_count",
                    "Point Count");
        } else {
            // An unknown column index is named by its number, so a header is never null.
            return "" + c;
        }
    }

    @Override
    public final Object getValueAt(final int r, final int c) {
        // Only a negative row or an empty list gives null. Any other row, including one at or past
        // the end, goes straight to ArrayList.get.
        if (r >= 0 && records.size() != 0) {
            ClassificationData cd = records.get(r);
            if (c == INDEX_CLASS) {
                return cd.getClassName();
            } else if (c == INDEX_LABEL) {
                return cd.getLabel();
            } else if (c == INDEX_COLOR) {
                return cd.getColor();
            } else if (c == INDEX_POINT_COUNT) {
                // The point count column returns the String from Strings.addSpace3Characters, not
                // the number, so readers of getValueAt get text here.
                return Strings.addSpace3Characters(cd.getPointCount());
            } else {
                // Column indexes outside the four known ones give an empty string rather than
                // null.
                return "";
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the ClassificationData corresponding to the given record.
     *
     * @param r
     *            Index of the record.
     * @return The desired ClassificationData.
     */
    public final ClassificationData getRecord(final int r) {
        // Same rule as getValueAt: null only for a negative index or an empty list.
        if (records.size() != 0 && r >= 0) {
            return records.get(r);
        } else {
            return null;
        }
    }

    @Override
    public final boolean isCellEditable(final int x, final int y) {
        // The parameters are row (x) and column (y). Only the label column can be edited.
        if (y == ClassificationTableModel.INDEX_LABEL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the preferred, minimum and maximum size for the class, color and
     * point count columns of the specified table.
     *
     * @param table
     *            Table to edit.
     */
    public final void setWidthTable(final JTable table) {
        // Widths are in pixels. Preferred, minimum and maximum are set to the same value, which
        // fixes these columns. The label column is left unset, so it takes the remaining width.
        final int sizeInfo = 50;
        final int sizeIcon = 50;
        final int sizeBoolean = 90;

        table.getColumnModel()
                .getColumn(ClassificationTableModel.INDEX_CLASS)
                .setPreferredWidth(sizeInfo);
        table.getColumnModel().getColumn(ClassificationTableModel.INDEX_CLASS)
                .setMinWidth(sizeInfo);
        table.getColumnModel().getColumn(ClassificationTableModel.INDEX_CLASS)
                .setMaxWidth(sizeInfo);

        table.getColumnModel()
                .getColumn(ClassificationTableModel.INDEX_COLOR)
                .setPreferredWidth(sizeIcon);
        table.getColumnModel().getColumn(ClassificationTableModel.INDEX_COLOR)
                .setMinWidth(sizeIcon);
        table.getColumnModel().getColumn(ClassificationTableModel.INDEX_COLOR)
                .setMaxWidth(sizeIcon);

        table.getColumnModel()
                .getColumn(INDEX_POINT_COUNT)
                .setPreferredWidth(sizeBoolean);
        table.getColumnModel().getColumn(INDEX_POINT_COUNT)
                .setMinWidth(sizeBoolean);
        table.getColumnModel().getColumn(INDEX_POINT_COUNT)
                .setMaxWidth(sizeBoolean);
    }

}
