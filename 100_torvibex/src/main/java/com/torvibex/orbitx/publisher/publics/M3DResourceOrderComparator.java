package com.torvibex.orbitx.publisher.publics;

import java.util.Comparator;
import java.util.List;

/**
 * Orders resources by their index in the given list, which is kept by reference, not copied. Resources
 * missing from the list sort after those present in it and compare as equal to each other.
 */
public class M3DResourceOrderComparator implements Comparator<M3DResource> {

    private List<M3DResource> resourceOrder;

    public M3DResourceOrderComparator(List<M3DResource> resourceOrder) {
        this.resourceOrder = resourceOrder;
    }

    @Override
    public int compare(M3DResource a, M3DResource b) {
        int indexA = resourceOrder.indexOf(a);
        int indexB = resourceOrder.indexOf(b);
        if (indexA < 0 || indexB < 0) {
            return Boolean.compare(indexA < 0, indexB < 0);
        } else if (indexA < indexB) {
            return -1;
        } else if (indexA == indexB) {
            return 0;
        } else if (indexA > indexB) {
            return 1;
        } else {
            return -1;
        }
    }
}
