package com.torvibex.tool.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Rows of a query result held in memory, one Object[] per row.
 */
public class RecordList extends ArrayList<Object[]> {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty list.
     */
    public RecordList() {
        super();
    }

    /**
     * Sorts the rows, keeping the order of equal rows.
     * @param sortColumns 1-based columns in order of precedence; a negative column sorts
     *        descending
     */
    public void sort(final int[] sortColumns) {
        Collections.sort(this, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                for (int c : sortColumns) {
                    int index = Math.abs(c) - 1;
                    int r = compareValues(a[index], b[index]);
                    if (r != 0) {
                        return (c < 0) ? -r : r;
                    }
                }
                return 0;
            }
        });
    }

    /* Nulls first, numbers by value, dates by time, same-class comparables natively, else text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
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
