/*
 * Helpers that prepare values for XML output. They wrap attributes as data keys, transform
 * coordinates to CRS code 4326, turn date and time strings into one timestamp form, and escape XML
 * special and whitespace characters. The three date methods share static SimpleDateFormat
 * instances and are synchronized on the class, so they never use those formatters at the same time
 * as each other.
 */
package com.torvibex.app.ext.bi_report.client;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.tool.datakey.DataKey;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Utility class that offers some functions to help getting the right XML structure
 */

public final class XMLConversion {

    /**
     * FORMAAT1 is the output format of all three date methods. The other formats are used to parse
     * input, chosen by its length or separators.
     */
    public static final SimpleDateFormat FORMAAT1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public static final SimpleDateFormat FORMAAT2 = new SimpleDateFormat("yyyyMMdd");

    public static final SimpleDateFormat FORMAAT3 = new SimpleDateFormat("dd/MM/yyyy");

    public static final SimpleDateFormat FORMAAT4 = new SimpleDateFormat("HH:mm");

    public static final SimpleDateFormat FORMAAT5 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    public static final SimpleDateFormat FORMAAT6 = new SimpleDateFormat("yyyyMMddHHmmss");

    public static final SimpleDateFormat FORMAAT7 = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    public static final SimpleDateFormat FORMAAT8 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");


    /**
     * A null attribute becomes an empty value. Otherwise its string form is used; e.g. Integer 5
     * gives "5".
     */
    public static DataKey getKey(String key, Object attribute ) {

        String waarde = "";
        if( attribute != null) {
            waarde = attribute +"";
        }

        DataKey dk = new DataKey(key, waarde);

        return dk;
    }

     public static Coordinate formatCoordToWGS(String inputCRS, Coordinate coord ) {

         // A new transform from inputCRS to code 4326 is built on every call.
         CRSTransform applyCRS = new CRSTransform(inputCRS, "4326");

         return applyCRS.transform(coord);
    }
    

     public static Coordinate formatBelCoordToWGS(Coordinate coord ) {

         return formatCoordToWGS("31370", coord );
    }


    /**
     * Turns an HHMM or HMM string into a time with zero seconds; e.g. "0930" gives "09:30:00" and
     * "930" gives "9:30:00". Null or any other length gives an empty string.
     */
    public static String convertHourMinutes(String dk) {

        String uur = "";

        if (dk == null) {
            return uur;
        }

        if (dk.length()==4) {

            uur = dk.substring(0,2) + ":" + dk.substring(2,4) + ":00";

        } else if (dk.length()==3) {
            uur = dk.substring(0,1) + ":" + dk.substring(1,3) + ":00";
        }
        
        return uur;
    }

    /**
     * A date containing '/' is read as dd/MM/yyyy, otherwise as yyyyMMdd. A missing time defaults
     * to 00:00, and only its hour and minute replace those of the date. E.g. a time of "14:05"
     * gives a result ending in T14:05:00.000. Unparseable input throws ParseException.
     */
    public static synchronized String getIOSFormaatPolUtil(String datum, String uur) throws Exception {

        if( datum == null || datum.length()==0) {
            return "";
        }
        if( uur == null || uur.length() == 0 ) {
            uur = "00:00";
        }
        
        Date d = null;
        boolean pol = false;

        if(datum.contains("/")) {
            d = FORMAAT3.parse(datum);
            pol = true;
        } else {
            d = FORMAAT2.parse(datum);
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(d);

        Date uurD = FORMAAT4.parse(uur);
        GregorianCalendar calUur = new GregorianCalendar();
        calUur.setTime(uurD);

        cal.set(Calendar.HOUR_OF_DAY, calUur.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, calUur.get(Calendar.MINUTE));
        
        String dateReturn = "";
        
        dateReturn = FORMAAT1.format(cal.getTime());
        
        
        return dateReturn;

    }

    /**
     * Null, empty input, or any input containing "null" gives an empty string. A 16-character
     * input is read from its first 14 characters as yyyyMMddHHmmss; otherwise '/' selects
     * dd/MM/yyyy HH:mm:ss and anything else dd-MM-yyyy HH:mm:ss. The millisecond count is
     * formatted, which DateFormat accepts as a Number.
     */
    public static synchronized String getIOSFormaatAVL(String datum) throws Exception{
        
            if( datum == null || datum.length()==0) {
                return "";
            }
            
            if( datum.contains("null")) {
                return "";
            }

            Date d = null;
        
            if( datum.length() == 16 ) {

                String test = datum.substring(0, 14);
                d = FORMAAT6.parse(test);

            } else {
                if (datum.contains("/")) {
                    d = FORMAAT8.parse(datum);
                } else {
                    d = FORMAAT5.parse(datum);
                }
            }


        String dateReturn = "";
        
        dateReturn = FORMAAT1.format(d.getTime());
        
        

        return dateReturn;

    }
    
    /**
     * Applies the same empty and "null" checks as getIOSFormaatAVL, then accepts only the
     * yyyy.MM.dd HH:mm:ss form.
     */
    public static synchronized String getIOSFormaatAIM(String datum) throws Exception{
        
            if( datum == null || datum.length()==0) {
                return "";
            }
            
            if( datum.contains("null")) {
                return "";
            }

            Date d = FORMAAT7.parse(datum);
        
        String dateReturn = "";
        
        dateReturn = FORMAAT1.format(d.getTime());
        
        

        return dateReturn;

    }

    /**
     * Walks from the end, so inserting a longer replacement never shifts the positions still to be
     * checked, and inserted text is never scanned again. E.g. replacing 'a' by "xy" in "aba" gives
     * "xybxy". A null input throws NullPointerException.
     */
    public static String replaceChar(String input, char origin, String repl) {

        for (int i = input.length()-1; i >= 0; i-- ) {
            if (input.charAt(i) == origin) {
                input = input.substring(0,i) + repl + input.substring(i+1);
            }
        }

        return input;
    }
    
    /**
     * Escapes the five XML special characters to named entities, and line feed, carriage return
     * and tab to numeric references, so XML parsers keep them instead of normalizing them to
     * spaces inside attribute values.
     */
    public static String getXMLString(String input){
        
        // '&' first, so the entities added below are not escaped again
        input = XMLConversion.replaceChar(input, (char)38, "&amp;");
        input = XMLConversion.replaceChar(input, (char)60, "&lt;");
        input = XMLConversion.replaceChar(input, (char)62, "&gt;");
        input = XMLConversion.replaceChar(input, (char)34, "&quot;");
        input = XMLConversion.replaceChar(input, (char)39, "&apos;");
        
        input = XMLConversion.replaceChar(input, (char)10, "&#10;");
        input = XMLConversion.replaceChar(input, (char)13, "&#13;");
        input = XMLConversion.replaceChar(input, (char)9, "&#9;");
         
         return input;
    }
    
    
    private XMLConversion() {}


}
