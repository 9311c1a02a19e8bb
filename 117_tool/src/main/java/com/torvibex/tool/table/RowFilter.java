package com.torvibex.tool.table;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Selection of rows: a row passes when it passes every restriction.
 */
public final class RowFilter {
    private final ArrayList<RowFilterRestriction> restrictions;

    /**
     * Creates a filter without restrictions, which passes every row.
     */
    public RowFilter() {
        restrictions = new ArrayList<RowFilterRestriction>();
    }

    /**
     * Creates a filter with one "in" restriction.
     * @param columnName the column
     * @param allowedValues the allowed values
     */
    public RowFilter(String columnName, Object[] allowedValues) {
        this();
        addRestriction(columnName, allowedValues);
    }

    /**
     * Adds an "in" restriction.
     * @param columnName the column
     * @param allowedValues the allowed values
     */
    public void addRestriction(String columnName, Object[] allowedValues) {
        restrictions.add(new RowFilterRestriction(columnName, allowedValues));
    }

    /**
     * Adds a restriction.
     * @param restriction the restriction
     */
    public void addRestriction(RowFilterRestriction restriction) {
        restrictions.add(restriction);
    }

    /**
     * Returns the number of restrictions.
     * @return the count
     */
    public int getRestrictionCount() {
        return restrictions.size();
    }

    /**
     * Returns a restriction.
     * @param index position in the filter
     * @return the restriction
     */
    public RowFilterRestriction getRestriction(int index) {
        return restrictions.get(index);
    }

    /**
     * Finds the first restriction on a column, ignoring case.
     * @param columnName the column
     * @return the restriction, or null
     */
    public RowFilterRestriction findRestriction(String columnName) {
        for (RowFilterRestriction r : restrictions) {
            if (r.getColumnName().equalsIgnoreCase(columnName)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Prints the restrictions.
     */
    public void printInfo() {
        Message.print("RowFilter", restrictions.size() + " restrictions");
        for (RowFilterRestriction r : restrictions) {
            Message.print("RowFilter", "  " + r);
        }
    }
}
