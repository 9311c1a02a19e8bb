package com.torvibex.detection.model;

import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Window showing all parameters of a detector method (algorithm, filtering and output) for
 * editing. The values are read from and written to a parameters file; a changed value is
 * announced to the {@link DetectorParameterExtUpdater} listeners, so that side panels follow.
 * The window opens when it is created.
 */
public final class DetectorAllParametersWindow {

    /** Parameter types, each shown as one section */
    private static final String[] PARAMETER_TYPES = {"algorithm", "filtering", "output"};

    /** The dialog */
    private final JDialog dialog;
    /** Side panel the window opens beside, or null */
    private final JPanel sidePanel;
    /** Detector and its parameters */
    private final DetectorObject detectorObject;
    /** Parameters file */
    private final File parametersFile;
    /** Category and type last used to enable the components */
    private String enabledCategory = null;
    private String enabledType = null;

    /**
     * Create and open the window.
     *
     * @param preferenceManager preference manager (units)
     * @param parametersFile    parameters file read and written by the window
     * @param owner             owner frame
     * @param featureDetector   detector
     * @param method            detection method of the parameters (for example "automated")
     * @param parameterNames    names of the parameters to edit, or null for all
     * @param sidePanel         side panel the window opens beside, or null
     * @param title             title added to the detector name, or null
     */
    public DetectorAllParametersWindow(PreferenceManager preferenceManager, File parametersFile, Frame owner,
                                       FeatureDetector featureDetector, String method, ArrayList<String> parameterNames,
                                       JPanel sidePanel, String title) {
        this(preferenceManager, parametersFile, owner, featureDetector, method, parameterNames, sidePanel, title, true);
    }

    /**
     * Create the window, opened or not.
     */
    DetectorAllParametersWindow(PreferenceManager preferenceManager, File parametersFile, Frame owner,
                                FeatureDetector featureDetector, String method, ArrayList<String> parameterNames,
                                JPanel sidePanel, String title, boolean open) {
        this.parametersFile = parametersFile;
        this.sidePanel = sidePanel;

        /* Parameters of the method, in edit mode. */
        this.detectorObject = new DetectorObject(featureDetector, new PreferenceDetector(preferenceManager));
        this.detectorObject.createParameterListFromDetector(method);
        this.detectorObject.setEditModes(new Listener(), parameterNames);

        /* One section a parameter type. */
        JPanel content = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        for (String type : PARAMETER_TYPES) {
            JPanel table = this.detectorObject.getTablePanel(type);
            if (table.getComponentCount() == 0)
                continue;
            table.setBorder(BorderFactory.createTitledBorder(Character.toUpperCase(type.charAt(0)) + type.substring(1)));
            content.add(table, VerticalLayout.place(0, true));
        }
        this.detectorObject.setParametersAndComponents(PropertiesUtils.getSavedParameters(parametersFile.getPath()));

        String name = featureDetector.getName();
        this.dialog = new JDialog(owner, (title == null ? name : name + " - " + title) + " : all parameters", false);
        this.dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        this.dialog.setContentPane(new JScrollPane(content));
        this.dialog.pack();
        if (open)
            show();
    }

    /**
     * Get the detector of the window.
     */
    DetectorObject getDetectorObject() {
        return detectorObject;
    }

    /**
     * Open the window beside the side panel.
     */
    void show() {
        if (sidePanel != null && sidePanel.isShowing()) {
            Point p = sidePanel.getLocationOnScreen();
            dialog.setLocation(p.x + sidePanel.getWidth(), p.y);
        } else {
            dialog.setLocationRelativeTo(dialog.getOwner());
        }
        dialog.setVisible(true);
    }

    /**
     * Close the window.
     */
    public void close() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * Checks if the window is shown.
     *
     * @return visible?
     */
    public boolean isVisible() {
        return dialog.isVisible();
    }

    /**
     * Disable all parameter components of the window.
     */
    public void disabledParameterComponentsInThisWindow() {
        detectorObject.disabledComponents();
    }

    /**
     * Enable the parameter components of the window for a category and type, taking the
     * dependencies between the saved parameters into account.
     *
     * @param category category, or null for all
     * @param type     type, or null for all
     */
    public void enabledParameterComponentsInThisWindow(String category, String type) {
        enabledCategory = category;
        enabledType = type;
        detectorObject.enabledComponents(category, type);
        detectorObject.enabledEditComponents(parametersFile, category, type);
    }

    /**
     * Show the saved value of one parameter in its component (after it was changed elsewhere).
     *
     * @param parameterName parameter name
     */
    public void setOneParameterAndComponents(String parameterName) {
        TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(parametersFile.getPath());
        detectorObject.setOneParameterAndComponents(parameterName, saved);
        detectorObject.enabledComponentsWithDependentParameterNames(parametersFile, enabledCategory, enabledType, parameterName);
    }

    /**
     * Get the current values of all parameters of the window.
     */
    TreeMap<String, Object> getParameters() {
        return detectorObject.getParameters();
    }

    /**
     * Stores a changed parameter and announces it.
     */
    private final class Listener implements IParameterListener {

        @Override
        public void change(String parameterName) {
            Message.print("DetectorAllParametersWindow", "Parameter changed : " + parameterName);
            PropertiesUtils.changeParameter(parametersFile, detectorObject.getParameters(), parameterName);
            DetectorParameterExtUpdater.fireDetectorParameterChanged(detectorObject.getFeatureType(), parameterName);
        }

        @Override
        public void enabledComponentsWithDependentParameterNames(String parameterName) {
            detectorObject.enabledComponentsWithDependentParameterNames(parametersFile, enabledCategory, enabledType, parameterName);
        }

        @Override
        public void selectComponentsWithDependentParameterNames(String parameterName) {
            detectorObject.selectComponentsWithDependentParameterNames(parameterName);
        }
    }
}
