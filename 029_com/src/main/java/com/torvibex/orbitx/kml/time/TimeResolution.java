/*
 * Fixed set of time precisions, each wrapping one SimpleDateFormat pattern that is used both to
 * parse and to format KML time values.
 */
package com.torvibex.orbitx.kml.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TimeResolution {

    /**
     * XXX is an ISO 8601 offset such as "Z" or "+02:00".
     */
    public static final TimeResolution DateTime = new TimeResolution(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"));

    public static final TimeResolution Date = new TimeResolution(new SimpleDateFormat("yyyy-MM-dd"));

    public static final TimeResolution YearMonth = new TimeResolution(new SimpleDateFormat("yyyy-MM"));

    public static final TimeResolution Year = new TimeResolution(new SimpleDateFormat("yyyy"));
    private SimpleDateFormat format;

    private TimeResolution(SimpleDateFormat df) {
        format = df;
    }
    
    /**
     * Returns the instance held by the constant, so every caller shares it.
     */
    public DateFormat getFormat(){
        return format;
    }
}
