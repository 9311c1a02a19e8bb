package com.torvibex.tool.http;

/**
 * Helpers for HTTP responses.
 */
public final class HTTPResponse {
	private HTTPResponse() {
	}

	/**
	 * Answers whether a status code means success (2xx).
	 */
	public static boolean isSuccess(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}
}
