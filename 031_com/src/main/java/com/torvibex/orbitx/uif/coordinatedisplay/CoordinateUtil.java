package com.torvibex.orbitx.uif.coordinatedisplay;

import com.torvibex.tool.Numbers;

/**
 * Formats geographic coordinates (in degrees) for display, either as signed decimal degrees with a
 * hemisphere letter or as degrees, minutes and seconds.
 */
public class CoordinateUtil {

	/**
	 * Format a latitude as decimal degrees followed by its hemisphere, e.g. "51.0543210° N".
	 *
	 * @param latitude the latitude in degrees (positive to the north)
	 * @param decimals the number of decimals
	 * @return the formatted latitude
	 */
	public static String formatDecimalLatitude(double latitude, int decimals) {
		return formatDecimal(latitude, decimals, 'N', 'S');
	}

	/**
	 * Format a longitude as decimal degrees followed by its hemisphere, e.g. "3.7174240° E".
	 *
	 * @param longitude the longitude in degrees (positive to the east)
	 * @param decimals the number of decimals
	 * @return the formatted longitude
	 */
	public static String formatDecimalLongitude(double longitude, int decimals) {
		return formatDecimal(longitude, decimals, 'E', 'W');
	}

	/**
	 * Format a latitude as degrees, minutes and seconds followed by its hemisphere, e.g. "51° 3' 15.556" N".
	 *
	 * @param latitude the latitude in degrees (positive to the north)
	 * @param decimals the number of decimals of the seconds
	 * @return the formatted latitude
	 */
	static String formatSexagesimalLatitude(double latitude, int decimals) {
		return formatSexagesimal(latitude, decimals, 'N', 'S');
	}

	/**
	 * Format a longitude as degrees, minutes and seconds followed by its hemisphere, e.g. "3° 43' 2.726" E".
	 *
	 * @param longitude the longitude in degrees (positive to the east)
	 * @param decimals the number of decimals of the seconds
	 * @return the formatted longitude
	 */
	static String formatSexagesimalLongitude(double longitude, int decimals) {
		return formatSexagesimal(longitude, decimals, 'E', 'W');
	}

	/** Absolute value in decimal degrees with the letter of the sign. */
	private static String formatDecimal(double value, int decimals, char positive, char negative) {
		if (Double.isNaN(value)) return "-";
		return Numbers.doubleToString(Math.abs(value), Math.max(0, decimals)) + "\u00B0 " + ((value < 0.0) ? negative : positive);
	}

	/** Absolute value in degrees, minutes and seconds with the letter of the sign. */
	private static String formatSexagesimal(double value, int decimals, char positive, char negative) {
		if (Double.isNaN(value)) return "-";
		decimals = Math.max(0, decimals);
		/* Round the seconds first, so that 59.9999" becomes the next minute rather than 60". */
		double scale = Math.pow(10.0, decimals);
		double totalSeconds = Math.round(Math.abs(value) * 3600.0 * scale) / scale;
		int degrees = (int) Math.floor(totalSeconds / 3600.0);
		int minutes = (int) Math.floor((totalSeconds - degrees * 3600.0) / 60.0);
		double seconds = totalSeconds - degrees * 3600.0 - minutes * 60.0;
		if (seconds < 0.0) seconds = 0.0;
		return degrees + "\u00B0 " + minutes + "' " + Numbers.doubleToString(seconds, decimals) + "\" " + ((value < 0.0) ? negative : positive);
	}
}
