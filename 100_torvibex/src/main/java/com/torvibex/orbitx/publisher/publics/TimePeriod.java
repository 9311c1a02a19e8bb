package com.torvibex.orbitx.publisher.publics;

import com.torvibex.tool.Numbers;

import java.util.Date;

/**
 * start and stop are public and unchecked, so start may be after stop. The methods use both
 * directly, so a null field throws.
 */
public class TimePeriod {

    public Date    start;
    public Date    stop;

    /**
     * Create a time period
     *
     * @param start The start date
     * @param stop The stop date
     */
    public TimePeriod(Date start, Date stop) {
       this.start = start;
       this.stop = stop;
    }

    /**
     * Create a time period
     *
     * @param startTimestamp The start in timestamp format in seconds
     * @param stopTimestamp The stop in timestamp format in seconds
     */
    public static TimePeriod fromTimestamps(double startTimestamp, double stopTimestamp) {
       // Seconds become milliseconds: 1.5 becomes 1500.0 before Numbers.doubleToLong turns it into
       // a long.
       return new TimePeriod(
	  new Date(Numbers.doubleToLong(startTimestamp * 1000d)),
	  new Date(Numbers.doubleToLong(stopTimestamp * 1000d)));
    }

    /**
     * Create a time period
     *
     * @param startDate The start date
     * @param stopDate The stop date
     */
    public static TimePeriod fromDates(Date startDate, Date stopDate) {
       return new TimePeriod(startDate, stopDate);
    }


    /**
     * Check if the time period overlaps a given time period
     *
     * @param timePeriod The time period to check with
     * @return True if there is overlap
     */
    public boolean hasOverlapWith(TimePeriod timePeriod) {

       // Entirely before or entirely after the given period means no overlap
       if (this.start.compareTo(timePeriod.start) < 0 && this.stop.compareTo(timePeriod.start) < 0) {
	  // Both comparisons are strict, so a period whose stop equals the other's start is not
	  // rejected and counts as overlapping.
	  return false;
       }
       else if (this.start.compareTo(timePeriod.stop) > 0 && this.stop.compareTo(timePeriod.stop) > 0) {
	  return false;
       }
       else {
	  // Have some overlap
	  return true;
       }
    }

    public String toString() {
	StringBuilder str = new StringBuilder();
	str.append("Date");
	str.append("[");
	str.append("start=").append(this.start.toString());
	str.append(",");
	str.append("stop=").append(this.stop.toString());
	str.append("]");
	return str.toString();
    }
    
}
