package com.torvibex.app.ext.contextshare.model;

import java.util.Comparator;

/**
 * This compares two local resources according to the resource name
 */
public final class LocalResourceComparator implements Comparator<LocalResource> {
    
    /**
     * Compare
     * @param resource1 resource 1
     * @param resource2 resource 2
     * @return 0 if equals or <0 if resource1 comes before resource2
     */    
    @Override
    public final int compare(LocalResource resource1, LocalResource resource2) {
        // Compare the resource names ignoring case
        return resource1.getResourceName().compareToIgnoreCase(resource2.getResourceName());
    }
}
