package com.torvibex.app.ext.cross_sections.model;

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
 * A wrapper class for the FeatureDetector used to have access to preferences
 * and parameters.
 * 
 * This wrapper class manages the parameters through three panels
 * ("algorithm", "filtering" and "output").  
 * 
 */
public final class CrossSectionDetector {

    /**
     * parameterDetectors stays null until createParameterListFromDetector runs. setEditModes (with
     * a non-empty list), getNotEditableParameters, getAllParameters, sortParameterList, the
     * dependent-parameter methods and createPanels all use it without a null check.
     */
    private FeatureDetector featureDetector;

    private PreferenceDetector preferenceDetector;

    private ArrayList<ParameterDetector> parameterDetectors;

    /**
     * This stays null until setEditModes is called. getNotEditableParameters treats null as "no
     * parameter is editable".
     */
    private ArrayList<String> editModeParameterNames;

    /**
     * The three panels are null until createPanels runs, and getParameterDetectorPanel
     * dereferences all of them.
     */
    private JPanel algorithmPanel;

    private JPanel filteringPanel;

    private JPanel outputPanel;

    public CrossSectionDetector(FeatureDetector featureDetector, PreferenceDetector preferenceDetector) {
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
     * Build the ParameterDetector list from the editable detector property definitions
     * whose method matches the given one.
     * 
     * @return The ParameterDetector list, empty if there are no parameters or on error.
     */
    private static ArrayList<ParameterDetector> buildParameterList(FeatureDetector featureDetector, String parameterName) {

        // An exception is logged, not thrown. Whatever was added before the failure is still
        // returned, so the list can be partial. A null parameterName throws inside the try once
        // definitions exist, and the empty list is returned.
        ArrayList<ParameterDetector> parameterDetectors = new ArrayList<>();
        try {
            DetectionPropertyDefinition[] definitions = featureDetector.getDetectionPropertyList();
            if (definitions != null && definitions.length > 0) {

                Message.print("CrossSectionDetector", "We have parameters : " + definitions.length);

                ArrayList<DetectionPropertyDefinition> detectionPropertyDefinitions = new ArrayList<>();
                // First pass: keep only definitions whose method equals parameterName exactly
                // (case-sensitive).
                for (int i = 0; i < definitions.length; i++) {
                    DetectionPropertyDefinition definition = definitions[i];
                    String method = definition.getMethod();
                    if (parameterName.equals(method)) {
                        detectionPropertyDefinitions.add(definition);
                    }
                }

                // The filtered array replaces the original, so the second log line and the loop
                // below see only the matching definitions.
                definitions = detectionPropertyDefinitions.toArray(new DetectionPropertyDefinition[0]);
                Message.print("CrossSectionDetector", "We have parameters for method '" + parameterName + "' : " + definitions.length);

                for (int i = 0; i < definitions.length; i++) {
                    DetectionPropertyDefinition definition = definitions[i];

                    // Non-editable definitions never become ParameterDetectors. They are therefore
                    // absent from getAllParameters, the sort and the panels.
                    if (!definition.isEditable()) {
                        Message.print("CrossSectionDetector", "Not editable property : " + definition.getName());
                        continue;
                    }

                    ParameterDetector parameterDetector = new ParameterDetector(definition);
                    Message.print("CrossSectionDetector", "Add parameter (from detector) : " + parameterDetector.getName());
                    parameterDetectors.add(parameterDetector);
                }
                Message.print("CrossSectionDetector", "Number of parameters (from detector) : " + parameterDetectors.size());
            } else {
                Message.print("CrossSectionDetector", "No parameters available");
            }
        } catch (Exception e) {
            Message.printError("CrossSectionDetector", e, "Error while creating parameter list from detector");
        }

        return parameterDetectors;
    }

    // ****************************************
    // To work on parameters from the detector
    // ****************************************
    /**
     * Create a ParameterDetector list from the detector.
     */
    public final void createParameterListFromDetector() {
        // "automated" must match the literal checked in getNotEditableParameters and
        // getAllParameters. Any other method name makes those return empty lists.
        this.parameterDetectors = buildParameterList(featureDetector, "automated");
    }

    /**
     * Set editability of the preferences (considered as parameters) according to the editable parameter names list.
     * 
     * @param iParameterListener An interface with the goal to listen to the edition mode.
     * @param editableParameterNames The editable parameter names list.
     */
    public final void setEditModes(IParameterListener iParameterListener, ArrayList<String> editableParameterNames) {
        // The list is stored even when null or empty, which then makes every parameter count as
        // not editable. Edit modes set on detectors by an earlier call are not reverted.
        this.editModeParameterNames = editableParameterNames;
        if (editModeParameterNames == null || editModeParameterNames.size() == 0) {
            return;
        }
        for (int i = 0; i < parameterDetectors.size(); i++) {
            ParameterDetector parameterDetector = parameterDetectors.get(i);
            if (editModeParameterNames.contains(parameterDetector.getName())) {
                parameterDetector.setEditMode(iParameterListener);
            }
        }
    }
    
    /**
     * Get the list of not editable parameter names of the detector according to the fact that a parameter 
     * is editable or not given by the set edit modes. 
     * 
     * @return The list of not editable parameter names of the detector according to the fact that a parameter 
     * is editable or not given by the set edit modes. 
     */
    public final ArrayList<String> getNotEditableParameters(String parameterName) {
        ArrayList<String> notEditableParameters = new ArrayList<>();
        // Only "automated" yields names; any other value yields an empty list. A null argument
        // throws.
        if (parameterName.equals("automated")) {
            for (int i = 0; i < parameterDetectors.size(); i++) {
                ParameterDetector parameterDetector = parameterDetectors.get(i);
                String name = parameterDetector.getName();
                if (editModeParameterNames == null || !editModeParameterNames.contains(name)) {
                    notEditableParameters.add(name);
                }
            }
        }
        return notEditableParameters;
    }
    
    /**
     * Get the name list of all parameters of the detector.
     * 
     * @return The name list of all parameters of the detector.
     */
    public final ArrayList<String> getAllParameters(String parameterName) {
        ArrayList<String> allParameters = new ArrayList<>();
        if (parameterName.equals("automated")) {
            for (int i = 0; i < parameterDetectors.size(); i++) {
                allParameters.add(parameterDetectors.get(i).getName());
            }
        }
        return allParameters;
    }    
    
    // *********************************************
    // **** Work with parameters in the detector ****
    // *********************************************
    /**
     * Write the request parameters of the detector feature type to the given properties file
     * in the user data path.
     * 
     * @param propertiesFile The File that stores the TorviBex parameters in the user data path.
     */
    public final void setParameterListFromParametersInUserDataPath(File propertiesFile) {
        // The file is the write target: request parameters for this feature type are written into
        // it. parameterDetectors is not touched.
        TreeMap<String, Object> savedParameters = PropertiesUtils.getRequestParameters(getFeatureType());
        PropertiesUtils.createAndWritePropertiesFile(propertiesFile.getPath(), savedParameters);
    }
    
    /**
     * Set the parameter list of the detector from parameters in the project directory.
     * 
     * @param propertiesFile The File that stores the TorviBex parameters in the project directory.
     */
    public final void setParameterListFromParametersInProjectDirectory(File propertiesFile) {
        // This reads the file and pushes its values into the preference detector.
        TreeMap<String, Object> savedParameters = PropertiesUtils.getSavedParameters(propertiesFile.getPath());
        preferenceDetector.setParametersFromParameterList(savedParameters);
    }     
    
    /**
     * Sort the parameter list according to the first editable parameters of the parameter list.
        Thus, a detector first listed parameters are the editable parameters. 
     * 
     * @param editableParameterNames The editable parameter name list. 
     */
    public final void sortParameterList(ArrayList<String> editableParameterNames) {
        // editableParameterNames must be non-null, because size() is called here.
        Message.print("CrossSectionDetector", "Sort parameters from editable list : " + editableParameterNames.size());
        ArrayList<ParameterDetector> arrayList = new ArrayList<>();
        
        // Editable names come first, in the order of editableParameterNames. Each name takes the
        // first detector with that name. Names with no detector are skipped, and a repeated name
        // adds the same detector twice. Example: detectors [a, b, c] with editable [c, a] give [c,
        // a, b].
        for (int i = 0; i < editableParameterNames.size(); i++) {
            String editableParameterName = editableParameterNames.get(i);
            for (int j = 0; j < parameterDetectors.size(); j++) {
                ParameterDetector parameterDetector = parameterDetectors.get(j);
                if (editableParameterName.equals(parameterDetector.getName())) {
                    arrayList.add(parameterDetector);
                    break;
                }
            }
        }
        
        // The remaining detectors keep their original relative order. A second detector sharing an
        // editable name is dropped, since the first pass took only one and this pass excludes the
        // name.
        for (int j = 0; j < parameterDetectors.size(); j++) {
            ParameterDetector parameterDetector = parameterDetectors.get(j);
            if (!editableParameterNames.contains(parameterDetector.getName())) {
                arrayList.add(parameterDetector);
            }
        }  
        
        parameterDetectors = arrayList;
    }
    
    
    // **********************************
    // **** PreferenceDetector features ****
    // **********************************
    /**
     * Enable all components of the panel. 
     */
    public final void enabledComponents() {
        preferenceDetector.enabledComponents(null, null);
    }

    /**
     * Disable all components of the panel. 
     */
    public final void disabledComponents() {
        preferenceDetector.disabledComponents();
    }

    /**
     * Enable components linked to the dependent parameter name list.
     *
     * @param parameterFile The File that stores the TorviBex parameters in the user data or project path.
     * @param dependentParameterName The parameter name to check which ones are dependent parameters.
     */
    public final void enabledComponentsWithDependentParameterNames(File parameterFile, String dependentParameterName) {
        // A null or missing file is a silent no-op.
        if (parameterFile != null) {
            if (parameterFile.exists()) {
                TreeMap<String, Object> savedParameters = PropertiesUtils.getSavedParameters(parameterFile.getPath());
                ParameterDetector.enabledComponentsWithDependentParameterNames(savedParameters, parameterDetectors, dependentParameterName, null, null);
            }
        }
    }

    /**
     * Select/unselect depending components of the panel according to the given dependent parameter name. 
     *
     * @param dependentParameterName The name of the dependent parameter.
     */
    public final void selectComponentsWithDependentParameterNames(String dependentParameterName) {
        ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, parameterDetectors, dependentParameterName);
    }    
        
