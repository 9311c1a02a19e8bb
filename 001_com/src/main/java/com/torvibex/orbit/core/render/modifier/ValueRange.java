package com.torvibex.orbit.core.render.modifier;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterUnits;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.mutable.MDouble;

import java.awt.Color;

/**
 * A range of values of one attribute of a modifier query, and the parameter values at its
 * ends. An attribute value in the range gives a parameter value interpolated between them.
 * <br>Without a maximum the range holds only its minimum. Values are kept in text form.
 */
public final class ValueRange implements I_DataObject {

    private static final DataPropertyDefinition attributeIndexDefinition = new DataPropertyDefinition("AttributeIndex", "i", "4", false);
    private static final DataPropertyDefinition minAttributeDefinition = new DataPropertyDefinition("MinAttribute", "a0", "9", false);
    private static final DataPropertyDefinition maxAttributeDefinition = new DataPropertyDefinition("MaxAttribute", "a1", "9", false);
    private static final DataPropertyDefinition minParameterDefinition = new DataPropertyDefinition("MinParameter", "p0", "9", false);
    private static final DataPropertyDefinition maxParameterDefinition = new DataPropertyDefinition("MaxParameter", "p1", "9", false);
    private static final DataPropertyDefinition labelDefinition = new DataPropertyDefinition("Label", "l", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[] {
        attributeIndexDefinition, minAttributeDefinition, maxAttributeDefinition, minParameterDefinition, maxParameterDefinition, labelDefinition };

    private int attributeIndex;
    private String rawMinAttribute, rawMaxAttribute;
    private String rawMinParameter, rawMaxParameter;
    private String label;

    private ValueRange() {
    }

    /**
     * Creates a value range.
     * @param attributeIndex The index of the attribute in the modifier query.
     * @param attribute The attribute definition (used to write the attribute values).
     * @param minAttribute The smallest attribute value.
     * @param maxAttribute The largest attribute value (null for a single value).
     * @param parameter The parameter description (used to write the parameter values).
     * @param minParameter The parameter value at the smallest attribute value.
     * @param maxParameter The parameter value at the largest attribute value (may be null).
     * @param label A label for legends (may be null).
     */
    public ValueRange(int attributeIndex, AttributeDefinition attribute, Object minAttribute, Object maxAttribute,
        ParameterDescription parameter, Object minParameter, Object maxParameter, String label) {
        this.attributeIndex = attributeIndex;
        this.rawMinAttribute = attributeToString(attribute, minAttribute);
        this.rawMaxAttribute = attributeToString(attribute, maxAttribute);
        this.rawMinParameter = parameterToString(parameter, minParameter);
        this.rawMaxParameter = parameterToString(parameter, maxParameter);
        this.label = label;
    }

    private static String attributeToString(AttributeDefinition attribute, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        return attribute == null ? value.toString() : attribute.valueToString(value);
    }

    private static String parameterToString(ParameterDescription parameter, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Object[]) {
            return parameter.valuesToString((Object[]) value);
        }
        if (value instanceof String && parameter.getType() != 3) {
            return (String) value;
        }
        return parameter.valueToString(parameter.toParameterValue(value));
    }

    /**
     * Creates a value range for a data object reader.
     * @param initializer The initializer.
     * @return The range.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new ValueRange());
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == attributeIndexDefinition) setter.setInt(attributeIndex);
        else if (definition == minAttributeDefinition) setter.setString(rawMinAttribute);
        else if (definition == maxAttributeDefinition) setter.setString(rawMaxAttribute);
        else if (definition == minParameterDefinition) setter.setString(rawMinParameter);
        else if (definition == maxParameterDefinition) setter.setString(rawMaxParameter);
        else if (definition == labelDefinition) setter.setString(label);
        else throw new PropertyNotFoundException(definition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
        throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == attributeIndexDefinition) attributeIndex = getter.getInt();
        else if (definition == minAttributeDefinition) rawMinAttribute = getter.getString();
        else if (definition == maxAttributeDefinition) rawMaxAttribute = getter.getString();
        else if (definition == minParameterDefinition) rawMinParameter = getter.getString();
        else if (definition == maxParameterDefinition) rawMaxParameter = getter.getString();
        else if (definition == labelDefinition) label = getter.getString();
        else throw new PropertyNotFoundException(definition);
    }

    /** @return The index of the attribute in the modifier query. */
    public int getAttributeIndex() {
        return attributeIndex;
    }

