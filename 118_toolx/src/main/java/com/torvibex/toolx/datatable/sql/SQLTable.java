package com.torvibex.toolx.datatable.sql;

import com.torvibex.tool.SQLUtil;
import com.torvibex.tool.Strings;
import com.torvibex.tool.connection.Column;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

/**
 * SQLTable implements the I_Table interface
 * on top of the standard SQL datatypes.
 * <p>
 * The simplest way to access and create a new table is to call
 * 'openReadDataTable' and 'openWriteDataTable'.
 */
public final class SQLTable
    implements I_Table {

    /////////////////////////////////////////////////////////////////////////
    // Variables
    /////////////////////////////////////////////////////////////////////////

    private DatabaseConnection connection;

    private boolean ownsConnection;

    private String tableName;

    private SQLColumn[] columns;

    private ArrayList<Column> columnList;

    private String columnNames;

    private int bulkSize;

    private int insertCount;

    /////////////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////////////

    /**
     * Create a SQLTable object.
     * The 'bulkSize' is read from the 'sqltable.insert.bulksize'
     * setting.
     * @param connection the connection to the database (connection is shared)
     * @param tableName the name of the table in the database
     */
    public SQLTable(DatabaseConnection connection, String tableName)
        throws Exception {
        this(connection, false, tableName);
    }

    /**
     * Create a SQLTable object.
     * <p>
     * Use '<code>true</code>' for the 'ownsConnection' parameter
     * if this SQLTable object 'owns' the connection.
     * In this case when you call 'close', the SQLTable will close the connection.
     * <p>
     * The 'bulkSize' is read from the 'sqltable.insert.bulksize' setting.
     * @param connection the connection to the database
     * @param ownsConnection 'true' if this SQLTable object owns this connection
     * @param tableName the name of the table in the database
     */
    public SQLTable(DatabaseConnection connection, boolean ownsConnection, String tableName)
        throws Exception {
        if (connection == null) {
            throw new IllegalArgumentException("SQLTable : The connection is null for table '" + tableName + "'");
        }
        if( tableName == null ){
            throw new IllegalArgumentException("SQLTable : The table name is null");
        }
        this.connection = connection;
        this.ownsConnection = ownsConnection;
        this.tableName = tableName;
        // Read settings
        bulkSize = Integer.parseInt(Settings.get("sqltable.insert.bulksize", "2000"));
        insertCount = 0;
    }

    /////////////////////////////////////////////////////////////////////////
    // Conversion functions
    /////////////////////////////////////////////////////////////////////////

    /**
     * Map a JDBC SQL type to the field type used by ColumnDefinition.
     * Unsupported SQL types are reported and mapped to 1.
     *
     * @param sqlType The JDBC sql type.
     * @param size The column size.
     * @param decimal The number of decimal digits of the column.
     * @return The ColumnDefinition field type.
     */
    private static int sizeOfSqlType(int sqlType, int size, int decimal) {
        switch (sqlType) {
            case Types.ARRAY:
                Message.print("SQLTable", "SQL datatype 'ARRAY' (" + sqlType + ") not supported");
                break;
            case Types.BIGINT:
                return 5;
            case Types.BINARY:
                Message.print("SQLTable", "SQL datatype 'BINARY' (" + sqlType + ") not supported");
                break;
            case Types.BIT:
                return 2;
            case Types.BLOB:
                Message.print("SQLTable", "SQL datatype 'BLOB' (" + sqlType + ") not supported");
                break;
            case Types.BOOLEAN:
                return 2;
            case Types.CHAR:
                return 8;
            case Types.CLOB:
                return 8;
            case Types.DATALINK:
                return 8;
            case Types.DATE:
                return 9;
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Numbers without decimals are mapped to integer types when they fit
                if (decimal == 0) {
                    if (size <= 9) {
                        return 4;
                    } else if (size <= 18) {
                        return 5;
                    }
                }
                return 7;
            case Types.DISTINCT:
                Message.print("SQLTable", "SQL datatype 'DISTINCT' (" + sqlType + ") not supported");
                break;
            case Types.DOUBLE:
                return 7;
            case Types.FLOAT:
                return 7;
            case Types.REAL:
                return 6;
            case Types.INTEGER:
                return 4;
            case Types.JAVA_OBJECT:
                Message.print("SQLTable", "SQL datatype 'JAVA_OBJECT' (" + sqlType + ") not supported");
                break;
            case Types.LONGVARBINARY:
                Message.print("SQLTable", "SQL datatype 'LONGVARBINARY' (" + sqlType + ") not supported");
                break;
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                return 8;
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.NCLOB:
            case Types.SQLXML:
                return 8;
            case Types.ROWID:
                return 4;
            case Types.NULL:
                Message.print("SQLTable", "SQL datatype 'NULL' (" + sqlType + ") not supported");
                break;
            case Types.OTHER:
                Message.print("SQLTable", "SQL datatype 'OTHER' (" + sqlType + ") not supported");
                break;
            case Types.REF:
                Message.print("SQLTable", "SQL datatype 'REF' (" + sqlType + ") not supported");
                break;
            case Types.SMALLINT:
                return 3;
            case Types.STRUCT:
                Message.print("SQLTable", "SQL datatype 'STRUCT' (" + sqlType + ") not supported");
                break;
            case Types.TINYINT:
                return 2;
            case Types.VARBINARY:
                Message.print("SQLTable", "SQL datatype 'VARBINARY' (" + sqlType + ") not supported");
                break;
            case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 10;
            default:
                Message.print("SQLTable", "SQL datatype (" + sqlType + ") not supported");
                break;
        }
        return 1;
    }


    /////////////////////////////////////////////////////////////////////////
    // Column metadata
    /////////////////////////////////////////////////////////////////////////

    /**
     * Query the table metadata.
     * The catalog, schema and identifier case may be set through the
     * 'sqltable.&lt;connection&gt;.*' settings.
     * @return A result set containing the metadata.
     */
    private static ResultSet queryColumnMetadata(DatabaseConnection connection, Connection physicalConnection, String connectionName, String table)
            throws Exception {
        // Remove the [] in the table name
        if (table.startsWith("[") && table.endsWith("]")) {
            table = table.substring(1, table.length() - 1);
        }
        // Get the table metadata.
        // The pattern and catalog name may need to be modified for certain
        // JDBC drivers...
        DatabaseMetaData meta = physicalConnection.getMetaData();
        if (meta.storesLowerCaseIdentifiers()) {
            table = table.toLowerCase();
        }
        if (meta.storesUpperCaseIdentifiers()) {
            table = table.toUpperCase();
        }
        String catalog = null;
        String schemaPattern = null;
        // Try using the catalog if specified
        catalog = Settings.get("sqltable." + connectionName + ".catalog");
        // Try using the schema if specified
        schemaPattern = Settings.get("sqltable." + connectionName + ".schema");
        String olc = Settings.get("sqltable." + connectionName + ".uppercase", "false");
        if (olc.equalsIgnoreCase("true")) {
            table = table.toUpperCase();
        }
        olc = Settings.get("sqltable." + connectionName + ".lowercase", "false");
        if (olc.equalsIgnoreCase("true")) {
            table = table.toLowerCase();
        }
        int dot = table.indexOf('.');
        // Get the table name and and schema name separately
        if (dot > 0) {
            Message.print("SQLTable", "Splitting '" + table + "' into 'scheme.table' parts");
            schemaPattern = table.substring(0, dot);
            table = table.substring(dot + 1);
        }
        Message.print("SQLTable", "Getting columns of '" + table + "', catalog='" + catalog + "', schema='" + schemaPattern + "'");
        ResultSet rs = connection.getRawColumns(catalog, schemaPattern, table, null);
        return rs;
    }

    /**
     * Debugging utility for showing the columns in a JDBC resultset.
     * Use this for debugging the metadata read.
     */
    private static void logResultSetColumns(ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        int numColumns = meta.getColumnCount();
        Message.print("SQLTable", "Listing the " + numColumns + " resultset columns:");
        for (int i = 1; i <= numColumns; i++) {
            Message.print("SQLTable", "Column " + i + " '" + meta.getColumnName(i) + "' has datatype " + meta.getColumnType(i) + " (" + meta.getColumnTypeName(i) + ")");
        }
    }

    /**
     * Return the index of the named column in the result set, or -1 if not found.
     */
    private static int findColumnIndex(ResultSet rs, String name) {
        try {
            return rs.findColumn(name);
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * Legacy method of reading the columns, used when the metadata result set
     * does not contain the expected named columns.
     * The columns are read by position and the decimal digits are not used.
     * @return The SQL columns.
     * @throws Exception
     */
    private static SQLColumn[] readColumnsLegacy(DatabaseConnection connection, Connection physicalConnection, String connectionName, String table)
            throws Exception {
        ArrayList columnList = new ArrayList();
        ResultSet rs = queryColumnMetadata(connection, physicalConnection, connectionName, table);
        while (rs.next()) {
            String columnName = rs.getString(4);
            int sqlType = rs.getInt(5);
            String sqlTypeName = rs.getString(6);
            int size = rs.getInt(7);
            ColumnDefinition cdef = new ColumnDefinition(columnName, sizeOfSqlType(sqlType, size, -1), size);
            Column col = new Column(columnName, sqlType, sqlTypeName);
            // Add the column in the list
            columnList.add(new SQLColumn(col, cdef));
            Message.print("SQLTable", "Column " + columnList.size() + " (sql-type:" + sqlTypeName + ") : " + cdef);
        }
        rs.close();
        return (SQLColumn[])columnList.toArray(new SQLColumn[0]);
    }

    /**
     * Load the list of columns from the database (cached after the first call).
     * @return array of SQLColumn.
     */
    private SQLColumn[] loadColumns()
            throws Exception {
        if (columns == null) {
            /* get the database name */
            DatabaseConnection dbConnection = connection;
            Connection physicalConnection = dbConnection.requestConnection();
            DatabaseMetaData meta = physicalConnection.getMetaData();
            String databaseName = meta.getDatabaseProductName();
            dbConnection.releaseConnection(physicalConnection, false);

            Message.print("SQLTable", "Getting columns of table '" + tableName + "' (database '" + databaseName + "')");

            // Now get the columns. If the metadata lacks the expected columns,
            // the legacy method will be used.
            DatabaseConnection tempConnection = connection;
            String tempConnectionName = connection.getConnectionName();
            String tempTableName = this.tableName;

            ArrayList columnList = new ArrayList();
            String columnName;
            int sqlType;
            String sqlTypeName;
            int size;
            int decimalSize;
            int ordinalPosition;
            SQLColumn[] cols = null;

            ResultSet rs = null;
            Connection conn = tempConnection.requestConnection();
            try {
            rs = queryColumnMetadata(tempConnection, conn, tempConnectionName, tempTableName);
            int iName = findColumnIndex(rs, "COLUMN_NAME");
            int iType = findColumnIndex(rs, "DATA_TYPE");
            int iTypeName = findColumnIndex(rs, "TYPE_NAME");
            int iSize = findColumnIndex(rs, "COLUMN_SIZE");
            int iOrdinalPosition = findColumnIndex(rs, "ORDINAL_POSITION");
            int iDecimalSize = findColumnIndex(rs, "DECIMAL_DIGITS");

            if (!(iName >= 0 && iType >= 0 && iTypeName >= 0
                    && iSize >= 0 && iOrdinalPosition >= 0
                    && iDecimalSize >= 0)) {
                Message.printError("SQLTable", "Unable to find column 'COLUMN_NAME', 'DATA_TYPE', 'TYPE_NAME', 'COLUMN_SIZE', 'ORDINAL_POSITION' or 'DECIMAL_DIGITS'");
                logResultSetColumns(rs);
                rs.close();
                Message.printWarning("SQLTable", "Switching to the legacy method of reading column data");
                cols = readColumnsLegacy(tempConnection, conn, tempConnectionName, tempTableName);
                tempConnection.releaseConnection(conn, false);
            } else { // Work with the found indices
                while (rs.next()) {
                    columnName = tempConnection.getString(rs, iName);
                    sqlType = rs.getInt(iType);
                    sqlTypeName = tempConnection.getString(rs, iTypeName);
                    size = rs.getInt(iSize);
                    decimalSize = rs.getInt(iDecimalSize);
                    ordinalPosition = rs.getInt(iOrdinalPosition);
                    if (columnName.length() == 0) {
                        throw new RuntimeException("SQLTable : Column " + ordinalPosition + " has an empty name");
                    }
                    if (ordinalPosition <= 0) {
                        throw new RuntimeException("SQLTable : Wrong ordinal position " + ordinalPosition + " for column '" + columnName + "'");
                    }
                    ColumnDefinition cdef = new ColumnDefinition(columnName, sizeOfSqlType(sqlType, size, decimalSize), size);
                    Column col = new Column(columnName, sqlType, sqlTypeName);
                    // Add the column in the list (being VERY WELL careful to make sure they
                    // are in the correct order).
                    while (columnList.size() < ordinalPosition) {
                        columnList.add(null);
                    }
                    columnList.set(ordinalPosition - 1, new SQLColumn(col, cdef));
                    Message.print("SQLTable", "Column " + ordinalPosition + " : '" + columnName + "' (" + sqlTypeName + "," + sqlType + "," + cdef.getTypeDescription() + "), size (" + size + "," + decimalSize + ")");
                }
                rs.close();
                tempConnection.releaseConnection(conn, false);
                cols = (SQLColumn[])columnList.toArray(new SQLColumn[0]);
            }
            } catch (Exception e) {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } finally {
                    tempConnection.releaseConnection(conn, false);
                }
                throw e;
            }

            if (cols.length == 0) {
                Message.printWarning("SQLTable", "Table not found or no columns in table '" + tableName + "'");
                Message.printWarning("SQLTable", "Connection info:");
                DatabaseConnection.printDebugInfo(connection, true, false);
                throw new RuntimeException("SQLTable : Table not found or no columns in table '" + tableName + "'");
            }
            for (int i = 0; i < cols.length; i++) {
                if (cols[i] == null) {
                    throw new RuntimeException("SQLTable : Found no definition of column " + (i + 1));
                }
            }
            columns = cols;
            // This is a convenient temporary list for quick internal usage
            this.columnList = new ArrayList<>(columns.length);
            for (int i = 0; i < columns.length; i++) {
                this.columnList.add(columns[i].getColumn());
            }
        }
        return columns;
    }

    /**
     * Find the column with the given name.
     * Return 'null' if not found (DO NOT THROW AN EXCEPTION).
     * @param columnName
     * @return the column, or 'null' if not found.
     */
    private SQLColumn findColumn2(String columnName)
            throws Exception {
        SQLColumn[] cols = loadColumns();
        SQLColumn col = null;
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].getName().equalsIgnoreCase(columnName)) {
                col = cols[i];
                break;
            }
        }
        return col;
    }

    /**
     * Require a column with the given name.
     * Throw an exception if not found.
     * @param columnName
     * @return the column (never 'null')
     */
    private SQLColumn requireColumn(String columnName)
            throws Exception {
        SQLColumn col = findColumn2(columnName);
        if (col == null) {
            throw new RuntimeException("SQLTable : Column '" + columnName + "' not found in table '" + tableName + "'");
        }
        return col;
    }

    /**
     * Return the list of columns, used internally only.
     * @return the list of columns
     */
    private ArrayList<Column> getColumnList()
            throws Exception {
        if (columnList == null) {
            loadColumns();
        }
        return columnList;
    }

    /////////////////////////////////////////////////////////////////////////
    // I_Table interface
    /////////////////////////////////////////////////////////////////////////

    /**
     * Return the table name.
     * @return String  The table name
     */
    public final String getTableName() {
        return tableName;
    }

    /**
     * Return the array of ColumnDefinition objects.
     * @return array of ColumnDefinition for each column in the table.
     */
    @Override
    public final ColumnDefinition[] getColumnDefinitions()
            throws Exception {
        SQLColumn[] cols = loadColumns();
        ColumnDefinition[] defs = new ColumnDefinition[cols.length];
        for (int i = 0; i < cols.length; i++) {
            defs[i] = cols[i].getColumnDefinition();
        }
        return defs;
    }

    /**
     * Return the ColumnDefinition for a specific column in the table.
     * @param columnName The name of the column to return the definition for.
     * @return The ColumnDefinition that matches the given column name or null
     *         if the column is not found.
     */
    public final ColumnDefinition getColumnDefinition(String columnName)
            throws Exception {
        ColumnDefinition[] defs = getColumnDefinitions();
        for (int i = 0; i < defs.length; i++) {
            if (defs[i].getName().equalsIgnoreCase(columnName)) {
                return defs[i];
            }
        }
        return null;
    }

    /**
     * Return the column names.
     * @return The comma separated column names.
     */
    private String getColumnNames()
            throws Exception {
        if (columnNames != null) {
            return columnNames;
        }
        // Get the columns
        SQLColumn[] cols = loadColumns();
        StringBuilder buf = new StringBuilder();
        // Write the column names
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                buf.append(',');
            }
            String s = cols[i].getName();
            boolean alreadyQuoted = s.startsWith("[") && s.endsWith("]");
            boolean needs = (s.indexOf(' ') >= 0) && !alreadyQuoted;
            if (needs) {
                buf.append('"');
            }
            buf.append(s);
            if (needs) {
                buf.append('"');
            }
        }
        // Cache the result for the next time...
        columnNames = buf.toString();
        return columnNames;
    }


    /////////////////////////////////////////////////////////////////////////
    // Private utility methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Return the full datetime string based on a Java Date or Timestamp object.
     * The string will be surrounded by the correctly formatted string
     * representing the data.
     * @param d The Date or Timestamp object to format.
     */
    private static String toSqlDateLiteral(Date d) {
        if (d instanceof Timestamp) {
            // The "toString" of the Timestamp appears to be fully qualified...
            String s = d.toString();
            int decimal = s.indexOf(".");
            if (decimal >= 0) {
                s = s.substring(0, decimal);
            }
            return "{ts '" + s + "'}";
        } else if (d instanceof java.sql.Date) {
            // The "toString" of the Date appears to be fully qualified...
            String s = d.toString();
            return "{d '" + s + "'}";
        } else {
            // Build as a SQL Date object so that we get reasonable string format...
            java.sql.Date SQLDate = new java.sql.Date(d.getTime());
            String s = SQLDate.toString();
            return "{d '" + s + "'}";
        }
    }


    /**
     * Return the values in a bracketed comma-separated string, supported in SQL.
     */
    private static String toSqlValueList(Object[] values)
            throws Exception {
        StringBuilder buf = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buf.append(',');
            }
            appendSqlValue(buf, values[i]);
        }
        buf.append(')');
        return buf.toString();
    }

    /**
     * Return a string built from the values, used to support the RowFilterRestriction
     * types of ">", ">=", "<" and "<=".
     */
    private static String buildConditions(String name, String op, Object[] values) {
        StringBuilder buf = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buf.append(" AND ");
            }
            buf.append(name);
            buf.append(op);
            appendSqlValue(buf, values[i]);
        }
        buf.append(')');
        return buf.toString();
    }

    /**
     * Append a value to the string buffer handling the string, Date, and other cases.
     */
    private static void appendSqlValue(StringBuilder buf, Object value) {
        if (value instanceof String) {
            buf.append('\'');
            buf.append(Strings.getSQLString((String)value));
            buf.append('\'');
        } else if (value instanceof Date) {
            // Just handle a single value...
            buf.append(toSqlDateLiteral((Date)value));
        } else if (value == null) {
            buf.append("NULL");
        } else {
            // Don't quote if another value.
            buf.append(value);
        }
    }

    /**
     * Build the where clause for the considered table.
     * @param rowFilter A row filter
     * @return A where clause for the selected table.
     */
    private String buildWhereClause(RowFilter rowFilter)
            throws Exception {
        if (rowFilter == null) {
            return null;
        }
        if (rowFilter.getRestrictionCount() == 0) {
            return null;
        }

        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < rowFilter.getRestrictionCount(); ++i) {
            if (i > 0) {
                buff.append(" AND ");
            }

            String name = rowFilter.getRestriction(i).getColumnName();
            Object[] values = rowFilter.getRestriction(i).getAllowedValues();

            if (Strings.equals(rowFilter.getRestriction(i).getOperator(), "in")
                    || Strings.equals(rowFilter.getRestriction(i).getOperator(), "not_in")) {
                buff.append(name);
                // If the not_in option is used, all the comparison operators are inverted.
                boolean isNot = Strings.equals(rowFilter.getRestriction(i).getOperator(), "not_in");
                if (values.length == 1) {
                    // We only build a string based on one element, we can use wildcard here.
                    Object o = values[0];
                    if (o instanceof String) {
                        String st = (String)o;
                        if (st.indexOf('%') >= 0 || st.indexOf('?') >= 0) {
                            buff.append(isNot ? " NOT LIKE " : " LIKE ");
                        } else {
                            buff.append(isNot ? "<>" : "=");
                        }
                        buff.append('\'');
                        buff.append(Strings.getSQLString((String)o));
                        buff.append('\'');
                    } else if (o instanceof Date) {
                        buff.append(isNot ? "<>" : "=");
                        buff.append(toSqlDateLiteral((Date)o));
                    } else if (o == null) {
                        buff.append(isNot ? " IS NOT NULL " : " IS NULL ");
                    } else {
                        // Don't quote if another value
                        buff.append(isNot ? "<>" : "=");
                        buff.append(o);
                    }
                } else {  // More than one allowed value so use the "IN" syntax
                    buff.append(isNot ? " NOT IN " : " IN ");
                    // This adds the parentheses...
                    buff.append(toSqlValueList(values));
                }
            }
            if (Strings.equals(rowFilter.getRestriction(i).getOperator(), ">")) {
                buff.append(buildConditions(name, ">", values));
            }
            if (Strings.equals(rowFilter.getRestriction(i).getOperator(), ">=")) {
                buff.append(buildConditions(name, ">=", values));
            }
            if (Strings.equals(rowFilter.getRestriction(i).getOperator(), "<")) {
                buff.append(buildConditions(name, "<", values));
            }
            if (Strings.equals(rowFilter.getRestriction(i).getOperator(), "<=")) {
                buff.append(buildConditions(name, "<=", values));
            }
        }


        return buff.toString();
    }

    /////////////////////////////////////////////////////////////////////////
    // Write methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Remove all records from the table.
     */
    public final void removeAll()
            throws Exception {
        String SQL = "DELETE FROM " + tableName;
        connection.executeDelete(SQL, true);
    }

    /**
     * Remove records from the table.
     * @param f The filter to apply on the table prior to removing the data.
     *          Note that only the current filter restrictions will be used.
     */
    public final void remove(RowFilter f)
            throws Exception {
        String SQL = "DELETE FROM " + tableName;
        String filter = buildWhereClause(f);
        if (filter != null) {
            SQL += " WHERE " + filter;
        }
        connection.executeDelete(SQL, true);
    }

    /**
     * Insert a record in the table with the given values.
     * The values are written as SQL literals in an INSERT statement.
     * @param values The records that will be inserted in the table.
     */
    public final void insert(Object[] values)
            throws Exception {
        StringBuilder buf = new StringBuilder();
        buf.append("INSERT INTO ");
        buf.append(tableName);
        // Create a list of columns for this SQL string
        buf.append('(');
        buf.append(getColumnNames());
        buf.append(')');
        buf.append(" VALUES (");
        // Write the insert values
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buf.append(',');
            }
            appendSqlValue(buf, values[i]);
        }
        buf.append(")");
        connection.executeInsert(buf.toString(), true);
    }

    /**
     * Prepare for faster inserts by generating a prepared statement.
     * The columns are the columns of the table.
     * @return The prepared statement, used as insert handle.
     */
    public final Object prepareInsert()
            throws Exception {
        ArrayList columns = getColumnList();

        PreparedStatement pstmt = connection.openPreparedInsert(tableName, columns, null);
        return pstmt;
    }

    /**
     * Insert a record in the table with the given values,
     * using the prepared statement from 'prepareInsert'.
     * A commit is done every 'bulkSize' inserts.
     * @param handle The prepared statement.
     * @param values The records that will be inserted in the table.
     */
    public final void insertPrepared(Object handle, Object[] values)
            throws Exception {
        ArrayList columns = getColumnList();
        if (values.length != columns.size()) {
            throw new RuntimeException("SQLTable : Wrong number of fields " + values.length + " for insert, expected " + columns.size());
        }
        insertCount++;
        boolean commit = (bulkSize == 0) || ((insertCount % bulkSize) == 0);
        if (commit) {
            Message.print("SQLTable", "SQL commit after " + insertCount + " inserts");
        }
        ArrayList<Object> oValues = new ArrayList<Object>(values.length);

        for (int i = 0; i < values.length; i++) {
            oValues.add(values[i]);
        }

        PreparedStatement pstmt = (PreparedStatement) handle;

        try {
            connection.executePreparedInsert(pstmt, tableName, columns, oValues, null, commit);
        } catch (Exception e) {
            // Display the values
            Message.printError("SQLTable", "Error while inserting record");
            Message.printError("SQLTable", "The columns are :");
            for (int i = 0; i < columns.size(); i++) {
                Message.print("SQLTable", " Field " + i + " : " + this.columns[i].getColumnDefinition());
            }
            Message.printError("SQLTable", "The values are :");
            for (int i = 0; i < columns.size(); i++) {
                Message.print("SQLTable", " Field " + i + " (" + ((Column) columns.get(i)).getName() + ") : '" + oValues.get(i) + "' (" + ((oValues.get(i) == null) ? null : oValues.get(i).getClass().getName()) + ")'");
            }
            // Rethrow the exception
            throw e;
        }
    }

    /**
     * Must be called at the end of the PreparedInsert (by example do the last commit).
     * @param handle The handle of the prepared statement.
     */
    public final void closeInsertPreparation(Object handle)
            throws Exception {
        PreparedStatement pstmt = (PreparedStatement)handle;
        boolean commit = bulkSize != 0;
        connection.closePreparedInsert(pstmt, commit);
    }


    /**
     * Insert a record into the table for the given fields.
     * @param fieldNames An array of the field names to insert data into.
     * @param values An array of the data values to insert into the specific fields.
     * @param generatedKeyColumns The names of the columns whose generated keys are returned.
     * @return the generated keys.
     */
    public final Object[] insert2(String[] fieldNames, Object[] values,
                           String[] generatedKeyColumns)
            throws Exception {

        if (fieldNames.length != values.length) {
            throw new IllegalArgumentException("SQLTable : The number of names " + fieldNames.length + " does not match the number of values " + values.length);
        }

        ArrayList<Column> cols = new ArrayList<Column>(fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            cols.add(requireColumn(fieldNames[i]).getColumn());
        }
        ArrayList<Object> oValues = new ArrayList<Object>(values.length);
        for (int i = 0; i < values.length; i++) {
            oValues.add(values[i]);
        }
        return connection.executeInsert(tableName, cols, oValues, generatedKeyColumns, true);
    }


    /**
     * Preparation for a number of inserts into the table.
     * @param fieldNames An array of all the field names that will be inserted into in each record.
     * @param generatedKeyColumns The names of the columns whose generated keys are returned.
     * @return the result handle.
     */
    public final Object prepareInsert2(String[] fieldNames, String[] generatedKeyColumns)
            throws Exception {
        // First get the column definitions
        ArrayList<Column> cols = new ArrayList<Column>(fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            SQLColumn col = requireColumn(fieldNames[i]);
            cols.add(col.getColumn());
        }
        PreparedStatement pstmt = connection.openPreparedInsert(tableName, cols, generatedKeyColumns);
        Object[] result = new Object[3];
        result[0] = cols;
        result[1] = generatedKeyColumns;
        result[2] = pstmt;
        return result;
    }


    /**
     * Insert a record into the prepared table.
     * @param values The array of objects (String, double, int, etc.) that contain each of the field values for the table.
     * @param handle The result handle.
     * @return the generated keys.
     */
    public final Object[] insertPrepared2(Object handle, Object[] values)
            throws Exception {
        // Unpack the handles
        Object[] copyHandle = (Object[])handle;
        ArrayList<Column> cols = (ArrayList<Column>) copyHandle[0];
        String[] generatedKeyColumns = (String[]) copyHandle[1];
        PreparedStatement pstmt = (PreparedStatement) copyHandle[2];

        // Check the parameters which should have values that match the names
        if (cols.size() != values.length) {
            throw new IllegalArgumentException("SQLTable : The number of names " + cols.size() + " does not match the number of values " + values.length);
        }
        ArrayList<Object> oValues = new ArrayList<Object>(values.length);

        for (int i = 0; i < values.length; i++) {
            oValues.add(values[i]);
        }

        insertCount++;
        boolean commit = (bulkSize == 0) || ((insertCount % bulkSize) == 0);
        if (commit) {
            Message.print("SQLTable", "SQL commit after " + insertCount + " inserts");
        }

        return connection.executePreparedInsert(pstmt, tableName, cols, oValues, generatedKeyColumns, commit);
    }

    /**
     * Must be called at the end of the prepared insert (to do the last commit).
     * @param handle The result object containing columns and prepared statement.
     */
    public final void closeInsertPreparation2(Object handle)
            throws Exception {
        Object[] copyHandle = (Object[])handle;
        PreparedStatement pstmt = (PreparedStatement) copyHandle[2];
        boolean commit = bulkSize != 0;
        connection.closePreparedInsert(pstmt, commit);
    }


    /**
     * Update the rows that match the specified filter values.
     * @param fieldNames The name of the fields to update.
     * @param values The values to insert in the fields using String or double values.
     * @param rowFilter The filter used to determine which rows apply for this update.
     */
    public final void update(String[] fieldNames, Object[] values,
                      RowFilter rowFilter)
            throws Exception {

        if (fieldNames.length != values.length) {
            throw new IllegalArgumentException("SQLTable : The number of names " + fieldNames.length + " does not match the number of values " + values.length);
        }

        ArrayList<Column> cols = new ArrayList<Column>(fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            cols.add(requireColumn(fieldNames[i]).getColumn());
        }
        ArrayList<Object> vals = new ArrayList<Object>(values.length);
        for (int i = 0; i < values.length; i++) {
            vals.add(values[i]);
        }
        // Build the where clause
        String filterstr = buildWhereClause(rowFilter);
        // Generate the UPDATE statement and call the execute method
        connection.executeUpdate(tableName, cols, vals, filterstr, true);
    }

    /////////////////////////////////////////////////////////////////////////
    // Read methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Query the table using the row filter and sort the results.
     * @param queryType The type of the query to execute: 1 distinct, 2 count,
     *                  3 min, 4 max, 5 sum, otherwise a plain select.
     * @param columnFilter The filter specifying the columns to populate.
     * @param rowFilter The filter specifying the rows to match and populate.
     * @param orderby An array of column index values indicating which columns to order by.
     */
    @Override
    public final I_QueryResult query(int queryType, ColumnFilter columnFilter, RowFilter rowFilter, int[] orderby)
            throws Exception {
        // First build the query in memory for local use
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        switch (queryType) {
            case 1: // distinct
                query.append("DISTINCT ");
                break;
            case 2: // count
                query.append("COUNT(");
                break;
            case 3: // min
                query.append("MIN(");
                break;
            case 4: // max
                query.append("MAX(");
                break;
            case 5: // sum
                query.append("SUM(");
                break;
        }
        SQLColumn[] cols = null;
        // Also keep an up-to-date list of the columns, which will match the selected columns
        if (columnFilter == null) {
            if (queryType == 2) {
                query.append('*');
            } else if (queryType >= 3 && queryType <= 5) {
                String fn = (queryType == 3) ? "MIN(" : ((queryType == 4) ? "MAX(" : "SUM(");
                query.append(getColumnNames().replace(",", ")," + fn));
            } else {
                query.append(getColumnNames());
            }
            // Will need the columns separate below also...
            cols = loadColumns();
        } else {
            // Build the list of columns...
            int columnFilterColumnCount = columnFilter.getColumnNameCount();
            cols = new SQLColumn[columnFilterColumnCount];
            for (int i = 0; i < columnFilterColumnCount; i++) {
                if (i > 0) {
                    query.append(',');
                }
                String colName = columnFilter.getColumnName(i);
                boolean alreadyQuoted = colName.startsWith("[") && colName.endsWith("]");
                boolean needs = (colName.indexOf(' ') >= 0) && !alreadyQuoted;
                if (needs) {
                    query.append('"');
                }
                query.append(colName);
                if (needs) {
                    query.append('"');
                }
                cols[i] = findColumn2(colName);
            }
        }
        // Finish the queries with the SQL closing parentheses as necessary
        switch (queryType) {
            case 2:
                query.append(")");
                break;
            case 3:
                query.append(")");
                break;
            case 4:
                query.append(")");
                break;
            case 5:
                query.append(")");
                break;
        }
        // A count query returns a single integer column
        if (queryType == 2) {
            ColumnDefinition cDef = new ColumnDefinition("_COUNT_", 4);
            SQLColumn col = new SQLColumn(new Column(cDef.getName(),
                    Types.INTEGER, "integer"), cDef);
            cols = new SQLColumn[]{col};
        }
        // FROM
        query.append(" FROM ");
        boolean alreadyQuoted = tableName.startsWith("[") && tableName.endsWith("]");
        boolean needs = tableName.indexOf(' ') >= 0 && !alreadyQuoted;
        if (needs) {
            query.append('"');
        }
        query.append(tableName);
        if (needs) {
            query.append('"');
        }
        // Only add the restrictions if more than zero were requested
        if ((rowFilter != null) && (rowFilter.getRestrictionCount() > 0)) {
            query.append(" WHERE ");
            query.append(buildWhereClause(rowFilter));
        }
        // Finally add the columns to sort by in the form of <column position> [ASC|DESC]
        if ((orderby != null) && (orderby.length > 0)) {
            query.append(" ORDER BY ");
            int col = 0;
            for (int i = 0; i < orderby.length; i++) {
                col = Math.abs(orderby[i]);
                if (i > 0) {
                    query.append(',');
                }
                // Get the column name from the column filter in case it is an AS statement...
                String colName = null;
                if (columnFilter != null) {
                    colName = columnFilter.getColumnName(col - 1);
                } else {
                    colName = "" + col;
                }
                query.append(colName);
                if (orderby[i] > 0) {
                    query.append(" ASC");
                }
                if (orderby[i] < 0) {
                    query.append(" DESC");
                }
            }
        }
        ResultSet rs = connection.executeQuery(query.toString());
        return new SQLQueryResult(this, cols, connection, rs);
    }

    /////////////////////////////////////////////////////////////////////////
    // Index methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Create an index in the table based on the given column names.
     * @param indexName The name of the index to create.
     * @param columns The names of the columns that will be used
     *                to create the index.
     */
    public final boolean createIndex(String indexName, String[] columns)
            throws Exception {
        StringBuilder stmt = new StringBuilder();
        stmt.append("CREATE INDEX ");
        stmt.append(indexName);
        stmt.append(" ON ");
        stmt.append(tableName);
        stmt.append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                stmt.append(',');
            }
            stmt.append(columns[i]);
        }
        stmt.append(')');
        connection.execute(stmt.toString(), true);
        return true;
    }

    /**
     * Drop an index from the table.
     * @param indexName The name of the index to drop.
     */
    public final boolean dropIndex(String indexName)
            throws Exception {
        StringBuilder stmt = new StringBuilder();
        stmt.append("DROP INDEX ");
        stmt.append(indexName);
        String databaseProductName = connection.getDatabaseProductName();
        if (databaseProductName.equalsIgnoreCase("MySQL")) {
            stmt.append(" ON ");
            stmt.append(tableName);
        }
        connection.execute(stmt.toString(), true);
        return true;
    }

    ////////////////////////////////////////////////////////////////////////
    // Close
    ////////////////////////////////////////////////////////////////////////

    /**
     * Closes the connection to the database if that connection is owned by this SQLTable.
     */
    public final void close()
            throws Exception {
        if (ownsConnection && (connection != null)) {
            Message.print("SQLTable", "Closing the connection to table '" + tableName + "'");
            connection.close();
            connection = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Additional public interface functions
    /////////////////////////////////////////////////////////////////////////

    /**
     * Add one or more columns to the table.
     * @param columns The definitions of the columns to add.
     */
    public final void insertColumns(ColumnDefinition[] columns)
            throws Exception {

        boolean isAccess = isAccessDatabase(connection);

        for (int i = columns.length - 1; i >= 0; i--) {
            ColumnDefinition cDef = columns[i];
            String query = "ALTER TABLE " + tableName + " ADD COLUMN " +
                    cDef.getName() + " " + getSqlTypeName(isAccess, cDef) + " NULL " + "DEFAULT NULL; ";
            connection.execute(query.toString(), true);
        }
        this.columns = null;
        this.columnList = null;
        this.columnNames = null;
    }


    /////////////////////////////////////////////////////////////////////////////
    // Static methods
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Remove a table if it exists.
     * @param connection  Connection to the database.
     * @param tableName    Name of table to drop.
     */
    public static void dropSQLTable(DatabaseConnection connection, String tableName)
            throws Exception {
        // If the table already exists, drop it.
        if (SQLUtil.tableExists(connection, tableName)) {
            connection.execute("DROP TABLE " + tableName, true);
        }
    }

    /**
     * Creates a new table in the database for the specified connection and schema information.
     * If the table already exists, it will be dropped.
     * A new "empty" table is created that can then be written to, etc.
     * @param connection    SQLConnection object.
     * @param tableName     Name of the SQL table.
     * @param columns       Array of ColumnDefinition objects that define the new table.
     * @return              An SQLTable object or throw an exception error if the table
     * could not be created.
     */
    public static SQLTable createSQLTable(DatabaseConnection connection,
            boolean ownsConnection, String tableName, ColumnDefinition[] columns)
            throws Exception {
        dropSQLTable(connection, tableName);

        // Create the empty table using the table definition...
        boolean isAccess = isAccessDatabase(connection);

        StringBuilder stmt = new StringBuilder();
        stmt.append("CREATE TABLE ");
        stmt.append(tableName);
        stmt.append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                stmt.append(',');
            }
            stmt.append(columns[i].getName());
            stmt.append(' ');
            stmt.append(getSqlTypeName(isAccess, columns[i]));
        }
        stmt.append(')');
        Message.printDebug("SQLTable", "DML: " + stmt);
        connection.execute(stmt.toString(), true);
        // Create the SQLTable object
        return new SQLTable(connection, ownsConnection, tableName);
    }

    private static boolean isAccessDatabase(DatabaseConnection connection) throws Exception {
        String databaseProductName = connection.getDatabaseProductName();
        Message.print("SQLTable", "Database name is '" + databaseProductName + "'");
        boolean isAccess = databaseProductName.toLowerCase().indexOf("access") >= 0;
        Message.print("SQLTable", "Microsoft Access ? " + isAccess);
        return isAccess;
    }

    /**
     * Return the SQL type used to create a column of the given ColumnDefinition field type.
     */
    private static String getSqlTypeName(boolean isAccess, ColumnDefinition cDef) {

        int it = cDef.getType();
        int il = cDef.getLength();
        if (isAccess) {
            Message.printDebug("SQLTable", cDef.getName() + " type " + it);
            switch (it) {
                case 2:
                    return "INTEGER";
                case 3:
                    return "INTEGER";
                case 4:
                    return "LONG";
                case 5:
                    return "TEXT(20)";
                case 6:
                    return "SINGLE";
                case 7:
                    return "DOUBLE";
                case 8:
                    return "TEXT(" + il + ")";
                case 9:
                    return "DATETIME";
                case 10:
                    return "DATETIME";
                default:
                    throw new RuntimeException("SQLTable : Illegal field type " + it);
            }
        } else {
            switch (it) {
                case 2:
                    return "SMALLINT";
                case 3:
                    return "SMALLINT";
                case 4:
                    return "INTEGER";
                case 5:
                    return "BIGINT";
                case 6:
                    return "FLOAT";
                case 7:
                    return "DOUBLE PRECISION";
                case 8:
                    return "VARCHAR(" + il + ")";
                case 9:
                    return "DATE";
                case 10:
                    return "TIMESTAMP";
                default:
                    throw new RuntimeException("SQLTable : Illegal field type " + it);
            }
        }
    }

    
    /**
     * <p>Open an existing read-only database table.
     * The name of the table should be of the form <i>datasource:tablename</i> where
     * "datasource" is the name of a database connection.
     * <p>The SQLTable will use a shared database connection from
     * ConnectionManager.openShared.
     * @param tableName Name such as <i>datasource:tablename</i> where datasource is
     *                  typically a database driver/database combination and tablename is the name
     *                  of the specific table in the database.
     * @return An object of type I_Table.
     * @see #openWriteDataTable
     */
    public static I_Table openReadDataTable ( String tableName )
            throws Exception
    {   int pos = tableName.indexOf(':');

        if (pos < 0)
        {   throw new RuntimeException(
            "SQLTable : Table name '" + tableName + "' should comply to 'datasourceName:tableName' syntax");
        }
        String datasource = tableName.substring ( 0, pos );
        String tablename = tableName.substring ( pos + 1 );

        // Get a shared connection to the database...
        DatabaseConnection dbConnection =  ConnectionManager.openShared (
            datasource);

        return new SQLTable(dbConnection, false, tablename);
    }

    /**
     * <p>Create a new empty database table in a database.
     * The name of the table should be of the form <i>datasource:tablename</i> where
     * "datasource" is the name of a database connection.
     * <p>
     * An existing table with the same name is dropped first.
     * <p>The SQLTable will use a shared database connection from
     * ConnectionManager.openShared.
     * @param tableName Name such as <i>datasource:tablename</i> where datasource is
     *                  typically a database driver/database combination and tablename is the name
     *                  of the specific table in the database.
     * @param columns The columns of the table (already defined).
     * @return An object of type I_Table.
     * @see #openReadDataTable
     */
    public static I_Table openWriteDataTable (String tableName, ColumnDefinition[]
            columns)
            throws Exception
    {   int pos = tableName.indexOf(':');

        if (pos < 0)
        {   throw new RuntimeException(
            "SQLTable : Table name '" + tableName + "' should comply to 'datasourceName:tableName' syntax");
        }
        String datasource = tableName.substring ( 0, pos );
        String t = tableName.substring ( pos + 1 );

        // Get a shared connection to the database...
        DatabaseConnection dbConnection =  ConnectionManager.openShared (
            datasource);

        return createSQLTable(dbConnection, false, t, columns);
    }
}
