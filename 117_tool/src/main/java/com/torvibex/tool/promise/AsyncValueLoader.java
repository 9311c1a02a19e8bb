package com.torvibex.tool.promise;

/**
 * Gives a value that may have to be loaded (fetched, renewed) first, such as an access token.
 *
 * @param <T> the type of the value
 */
public interface AsyncValueLoader<T> {

    /**
     * Get the value, loading it first when needed; this may block.
     *
     * @return the value, or null if it cannot be loaded
     */
    T getValue();
}