    /** @return The smallest attribute value in text form (may be null). */
    public String getRawMinAttribute() {
        return rawMinAttribute;
    }

    /** @return The largest attribute value in text form (may be null). */
    public String getRawMaxAttribute() {
        return rawMaxAttribute;
    }

    /** @return True if the range has a largest attribute value. */
    public boolean hasMaxAttribute() {
        return rawMaxAttribute != null && rawMaxAttribute.length() > 0;
    }

    /** @return The label (may be null). */
    public String getLabel() {
        return label;
    }

    // ***************************************************************************
    // Attribute side

    /** Compares an attribute value with a raw limit: numerically when both are numbers. */
    private static int compare(AttributeDefinition attribute, Object value, String raw) {
        Double dv = toDouble(value), dr = toDouble(raw);
        if (dv != null && dr != null) {
            return Double.compare(dv.doubleValue(), dr.doubleValue());
        }
        String sv = value instanceof String || attribute == null ? value.toString() : attribute.valueToString(value);
        return sv.compareTo(raw);
    }

    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return Double.valueOf(((Boolean) value).booleanValue() ? 1.0 : 0.0);
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Checks whether an attribute value lies in the range (limits included). A missing minimum
     * or maximum (null or empty) leaves the range open at that end; a range without both takes
     * them from the dynamic range map of the render manager when it has one.
     * @param renderManager The render manager (may be null).
     * @param modifier The modifier of the range.
     * @param attribute The attribute definition.
     * @param value The attribute value.
     * @return True if in range.
     */
    public boolean contains(RenderManager renderManager, Modifier modifier, AttributeDefinition attribute, Object value) {
        if (value == null) {
            return false;
        }
        String min = getMin(renderManager, modifier), max = getMax(renderManager, modifier);
        boolean hasMin = min != null && min.length() > 0, hasMax = max != null && max.length() > 0;
        if (!hasMax) {
            return !hasMin || compare(attribute, value, min) == 0;
        }
        if (!hasMin) {
            return compare(attribute, value, max) <= 0;
        }
        int c0 = compare(attribute, value, min), c1 = compare(attribute, value, max);
        return (c0 >= 0 && c1 <= 0) || (c0 <= 0 && c1 >= 0);
    }

    /** @return True if the range gives no limits and takes them from a dynamic range map. */
    private boolean isDynamic(RenderManager renderManager) {
        return (rawMinAttribute == null || rawMinAttribute.length() == 0) && !hasMaxAttribute()
            && renderManager != null && renderManager.getDynamicRangeMap() != null;
    }

    private String getMin(RenderManager renderManager, Modifier modifier) {
        if (isDynamic(renderManager)) {
            Double d = renderManager.getDynamicRangeMap().getMinimum(modifier, attributeIndex);
            return d == null ? rawMinAttribute : d.toString();
        }
        return rawMinAttribute;
    }

    private String getMax(RenderManager renderManager, Modifier modifier) {
        if (isDynamic(renderManager)) {
            Double d = renderManager.getDynamicRangeMap().getMaximum(modifier, attributeIndex);
            return d == null ? rawMaxAttribute : d.toString();
        }
        return rawMaxAttribute;
    }

    /**
     * Returns where a numeric attribute value lies in the range: 0 at the minimum, 1 at the
     * maximum, 0 for ranges of one value or non-numeric values.
     * @param renderManager The render manager (may be null).
     * @param modifier The modifier of the range.
     * @param attribute The attribute definition.
     * @param value The attribute value.
     * @return The position, between 0 and 1.
     */
    public double getPosition(RenderManager renderManager, Modifier modifier, AttributeDefinition attribute, Object value) {
        Double v = toDouble(value), d0 = toDouble(getMin(renderManager, modifier)), d1 = toDouble(getMax(renderManager, modifier));
        if (v == null || d0 == null || d1 == null || d1.doubleValue() == d0.doubleValue()) {
            return 0.0;
        }
        double p = (v.doubleValue() - d0.doubleValue()) / (d1.doubleValue() - d0.doubleValue());
        return Math.max(0.0, Math.min(1.0, p));
    }

    // ***************************************************************************
    // Parameter side

    /**
     * @param parameter The parameter description.
     * @return The parameter value at the minimum (an array for a multiple-value parameter).
     */
    public Object getMinParameter(ParameterDescription parameter) {
        return parameter.hasMultipleValues() ? parameter.valuesFromString(rawMinParameter) : parameter.valueFromString(rawMinParameter);
    }

