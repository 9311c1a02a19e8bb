package com.torvibex.orbit.core.object.attribute;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Static functions on attribute values: boxed primitives (Boolean, Byte, Short, Integer, Long,
 * Float, Double) and text, with the attribute type codes 1 to 8.
 */
public final class AttributeValue {

    private AttributeValue() {
    }

    /**
     * Converts a value to an attribute type.
     * @param value the value, may be null
     * @param type the type code (1 to 8)
     * @param defaultValue returned when the value is null or cannot be converted
     * @return the converted value
     */
    public static Object convert(Object value, int type, Object defaultValue) {
        if (value == null)
            return defaultValue;
        value = getPrimitive(value);
        try {
            switch (type) {
                case 1:
                    if (value instanceof Boolean) return value;
                    if (value instanceof Number) return Boolean.valueOf(((Number)value).doubleValue() != 0);
                    String b = value.toString().trim();
                    if (b.equalsIgnoreCase("true") || b.equals("1")) return Boolean.TRUE;
                    if (b.equalsIgnoreCase("false") || b.equals("0")) return Boolean.FALSE;
                    return defaultValue;
                case 2:
                    if (value instanceof Byte) return value;
                    return Byte.valueOf((byte)toLong(value));
                case 3:
                    if (value instanceof Short) return value;
                    return Short.valueOf((short)toLong(value));
                case 4:
                    if (value instanceof Integer) return value;
                    return Integer.valueOf((int)toLong(value));
                case 5:
                    if (value instanceof Long) return value;
                    return Long.valueOf(toLong(value));
                case 6:
                    if (value instanceof Float) return value;
                    return Float.valueOf((float)toDouble(value));
                case 7:
                    if (value instanceof Double) return value;
                    return Double.valueOf(toDouble(value));
                case 8:
                    return value.toString();
                default:
                    return defaultValue;
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /* Integer value of a boolean, number or text; text with decimals is rounded. */
    private static long toLong(Object value) {
        if (value instanceof Boolean) return ((Boolean)value).booleanValue() ? 1 : 0;
        if (value instanceof Float || value instanceof Double) return Math.round(((Number)value).doubleValue());
        if (value instanceof Number) return ((Number)value).longValue();
        String s = value.toString().trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return Math.round(Double.parseDouble(s));
        }
    }

    /* Floating point value of a boolean, number or text. */
    private static double toDouble(Object value) {
        if (value instanceof Boolean) return ((Boolean)value).booleanValue() ? 1 : 0;
        if (value instanceof Number) return ((Number)value).doubleValue();
        return Double.parseDouble(value.toString().trim());
    }

    /**
     * Gives the stored form of a value: a Character becomes text and big or atomic numbers become
     * Long or Double; other values are returned as they are.
     * @param value the value
     * @return the stored form
     */
    public static Object getPrimitive(Object value) {
        if (value == null)
            return null;
        if (value instanceof Character)
            return value.toString();
        if (value instanceof BigDecimal)
            return Double.valueOf(((BigDecimal)value).doubleValue());
        if (value instanceof BigInteger)
            return Long.valueOf(((BigInteger)value).longValue());
        if (value instanceof Number && !(value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long || value instanceof Float || value instanceof Double)) {
            Number n = (Number)value;
            if (n.doubleValue() == n.longValue())
                return Long.valueOf(n.longValue());
            return Double.valueOf(n.doubleValue());
        }
        return value;
    }

    /**
     * Compares two values: null first, numbers by value, booleans false first, text by character
     * order; values of different kinds are compared as text.
     * @return negative, zero or positive
     */
    public static int compare(Object value1, Object value2) {
        if (value1 == null)
            return value2 == null ? 0 : -1;
        if (value2 == null)
            return 1;
        if (value1 instanceof Number && value2 instanceof Number) {
            Number n1 = (Number)value1;
            Number n2 = (Number)value2;
            if (isIntegral(n1) && isIntegral(n2))
                return Long.compare(n1.longValue(), n2.longValue());
            return Double.compare(n1.doubleValue(), n2.doubleValue());
        }
        if (value1 instanceof Boolean && value2 instanceof Boolean)
            return ((Boolean)value1).compareTo((Boolean)value2);
        return value1.toString().compareTo(value2.toString());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Byte || n instanceof Short || n instanceof Integer || n instanceof Long;
    }

    /**
     * Tests if two values are the same: both null, or equal by {@link #compare(Object, Object)}
     * and of the same kind (number, boolean or text).
     */
    public static boolean sameValue(Object value1, Object value2) {
        if (value1 == null || value2 == null)
            return value1 == value2;
        boolean number1 = value1 instanceof Number;
        boolean number2 = value2 instanceof Number;
        if (number1 != number2)
            return false;
        if ((value1 instanceof Boolean) != (value2 instanceof Boolean))
            return false;
        return compare(value1, value2) == 0;
    }

    /**
     * Copies a value array; the values themselves are immutable and shared.
     * @param values the values, may be null
     * @return the copy, or null
     */
    public static Object[] copyValues(Object[] values) {
        if (values == null)
            return null;
        return values.clone();
    }

    /**
     * Removes the variant type prefix ("code:") from a stored value text.
     * @param text the stored text, may be null
     * @return the value text
     */
    public static String stripType(String text) {
        if (text == null)
            return null;
        int colon = text.indexOf(':');
        if (colon <= 0)
            return text;
        for (int i = 0; i < colon; i++)
            if (!Character.isDigit(text.charAt(i)))
                return text;
        return text.substring(colon + 1);
    }
}
