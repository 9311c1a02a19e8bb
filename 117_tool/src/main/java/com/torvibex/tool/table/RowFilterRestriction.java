package com.torvibex.tool.table;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Condition on one column. Operator "in" (the default) accepts a value equal to one of the
 * allowed values, "not_in" a value equal to none; in text the characters '%' and '?' match any
 * sequence and any single character. The operators ">", ">=", "<" and "<=" must hold against
 * every allowed value.
 */
public final class RowFilterRestriction {
    private final String columnName;
    private final String operator;
    private final Object[] allowedValues;

    /**
     * Creates an "in" restriction.
     * @param columnName the column
     * @param allowedValues the allowed values
     */
    public RowFilterRestriction(String columnName, Object[] allowedValues) {
        this(columnName, "in", allowedValues);
    }

    /**
     * Creates a restriction.
     * @param columnName the column
     * @param operator "in", "not_in", "&gt;", "&gt;=", "&lt;" or "&lt;="
     * @param allowedValues the values compared with
     */
    public RowFilterRestriction(String columnName, String operator, Object[] allowedValues) {
        this.columnName = columnName;
        this.operator = operator;
        this.allowedValues = allowedValues;
    }

    /**
     * Returns the column name.
     * @return the name
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * Returns the operator.
     * @return the operator
     */
    public String getOperator() {
        return operator;
    }

    /**
     * Returns the values compared with.
     * @return the values
     */
    public Object[] getAllowedValues() {
        return allowedValues;
    }

    /**
     * Checks a column value against this restriction.
     * @param value the value
     * @return true when the value passes
     */
    public boolean checkRestriction(Object value) {
        if (operator.equals("in")) {
            return checkOperatorIn(value, allowedValues);
        }
        if (operator.equals("not_in")) {
            return !checkOperatorIn(value, allowedValues);
        }
        if (value == null) {
            return false;
        }
        for (Object allowed : allowedValues) {
            if (allowed == null) {
                return false;
            }
            int c = compare(value, allowed);
            boolean ok;
            if (operator.equals(">")) {
                ok = c > 0;
            } else if (operator.equals(">=")) {
                ok = c >= 0;
            } else if (operator.equals("<")) {
                ok = c < 0;
            } else if (operator.equals("<=")) {
                ok = c <= 0;
            } else {
                throw new IllegalArgumentException("RowFilterRestriction : Unknown operator '" + operator + "' on column '" + columnName + "'");
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether a value equals one of the allowed values; text with '%' or '?' is a pattern.
     * @param value the value
     * @param allowedValues the allowed values
     * @return true on a match
     */
    public static boolean checkOperatorIn(Object value, Object[] allowedValues) {
        for (Object allowed : allowedValues) {
            if (allowed == null || value == null) {
                if (allowed == value) {
                    return true;
                }
                continue;
            }
            if (value instanceof Number && allowed instanceof Number) {
                if (((Number) value).doubleValue() == ((Number) allowed).doubleValue()) {
                    return true;
                }
            } else if (allowed instanceof String) {
                if (matches(value.toString(), (String) allowed)) {
                    return true;
                }
            } else if (value instanceof String) {
                if (value.equals(allowed.toString())) {
                    return true;
                }
            } else if (value.equals(allowed)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(columnName).append(' ').append(operator).append(" (");
        for (int i = 0; i < allowedValues.length; i++) {
            sb.append(i > 0 ? ", " : "").append(allowedValues[i]);
        }
        return sb.append(')').toString();
    }

    /* Text equality, with '%' and '?' as wildcards. */
    private static boolean matches(String text, String pattern) {
        if (pattern.indexOf('%') < 0 && pattern.indexOf('?') < 0) {
            return text.equals(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("(?=[%?])|(?<=[%?])")) {
            if (part.equals("%")) {
                regex.append(".*");
            } else if (part.equals("?")) {
                regex.append('.');
            } else if (part.length() > 0) {
                regex.append(Pattern.quote(part));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /* Numbers by value, dates by time, same-class comparables natively, the rest by text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
