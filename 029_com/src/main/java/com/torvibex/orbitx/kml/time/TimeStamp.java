/*
 * Models a KML TimeStamp as one instant plus the precision it was read at. The factory methods
 * build it from Unix seconds or from a Date. deserialize reads the when child through
 * DateTime.parseDateTime, and serialize writes when back at full date-time precision.
 */
package com.torvibex.orbitx.kml.time;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Node;

public class TimeStamp extends TimePrimitive{
    
    private TimeResolution resolution;
    private Date time;

    public TimeStamp() {
    }

    public Date getTime() {
        return time;
    }
    
    @Override
    public String getElementName() {
        return "TimeStamp";
    }
    /**
     * Takes seconds, not milliseconds, so an input of 1 becomes a Date 1000 ms after the epoch.
     */
    public static TimeStamp createUnix(long time){
        TimeStamp ts = new TimeStamp();
        ts.resolution = TimeResolution.DateTime;
        ts.time = new Date(Numbers.mulLongInt(time, 1000));                 
        return ts;
    }
    public static TimeStamp createDate(Date date){
        TimeStamp ts = new TimeStamp();
        ts.resolution = TimeResolution.DateTime;
        ts.time = date;
        return ts;
    }   
    
    public static Date parseDateTimeString(String dateTime) throws ParseException{
        return TimeResolution.DateTime.getFormat().parse(dateTime);
    }
    
    /**
     * Takes milliseconds and formats in the default time zone, so 0 gives 1970-01-01T00:00:00Z
     * when that zone is UTC.
     */
    public static String getDateTimeString(long time){
        return TimeResolution.DateTime.getFormat().format(new Date(time));
    }
    
    public static String getDateString(long time){
        return TimeResolution.Date.getFormat().format(new Date(time));
    }
    
    @Override
    public void deserialize(Node node) throws Exception{
        super.deserialize(node);
        String timeVal = XMLDocuments.getChildValue(node, "when", null);
        Pair<TimeResolution,Date> res = DateTime.parseDateTime(timeVal);
        // If when is missing or matches no pattern, the earlier resolution and time stay
        // unchanged.
        if(res != null){
            resolution = res.getElement0();
            time = res.getElement1();
        }
    }
    
    @Override
    public Node serialize(Node node){
        Node n=super.serialize(node);
        // Always writes at DateTime precision, whatever resolution was read in.
        XMLDocuments.appendElement(n, "when", getDateTimeString(time.getTime()));
        return n;
    }
}
