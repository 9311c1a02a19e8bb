package com.torvibex.orbit.system.dataset.descriptor.join;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnValue;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions between table columns and dataset attributes. Column types 1 to 8 (boolean,
 * integers, floating point numbers, text) are attribute types of the same code; date columns
 * (types 9 and 10) become text attributes.
 */
public final class TableUtil {

    /** Attribute type of text values. */
    private static final int TEXT = 8;

    /**
     * Gets the attribute type holding the values of a column.
     * @param column Column definition
     * @return Attribute type code, 1 to 8
     */
    public static int toOrbitAttributeType(ColumnDefinition column) {
        int type = column.getType();
        return ((type >= 1) && (type <= 8)) ? type : TEXT;
    }

    /**
     * Converts a table row into attribute values of the types given by
     * {@link #toOrbitAttributeType(ColumnDefinition)}. Dates are written with the column format,
     * or as "yyyy-MM-dd" (type 9) and "yyyy-MM-dd HH:mm:ss" (type 10) without one.
     * @param values Row values, one for each column
     * @param columns Column definitions
     * @return Attribute values
     * @throws NumberFormatException If a value does not parse as the number its column holds
     */
    public static Object[] toOrbitRecord(Object[] values, ColumnDefinition[] columns) {
        Object[] record = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object value = (i < values.length) ? values[i] : null;
            if (value == null) continue;
            ColumnDefinition column = columns[i];
            int type = toOrbitAttributeType(column);
            if (value instanceof Date) {
                String format = column.getFormat();
                if (format == null) format = (column.getType() == 10) ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
                value = new SimpleDateFormat(format).format((Date) value);
            }
            if (type == TEXT) {
                record[i] = value.toString();
                continue;
            }
            String text = value.toString().trim();
            if (text.length() == 0) continue;
            Object converted = ColumnValue.getValue(text, type);
            if (converted == null) {
                throw new NumberFormatException("TableUtil : Value '" + text + "' of column '" + column.getName()
                        + "' is not a " + column.getTypeDescription());
            }
            record[i] = converted;
        }
        return record;
    }

    private TableUtil() {
    }
}
