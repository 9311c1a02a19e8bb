package com.torvibex.app.ext.feature_detection.detection;

import com.torvibex.detection.DetectionPropertyDefinition;

import java.util.Map;

/**
 * The settings of one detector or creator: read from the property map that the program (or a
 * command line) passes, listed back as property definitions for the settings panels, and reset to
 * their defaults.
 */
public interface Parameters {

    /**
     * Reads the settings from a property map; keys that are absent leave the setting as it was.
     * @param parameters the detection properties by key
     */
    void setDetectionParameters(Map<String, Object> parameters);

    /**
     * The settings that the detection dialog shows, with their current values.
     * @return the property definitions, or null when the detector shows none
     */
    DetectionPropertyDefinition[] getDetectionPropertyList();

    /**
     * The settings that the preference panel (the measure function) shows, with their current values.
     * @return the property definitions, or null when the detector shows none
     */
    DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction();

    /**
     * Puts every setting back to its default value.
     */
    void reset();
}
