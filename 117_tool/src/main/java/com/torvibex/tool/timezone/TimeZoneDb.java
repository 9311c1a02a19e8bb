package com.torvibex.tool.timezone;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Time zone database.
 */
public class TimeZoneDb {
	/**
	 * Get time zone names.
	 * 
	 * @return Time zone names.
	 */
	public static String[] getTimeZoneNames() {
		// Arrays.asList gives a fixed-size list backed by the array, which Collections.sort may
		// still reorder. IDs end up in case-sensitive String order.
		List timeZoneIds = Arrays.asList(TimeZone.getAvailableIDs());
		Collections.sort(timeZoneIds);
		return (String[]) timeZoneIds.toArray(new String[0]);
	}
	
	/**
	 * Get the total shift (including any DST).
	 * 
	 * @param zoneId Zone id.
	 * @param timestamp Timestamp to get the time zone at.
	 * @return Total offset in milliseconds.
	 */
	public static double getTimeZoneTotalOffset(String zoneId, long timestamp) {
		TimeZone tz = TimeZone.getTimeZone(zoneId);
		// Offset from UTC in milliseconds at that instant, with DST included. An unknown ID falls
		// back to GMT and gives 0. For example, a UTC+1 zone during summer time gives 7200000.
		double totalOffset = (double)tz.getOffset(timestamp);
		return totalOffset;
	}
}
