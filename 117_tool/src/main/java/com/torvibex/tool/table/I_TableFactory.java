package com.torvibex.tool.table;

/**
 * Opens and creates tables of one kind, addressed by a location string.
 */
public interface I_TableFactory {
    /**
     * Checks whether this factory handles a location.
     * @param location the location
     * @return true when handled
     */
    boolean accepts(String location);

    /**
     * Checks whether the table at a location exists.
     * @param location the location
     * @return true when it exists
     * @throws Exception when the location cannot be checked
     */
    boolean exists(String location) throws Exception;

    /**
     * Opens an existing table with its own columns.
     * @param location the location
     * @return the table
     * @throws Exception when the table cannot be opened
     */
    I_Table open(String location) throws Exception;

    /**
     * Opens an existing table with expected columns.
     * @param location the location
     * @param columns the columns, used where the table kind does not store them
     * @return the table
     * @throws Exception when the table cannot be opened
     */
    I_Table open(String location, ColumnDefinition[] columns) throws Exception;

    /**
     * Creates a new, empty table, replacing an existing one.
     * @param location the location
     * @param columns the columns
     * @return the table
     * @throws Exception when the table cannot be created
     */
    I_Table create(String location, ColumnDefinition[] columns) throws Exception;
}
