package com.torvibex.app.ext.contour_lines2.model;

import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.ParameterDetector;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * A ContourLinesDetector handles a FeatureDetector and its parameters.
 * Parameters can be put in edit mode, and are shown in algorithm, filtering and output table panels.
 */
public final class ContourLinesDetector {

    private FeatureDetector featureDetector;

    private PreferenceDetector preferenceDetector;

    // all parameters with associated parameter detector
    //
    private ArrayList<ParameterDetector> parameterDetectors;

    // names of parameters that are in edit mode
    //
    private ArrayList<String> editModeParameterNames;

    // table panels of the parameters, one per parameter group
    //
    private JPanel algorithmPanel;
    private JPanel filteringPanel;
    private JPanel outputPanel;


    /**
     * New ContourLinesDetector constructor.
     */
    public ContourLinesDetector(FeatureDetector featureDetector, PreferenceDetector preferenceDetector) {
        this.featureDetector = featureDetector;
        this.preferenceDetector = preferenceDetector;
    }

    public final FeatureDetector getFeatureDetector() {
        return featureDetector;
    }

    public final String getFeatureType() {
        return featureDetector.getFeatureType();
    }

    public final boolean isFeatureType(String featureType) {
        return getFeatureType().equals(featureType);
    }

    public final String getLabel() {
        return featureDetector.getName();
    }

    /**
     * Create the parameter list from the feature detector.
     */
    private static ArrayList<ParameterDetector> createParameterList(FeatureDetector featureDetector, String method) {
        ArrayList<ParameterDetector> parameterDetectors = new ArrayList<>();
        try {
            DetectionPropertyDefinition[] detectionPropertyDefinitions;
            // A null or empty property list yields an empty parameter list rather than null.
            if ((detectionPropertyDefinitions = featureDetector.getDetectionPropertyList()) != null && detectionPropertyDefinitions.length > 0) {
                Message.print("ContourLinesDetector", "We have parameters : " + detectionPropertyDefinitions.length);

                // Filter parameters with the given method
                //
                ArrayList<DetectionPropertyDefinition> parameters = new ArrayList<>();
                for (int i = 0; i < detectionPropertyDefinitions.length; i++) {
                    DetectionPropertyDefinition parameter;
                    // The method name must not be null. Matching is exact and case-sensitive.
                    if (method.equals((parameter = detectionPropertyDefinitions[i]).getMethod())) {
                        parameters.add(parameter);
                    }
                }

                detectionPropertyDefinitions = parameters.toArray(new DetectionPropertyDefinition[0]);
                Message.print("ContourLinesDetector", "We have parameters for method '" + method + "' : " + detectionPropertyDefinitions.length);

                // Take only parameters that are editable
                //
                for (int i = 0; i < detectionPropertyDefinitions.length; i++) {
                    DetectionPropertyDefinition detectionParameter;
                    // Properties that are not editable never become ParameterDetectors, so no
                    // later method can see or show them.
                    if ((detectionParameter = detectionPropertyDefinitions[i]).isEditable()) {
                        ParameterDetector parameterDetector = new ParameterDetector(detectionParameter);
                        Message.print("ContourLinesDetector", "Add parameter (from detector) : " + parameterDetector.getName());
                        parameterDetectors.add(parameterDetector);
                    } else {
                        Message.print("ContourLinesDetector", "Not editable property : " + detectionParameter.getName());
                    }
                }
                Message.print("ContourLinesDetector", "Number of parameters (from detector) : " + parameterDetectors.size());
            } else {
                Message.print("ContourLinesDetector", "No parameters available");
            }
        } catch (Exception e) {
            // Any exception is caught and logged, and the detectors added before it are still
            // returned, so callers may get a partial list.
            Message.printError("ContourLinesDetector", e, "Error while creating parameter list from detector");
        }
        return parameterDetectors;
    }

    /**
     * Create the automated parameter list from the feature detector.
     */
    public final void createParameterListFromDetector() {
        // Until this runs, parameterDetectors is null, so setEditModes, getNotEditableParameters,
        // getAllParameters and sortParameterList must not be called before it.
        parameterDetectors = createParameterList(featureDetector, "automated");
    }

