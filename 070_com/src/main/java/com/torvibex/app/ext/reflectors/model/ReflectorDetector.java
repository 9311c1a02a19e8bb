package com.torvibex.app.ext.reflectors.model;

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
 * This class represent a set of algorithm and detection methods for automated reflectors detection.
 * 
 */
public final class ReflectorDetector {
    
    
    private FeatureDetector featureDetector;
    private PreferenceDetector preferenceDetector;
    
    private ArrayList<ParameterDetector> candidateParameters;
    private ArrayList<ParameterDetector> parameters;
    
    private ArrayList<String> editableParameterNames;
    
    private JPanel candidateAlgorithmPanel;
    private JPanel candidateFilteringPanel;
    private JPanel candidateOutputPanel;
    
    private JPanel algorithmPanel;
    private JPanel filteringPanel;
    private JPanel outputPanel;
    


    /**
     * Constructor
     * 
     */
    public ReflectorDetector(FeatureDetector featureDetector, PreferenceDetector preferenceDetector){
        
        this.featureDetector = featureDetector; 
        this.preferenceDetector = preferenceDetector; 
        
    }
    
    
    
    /**
     * Get the featureDetector
     * 
     */
    public final FeatureDetector getFeatureDetector(){
        
        return this.featureDetector;
        
    }
    
    
    
    /**
     * Get the feature type
     * 
     * @return the feature type
     */
    public final String getFeatureType(){

        return featureDetector.getFeatureType();
        
    }
    
    
    
    /**
     * Test if the feature type is the one given in input
     * 
     * @return true if the feature types are equal
     */
    public final boolean isFeatureType(String featureType){

        // A null argument gives false.
        return getFeatureType().equals(featureType);
        
    }
    
    
    
    /**
     * Get the detector name
     * 
     * @return the name 
     */
    public final String getLabel(){

        return featureDetector.getName();
        
    }
    
    
    
    /**
     * Return the list of editable parameters available for the given method : 
     *          automated or semi automated.
     * 
     */
    private static ArrayList<ParameterDetector> createParameterList(FeatureDetector featureDetector, String method) {
        
        ArrayList<ParameterDetector> parameterList = new ArrayList<ParameterDetector>();
        try {
            DetectionPropertyDefinition[] propertyList = featureDetector.getDetectionPropertyList();

            // A null or empty property array only logs a message and yields an empty list.
            if(propertyList!=null && propertyList.length > 0) {
                Message.print("ReflectorDetector", "We have parameters : " + propertyList.length);
                ArrayList<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
                for(int i = 0 ; i < propertyList.length ; i++) {
                    DetectionPropertyDefinition property = propertyList[i];
                    // The method match is exact and case-sensitive, so a property tagged with any
                    // other method string is left out.
                    if(method.equals(property.getMethod())) {
                        list.add(property);
                    }
                }
                propertyList = list.toArray(new DetectionPropertyDefinition[0]);
                
                
                Message.print("ReflectorDetector", "We have parameters for method '" + method + "' : " + propertyList.length);

                for(int i = 0 ; i < propertyList.length ; i++) {
                    DetectionPropertyDefinition property = propertyList[i];
                    
                    // Non-editable properties never become ParameterDetector objects, so they get
                    // no panel row and can never be given an edit mode.
                    if(!property.isEditable()){
                        Message.print("ReflectorDetector", "Not editable property : " + property.getName());
                        continue;
                    }
                    
                    ParameterDetector parameter = new ParameterDetector(property);
                    Message.print("ReflectorDetector", "Add parameter (from detector) : " + parameter.getName() );
                    parameterList.add(parameter);

                }

                Message.print("ReflectorDetector", "Number of parameters (from detector) : " + parameterList.size());

            } else {
            
                Message.print("ReflectorDetector", "No parameters available");
            }

            
        } catch(Exception e) { 

            // Any failure is only logged. The list is returned with whatever parameters were added
            // before the failure, possibly none, but never null.
            Message.printError("ReflectorDetector", e, "Error while creating parameter list from detector");
        }

        return parameterList;
        
    }
    
    
    
    /**
     * Create the candidate and detector parameter lists, from the class detector
     * 
     */
    public final void createParameterListFromDetector(){

        // Create parameters from detection parameters
        candidateParameters = createParameterList(featureDetector, "automated"); 
        // "automated" fills the candidate list and "semi_automated" fills the detector list. Every
        // other method here relies on that pairing, and both lists stay null until this runs.
        parameters = createParameterList(featureDetector, "semi_automated"); 
        
        
    }
    
    
    
    /**
     * Set edit mode for the parameters whose names are in the given list
     * 
     */
    public final void setEditModes(IParameterListener listener, ArrayList<String> parameterList){
        
        // The list is stored even when it is null or empty. In that case getNotEditableParameters
        // reports every parameter as not editable.
        this.editableParameterNames = parameterList;
        
        // Check parameter names
        if(this.editableParameterNames==null || this.editableParameterNames.size()==0){
            return;
        }
        
        // candidate parameters
        for(int i=0; i<candidateParameters.size();i++){

            ParameterDetector parameter = candidateParameters.get(i);
            if(editableParameterNames.contains(parameter.getName()))
                parameter.setEditMode(listener);
        }
        
        // parameters
        for(int i=0; i<parameters.size();i++){

            ParameterDetector parameter = parameters.get(i);
            if(editableParameterNames.contains(parameter.getName()))
                parameter.setEditMode(listener);
        }
        
    }
    
    
    
