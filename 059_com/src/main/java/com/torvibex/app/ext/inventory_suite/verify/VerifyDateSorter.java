package com.torvibex.app.ext.inventory_suite.verify;

import java.util.Comparator;

/**
 * Orders verify objects by verify date-time: objects never verified first, then the oldest
 * verified; equal dates keep the list order (count). The verify step starts at the first one.
 */
public class VerifyDateSorter implements Comparator<VerifyObject> {

    @Override
    public int compare(VerifyObject a, VerifyObject b) {
        int result = VerifyOrderBySorter.compareDates(a.getVerifyDateTime(), b.getVerifyDateTime());
        if (result != 0) {
            return result;
        }
        return Long.compare(a.getCount(), b.getCount());
    }
}
