package com.torvibex.tool.table;

import java.util.Date;

/**
 * Conversions of column values by column type code (see {@link ColumnDefinition}); code 1 is a
 * boolean.
 */
public final class ColumnValue {
    private ColumnValue() {
    }

    /**
     * Parses text to a value of a column type.
     * @param text the text
     * @param type the type code
     * @return the value; null for empty text, text that does not parse, or a date type
     */
    public static Object getValue(String text, int type) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (type == 8) {
            return text;
        }
        if (t.length() == 0) {
            return null;
        }
        try {
            switch (type) {
                case 1:
                    if (t.equalsIgnoreCase("true") || t.equals("1")) {
                        return Boolean.TRUE;
                    }
                    if (t.equalsIgnoreCase("false") || t.equals("0")) {
                        return Boolean.FALSE;
                    }
                    return null;
                case 2: return Byte.valueOf(t);
                case 3: return Short.valueOf(t);
                case 4: return Integer.valueOf(t);
                case 5: return Long.valueOf(t);
                case 6: return Float.valueOf(t);
                case 7: return Double.valueOf(t);
                default: return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Checks whether a value has the Java type of a column type.
     * @param type the type code
     * @param value the value
     * @return true when the value can be stored unchanged; false for null
     */
    public static boolean isTypeCompatible(int type, Object value) {
        switch (type) {
            case 1: return value instanceof Boolean;
            case 2: return value instanceof Byte;
            case 3: return value instanceof Short;
            case 4: return value instanceof Integer;
            case 5: return value instanceof Long;
            case 6: return value instanceof Float;
            case 7: return value instanceof Double;
            case 8: return value instanceof String;
            case 9:
            case 10: return value instanceof Date;
            default: return false;
        }
    }
}
