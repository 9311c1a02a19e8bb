package com.torvibex.tool;

/**
 * An object that holds resources which are released by closing it.
 */
public interface CanClose {

    /**
     * Releases the resources held by this object.
     */
    void close();
}
