package com.torvibex.app.ext.automated_feature_extraction.model;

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
 * Pairs a FeatureDetector with its PreferenceDetector and keeps the editable parameter list plus
 * the three component panels built from it. createParameterListFromDetector must run before any
 * method that walks the parameter list, because that list stays null until then.
 */
public final class AutomatedDetector {

    /** The features to obtain. */
    private FeatureDetector featureDetector;
    /** Class containing all parameters useful for get the results of detection */
    private PreferenceDetector preferenceDetector;
    private ArrayList<ParameterDetector> parameterDetectors;
    private ArrayList<String> editableParameters;
    private JPanel algorithmPanel;
    private JPanel filteringPanel;
    private JPanel outputPanel;

    public AutomatedDetector(FeatureDetector detector,
                             PreferenceDetector preferenceDetector) {
        this.featureDetector = detector;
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
     * Lowercases the type, removes plain spaces only and appends "s". For example, "Road Segment"
     * becomes "roadsegments". The lowercasing uses the default locale.
     */
    public final String getDirectoryName() {
        String featureType = getFeatureType();
        String fType = featureType.toLowerCase();
        String fTypeWithNoSpace = fType.replaceAll(" ", "");
        String dirName = fTypeWithNoSpace + "s";
        return dirName;
    }

    /** Create a parameter list to this detector (of type AUTOMATED)
     * @return True if the operation run succearfully */
    public final boolean createParameterListFromDetector() {
        try {
            // The list is replaced on every call, so earlier parameters are dropped even when this
            // returns false.
            this.parameterDetectors = new ArrayList<ParameterDetector>();
            DetectionPropertyDefinition[] definitions = featureDetector.getDetectionPropertyList();
            // A null or empty definition array returns false and leaves an empty list, not a null
            // one.
            if (definitions != null && definitions.length > 0) {
                for (int i = 0; i < definitions.length; i++) {
                    // We retrieve the current definition
                    DetectionPropertyDefinition definition = definitions[i];
                    // Only editable definitions become parameters. The others are logged and
                    // skipped.
                    if (definition.isEditable()) {
                        ParameterDetector param = new ParameterDetector(definition);
                        Message.print("AutomatedDetector", "- Add parameter (from detector) : " + param.getName());
                        this.parameterDetectors.add(param);
                    } else {
                        Message.print("AutomatedDetector", "Not editable property : " + definition.getName());
                    }
                }
                Message.print("AutomatedDetector", "Number of parameters (from detector) : "
                        + this.parameterDetectors.size());
                return true;
            } else {
                Message.print("AutomatedDetector", "No parameters available!!");
                return false;
            }
        } catch (Exception e) {
            Message.printError("AutomatedDetector", e,
                    "Error while creating parameter list from detector");
            return false;
        }
    }

    /** Set edit modes of parameters in the list.
     * The listener is necessary to keep track of value changes in their components
     * @param listener The listener
     * @param editableParams List of editable parameters */
    public final void setEditModes(IParameterListener listener, ArrayList<String> editableParams) {
        // Stored even when null or empty. getNotEditableParameters then reports every parameter as
        // not editable.
        this.editableParameters = editableParams;
        if (this.editableParameters == null || this.editableParameters.size() == 0)
            return;
        for (int i = 0; i < this.parameterDetectors.size(); i++) {
            // We retrieve the current parameter
            ParameterDetector param = this.parameterDetectors.get(i);
            // Names are matched exactly and case-sensitively.
            if (this.editableParameters.contains(param.getName())) {
                param.setEditMode(listener);
            }
        }
    }

    /** Get all not editable parameters
     * @return List of not editable parameters */
    public final ArrayList<String> getNotEditableParameters() {
        ArrayList<String> params = new ArrayList<>();
        for (int i = 0; i < this.parameterDetectors.size(); i++) {
            // We retrieve the current parameter
            ParameterDetector param = this.parameterDetectors.get(i);
            String name = param.getName();
            // A null editable list counts every parameter as not editable.
            if (this.editableParameters == null || !this.editableParameters.contains(name)) {
                params.add(name);
            }
        }
        return params;
    }

    /** Get all parameters
     * @return A list of parameters */
    public final ArrayList<String> getAllParameters() {
        ArrayList<String> params = new ArrayList<>();
        for (int i = 0; i < this.parameterDetectors.size(); i++) {
            // We retrieve the current parameter
            ParameterDetector param = this.parameterDetectors.get(i);
            String name = param.getName();
            params.add(name);
        }
        return params;
    }

    /** Set preference detection (a list of parameters) obtained from the parameter file
     * @param file The parameters file saved in the project directory */
    public final void setParameterListFromParametersInProjectDirectory(File file) {
        String propertiesFileName = file.getPath();
        TreeMap<String, Object> params = PropertiesUtils.getSavedParameters(propertiesFileName);
        preferenceDetector.setParametersFromParameterList(params);
    }

    /** Set parameters with the parameters file existing in project directory and
     * setComponents from these parameters.
     * @param file The parameters file saved in the project directory */
    public final void setParametersAndComponentsWithFile(File file) {
        if (file != null && file.exists()) {
            String propertiesFileName = file.getPath();
            // Restore the saved parameters
            TreeMap<String, Object> saveParams = PropertiesUtils.
                    getSavedParameters(propertiesFileName);

            Message.print("AutomatedDetector", "The saved parameters are : " + saveParams);

            // If nothing could be read, the current values and components stay unchanged.
            if (saveParams != null) {
                // Set properties from the detectors and update components
                this.setParametersAndComponents(saveParams);
            }
        }
    }

    /** Set parameters of components from reference parameters obtained from module settings.
     * These reference parameters are accessible with getRequestParameters method */
    public final void setParametersAndComponents() {
        String reqName = getFeatureType();
        TreeMap<String, Object> refParameters = PropertiesUtils.getRequestParameters(reqName);
        this.setParametersAndComponents(refParameters);
    }

    /** Reset parameters to reference values (from module settings) in properties file
     * and update components with these values
     * @param file The parameters file saved in the project directory */
    public final void resetParametersAndComponents(File file) {
        String reqName = this.getFeatureType();
        String propertiesFileName = file.getAbsolutePath();
        // The reference values come from module settings, keyed by the feature type.
        TreeMap<String, Object> referenceParameters = PropertiesUtils.getRequestParameters(reqName);
        // Create a parameters file from a list of prefixed parameter in module settings
        PropertiesUtils.createAndWritePropertiesFile(propertiesFileName, referenceParameters);
        // Update PreferenceDetector object with parameters (and values)
        // then set external components
        this.setParametersAndComponents(referenceParameters);
    }

    /** Sort parameter list from editable parameters to display default components in panel
     * The parameters are shown from editable list to not editable list.
     * @param parameterList Editable parameter list */
    public final void sortParameterList(ArrayList<String> parameterList) {
        Message.print("AutomatedDetector", "Sort parameters from editable list : " + parameterList.size());
        ArrayList<ParameterDetector> sortedParameters = new ArrayList<>();
        // Listed names come first, in list order. Names matching no parameter are ignored, and a
        // repeated name adds its parameter once per occurrence. For example, parameters [a, b, c]
        // with list [c, a] give [c, a, b].
        for (int i = 0; i < parameterList.size(); i++) {
            String paramName = parameterList.get(i);
            for (int j = 0; j < this.parameterDetectors.size(); j++) {
                ParameterDetector parameterDetector = this.parameterDetectors.get(j);
                if (paramName.equals(parameterDetector.getName())) {
                    sortedParameters.add(parameterDetector);
                    // Only the first parameter with a given name is taken.
                    break;
                }
            }
        }
        // Unlisted parameters follow in their previous relative order.
        for (int i = 0; i < this.parameterDetectors.size(); i++) {
            ParameterDetector parameterDetectors = this.parameterDetectors.get(i);
            String paramName = parameterDetectors.getName();
            // We retrieve the current parameter
            if (!parameterList.contains(paramName)) {
                sortedParameters.add(parameterDetectors);
            }
        }
        // createPanels reads this order, so sorting must happen before the panels are built.
        this.parameterDetectors = sortedParameters;
    }

    /** Enable all external components */
    public final void enabledComponents() {
        preferenceDetector.enabledComponents(null, null);
    }

    /** Disable all external components */
    public final void disabledComponents() {
        preferenceDetector.disabledComponents();
    }

    /** Enabled components depending on parameters with dependent parameters
     * This method is used to enabled or disabled components from saved parameter values.
     * @param propertiesFile The properties file containing parameters
     * @param dependenceName String corresponding to the dependence
     */
    public final void enabledComponentsWithDependentParameterNames(
            File propertiesFile, String dependenceName){
        // A null or missing file leaves the components as they are.
        if (propertiesFile != null && propertiesFile.exists()) {
            String fileName = propertiesFile.getPath();
            // Get saved preferences
            TreeMap<String, Object> savedParameters = PropertiesUtils.getSavedParameters(fileName);
            ParameterDetector.enabledComponentsWithDependentParameterNames(
                savedParameters, parameterDetectors, dependenceName, null, null);
        }
    }

    /** Select right components depending on parameters with dependent parameters
     * @param dependenceName String corresponding to the dependence
     */
    public final void selectComponentsWithDependentParameterNames(String dependenceName){
        // Unlike the file-based variant, this works from the values currently held by the
        // PreferenceDetector.
        ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector,
                parameterDetectors,dependenceName);
    }