    /**
     * Set the edit mode to specific parameters.
     *
     * @param editModeParameterNames The list of editable parameter names.
     */
    public final void setEditModes(IParameterListener parameterListener, ArrayList<String> editModeParameterNames) {
        // The caller's list is kept by reference, so changing it later changes what
        // getNotEditableParameters returns.
        this.editModeParameterNames = editModeParameterNames;
        // Apply edition mode to parameter detectors.
        //
        if (this.editModeParameterNames != null && this.editModeParameterNames.size() != 0) {
            for (int i = 0; i < parameterDetectors.size(); i++) {
                ParameterDetector parameterDetector;
                // Names with no matching detector are ignored.
                if (this.editModeParameterNames.contains((parameterDetector = parameterDetectors.get(i)).getName())) {
                    parameterDetector.setEditMode(parameterListener);
                }
            }
        }
    }

    /**
     * Get the names of parameters that are not editable.
     *
     * @param method The method parameter name. Only "automated" yields names.
     * @return The names of parameters that are not editable.
     */
    public final ArrayList<String> getNotEditableParameters(String method) {
        ArrayList<String> notEditableParameterNames = new ArrayList<>();
        // Any method other than "automated" yields an empty list, and a null method throws.
        if (method.equals("automated")) {
            for (int i = 0; i < parameterDetectors.size(); i++) {
                String name = parameterDetectors.get(i).getName();
                // With no edit-mode names set (null or empty), every parameter counts as not
                // editable.
                if (editModeParameterNames == null || !editModeParameterNames.contains(name))
                    notEditableParameterNames.add(name);
            }
        }
        return notEditableParameterNames;
    }

    /**
     * Get all automated parameters.
     *
     * @param method The method parameter name. Only "automated" yields names.
     * @return The names of all parameters.
     */
    public final ArrayList<String> getAllParameters(String method) {
        ArrayList<String> allParameterNames = new ArrayList<>();
        if (method.equals("automated")) {
            for (int i = 0; i < parameterDetectors.size(); i++) {
                allParameterNames.add(parameterDetectors.get(i).getName());
            }
        }
        return allParameterNames;
    }

    public final void setParameterListFromParametersInUserDataPath(File propertyFile) {
        // Get the request parameters of the feature type.
        //
        TreeMap<String, Object> propertyList;
        // The property file is filled from the request parameters of this detector's feature type.
        propertyList = PropertiesUtils.getRequestParameters(getFeatureType());
        // Write them into the property file.
        //
        PropertiesUtils.createAndWritePropertiesFile(propertyFile.getPath(), propertyList);
    }

    public final void setParameterListFromParametersInProjectDirectory(File propertyFile) {
        // Get the properties based on the property file in the project directory.
        //
        TreeMap<String, Object> parameters;
        parameters = PropertiesUtils.getSavedParameters(propertyFile.getPath());
        // Set parameters
        //
        preferenceDetector.setParametersFromParameterList(parameters);
    }


    /**
     * Create the parameter list, based on an array of editable parameters labels and on previous list.
     *
     * @param editableNames The list of editable parameter names.
     */
    public final void sortParameterList(ArrayList<String> editableNames) {
        // editableNames must not be null.
        Message.print("ContourLinesDetector", "Sort parameters from editable list : " + editableNames.size());

        ArrayList<ParameterDetector> newParameterDetectors = new ArrayList<>();
        ParameterDetector parameterDetector;
        String name;
        // New parameter detectors will be firstly the ones that are editable ...
        //
        for (int i = 0; i < editableNames.size(); i++) {
            name = editableNames.get(i);
            for (int j = 0; j < parameterDetectors.size(); j++) {
                if (name.equals((parameterDetector = parameterDetectors.get(j)).getName())) {
                    newParameterDetectors.add(parameterDetector);
                    // Only the first detector with a given name is taken. A second detector with
                    // the same name is also skipped by the next loop, so it drops out of the list.
                    // A name repeated in editableNames adds the same detector twice.
                    break;
                }
            }
        }
        // ... and then all others
        //
        for (int j = 0; j < parameterDetectors.size(); j++) {
            // The remaining detectors keep their previous relative order.
            if (!editableNames.contains((parameterDetector = parameterDetectors.get(j)).getName()))
                newParameterDetectors.add(parameterDetector);
        }
        // Save new parameter detector list
        //
        this.parameterDetectors = newParameterDetectors;
    }

