package com.torvibex.detection.model;

import com.torvibex.detection.FeatureDetector;
import com.torvibex.tool.preference.PreferenceManager;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Window showing all parameters of a detector method, kept in the detector's preference file
 * (see {@link PropertiesUtils#getDetectorFile(DetectorObject)}). Unlike
 * {@link DetectorAllParametersWindow} it is created hidden and opened with {@link #show()}.
 */
public final class DetectorAllParametersWindow2 {

    /** The window doing the work, on the detector's preference file */
    private final DetectorAllParametersWindow window;

    /**
     * Create the window (hidden).
     *
     * @param preferenceManager preference manager (units)
     * @param owner             owner frame
     * @param featureDetector   detector
     * @param method            detection method of the parameters
     * @param parameterNames    names of the parameters to edit, or null for all
     * @param sidePanel         side panel the window opens beside, or null
     * @param title             title added to the detector name, or null
     */
    public DetectorAllParametersWindow2(PreferenceManager preferenceManager, Frame owner, FeatureDetector featureDetector,
                                        String method, ArrayList<String> parameterNames, JPanel sidePanel, String title) {
        this.window = new DetectorAllParametersWindow(preferenceManager,
                PropertiesUtils.getDetectorFile(new DetectorObject(featureDetector, new PreferenceDetector(preferenceManager))),
                owner, featureDetector, method, parameterNames, sidePanel, title, false);
    }

    /**
     * Open the window beside the side panel.
     */
    public void show() {
        window.show();
    }

    /**
     * Close the window.
     */
    public void close() {
        window.close();
    }

    /**
     * Checks if the window is shown.
     *
     * @return visible?
     */
    public boolean isVisible() {
        return window.isVisible();
    }

    /**
     * Disable all parameter components.
     */
    public void disabledParameterComponents() {
        window.disabledParameterComponentsInThisWindow();
    }

    /**
     * Enable the parameter components for a category and type.
     *
     * @param category category, or null for all
     * @param type     type, or null for all
     */
    public void enabledParameterComponents(String category, String type) {
        window.enabledParameterComponentsInThisWindow(category, type);
    }

    /**
     * Show the saved value of one parameter in its component.
     *
     * @param parameterName parameter name
     */
    public void setOneParameterAndComponents(String parameterName) {
        window.setOneParameterAndComponents(parameterName);
    }

    /**
     * Get the current values of all parameters of the window.
     *
     * @return parameters
     */
    public TreeMap<String, Object> getAllParameters() {
        return window.getParameters();
    }
}
