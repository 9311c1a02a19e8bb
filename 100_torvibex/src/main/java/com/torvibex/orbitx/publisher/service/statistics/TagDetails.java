/*
 * Holds per-tag totals for resources, resource groups, models and publications, and writes the
 * non-null ones as named children of a DataKey.
 */
package com.torvibex.orbitx.publisher.service.statistics;

import com.torvibex.tool.datakey.DataKey;

public class TagDetails {
    public String tag;
    public Integer resources;
    public Integer resourceGroups;
    public Integer models;
    public Integer publications;

    /**
     * All fields stay null, so toDataKey adds no children at all.
     */
    public TagDetails(){
        tag = null;
        resources = null;
        resourceGroups = null;
        models = null;
        publications = null;
    }

    /**
     * Counters start at zero rather than null, so toDataKey writes all five children even before
     * any counting.
     */
    public TagDetails(String tag){
        this.tag = tag;
        resources = 0;
        resourceGroups = 0;
        models = 0;
        publications = 0;
    }
    /**
     * Adds one child per non-null field in the order tag, resources, resourceGroups, models,
     * publications, and returns the same node it was given.
     */
    public DataKey toDataKey(DataKey dataKey) {
        if(this.tag!=null) {
            dataKey.addChild(new DataKey("tag", this.tag));
        }
        if(this.resources!=null) {
            dataKey.addChild(new DataKey("resources", this.resources.toString()));
        }
        if(this.resourceGroups!=null) {
            dataKey.addChild(new DataKey("resourceGroups", this.resourceGroups.toString()));
        }
        if(this.models!=null) {
            dataKey.addChild(new DataKey("models", this.models.toString()));
        }
        if(this.publications!=null) {
            dataKey.addChild(new DataKey("publications", this.publications.toString()));
        }
        return dataKey;
    }
}