    /**
     * Returns parameters of the detection method which are not editables.
     *
     */
    public final ArrayList<String> getNotEditableParameters(String methodName) {
        
        ArrayList<String> list = new ArrayList<String>();       
            
        // Any method name other than these two gives an empty list.
        if(methodName.equals("automated")){
            for(int i=0; i<candidateParameters.size();i++){

                ParameterDetector parameter = candidateParameters.get(i);
                String name = parameter.getName();
                
                // A null editable list means no parameter was made editable, so every name is
                // returned.
                if(editableParameterNames==null || !editableParameterNames.contains(name))
                    list.add(name);
                
            }
          
        }
        else if(methodName.equals("semi_automated")){

            for(int i=0; i<parameters.size();i++){

                ParameterDetector parameter = parameters.get(i);
                String name = parameter.getName();
                
                if(editableParameterNames==null || !editableParameterNames.contains(name))
                    list.add(name);
                
            }

        }
        
        return list;
        
    }
    
    
    
    /**
     * Get a list of all the parameter names for the given method
     * 
     */
    public final ArrayList<String> getAllParameters(String methodName){

        ArrayList<String> list = new ArrayList<String>();       
            
        if(methodName.equals("automated")){
            for(int i=0; i<candidateParameters.size();i++){

                ParameterDetector parameter = candidateParameters.get(i);
                String name = parameter.getName();
                list.add(name);
            }
          
        }
        else if(methodName.equals("semi_automated")){

            for(int i=0; i<parameters.size();i++){

                ParameterDetector parameter = parameters.get(i);
                String name = parameter.getName();
                list.add(name);
            }

        }
        
        return list;
        
    }
    
    
    
    /**
     * Write the request parameters of the feature type into the given file.
     * 
     */
    public final void setParameterListFromParametersInUserDataPath(File userDataFolder){
        
        // Get the request parameters for the feature type
        TreeMap<String, Object> parameterList = PropertiesUtils.getRequestParameters(getFeatureType());
        
        // Save them into the given file
        PropertiesUtils.createAndWritePropertiesFile(userDataFolder.getPath(), parameterList);
        
    }

    
    
    /**
     * Set a parameter list from the parameters saved in the given file.
     * 
     */
    public final void setParameterListFromParametersInProjectDirectory(File parameterFile){
     
        // Values go only to the preference detector. The parameter lists and panels are not
        // rebuilt here.
        TreeMap<String, Object> parameterList = PropertiesUtils.getSavedParameters(parameterFile.getPath());

        preferenceDetector.setParametersFromParameterList(parameterList);
        
    }
    
    
    
    /**
     *  Sort parameter list depending on the given list
     * 
     */
    private static ArrayList<ParameterDetector> sortParameters(ArrayList<ParameterDetector> parameters, ArrayList<String> parameterNames){
        
        Message.print("ReflectorDetector", "Sort parameters from editable list : "+parameterNames.size());

        ArrayList<ParameterDetector> sortedParameters = new ArrayList<ParameterDetector>();
        
        // Listed names come first, in list order. Names with no matching parameter are skipped.
        // Example: parameters a, b, c with names c, a give c, a, b.
        for(int i=0; i<parameterNames.size();i++){

            String param0 = parameterNames.get(i);
            
            for(int j=0; j<parameters.size();j++){
            
                ParameterDetector parameter = parameters.get(j);
                String name = parameter.getName();
                
                if(param0.equals(name)){
                    sortedParameters.add(parameter);
                    // Only the first parameter with a matching name is placed. A later parameter
                    // with the same name is dropped, because the loop below also excludes it. A
                    // name listed twice adds its parameter twice.
                    break;
                }
            }
                
        }
        
        
        // Add the parameters that have not any particular order
        for(int j=0; j<parameters.size();j++){
            
            // Unlisted parameters keep their original relative order after the listed ones.
            ParameterDetector parameter = parameters.get(j);
            
            if(!parameterNames.contains(parameter.getName())){
                sortedParameters.add(parameter);
            }
        }
        
        
        return sortedParameters;
        
    }
    
    
    
    /**
     * Redefine the order of the candidate and detector parameters
     * 
     */
    public final void sortParameterList(ArrayList<String> paramList){
        
        // candidate parameters
        candidateParameters = sortParameters(candidateParameters, paramList);
        
        // parameters
        parameters = sortParameters(parameters, paramList);
        
        
        
    }
    
    
    
    /**
     * Enabled all preference components in the vector.
     * 
     */
    public final void enabledComponents(){
       
        preferenceDetector.enabledComponents(null, null);    
        
    }
    
    
    
