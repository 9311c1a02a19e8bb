package com.torvibex.app.ext.report.model.elements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the elements of a report (text, table, image): each carries the attributes it was
 * written with, e.g. a style or an alignment.
 */
public abstract class ReportElement {

    private final Map<String, String> attributes;

    /**
     * Creates an element.
     *
     * @param attributes its attributes; null means none
     */
    protected ReportElement(Map<String, String> attributes) {
        this.attributes = (attributes == null) ? new HashMap<String, String>() : new HashMap<String, String>(attributes);
    }

    /**
     * Gets the attributes of the element.
     *
     * @return the attributes by name, never null; the map cannot be changed
     */
    public final Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * Gets one attribute of the element.
     *
     * @param name the attribute name
     * @return its value, or null when the element does not have it
     */
    public final String getAttribute(String name) {
        return attributes.get(name);
    }
}
