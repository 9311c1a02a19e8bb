package com.torvibex.tool.table;

/**
 * Table of rows with typed columns, for instance a database table or a file.
 */
public interface I_Table {
    /**
     * Returns the name of the table.
     * @return the name
     */
    String getTableName();

    /**
     * Returns the columns.
     * @return the columns
     * @throws Exception on a read error
     */
    ColumnDefinition[] getColumnDefinitions() throws Exception;

    /**
     * Returns a column by name.
     * @param columnName the name
     * @return the column, or null
     * @throws Exception on a read error
     */
    ColumnDefinition getColumnDefinition(String columnName) throws Exception;

    /**
     * Queries rows.
     * @param queryType 0 for plain rows; other values select a variant of the implementation,
     *        for instance distinct rows or an aggregate
     * @param columnFilter columns to return, or null for all
     * @param rowFilter rows to return, or null for all
     * @param sortColumns 1-based result columns to sort on, negative for descending, or null
     * @return the result
     * @throws Exception on a read error
     */
    I_QueryResult query(int queryType, ColumnFilter columnFilter, RowFilter rowFilter, int[] sortColumns) throws Exception;

    /**
     * Appends a row.
     * @param values one value per column
     * @throws Exception on a write error
     */
    void insert(Object[] values) throws Exception;

    /**
     * Prepares repeated inserts of full rows.
     * @return a handle for insertPrepared and closeInsertPreparation
     * @throws Exception on a write error
     */
    Object prepareInsert() throws Exception;

    /**
     * Appends a row through a prepared insert.
     * @param preparedInsert the handle
     * @param values one value per column
     * @throws Exception on a write error
     */
    void insertPrepared(Object preparedInsert, Object[] values) throws Exception;

    /**
     * Ends a prepared insert.
     * @param preparedInsert the handle
     * @throws Exception on a write error
     */
    void closeInsertPreparation(Object preparedInsert) throws Exception;

    /**
     * Appends a row of named values.
     * @param names the columns
     * @param values one value per name
     * @param idColumnNames columns whose generated values are returned, or null
     * @return the generated values, or null
     * @throws Exception on a write error
     */
    Object[] insert2(String[] names, Object[] values, String[] idColumnNames) throws Exception;

    /**
     * Prepares repeated inserts of named values.
     * @param names the columns
     * @param idColumnNames columns whose generated values are returned, or null
     * @return a handle for insertPrepared2 and closeInsertPreparation2
     * @throws Exception on a write error
     */
    Object prepareInsert2(String[] names, String[] idColumnNames) throws Exception;

    /**
     * Appends a row through a prepared named insert.
     * @param preparedInsert the handle
     * @param values one value per prepared name
     * @return the generated values, or null
     * @throws Exception on a write error
     */
    Object[] insertPrepared2(Object preparedInsert, Object[] values) throws Exception;

    /**
     * Ends a prepared named insert.
     * @param preparedInsert the handle
     * @throws Exception on a write error
     */
    void closeInsertPreparation2(Object preparedInsert) throws Exception;

    /**
     * Updates the named columns of the rows passing a filter.
     * @param names the columns
     * @param values one value per name
     * @param rowFilter the rows
     * @throws Exception on a write error
     */
    void update(String[] names, Object[] values, RowFilter rowFilter) throws Exception;

    /**
     * Removes the rows passing a filter.
     * @param rowFilter the rows
     * @throws Exception on a write error
     */
    void remove(RowFilter rowFilter) throws Exception;

    /**
     * Removes all rows.
     * @throws Exception on a write error
     */
    void removeAll() throws Exception;

    /**
     * Adds columns.
     * @param columns the new columns
     * @throws Exception on a write error
     */
    void insertColumns(ColumnDefinition[] columns) throws Exception;

    /**
     * Creates an index.
     * @param indexName the index name
     * @param columnNames the indexed columns
     * @return true when the index was created
     * @throws Exception on a write error
     */
    boolean createIndex(String indexName, String[] columnNames) throws Exception;

    /**
     * Drops an index.
     * @param indexName the index name
     * @return true when the index was dropped
     * @throws Exception on a write error
     */
    boolean dropIndex(String indexName) throws Exception;

    /**
     * Releases the table.
     * @throws Exception on a close error
     */
    void close() throws Exception;
}