    /**
     * Get the TreeMap of parameter names and values of the panel. 
     *
     * @return The TreeMap of parameter names and values.
     */
    public final TreeMap<String, Object> getParameters() {
        return preferenceDetector.getParameters();
    }

    /**
     * Set all components with appropriate parameters given by the treemap values. 
     * Components of the panel are selected etc.
     *
     * @param parameters The TreeMap of parameter names and values.
     */
    public final void setParametersAndComponents(TreeMap<String, Object> parameters) {
        preferenceDetector.setParametersAndComponents(parameters);
    }

    /**
     * Set/and enable all components with appropriate parameters given by the parameter file. 
     * Components of the panel are selected etc.
     * 
     * If the parameter file does not exist then the method do not go any further.
     * Same if the parameter file is null.
     *
     * @param parameterFile The File that stores the TorviBex parameters.
     */
    public final void setParametersAndComponentsWithFile(File parameterFile) {
        // A null file, a missing file or a null parameter map all leave the components unchanged.
        if (parameterFile != null) {
            if (parameterFile.exists()) {
                TreeMap<String, Object> savedParameters = PropertiesUtils.getSavedParameters(parameterFile.getPath());
                Message.print("CrossSectionDetector", "The saved parameters are : " + savedParameters);
                if (savedParameters != null) {
                    setParametersAndComponents(savedParameters);
                }
            }
        }
    }

