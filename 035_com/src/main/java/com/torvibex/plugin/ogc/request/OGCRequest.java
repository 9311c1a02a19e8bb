package com.torvibex.plugin.ogc.request;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the key-value query of OGC service requests (WMS, WMTS, WFS and the services built like
 * them).
 */
public final class OGCRequest {

    /**
     * Prevents from constructor calls.
     */
    private OGCRequest() {
    }

    /**
     * Sets a parameter in the query of a URL.
     *
     * <p>
     * OGC parameter names are case insensitive: a parameter of the same name already in the query
     * gets the new value in place; otherwise the parameter is appended, after '?' or '&amp;' as the
     * URL needs. The value is URL-encoded (UTF-8).
     *
     * @param url URL, with or without a query.
     * @param name Parameter name.
     * @param value Parameter value (null is sent as an empty value).
     * @return The URL with the parameter set.
     */
    public static String addParameter(final String url, final String name, final String value) {
        String encoded = URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
        int query = url.indexOf('?');
        if (query < 0) {
            return url + "?" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + encoded;
        }

        // Rebuild the query, dropping empty pairs such as the one of "x?&a=1".
        StringBuilder result = new StringBuilder(url.length() + name.length() + encoded.length() + 2);
        result.append(url, 0, query + 1);
        boolean first = true;
        boolean replaced = false;
        for (String pair : url.substring(query + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            if (!first) {
                result.append('&');
            }
            first = false;
            int equals = pair.indexOf('=');
            String pairName = (equals >= 0) ? pair.substring(0, equals) : pair;
            if (!replaced && URLDecoder.decode(pairName, StandardCharsets.UTF_8).equalsIgnoreCase(name)) {
                // "SERVICE" replaces the value of "Service=WFS", keeping the name as written.
                result.append(pairName).append('=').append(encoded);
                replaced = true;
            } else {
                result.append(pair);
            }
        }
        if (!replaced) {
            if (!first) {
                result.append('&');
            }
            result.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(encoded);
        }
        return result.toString();
    }
}