    /** Return parameters (Keys and Values) with the PreferencesDetector
     * @return Parameters */
    public final TreeMap<String, Object> getParameters() {
        return preferenceDetector.getParameters();
    }

    /** Set parameter (value) and components (text, checkbox..) from the given parameters,
     * for updating components with new values.
     * @param saveParams Saved parameters */
    public final void setParametersAndComponents(TreeMap<String, Object> saveParams) {
        // Update PreferenceDetector object with parameters (and values)
        // then set external components
        preferenceDetector.setParametersAndComponents(saveParams);
    }

    /** Set one parameter in PreferenceDetector and update components
     * @param file The properties file for parameters
     * @param key The parameter to extract from a list in properties file */
    public final void setOneParameterAndComponents(File file, String key) {
        String propertiesFileName = file.getPath();
        TreeMap<String, Object> saveParams = PropertiesUtils.getSavedParameters(propertiesFileName);
        preferenceDetector.setOneParameterAndComponents(key, saveParams);
    }

    /** Create three panels containing components.
     * Three categories of components are created : algorithm, filtering and output.
     */
    public final void createPanels() {
        // Each category string selects which parameters go into its panel. This must run before
        // getParameterPanel, which reads all three panels.
        algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameterDetectors);
        filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameterDetectors);
        outputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameterDetectors);

    }

    /** Create and get the parameter panel (algorithm, filtering and output) containing components
     * (for example JCheckBox, JText...).
     * Empty panels are not added.
     */
    public final JPanel getParameterPanel() {

        JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));

        // The same gap is used before each section.
        int botTopBorder = 10;
        // Sections always appear in the order algorithm, filtering, output, and a panel with no
        // components is left out.
        if (algorithmPanel.getComponentCount() > 0) {
            Object constraints = VerticalLayout.place(botTopBorder, true);
            panel.add(algorithmPanel, constraints);
        }
        if (filteringPanel.getComponentCount() > 0) {
            Object constraints = VerticalLayout.place(botTopBorder, true);
            panel.add(filteringPanel, constraints);
        }
        if (outputPanel.getComponentCount() > 0) {
            Object constraints = VerticalLayout.place(botTopBorder, true);
            panel.add(outputPanel, constraints);
        }
        return panel;
    }
}
