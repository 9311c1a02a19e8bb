/*
 * Holds a classification's name, display color and found flag, with no setters; the two-argument
 * constructor marks it found, and same() treats two classifications as equal when their names
 * match.
 */
package com.torvibex.app.ext.clash_detection.model;

import java.awt.Color;

public final class Classification {

    private String name;
    private Color color;
    private boolean found;

    public Classification(String name, Color color, boolean found) {
        this.name = name;
        this.color = color;
        this.found = found;
    }

    public Classification(String name, Color color) {
        this(name, color, true);
    }

    public final String getName() {
        return name;
    }

    public final Color getColor() {
        return color;
    }

    public final boolean isFound() {
        return found;
    }

    /**
     * Compares names only, ignoring color and found; a null name here or a null argument throws
     * NullPointerException.
     */
    public final boolean same(Classification classification) {
        return name.equals(classification.getName());
    }
}
