package com.torvibex.tool.http;

import com.torvibex.tool.http.streams.ResponseHeaderWriter;

/**
 * Cross-origin resource sharing (CORS) headers of the server's responses.
 */
public final class CORSUtil {
	private CORSUtil() {
	}

	/**
	 * Adds the CORS headers that let browser pages of any origin use the response. A header that
	 * the response has already is left as it is.
	 */
	public static void addDefaultHeaders(ResponseHeaderWriter writer) {
		addIfAbsent(writer, "Access-Control-Allow-Origin", "*");
		addIfAbsent(writer, "Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
		addIfAbsent(writer, "Access-Control-Allow-Headers", "Authorization, Content-Type, X-Requested-With");
	}

	private static void addIfAbsent(ResponseHeaderWriter writer, String name, String value) {
		if (writer.findHeaderFieldValue(name, null) == null)
			writer.addHeaderLine(name, value);
	}
}
