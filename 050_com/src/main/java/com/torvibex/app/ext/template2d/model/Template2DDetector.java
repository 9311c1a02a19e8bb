package com.torvibex.app.ext.template2d.model;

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
 * Pairs a feature detector with its preference detector and holds the editable parameter list and
 * the three table panels built from it. The parameter list stays null until
 * createParameterListFromDetector runs, so that call must come before any method that reads
 * parameterDetectors.
 */
public final class Template2DDetector {
    private FeatureDetector featureDetector;
    private PreferenceDetector preferenceDetector;
    private ArrayList<ParameterDetector> parameterDetectors;
    private ArrayList<String> editableNames;
    
    private JPanel algorithmPanel;
    private JPanel filteringPanel;
    private JPanel outputPanel;

    public Template2DDetector(final FeatureDetector featureDetector, 
            final PreferenceDetector preferenceDetector) {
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
        return this.getFeatureType().equals(featureType);
    }
    
    public final String getLabel() { 
        return featureDetector.getName(); 
    }
    
    /**
     * Return a list of ParameterDetector build on specified method
     * @param featureDetector The detector providing the property definitions
     * @param method The specified method
     * @return The list of ParameterDetector build on specified method
     */
    private static ArrayList<ParameterDetector> buildParameterList(
            FeatureDetector featureDetector,
            final String method) {
        // This list is returned even after a failure, so callers get an empty or partly filled
        // list, never null.
        ArrayList<ParameterDetector> parameterDetectors = 
                new ArrayList<ParameterDetector>();
        try {
            DetectionPropertyDefinition[] detectionPropertyDefinitions = null;           
            // A null or empty definition array falls through to the else branch and leaves the
            // list empty.
            if ((detectionPropertyDefinitions 
                    = featureDetector.getDetectionPropertyList()) != null && 
                            detectionPropertyDefinitions.length > 0) {
                DetectionPropertyDefinition detectionPropertyDefinition;
                Message.print("Template2DDetector", "We have parameters : " +
                        detectionPropertyDefinitions.length);
                ArrayList<DetectionPropertyDefinition> propertyArrayList =
                        new ArrayList<DetectionPropertyDefinition>();
                for (int i = 0; i < detectionPropertyDefinitions.length; ++i) {
                    detectionPropertyDefinition = detectionPropertyDefinitions[i];
                    // The method argument must be non-null. Definitions whose own method is null
                    // are skipped rather than failing.
                    if(method.equals(detectionPropertyDefinition.getMethod())) { 
                        propertyArrayList.add(detectionPropertyDefinition);
                    }
                }
                // The filtered array keeps the detector's order, which is the order parameters
                // take until sortParameterList runs.
                detectionPropertyDefinitions = 
                        propertyArrayList.toArray(
                        new DetectionPropertyDefinition[0]);
                Message.print("Template2DDetector", 
                        "We have parameters for method '"+method+"' : " +
                        detectionPropertyDefinitions.length);
                for (int i = 0; i < detectionPropertyDefinitions.length; ++i) {
                    detectionPropertyDefinition = 
                            detectionPropertyDefinitions[i];                    
                        // Non-editable definitions get no ParameterDetector, so they never reach
                        // the panels or the name lists below.
                        if(!detectionPropertyDefinition.isEditable()) {
                            Message.print("Template2DDetector", 
                                    "Not editable property : " + 
                                    detectionPropertyDefinition.getName());
                        } else {
                            ParameterDetector parameterDetector = 
                               new ParameterDetector(detectionPropertyDefinition);
                            Message.print("Template2DDetector", 
                                    "Add parameter (from detector) : " + 
                                    parameterDetector.getName());
                            parameterDetectors.add(parameterDetector);
                        }
                   
                }
                Message.print("Template2DDetector", "Number of parameters (from detector) : "+parameterDetectors.size());
            } else {
                Message.print("Template2DDetector", "No parameters available");
            }
        } catch(Exception e) {
            // Any exception ends the build early and is only logged. Parameters added before it
            // are kept.
            Message.printError("Template2DDetector",e,
                "Error while creating parameter list from detector");
        }

        return parameterDetectors;
    }
    
    /**
     * Create a new parameter list with the default parameters contains
     * in the detector for the automated method
     */
    public final void createParameterListFromDetector() {
        // Replaces the whole list, so edit modes and any sorting done on the old list must be
        // applied again.
        parameterDetectors = Template2DDetector.buildParameterList(
            featureDetector,
            "automated");  
    }
    
