package com.torvibex.orbitx.kml.style;

import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.awt.Color;

public class KMLColor {
	public final static String MODULE = "KMLColor";
	
	/**
	 * Returns the color as a KML hexadecimal string.
	 * @param color
	 * @return
	 */
	public static String toString(Color color){
		// Value of the form: aabbggrr
		return Strings.lpad(Numbers.toHexString(color.getAlpha()), 2, '0')+
				Strings.lpad(Numbers.toHexString(color.getBlue()), 2, '0')+
				Strings.lpad(Numbers.toHexString(color.getGreen()), 2, '0')+
				Strings.lpad(Numbers.toHexString(color.getRed()), 2, '0');
	}
	
	/**
	 * Parse a KML aabbggrr (or bbggrr) color string into a {@link Color}.
	 * @param colStr
	 * @param def returned when the string cannot be parsed
	 */
	public static Color parse(String colStr, Color def){
		// Accepts 8 hex digits (aabbggrr) or 6 (bbggrr, taken as fully opaque).
		colStr = Strings.trim(colStr);
		
		// The ABGR stored value.
		int a, r, g, b;
		
		if(Strings.getLength(colStr)==8){
			try {
				// Extract the 4 hexadecimal components.
				a = Integer.parseInt(colStr.substring(0, 2), 16);
				b = Integer.parseInt(colStr.substring(2, 4), 16);
				g = Integer.parseInt(colStr.substring(4, 6), 16);
				r = Integer.parseInt(colStr.substring(6, 8), 16);
				// parseInt accepts a sign, so "-1" gives -1. The range check then rejects it and
				// control drops to the warning.
				if(a >= 0 && a <= 255 && r >= 0 && r <= 255 && g >=0 && g <= 255 && b >= 0 && b <= 255)
					return Colors.fromRGBA(r, g, b, a);
			} catch (Exception e) {
				// Malformed hex returns def without logging a warning.
				return def;
			}
		} else if(Strings.getLength(colStr)==6){
			try {
				// Extract the 3 hexadecimal components.
				b = Integer.parseInt(colStr.substring(0, 2), 16);
				g = Integer.parseInt(colStr.substring(2, 4), 16);
				r = Integer.parseInt(colStr.substring(4, 6), 16);
				// Example: "0000ff" gives b=0, g=0, r=255, a=255, an opaque red.
				if(r >= 0 && r <= 255 && g >=0 && g <= 255 && b >= 0 && b <= 255)
					return Colors.fromRGBA(r, g, b,255);
			} catch (Exception e) {
				return def;
			}
		}
		// Reached for any other length, or when a component fails the range check.
		Message.printWarning(MODULE, "Unable to parse color '"+colStr+"'");
		
		return def;
	}
}
