/*
 * Records one throughput sample, with a slot index, a start time held as a number and as text, and
 * in and out totals, for output as DataKey children.
 */
package com.torvibex.orbitx.publisher.service.statistics;

import com.torvibex.tool.datakey.DataKey;

public class TroughputDataPoint {
    public Integer index;
    public Long start;
    public String start_date;
    public Long in;
    public Long out;

    public TroughputDataPoint(){
        this.index = null;
        this.start = null;
        this.in = null;
        this.out = null;
        this.start_date = null;
    }
    /**
     * The argument order is index, start, start_date, in, out.
     */
    public TroughputDataPoint(Integer index, Long start, String start_date, Long in, Long out){
        this.index = index;
        this.start = start;
        this.in = in;
        this.out = out;
        this.start_date = start_date;
    }
    /**
     * Adds children for the non-null fields in the order index, start, in, out, start_date, so
     * start_date comes last even though it is declared third.
     */
    public DataKey toDataKey(DataKey dataKey) {
        if(this.index!=null) {
            dataKey.addChild(new DataKey("index", this.index.toString()));
        }
        if(this.start!=null) {
            dataKey.addChild(new DataKey("start", this.start.toString()));
        }
        if(this.in!=null) {
            dataKey.addChild(new DataKey("in", this.in.toString()));
        }
        if(this.out!=null) {
            dataKey.addChild(new DataKey("out", this.out.toString()));
        }
        if(this.start_date!=null) {
            dataKey.addChild(new DataKey("start_date", this.start_date.toString()));
        }
        return dataKey;
    }
}
