/*
 * Parses a KML time string by trying each TimeResolution from finest to coarsest and returning the
 * first one that matches, together with the parsed date.
 */
package com.torvibex.orbitx.kml.time;

import com.torvibex.tool.generic.Pair;

import java.util.Date;

public class DateTime {

    public DateTime() {
    }
    
    /**
     * The order is DateTime, Date, YearMonth, Year. For example, "2021-07" fails the first two
     * patterns and comes back with YearMonth. Parse failures are swallowed, so the method returns
     * null rather than throwing when no pattern matches.
     */
    public static Pair<TimeResolution,Date> parseDateTime(String dateTime) throws Exception{
    //First try to create a DateTime with a resolution of seconds
        TimeResolution res = TimeResolution.DateTime;
        Date d = null;
        try {
            d = res.getFormat().parse(dateTime);
        } catch (Exception e) {
        }
        if(d == null){
            res = TimeResolution.Date;
            try {
                d = res.getFormat().parse(dateTime);
            } catch (Exception e) {
            }
        }
        if(d == null){
            res = TimeResolution.YearMonth;
            try {
                d = res.getFormat().parse(dateTime);
            } catch (Exception e) {
            }
        }
        if(d == null){
            res = TimeResolution.Year;
            try {
                d = res.getFormat().parse(dateTime);
            } catch (Exception e) {
            }
        }
        if(d != null){
            Pair<TimeResolution,Date> ret = new Pair<TimeResolution,Date>(res,d);
            return ret;
        }
        return null;
    }
   
}
