package com.torvibex.detection.model;

import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Class which allows to encapsulate a FeatureDetector.<br>
 * Allows to obtain all information from detector:<br>
 * - Necessary information<br>
 * - The list of graphical components to draw in a preference panel
 *
 */
public final class DetectorObject {
    /* Detector which is encapsulated */
    private FeatureDetector featureDetector;

    
    /* Object to manage parameters of this detector and graphical components */
    private PreferenceDetector preferenceDetector;

    
    //##########################################################
    //# Specific for detector
    //##########################################################

    /* To get parameters from FeatureDetector (not in PreferenceManager) */
    private ArrayList<ParameterDetector> parameterDetectors;

    
    
    
    //################################################################################
    //# Manage general parameters
    //################################################################################

    /**
     * Constructor
     */
    public DetectorObject(FeatureDetector _featureDetector, PreferenceDetector _preferenceDetector) {
        // parameterDetectors stays null until a createParameterListFromDetector variant runs, so
        // setEditModes, the label setters, getParametersFromDetector and enabledEditComponents
        // need one of those calls first.
        this.featureDetector   = _featureDetector;
        this.preferenceDetector = _preferenceDetector;
    }
    


    /**
     * Return the FeatureDetector encapsulated
     */
    public final FeatureDetector getFeatureDetector() {
        return this.featureDetector;
    }

    
    /**
     * Return feature type associated with detector
     */
    public final String getFeatureType() {
        return this.featureDetector.getFeatureType();
    }



    /**
     * Return true if feature type is equal to type in parameter
     */
    public final boolean isFeatureType(String featureType) {
        return (getFeatureType().equals(featureType));
    }



    /**
     * Return the label of this detector
     */
    public final String getLabel() {
        return this.featureDetector.getName();
    }    
    

    /**
     * Return the feature name
     */
    public final String getFeatureName() {
        return this.featureDetector.getFeatureName();
    }

    /**
     * Return the features name
     */
    public final String getFeaturesName() {
        return this.featureDetector.getFeaturesName();
    }


    /**
     * Get file used to record parameters
     */
    public final String getFileName() {
        return getFileName(getFeatureType());
    }


    
    /**
     * Get file used to record parameters
     */
    static public String getFileName(String featureType) {
        /* Get feature Name without space */
        String featureNameWithoutSpace = PropertiesUtils.getName(featureType);
        
        /* Create file name */
        String fileName = featureNameWithoutSpace+".xml";

        return fileName;
    }
    

    
    /**
     * Get parameters from FeatureDetector which are shown on preference panel
     */
    public final boolean createParameterListFromDetector() {
        try {
            // The list is replaced before anything can fail. A null property array or an exception
            // leaves it empty, or partly filled if the failure happens mid-loop, and any earlier
            // parameters are lost.
            parameterDetectors = new ArrayList<ParameterDetector>();

            /* Get properties in detector */
            DetectionPropertyDefinition[] propertyList = this.featureDetector.getDetectionPropertyListPreferencePanel();
            // A null array returns false, but an empty array returns true with zero parameters.
            if(propertyList != null) {
                for(int idProt=0; idProt<propertyList.length; idProt++) {
                    DetectionPropertyDefinition propertyDefinition = propertyList[idProt];

                    /* Create element to manage this new parameter */
                    ParameterDetector parameterDetector = new ParameterDetector(propertyDefinition, true);

                    Message.print(DetectorObject.class.getSimpleName(), "- Add parameter (from detector) : "+parameterDetector.getName());

                    parameterDetectors.add(parameterDetector);
                }
                Message.print(DetectorObject.class.getSimpleName(), "Number of parameters (from detector) : "+parameterDetectors.size());
            }
            else {
                Message.print(DetectorObject.class.getSimpleName(), "No parameters available to display in preference panel!");
                return false;
            }

        }
        catch(Exception e) {
            Message.printError(DetectorObject.class.getSimpleName(), e, "Error while creating parameter list from detector which are shown in preference panel");
            return false;
        }
        
        return true;
    }



