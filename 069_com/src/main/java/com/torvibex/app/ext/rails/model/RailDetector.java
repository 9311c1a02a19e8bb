/*
 * Wraps a FeatureDetector and a PreferenceDetector so that the editable parameters of the
 * "semi_automated" method can be built, ordered and shown as Swing panels.
 * createParameterListFromDetector fills parameterDetectors, which the later methods read, so it
 * must run first or they fail on a null list. createPanels must run before
 * getParameterDetectorPanel, which reads the three panel fields. Parameter values move between
 * properties files, read or written through PropertiesUtils, and the PreferenceDetector, which
 * holds the current values and components.
 */
package com.torvibex.app.ext.rails.model;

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
 * RailDetector class to use FeatureDetector for Rail
 */
public final class RailDetector {

    private FeatureDetector featureDetector ;
    private PreferenceDetector preferenceDetector;

    /**
     * Editable parameters of the "semi_automated" method. This is null until
     * createParameterListFromDetector runs, and sortParameterList replaces it with a reordered
     * list.
     */
    private ArrayList<ParameterDetector> parameterDetectors ;
    /**
     * Names last passed to setEditModes; getNotEditableParameters treats null as no editable
     * names.
     */
    private ArrayList<String> editableNames ;

    private JPanel algorithmPanel ;
    private JPanel filteringPanel ;
    private JPanel outputPanel ;

    public RailDetector(FeatureDetector featureDetector, PreferenceDetector preferenceDetector){
        this.featureDetector = featureDetector;
        this.preferenceDetector = preferenceDetector;
    }

    public final FeatureDetector getFeatureDetector(){return featureDetector; }

    public final String getFeatureType(){return featureDetector.getFeatureType(); }
    public final boolean isFeatureType(String featureType) {
        return getFeatureType().equals(featureType);
    }

    public final String getLabel() {
        return featureDetector.getName();
    }


    /**
     * Create (copy) parameterList from detector for a specified method
     */
    private static ArrayList<ParameterDetector> createParameterList(FeatureDetector detector, String method) {
        ArrayList<ParameterDetector> parameterList = new ArrayList<>();
        try {
            DetectionPropertyDefinition[] propertyList;
            // A null or empty property array is only logged, so the method returns an empty list
            // instead of failing.
            if ((propertyList = detector.getDetectionPropertyList()) == null || propertyList.length <= 0) {
                Message.print("RailDetector", "No parameters available");
            } else {
                Message.print("RailDetector", "We have parameters : " + propertyList.length);
                ArrayList<DetectionPropertyDefinition> list = new ArrayList<>();
                // The first pass keeps only the definitions whose method equals the argument. A
                // null argument throws here, and the catch below turns that into an empty result.
                for (int i = 0; i < propertyList.length; i++) {
                    DetectionPropertyDefinition definition = propertyList[i];
                    if (method.equals(definition.getMethod())) {
                        list.add(definition);
                    }
                }
                DetectionPropertyDefinition[] propList = list.toArray(new DetectionPropertyDefinition[0]);
                Message.print("RailDetector", "We have parameters for method '" + method + "' : " + propList.length);
                for (int i = 0; i < propList.length; i++) {
                    DetectionPropertyDefinition definition;
                    // The second pass wraps only the editable definitions. For example, 5
                    // definitions for the method with 2 not editable yield 3 ParameterDetectors.
                    if (!(definition = propList[i]).isEditable()) {
                        Message.print("RailDetector", "Not editable property : " + definition.getName());
                    } else {
                        ParameterDetector parameterDetector = new ParameterDetector(definition);
                        Message.print("RailDetector", "Add parameter (from detector) : " + parameterDetector.getName());
                        parameterList.add(parameterDetector);
                    }
                }
                Message.print("RailDetector", "Number of parameters (from detector) : " + parameterList.size());
            }
        } catch(Exception e){
            Message.printError("RailDetector", e, "Error while creating parameter list from detector");
        }
        return parameterList;
    }

