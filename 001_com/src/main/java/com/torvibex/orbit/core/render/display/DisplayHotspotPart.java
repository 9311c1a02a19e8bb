package com.torvibex.orbit.core.render.display;

import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

/**
 * A hotspot shaped as a polygon, given as a path part in pixel coordinates.
 */
public final class DisplayHotspotPart extends DisplayHotspot {

    private final SPath area;

    /**
     * Creates a polygon hotspot.
     * @param handler The handler (may be null).
     * @param identifier The identifier.
     * @param depth The depth.
     * @param name The name (may be null).
     * @param part The outline in pixel coordinates; it is taken as closed.
     */
    public DisplayHotspotPart(DisplayHotspotHandler handler, Object identifier, double depth, String name, SPart part) {
        super(handler, identifier, depth, name);
        this.area = SPath.fromPart(part.copy(true));
        this.area.close();
    }

    @Override
    public boolean isInside(int x, int y) {
        return area.contains(x + 0.5, y + 0.5);
    }
}
