package com.torvibex.tool.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Helpers for HTTP requests.
 */
public final class HTTPRequest {
	private HTTPRequest() {
	}

	/**
	 * Gets the credentials of HTTP basic authentication, to follow "Basic " in an Authorization
	 * header.
	 * @return the Base64 form of "user:password" (UTF-8).
	 */
	public static String getBasicAuthorization(String user, String password) {
		String credentials = user + ":" + password;
		return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}
}
