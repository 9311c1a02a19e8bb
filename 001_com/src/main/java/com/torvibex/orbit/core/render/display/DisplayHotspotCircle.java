package com.torvibex.orbit.core.render.display;

/**
 * A circular hotspot.
 */
public final class DisplayHotspotCircle extends DisplayHotspot {

    private final int centerX, centerY, radius;

    /**
     * Creates a circular hotspot.
     * @param handler The handler (may be null).
     * @param identifier The identifier.
     * @param depth The depth.
     * @param name The name (may be null).
     * @param x The center column.
     * @param y The center row.
     * @param radius The radius in pixels.
     */
    public DisplayHotspotCircle(DisplayHotspotHandler handler, Object identifier, double depth, String name,
        int x, int y, int radius) {
        super(handler, identifier, depth, name);
        this.centerX = x;
        this.centerY = y;
        this.radius = radius;
    }

    @Override
    public boolean isInside(int x, int y) {
        long dx = x - centerX, dy = y - centerY;
        return dx * dx + dy * dy <= (long) radius * radius;
    }
}
