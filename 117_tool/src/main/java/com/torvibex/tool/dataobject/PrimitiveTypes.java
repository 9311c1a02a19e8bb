package com.torvibex.tool.dataobject;

/**
 * Type codes of primitive data object properties, as given in the type of a
 * {@link DataPropertyDefinition}. Any other type is the class name of an {@link I_DataObject}.
 */
public final class PrimitiveTypes {
    /** boolean */
    public static final String BOOLEAN = "1";
    /** byte */
    public static final String BYTE = "2";
    /** short */
    public static final String SHORT = "3";
    /** int */
    public static final String INT = "4";
    /** long */
    public static final String LONG = "5";
    /** float */
    public static final String FLOAT = "6";
    /** double */
    public static final String DOUBLE = "7";
    /** char */
    public static final String CHAR = "8";
    /** String */
    public static final String STRING = "9";
    /** Variant: a boxed primitive, Character or String whose type travels with the value. */
    public static final String VARIANT = "10";

    private PrimitiveTypes() {
    }

    /**
     * Checks whether a property type is a primitive type code.
     * @param type the property type
     * @return true for the codes "1" to "10"
     */
    public static boolean isPrimitive(String type) {
        return codeOf(type) > 0;
    }

    /**
     * Converts a value to text for a type; {@link #fromString(String, String)} reads it back.
     * @param type the type code
     * @param value a Number, Boolean, Character or String; a variant may be any of these
     * @return the text, or null for a null value
     */
    public static String toString(String type, Object value) {
        if (value == null) {
            return null;
        }
        switch (codeOf(type)) {
            case 1:
                return String.valueOf(toBoolean(value));
            case 2:
            case 3:
            case 4:
            case 5:
                return String.valueOf(toNumber(value).longValue());
            case 6:
                return String.valueOf(toNumber(value).floatValue());
            case 7:
                return String.valueOf(toNumber(value).doubleValue());
            case 8:
            case 9:
                return value.toString();
            case 10:
                String code = variantType(value);
                return code + ":" + toString(code, value);
            default:
                throw new IllegalArgumentException("PrimitiveTypes : '" + type + "' is not a primitive type");
        }
    }

    /**
     * Parses text written by {@link #toString(String, Object)}.
     * @param type the type code
     * @param text the text
     * @return the boxed value, or null for null text
     */
    public static Object fromString(String type, String text) {
        if (text == null) {
            return null;
        }
        switch (codeOf(type)) {
            case 1:
                return Boolean.valueOf(text.trim().equalsIgnoreCase("true") || text.trim().equals("1"));
            case 2:
                return Byte.valueOf(text.trim());
            case 3:
                return Short.valueOf(text.trim());
            case 4:
                return Integer.valueOf(text.trim());
            case 5:
                return Long.valueOf(text.trim());
            case 6:
                return Float.valueOf(text.trim());
            case 7:
                return Double.valueOf(text.trim());
            case 8:
                if (text.length() != 1) {
                    throw new IllegalArgumentException("PrimitiveTypes : '" + text + "' is not a single character");
                }
                return Character.valueOf(text.charAt(0));
            case 9:
                return text;
            case 10:
                int colon = text.indexOf(':');
                if (colon < 0) {
                    throw new IllegalArgumentException("PrimitiveTypes : Variant '" + text + "' has no type");
                }
                return fromString(text.substring(0, colon), text.substring(colon + 1));
            default:
                throw new IllegalArgumentException("PrimitiveTypes : '" + type + "' is not a primitive type");
        }
    }

    /**
     * Returns the type code of a variant value.
     * @param value a Boolean, Byte, Short, Integer, Long, Float, Double, Character or String
     * @return the type code
     */
    public static String variantType(Object value) {
        if (value instanceof Boolean) return BOOLEAN;
        if (value instanceof Byte) return BYTE;
        if (value instanceof Short) return SHORT;
        if (value instanceof Integer) return INT;
        if (value instanceof Long) return LONG;
        if (value instanceof Float) return FLOAT;
        if (value instanceof Double) return DOUBLE;
        if (value instanceof Character) return CHAR;
        if (value instanceof String) return STRING;
        throw new IllegalArgumentException("PrimitiveTypes : Class '" + value.getClass().getName() + "' cannot be a variant");
    }

    /**
     * Returns the numeric code of a type.
     * @param type the type
     * @return 1 to 10, or 0 when the type is not a primitive type code
     */
    public static int codeOf(String type) {
        if (type == null || type.length() == 0 || type.length() > 2) {
            return 0;
        }
        for (int i = 0; i < type.length(); i++) {
            if (!Character.isDigit(type.charAt(i))) {
                return 0;
            }
        }
        int code = Integer.parseInt(type);
        return (code >= 1 && code <= 10) ? code : 0;
    }

    /* A number from a Number, Boolean (1/0), Character or numeric text. */
    static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Character) {
            return (int) ((Character) value).charValue();
        }
        String text = value.toString().trim();
        if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
            return Double.valueOf(text);
        }
        return Long.valueOf(text);
    }

    /* A boolean from a Boolean, a non-zero Number or the text "true" or "1". */
    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }
}
