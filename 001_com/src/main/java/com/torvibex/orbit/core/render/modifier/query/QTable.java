package com.torvibex.orbit.core.render.modifier.query;

import java.util.ArrayList;

/**
 * A small table of attribute values: named columns and rows of values.
 */
public final class QTable {

    /**
     * A row of a query table.
     */
    public static final class QRow {

        private final Object[] values;

        QRow(Object[] values) {
            this.values = values;
        }

        /** @return The values, one per column. */
        public Object[] getValues() {
            return values;
        }

        /**
         * @param index The column index.
         * @return The value.
         */
        public Object getValue(int index) {
            return values[index];
        }
    }

    private final String name;
    private final QColumn[] columns;
    private final ArrayList<QRow> rows = new ArrayList<QRow>();

    /**
     * Creates an empty table.
     * @param name The table name (for messages).
     * @param columns The columns.
     */
    public QTable(String name, QColumn[] columns) {
        this.name = name;
        this.columns = columns.clone();
    }

    /** @return The table name. */
    public String getName() {
        return name;
    }

    /** @return The number of columns. */
    public int getColumnCount() {
        return columns.length;
    }

    /**
     * @param index The column index.
     * @return The column.
     */
    public QColumn getColumn(int index) {
        return columns[index];
    }

    /**
     * Finds a column by name, ignoring case; "set.attribute" names the column of an attribute set.
     * @param columnName The name.
     * @return The column, or null.
     */
    public QColumn findColumn(String columnName) {
        int i = indexOf(columnName);
        return i < 0 ? null : columns[i];
    }

    /**
     * @param columnName The name (see findColumn).
     * @return The index of the column, or -1.
     */
    public int indexOf(String columnName) {
        if (columnName == null) {
            return -1;
        }
        for (int i = 0; i < columns.length; i++) {
            if (columnName.equalsIgnoreCase(columns[i].getName()) || columnName.equalsIgnoreCase(columns[i].toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds a row.
     * @param values The values, one per column.
     */
    public void addRow(Object[] values) {
        if (values.length != columns.length) {
            throw new IllegalArgumentException("QTable : Row of " + values.length + " values for " + columns.length + " columns in table " + name);
        }
        rows.add(new QRow(values));
    }

    /** @return The number of rows. */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * @param index The row index.
     * @return The row.
     */
    public QRow getRow(int index) {
        return rows.get(index);
    }
}
