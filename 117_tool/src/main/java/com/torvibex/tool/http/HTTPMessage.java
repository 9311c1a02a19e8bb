package com.torvibex.tool.http;

import java.awt.Color;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * Formats of values in HTTP messages.
 */
public final class HTTPMessage {
	/**
	 * The date format of HTTP headers (RFC 1123, always GMT), e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
	 */
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	private HTTPMessage() {
	}

	/**
	 * Gets the current time as an HTTP date.
	 */
	public static String getHTTPDate() {
		return getHTTPDate(new Date());
	}

	/**
	 * Formats a time as an HTTP date.
	 */
	public static String getHTTPDate(Date date) {
		return HTTP_DATE.format(date.toInstant());
	}

	/**
	 * Parses a color given as hexadecimal RGB, such as the "0xRRGGBB" of an OGC BGCOLOR parameter
	 * (also "#RRGGBB" or "RRGGBB").
	 * @return the color, or defaultColor if the text is null or no such color.
	 */
	public static Color getHTTPColor(String text, Color defaultColor) {
		if (text == null) return defaultColor;
		String hex = text.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
		else if (hex.startsWith("#")) hex = hex.substring(1);
		if (hex.length() != 6) return defaultColor;
		try {
			return new Color(Integer.parseInt(hex, 16));
		} catch (NumberFormatException e) {
			return defaultColor;
		}
	}
}
