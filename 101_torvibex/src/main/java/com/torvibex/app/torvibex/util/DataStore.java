package com.torvibex.app.torvibex.util;

import com.torvibex.orbitx.uif.util.WindowPlacementManager;
import com.torvibex.tool.message.Message;

import java.awt.Rectangle;

/**
 * Stores the state of the desktop in a {@link DataFile} and reads it back: the placements of the
 * windows, one value a window ("window.placement.NAME=x,y,width,height").
 */
public final class DataStore {

    /** The prefix of the window placement values. */
    private static final String PLACEMENT_PREFIX = "window.placement.";

    // All members are static.
    private DataStore() {
    }

    /**
     * Save the placements of the windows: the windows showing now are taken in first.
     *
     * @param file    the data file
     * @param manager the placement manager
     */
    public static void saveWindowPlacements(DataFile file, WindowPlacementManager manager) {
        manager.captureShowingWindows();
        for (String name : manager.listPlacementNames()) {
            Rectangle r = manager.getPlacement(name);
            file.put(PLACEMENT_PREFIX + name, r.x + "," + r.y + "," + r.width + "," + r.height);
        }
    }

    /**
     * Load the placements of the windows into the placement manager. A value that is not four
     * whole numbers is logged and skipped.
     *
     * @param file    the data file
     * @param manager the placement manager
     */
    public static void loadWindowPlacements(DataFile file, WindowPlacementManager manager) {
        for (String key : file.listKeys(PLACEMENT_PREFIX)) {
            String value = file.get(key);
            String[] parts = value.split(",");
            try {
                if (parts.length != 4) {
                    throw new NumberFormatException("four numbers expected");
                }
                Rectangle bounds = new Rectangle(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
                manager.setPlacement(key.substring(PLACEMENT_PREFIX.length()), bounds);
            } catch (NumberFormatException e) {
                Message.printWarning("DataStore", "Skipping window placement '" + key + "=" + value + "': " + e.getMessage());
            }
        }
    }
}
