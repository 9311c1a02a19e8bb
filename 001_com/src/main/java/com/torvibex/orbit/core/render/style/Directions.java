package com.torvibex.orbit.core.render.style;

/**
 * The hotspot directions of texts and symbols.
 */
public final class Directions {

    /** The nine hotspots, from top-left to bottom-right. */
    public static final String[] DIRECTIONS = {
        TextStyle.VALUE_HOTSPOT_TOP_LEFT, TextStyle.VALUE_HOTSPOT_TOP_CENTER, TextStyle.VALUE_HOTSPOT_TOP_RIGHT,
        TextStyle.VALUE_HOTSPOT_CENTER_LEFT, TextStyle.VALUE_HOTSPOT_CENTER_CENTER, TextStyle.VALUE_HOTSPOT_CENTER_RIGHT,
        TextStyle.VALUE_HOTSPOT_BOTTOM_LEFT, TextStyle.VALUE_HOTSPOT_BOTTOM_CENTER, TextStyle.VALUE_HOTSPOT_BOTTOM_RIGHT };

    private Directions() {
    }
}