    /**
     * Set/and enable all components of the parameter with appropriate parameter given by the parameter file. 
     * Components of the panel are selected etc.
     * 
     * @param parameterFile the parameter file.
     * @param parameterName the parameter name.
     */
    public final void setOneParameterAndComponents(File parameterFile, String parameterName) {
        // parameterFile must be non-null, because getPath is called without a check.
        TreeMap<String, Object> savedParameters = PropertiesUtils.getSavedParameters(parameterFile.getPath());
        preferenceDetector.setOneParameterAndComponents(parameterName, savedParameters);
    }
    
    /**
     * Create panels associated to each category of preferences ("algorithm", "filtering" and "output").
     */
    public final void createPanels() {
        
        // Each category panel is built from the current parameterDetectors order. Sort before
        // calling this if the editable parameters should lead.
        algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameterDetectors);
        filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameterDetectors);
        outputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameterDetectors);
        
    }

    /**
     * Get the ParameterDetectorPanel. 
     * Panels associated to each category of preferences have been previously created by calling 
     * the createPanels method.
     * 
     * @return a panel with all non-empty category panels.
     */
    public final JPanel getParameterDetectorPanel() {
        
        JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));

        // createPanels must have run first. Empty category panels are left out, so no blank
        // section is added.
        if (algorithmPanel.getComponentCount() > 0) {
            panel.add(algorithmPanel, VerticalLayout.place(10, true));
        }
        
        if (filteringPanel.getComponentCount() > 0) {
            panel.add(filteringPanel, VerticalLayout.place(10, true));
        }
        
        if (outputPanel.getComponentCount() > 0) {
            panel.add(outputPanel, VerticalLayout.place(10, true));
        }
        
        return panel;

    }  
    
}
