package com.torvibex.app.ext.mapping.client;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Static holder of the default image pixel colours and one shared registry of the listeners of
 * the image pixel preferences. Nothing here is per instance.
 */
public final class ImagePixelPreferencesManager {

    /** Default colour of the image pixels (annotations) drawn in the views. */
    public static final Color DEFAULT_IMAGE_PIXEL_COLOR = Color.RED;

    /** Default colour of the segmentations drawn in the views. */
    public static final Color DEFAULT_SEGMENTATION_COLOR = Color.GREEN;

    /** List of listeners of modifications in the preferences. */
    private static ArrayList<ImagePixelPreferencesListener> listeners = new ArrayList<ImagePixelPreferencesListener>();

    private ImagePixelPreferencesManager() {
    }

    /**
     * Add a listener of changes in the preferences. A null listener or one already added is
     * ignored.
     * @param listener Listener.
     */
    public static void addImagePixelPreferencesListener(ImagePixelPreferencesListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Tell the listeners, in the order they were added, that a preference changed.
     * @param name Preference name.
     */
    public static void fireImagePixelPreferencesListeners(String name) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).imagePixelPreferenceChanged(name);
            }
        }
    }
}
