/*
 * Orders photos by ascending sort distance, placing photos that have no distance last.
 */
package com.torvibex.orbitx.publisher.mobile;

import java.util.Comparator;

public final class DistanceComparator implements Comparator<PhotoObject> {

    @Override
    public final int compare(PhotoObject o1, PhotoObject o2) {
        Double d1 = o1.getSortDistance();
        Double d2 = o2.getSortDistance();
        // A photo with no sort distance orders after one that has it.
        if (d1 == null) {
            return d2 == null ? 0 : 1;
        }
        if (d2 == null) {
            return -1;
        }
        // Only the sign of the difference is returned, so 2.5 against 4.0 gives -1, and NaN
        // distances compare as equal.
        double res = d1 - d2;
        if (res > 0.0) {
            return 1;
        }
        if (res < 0) {
            return -1;
        }
        return 0;
    }

}
