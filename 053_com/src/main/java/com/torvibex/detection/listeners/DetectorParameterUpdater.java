package com.torvibex.detection.listeners;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Registry of the {@link DetectorParameterListener}s, which are told about changed detector
 * parameters.
 */
public final class DetectorParameterUpdater {

    /** Registered listeners */
    private static final ArrayList<DetectorParameterListener> listeners = new ArrayList<DetectorParameterListener>();

    private DetectorParameterUpdater() {
    }

    /**
     * Add a listener; a listener already registered is not added twice.
     *
     * @param listener listener
     */
    public static void addDetectorParameterListener(DetectorParameterListener listener) {
        if (listener == null)
            return;
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     *
     * @param listener listener
     */
    public static void removeDetectorParameterListener(DetectorParameterListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Tell all listeners that a parameter of a detector has been changed.
     *
     * @param featureType feature type of the detector
     * @param parameter   parameter name
     */
    public static void fireDetectorParameterChanged(String featureType, String parameter) {
        // A copy is notified, so a listener may remove itself while being told.
        ArrayList<DetectorParameterListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<DetectorParameterListener>(listeners);
        }
        for (DetectorParameterListener listener : copy) {
            try {
                listener.detectorParameterChanged(featureType, parameter);
            } catch (Exception ex) {
                Message.printError("DetectorParameterUpdater", ex, "Error while notify detector parameter change.");
            }
        }
    }
}
