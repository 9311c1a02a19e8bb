package com.torvibex.tool.http;

import com.torvibex.tool.message.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads URLs (java.net), sending the default header fields and the header fields of each
 * call. The response body goes to an output stream and the response header fields are returned,
 * with the status line under the null key. An HTTP error status is no exception: the error body
 * is written instead and the caller checks the status.
 */
public final class URLDownloader {
	private final LinkedHashMap<String, String> defaultHeaderFields = new LinkedHashMap<String, String>();
	private boolean log = true;
	private int connectTimeout;
	private int readTimeout;
	private boolean relaxHostChecking;

	/**
	 * Creates a downloader without default header fields.
	 */
	public URLDownloader() {
	}

	/**
	 * Creates a downloader with default header fields.
	 * @param names the field names.
	 * @param values the field values, matched to the names by index.
	 */
	public URLDownloader(String[] names, String[] values) {
		for (int i = 0; i < names.length; i++)
			defaultHeaderFields.put(names[i], values[i]);
	}

	/**
	 * Gets the header fields sent with every request; changes apply to later downloads.
	 */
	public Map<String, String> getDefaultHeaderFields() {
		return defaultHeaderFields;
	}

	/**
	 * Sets whether each download is logged.
	 */
	public void setLog(boolean log) {
		this.log = log;
	}

	/**
	 * Sets the timeouts in milliseconds; 0 means no timeout.
	 */
	public void setTimeouts(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * Answers whether HTTPS host names are not checked against the server certificate.
	 */
	public boolean getRelaxHostChecking() {
		return relaxHostChecking;
	}

	/**
	 * Sets whether HTTPS host names are not checked against the server certificate.
	 */
	public void setRelaxHostChecking(boolean relaxHostChecking) {
		this.relaxHostChecking = relaxHostChecking;
	}

	/**
	 * Gets a URL.
	 * @param names extra header field names, or null.
	 * @param values extra header field values, or null.
	 * @param out receives the response body.
	 * @param contentType if not null, sent as Content-Type.
	 * @return the response header fields.
	 */
	public Map<String, List<String>> download(String url, String[] names, String[] values, OutputStream out, String contentType) throws Exception {
		return request(null, url, toMap(names, values), null, 0, out, contentType);
	}

	/**
	 * Posts data to a URL.
	 * @param names extra header field names, or null.
	 * @param values extra header field values, or null.
	 * @param data the request body (null for a GET).
	 * @param dataLength the number of bytes of data to send.
	 * @param out receives the response body.
	 * @param contentType if not null, sent as Content-Type.
	 * @return the response header fields.
	 */
	public Map<String, List<String>> download(String url, String[] names, String[] values, byte[] data, int dataLength, OutputStream out, String contentType) throws Exception {
		return request(null, url, toMap(names, values), data, dataLength, out, contentType);
	}

	/**
	 * Posts data to a URL.
	 * @param headerFields extra header fields, or null.
	 * @param data the request body (null for a GET).
	 * @param dataLength the number of bytes of data to send.
	 * @param out receives the response body.
	 * @param contentType if not null, sent as Content-Type.
	 * @return the response header fields.
	 */
	public Map<String, List<String>> download(String url, Map<String, String> headerFields, byte[] data, int dataLength, OutputStream out, String contentType) throws Exception {
		return request(null, url, headerFields, data, dataLength, out, contentType);
	}

	/**
	 * Sends a request with a given method.
	 * @param method the method, e.g. "PUT"; null means POST with data and GET without.
	 * @param headerFields extra header fields, or null.
	 * @param data the request body, or null.
	 * @param dataLength the number of bytes of data to send.
	 * @param out receives the response body.
	 * @return the response header fields.
	 */
	public Map<String, List<String>> download(String method, String url, Map<String, String> headerFields, byte[] data, int dataLength, OutputStream out) throws Exception {
		return request(method, url, headerFields, data, dataLength, out, null);
	}

	/**
	 * Gets the status code from an HTTP status line, e.g. 404 from "HTTP/1.1 404 Not Found".
	 * @return the code, or -1 if the line is null or no status line.
	 */
	public static int getResponseCodeFromFirstLine(String line) {
		if (line == null) return -1;
		String[] parts = line.trim().split("\\s+");
		if (parts.length < 2 || !parts[0].toUpperCase().startsWith("HTTP/")) return -1;
		try {
			return Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Map<String, String> toMap(String[] names, String[] values) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		if (names != null)
			for (int i = 0; i < names.length; i++)
				map.put(names[i], values[i]);
		return map;
	}

	/**
	 * Sends a request and copies the response body.
	 */
	private Map<String, List<String>> request(String method, String url, Map<String, String> headerFields, byte[] data, int dataLength, OutputStream out, String contentType) throws Exception {
		long t = System.currentTimeMillis();
		if (method == null) method = (data != null) ? "POST" : "GET";

		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (relaxHostChecking && connection instanceof HttpsURLConnection)
			((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
		HttpURLConnection http = (connection instanceof HttpURLConnection) ? (HttpURLConnection) connection : null;
		if (http != null) http.setRequestMethod(method);

		// Default fields first, so a field of this call replaces a default of the same name.
		for (Map.Entry<String, String> e : defaultHeaderFields.entrySet())
			connection.setRequestProperty(e.getKey(), e.getValue());
		if (headerFields != null)
			for (Map.Entry<String, String> e : headerFields.entrySet())
				connection.setRequestProperty(e.getKey(), e.getValue());
		if (contentType != null)
			connection.setRequestProperty("Content-Type", contentType);

		try {
			// Request body.
			if (data != null) {
				connection.setDoOutput(true);
				if (http != null) http.setFixedLengthStreamingMode(dataLength);
				try (OutputStream body = connection.getOutputStream()) {
					body.write(data, 0, dataLength);
				}
			}

			// Response body; an error status gives the error body.
			int status = (http != null) ? http.getResponseCode() : 200;
			long size = 0;
			try (InputStream in = (status >= 400) ? http.getErrorStream() : connection.getInputStream()) {
				if (in != null) {
					byte[] buffer = new byte[16384];
					int n;
					while ((n = in.read(buffer)) > 0) {
						if (out != null) out.write(buffer, 0, n);
						size += n;
					}
				}
			}

			LinkedHashMap<String, List<String>> headers = new LinkedHashMap<String, List<String>>(connection.getHeaderFields());
			if (log)
				Message.print("URLDownloader", method + " '" + url + "' gave " + ((http != null) ? "status " + status + ", " : "") + size + " bytes in " + (System.currentTimeMillis() - t) + " ms");
			return headers;
		} catch (Exception e) {
			if (log) Message.printError("URLDownloader", e, "Error while downloading '" + url + "'");
			throw e;
		}
	}
}
