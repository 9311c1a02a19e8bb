package com.torvibex.tool.table;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Definition of a table column: name, type code, length and an optional format.
 * Type codes: 2 byte, 3 short, 4 int, 5 long, 6 float, 7 double, 8 text, 9 date, 10 date-time.
 */
public final class ColumnDefinition {
    private final String name;
    private final int type;
    private final int length;
    private final String format;

    /**
     * Creates a column without length or format.
     * @param name column name
     * @param type type code
     */
    public ColumnDefinition(String name, int type) {
        this(name, type, 0, null);
    }

    /**
     * Creates a column without format.
     * @param name column name
     * @param type type code
     * @param length field length, for instance the maximum text length
     */
    public ColumnDefinition(String name, int type, int length) {
        this(name, type, length, null);
    }

    /**
     * Creates a column.
     * @param name column name
     * @param type type code
     * @param length field length
     * @param format format hint for the table type, or null
     */
    public ColumnDefinition(String name, int type, int length, String format) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.format = format;
    }

    /**
     * Returns the column name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the type code.
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the field length.
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns the format hint.
     * @return the format, or null
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns a readable name of the type.
     * @return the type name
     */
    public String getTypeDescription() {
        switch (type) {
            case 2: return "byte";
            case 3: return "short";
            case 4: return "int";
            case 5: return "long";
            case 6: return "float";
            case 7: return "double";
            case 8: return "text(" + length + ")";
            case 9: return "date";
            case 10: return "datetime";
            default: return "unknown(" + type + ")";
        }
    }

    /**
     * Returns the value stored for an empty field: zero of the type, an empty text, or null for
     * dates.
     * @return the empty value
     */
    public Object getEmptyValue() {
        switch (type) {
            case 2: return Byte.valueOf((byte) 0);
            case 3: return Short.valueOf((short) 0);
            case 4: return Integer.valueOf(0);
            case 5: return Long.valueOf(0L);
            case 6: return Float.valueOf(0f);
            case 7: return Double.valueOf(0d);
            case 8: return "";
            default: return null;
        }
    }

    /**
     * Checks whether a value can be stored in this column unchanged.
     * @param value the value
     * @return true when the value has the column's Java type
     */
    public boolean isTypeCompatible(Object value) {
        return ColumnValue.isTypeCompatible(type, value);
    }

    /**
     * Parses text to a value of this column's type.
     * @param text the text
     * @param dateFormat format of date and date-time text
     * @return the value, or null for empty text
     * @throws ParseException when a date does not match the format
     */
    public Object fromString(String text, SimpleDateFormat dateFormat) throws ParseException {
        if (text == null || text.length() == 0) {
            return null;
        }
        if (type == 9 || type == 10) {
            return dateFormat.parse(text.trim());
        }
        return ColumnValue.getValue(text, type);
    }

    /**
     * Finds a column by name, ignoring case.
     * @param columns the columns
     * @param name the name
     * @return the index, or -1 when not found
     */
    public static int indexOf(ColumnDefinition[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "[ColumnDefinition:name='" + name + "',type=" + getTypeDescription() + ",length=" + length + ",format=" + format + "]";
    }
}
