package com.torvibex.orbit.core.render.modifier.query;

import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.tool.message.Message;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * An expression on the columns of a query table, parsed from text such as
 * <code>concat('Nr. ', decimals(Height, 2))</code>. A term is a column name, a quoted text, a
 * number, or a function name followed by its arguments in parentheses.
 * <br>Functions: concat, decimals, upper, lower, trim, round, eq, ne, lt, le, gt, ge, and, or, not.
 */
public final class QFunction {

    private final String name;
    private final boolean quoted;
    private final QFunction[] arguments;

    private QFunction(String name, boolean quoted, QFunction[] arguments) {
        this.name = name;
        this.quoted = quoted;
        this.arguments = arguments;
    }

    /**
     * Parses an expression.
     * @param text The text (null gives null).
     * @return The expression.
     * @throws IllegalArgumentException if the text cannot be parsed.
     */
    public static QFunction fromString(String text) {
        if (text == null) {
            return null;
        }
        int[] position = { 0 };
        QFunction f = parse(text, position);
        skipSpaces(text, position);
        if (position[0] != text.length()) {
            throw new IllegalArgumentException("QFunction : Unexpected '" + text.charAt(position[0]) + "' at " + position[0] + " in '" + text + "'");
        }
        return f;
    }

    private static void skipSpaces(String text, int[] position) {
        while (position[0] < text.length() && Character.isWhitespace(text.charAt(position[0]))) {
            position[0]++;
        }
    }

