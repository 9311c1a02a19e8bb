package com.torvibex.app.ext.point_cloud_change.model;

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
 * Wraps one feature detector and its preference holder. createParameterListFromDetector must run
 * before any method that reads parameterDetectors, or those methods fail on a null list.
 * createPanels must run before getParameterDetectorPanel.
 */
public final class PointCloudChangeDetector {

    /**
     * The detector providing the feature type, the name and the parameter definitions
     */
    private FeatureDetector featureDetector;
    /**
     * The object holding the parameter values and their components
     */
    private PreferenceDetector preferenceDetector;
    /**
     * The list of parameters defined for this detector
     */
    private ArrayList<ParameterDetector> parameterDetectors;
    
    /**
     * The list of editable parameters
     */
    private ArrayList<String> editableParameters;

    /**
     * The panel containing all parameters of the algorithm
     */
    private JPanel algorithmPanel;

    /**
     * The panel containing all parameters for filtering
     */
    private JPanel filteringPanel;

    /**
     * The panel containing all parameters for the output
     */
    private JPanel outputPanel;
    
    
    public PointCloudChangeDetector(FeatureDetector featureDetector, PreferenceDetector preferenceDetector){
        this.featureDetector = featureDetector;
        this.preferenceDetector = preferenceDetector;
        
    }
    
    /**
     * Get the featureDetector.
     * @return the featureDetector
     */
    public final FeatureDetector getFeatureDetector() {
        return featureDetector;
    }

    /**
     * Get the type of the feature.
     * @return The FeatureType
     */
    public final String getFeatureType() {
        return featureDetector.getFeatureType();
    }

    /**
     * Check if a given type is the detector.
     * @param studiedFeatureType The type to check
     * @return true if the features are from a defined type
     */
    public final boolean isFeatureType(final String studiedFeatureType) {
        return getFeatureType().equals(studiedFeatureType);
    }

    /**
     * Get the name of the detector.
     * @return The detector name
     */
    public final String getLabel() {
        return featureDetector.getName();
    }

    /**
     * Construct a list of GUI parameters from a list of parameter definitions.
     * @param featureDetector FeatureDetector
     * @param method The method the definitions are filtered by
     * @return A list of parameters requested by the detector
     */
    private static ArrayList<ParameterDetector> createParameterList(final FeatureDetector featureDetector, String method) {
        ArrayList<ParameterDetector> parameterList = new ArrayList<>();
        // Any exception is logged and swallowed. The caller then gets the parameters collected up
        // to the failure, possibly an empty list, and never null.
        try {
            DetectionPropertyDefinition[] detectionPropertyDefinitionsNitf;
            // A null or empty definition array yields an empty list rather than an error.
            if ((detectionPropertyDefinitionsNitf = featureDetector.getDetectionPropertyList()) != null
                    && detectionPropertyDefinitionsNitf.length > 0) {
                Message.print("PointCloudChangeDetector", "We have parameters : " + detectionPropertyDefinitionsNitf.length);
                //We filter by method : automated, semiautomated or manual
                ArrayList<DetectionPropertyDefinition> detectionPropertyDefinition = new ArrayList<>();
                for (int i = 0; i < detectionPropertyDefinitionsNitf.length; i++) {
                    DetectionPropertyDefinition detPropDef = detectionPropertyDefinitionsNitf[i];      
                    // method must be non-null. A definition whose method is null or different is
                    // dropped.
                    if (method.equals(detPropDef.getMethod())) {
                        detectionPropertyDefinition.add(detPropDef);
                    }
                }

                DetectionPropertyDefinition[] detectorParameters = detectionPropertyDefinition.toArray(new DetectionPropertyDefinition[0]);
                Message.print("PointCloudChangeDetector", "We have parameters for method '" + method + "' : " + detectorParameters.length);
                for (int i = 0; i < detectorParameters.length; i++) {
                    DetectionPropertyDefinition pp = detectorParameters[i];
                    // Definitions that are not editable never become ParameterDetectors, so no
                    // later method sees them.
                    if(!pp.isEditable()){
                        Message.print("PointCloudChangeDetector", "Not editable property : " + pp.getName());
                        continue;
                    }
                    ParameterDetector parameter = new ParameterDetector(pp);
                    Message.print("PointCloudChangeDetector", "Add parameter (from detector) : " + parameter.getName());
                    parameterList.add(parameter);
                }
                Message.print("PointCloudChangeDetector", "Number of parameters (from detector) : " + parameterList.size());
            } else {
                Message.print("PointCloudChangeDetector", "No parameters available");
            }
        } catch (Exception e) {
            Message.printError("PointCloudChangeDetector", e, "Error while creating parameter list from detector");
        }
        return parameterList;
    }

