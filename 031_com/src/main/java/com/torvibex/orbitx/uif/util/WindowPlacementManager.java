package com.torvibex.orbitx.uif.util;

import com.torvibex.tool.message.Message;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the placements (screen bounds) of the windows of the desktop by name, so that they can be
 * saved and put back. A window is named by its title, or else by its component name.
 */
public final class WindowPlacementManager {

    /** The single instance. */
    private static final WindowPlacementManager instance = new WindowPlacementManager();

    /** The placements by window name, in the order stored. */
    private final Map<String, Rectangle> placements = new LinkedHashMap<String, Rectangle>();

    private WindowPlacementManager() {
    }

    /**
     * Get the placement manager of the desktop.
     *
     * @return the single instance
     */
    public static WindowPlacementManager getInstance() {
        return instance;
    }

    /**
     * Get the name a window is placed by: its title, or else its component name.
     *
     * @param window the window
     * @return the name (null when the window has neither)
     */
    public static String getPlacementName(Window window) {
        String title = null;
        if (window instanceof Frame) {
            title = ((Frame) window).getTitle();
        } else if (window instanceof Dialog) {
            title = ((Dialog) window).getTitle();
        }
        if (title != null && title.trim().length() > 0) {
            return title.trim();
        }
        return window.getName();
    }

    /**
     * Store the bounds of every window that shows now.
     */
    public synchronized void captureShowingWindows() {
        for (Window window : Window.getWindows()) {
            String name = getPlacementName(window);
            if (window.isShowing() && name != null) {
                placements.put(name, window.getBounds());
            }
        }
    }

    /**
     * List the names of the stored placements.
     *
     * @return the names, in the order stored
     */
    public synchronized List<String> listPlacementNames() {
        return new ArrayList<String>(placements.keySet());
    }

    /**
     * Get a stored placement.
     *
     * @param name the window name
     * @return a copy of the bounds, or null when none is stored
     */
    public synchronized Rectangle getPlacement(String name) {
        Rectangle bounds = placements.get(name);
        return (bounds == null) ? null : new Rectangle(bounds);
    }

    /**
     * Store a placement.
     *
     * @param name   the window name
     * @param bounds the screen bounds
     */
    public synchronized void setPlacement(String name, Rectangle bounds) {
        placements.put(name, new Rectangle(bounds));
    }

    /**
     * The placements were changed from outside (read from a file): the windows that show now and
     * have a stored placement are moved to it.
     */
    public void signalExternalUpdate() {
        int moved = 0;
        for (Window window : Window.getWindows()) {
            String name = getPlacementName(window);
            Rectangle bounds = (name == null) ? null : getPlacement(name);
            if (window.isShowing() && bounds != null) {
                window.setBounds(bounds);
                moved++;
            }
        }
        Message.print("WindowPlacementManager", "Placed " + moved + " windows");
    }
}
