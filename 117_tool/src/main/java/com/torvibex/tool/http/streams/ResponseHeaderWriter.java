package com.torvibex.tool.http.streams;

import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.message.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Builds and writes the header of an HTTP response: the status line and the header lines.
 */
public final class ResponseHeaderWriter {
	private final HTTPVersion version;
	private final int statusCode;
	private final ArrayList<String[]> lines = new ArrayList<String[]>();

	/**
	 * Constructor.
	 * @param version the protocol version of the status line.
	 * @param statusCode the status code, e.g. 200.
	 */
	public ResponseHeaderWriter(HTTPVersion version, int statusCode) {
		this.version = version;
		this.statusCode = statusCode;
	}

	/**
	 * Adds a header line, also when a line of that name exists already.
	 */
	public void addHeaderLine(String name, String value) {
		lines.add(new String[] { name, value });
	}

	/**
	 * Sets a header line: it replaces the lines of that name (letter case ignored), or is added.
	 */
	public void setHeaderLine(String name, String value) {
		int found = -1;
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i)[0].equalsIgnoreCase(name)) {
				if (found >= 0) lines.remove(found);
				found = i;
			}
		}
		if (found >= 0) lines.set(found, new String[] { name, value });
		else lines.add(new String[] { name, value });
	}

	/**
	 * Finds the value of the first header line of a name (letter case ignored).
	 * @return the value, or defaultValue if there is no such line.
	 */
	public String findHeaderFieldValue(String name, String defaultValue) {
		for (String[] line : lines)
			if (line[0].equalsIgnoreCase(name)) return line[1];
		return defaultValue;
	}

	/**
	 * Writes the header, ended by an empty line, to a stream (ISO-8859-1).
	 */
	public void write(OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder(getStatusLine()).append("\r\n");
		for (String[] line : lines)
			sb.append(line[0]).append(": ").append(line[1]).append("\r\n");
		sb.append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Prints the header to the log.
	 */
	public void print() {
		Message.print("ResponseHeaderWriter", getStatusLine());
		for (String[] line : lines)
			Message.print("ResponseHeaderWriter", line[0] + ": " + line[1]);
	}

	private String getStatusLine() {
		return version + " " + statusCode + " " + getReasonPhrase(statusCode);
	}

	/**
	 * Gets the standard reason phrase of a status code.
	 */
	private static String getReasonPhrase(int code) {
		switch (code) {
			case 100: return "Continue";
			case 101: return "Switching Protocols";
			case 200: return "OK";
			case 201: return "Created";
			case 202: return "Accepted";
			case 204: return "No Content";
			case 206: return "Partial Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 303: return "See Other";
			case 304: return "Not Modified";
			case 307: return "Temporary Redirect";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 408: return "Request Timeout";
			case 409: return "Conflict";
			case 413: return "Payload Too Large";
			case 416: return "Range Not Satisfiable";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			case 503: return "Service Unavailable";
			default: return (code >= 200 && code < 300) ? "OK" : "Status " + code;
		}
	}
}
