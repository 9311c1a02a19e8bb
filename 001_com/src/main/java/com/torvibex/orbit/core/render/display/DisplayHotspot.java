package com.torvibex.orbit.core.render.display;

/**
 * An area of a display, in pixels, that reacts to the mouse through its handler. When hotspots
 * overlap, the one with the lowest depth wins.
 */
public abstract class DisplayHotspot {

    private final DisplayHotspotHandler handler;
    private final Object identifier;
    private final double depth;
    private final String name;

    /**
     * Creates a hotspot.
     * @param handler The handler of mouse actions (may be null).
     * @param identifier What the hotspot stands for, given back to the handler.
     * @param depth The depth (distance from the viewer).
     * @param name A name (may be null).
     */
    protected DisplayHotspot(DisplayHotspotHandler handler, Object identifier, double depth, String name) {
        this.handler = handler;
        this.identifier = identifier;
        this.depth = depth;
        this.name = name;
    }

    /** @return The handler (may be null). */
    public final DisplayHotspotHandler getHandler() {
        return handler;
    }

    /** @return The identifier. */
    public final Object getIdentifier() {
        return identifier;
    }

    /** @return The depth. */
    public final double getDepth() {
        return depth;
    }

    /** @return The name (may be null). */
    public final String getName() {
        return name;
    }

    /**
     * Checks whether a pixel lies in the hotspot.
     * @param x The pixel column.
     * @param y The pixel row.
     * @return True if inside.
     */
    public abstract boolean isInside(int x, int y);
}