    /**
     * Store the list "editableNames" specified as parameter and put the
     * matching ParameterDetector in edit mode
     * @param ipl The ParameterListener
     * @param editableNames List of editable parameter ArrayList<String> 
     */
    public final void setEditModes(
            final IParameterListener ipl,
            final ArrayList<String> editableNames) {
        // The argument is stored even when null or empty. In that case getNotEditableParameters
        // reports every parameter as not editable.
        this.editableNames = editableNames;
        if(this.editableNames==null || this.editableNames.size()==0) { 
            return; 
        }
        // Only parameters whose name appears in editableNames switch to edit mode. The others keep
        // their current mode.
        for(int i = 0; i < parameterDetectors.size(); ++i) {
            ParameterDetector parameterDetector = 
                    parameterDetectors.get(i);
            String name = parameterDetector.getName();
            if(editableNames.contains(name)) { 
                parameterDetector.setEditMode(ipl); 
            }
        }
    }
       
    /**
     * Create a array list of "not editable" parameters in the parameter list 
     * that are associated to the method in argument the 
     * name of the parameter are in the list {@link #parameterDetectors}
     * @param method The automated method or the image processing method
     * 
     * @return An array list of "not editable" parameters in the parameter list 
     * that are associated to the method in argument
     */
    public final ArrayList<String> getNotEditableParameters(
            final String method) {
        ArrayList<String> notEditableStringList = new ArrayList<String>();
        // Only "automated" has a parameter list here. Any other method yields an empty list.
        if (method.equals("automated")) {
            for(int i = 0; i < parameterDetectors.size(); ++i) {
               final ParameterDetector parameterDeector = 
                       parameterDetectors.get(i);
               final String name = parameterDeector.getName();
               // A null editableNames list counts every parameter as not editable.
               if(editableNames==null || !editableNames.contains(name)) {
                   notEditableStringList.add(name);
               }
            }
        }
        return notEditableStringList;
    }
    
    /**
     * Create a array list of all parameters in the parameter list 
     * that are associated to the method in argument the name of the parameter 
     * are in the list {@link #parameterDetectors}.
     * @param method The automated method or the image processing method
     * 
     * @return An array list of all parameters in the parameter list 
     * that are associated to the method in argument
     */
    public final ArrayList<String> getAllParameters(
            final String method) {
        ArrayList<String> parameterStringList = new ArrayList<String>();
        if (method.equals("automated")) {
            for(int i = 0; i < parameterDetectors.size(); ++i) {
               final ParameterDetector parameterParameterDetector = 
                       parameterDetectors.get(i);
               final String name = parameterParameterDetector.getName();
               parameterStringList.add(name);
            }
        }
        return parameterStringList;
    }
  
    /**
     * Get the request parameters of the feature type and write them in the
     * UserDataPath.
     */
    public final void setParameterListFromParametersInUserDataPath(
            File userDataPath) {
        final TreeMap<String,Object> parameters =
                PropertiesUtils.getRequestParameters(this.getFeatureType());
        // Create and write them in the UserDataPath
        PropertiesUtils.createAndWritePropertiesFile(
                userDataPath.getPath(), parameters);                
    }
    
    /**
     * Set the parameter list from the parameters existing in the 
     * ProjectDirectoryPath
     */
    public final void setParameterListFromParametersInProjectDirectory(
            File parametersDirectory) {
        //Phase 1 : Get saved parameters from the parameters in ProjectDataPath
        final TreeMap<String,Object> parameters =
                PropertiesUtils.getSavedParameters(
                    parametersDirectory.getPath());
        //Phase 2 : Set parameters in the PreferenceDetector
        preferenceDetector.setParametersFromParameterList(parameters);
    }
    /**
     * Sort out parameters according to their order for the GUI
     * @param editableParametersNames 
     */
    public final void sortParameterList(
            final ArrayList<String> editableParametersNames) {
        // editableParametersNames must be non-null.
        Message.print("Template2DDetector", 
                "Sort parameters from editable list : "+editableParametersNames.size());
        // Keeps the old list so both passes read a stable source while the new list is built.
        final ArrayList<ParameterDetector> allParameterDetectors = 
                parameterDetectors;
        final ArrayList<String> editableNames = editableParametersNames;
        // 1st. Process the parameters which are editable 
        ArrayList<ParameterDetector> parameterDetectors = 
                new ArrayList<ParameterDetector>();
        
        // Editable parameters come first, in the order of the names list. For names [b, a] and
        // parameters [a, b, c], the result is [b, a, c]. A name with no matching parameter is
        // skipped, and a name listed twice adds its parameter twice.
        for(int i = 0; i < editableNames.size(); ++i) {
            final String editableName = editableNames.get(i);  
            for(int j = 0; j < allParameterDetectors.size(); ++j) {
                final ParameterDetector parameterDetector = 
                        allParameterDetectors.get(j);
                if(editableName.equals(parameterDetector.getName())) {
                    parameterDetectors.add(parameterDetector);
                    // Only the first parameter with a given name is taken. Later ones with the
                    // same name are also excluded in the second pass, so they are dropped.
                    break;
                }
            }
        }
        // 2nd. Process the parameters which are not editable
        ParameterDetector parameterDetector;
        // Non-editable parameters follow, in their original relative order.
        for(int i = 0; i < allParameterDetectors.size(); ++i) {
            parameterDetector = allParameterDetectors.get(i);
            if(!editableNames.contains(parameterDetector.getName())) {
                parameterDetectors.add(parameterDetector);                
            }
        }
        
        this.parameterDetectors = parameterDetectors;
    }//End public final void sortParameterList(final ArrayList<String> editableParametersNames)
              
