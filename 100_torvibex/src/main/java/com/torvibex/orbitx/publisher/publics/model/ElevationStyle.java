/*
 * Provides fixed color maps by name. The first call to getNamedMap parses every map's hex colors
 * through Colors.parseColor into static arrays, and each call then picks one array by exact,
 * case-sensitive name. Seven names are known: basic, altitude, orbit, soft, grey, deep and bright.
 * Any other name yields null, and the arrays returned are the shared static instances.
 */
package com.torvibex.orbitx.publisher.publics.model;

import com.torvibex.tool.Colors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class ElevationStyle {

    // Color maps with colors from predefined specifications
    private static Color[] basic = null;
    private static Color[] orbit = null;
    private static Color[] soft = null;
    private static Color[] altitude = null;
    private static Color[] grey = null;
    private static Color[] deep = null;
    private static Color[] bright = null;

    /**
     * Gets a color map from a named specification
     *
     * @param name The name of the color map
     * @return The colors, or null if the name is not known
     */
    public static Color[] getNamedMap(String name) {
	// Build all maps on first use
	if (basic == null ) {
	    // The basic is just straight colors
	    List<Color> list = new ArrayList<Color>();
	    // Six colors; array positions follow the order of the add calls.
	    list.add(Colors.parseColor("#0000C8", null));
	    list.add(Colors.parseColor("#00C8C8", null));
	    list.add(Colors.parseColor("#00C800", null));
	    list.add(Colors.parseColor("#C8C800", null));
	    list.add(Colors.parseColor("#C80000", null));
	    list.add(Colors.parseColor("#C800C8", null));
	    basic = list.toArray(new Color[0]);

	    // The orbit map
	    list = new ArrayList<Color>();
	    // Seven colors. The list is replaced with a fresh ArrayList before each map, so no map
	    // picks up the previous map's entries.
	    list.add(Colors.parseColor("#AE53AB", null));
	    list.add(Colors.parseColor("#1D419A", null));
	    list.add(Colors.parseColor("#1F7FBF", null));
	    list.add(Colors.parseColor("#2DAD55", null));
	    list.add(Colors.parseColor("#F7DF20", null));
	    list.add(Colors.parseColor("#F79220", null));
	    list.add(Colors.parseColor("#D3522A", null));
	    orbit = list.toArray(new Color[0]);

	    // The soft map
	    list = new ArrayList<Color>();
	    // Seven colors.
	    list.add(Colors.parseColor("#CB5254", null));
	    list.add(Colors.parseColor("#CCA552", null));
	    list.add(Colors.parseColor("#7ECC52", null));
	    list.add(Colors.parseColor("#52CC99", null));
	    list.add(Colors.parseColor("#5270CC", null));
	    list.add(Colors.parseColor("#A352CC", null));
	    list.add(Colors.parseColor("#CC5254", null));
	    soft = list.toArray(new Color[0]);

	    // The altitude scales from blue to green to brown
	    list = new ArrayList<Color>();
	    // Three colors.
	    list.add(Colors.parseColor("#2D3BA0", null));
	    list.add(Colors.parseColor("#2DA04B", null));
	    list.add(Colors.parseColor("#A0522D", null));
	    altitude = list.toArray(new Color[0]);

	    // The grey uses grey colors scaling from white to black
	    list = new ArrayList<Color>();
	    // Two colors only, so getNamedMap("grey") returns an array of length 2.
	    list.add(Colors.parseColor("#EFEFEF", null));
	    list.add(Colors.parseColor("#1E1E1E", null));
	    grey = list.toArray(new Color[0]);

	    // The deep uses a wider range of colors
	    list = new ArrayList<Color>();
	    // Sixteen colors, tied with bright as the longest maps.
	    list.add(Colors.parseColor("#741783", null));
	    list.add(Colors.parseColor("#B41574", null));
	    list.add(Colors.parseColor("#8F0524", null));
	    list.add(Colors.parseColor("#AC5226", null));
	    list.add(Colors.parseColor("#EB8A26", null));
	    list.add(Colors.parseColor("#BAC127", null));
	    list.add(Colors.parseColor("#8CC127", null));
	    list.add(Colors.parseColor("#27975A", null));
	    list.add(Colors.parseColor("#1294B7", null));
	    list.add(Colors.parseColor("#1057B7", null));
	    list.add(Colors.parseColor("#2D3E8C", null));
	    list.add(Colors.parseColor("#5630B4", null));
	    list.add(Colors.parseColor("#805FCA", null));
	    list.add(Colors.parseColor("#766E87", null));
	    list.add(Colors.parseColor("#C3BFBC", null));
	    list.add(Colors.parseColor("#B194B6", null));
	    deep = list.toArray(new Color[0]);

	    // The bright uses a range of saturated RGB colors
	    list = new ArrayList<Color>();
	    // Sixteen colors.
	    list.add(Colors.parseColor("#C826EC", null));
	    list.add(Colors.parseColor("#F4209F", null));
	    list.add(Colors.parseColor("#E93A3D", null));
	    list.add(Colors.parseColor("#FF732D", null));
	    list.add(Colors.parseColor("#FFBE35", null));
	    list.add(Colors.parseColor("#FDFF37", null));
	    list.add(Colors.parseColor("#AFFF33", null));
	    list.add(Colors.parseColor("#60E53B", null));
	    list.add(Colors.parseColor("#17E8F0", null));
	    list.add(Colors.parseColor("#25B3FF", null));
	    list.add(Colors.parseColor("#2978FF", null));
	    list.add(Colors.parseColor("#0049F0", null));
	    list.add(Colors.parseColor("#6F47FF", null));
	    list.add(Colors.parseColor("#D1CAE8", null));
	    list.add(Colors.parseColor("#E1DEE4", null));
	    list.add(Colors.parseColor("#F2D7FF", null));
	    bright = list.toArray(new Color[0]);
	}

	// String.equals matches exactly, so "Grey" or " grey" fall through to null. A null name throws
	// NullPointerException here, after the maps are built.
	if (name.equals("basic")) {
	    // The caller receives the static array itself, so writing into it changes the map for
	    // every later call.
	    return basic;
	}
	else if (name.equals("altitude")) {
	    return altitude;
	}
	else if (name.equals("orbit")) {
	    return orbit;
	}
	else if (name.equals("soft")) {
	    return soft;
	}
	else if (name.equals("grey")) {
	    return grey;
	}
	else if (name.equals("deep")) {
	    return deep;
	}
	else if (name.equals("bright")) {
	    return bright;
	}
	else {
	    // Unknown names return null rather than a default map, so the result must be checked.
	    return null;
	}
    }

}
