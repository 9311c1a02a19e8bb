package com.torvibex.app.ext.inventory_suite.verify;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders verify objects as chosen in the 'Order By' box of the verify step:
 * 0 by object id (SOID), 1 by create date, 2 by modify date. Objects without a date come first,
 * equal dates fall back on the object id.
 */
public class VerifyOrderBySorter implements Comparator<VerifyObject> {

    /** Order by object id. */
    public static final int ORDER_BY_SOID = 0;
    /** Order by create date-time. */
    public static final int ORDER_BY_CREATE_DATE = 1;
    /** Order by last-modified date-time. */
    public static final int ORDER_BY_MODIFY_DATE = 2;

    private final int orderBy;

    /**
     * @param orderBy one of ORDER_BY_SOID, ORDER_BY_CREATE_DATE, ORDER_BY_MODIFY_DATE
     */
    public VerifyOrderBySorter(int orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public int compare(VerifyObject a, VerifyObject b) {
        int result = 0;
        if (orderBy == ORDER_BY_CREATE_DATE) {
            result = compareDates(a.getCreateDateTime(), b.getCreateDateTime());
        } else if (orderBy == ORDER_BY_MODIFY_DATE) {
            result = compareDates(a.getModifyDateTime(), b.getModifyDateTime());
        }
        if (result != 0) {
            return result;
        }
        return Long.compare(a.getOgObjectId(), b.getOgObjectId());
    }

    /* Null (no date) sorts before any date. */
    static int compareDates(Date a, Date b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
