package com.torvibex.orbit.core.datamodel;

/**
 * A kind of content of a view layer; the instances are those of {@link DataContentTypes},
 * compared by identity.
 */
public final class DataContentType {
    private final String name;

    DataContentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "[DataContentType:" + name + "]";
    }
}
