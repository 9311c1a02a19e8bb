package com.torvibex.orbitx.uif.resourcebrowser.node.server;

import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;

import java.util.ArrayList;

/**
 * The server connections known to the application: each a location whose type is the server
 * type ("EOS", "WMS", "WFS", "WMTS"...), whose location is the server address and whose name is
 * shown to the user.
 */
public final class ServerConnectionList {

    private final ArrayList<ResourceLocation> connections = new ArrayList<ResourceLocation>();

    /**
     * @param connection the connection to add (not added twice)
     */
    public synchronized void add(ResourceLocation connection) {
        if (connection != null && !connections.contains(connection)) {
            connections.add(connection);
        }
    }

    /**
     * @param connection the connection to remove
     */
    public synchronized void remove(ResourceLocation connection) {
        connections.remove(connection);
    }

    /**
     * @return the number of connections
     */
    public synchronized int count() {
        return connections.size();
    }

    /**
     * @param index the index
     * @return the connection at the index
     */
    public synchronized ResourceLocation get(int index) {
        return connections.get(index);
    }
}
