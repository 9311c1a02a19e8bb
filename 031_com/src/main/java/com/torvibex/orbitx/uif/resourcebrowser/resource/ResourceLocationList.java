package com.torvibex.orbitx.uif.resourcebrowser.resource;

import java.util.ArrayList;

/**
 * An ordered list of resource locations (folders, favourite places) without duplicates.
 */
public final class ResourceLocationList {

    private final ArrayList<ResourceLocation> locations = new ArrayList<ResourceLocation>();

    /**
     * @param location the location to add at the end (not added twice)
     */
    public synchronized void add(ResourceLocation location) {
        if (location != null && !locations.contains(location)) {
            locations.add(location);
        }
    }

    /**
     * @param location the location to remove
     */
    public synchronized void remove(ResourceLocation location) {
        locations.remove(location);
    }

    /**
     * @param location a location
     * @return true if it is in the list
     */
    public synchronized boolean contains(ResourceLocation location) {
        return locations.contains(location);
    }

    /**
     * @return the number of locations
     */
    public synchronized int count() {
        return locations.size();
    }

    /**
     * @param index the index
     * @return the location at the index
     */
    public synchronized ResourceLocation get(int index) {
        return locations.get(index);
    }
}
