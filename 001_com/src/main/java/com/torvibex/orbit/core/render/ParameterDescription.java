package com.torvibex.orbit.core.render;

import com.torvibex.tool.Colors;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Description of a render parameter: its name, value type (1 = integer, 2 = double, 3 = string,
 * 4 = color), content type, default value(s), value type and unit, and optional limits or list of
 * possible values. Values are kept as Integer, Double, String or Color objects.
 */
public final class ParameterDescription {

    /** Integer value of a true boolean parameter. */
    public static final Integer BOOLEAN_TRUE = Integer.valueOf(1);
    /** Integer value of a false boolean parameter. */
    public static final Integer BOOLEAN_FALSE = Integer.valueOf(0);

    /** Separator between the values of a multiple-value parameter in text form. */
    private static final String VALUE_SEPARATOR = ";";

    private final String name;
    private final String description;
    private final int type;
    private final ParameterContentType contentType;
    private final Object defaultValue;
    private final Object[] defaultValues;
    private final boolean multiple;
    private final boolean variableCount;
    private final String valueType;
    private final String valueUnit;
    private final Object minimumValue;
    private final Object maximumValue;
    private final Object[] possibleValues;

    private ParameterDescription(String name, String description, int type, ParameterContentType contentType,
        Object defaultValue, Object[] defaultValues, boolean multiple, boolean variableCount,
        String valueType, String valueUnit, Object minimumValue, Object maximumValue, Object[] possibleValues) {
        if (type < 1 || type > 4) {
            throw new IllegalArgumentException("ParameterDescription : Illegal type " + type + " for parameter " + name);
        }
        this.name = name;
        this.description = description;
        this.type = type;
        this.contentType = contentType;
        this.defaultValue = defaultValue;
        this.defaultValues = defaultValues;
        this.multiple = multiple;
        this.variableCount = variableCount;
        this.valueType = valueType;
        this.valueUnit = valueUnit;
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
        this.possibleValues = possibleValues;
    }

    // ***************************************************************************
    // Creation

    /**
     * Creates a single-value parameter.
     * @param name The name.
     * @param description The description (may be null).
     * @param type The value type (1 = integer, 2 = double, 3 = string, 4 = color).
     * @param contentType The content type.
     * @param defaultValue The default value (may be null).
     * @return The description.
     */
    public static ParameterDescription create(String name, String description, int type,
        ParameterContentType contentType, Object defaultValue) {
        return createTypedMinMax(name, description, type, contentType, defaultValue, null, null, null, null);
    }

    /**
     * Creates a single-value parameter with a value type and unit.
     * @param name The name.
     * @param description The description.
     * @param type The value type.
     * @param contentType The content type.
     * @param defaultValue The default value.
     * @param valueType ABSOLUTE, SCALED or UNSCALED.
     * @param valueUnit The unit of the default value (may be null).
     * @return The description.
     */
    public static ParameterDescription createTyped(String name, String description, int type,
        ParameterContentType contentType, Object defaultValue, String valueType, String valueUnit) {
        return createTypedMinMax(name, description, type, contentType, defaultValue, valueType, valueUnit, null, null);
    }

    /**
     * Creates a single-value parameter with a value type, unit and limits.
     * @param name The name.
     * @param description The description.
     * @param type The value type.
     * @param contentType The content type.
     * @param defaultValue The default value.
     * @param valueType ABSOLUTE, SCALED or UNSCALED.
     * @param valueUnit The unit (may be null).
     * @param minimumValue The smallest value (may be null).
     * @param maximumValue The largest value (may be null).
     * @return The description.
     */
    public static ParameterDescription createTypedMinMax(String name, String description, int type,
        ParameterContentType contentType, Object defaultValue, String valueType, String valueUnit,
        Object minimumValue, Object maximumValue) {
        ParameterDescription pd = new ParameterDescription(name, description, type, contentType,
            null, null, false, false, valueType, valueUnit, null, null, null);
        return new ParameterDescription(name, description, type, contentType,
            pd.toParameterValue(defaultValue), null, false, false, valueType, valueUnit,
            pd.toParameterValue(minimumValue), pd.toParameterValue(maximumValue), null);
    }

