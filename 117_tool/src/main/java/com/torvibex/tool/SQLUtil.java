package com.torvibex.tool;

import com.torvibex.tool.connection.Column;
import com.torvibex.tool.connection.DatabaseConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Database metadata utilities on top of a database connection.
 */
public final class SQLUtil {

    /**
     * Constructor.
     */
    private SQLUtil() {
    }

    /**
     * Lists the tables of a database.
     * @param connection The database connection.
     * @param namePattern Table name pattern in SQL LIKE syntax, "%" for all tables.
     * @param types Table types, for example "TABLE" and "VIEW"; null for all types.
     * @return The table names.
     * @throws Exception When the metadata cannot be read.
     */
    public static String[] listTables(DatabaseConnection connection, String namePattern, String[] types) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        Connection conn = connection.requestConnection();
        try {
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getTables(null, null, namePattern, types)) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
        } finally {
            connection.releaseConnection(conn, false);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Returns the columns of a table, in table order.
     * @param connection The database connection.
     * @param table Table name, optionally prefixed with a schema name ("schema.table").
     * @return The columns.
     * @throws Exception When the metadata cannot be read.
     */
    public static Column[] getColumns(DatabaseConnection connection, String table) throws Exception {
        String schema = null;
        String tableName = table;
        int dot = table.indexOf('.');
        if (dot > 0) {
            schema = table.substring(0, dot);
            tableName = table.substring(dot + 1);
        }
        ArrayList<Column> columns = new ArrayList<Column>();
        Connection conn = connection.requestConnection();
        try {
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getColumns(null, schema, tableName, null)) {
                while (rs.next()) {
                    columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME")));
                }
            }
        } finally {
            connection.releaseConnection(conn, false);
        }
        return columns.toArray(new Column[0]);
    }

    /**
     * Checks whether a table exists.
     * @param connection The database connection.
     * @param table Table name.
     * @return True when the table exists.
     * @throws Exception When the metadata cannot be read.
     */
    public static boolean tableExists(DatabaseConnection connection, String table) throws Exception {
        String schema = null;
        String tableName = table;
        int dot = table.indexOf('.');
        if (dot > 0) {
            schema = table.substring(0, dot);
            tableName = table.substring(dot + 1);
        }
        Connection conn = connection.requestConnection();
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // Databases store unquoted names in upper or lower case, so all three forms are tried.
            String[] candidates = { tableName, tableName.toUpperCase(), tableName.toLowerCase() };
            for (String candidate : candidates) {
                try (ResultSet rs = meta.getTables(null, schema, candidate, null)) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            connection.releaseConnection(conn, false);
        }
    }
}
