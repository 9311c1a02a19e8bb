/*
 * Defines the string keys for metadata types, each built from one shared prefix, plus a list
 * holding every key. Small helpers classify a key, look up its localized user name or tooltip
 * through Settings, and validate dates. Date checking uses one shared, non-lenient
 * SimpleDateFormat: isDateCorrect runs cheap length and range tests on the text first and parses
 * with that format only at the end.
 */
package com.torvibex.orbit.core.coordinate.system.util;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.setting.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class MetaDataTypes {
    // ---------------------------------------- [CONSTANTS] ----------------------------------------------------------
    public final static String _METADATA_TYPE_PREFIX            = "metadata_type_";
    
    /**
     * Each key is the prefix plus a suffix, e.g. METADATA_TYPE_JOB is "metadata_type_job".
     */
    public final static String METADATA_TYPE_JOB                = _METADATA_TYPE_PREFIX + "job";
    public final static String METADATA_TYPE_COMMENT            = _METADATA_TYPE_PREFIX + "comment";

    public final static String METADATA_TYPE_COPYRIGHT          = _METADATA_TYPE_PREFIX + "copyright";
    public final static String METADATA_TYPE_COPYRIGHT_URL      = _METADATA_TYPE_PREFIX + "copyright_url";

    public final static String METADATA_TYPE_COLLECTION_DATE    = _METADATA_TYPE_PREFIX + "collection_date";
    public final static String METADATA_TYPE_COLLECTION_DATE_STOP = _METADATA_TYPE_PREFIX + "collection_date_stop";
    public final static String METADATA_TYPE_COLLECTION_VEHICLE = _METADATA_TYPE_PREFIX + "collection_vehicle";
    public final static String METADATA_TYPE_COLLECTION_SYSTEM  = _METADATA_TYPE_PREFIX + "collection_system";
    public final static String METADATA_TYPE_COLLECTION_DRIVER  = _METADATA_TYPE_PREFIX + "collection_driver";
    public final static String METADATA_TYPE_COLLECTION_OPERATOR = _METADATA_TYPE_PREFIX + "collection_operator";
    public final static String METADATA_TYPE_COLLECTION_TIMEZONE = _METADATA_TYPE_PREFIX + "collection_timezone";
    
    /**
     * Non-lenient parsing makes parse throw for a day that does not exist in its month, such as
     * "2021-02-30", instead of rolling it over into the next month.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    static { dateFormat.setLenient(false); }
    
    /**
     * Holds all 11 keys in declaration order.
     */
    public final static String[] METADATA_TYPE_LIST = {
        METADATA_TYPE_JOB,
        METADATA_TYPE_COMMENT,
        METADATA_TYPE_COPYRIGHT,
        METADATA_TYPE_COPYRIGHT_URL,
        METADATA_TYPE_COLLECTION_DATE,
        METADATA_TYPE_COLLECTION_DATE_STOP,
        METADATA_TYPE_COLLECTION_VEHICLE,
        METADATA_TYPE_COLLECTION_SYSTEM,
        METADATA_TYPE_COLLECTION_DRIVER,
        METADATA_TYPE_COLLECTION_OPERATOR,
        METADATA_TYPE_COLLECTION_TIMEZONE
    };

	
    // ---------------------------------------- [METHODS] ------------------------------------------------------------
    public static boolean isCollectionItem(String mtype) {
        // This is a substring test, so it matches every key that contains "collection_" anywhere,
        // which covers all seven collection keys. A null mtype throws a NullPointerException.
        return mtype.contains("collection_");
    }


    public static boolean isCopyrightItem(String mtype) {
        // Exact matches only; any other key, including a collection key, gives false.
        return mtype.equals(METADATA_TYPE_COPYRIGHT) || mtype.equals(METADATA_TYPE_COPYRIGHT_URL);
    }
        

    public static String getUserName(String mtype) {
        // The language key has the form "ext_panorama.<mtype>.username". The second argument is
        // mtype with the prefix removed, e.g. "metadata_type_collection_driver" becomes
        // "collection_driver".
        return Settings.getLanguage("ext_panorama." + mtype + ".username", mtype.replace(_METADATA_TYPE_PREFIX, ""));
    }

    
    public static String getTooltip(String mtype) {
        return Settings.getLanguage("ext_panorama." + mtype + ".tooltip", mtype.replace(_METADATA_TYPE_PREFIX, ""));
    }


    /**
     * Returns "yyyy-MM-dd", whose 10 characters set the required length in isDateCorrect.
     */
    public static String getDatePattern() {
        return dateFormat.toPattern();
    }

    
    /**
     * Checks a date of the form yyyy-MM-dd; an empty or null value is accepted.
     */
    public static boolean isDateCorrect(String dateValue) {
        try {
            if ( dateValue == null || dateValue.trim().length() == 0 ) {
                return true;
            }
            
            // After trimming, the value must have exactly as many characters as the pattern, i.e.
            // 10.
            if ( dateValue.trim().length() != getDatePattern().length() ) {
                return false;
            }

            String[] splitValue;
            // A value that does not split on '-' into exactly three parts fails here, e.g.
            // "2021/01/05".
            if ( (splitValue = Strings.split(dateValue, "-")) == null || splitValue.length != 3 ) {
                return false;
            }

            String year;
            if ( (year = splitValue[0]).length() != 4 ) {
                return false;
            }

            int yearValue;
            // The year must be a positive number; passing -1 as the second argument means a result
            // of -1 also fails the test.
            if ( (yearValue = Numbers.getInteger(year, -1)) <= 0 ) {
                return false;
            }

            String month;
            if ( (month = splitValue[1]).length() != 2 ) {
                return false;
            }

            int monthValue;
            // The month must be two characters and lie in 1..12.
            if ( (monthValue = Numbers.getInteger(month, -1)) <= 0 || monthValue > 12 ) {
                return false;
            }

            String day;
            if ( (day = splitValue[2]).length() != 2 ) {
                return false;
            }

            int dayValue;
            // This only checks the range 1..31; per-month limits are left to the non-lenient parse
            // below, where "2021-04-31" throws and ends up returning false.
            if ( (dayValue = Numbers.getInteger(day, -1)) <= 0 || dayValue > 31 ) {
                return false;
            }

            Date value;
            // A ParseException from the format is caught below, so it turns into false.
            if ( (value = dateFormat.parse(dateValue)) != null ) {
                return true;
            }
        }
        catch ( Exception error ) {
            // DO NOTHING
        }
        
        return false;
    }


    
}
