package com.torvibex.orbit.tool.sql;

import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.tool.connection.Column;

import java.sql.Types;

/**
 * Mapping between database tables and dataset models: the spatial columns of the tables that hold
 * points ("OG_X", "OG_Y", "OG_Z"), lines ("OG_LINE") and areas ("OG_AREA"), and the conversion of
 * column types to attribute types. A line or area column is stored as text with four companion
 * columns holding its bounds: "OG_LINEMinX", "OG_LINEMaxX", "OG_LINEMinY", "OG_LINEMaxY".
 */
public final class OrbitSQL {

    private static final String[] POINT_ATTRIBUTES = {"OG_X", "OG_Y", "OG_Z"};
    private static final String[] LINE_ATTRIBUTES = {"OG_LINE"};
    private static final String[] AREA_ATTRIBUTES = {"OG_AREA"};
    /** Suffixes of the bound columns of a line or area column. */
    private static final String[] BOUND_SUFFIXES = {"MinX", "MaxX", "MinY", "MaxY"};

    /** Content type of attributes holding dates. */
    private static final String DATE = "date";
    /** Content type of attributes holding dates with a time. */
    private static final String DATETIME = "datetime";

    /**
     * @return Spatial columns of a point table: X, Y and Z
     */
    public static String[] getPointAttributes() {
        return POINT_ATTRIBUTES.clone();
    }

    /**
     * @return Spatial column of a line table
     */
    public static String[] getLineAttributes() {
        return LINE_ATTRIBUTES.clone();
    }

    /**
     * @return Spatial column of an area table
     */
    public static String[] getAreaAttributes() {
        return AREA_ATTRIBUTES.clone();
    }

    /**
     * Tells if a column name is a spatial column, or a bound column of one; case is ignored.
     * @param name Column name
     * @return True for a spatial column
     */
    public static boolean isSpatialAttribute(String name) {
        for (String point : POINT_ATTRIBUTES) {
            if (point.equalsIgnoreCase(name)) return true;
        }
        for (String[] geometry : new String[][] {LINE_ATTRIBUTES, AREA_ATTRIBUTES}) {
            if (geometry[0].equalsIgnoreCase(name)) return true;
            for (String suffix : BOUND_SUFFIXES) {
                if ((geometry[0] + suffix).equalsIgnoreCase(name)) return true;
            }
        }
        return false;
    }

    /**
     * Tells if a table has every given column; case is ignored.
     * @param names Column names needed
     * @param columns Columns of the table
     * @return True if all are present
     */
    public static boolean hasRequiredAttributes(String[] names, Column[] columns) {
        for (String name : names) {
            boolean found = false;
            for (Column column : columns) {
                if (column.getName().equalsIgnoreCase(name)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /** Tells if a table has a line or area column with its bound columns. */
    private static boolean hasGeometryAttributes(String name, Column[] columns) {
        String[] names = new String[1 + BOUND_SUFFIXES.length];
        names[0] = name;
        for (int i = 0; i < BOUND_SUFFIXES.length; i++) names[i + 1] = name + BOUND_SUFFIXES[i];
        return hasRequiredAttributes(names, columns);
    }

    /**
     * @param columns Columns of a table
     * @return True if the table holds areas
     */
    public static boolean hasAllAreaAttributes(Column[] columns) {
        return hasGeometryAttributes(AREA_ATTRIBUTES[0], columns);
    }

    /**
     * @param columns Columns of a table
     * @return True if the table holds lines
     */
    public static boolean hasAllLineAttributes(Column[] columns) {
        return hasGeometryAttributes(LINE_ATTRIBUTES[0], columns);
    }

    /**
     * @param columns Columns of a table
     * @return True if the table holds 3D points
     */
    public static boolean hasAllPoint3DAttributes(Column[] columns) {
        return hasRequiredAttributes(POINT_ATTRIBUTES, columns);
    }

    /**
     * @param columns Columns of a table
     * @return True if the table holds 2D points
     */
    public static boolean hasAllPoint2DAttributes(Column[] columns) {
        return hasRequiredAttributes(new String[] {POINT_ATTRIBUTES[0], POINT_ATTRIBUTES[1]}, columns);
    }

    /**
     * Gets the attribute type holding the values of a column: 1 boolean, 2 to 5 integers of 1, 2,
     * 4 and 8 bytes, 6 and 7 floating point numbers of 4 and 8 bytes, 8 text (also for dates).
     * @param column Column
     * @return Attribute type
     * @throws RuntimeException If the column type has no attribute type
     */
    public static int getOrbitType(Column column) {
        switch (column.getSQLType()) {
            case Types.BOOLEAN:
            case Types.BIT:
                return 1;
            case Types.TINYINT:
                return 2;
            case Types.SMALLINT:
                return 3;
            case Types.INTEGER:
                return 4;
            case Types.BIGINT:
                return 5;
            case Types.REAL:
                return 6;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 7;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return 8;
            default:
                throw new RuntimeException("OrbitSQL : Column type " + column.getSQLType() + " of " + column + " has no attribute type");
        }
    }

    /**
     * Gets the content type of the attribute holding a column: "date" for dates, "datetime" for
     * times and timestamps.
     * @param column Column
     * @return Content type, or null
     */
    public static String getOrbitContentType(Column column) {
        switch (column.getSQLType()) {
            case Types.DATE:
                return DATE;
            case Types.TIME:
            case Types.TIMESTAMP:
                return DATETIME;
            default:
                return null;
        }
    }

    /**
     * Gets the column type storing an attribute, the reverse of {@link #getOrbitType(Column)}.
     * @param attribute Attribute definition
     * @return SQL type from java.sql.Types
     */
    public static int getSQLType(AttributeDefinition attribute) {
        switch (attribute.getType()) {
            case 1:
                return Types.BOOLEAN;
            case 2:
                return Types.TINYINT;
            case 3:
                return Types.SMALLINT;
            case 4:
                return Types.INTEGER;
            case 5:
                return Types.BIGINT;
            case 6:
                return Types.REAL;
            case 7:
                return Types.DOUBLE;
            default:
                if (AttributeContentTypes.hasProperty(attribute, DATETIME)) return Types.TIMESTAMP;
                if (AttributeContentTypes.hasProperty(attribute, DATE)) return Types.DATE;
                return Types.VARCHAR;
        }
    }

    private OrbitSQL() {
    }
}
