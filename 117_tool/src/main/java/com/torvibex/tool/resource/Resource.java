package com.torvibex.tool.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A readable resource: a file, an embedded resource or a location on the network.
 * Use {@link Resources#create(String)} to get the resource of a location.
 */
public abstract class Resource {

    /**
     * Get the location of the resource (its path, name or address).
     *
     * @return the location
     */
    public abstract String getLocation();

    /**
     * Can the resource be read?
     *
     * @return true if {@link #getInputStream()} can open it
     */
    public abstract boolean canInput();

    /**
     * Open the resource for reading; the caller closes the stream.
     *
     * @return the stream
     * @throws IOException when the resource cannot be opened
     */
    public abstract InputStream getInputStream() throws IOException;

    @Override
    public String toString() {
        return getLocation();
    }
}
