package com.torvibex.detection;

import java.util.ArrayList;

/**
 * Implementations are notified with the new theme's ID and its child groups.
 */
public interface DetectionInventoryListener {

    /**
     * Triggered when a new detection theme is created
     *
     * @param id             ID Detection
     * @param childGroups    Child groups {@link DetectedGroup}
     */
    void createNewTheme(String id, ArrayList<DetectedGroup> childGroups);
}
