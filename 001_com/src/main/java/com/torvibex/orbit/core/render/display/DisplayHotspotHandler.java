package com.torvibex.orbit.core.render.display;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * Reacts to the mouse on the hotspots it registered in a display.
 */
public interface DisplayHotspotHandler {

    /**
     * @param hotspot The hotspot under the mouse.
     * @return True if the handler supplies a cursor for the hotspot.
     */
    boolean hasCursor(DisplayHotspot hotspot);

    /**
     * @param hotspot The hotspot under the mouse.
     * @return The cursor to show over the hotspot.
     */
    Cursor getCursor(DisplayHotspot hotspot);

    /**
     * Called when the mouse enters the hotspot.
     * @param hotspot The hotspot.
     * @param mouseEvent The mouse event.
     */
    void mouseEntered(DisplayHotspot hotspot, MouseEvent mouseEvent);

    /**
     * Called when the mouse leaves the hotspot.
     * @param hotspot The hotspot.
     * @param mouseEvent The mouse event.
     */
    void mouseExited(DisplayHotspot hotspot, MouseEvent mouseEvent);

    /**
     * Called when the mouse moves inside the hotspot.
     * @param hotspot The hotspot.
     * @param mouseEvent The mouse event.
     */
    void mouseMoved(DisplayHotspot hotspot, MouseEvent mouseEvent);

    /**
     * @param hotspot The hotspot clicked.
     * @param mouseEvent The mouse event.
     * @return True if the handler takes the click.
     */
    boolean acceptsClick(DisplayHotspot hotspot, MouseEvent mouseEvent);

    /**
     * Handles a click on the hotspot.
     * @param hotspot The hotspot clicked.
     * @param mouseEvent The mouse event.
     */
    void doClick(DisplayHotspot hotspot, MouseEvent mouseEvent);
}
