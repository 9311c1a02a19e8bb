package com.torvibex.app.ext.asset_inventory.model;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorter implementation for the entities in the {@link VerifyObject} list.
 * 
 */
public final class VerifyOrderBySorter implements Comparator<VerifyObject> {

    //
    // Static

    /** Denotes the ordering by assetObjectId. */
    public static final int ORDER_BY_OBJECT_ID = 0;

    /** Denotes the ordering by created date/time. */
    public static final int ORDER_BY_CREATE_DATE = 1;

    /** Denotes the ordering by last modified date/time. */
    public static final int ORDER_BY_MODIFY_DATE = 2;

    //
    // Attributes

    /** The order by constant. */
    private int orderBy;

    //
    // Constructor

    /**
     * Creates an {@link VerifyOrderBySorter} instance.
     * 
     * @param orderBy the order.
     */
    public VerifyOrderBySorter(int orderBy) {
        // set the fields.
        this.orderBy = orderBy;
    }

    //
    // Methods

    /**
     * @see Comparator#compare(Object, Object)
     */
    @Override
    public final int compare(VerifyObject object1, VerifyObject object2) {

        // if order by id
        if (orderBy == ORDER_BY_OBJECT_ID) {
            // Only the sign of the difference is used, so the result is always -1, 0 or 1 and
            // never depends on how far apart the ids are.
            double delta = object1.getAssetObjectId() - object2.getAssetObjectId();
            if (delta > 0) {
                return 1;
            }
            if (delta < 0) {
                return -1;
            }
            return 0;
        }

        // if order by creation date
        if (orderBy == ORDER_BY_CREATE_DATE) {
            // A missing created date counts as 0 ms (the epoch), so objects without one sort
            // before every object with a later date.
            long t1 = 0L;
            Date date1 = object1.getCreatedDateTime();
            if (date1 != null) {
                t1 = date1.getTime();
            }
            long t2 = 0L;
            Date date2 = object2.getCreatedDateTime();
            if (date2 != null) {
                t2 = date2.getTime();
            }
            double delta = t1 - t2;
            if (delta > 0) {
                return 1;
            }
            if (delta < 0) {
                return -1;
            }
            return 0;
        }
        // if order by modified date
        if (orderBy == ORDER_BY_MODIFY_DATE) {
            // Same rule as for the created date: a missing modified date counts as 0 ms and sorts
            // first.
            long t1 = 0L;
            Date date1 = object1.getLastModifiedDateTime();
            if (date1 != null) {
                t1 = date1.getTime();
            }
            long t2 = 0L;
            Date date2 = object2.getLastModifiedDateTime();
            if (date2 != null) {
                t2 = date2.getTime();
            }
            double delta = t1 - t2;
            if (delta > 0) {
                return 1;
            }
            if (delta < 0) {
                return -1;
            }
            return 0;
        }

        // nothing else...
        return 0;
    }

}
