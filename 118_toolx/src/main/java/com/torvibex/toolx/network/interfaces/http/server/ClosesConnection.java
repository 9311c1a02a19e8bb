package com.torvibex.toolx.network.interfaces.http.server;

/**
 * Marks an {@link HTTPOperation} after whose response the connection is closed instead of kept
 * open for further requests.
 */
public interface ClosesConnection {
}