    /**
     * Disabled all preference components in the vector.
     * 
     */
    public final void disabledComponents(){

        preferenceDetector.disabledComponents();
        
    }
    
    
    
    /**
     * Enabled the components that are depending from one dependency component.
     * The enable mechanism uses dependency rules.
     * 
     */
    public final void enabledComponentsWithDependentParameterNames(File parameterFile, String reference){
        
        // A null or missing file is a silent no-op, and components keep their current state.
        if(parameterFile==null || !parameterFile.exists())
            return;

        TreeMap<String, Object> parameterList = PropertiesUtils.getSavedParameters(parameterFile.getPath());

        // The same saved values and reference are applied to both lists, so a dependency rule
        // takes effect whichever list holds its parameters.
        ParameterDetector.enabledComponentsWithDependentParameterNames(parameterList, candidateParameters, reference, null, null);
        ParameterDetector.enabledComponentsWithDependentParameterNames(parameterList, parameters, reference, null, null);

        return;
        
    }
    
    
    
    /**
     * Select corresponding box in dependency components
     * 
     * @param dependencyName
     */
    public final void selectComponentsWithDependentParameterNames(String dependencyName){

        // candidate parameters
        ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, candidateParameters, dependencyName);
        
        // parameters
        ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, parameters, dependencyName);
        
    }
    
    
    
    /**
     * Get all parameters of the preference detector.
     *
     */
    public final TreeMap<String, Object> getParameters(){
        
        return preferenceDetector.getParameters();
        
    }
    
    
    
    
    /**
     * Set the given parameters and their components in the preference detector.
     * 
     */
    public final void setParametersAndComponents(TreeMap<String, Object> parameters){
        
        preferenceDetector.setParametersAndComponents(parameters);
        
    }
    
    
    
    
    /**
     * Set the saved parameter set in components of the preference detector.
     * First, parse the file and get all previous parameters, and then set them to the preferenceDetector.
     * 
     */
    public final void setParametersAndComponentsWithFile(File parameterFile){
        
        // A null or missing file leaves the preference detector unchanged.
        if(parameterFile==null || !parameterFile.exists())
            return;


        TreeMap<String, Object> parameterList = PropertiesUtils.getSavedParameters(parameterFile.getPath());
        Message.print("ReflectorDetector", "The saved parameters are : "+parameterList);
        
        // A file that parses to null also leaves the preference detector unchanged.
        if(parameterList!=null){
        
            setParametersAndComponents(parameterList);
            return;
        }

    }
    
    
    
    /**
     * Set one parameter set only for the component which is identified by parameterName.
     * 
     */
    public final void setOneParameterAndComponents(File parameterFile, String parameterName){
        
        // All saved parameters are read, but only the one named by parameterName is applied.
        TreeMap<String, Object> parameterList = PropertiesUtils.getSavedParameters(parameterFile.getPath());
        preferenceDetector.setOneParameterAndComponents(parameterName, parameterList);
        
    }
    
    
    
    /**
     * Create panels from candidate and parameter lists
     * 
     */
    public final void createPanels(){
        
        // Each list is split into three panels by category name. A category with no parameters
        // gives an empty panel, which the panel getters below leave out.
        candidateAlgorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", candidateParameters);
        candidateFilteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", candidateParameters);
        candidateOutputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", candidateParameters);
        
        algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameters);
        filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameters);
        outputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameters);
        
    }
    
    
    
    /**
     * Get the candidate parameter panels for the algorithm, filtering, and output categories.
     * Only the non-empty panels are added.
     *
     * @return
     *      The container panel.
     */
    public final JPanel getParameterCandidatesPanel(){

        JPanel container = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));

        // Requires createPanels to have run first. Empty panels are skipped so they take no slot
        // in the vertical layout.
        if(candidateAlgorithmPanel.getComponentCount()>0)
            container.add(candidateAlgorithmPanel, VerticalLayout.place(10, true));
        if(candidateFilteringPanel.getComponentCount()>0)
            container.add(candidateFilteringPanel, VerticalLayout.place(10, true));
        if(candidateOutputPanel.getComponentCount()>0)
            container.add(candidateOutputPanel, VerticalLayout.place(10, true));

        return container;
        
    }
    
    
    
    
    /**
     * Get the detector parameter panels for the algorithm, filtering, and output categories.
     * Only the non-empty panels are added.
     *
     * @return
     *      The container panel.
     */
    public final JPanel getParameterDetectorPanel(){

        JPanel container = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));

        // Requires createPanels to have run first. Empty panels are skipped so they take no slot
        // in the vertical layout.
        if(algorithmPanel.getComponentCount()>0)
            container.add(algorithmPanel, VerticalLayout.place(10, true));
        if(filteringPanel.getComponentCount()>0)
            container.add(filteringPanel, VerticalLayout.place(10, true));
        if(outputPanel.getComponentCount()>0)
            container.add(outputPanel, VerticalLayout.place(10, true));

        return container;
        
    }
    
    
    
}
