package com.torvibex.tool.connection;

import com.torvibex.tool.message.Message;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A named database connection. The JDBC connection is created by the provider on first use and
 * kept until {@link #close()}; it is shared by all users of this object. Statements that change
 * data take a commit flag, which commits when auto-commit is off and rolls back on failure.
 */
public class DatabaseConnection {
    /**
     * Creates and disposes the JDBC connections of database connections.
     */
    public interface Provider {
        /**
         * Creates the JDBC connection.
         * @param connection the database connection asking
         * @param data the data given to the database connection's constructor
         * @return the JDBC connection
         * @throws Exception when no connection can be made
         */
        Connection createConnection(DatabaseConnection connection, Object data) throws Exception;

        /**
         * Closes a JDBC connection made by createConnection.
         * @param connection the JDBC connection
         */
        void disposeConnection(Connection connection);
    }

    private final String name;
    private final Provider provider;
    private final Object data;
    private Connection connection;
    /** JDBC type to database type name and whether it takes a length, read on first use. */
    private HashMap<Integer, String[]> typeNames;

    /**
     * Creates a database connection; nothing is connected yet.
     * @param name the connection name
     * @param provider makes the JDBC connection
     * @param data passed to the provider, or null
     */
    public DatabaseConnection(String name, Provider provider, Object data) {
        this.name = name;
        this.provider = provider;
        this.data = data;
        this.connection = null;
        this.typeNames = null;
    }

    /**
     * Returns the connection name.
     * @return the name
     */
    public final String getConnectionName() {
        return name;
    }

    /**
     * Returns the JDBC connection, connecting when needed; give it back with
     * {@link #releaseConnection(Connection, boolean)}.
     * @return the JDBC connection
     * @throws Exception when no connection can be made
     */
    public final synchronized Connection requestConnection() throws Exception {
        if (connection == null || connection.isClosed()) {
            connection = provider.createConnection(this, data);
        }
        return connection;
    }

    /**
     * Gives back a connection from {@link #requestConnection()}.
     * @param c the JDBC connection
     * @param commit true to commit the work done on it
     * @throws SQLException when the commit fails
     */
    public final void releaseConnection(Connection c, boolean commit) throws SQLException {
        if (commit && c != null && !c.getAutoCommit()) {
            c.commit();
        }
    }

    /**
     * Closes the JDBC connection; a later request connects again.
     */
    public final synchronized void close() {
        if (connection != null) {
            provider.disposeConnection(connection);
            connection = null;
        }
    }

    /**
     * Runs a query; close the result with {@link #closeQuery(ResultSet, boolean)}.
     * @param sql the query
     * @return the result
     * @throws Exception when the query fails
     */
    public final ResultSet executeQuery(String sql) throws Exception {
        Connection c = requestConnection();
        Statement statement = c.createStatement();
        try {
            return statement.executeQuery(sql);
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    /**
     * Closes a result of {@link #executeQuery(String)} and its statement; errors are logged.
     * @param rs the result
     * @param commit true to commit
     */
    public final void closeQuery(ResultSet rs, boolean commit) {
        try {
            Statement statement = rs.getStatement();
            rs.close();
            if (statement != null) {
                statement.close();
            }
            releaseConnection(connection, commit);
        } catch (SQLException e) {
            Message.printError("DatabaseConnection", e, "Error while closing a query on '" + name + "'");
        }
    }

    /**
     * Runs a statement.
     * @param sql the statement
     * @param commit true to commit
     * @throws Exception when the statement fails
     */
    public final void execute(String sql, boolean commit) throws Exception {
        Connection c = requestConnection();
        try {
            Statement statement = c.createStatement();
            try {
                statement.execute(sql);
            } finally {
                statement.close();
            }
            releaseConnection(c, commit);
        } catch (SQLException e) {
            rollback(c, commit);
            throw e;
        }
    }

    /**
     * Runs a DELETE statement.
     * @param sql the statement
     * @param commit true to commit
     * @throws Exception when the statement fails
     */
    public final void executeDelete(String sql, boolean commit) throws Exception {
        execute(sql, commit);
    }

    /**
     * Runs an INSERT statement.
     * @param sql the statement
     * @param commit true to commit
     * @throws Exception when the statement fails
     */
    public final void executeInsert(String sql, boolean commit) throws Exception {
        execute(sql, commit);
    }

    /**
     * Inserts a row, passing the values as parameters.
     * @param table the table
     * @param columns the columns
     * @param values one value per column
     * @param generatedKeyColumns columns whose generated values are returned, or null
     * @param commit true to commit
     * @return the generated values, or null when none were asked
     * @throws Exception when the insert fails
     */
    public final Object[] executeInsert(String table, ArrayList<Column> columns, ArrayList<Object> values, String[] generatedKeyColumns, boolean commit) throws Exception {
        PreparedStatement statement = openPreparedInsert(table, columns, generatedKeyColumns);
        try {
            return executePreparedInsert(statement, table, columns, values, generatedKeyColumns, commit);
        } finally {
            statement.close();
        }
    }

    /**
     * Prepares an INSERT of the given columns.
     * @param table the table
     * @param columns the columns, as {@link Column} objects
     * @param generatedKeyColumns columns whose generated values are returned, or null
     * @return the statement
     * @throws Exception when the statement cannot be prepared
     */
    public final PreparedStatement openPreparedInsert(String table, ArrayList<?> columns, String[] generatedKeyColumns) throws Exception {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? "," : "").append(((Column) columns.get(i)).getName());
            marks.append(i > 0 ? "," : "").append('?');
        }
        sql.append(") VALUES (").append(marks).append(')');
        Connection c = requestConnection();
        if (generatedKeyColumns != null && generatedKeyColumns.length > 0) {
            /* The driver quotes these names: give them in the case the database stores unquoted names. */
            java.sql.DatabaseMetaData metaData = c.getMetaData();
            String[] keys = new String[generatedKeyColumns.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = metaData.storesLowerCaseIdentifiers() ? generatedKeyColumns[i].toLowerCase()
                        : (metaData.storesUpperCaseIdentifiers() ? generatedKeyColumns[i].toUpperCase() : generatedKeyColumns[i]);
            }
            return c.prepareStatement(sql.toString(), keys);
        }
        return c.prepareStatement(sql.toString());
    }

    /**
     * Inserts a row through a prepared INSERT.
     * @param statement the statement from openPreparedInsert
     * @param table the table, for messages
     * @param columns the columns the statement was prepared for
     * @param values one value per column
     * @param generatedKeyColumns the columns whose generated values are returned, or null
     * @param commit true to commit
     * @return the generated values, or null when none were asked
     * @throws Exception when the insert fails
     */
    public final Object[] executePreparedInsert(PreparedStatement statement, String table, ArrayList<?> columns, ArrayList<Object> values, String[] generatedKeyColumns, boolean commit) throws Exception {
        if (values.size() != columns.size()) {
            throw new IllegalArgumentException("DatabaseConnection : " + values.size() + " values for " + columns.size() + " columns of '" + table + "'");
        }
        Connection c = statement.getConnection();
        try {
            for (int i = 0; i < columns.size(); i++) {
                setParameter(statement, i + 1, values.get(i), ((Column) columns.get(i)).getSQLType());
            }
            statement.executeUpdate();
            Object[] keys = null;
            if (generatedKeyColumns != null && generatedKeyColumns.length > 0) {
                keys = new Object[generatedKeyColumns.length];
                ResultSet rs = statement.getGeneratedKeys();
                try {
                    if (rs.next()) {
                        int n = Math.min(keys.length, rs.getMetaData().getColumnCount());
                        for (int i = 0; i < n; i++) {
                            keys[i] = rs.getObject(i + 1);
                        }
                    }
                } finally {
                    rs.close();
                }
            }
            releaseConnection(c, commit);
            return keys;
        } catch (SQLException e) {
            rollback(c, commit);
            throw e;
        }
    }

    /**
     * Ends a prepared INSERT.
     * @param statement the statement
     * @param commit true to commit
     * @throws Exception when the commit fails
     */
    public final void closePreparedInsert(PreparedStatement statement, boolean commit) throws Exception {
        Connection c = statement.getConnection();
        statement.close();
        releaseConnection(c, commit);
    }

    /**
     * Updates rows, passing the values as parameters.
     * @param table the table
     * @param columns the columns to set
     * @param values one value per column
     * @param whereClause condition without "WHERE", or null for all rows
     * @param commit true to commit
     * @throws Exception when the update fails
     */
    public final void executeUpdate(String table, ArrayList<Column> columns, ArrayList<Object> values, String whereClause, boolean commit) throws Exception {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? "," : "").append(columns.get(i).getName()).append("=?");
        }
        if (whereClause != null && whereClause.length() > 0) {
            sql.append(" WHERE ").append(whereClause);
        }
        Connection c = requestConnection();
        try {
            PreparedStatement statement = c.prepareStatement(sql.toString());
            try {
                for (int i = 0; i < columns.size(); i++) {
                    setParameter(statement, i + 1, values.get(i), columns.get(i).getSQLType());
                }
                statement.executeUpdate();
            } finally {
                statement.close();
            }
            releaseConnection(c, commit);
        } catch (SQLException e) {
            rollback(c, commit);
            throw e;
        }
    }

    /**
     * Reads a column as text, also from CLOB and binary columns.
     * @param rs the result
     * @param column the 1-based column
     * @return the text, or null for SQL NULL
     * @throws Exception when the column cannot be read
     */
    public final String getString(ResultSet rs, int column) throws Exception {
        Object value = rs.getObject(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Clob) {
            StringBuilder sb = new StringBuilder();
            Reader reader = ((Clob) value).getCharacterStream();
            try {
                char[] buffer = new char[8192];
                int n;
                while ((n = reader.read(buffer)) > 0) {
                    sb.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            return sb.toString();
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return rs.getString(column);
    }

    /**
     * Returns the name of the database product.
     * @return the name
     * @throws Exception when the metadata cannot be read
     */
    public final String getDatabaseProductName() throws Exception {
        return requestConnection().getMetaData().getDatabaseProductName();
    }

    /**
     * Returns the column metadata (DatabaseMetaData.getColumns); close the result when done.
     * @param catalog catalog, or null
     * @param schemaPattern schema pattern, or null
     * @param table table name pattern
     * @param columnPattern column name pattern, or null for all
     * @return the metadata rows
     * @throws Exception when the metadata cannot be read
     */
    public final ResultSet getRawColumns(String catalog, String schemaPattern, String table, String columnPattern) throws Exception {
        return requestConnection().getMetaData().getColumns(catalog, schemaPattern, table, columnPattern);
    }

    /**
     * Returns the columns of a table in their order.
     * @param catalog catalog, or null
     * @param schemaPattern schema pattern, or null
     * @param table table name pattern
     * @param columnPattern column name pattern, or null for all
     * @return the columns
     * @throws Exception when the metadata cannot be read
     */
    public final Column[] getColumns(String catalog, String schemaPattern, String table, String columnPattern) throws Exception {
        ArrayList<Column> columns = new ArrayList<Column>();
        ResultSet rs = getRawColumns(catalog, schemaPattern, table, columnPattern);
        try {
            boolean hasAutoIncrement = hasColumn(rs, "IS_AUTOINCREMENT");
            while (rs.next()) {
                boolean auto = hasAutoIncrement && "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
                columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), auto));
            }
        } finally {
            rs.close();
        }
        return columns.toArray(new Column[columns.size()]);
    }

    /**
     * Returns the database's type name for a JDBC type, with the length when the type takes one.
     * @param sqlType a {@link java.sql.Types} value
     * @param length the length, or 0 for none
     * @return the type name for CREATE and ALTER statements
     * @throws Exception when the metadata cannot be read
     */
    public final String getColumnTypeName(int sqlType, int length) throws Exception {
        HashMap<Integer, String[]> types = getTypeNames();
        String[] type = types.get(sqlType);
        // A database without large object types stores them in its long (or unbounded) text or binary type.
        if (type == null && sqlType == Types.CLOB) type = types.containsKey(Types.LONGVARCHAR) ? types.get(Types.LONGVARCHAR) : types.get(Types.VARCHAR);
        if (type == null && sqlType == Types.BLOB) type = types.containsKey(Types.LONGVARBINARY) ? types.get(Types.LONGVARBINARY) : types.get(Types.BINARY);
        boolean textType = sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.NCHAR || sqlType == Types.NVARCHAR;
        String typeName;
        boolean takesLength;
        if (type != null) {
            typeName = type[0];
            takesLength = type[1] != null || (textType && isStandardTypeName(sqlType, typeName));
        } else {
            typeName = standardTypeName(sqlType);
            takesLength = textType;
        }
        return (takesLength && length > 0) ? typeName + "(" + length + ")" : typeName;
    }

    /**
     * Returns a CREATE TABLE statement.
     * @param table the table
     * @param columnNames the column names
     * @param columnTypes the column type names, see {@link #getColumnTypeName(int, int)}
     * @param primaryKeyColumn the primary key column, or null
     * @param primaryKeyName the name of the primary key constraint, or null
     * @return the statement
     */
    public final String getCreateTable(String table, List<String> columnNames, List<String> columnTypes, String primaryKeyColumn, String primaryKeyName) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        for (int i = 0; i < columnNames.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(columnNames.get(i)).append(' ').append(columnTypes.get(i));
        }
        if (primaryKeyColumn != null) {
            sql.append(", ");
            if (primaryKeyName != null) {
                sql.append("CONSTRAINT ").append(primaryKeyName).append(' ');
            }
            sql.append("PRIMARY KEY (").append(primaryKeyColumn).append(')');
        }
        return sql.append(')').toString();
    }

    /**
     * Returns a DROP TABLE statement.
     * @param table the table
     * @return the statement
     */
    public final String getDropTable(String table) {
        return "DROP TABLE " + table;
    }

    /**
     * Returns a statement that drops a column.
     * @param table the table
     * @param column the column
     * @return the statement
     */
    public final String getDropColumnTable(String table, String column) {
        return "ALTER TABLE " + table + " DROP COLUMN " + column;
    }

    /**
     * Returns a statement that adds columns, in the syntax of the database product.
     * @param table the table
     * @param columnNames the column names
     * @param columnTypes the column type names
     * @return the statement
     * @throws Exception when the metadata cannot be read
     */
    public final String getAddColumnsTable(String table, List<String> columnNames, List<String> columnTypes) throws Exception {
        String product = getDatabaseProductName().toLowerCase();
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(table).append(" ADD ");
        boolean oracle = product.contains("oracle");
        boolean sqlServer = product.contains("microsoft") || product.contains("sql server");
        if (oracle) {
            sql.append('(');
        }
        for (int i = 0; i < columnNames.size(); i++) {
            if (i > 0) {
                sql.append((oracle || sqlServer) ? ", " : ", ADD ");
            }
            sql.append(columnNames.get(i)).append(' ').append(columnTypes.get(i));
        }
        if (oracle) {
            sql.append(')');
        }
        return sql.toString();
    }

    /**
     * Prints the state of a connection.
     * @param connection the connection
     * @param metaData true to print the database, driver, URL and user
     * @param tables true to print the tables
     */
    public static void printDebugInfo(DatabaseConnection connection, boolean metaData, boolean tables) {
        Message.print("DatabaseConnection", "Connection '" + connection.name + "', " + (connection.connection == null ? "not connected" : "connected"));
        try {
            if (!metaData && !tables) {
                return;
            }
            DatabaseMetaData meta = connection.requestConnection().getMetaData();
            if (metaData) {
                Message.print("DatabaseConnection", "  Database " + meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion());
                Message.print("DatabaseConnection", "  Driver " + meta.getDriverName() + " " + meta.getDriverVersion());
                Message.print("DatabaseConnection", "  URL " + meta.getURL() + ", user " + meta.getUserName());
            }
            if (tables) {
                ResultSet rs = meta.getTables(null, null, "%", new String[] { "TABLE", "VIEW" });
                try {
                    while (rs.next()) {
                        Message.print("DatabaseConnection", "  Table " + rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
                    }
                } finally {
                    rs.close();
                }
            }
        } catch (Exception e) {
            Message.printError("DatabaseConnection", e, "Error while reading the metadata of '" + connection.name + "'");
        }
    }

    @Override
    public String toString() {
        return "[DatabaseConnection:'" + name + "']";
    }

    /* Binds a value, letting the driver convert it to the column type. */
    private static void setParameter(PreparedStatement statement, int index, Object value, int sqlType) throws SQLException {
        if (value == null) {
            statement.setNull(index, sqlType);
        } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof Timestamp || value instanceof java.sql.Time)) {
            Timestamp t = new Timestamp(((java.util.Date) value).getTime());
            if (sqlType == Types.DATE) {
                statement.setDate(index, new java.sql.Date(t.getTime()));
            } else {
                statement.setTimestamp(index, t);
            }
        } else {
            statement.setObject(index, value, sqlType);
        }
    }

    private static void rollback(Connection c, boolean commit) {
        try {
            if (commit && !c.getAutoCommit()) {
                c.rollback();
            }
        } catch (SQLException e) {
            Message.printError("DatabaseConnection", e, "Error while rolling back");
        }
    }

    private static boolean hasColumn(ResultSet rs, String column) throws SQLException {
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            if (rs.getMetaData().getColumnName(i).equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /*
     * The type name of each JDBC type, and its CREATE_PARAMS: a type that is not auto-increment
     * before one that is (some drivers flag every type), and of those the standard name when the
     * database has it, else the first type.
     */
    private synchronized HashMap<Integer, String[]> getTypeNames() throws Exception {
        if (typeNames == null) {
            HashMap<Integer, String[]> map = new HashMap<Integer, String[]>();
            HashMap<Integer, Integer> ranks = new HashMap<Integer, Integer>();
            ResultSet rs = requestConnection().getMetaData().getTypeInfo();
            try {
                while (rs.next()) {
                    int type = rs.getInt("DATA_TYPE");
                    String name = rs.getString("TYPE_NAME");
                    int rank = (rs.getBoolean("AUTO_INCREMENT") ? 0 : 2) + (isStandardTypeName(type, name) ? 1 : 0);
                    if (!ranks.containsKey(type) || rank > ranks.get(type)) {
                        ranks.put(type, rank);
                        String params = rs.getString("CREATE_PARAMS");
                        boolean length = params != null && params.toLowerCase().contains("length");
                        map.put(type, new String[] { name, length ? params : null });
                    }
                }
            } finally {
                rs.close();
            }
            typeNames = map;
        }
        return typeNames;
    }

    private static boolean isStandardTypeName(int sqlType, String name) {
        try {
            return name != null && name.equalsIgnoreCase(standardTypeName(sqlType));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String standardTypeName(int sqlType) {
        switch (sqlType) {
            case Types.BIT: return "BIT";
            case Types.BOOLEAN: return "BOOLEAN";
            case Types.TINYINT: return "SMALLINT";
            case Types.SMALLINT: return "SMALLINT";
            case Types.INTEGER: return "INTEGER";
            case Types.BIGINT: return "BIGINT";
            case Types.REAL: return "REAL";
            case Types.FLOAT:
            case Types.DOUBLE: return "DOUBLE PRECISION";
            case Types.NUMERIC: return "NUMERIC";
            case Types.DECIMAL: return "DECIMAL";
            case Types.CHAR: return "CHAR";
            case Types.VARCHAR: return "VARCHAR";
            case Types.NCHAR: return "NCHAR";
            case Types.NVARCHAR: return "NVARCHAR";
            case Types.LONGVARCHAR:
            case Types.CLOB: return "CLOB";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB: return "BLOB";
            case Types.DATE: return "DATE";
            case Types.TIME: return "TIME";
            case Types.TIMESTAMP: return "TIMESTAMP";
            default:
                throw new IllegalArgumentException("DatabaseConnection : No type name for JDBC type " + sqlType);
        }
    }
}