    /**
     * Get parameters from FeatureDetector with method in parameter
     * @param _method : method of parameters searched
     */
    public final boolean createParameterListFromDetector(String _method) {
        try {
            // Resetting comes before the null check, so a null method still discards the previous
            // list and returns false.
            parameterDetectors = new ArrayList<ParameterDetector>();

            if(_method == null) {
                Message.print(DetectorObject.class.getSimpleName(), "Method can't be null");
                return false;
            }
            Message.print(DetectorObject.class.getSimpleName(), "Get parameters with method : "+_method);

            /* Get properties in detector */
            DetectionPropertyDefinition[] propertyList = this.featureDetector.getDetectionPropertyList();
            if(propertyList != null) {
                for(int idProt=0; idProt<propertyList.length; idProt++) {
                    DetectionPropertyDefinition propertyDefinition = propertyList[idProt];

                    // Non-editable properties are dropped before the method is compared, whatever
                    // their method is.
                    if(!propertyDefinition.isEditable()) {
                        Message.print(DetectorObject.class.getSimpleName(), "- Not editable property : "+propertyDefinition.getName());
                        continue;
                    }

                    /* Check method */
                    String method = propertyDefinition.getMethod();
                    // Comparison is exact and case-sensitive. A property whose method is null
                    // never matches.
                    if(!_method.equals(method)) {
                        Message.print(DetectorObject.class.getSimpleName(), "- Not method property : "+propertyDefinition.getName());
                        continue;
                    }

                    /* Create element to manage this new parameter */
                    ParameterDetector parameterDetector = new ParameterDetector(propertyDefinition, true);

                    Message.print(DetectorObject.class.getSimpleName(), "- Add parameter (from detector) : "+parameterDetector.getName());

                    parameterDetectors.add(parameterDetector);
                }
                Message.print(DetectorObject.class.getSimpleName(), "Number of parameters (from detector) : "+parameterDetectors.size());
            }
            else {
                Message.print(DetectorObject.class.getSimpleName(), "No parameters available from detector!");
                return false;
            }

        }
        catch(Exception e) {
            Message.printError(DetectorObject.class.getSimpleName(), e, "Error while creating parameter list from detector");
            return false;
        }
        
        return true;
    }


    
    /**
     * Put parameters in edit mode
     * (all parameters if list is null, otherwise only those named in list)
     */
    public final void setEditModes(IParameterListener parameterListener, ArrayList<String> listNameParamInEditMode) {
        // A null list puts every parameter in edit mode. A non-null but empty list puts none in
        // edit mode.
        if(listNameParamInEditMode == null) {
            /* Put all parameters in edit mode */
            for(int id=0; id<parameterDetectors.size(); id++) {
                ParameterDetector parameterDetector = parameterDetectors.get(id);
                parameterDetector.setEditMode(parameterListener);
            }
        }
        else {
            /* Put only parameters in list in edit mode */
            for(int id=0; id<parameterDetectors.size(); id++) {
                ParameterDetector parameterDetector = parameterDetectors.get(id);
                // Names must match exactly. Names in the list with no parameter are ignored.
                if(listNameParamInEditMode.contains(parameterDetector.getName()))
                    parameterDetector.setEditMode(parameterListener);
            }            
        }
    }
 

    
    //################################################################################
    //# Internal class
    //################################################################################
       
    /**
     * Comparator of ParameterDetector
     */
    class ParameterDetectorComparator implements Comparator<ParameterDetector> {
        @Override
        public int compare(ParameterDetector  d1, ParameterDetector  d2) {
            // Orders by description ignoring case, so descriptions differing only in case compare
            // as equal. A null description on d1 throws.
            return d1.getDescription().compareToIgnoreCase(d2.getDescription());
        }
    }
    
    
    
    /**
     * Sorting of elements (does nothing)
     */
    public final void sortList() {
    }
    
    
    
    //################################################################################
    //# Manage parameters
    //################################################################################

    
    /**
     * Enabled components with categorie in parameter which are associated with this detector
     */
    public final void enabledComponents(String _category, String _type) {
        /* Get associated element with this detector */
        preferenceDetector.enabledComponents(_category, _type);
    }

    
    
    /**
     * Disabled all components which are associated with this detector
     */
    public final void disabledComponents() {
        preferenceDetector.disabledComponents();
    }



    /**
     * Enabled edit components with type in parameter which are associated with this detector
     */
    public final void enabledEditComponents(File preferenceFile, String _method, String _type) {
        // With no file, or a file that does not exist, nothing is enabled.
        if(preferenceFile != null && preferenceFile.exists()) {
            TreeMap<String, Object> preferences = PropertiesUtils.getSavedParameters(preferenceFile.getPath());

            // This local map shadows the parameterDetectors field. Only its keys, the names of
            // edit-mode parameters held by preferenceDetector, are used, while the field list is
            // what gets passed on. Names are visited in TreeMap key order.
            TreeMap<String, Object> parameterDetectors = getEditParameters();
            Iterator<String> ite = parameterDetectors.keySet().iterator();
            while(ite.hasNext()) {
                String paramName = ite.next();
                ParameterDetector.enabledComponentsWithCheckDependentParameterNames(preferences, this.parameterDetectors, paramName, _method, _type);
            }
        }
    }
    
    

