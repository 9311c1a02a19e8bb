package com.torvibex.tool.http.streams;

import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the header of an HTTP request from a stream: the request line and the header fields.
 * Reading stops right after the empty line that ends the header, so the body stays in the stream.
 */
public final class RequestHeaderReader {
	private String requestMethod;
	private String requestURI;
	private HTTPVersion httpVersion;
	private final ArrayList<String[]> fields = new ArrayList<String[]>();
	private boolean secureServer;

	/**
	 * Reads a request header.
	 * @throws EOFException if the stream ends before a request line.
	 */
	public RequestHeaderReader(InputStream in) throws IOException {
		// Empty lines before the request line are skipped.
		String line;
		do {
			line = readLine(in);
			if (line == null)
				throw new EOFException("RequestHeaderReader : End of stream before the request line");
		} while (line.length() == 0);

		// Request line: method, target and version.
		String[] parts = line.trim().split("\\s+");
		requestMethod = parts[0];
		requestURI = (parts.length > 1) ? parts[1] : "/";
		httpVersion = parseVersion((parts.length > 2) ? parts[2] : null);

		// Header fields up to the empty line; a line starting with white space continues the last field.
		while ((line = readLine(in)) != null && line.length() > 0) {
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !fields.isEmpty()) {
				String[] last = fields.get(fields.size() - 1);
				last[1] = last[1] + " " + line.trim();
				continue;
			}
			int x = line.indexOf(':');
			if (x <= 0) continue;
			fields.add(new String[] { line.substring(0, x).trim(), line.substring(x + 1).trim() });
		}
	}

	/**
	 * Reads a line ended by LF (a CR before it is dropped), as ISO-8859-1.
	 * @return the line, or null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
			bytes.write(b);
		if (b < 0 && bytes.size() == 0) return null;
		String line = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	/**
	 * Parses "HTTP/major.minor"; a missing or odd version counts as HTTP/1.0.
	 */
	private static HTTPVersion parseVersion(String text) {
		if (text != null && text.toUpperCase().startsWith("HTTP/")) {
			String[] numbers = text.substring(5).split("\\.");
			try {
				return new HTTPVersion(Integer.parseInt(numbers[0]), (numbers.length > 1) ? Integer.parseInt(numbers[1]) : 0);
			} catch (NumberFormatException e) {
				// Falls through to the default.
			}
		}
		return new HTTPVersion(1, 0);
	}

	/**
	 * Gets the request method, e.g. "GET".
	 */
	public String getRequestMethod() {
		return requestMethod;
	}

	/**
	 * Gets the request target, e.g. "/path?query".
	 */
	public String getRequestURI() {
		return requestURI;
	}

	/**
	 * Gets the protocol version of the request.
	 */
	public HTTPVersion getHTTPVersion() {
		return httpVersion;
	}

	/**
	 * Gets the value of a header field (letter case of the name ignored).
	 * @return the value, or null if the request has no such field.
	 */
	public String getFieldValue(String name) {
		return getFieldValue(name, null);
	}

	/**
	 * Gets the value of a header field (letter case of the name ignored).
	 * @return the value, or defaultValue if the request has no such field.
	 */
	public String getFieldValue(String name, String defaultValue) {
		for (String[] field : fields)
			if (field[0].equalsIgnoreCase(name)) return field[1];
		return defaultValue;
	}

	/**
	 * Answers whether the request came in on a secure (HTTPS) server.
	 */
	public boolean isSecureServer() {
		return secureServer;
	}

	/**
	 * Sets whether the request came in on a secure (HTTPS) server.
	 */
	public void setSecureServer(boolean secureServer) {
		this.secureServer = secureServer;
	}

	/**
	 * Replaces the request method, for requests that are dispatched again internally.
	 */
	public void _setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	/**
	 * Sets a header field, replacing the field of that name if there is one.
	 */
	public void _setFieldValue(String name, String value) {
		for (String[] field : fields) {
			if (field[0].equalsIgnoreCase(name)) {
				field[1] = value;
				return;
			}
		}
		fields.add(new String[] { name, value });
	}

	/**
	 * Prints the header to the log.
	 */
	public void print() {
		Message.print("RequestHeaderReader", requestMethod + " " + requestURI + " " + httpVersion);
		for (String[] field : fields)
			Message.print("RequestHeaderReader", field[0] + ": " + field[1]);
	}
}
