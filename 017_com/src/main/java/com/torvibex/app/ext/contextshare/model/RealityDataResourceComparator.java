package com.torvibex.app.ext.contextshare.model;

import java.util.Comparator;

/**
 * This compares two RealityData resources according to the name
 */
public final class RealityDataResourceComparator implements Comparator<RealityDataResource> {
    
    /**
     * Compare
     * @param resource1 resource 1
     * @param resource2 resource 2
     * @return 0 if equals or <0 if resource1 comes before resource2
     */
    @Override
    public final int compare(RealityDataResource resource1, RealityDataResource resource2) {
        // Compare the names 
        return resource1.getName().compareTo(resource2.getName());
    }
}
