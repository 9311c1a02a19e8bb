/*
 * Orders forward intersection couples by ascending summed XY distance, so sorting puts the
 * smallest sum first.
 */
package com.torvibex.app.ext.panorama.util;

import com.torvibex.app.ext.panorama.client.util.ForwardIntersectionCouple;

import java.util.Comparator;

public final class ForwardIntersectionCoupleComparator implements Comparator<ForwardIntersectionCouple> {
	
	@Override
    public final int compare(final ForwardIntersectionCouple o1, final ForwardIntersectionCouple o2) {
        final double distSum1 = o1.getSummedDistanceXY();
        final double distSum2 = o2.getSummedDistanceXY();
        final double diff = distSum1-distSum2;
        if (diff>0) {
            return 1;
        }
        if (diff<0) {
            return -1;
        }
        // Equal sums give 0, and so does a NaN difference, because both comparisons are false.
        return 0;
    }

}