    /**
     * Creates the list of parameters of the "automated" method from the feature detector.
     */
    public final void createParameterListFromDetector() {
            // Only definitions of the "automated" method are kept. The new list replaces any
            // earlier list and its ordering.
            parameterDetectors = createParameterList(featureDetector, "automated");
    }
    
    
    /**
     * Provide the parameter list (constraint).
     *
     * @param listener The listener to add
     */
    public final void setEditModes(IParameterListener listener,ArrayList<String> editableParameters ) {
        // Apply edition constraints instead of using the FeatureDetector
        this.editableParameters = editableParameters;
        // The list is stored before this check, so getNotEditableParameters sees it even when it
        // is null or empty. An empty list sets no edit modes and makes every parameter not
        // editable.
        if (this.editableParameters ==null || (this.editableParameters !=null &&this.editableParameters.size()==0) ){
         return;
        }
        else{
         // Reached only with a non-empty list, and then parameterDetectors must already exist.
         for (int i = 0; i < parameterDetectors.size(); i++) {
            ParameterDetector parameter = parameterDetectors.get(i);
            if(this.editableParameters.contains(parameter.getName())){
             parameter.setEditMode(listener);
            }
         }
        }
      }

   /**
     * Get all not editable parameter list
     * @param method
     * @return the list of not editable parameters
     */
    public final ArrayList<String> getNotEditableParameters(String method) {
       ArrayList<String>  notEditableList =new ArrayList<>();
       // Any method other than "automated" returns an empty list. method must be non-null.
       if (method.equals("automated")) {
        for (int i = 0; i < parameterDetectors.size(); i++) {
            ParameterDetector parameter = parameterDetectors.get(i);
            String name = parameter.getName();
            // With a null editable list every parameter is reported. Otherwise only names absent
            // from the editable list are reported.
            if(this.editableParameters!=null && !this.editableParameters.contains(name)){
               notEditableList.add(name);
            }else{
               if(this.editableParameters==null){
               notEditableList.add(name);
               }
            }
        }
       return notEditableList;
    }
         return notEditableList;
    }

    /**
     * 
     * @return all parameters 
     * @parameter method
     */   
    public final ArrayList<String> getAllParameters(String method) {
        ArrayList<String> allParameters = new ArrayList<>();
        // Any method other than "automated" returns an empty list, like getNotEditableParameters.
        if (method.equals("automated")) {
            for (int i = 0; i < parameterDetectors.size(); i++) {
                ParameterDetector parameter = parameterDetectors.get(i);
                String name = parameter.getName();
                allParameters.add(name);
            }
        }
        return allParameters;
    }
    
    
    /**
     * Writes the request parameters of the feature type to the given properties file.
     *
     * The featureType used is the featureDetector's featureType.
     * @param detectorParametersFile 
     */
    public final void setParameterListFromParametersInUserDataPath(File detectorParametersFile) {
        // Set parameters from UserData
        
        // Get parameters from properties file
        TreeMap<String, Object> parameters = PropertiesUtils.getRequestParameters(getFeatureType());
        // The values come from the request parameters of this detector's feature type, not from
        // the components.
        PropertiesUtils.createAndWritePropertiesFile(detectorParametersFile.getPath(), parameters);
    }
    
    /**
     * Sets the parameters from the parameters file in project directory.
     */
    public final void setParameterListFromParametersInProjectDirectory(File parametersFileInProjectDirectory) {
        // Set parameters from project directory
        
        // Get parameters from properties file
        TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(parametersFileInProjectDirectory.getPath());
        // Only the stored values are updated here. setParametersAndComponents also updates the
        // components.
        preferenceDetector.setParametersFromParameterList(parameters);
    }

