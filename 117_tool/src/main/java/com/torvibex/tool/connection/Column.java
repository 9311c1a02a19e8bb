package com.torvibex.tool.connection;

import java.sql.Types;
import java.util.Locale;

/**
 * A database column: name, JDBC type ({@link java.sql.Types}) and database type name.
 */
public final class Column {
    private final String name;
    private final int sqlType;
    private final String typeName;
    private final boolean autoIncrement;

    /**
     * Creates a column.
     * @param name the column name
     * @param sqlType the JDBC type
     * @param typeName the database type name, or ""
     */
    public Column(String name, int sqlType, String typeName) {
        this(name, sqlType, typeName, false);
    }

    /**
     * Creates a column read from database metadata.
     * @param name the column name
     * @param sqlType the JDBC type
     * @param typeName the database type name
     * @param autoIncrement true when the database generates the values
     */
    Column(String name, int sqlType, String typeName, boolean autoIncrement) {
        this.name = name;
        this.sqlType = sqlType;
        this.typeName = (typeName == null) ? "" : typeName;
        this.autoIncrement = autoIncrement;
    }

    /**
     * Returns the column name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the JDBC type.
     * @return a {@link java.sql.Types} value
     */
    public int getSQLType() {
        return sqlType;
    }

    /**
     * Checks whether the database generates the values, from the metadata or from a type name
     * such as "serial", "identity", "autoincrement" or "counter".
     * @return true for a generated column
     */
    public boolean isAutoIncrement() {
        if (autoIncrement) {
            return true;
        }
        String t = typeName.toLowerCase(Locale.ROOT);
        return t.contains("identity") || t.contains("serial") || t.contains("autoincrement")
            || t.contains("auto_increment") || t.equals("counter");
    }

    /**
     * Checks whether the column holds text.
     * @return true for character types
     */
    public boolean isCharacter() {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether the column holds whole numbers.
     * @return true for integer types
     */
    public boolean isNumericInteger() {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "'" + name + "' (" + typeName + "," + sqlType + ")";
    }
}
