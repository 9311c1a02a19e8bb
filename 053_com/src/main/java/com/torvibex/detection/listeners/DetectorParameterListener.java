package com.torvibex.detection.listeners;

/**
 * Listener of changes of detector parameters made in the preferences of the detectors.
 */
public interface DetectorParameterListener {

    /**
     * A parameter of a detector has been changed.
     *
     * @param featureType feature type of the detector
     * @param parameter   parameter name
     */
    void detectorParameterChanged(String featureType, String parameter);
}