    public final void enabledComponents() {
        // Nulls are passed through for both arguments.
        preferenceDetector.enabledComponents(null, null);
    }
    
    public final void disabledComponents() {
        preferenceDetector.disabledComponents();
    }
    
    public final void enabledComponentsWithDependentParameterNames(
            File parametersDirectory, String type) {
        // A null or missing directory leaves the components unchanged.
        if(parametersDirectory != null && parametersDirectory.exists()) {
            final TreeMap<String,Object> parameters =
                    PropertiesUtils.getSavedParameters(
                        parametersDirectory.getPath());
            ParameterDetector.enabledComponentsWithDependentParameterNames(
                parameters, 
                parameterDetectors, 
                type,
                null,
                null);
        }
    }
    
    public final void selectComponentsWithDependentParameterNames(String type) { 
        ParameterDetector.selectComponentsWithDependentParameterNames(
                preferenceDetector, parameterDetectors, type); 
    }
    
    public final TreeMap<String,Object> getParameters() { 
        return preferenceDetector.getParameters(); 
    }

    /**
     * Set the parameters for this detector in this components of the GUI
     * @param parameters The parameters to set at this GUI
     */
    public final void setParametersAndComponents(
            TreeMap<String,Object> parameters) {
        preferenceDetector.setParametersAndComponents(parameters);
    }
   
     /**
     * Set the parameter and the associated GUI component from a file
     * @param parametersDirectory The directory which contains the parameter 
     * file
     */
    public final void setParametersAndComponentsWithFile(
            File parametersDirectory) {
        if(parametersDirectory != null && parametersDirectory.exists()) {
            final TreeMap<String,Object> parameters =
                PropertiesUtils.getSavedParameters(parametersDirectory.getPath());     
             Message.print("Template2DDetector", 
                     "The saved parameters are : " + parameters);
            // A null result from the saved-parameter read is ignored, so the components keep their
            // current values.
            if(parameters != null) {
                setParametersAndComponents(parameters);
            }
        }
    }
    
    public final void setOneParameterAndComponents(
            File parametersDirectory, 
            String parameterName) {
        // parametersDirectory must be non-null here. Unlike the methods above, there is no
        // existence check.
        final TreeMap<String, Object> parameters = 
                PropertiesUtils.getSavedParameters(
                    parametersDirectory.getPath());
        preferenceDetector.setOneParameterAndComponents(
                parameterName, parameters);
    }
    
    public final void createPanels() {
        // Each panel is built from the same parameter list, with a different category name passed
        // in.
        algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, 
                "algorithm", parameterDetectors);
        filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, 
                "filtering", parameterDetectors);
         outputPanel = ParameterDetector.getTablePanel(preferenceDetector, 
                 "output", parameterDetectors);
    }
    
    public final JPanel getParameterPanel() {
        final JPanel panel = OrbitComponents.createPanel(
                new VerticalLayout(5, 0.0F));
        // createPanels must have run first, otherwise these fields are null. Empty panels are left
        // out so no blank section appears.
        if(algorithmPanel.getComponentCount()>0) {
            panel.add(algorithmPanel, VerticalLayout.place(10, true));
        }
        if(filteringPanel.getComponentCount()>0) {
            panel.add(filteringPanel, VerticalLayout.place(10, true));
        }
        if(outputPanel.getComponentCount()>0) {
            panel.add(outputPanel, VerticalLayout.place(10, true));        
        }
        
        return panel;        
    }
   
    public final JPanel getParameterCandidatesPanel() {
        // This always returns an empty panel.
        final JPanel panel = OrbitComponents.createPanel(
                new VerticalLayout(5, 0.0F));

        return panel;        
    }
    
    public final JPanel getParameterDetectorPanel() {
        // This always returns an empty panel.
        final JPanel panel = OrbitComponents.createPanel(
                new VerticalLayout(5, 0.0F));

        return panel;        
    }
    
}