    /**
     * @param parameter The parameter description.
     * @return The parameter value at the maximum (an array for a multiple-value parameter).
     */
    public Object getMaxParameter(ParameterDescription parameter) {
        return parameter.hasMultipleValues() ? parameter.valuesFromString(rawMaxParameter) : parameter.valueFromString(rawMaxParameter);
    }

    /**
     * Interpolates the parameter value: numbers and colors linearly, other values by taking the
     * nearest end. Without a maximum parameter value the minimum one is returned.
     * @param parameter The parameter description.
     * @param position The position in the range, 0 to 1.
     * @return The parameter value.
     */
    public Object interpolate(ParameterDescription parameter, double position) {
        Object v0 = getMinParameter(parameter);
        if (rawMaxParameter == null || rawMaxParameter.length() == 0 || parameter.hasMultipleValues()) {
            return v0;
        }
        Object v1 = getMaxParameter(parameter);
        if (v0 == null || v1 == null) {
            return v0 == null ? v1 : v0;
        }
        switch (parameter.getType()) {
            case 1:
                return Integer.valueOf((int) Math.round(((Integer) v0).intValue() + position * (((Integer) v1).intValue() - ((Integer) v0).intValue())));
            case 2:
                return Double.valueOf(((Double) v0).doubleValue() + position * (((Double) v1).doubleValue() - ((Double) v0).doubleValue()));
            case 4: {
                Color c0 = (Color) v0, c1 = (Color) v1;
                return new Color(mix(c0.getRed(), c1.getRed(), position), mix(c0.getGreen(), c1.getGreen(), position),
                    mix(c0.getBlue(), c1.getBlue(), position), mix(c0.getAlpha(), c1.getAlpha(), position));
            }
            default:
                return position < 0.5 ? v0 : v1;
        }
    }

    private static int mix(int a, int b, double t) {
        return (int) Math.round(a + t * (b - a));
    }

    /**
     * Widens an extent with the parameter values of the range.
     * @param parameter A double parameter.
     * @param extent The extent.
     * @param unscaled True to widen the unscaled extent, false for the scaled one.
     * @param valueUnit The unit of the values.
     * @param scalingFactor The factor applied to the values.
     */
    public void addRenderExtent(ParameterDescription parameter, RenderExtent extent, boolean unscaled, String valueUnit, double scalingFactor) {
        Object[] values = { getMinParameter(parameter), getMaxParameter(parameter) };
        for (Object v : values) {
            if (v instanceof Double) {
                double d = ParameterUnits.toStandardUnit(((Double) v).doubleValue(), valueUnit) * scalingFactor;
                if (unscaled) {
                    extent.addUnscaledExtent(d);
                } else {
                    extent.addScaledExtent(d);
                }
            }
        }
    }

    /**
     * Raises a maximum to the parameter values of the range.
     * @param parameter A double parameter.
     * @param maximum The maximum so far.
     */
    public void getMaximumDoubleValue(ParameterDescription parameter, MDouble maximum) {
        Object[] values = { getMinParameter(parameter), getMaxParameter(parameter) };
        for (Object v : values) {
            if (v instanceof Double && ((Double) v).doubleValue() > maximum.get()) {
                maximum.set(((Double) v).doubleValue());
            }
        }
    }

    /**
     * @param parameter An integer parameter.
     * @return True if both parameter values are 0 or missing.
     */
    public boolean isBooleanFalse(ParameterDescription parameter) {
        Object v0 = getMinParameter(parameter), v1 = getMaxParameter(parameter);
        return (v0 == null || ((Integer) v0).intValue() == 0) && (v1 == null || ((Integer) v1).intValue() == 0);
    }

    /** @return A copy. */
    public ValueRange copy() {
        ValueRange copy = new ValueRange();
        copy.attributeIndex = attributeIndex;
        copy.rawMinAttribute = rawMinAttribute;
        copy.rawMaxAttribute = rawMaxAttribute;
        copy.rawMinParameter = rawMinParameter;
        copy.rawMaxParameter = rawMaxParameter;
        copy.label = label;
        return copy;
    }

    @Override
    public String toString() {
        return "[ValueRange:attribute=" + attributeIndex + ",min=" + rawMinAttribute + ",max=" + rawMaxAttribute
            + ",parameters=" + rawMinParameter + ".." + rawMaxParameter + (label != null ? ",label=" + label : "") + "]";
    }
}
