package com.torvibex.tool.table;

import java.util.ArrayList;

/**
 * Selection of the columns, by name and in order, that a query returns.
 */
public final class ColumnFilter {
    private final ArrayList<String> columnNames;

    /**
     * Creates a filter without columns; add them with {@link #addColumnName(String)}.
     */
    public ColumnFilter() {
        columnNames = new ArrayList<String>();
    }

    /**
     * Creates a filter for the named columns.
     * @param columnNames the names
     */
    public ColumnFilter(String[] columnNames) {
        this();
        for (String name : columnNames) {
            this.columnNames.add(name);
        }
    }

    /**
     * Creates a filter for the names of the given columns.
     * @param columns the columns
     */
    public ColumnFilter(ColumnDefinition[] columns) {
        this();
        for (ColumnDefinition column : columns) {
            columnNames.add(column.getName());
        }
    }

    /**
     * Appends a column.
     * @param name the column name
     */
    public void addColumnName(String name) {
        columnNames.add(name);
    }

    /**
     * Returns the number of columns.
     * @return the count
     */
    public int getColumnNameCount() {
        return columnNames.size();
    }

    /**
     * Returns a column name.
     * @param index position in the filter
     * @return the name
     */
    public String getColumnName(int index) {
        return columnNames.get(index);
    }
}