    /**
     * Sorts the list of parameters following the editableParameterList.
     *
     * Begins with the editable parameters, followed by the others.
     * @param editableParameterList
     */
    public final void sortParameterList(ArrayList<String> editableParameterList) {
        // This is an alias. The old list is never modified, because a new list replaces it at the
        // end.
        ArrayList<ParameterDetector> parameterList = parameterDetectors;
        Message.print("PointCloudChangeDetector", "Sort parameters from editable list : " + editableParameterList.size());

        ArrayList<ParameterDetector> orderedParameterList = new ArrayList<>();
        // Editable names go first, in the order of editableParameterList. For example, parameters
        // [a, b, c] with editable list [c, x, a] give [c, a, b]. Names with no matching parameter,
        // such as x, are skipped.
        for (int i = 0; i < editableParameterList.size(); i++) {
            String parName = editableParameterList.get(i);
            for (int j = 0; j < parameterList.size(); j++) {
                ParameterDetector par = parameterList.get(j);
                if (parName.equals(par.getName())) {
                    orderedParameterList.add(par);
                    // Only the first parameter with a given name is taken. A name repeated in
                    // editableParameterList adds that parameter twice.
                    break;
                }
            }
        }
        // The remaining parameters keep their previous relative order.
        for (int i = 0; i < parameterList.size(); i++) {
            ParameterDetector par = parameterList.get(i);
            if (!editableParameterList.contains(par.getName())) {
                orderedParameterList.add(par);
            }
        }
        parameterDetectors = orderedParameterList;
    }

    /**
     * Sets all the components enabled.
     *
     */
    public final void enabledComponents() {
        // Both arguments are passed as null for the whole-panel case.
        preferenceDetector.enabledComponents(null, null);
    }

    /**
     * Sets all the components disabled.
     *
     */
    public final void disabledComponents() {
        preferenceDetector.disabledComponents();
    }

    /**
     * Sets the components enabled having as a dependent parameter the given parameter.
     *
     * Uses the saved parameters of the given file and the parameter list of this detector.
     * @param projectDirectory
     * @param parameterName
     */
    public final void enabledComponentsWithDependentParameterNames(File projectDirectory, String parameterName) {
        // A null or missing path does nothing, and no components change.
        if (projectDirectory != null && projectDirectory.exists()) {
            // Tell saved parameters
            TreeMap<String, Object> savedParameters = PropertiesUtils.getSavedParameters(projectDirectory.getPath());
            // Enabling is decided from the saved values at that path, not from the current
            // component values.
            ParameterDetector.enabledComponentsWithDependentParameterNames(savedParameters, parameterDetectors, parameterName, null, null);
        }
    }

    /**
     * Selects the components having as a dependent parameter the given parameter.
     *
     * @param parameterName 
     */
    public final void selectComponentsWithDependentParameterNames(String parameterName) {
        ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, parameterDetectors, parameterName);
    }

    
    /**
     * Gets the parameters from the components.
     *
     * @return The list of selected parameters.
     */
    public final TreeMap<String, Object> getParameters() {
        return preferenceDetector.getParameters();
    }

    /**
     * Set the parameters to the components.
     *
     * @param parameters 
     */
    public final void setParametersAndComponents(TreeMap<String, Object> parameters) {
        preferenceDetector.setParametersAndComponents(parameters);
    }

    /**
     * Get the variables from the properties file and set them and the components.
     *
     * @param file properties file
     */
    public final void setParametersAndComponentsWithFile(File file) {
        // A null or missing file, or a null result from loading it, leaves parameters and
        // components unchanged.
        if (file != null && file.exists()) {
            TreeMap<String, Object> savedParameters = PropertiesUtils.getSavedParameters(file.getPath());
            Message.print("PointCloudChangeDetector", "The saved parameters are : " + savedParameters);
            if (savedParameters != null) {
                setParametersAndComponents(savedParameters);
            }
        }
    }

    

    

    /**
     * Get the value from the parameterListFile for the given parameter name and set it to the component.
     *
     * @param parameterListFile
     * @param parameterName
     */
    public final void setOneParameterAndComponents(File parameterListFile, String parameterName) {
        // Get saved parameters list
        TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(parameterListFile.getPath());
        preferenceDetector.setOneParameterAndComponents(parameterName, parameters);
    }

   
    /**
     * Creates and add all components to their panel.
     */
    public final void createPanels() {
        // The panels are built from the list as it stands now. Sort or rebuild the list before
        // this call, or the panels will not reflect the change.
        algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameterDetectors);

        filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameterDetectors);

        outputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameterDetectors);
    }

    /**
     * Get all the panels in one panel depending on which of them contain parameters.
     *
     * @return The global parameters panel
     */
    public final JPanel getParameterDetectorPanel() {
        // Panels without components are left out, so an empty group adds no space. This throws if
        // createPanels has not run.
        JPanel central = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));

        if (algorithmPanel.getComponentCount() > 0) {
            central.add(algorithmPanel, VerticalLayout.place(10, true));
        }

        if (filteringPanel.getComponentCount() > 0) {
            central.add(filteringPanel, VerticalLayout.place(10, true));
        }

        if (outputPanel.getComponentCount() > 0) {
            central.add(outputPanel, VerticalLayout.place(10, true));
        }

        return central;
    }
}
