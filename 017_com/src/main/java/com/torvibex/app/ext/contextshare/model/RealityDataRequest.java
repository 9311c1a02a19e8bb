package com.torvibex.app.ext.contextshare.model;

import com.torvibex.mapping3d.model.resource.Resource;

import java.util.ArrayList;

/**
 * RealityDataRequest
 */
public final class RealityDataRequest {
    /**
     * The list passed in is kept, not copied, so adds and clears here are seen by the caller and
     * the other way round.
     */
    private ArrayList<Resource> resources;

    /**
     * Constructor
     * @param resources resources
     */
    public RealityDataRequest(ArrayList<Resource> resources) {
        // A null list becomes an empty one, so the other methods never meet null.
        if (resources == null) {
            this.resources = new ArrayList<Resource>();
        } else {
            this.resources = resources;
        }        
    }
    
    /**
     * Add Resource
     * @param resource resource
     */
    public final void addResource(Resource resource) {
        resources.add(resource);
    }
        
    /**
     * Clear resources
     */
    public final void clearResources() {
        resources.clear();
    }
    
    /**
     * Size
     * @return size
     */
    public final int size() {
        return resources.size();
    }
    
    /**
     * Get resource
     * @param i index
     * @return resource at index i
     */
    public final Resource getResource(int i) {
        // Throws for i outside 0 to size() - 1.
        return resources.get(i);
    }
    
    /**
     * Get Resources
     * @return list of resources
     */
    public final Resource[] getResources() {
        // Returns a new array, so changing it leaves the list as it is.
        return resources.toArray(new Resource[0]);
    }
}
