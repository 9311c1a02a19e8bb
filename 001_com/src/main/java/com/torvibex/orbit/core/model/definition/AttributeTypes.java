package com.torvibex.orbit.core.model.definition;

import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.Strings;

/**
 * The attribute value types: 1 boolean, 2 one-byte, 3 two-byte, 4 four-byte and 5 eight-byte
 * integers, 6 four-byte and 7 eight-byte floating point numbers, 8 text.
 */
public final class AttributeTypes {
    /** Type descriptions, indexed by type code. */
    private static final String[] DESCRIPTIONS = {null, "Boolean", "Int1", "Int2", "Int4", "Int8", "Float4", "Float8", "String"};

    private AttributeTypes() {
    }

    /**
     * Tests if a code is one of the attribute types.
     * @param type the type code
     * @return true for the codes 1 to 8
     */
    public static boolean isValidType(int type) {
        return type >= 1 && type <= 8;
    }

    /**
     * Describes a type.
     * @param type the type code
     * @return the description, "Unknown:code" for an invalid code
     */
    public static String getTypeDescription(int type) {
        if (!isValidType(type))
            return "Unknown:" + type;
        return DESCRIPTIONS[type];
    }

    /**
     * Parses a type description made by {@link #getTypeDescription(int)}, ignoring case.
     * @param description the description
     * @return the type code
     */
    public static int parseTypeDescription(String description) {
        for (int i = 1; i < DESCRIPTIONS.length; i++)
            if (Strings.equalsIgnoreCase(DESCRIPTIONS[i], Strings.trim(description)))
                return i;
        throw new IllegalArgumentException("AttributeTypes : Unknown attribute type '" + description + "'");
    }

    /**
     * Gives the default value of a type: false, zero or the empty text.
     * @param type the type code
     * @return the default value
     */
    public static Object getDefaultValue(int type) {
        switch (type) {
            case 1: return Boolean.FALSE;
            case 2: return Byte.valueOf((byte)0);
            case 3: return Short.valueOf((short)0);
            case 4: return Integer.valueOf(0);
            case 5: return Long.valueOf(0L);
            case 6: return Float.valueOf(0f);
            case 7: return Double.valueOf(0d);
            case 8: return "";
            default: throw new IllegalArgumentException("AttributeTypes : Invalid attribute type " + type);
        }
    }

    /**
     * Parses a value of a type from text; null or blank text gives null for non-text types.
     * @param type the type code
     * @param text the text
     * @return the value
     */
    public static Object valueFromString(int type, String text) {
        if (text == null)
            return null;
        if (type == 8)
            return text;
        String s = text.trim();
        if (s.length() == 0)
            return null;
        switch (type) {
            case 1: return Boolean.valueOf(s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes"));
            case 2: return Byte.valueOf(s);
            case 3: return Short.valueOf(s);
            case 4: return Integer.valueOf(s);
            case 5: return Long.valueOf(s);
            case 6: return Float.valueOf(s);
            case 7: return Double.valueOf(s);
            default: throw new IllegalArgumentException("AttributeTypes : Invalid attribute type " + type);
        }
    }

    /**
     * Gives a value as the type of a definition, converting text and numbers.
     * @param definition the attribute definition
     * @param value the value
     * @return the converted value, or null when it cannot be converted
     */
    public static Object getValue(AttributeDefinition definition, Object value) {
        if (value == null)
            return null;
        if (value instanceof String && definition.getType() != 8) {
            try {
                return valueFromString(definition.getType(), (String)value);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return AttributeValue.convert(value, definition.getType(), null);
    }

    /**
     * Checks that a value can be stored in an attribute, as its own type or converted, and within
     * the allowed values when the definition has them.
     * @param definition the attribute definition
     * @param value the value
     * @return the value to store, or null when it does not fit
     */
    public static Object checkValue(AttributeDefinition definition, Object value) {
        Object result = getValue(definition, value);
        if (result == null)
            return null;
        AttributeValueList allowed = definition.getAllowedValues();
        if (allowed != null && allowed.size() > 0 && !allowed.contains(result))
            return null;
        return result;
    }
}
