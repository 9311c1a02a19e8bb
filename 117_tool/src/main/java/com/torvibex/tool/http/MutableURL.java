package com.torvibex.tool.http;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A URL whose query and fragment can be changed. Both absolute URLs
 * ("http://host:port/path?query#fragment") and request targets ("/path?query") are accepted.
 */
public final class MutableURL {
	private final String base;
	private final String path;
	private final ArrayList<String> query;
	private String fragment;

	/**
	 * Parses a URL.
	 */
	public MutableURL(String url) {
		String rest = url;
		// Fragment.
		int x = rest.indexOf('#');
		fragment = (x < 0) ? null : rest.substring(x + 1);
		if (x >= 0) rest = rest.substring(0, x);
		// Query.
		query = new ArrayList<String>();
		x = rest.indexOf('?');
		if (x >= 0) {
			for (String part : rest.substring(x + 1).split("&"))
				if (part.length() > 0) query.add(part);
			rest = rest.substring(0, x);
		}
		// Scheme and authority, then the path.
		x = rest.indexOf("://");
		int p = (x < 0) ? rest.indexOf('/') : rest.indexOf('/', x + 3);
		if (x < 0 && p < 0) p = 0;
		base = (p < 0) ? rest : rest.substring(0, p);
		path = (p < 0) ? "" : rest.substring(p);
	}

	/**
	 * Gets the path (without query and fragment), e.g. "/dir/file.html".
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Removes all query parameters.
	 */
	public void clearQuery() {
		query.clear();
	}

	/**
	 * Sets a query parameter: the first parameter of that name (letter case ignored) gets the
	 * value and others of that name are removed; a new name is added at the end. The value is
	 * URL-encoded here.
	 */
	public void setQueryParameter(String name, String value) {
		String part = encode(name) + "=" + encode(value);
		int found = -1;
		for (int i = query.size() - 1; i >= 0; i--) {
			String q = query.get(i);
			int x = q.indexOf('=');
			String n = URLDecoder.decode((x < 0) ? q : q.substring(0, x), StandardCharsets.UTF_8);
			if (n.equalsIgnoreCase(name)) {
				if (found >= 0) query.remove(found);
				found = i;
			}
		}
		if (found >= 0) query.set(found, part);
		else query.add(part);
	}

	/**
	 * Sets the fragment; null removes it.
	 */
	public void setFragment(String fragment) {
		this.fragment = fragment;
	}

	private static String encode(String text) {
		return URLEncoder.encode((text == null) ? "" : text, StandardCharsets.UTF_8);
	}

	/**
	 * Gives the URL.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(base).append(path);
		for (int i = 0; i < query.size(); i++)
			sb.append((i == 0) ? '?' : '&').append(query.get(i));
		if (fragment != null) sb.append('#').append(fragment);
		return sb.toString();
	}
}
