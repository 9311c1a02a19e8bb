package com.torvibex.orbit.core.render.display;

/**
 * A rectangular hotspot.
 */
public final class DisplayHotspotRectangle extends DisplayHotspot {

    private final int x, y, width, height;

    /**
     * Creates a rectangular hotspot.
     * @param handler The handler (may be null).
     * @param identifier The identifier.
     * @param depth The depth.
     * @param name The name (may be null).
     * @param x The left column.
     * @param y The top row.
     * @param width The width in pixels.
     * @param height The height in pixels.
     */
    public DisplayHotspotRectangle(DisplayHotspotHandler handler, Object identifier, double depth, String name,
        int x, int y, int width, int height) {
        super(handler, identifier, depth, name);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean isInside(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
