package com.torvibex.orbit.core.object.attribute;

import com.torvibex.tool.Strings;
import com.torvibex.tool.pattern.Pattern;

/**
 * One condition of an {@link AttributeRestriction}: the named attribute must have one of the
 * allowed values (operator "IN"), or compare with the first value ("==", "<>", "<", ">", "<=",
 * ">=", as {@link AttributeValue#compare} orders values). With pattern search, text values are
 * wildcard patterns ('*' and '?', ignoring case).
 */
public final class AttributeRestrictionItem {
    /** The value must be one of the allowed values. */
    private static final String IN = "IN";
    /** The comparison operators. */
    private static final java.util.List<String> COMPARISONS = java.util.Arrays.asList("==", "<>", "<", ">", "<=", ">=");

    private final String attributeSetName;
    private final String attributeName;
    private final String operator;
    private final Object[] allowedValues;
    private final boolean patternSearch;

    /**
     * @param attributeSetName the attribute set name
     * @param attributeName the attribute name
     * @param operator "IN" or a comparison: "==", "<>", "<", ">", "<=", ">="
     * @param allowedValues the values
     * @param patternSearch true when text values are wildcard patterns
     */
    public AttributeRestrictionItem(String attributeSetName, String attributeName, String operator, Object[] allowedValues, boolean patternSearch) {
        if (!Strings.equalsIgnoreCase(operator, IN) && !COMPARISONS.contains(operator))
            throw new IllegalArgumentException("AttributeRestrictionItem : Unknown operator '" + operator + "'");
        if (allowedValues == null)
            throw new IllegalArgumentException("AttributeRestrictionItem : Values are null");
        this.attributeSetName = attributeSetName;
        this.attributeName = attributeName;
        this.operator = COMPARISONS.contains(operator) ? operator : IN;
        this.allowedValues = allowedValues;
        this.patternSearch = patternSearch;
    }

    /** An "IN" condition. */
    public AttributeRestrictionItem(String attributeSetName, String attributeName, Object[] allowedValues, boolean patternSearch) {
        this(attributeSetName, attributeName, IN, allowedValues, patternSearch);
    }

    /** An "IN" condition; its text values are patterns when one of them has wildcards ("*" matches every value). */
    public AttributeRestrictionItem(String attributeSetName, String attributeName, Object[] allowedValues) {
        this(attributeSetName, attributeName, IN, allowedValues, hasWildcards(allowedValues));
    }

    /* True when a text value has wildcards. */
    private static boolean hasWildcards(Object[] values) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] instanceof String && Pattern.hasWildcards((String)values[i]))
                return true;
        }
        return false;
    }

    /** @return the attribute set name */
    public String getAttributeSetName() {
        return attributeSetName;
    }

    /** @return the attribute name */
    public String getAttributeName() {
        return attributeName;
    }

    /** @return the values */
    public Object[] getAllowedValues() {
        return allowedValues;
    }

    /** @return true when text values are wildcard patterns */
    public boolean getPatternSearch() {
        return patternSearch;
    }

    /**
     * Tests the values of the attribute in an object (one per attribute set row).
     * @param values the values, may be null
     * @return true when the condition holds
     */
    boolean accepts(Object[] values) {
        boolean found = false;
        if (values != null) {
            for (int i = 0; i < values.length && !found; i++)
                found = matches(values[i]);
        }
        return found;
    }

    /* True when a value equals, or matches the pattern of, one of the allowed values. */
    private boolean matches(Object value) {
        if (operator != IN)
            return compares(value);
        for (Object allowed : allowedValues) {
            if (patternSearch && allowed instanceof String && value != null) {
                if (Pattern.matches(value.toString(), (String)allowed))
                    return true;
            } else if (value instanceof String || allowed instanceof String) {
                if (value != null && allowed != null && value.toString().equals(allowed.toString()))
                    return true;
            } else if (AttributeValue.sameValue(value, allowed)) {
                return true;
            }
        }
        return false;
    }

    /* True when a value compares with the first value as the operator says. */
    private boolean compares(Object value) {
        if (value == null || allowedValues.length == 0 || allowedValues[0] == null)
            return false;
        int order = AttributeValue.compare(value, allowedValues[0]);
        switch (operator) {
            case "==": return order == 0;
            case "<>": return order != 0;
            case "<": return order < 0;
            case ">": return order > 0;
            case "<=": return order <= 0;
            default: return order >= 0;
        }
    }

    @Override
    public String toString() {
        return "[AttributeRestrictionItem:" + attributeSetName + "." + attributeName + " " + operator + " ("
                + allowedValues.length + " values),pattern=" + patternSearch + "]";
    }
}