    /**
     * Enable the components of the preferences panel
     */
    public final void enabledComponents() {
        preferenceDetector.enabledComponents(null, null);
    }

    /**
     * Disable the components of the preferences panel
     */
    public final void disabledComponents() {
        preferenceDetector.disabledComponents();
    }

    /**
     * Enable or disable components of the parameter panel from a file and a parameter.
     *
     * @param propFile  The properties file.
     * @param parameter The parameter label to be tested.
     */
    public final void enabledComponentsWithDependentParameterNames(File propFile, String parameter) {
        // A null or missing file leaves the components unchanged.
        if (propFile != null && propFile.exists()) {
            TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(propFile.getPath());
            ParameterDetector.enabledComponentsWithDependentParameterNames(parameters, parameterDetectors, parameter, null, null);

        }
    }

    /**
     * Select components of the parameter panel from a parameter.
     *
     * @param parameter The parameter label to be tested.
     */
    public final void selectComponentsWithDependentParameterNames(String parameter) {
        ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, parameterDetectors, parameter);
    }

    /**
     * Get parameters from the panel.
     */
    public final TreeMap<String, Object> getParameters() {
        return preferenceDetector.getParameters();
    }

    /**
     * Set parameters and components with a list of parameters.
     *
     * @param parameters The list of parameters.
     */
    public final void setParametersAndComponents(TreeMap<String, Object> parameters) {
        preferenceDetector.setParametersAndComponents(parameters);
    }

    /**
     * Set parameters and components with a property file.
     *
     * @param propFile The properties file.
     */
    public final void setParametersAndComponentsWithFile(File propFile) {
        if (propFile != null && propFile.exists()) {
            // Read the properties file.
            //
            TreeMap<String, Object> parameters;
            parameters = PropertiesUtils.getSavedParameters(propFile.getPath());
            Message.print("ContourLinesDetector", "The saved parameters are : " + parameters);
            // Set parameters and components
            //
            if (parameters != null) {
                setParametersAndComponents(parameters);
            }
        }
    }

    /**
     * Set one parameter component with its value from a parameter list.
     *
     * @param propFile  The properties file.
     * @param parameter The parameter label to be tested.
     */
    public final void setOneParameterAndComponents(File propFile, String parameter) {
        // Properties from the properties file.
        //
        TreeMap<String, Object> properties;
        // Unlike the other file-based methods, there is no existence check here, and propFile must
        // not be null.
        properties = PropertiesUtils.getSavedParameters(propFile.getPath());
        preferenceDetector.setOneParameterAndComponents(parameter, properties);
    }

    /**
     * Create the table panels of the parameter groups.
     */
    public final void createPanels() {
        // The panels are built from the current parameterDetectors order, so sortParameterList has
        // to run before this for its order to show. This must also run before getParameterPanel,
        // which reads these fields.
        algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameterDetectors);
        filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameterDetectors);
        outputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameterDetectors);
    }

    /**
     * Get the parameter panel of the module, built from the table panels.
     *
     * @return The parameter panel of the module.
     */
    public final JPanel getParameterPanel() {
        // Create the main panel with vertical layout
        //
        JPanel mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));

        // Add each panel if it is filled with components.
        //
        if (algorithmPanel.getComponentCount() > 0) {
            // Groups that have no parameters are left out, so no empty section appears.
            mainPanel.add(algorithmPanel, VerticalLayout.place(10, true));
        }
        if (filteringPanel.getComponentCount() > 0) {
            mainPanel.add(filteringPanel, VerticalLayout.place(10, true));
        }
        if (outputPanel.getComponentCount() > 0) {
            mainPanel.add(outputPanel, VerticalLayout.place(10, true));
        }

        return mainPanel;
    }
}
