package com.torvibex.orbit.core.render.symbol;

import com.torvibex.orbit.core.render.graphics.ViewGraphics;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

/**
 * A symbol of a symbol library. It draws itself in symbol units: centered on (0,0), one unit
 * wide, y up; callers set the transform that places and sizes it.
 */
public abstract class Symbol {

    private final String name;
    private final String type;
    private final Properties properties;

    /**
     * @param name The name.
     * @param type The type: IMAGE, VECTOR or DATASET.
     * @param properties The properties of the symbol (may be null).
     */
    protected Symbol(String name, String type, Properties properties) {
        this.name = name;
        this.type = type;
        this.properties = properties == null ? new Properties() : properties;
    }

    /** @return The name. */
    public final String getName() {
        return name;
    }

    /** @return The type: IMAGE, VECTOR or DATASET. */
    public final String getType() {
        return type;
    }

    /**
     * @param key A property name.
     * @return The property value, or null.
     */
    public final String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** @return The properties. */
    protected final Properties getProperties() {
        return properties;
    }

    /**
     * Draws the symbol in symbol units.
     * @param graphics The graphics, transformed from symbol units.
     * @param outlineColor The outline color.
     * @param fillColor The fill color.
     * @param hints Hints of the caller (may be empty).
     * @throws Exception on error.
     */
    public abstract void render(ViewGraphics graphics, Color outlineColor, Color fillColor, HashMap<String, Object> hints) throws Exception;

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + ":" + name + "]";
    }
}
