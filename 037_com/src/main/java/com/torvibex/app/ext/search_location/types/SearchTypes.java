package com.torvibex.app.ext.search_location.types;

/**
 * Class that contains the Type Definition
 *
 */
public class SearchTypes {

    /**
     * There are the type of the search components
     */

    public static final String TYPE_LOCATION = "Location";
    /**
     * Each value is what one control's getType returns, so changing one changes what that control
     * reports.
     */
    public static final String TYPE_INTERSECTION = "Intersection";
    public static final String TYPE_ADDRESS_RANGE = "AddressRange";
    public static final String TYPE_GEOCODING_SERVICE = "GeocodingService";
    public static final String TYPE_COORDINATE = "Coordinate";

}
