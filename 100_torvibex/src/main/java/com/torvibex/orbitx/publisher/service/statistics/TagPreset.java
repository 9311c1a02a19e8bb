/*
 * Pairs a tag with a usage count and writes both to a DataKey, skipping any that are null.
 */
package com.torvibex.orbitx.publisher.service.statistics;

import com.torvibex.tool.datakey.DataKey;

public class TagPreset {
    public String tag;
    public Integer count;
    public TagPreset(){
        tag = null;
        count = null;
    }
    /**
     * A new preset counts its first use, so count starts at one.
     */
    public TagPreset(String tag){
        this.tag = tag;
        this.count = 1;
    }
    public TagPreset(String tag, Integer count){
        this.tag = tag;
        this.count = count;
    }
    /**
     * If count is null, as after the no-argument constructor, unboxing throws
     * NullPointerException.
     */
    public void countUp(){
        this.count++;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public DataKey toDataKey(DataKey dataKey) {
        if(this.tag!=null) {
            dataKey.addChild(new DataKey("tag", this.tag));
        }
        if(this.count!=null) {
            dataKey.addChild(new DataKey("count", this.count.toString()));
        }
        return dataKey;
    }
}
