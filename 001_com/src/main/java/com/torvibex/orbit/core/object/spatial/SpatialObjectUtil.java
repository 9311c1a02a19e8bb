/*
 * Converts spatial object types between numeric codes, upper-case names, mixed-case labels and
 * icons. describeType and describeType2 turn a code into a name, parseType turns a name back into
 * a code, and getObjectSpatialTypeIcon picks an icon from a name. The round trip is not symmetric:
 * code 2 describes as PATH, but PATH parses back to 5, and POLYLINE has a parse entry but no
 * describe entry.
 */
package com.torvibex.orbit.core.object.spatial;

import com.torvibex.tool.Strings;
import com.torvibex.tool.resource.Resources;

import javax.swing.ImageIcon;

/**
* Utility class SpatialObject related features
*
**/

public class SpatialObjectUtil
{
    /** Point type */
    public static final String TYPE_POINT = "POINT";
	
    /** Path type */
    public static final String TYPE_PATH = "PATH";
    
    /** Line type */
    public static final String TYPE_LINE = "LINE";
    
    /** PolyLine type */
    public static final String TYPE_POLYLINE = "POLYLINE";

    /** Area type */
    public static final String TYPE_AREA = "AREA";

    /** Image type */
    public static final String TYPE_IMAGE = "IMAGE";
    
    /**
     * Describes the specified SpatialObject type.
     */
    public static String describeType(final int type)
    {
    	// numeric codes: 1 point, 2 path, 5 line, 6 area, 3 image
    	if (type == 1) {
    		return TYPE_POINT;
    	}
    	else if (type == 2) {
    		return TYPE_PATH;
    	}
    	else if (type == 5) {
    		return TYPE_LINE;
    	}
    	else if (type == 6) {
    		return TYPE_AREA;
    	}
    	else if (type == 3) {
    		return TYPE_IMAGE;
    	}
    	else {
    		// Unknown codes are not rejected but described with their number, so 4 gives
    		// "UNKNOWN:4".
    		return "UNKNOWN:" + type;
    	}
    }
    
    /**
     * Describes the specified SpatialObject type.
     */
    public static String describeType2(final int type)
    {
    	// Uses the same code-to-type mapping as describeType, returning mixed-case labels instead
    	// of the TYPE_ constants.
    	if (type == 1) {
    		return "Point";
    	}
    	else if (type == 2) {
    		return "Path";
    	}
    	else if (type == 5) {
    		return "Line";
    	}
    	else if (type == 6) {
    		return "Area";
    	}
    	else if (type == 3) {
    		return "Image";
    	}
    	else {
    		// An unmatched code gives "Unknown:" plus the number, so 7 gives "Unknown:7".
    		return "Unknown:" + type;
    	}
    }
    
    /**
     * Parses a SpatialObject type.
     */
    public static int parseType(String s)
    {
    	// Matching goes through Strings.equalsIgnoreCase, so "point" and "Point" both give 1.
    	if (Strings.equalsIgnoreCase(s, SpatialObjectUtil.TYPE_POINT)) {
    		return 1;
    	}
    	else if (Strings.equalsIgnoreCase(s, SpatialObjectUtil.TYPE_POLYLINE)) {
    		// POLYLINE, PATH and LINE all give 5, so parseType(describeType(2)) yields 5, not 2.
    		return 5;
    	}
    	else if (Strings.equalsIgnoreCase(s, SpatialObjectUtil.TYPE_PATH)) {
    		return 5;
    	}
       	else if (Strings.equalsIgnoreCase(s, SpatialObjectUtil.TYPE_LINE)) {
    		return 5;
    	}
    	else if (Strings.equalsIgnoreCase(s, SpatialObjectUtil.TYPE_AREA)) {
    		return 6;
    	}
    	else if (Strings.equalsIgnoreCase(s, SpatialObjectUtil.TYPE_IMAGE)) {
    		return 3;
    	}
    	else {
    		// Any name outside the six constants throws, and the message quotes the rejected
    		// string.
    		throw new IllegalArgumentException(
    				"SpatialObject : Illegal spatial component type '" + s + "'");
    	}
    }
    
    /**
     * Returns the icon that defines the specified spatial type, or null.
     */
    public static ImageIcon getObjectSpatialTypeIcon(final String spatialType)
    {
        // Unlike parseType, matching is exact and case-sensitive, so "point" gets no icon; PATH
        // and POLYLINE also fall through to null.
        if (spatialType == null) {
            return null;
        }
        else if (spatialType.equals(SpatialObjectUtil.TYPE_POINT)) {
            return Resources.getImageIcon("DSItem-Type-Point.gif");
        }
        else if (spatialType.equals(SpatialObjectUtil.TYPE_LINE)) {
            return Resources.getImageIcon("DSItem-Type-Line.gif");
        }
        else if (spatialType.equals(SpatialObjectUtil.TYPE_AREA)) {
            return Resources.getImageIcon("DSItem-Type-Area.gif");
        }
        else if (spatialType.equals(SpatialObjectUtil.TYPE_IMAGE)) {
            // The IMAGE type is shown with the raster icon resource.
            return Resources.getImageIcon("DSItem-Type-Raster.gif");
        }
        else {
            return null;
        }
    }
}
