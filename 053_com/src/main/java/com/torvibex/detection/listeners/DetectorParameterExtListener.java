package com.torvibex.detection.listeners;

/**
 * Listener of changes of detector parameters, for the extensions that show detector parameters.
 */
public interface DetectorParameterExtListener {

    /**
     * A parameter of a detector has been changed.
     *
     * @param featureType   feature type of the detector
     * @param parameterName parameter name
     */
    void detectorParameterExtChanged(String featureType, String parameterName);
}
