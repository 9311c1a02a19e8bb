package com.torvibex.detection;

/**
 * Listener of the detected features stored by {@link DetectionManager}.
 */
public interface DetectionListener {

    /**
     * The detected features of a dataset have been changed.
     *
     * @param featureType feature type (dataset name)
     */
    void changeDetectedFeatures(String featureType);

    /**
     * A detected group of a dataset should be shown and selected.
     *
     * @param featureType feature type (dataset name)
     * @param groupId     group id
     */
    void showDetectedGroup(String featureType, int groupId);
}