    private static QFunction parse(String text, int[] position) {
        skipSpaces(text, position);
        int i = position[0];
        if (i >= text.length()) {
            throw new IllegalArgumentException("QFunction : Missing term at the end of '" + text + "'");
        }
        char c = text.charAt(i);
        if (c == '\'' || c == '"') {
            // Quoted text; a doubled quote stands for the quote itself
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= text.length()) {
                    throw new IllegalArgumentException("QFunction : Unclosed quote in '" + text + "'");
                }
                char d = text.charAt(i++);
                if (d == c) {
                    if (i < text.length() && text.charAt(i) == c) {
                        sb.append(c);
                        i++;
                        continue;
                    }
                    break;
                }
                sb.append(d);
            }
            position[0] = i;
            return new QFunction(sb.toString(), true, null);
        }
        int start = i;
        while (i < text.length() && "(),".indexOf(text.charAt(i)) < 0) {
            i++;
        }
        String token = text.substring(start, i).trim();
        if (token.length() == 0) {
            throw new IllegalArgumentException("QFunction : Empty term at " + start + " in '" + text + "'");
        }
        position[0] = i;
        skipSpaces(text, position);
        if (position[0] < text.length() && text.charAt(position[0]) == '(') {
            position[0]++;
            ArrayList<QFunction> args = new ArrayList<QFunction>();
            skipSpaces(text, position);
            if (position[0] < text.length() && text.charAt(position[0]) == ')') {
                position[0]++;
            } else {
                while (true) {
                    args.add(parse(text, position));
                    skipSpaces(text, position);
                    if (position[0] >= text.length()) {
                        throw new IllegalArgumentException("QFunction : Unclosed parenthesis in '" + text + "'");
                    }
                    char d = text.charAt(position[0]++);
                    if (d == ')') {
                        break;
                    }
                    if (d != ',') {
                        throw new IllegalArgumentException("QFunction : Unexpected '" + d + "' in '" + text + "'");
                    }
                }
            }
            return new QFunction(token, false, args.toArray(new QFunction[0]));
        }
        return new QFunction(token, false, null);
    }

    /** @return The function name, or for a term its column name, text or number. */
    public String getFunctionName() {
        return name;
    }

    /** @return The arguments (empty for a term). */
    public QFunction[] getFunctionArguments() {
        return arguments == null ? new QFunction[0] : arguments.clone();
    }

    /** @return True for a column name (not a function, text or number). */
    private boolean isColumn() {
        return arguments == null && !quoted && parseNumber(name) == null;
    }

    /** @return The first column name used by the expression, or null if it uses none. */
    public String getFirstColumnName() {
        if (isColumn()) {
            return name;
        }
        if (arguments != null) {
            for (QFunction a : arguments) {
                String column = a.getFirstColumnName();
                if (column != null) {
                    return column;
                }
            }
        }
        return null;
    }

    /**
     * Adds the columns used by the expression as attributes of a set.
     * @param setName The attribute set name.
     * @param list The list to add to.
     */
    public void addUsedAttributes(String setName, AttributeNameList list) {
        if (isColumn()) {
            list.add(setName, name);
        } else if (arguments != null) {
            for (QFunction a : arguments) {
                a.addUsedAttributes(setName, list);
            }
        }
    }

    /**
     * Evaluates the expression on a row.
     * @param table The table of the row.
     * @param row The row.
     * @return The value (null when a column is missing or a function cannot be computed).
     */
    public Object evaluate(QTable table, QTable.QRow row) {
        if (arguments == null) {
            if (quoted) {
                return name;
            }
            Number number = parseNumber(name);
            if (number != null) {
                return number;
            }
            int index = table.indexOf(name);
            return index < 0 ? null : row.getValue(index);
        }
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = arguments[i].evaluate(table, row);
        }
        String f = name.toLowerCase();
        switch (f) {
            case "concat": {
                StringBuilder sb = new StringBuilder();
                for (Object v : values) {
                    if (v != null) {
                        sb.append(v);
                    }
                }
                return sb.toString();
            }
            case "decimals": {
                Double d = toDouble(values.length > 0 ? values[0] : null);
                Double n = toDouble(values.length > 1 ? values[1] : null);
                if (d == null || d.isNaN() || d.isInfinite()) {
                    return values.length > 0 ? values[0] : null;
                }
                int decimals = n == null ? 0 : Math.max(0, n.intValue());
                return new BigDecimal(d.doubleValue()).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
            }
            case "upper":
                return values.length > 0 && values[0] != null ? values[0].toString().toUpperCase() : null;
            case "lower":
                return values.length > 0 && values[0] != null ? values[0].toString().toLowerCase() : null;
            case "trim":
                return values.length > 0 && values[0] != null ? values[0].toString().trim() : null;
            case "round": {
                Double d = toDouble(values.length > 0 ? values[0] : null);
                return d == null ? null : Long.valueOf(Math.round(d.doubleValue()));
            }
            case "eq": case "ne": case "lt": case "le": case "gt": case "ge": {
                if (values.length != 2) {
                    break;
                }
                int c = compare(values[0], values[1]);
                switch (f) {
                    case "eq": return Boolean.valueOf(c == 0);
                    case "ne": return Boolean.valueOf(c != 0);
                    case "lt": return Boolean.valueOf(c < 0);
                    case "le": return Boolean.valueOf(c <= 0);
                    case "gt": return Boolean.valueOf(c > 0);
                    default: return Boolean.valueOf(c >= 0);
                }
            }
            case "and": {
                for (Object v : values) {
                    if (!isTrue(v)) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }
            case "or": {
                for (Object v : values) {
                    if (isTrue(v)) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
            case "not":
                return Boolean.valueOf(values.length == 1 && !isTrue(values[0]));
            default:
                break;
        }
        Message.printWarning("QFunction", "Cannot compute " + this);
        return null;
    }

    /**
     * Tells whether a value counts as true: true, a non-zero number or a text other than
     * "", "0" and "false".
     * @param value The value.
     * @return True if it counts as true.
     */
    public static boolean isTrue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0.0;
        }
        String s = value.toString().trim();
        return s.length() > 0 && !s.equals("0") && !s.equalsIgnoreCase("false");
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        Double da = toDouble(a), db = toDouble(b);
        if (da != null && db != null) {
            return Double.compare(da.doubleValue(), db.doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        if (value == null) {
            return null;
        }
        Number n = parseNumber(value.toString().trim());
        return n == null ? null : Double.valueOf(n.doubleValue());
    }

    private static Number parseNumber(String s) {
        if (s.length() == 0 || !(Character.isDigit(s.charAt(0)) || s.charAt(0) == '-' || s.charAt(0) == '+' || s.charAt(0) == '.')) {
            return null;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        if (arguments == null) {
            return quoted ? "'" + name.replace("'", "''") + "'" : name;
        }
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(arguments[i]);
        }
        return sb.append(')').toString();
    }
}
