/*
 * Groups SessionDataPoint arrays by hour, day, week and month; all four are null from the
 * no-argument constructor.
 */
package com.torvibex.orbitx.publisher.publics.model;

import com.torvibex.tool.datakey.DataKey;

public class SessionRange {
    public SessionDataPoint[] hours;
    public SessionDataPoint[] days;
    public SessionDataPoint[] weeks;
    public SessionDataPoint[] months;

    public SessionRange() {
        this.hours = null;
        this.days = null;
        this.weeks = null;
        this.months = null;
    }

    public SessionRange(SessionDataPoint[] hours, SessionDataPoint[] days, SessionDataPoint[] weeks, SessionDataPoint[] months) {
        this.hours = hours;
        this.days = days;
        this.weeks = weeks;
        this.months = months;
    }

    /**
     * Returns the key unchanged; none of the four arrays is written into it.
     */
    public DataKey toDataKey(DataKey dataKey) {
        // Nothing
        return dataKey;
    }
}