    /**
     * Creates a boolean parameter (an integer 0 or 1).
     * @param name The name.
     * @param description The description.
     * @param contentType The content type.
     * @param defaultValue The default value.
     * @return The description.
     */
    public static ParameterDescription createBoolean(String name, String description,
        ParameterContentType contentType, boolean defaultValue) {
        return new ParameterDescription(name, description, 1, contentType,
            defaultValue ? BOOLEAN_TRUE : BOOLEAN_FALSE, null, false, false, null, null,
            null, null, new Object[]{BOOLEAN_FALSE, BOOLEAN_TRUE});
    }

    /**
     * Creates a parameter whose value is one of a list.
     * @param name The name.
     * @param description The description.
     * @param type The value type.
     * @param contentType The content type.
     * @param defaultValue The default value.
     * @param values The possible values.
     * @return The description.
     */
    public static ParameterDescription createValueList(String name, String description, int type,
        ParameterContentType contentType, Object defaultValue, Object[] values) {
        ParameterDescription pd = create(name, description, type, contentType, defaultValue);
        Object[] possible = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            possible[i] = pd.toParameterValue(values[i]);
        }
        return new ParameterDescription(name, description, type, contentType, pd.defaultValue, null,
            false, false, null, null, null, null, possible);
    }

    /**
     * Creates a multiple-value parameter.
     * @param name The name.
     * @param description The description.
     * @param type The value type of each value.
     * @param contentType The content type.
     * @param variableCount True if any number of values is allowed, false if the count must
     * equal that of the defaults.
     * @param defaultValues The default values (may be null).
     * @return The description.
     */
    public static ParameterDescription createMulti(String name, String description, int type,
        ParameterContentType contentType, boolean variableCount, Object[] defaultValues) {
        return new ParameterDescription(name, description, type, contentType, null,
            defaultValues == null ? null : defaultValues.clone(), true, variableCount, null, null, null, null, null);
    }

    /**
     * Creates a transparency parameter: a double between 0.0 (invisible) and 1.0 (opaque).
     * @param name The name.
     * @param description The description.
     * @param defaultValue The default transparency.
     * @return The description.
     */
    public static ParameterDescription createTransparency(String name, String description, double defaultValue) {
        return createTypedMinMax(name, description, 2, ParameterContentType.TRANSPARENCY,
            defaultValue, ParameterUnits.TYPE_ABSOLUTE, null, 0.0, 1.0);
    }

    /**
     * Returns a copy of this description whose name starts with the prefix.
     * @param prefix The prefix (null or empty returns this description).
     * @return The description.
     */
    public ParameterDescription addPrefix(String prefix) {
        if (prefix == null || prefix.length() == 0) {
            return this;
        }
        return new ParameterDescription(prefix + name, description, type, contentType, defaultValue, defaultValues,
            multiple, variableCount, valueType, valueUnit, minimumValue, maximumValue, possibleValues);
    }

    // ***************************************************************************
    // Accessors

    /** @return The name. */
    public String getName() {
        return name;
    }

    /** @return The description text (may be null). */
    public String getDescription() {
        return description;
    }

    /** @return The value type: 1 = integer, 2 = double, 3 = string, 4 = color. */
    public int getType() {
        return type;
    }

    /** @return The name of the value type. */
    public String getTypeDescription() {
        switch (type) {
            case 1: return "Integer";
            case 2: return "Double";
            case 3: return "String";
            default: return "Color";
        }
    }

    /** @return The content type. */
    public ParameterContentType getContentType() {
        return contentType;
    }

    /** @return The value type (ABSOLUTE, SCALED, UNSCALED or null). */
    public String getValueType() {
        return valueType;
    }

    /** @return The value unit (may be null). */
    public String getValueUnit() {
        return valueUnit;
    }

    /** @return True if the value type is UNSCALED. */
    public boolean isUnscaled() {
        return valueType != null && valueType.equalsIgnoreCase(ParameterUnits.TYPE_UNSCALED);
    }

    /** @return True if the default value is an unscaled (paper) value. */
    public boolean isUnscaledDefault() {
        return isUnscaled();
    }

    /** @return True if the parameter holds several values. */
    public boolean hasMultipleValues() {
        return multiple;
    }

    /** @return The smallest value, or null. */
    public Object getMinimumValue() {
        return minimumValue;
    }

    /** @return The largest value, or null. */
    public Object getMaximumValue() {
        return maximumValue;
    }

    /** @return The possible values, or null if any value is allowed. */
    public Object[] getPossibleValues() {
        return possibleValues == null ? null : possibleValues.clone();
    }

    /** @return The default value of a single-value parameter. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** @return The default values of a multiple-value parameter (may be null). */
    public Object[] getDefaultValues() {
        return defaultValues == null ? null : defaultValues.clone();
    }

    /** @return The integer default, 0 if there is none. */
    public int getDefaultInt() {
        Integer i = getDefaultInt2();
        return i == null ? 0 : i.intValue();
    }

    /** @return The integer default (may be null). */
    public Integer getDefaultInt2() {
        return toIntegerValue(defaultValue, null);
    }

    /** @return The double default, 0.0 if there is none. */
    public double getDefaultDouble() {
        Double d = getDefaultDouble2();
        return d == null ? 0.0 : d.doubleValue();
    }

    /** @return The double default (may be null). */
    public Double getDefaultDouble2() {
        return toDoubleValue(defaultValue, null);
    }

    /**
     * Returns the double default converted to render units for the manager's view.
     * @param renderManager The render manager.
     * @return The converted default.
     */
    public double getRenderDefaultDouble(RenderManager renderManager) {
        return ParameterUnits.processDouble(getDefaultDouble(), valueType, valueUnit,
            renderManager == null ? null : renderManager.getViewDefinition());
    }

    /** @return The string default (may be null). */
    public String getDefaultString() {
        return defaultValue == null ? null : defaultValue.toString();
    }

    /** @return The color default (may be null). */
    public Color getDefaultColor() {
        return toColorValue(defaultValue, null);
    }

    /** @return The color defaults of a multiple-value parameter (may be null). */
    public Color[] getDefaultColors() {
        if (defaultValues == null) {
            return null;
        }
        Color[] colors = new Color[defaultValues.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = toColorValue(defaultValues[i], null);
        }
        return colors;
    }

    // ***************************************************************************
    // Type checks and conversions

    /**
     * Checks that a value fits the value type of this parameter.
     * @param value The value (null is accepted).
     */
    public void checkTypeCompatibility(Object value) {
        if (value == null) {
            return;
        }
        boolean ok;
        switch (type) {
            case 1: ok = value instanceof Integer; break;
            case 2: ok = value instanceof Double; break;
            case 3: ok = value instanceof String; break;
            default: ok = value instanceof Color; break;
        }
        if (!ok) {
            throw new IllegalArgumentException("ParameterDescription : Value '" + value + "' of class "
                + value.getClass().getName() + " is not a " + getTypeDescription() + " for parameter " + name);
        }
    }

    /**
     * Checks that the values fit the value type and, for a fixed count, the number of defaults.
     * @param values The values.
     */
    public void checkTypeCompatibility(Object[] values) {
        if (!variableCount && defaultValues != null && values.length != defaultValues.length) {
            throw new IllegalArgumentException("ParameterDescription : Parameter " + name + " needs "
                + defaultValues.length + " values, not " + values.length);
        }
        for (int i = 0; i < values.length; i++) {
            checkTypeCompatibility(values[i]);
        }
    }

    /**
     * Converts an attribute value to an integer.
     * @param value The value (Number, Boolean or String).
     * @param defaultValue Returned when the value is null or cannot be converted.
     * @return The integer.
     */
    public static Integer toIntegerValue(Object value, Integer defaultValue) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Number) {
            return Integer.valueOf((int) Math.round(((Number) value).doubleValue()));
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? BOOLEAN_TRUE : BOOLEAN_FALSE;
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true")) {
                return BOOLEAN_TRUE;
            } else if (s.equalsIgnoreCase("false")) {
                return BOOLEAN_FALSE;
            }
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                try {
                    return Integer.valueOf((int) Math.round(Double.parseDouble(s)));
                } catch (NumberFormatException e2) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Converts an attribute value to a double.
     * @param value The value (Number, Boolean or String).
     * @param defaultValue Returned when the value is null or cannot be converted.
     * @return The double.
     */
    public static Double toDoubleValue(Object value, Double defaultValue) {
        if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            return Double.valueOf(((Boolean) value).booleanValue() ? 1.0 : 0.0);
        } else if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Converts an attribute value to a color.
     * @param value A Color, an ARGB Number or a color text ("a.r.g.b", "#RRGGBB", ...).
     * @param defaultValue Returned when the value is null or cannot be converted.
     * @return The color.
     */
    public static Color toColorValue(Object value, Color defaultValue) {
        if (value instanceof Color) {
            return (Color) value;
        } else if (value instanceof Number) {
            int argb = ((Number) value).intValue();
            return new Color(argb, (argb >>> 24) != 0);
        } else if (value instanceof String) {
            return Colors.parseColor((String) value, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Converts a value to the value type of this parameter.
     * @param value The value.
     * @return The converted value, or null if it cannot be converted.
     */
    public Object toParameterValue(Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case 1: return toIntegerValue(value, null);
            case 2: return toDoubleValue(value, null);
            case 3: return (value instanceof Color) ? Colors.toString((Color) value) : value.toString();
            default: return toColorValue(value, null);
        }
    }

    // ***************************************************************************
    // Text form

    /**
     * Parses the text form of a single value.
     * @param text The text (null gives null).
     * @return The value.
     */
    public Object valueFromString(String text) {
        if (text == null) {
            return null;
        }
        if (type == 3) {
            return text;
        }
        if (text.trim().length() == 0) {
            return null;
        }
        return toParameterValue(text);
    }

    /**
     * Parses the text form of several values.
     * @param text The values separated by ';' (null gives null).
     * @return The values.
     */
    public Object[] valuesFromString(String text) {
        if (text == null) {
            return null;
        }
        if (text.length() == 0) {
            return new Object[0];
        }
        String[] parts = text.split(VALUE_SEPARATOR, -1);
        ArrayList<Object> values = new ArrayList<Object>(parts.length);
        for (int i = 0; i < parts.length; i++) {
            Object value = valueFromString(type == 3 ? parts[i] : parts[i].trim());
            if (value != null) {
                values.add(value);
            }
        }
        return values.toArray();
    }

    /**
     * Returns the text form of a value.
     * @param value The value (null gives null).
     * @return The text.
     */
    public String valueToString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Color) {
            return Colors.toString((Color) value);
        }
        return value.toString();
    }

    /**
     * Returns the text form of several values, separated by ';'.
     * @param values The values (null gives null).
     * @return The text.
     */
    public String valuesToString(Object[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(VALUE_SEPARATOR);
            }
            String s = valueToString(values[i]);
            if (s != null) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "[ParameterDescription:name=" + name + ",type=" + getTypeDescription() + ",content=" + contentType
            + (multiple ? ",defaults=" + valuesToString(defaultValues) : ",default=" + valueToString(defaultValue))
            + (valueType != null ? ",valuetype=" + valueType : "") + (valueUnit != null ? ",unit=" + valueUnit : "") + "]";
    }
}
