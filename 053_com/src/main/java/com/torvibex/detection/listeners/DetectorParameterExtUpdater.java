package com.torvibex.detection.listeners;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Registry of the {@link DetectorParameterExtListener}s, the extensions that are told about changed detector
 * parameters.
 */
public final class DetectorParameterExtUpdater {

    /** Registered listeners */
    private static final ArrayList<DetectorParameterExtListener> listeners = new ArrayList<DetectorParameterExtListener>();

    private DetectorParameterExtUpdater() {
    }

    /**
     * Add a listener; a listener already registered is not added twice.
     *
     * @param listener listener
     */
    public static void addDetectorParameterListener(DetectorParameterExtListener listener) {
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
    public static void removeDetectorParameterListener(DetectorParameterExtListener listener) {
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
        ArrayList<DetectorParameterExtListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<DetectorParameterExtListener>(listeners);
        }
        for (DetectorParameterExtListener listener : copy) {
            try {
                listener.detectorParameterExtChanged(featureType, parameter);
            } catch (Exception ex) {
                Message.printError("DetectorParameterExtUpdater", ex, "Error while notify detector parameter change.");
            }
        }
    }
}
