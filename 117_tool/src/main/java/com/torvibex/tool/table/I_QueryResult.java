package com.torvibex.tool.table;

import java.util.Date;

/**
 * Cursor over the rows returned by a table query. Columns are numbered from 1.
 */
public interface I_QueryResult {
    /**
     * Returns the columns of the result.
     * @return the columns
     * @throws Exception on a read error
     */
    ColumnDefinition[] getColumnDefinitions() throws Exception;

    /**
     * Moves to the next row; the first call moves to the first row.
     * @return false when there are no more rows
     * @throws Exception on a read error
     */
    boolean next() throws Exception;

    /**
     * Releases the result.
     * @throws Exception on a close error
     */
    void close() throws Exception;

    /** @param column 1-based column @return the value @throws Exception on a read error */
    byte getByte(int column) throws Exception;

    /** @param column 1-based column @return the value @throws Exception on a read error */
    short getShort(int column) throws Exception;

    /** @param column 1-based column @return the value @throws Exception on a read error */
    int getInt(int column) throws Exception;

    /** @param column 1-based column @return the value @throws Exception on a read error */
    long getLong(int column) throws Exception;

    /** @param column 1-based column @return the value @throws Exception on a read error */
    float getFloat(int column) throws Exception;

    /** @param column 1-based column @return the value @throws Exception on a read error */
    double getDouble(int column) throws Exception;

    /** @param column 1-based column @return the value @throws Exception on a read error */
    String getString(int column) throws Exception;

    /** @param column 1-based column @return the date @throws Exception on a read error */
    Date getDate(int column) throws Exception;

    /** @param column 1-based column @return the date and time @throws Exception on a read error */
    Date getDateTime(int column) throws Exception;

    /**
     * Returns a value boxed by its column type.
     * @param column 1-based column
     * @return the value
     * @throws Exception on a read error
     */
    Object getObject(int column) throws Exception;

    /**
     * Returns all values of the current row; entry i holds column i+1.
     * @return the values
     * @throws Exception on a read error
     */
    Object[] getObjects() throws Exception;
}