    /**
     * Create parameterList from detector
     */
    public final void createParameterListFromDetector(){
        // The method name is fixed, and it matches the only method that getNotEditableParameters
        // and getAllParameters report on.
        this.parameterDetectors = RailDetector.createParameterList(featureDetector, "semi_automated");
    }

    /**
     * Edititable parameterDetector and do not change not editable ones
     */
    public final void setEditModes(IParameterListener handler, ArrayList<String> newEditableNames) {
        // The names are stored before the empty check, so a null or empty list still replaces the
        // names that getNotEditableParameters filters by.
        this.editableNames = newEditableNames;
        if(this.editableNames == null || this.editableNames.size()==0) { return ; }
        for(int j = 0; j < parameterDetectors.size(); j++) {
            ParameterDetector detector = parameterDetectors.get(j);
            // Only detectors with a listed name get the edit handler and the others are left
            // unchanged. Listed names with no matching detector are ignored.
            if(this.editableNames.contains(detector.getName())) {
                detector.setEditMode(handler);
            }
        }
    }

    /**
     * Get parameter names for specified method which are not editable
     */
    public final ArrayList<String> getNotEditableParameters(String method) {
        ArrayList<String> list = new ArrayList<String>();
        // Any other method name gives an empty list. When editableNames is null, every parameter
        // name is returned.
        if(method.equals("semi_automated")) {
            for (int i = 0; i < parameterDetectors.size(); i++) {
                ParameterDetector detector; String name = (detector=parameterDetectors.get(i)).getName();
                if(editableNames == null || !editableNames.contains(name) ){ list.add(name);}
            }
        }
        return list;
    }

    /**
     * Get all parameter names for specified method
     */
    public final ArrayList<String> getAllParameters(String method) {
        ArrayList<String> list = new ArrayList<String>();
        // Any method other than "semi_automated" yields an empty list.
        if(method.equals("semi_automated")) {
            for (int i = 0; i < parameterDetectors.size(); i++) {
                list.add(parameterDetectors.get(i).getName());
            }
        }
        return list;
    }

    /**
     * Set a parameter map from parameters of UserDataPath -> created if not exists
     */
    public final void setParameterListFromParametersInUserDataPath(File userDataPath) {
        // Writes the request parameters for this feature type to userDataPath. The detector list
        // and the PreferenceDetector values are not touched.
        TreeMap<String, Object> parameters = PropertiesUtils.getRequestParameters(getFeatureType());
        PropertiesUtils.createAndWritePropertiesFile(userDataPath.getPath(), parameters);
    }

    /**
     * Set a parameter map from parameters of projectDirectory
     */
    public final void setParameterListFromParametersInProjectDirectory(File projectDirectory) {
        // The saved map goes only into the PreferenceDetector, and parameterDetectors stays as it
        // is.
        TreeMap<String,Object> parameterMap = PropertiesUtils.getSavedParameters(projectDirectory.getPath());
        preferenceDetector.setParametersFromParameterList(parameterMap);
    }

    // sort parameter lists
    // using a list of parameter names to order
    public final void sortParameterList(ArrayList<String> list) {

        ArrayList<ParameterDetector> source = this.parameterDetectors;
        ArrayList<String> editableNames = list ;
        Message.print("RailDetector", "Sort parameters from editable list : " + editableNames.size());

        ArrayList<ParameterDetector> result = new ArrayList<ParameterDetector>();
        // The first pass follows the given name order and takes the first detector with each name.
        // For example, names [b, a] over detectors [a, b, c] give [b, a], and the second pass then
        // appends c. Names with no detector are skipped, and a name listed twice adds its detector
        // twice.
        for (int i = 0; i < editableNames.size(); i++) {
            String name = editableNames.get(i);
            for (int j = 0; j < source.size(); j++) {
                ParameterDetector detector = source.get(j);
                if(name.equals(detector.getName())) {
                    result.add(detector);
                    break;
                }
            }
        }

        // The second pass appends the detectors whose names are absent from the list, keeping
        // their original relative order.
        for(int i=0; i<source.size(); i++) {
            ParameterDetector detector = source.get(i);
            if(!editableNames.contains(detector.getName())) {
                result.add(detector);
            }
        }

        this.parameterDetectors = result;
    }


