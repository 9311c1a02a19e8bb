/*
 * Holds group type strings and colours paired with some of them. Theme and asset types each have
 * their own colour, five mapping types have none here, and the two multiset types share
 * COLOR_MULTISET. COLOR_THEME is built from RGB 51, 204, 255 through Colors.fromRGB. The other
 * colours are java.awt.Color constants.
 */
package com.torvibex.tool.group;

import com.torvibex.tool.Colors;

import java.awt.Color;

public final class GroupNames
{
    public static final String TYPE_THEME           = "theme";

    public static final Color  COLOR_THEME          = Colors.fromRGB(51, 204, 255);

    public static final String TYPE_ASSET           = "asset";

    public static final Color  COLOR_ASSET          = Color.ORANGE;

    public static final String TYPE_MAPPING_MOBILE       = "mobile";
    public static final String TYPE_MAPPING_UAS          = "uas";
    public static final String TYPE_MAPPING_INDOOR       = "indoor";
    public static final String TYPE_MAPPING_OBLIQUE      = "oblique";
    public static final String TYPE_MAPPING_TERRESTRIAL  = "terrestrial";

    public static final String TYPE_MULTISET_ADVANCED          = "multiset_advanced";
    public static final String TYPE_MULTISET_SIMPLIFIED        = "multiset_simplified";

    public static final Color  COLOR_MULTISET = Color.CYAN;
}