    /**
     * Disabled components in edit mode which are associated with this detector
     */
    public final void disabledEditComponents() {
        preferenceDetector.disabledEditComponents();
    }



    /**
     * Activate components which rely on the parameter indicated in parameter
     * @param _preferenceFile : file which contain saved parameter
     * @param _categoryDetector : category of detector
     * @param _typeDetector : type of detector
     * @param _paramNameTarget : name of parameter
     */
    public final void enabledComponentsWithDependentParameterNames(File preferenceFile, String _categoryDetector, String _typeDetector, String _paramNameTarget) {
        // Does nothing when the preference file is null or missing.
        if(preferenceFile != null && preferenceFile.exists()) {
            /* Get parameters which are saved in preference file */
            TreeMap<String, Object> preferences = PropertiesUtils.getSavedParameters(preferenceFile.getPath());

            /* Call general function */
            ParameterDetector.enabledComponentsWithDependentParameterNames(preferences, this.parameterDetectors, _categoryDetector, _typeDetector, _paramNameTarget);
        }
    }

    


    /**
     * Select components which rely on the parameter indicated in parameter
     * @param _paramNameTarget : name of parameter
     */
    public final void selectComponentsWithDependentParameterNames(String _paramNameTarget) {
        /* Call general function for parameter obtained in preference panel */
        ParameterDetector.selectComponentsWithDependentParameterNames(this.preferenceDetector, this.parameterDetectors, _paramNameTarget);
    }

    
    
    /**
     * Set error labels for every parameter (contained in list)
     */
    public final void setErrorLabels(HashMap<String, String> listNameParamInError) {
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            // Every label is cleared first, so a parameter absent from the map loses any previous
            // error, and a null map clears them all.
            parameterDetector.setErrorLabel(false, null);
            
            if(listNameParamInError != null) {
                // A name with a null message counts as having no error.
                String message = listNameParamInError.getOrDefault(parameterDetector.getName(), null);
                if(message != null)
                    parameterDetector.setErrorLabel(true, message);
            }
        }
    }
   
    


    /**
     * Set warning labels for every parameter (contained in list)
     */
    public final void setWarningLabels(HashMap<String, String> listNameParamInWarning) {
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            // Same rule as the error labels: all warnings are cleared, then only names mapped to a
            // non-null message are set.
            parameterDetector.setWarningLabel(false, null);
            
            if(listNameParamInWarning != null) {
                String message = listNameParamInWarning.getOrDefault(parameterDetector.getName(), null);
                if(message != null)
                    parameterDetector.setWarningLabel(true, message);
            }
        }
    }
  


    
    
    //################################################################################
    //# Get and set parameters
    //################################################################################
      

    /**
     * Get parameters obtained with detector (not from preference manager)
     */
    public final TreeMap<String, Object> getParametersFromDetector() {
        // A new map is built on each call. Keys come back sorted by their natural String order.
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();

        for(int id=0; id<parameterDetectors.size(); id++) {
            parameterDetectors.get(id).getParameterFromDetector(parameters);
        }

        return parameters;
    }
   

    
    /**
     * Get parameters obtained from graphical components
     * (these parameters are obtained from preference manager)
     */
    public final TreeMap<String, Object> getParameters() {
        // This reads the list inside preferenceDetector, which is a separate list from
        // parameterDetectors here. Only entries added there through addParameterDetector are
        // reported.
        return preferenceDetector.getParameters();
    }
   
    

    /**
     * Get parameters obtained from graphical components which are in edit mode
     * (these parameters are obtained from preference manager)
     */
    public final TreeMap<String, Object> getEditParameters() {
        return preferenceDetector.getEditParameters();
    }
   
    

    /**
     * Set parameters and graphical components from parameter list
     */
    public final void setParametersAndComponents(TreeMap<String, Object> parametersList) {
        preferenceDetector.setParametersAndComponents(parametersList);
    }
   
    

    /**
     * Set parameter.
     * (don't set others parameters)
     */
    public final void setOneParameterAndComponents(String _paramName, TreeMap<String, Object> parametersList) {
        preferenceDetector.setOneParameterAndComponents(_paramName, parametersList);
    }
   
    
    
    /**
     * Return a panel which contains a table with detector elements
     */
    public final JPanel getTablePanel(String _title) {
        // Both the preference detector and this object's own list are passed, since each holds its
        // own set of parameters.
        return ParameterDetector.getTablePanel(this.preferenceDetector, _title, this.parameterDetectors);
    }
   
  
}