    public final void enabledComponents() {
        preferenceDetector.enabledComponents(null, null);
    }

    public final void disabledComponents() { preferenceDetector.disabledComponents(); }

    /**
     * Enable components depending on the parameter saved in the preference file
     */
    public final void enabledComponentsWithDependentParameterNames(File mainPreferenceFile, String parameterName) {
        // A null or missing file returns without changing any component.
        if(mainPreferenceFile==null || !mainPreferenceFile.exists()) return ;
        TreeMap<String,Object> parameterMap = PropertiesUtils.getSavedParameters(mainPreferenceFile.getPath());
        // Uses the saved map from the file, not the values currently held by the
        // PreferenceDetector.
        ParameterDetector.enabledComponentsWithDependentParameterNames(parameterMap, parameterDetectors, parameterName, null, null);
    }

    // select parameters based on a given parameter name in algorithm or filtering or output panel
    public final void selectComponentsWithDependentParameterNames(String parameterName) {
        ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, parameterDetectors, parameterName);
    }

    public final TreeMap<String,Object> getParameters(){
        return preferenceDetector.getParameters();
    }

    public final void setParametersAndComponents(TreeMap<String,Object> parameterMap) {
        preferenceDetector.setParametersAndComponents(parameterMap);
    }

    public final void setParametersAndComponentsWithFile(File file){
        // A missing file does nothing, and a null parsed map is skipped after it is logged.
        if(file==null || !file.exists()) return ;
        TreeMap<String,Object> savedParameters = PropertiesUtils.getSavedParameters(file.getPath());
        Message.print("RailDetector", "The saved parameters are : " + savedParameters);
        if(savedParameters!=null) {
            setParametersAndComponents(savedParameters);
        }
    }

    /**
     * Set parameters and components for parameterName
     */
    public final void setOneParameterAndComponents(File openProjectPath, String parameterName) {
        // The whole saved map is passed to the PreferenceDetector together with the one parameter
        // name.
        TreeMap<String,Object> parameterMap = PropertiesUtils.getSavedParameters(openProjectPath.getPath());
        preferenceDetector.setOneParameterAndComponents(parameterName, parameterMap);
    }

    /**
     * Create panels for parameters from PreferenceDetector class
     */
    public final void createPanels(){
        // Each call replaces the previous panels, so getParameterDetectorPanel shows the panels
        // from the last call, built from the list order at that time.
        this.algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector,"algorithm",parameterDetectors);
        this.filteringPanel = ParameterDetector.getTablePanel( preferenceDetector,"filtering",parameterDetectors);
        this.outputPanel = ParameterDetector.getTablePanel(preferenceDetector,"output",parameterDetectors);
    }

    /**
     * Get panel for all types of parameters
     */
    public final JPanel getParameterDetectorPanel(){
        JPanel detectionPanel = OrbitComponents.createPanel(new VerticalLayout(5,0.f));
        // Category panels with no components are left out, so the result holds between zero and
        // three panels stacked vertically.
        if(algorithmPanel.getComponentCount() > 0){ detectionPanel.add(algorithmPanel, VerticalLayout.place(10,true ));}
        if(filteringPanel.getComponentCount() > 0){ detectionPanel.add(filteringPanel, VerticalLayout.place(10,true ));}
        if(outputPanel.getComponentCount() > 0){ detectionPanel.add(outputPanel, VerticalLayout.place(10,true ));}
        return detectionPanel;
    }

}
