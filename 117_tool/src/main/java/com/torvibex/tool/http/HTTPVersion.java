package com.torvibex.tool.http;

/**
 * An HTTP protocol version, such as HTTP/1.1.
 */
public final class HTTPVersion {
	/** HTTP/1.1. */
	public static final HTTPVersion V1_1 = new HTTPVersion(1, 1);

	private final int major;
	private final int minor;

	/**
	 * Constructor.
	 * @param major the major version number.
	 * @param minor the minor version number.
	 */
	public HTTPVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Gives the version as it appears in a request or status line, e.g. "HTTP/1.1".
	 */
	@Override
	public String toString() {
		return "HTTP/" + major + "." + minor;
	}
}
