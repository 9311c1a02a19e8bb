package com.torvibex.orbit.core.render;

import java.util.LinkedHashMap;

/**
 * The parameter descriptions of a renderer, by name. Names are unique: adding a description
 * with an existing name replaces the earlier one.
 */
public final class ParameterManager {

    private final LinkedHashMap<String, ParameterDescription> descriptions = new LinkedHashMap<String, ParameterDescription>();

    /**
     * Adds a parameter description.
     * @param description The description.
     */
    public synchronized void add(ParameterDescription description) {
        descriptions.put(description.getName(), description);
    }

    /**
     * Finds a parameter description.
     * @param name The parameter name.
     * @return The description, or null if there is none with that name.
     */
    public synchronized ParameterDescription find(String name) {
        return name == null ? null : descriptions.get(name);
    }

    /**
     * Gets a parameter description.
     * @param name The parameter name.
     * @return The description.
     * @throws IllegalArgumentException if there is no parameter with that name.
     */
    public ParameterDescription get(String name) {
        ParameterDescription description = find(name);
        if (description == null) {
            throw new IllegalArgumentException("ParameterManager : Unknown parameter '" + name + "'");
        }
        return description;
    }
}
