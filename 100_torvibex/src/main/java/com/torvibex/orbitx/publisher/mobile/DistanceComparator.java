package com.torvibex.orbitx.publisher.mobile;

import java.util.Comparator;

public final class DistanceComparator implements Comparator<PhotoObject> {

    @Override
    public final int compare(PhotoObject o1, PhotoObject o2) {
        Double d1 = o1.getSortDistance();
        // If either photo has no sort distance, the pair compares as equal.
        if (d1 == null) {
            return 0;
        }
        Double d2 = o2.getSortDistance();
        if (d2 == null) {
            return 0;
        }
        // Only the sign of the difference is used.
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
