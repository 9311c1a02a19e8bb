package com.torvibex.app.ext.traffic_signs.model;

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
 * Object to build traffic sign detector object
 */
public final class TrafficSignDetector {

    // Detector associated with the traffic sign
    private FeatureDetector featureDetector;

    /** Parameters of the algorithm/model of the traffic sign */
    private PreferenceDetector preferenceDetector;

    /** Detector parameters, representing specific filters to apply on the traffic_signs */
    private ArrayList<ParameterDetector> parameterDetectors;

    /** Names list of declared editable parameters */
    private ArrayList<String> editableParameterNames;

    /** Panel containing the traffic sign parameters */
    private JPanel algorithmPanel;
    /** Panel containing the traffic sign filters parameters */
    private JPanel filteringPanel;
    /** Panel containing the traffic sign outputs parameters */
    private JPanel outputPanel;

    /**
     * Creation of new TrafficSignDetector object from detector and preference detector
     *
     * @param detector Detector associated with the trafic sign
     * @param preference Preference detector holding the parameters
     */
    public TrafficSignDetector(FeatureDetector detector, PreferenceDetector preference) {
        featureDetector = detector;
        preferenceDetector=preference;
    }

    /**
     * Get the feature detector associated with the traffic sign
     *
     * @return Detector associated with the traffic sign
     */
    public final FeatureDetector getFeatureDetector() {
        return featureDetector;
    }

    /**
     * Get the label of traffic sign
     *
     * @return Label of traffic sign
     */
    public final String getLabel() {
        return featureDetector.getName();
    }

    /**
     * Create list of editable detector parameters
     *
     * @param fd Detector
     * @param method Method of the parameters to keep
     *
     * @return Array list of detector parameters
     */
    private static ArrayList<ParameterDetector> createParameterList(FeatureDetector fd, String method) {

        // Always returns a list, never null. An exception is logged and swallowed, so the list may
        // hold only the parameters added before the failure.
        ArrayList<ParameterDetector> pl = new ArrayList();
        try{
            DetectionPropertyDefinition dpds[];
            // A null or empty property array gives an empty list.
            if( (dpds = fd.getDetectionPropertyList())!=null && dpds.length>0) {
                Message.print("TrafficSignDetector", "We have parameters : "+dpds.length);
                ArrayList dps = new ArrayList();
                for (int i = 0; i < dpds.length; i++) {
                    DetectionPropertyDefinition dpd=dpds[i];
                    // method must not be null. Definitions whose method is null or different are
                    // dropped.
                    if(method.equals(dpd.getMethod())) {
                        dps.add(dpd);
                    }
                }

                // dpds now holds only the definitions of the requested method.
                dpds = (DetectionPropertyDefinition[]) dps.toArray(new DetectionPropertyDefinition[0]);
                Message.print("TrafficSignDetector", "We have parameters for method '"+method+"' : "+dpds.length);

                for (int i = 0; i < dpds.length; i++) {
                    DetectionPropertyDefinition dpd = dpds[i];
                    // Only editable definitions become ParameterDetector entries, so
                    // parameterDetectors never holds non-editable ones.
                    if(!dpd.isEditable()) {
                        Message.print("TrafficSignDetector", "Not editable property : "+dpd.getName());
                        continue;
                    }
                    ParameterDetector p=new ParameterDetector(dpd);
                    Message.print("TrafficSignDetector", "Add parameter (from detector) : "+p.getName());
                    pl.add(p);
                }
                Message.print("TrafficSignDetector", "Number of parameters (from detector) : "+pl.size());

            } else {
                 Message.print("TrafficSignDetector", "No parameters available");
            }
        } catch (Exception ex) {
            Message.printError("TrafficSignDetector", ex, "Error while creating parameter list from detector");
        }
        return pl;
    }
    /**
     * Creation of array list of detector parameters for the "automated" method
     */
    public final void createParameterListFromDetector() {
        // Must run before setEditModes, getNotEditableParameters, getAllParameters,
        // sortParameterList, createPanels and the component methods, which read parameterDetectors
        // and fail with a NullPointerException while it is null.
        parameterDetectors = createParameterList(featureDetector, "automated");
    }
    /**
     * Set the edit mode on the parameters whose names are declared editable
     */
    public final void setEditModes(IParameterListener listener, ArrayList<String> parameterNames) {
        // Stored even when null or empty. getNotEditableParameters then treats every parameter as
        // not editable.
        editableParameterNames = parameterNames;
        ParameterDetector pi = null;
        // Returns before touching parameterDetectors, so a null or empty name list is accepted
        // even before the parameter list exists.
        if(editableParameterNames==null || editableParameterNames.size()==0) {
            return;
        }
        for (int j = 0; j < parameterDetectors.size(); j++) {
            pi = parameterDetectors.get(j);
            // Names that match no parameter are ignored.
            if(!editableParameterNames.contains(pi.getName())) {
                continue;
            }
            pi.setEditMode(listener);
        }
    }
    /**
     * Creation list of names for the parameters of the "automated" method
     * which are not declared editable
     */
    public final ArrayList<String> getNotEditableParameters(String method) {
        ArrayList<String> pns = new ArrayList();
        // method must not be null. Any value other than "automated" gives an empty list.
        if(method.equals("automated")) {
            ParameterDetector pi = null;
            for (int j = 0; j < parameterDetectors.size(); j++) {
                pi = parameterDetectors.get(j);
                String n=pi.getName();
                // With no editable names stored, every parameter name is returned.
                if(editableParameterNames!=null && editableParameterNames.contains(n)) {
                    continue;
                }
                pns.add(n);
            }
        }
        return pns;
    }
    /**
     * Creation list of names for all parameters of the "automated" method
     */
    public final ArrayList<String> getAllParameters(String method) {
        ArrayList<String> pns = new ArrayList();
        // method must not be null. Any value other than "automated" gives an empty list.
        if(method.equals("automated")) {
            for (int j = 0; j < parameterDetectors.size(); j++) {
                ParameterDetector pi = parameterDetectors.get(j);
                String n=pi.getName();
                pns.add(n);
            }
        }
        return pns;
    }
    /**
     * Write the request parameters of the feature type into a user file
     *
     * @param userFile Parameters file saved in the user directory
     */
    public final void setParameterListFromParametersInUserDataPath(File userFile) {

        // Writes the request parameters of the feature type, not the values currently held by
        // preferenceDetector.
        TreeMap<String, Object> map = PropertiesUtils.getRequestParameters(getFeatureType());
        PropertiesUtils.createAndWritePropertiesFile(userFile.getPath(), map);

    }
    /**
     * Update the parameters from a project file
     *
     * @param projectFile Parameters file saved in the project directory
     */
    public final void setParameterListFromParametersInProjectDirectory(File projectFile) {
        // Update parameterlist from projectFile
        TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(projectFile.getPath());
        preferenceDetector.setParametersFromParameterList(map);
    }
    /**
     * Sort parameters from editable parameter names
     */
    public final void sortParameterList(ArrayList<String> editableParameterNames) {
        // The old list is only read. A new list is built and swapped in at the end.
        ArrayList<ParameterDetector> parameterDetectors=this.parameterDetectors;
        Message.print("TrafficSignDetector", "Sort parameters from editable list : "+editableParameterNames.size());
        ArrayList<ParameterDetector> parameterDetectorsNew=new ArrayList();
        // Editable names come first, in the order given, and the rest keep their previous order.
        // Example: parameters [a, b, c] and names [c, x, a] give [c, a, b], and x is skipped. A
        // name listed twice adds its parameter twice.
        for (int i = 0; i < editableParameterNames.size(); i++) {
            String pretrouve=editableParameterNames.get(i);
            for (int j = 0; j < parameterDetectors.size(); j++) {
                ParameterDetector pdout=parameterDetectors.get(j);
                String out=pdout.getName();
                if(pretrouve.equals(out)) { //If match, add to new list
                    parameterDetectorsNew.add(pdout);
                    // Only the first parameter with a matching name is taken.
                    break;
                }
            }
        }
        for (int j = 0; j < parameterDetectors.size(); j++) { // Add other parameters
            ParameterDetector pdout=parameterDetectors.get(j);
            String out=pdout.getName();
            // Parameters already placed by the first pass are skipped here.
            if(!editableParameterNames.contains(out)) {
                parameterDetectorsNew.add(pdout);
            }
        }
        // Replaces the field rather than mutating it, so another holder of the old list still sees
        // the old order.
        this.parameterDetectors=parameterDetectorsNew;
   }
    /**
     * Enabled components of parameter panel
     */
    public final void enabledComponents() {
        preferenceDetector.enabledComponents(null, null);
    }
    /**
     * Disabled components of parameter panel
     */
    public final void disabledComponents() {
        preferenceDetector.disabledComponents();
    }
    /**
     * Enabled components depending on parameters from the given parameter file
     *
     * @param parameterFile The parameters file to start
     */
    public final void enabledComponentsWithDependentParameterNames(File parameterFile, String type) {

        // A null or missing file leaves the components unchanged.
        if(parameterFile!=null && parameterFile.exists()) {
            TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(parameterFile.getPath());

            // Enabled components
            ParameterDetector.enabledComponentsWithDependentParameterNames(map, parameterDetectors, type, null, null);
        }
    }

    /**
     * Selected components with dependent parameter names
     */
    public final void selectComponentsWithDependentParameterNames(String type) {
        ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, parameterDetectors, type);
    }

    /**
     * Get traffic sign parameters
     *
     * @return TreeMap<String, Object> containing parameter list
     */
    public final TreeMap<String, Object> getParameters() {
        return preferenceDetector.getParameters();
    }

    /**
     * Set traffic sign parameters
     *
     * @param parameters TreeMap<String, Object> containing parameter list
     */
    public final void setParametersAndComponents(TreeMap<String, Object> parameters) {
        preferenceDetector.setParametersAndComponents(parameters);
    }
    /**
     * Set traffic sign parameters
     *
     * @param parameterFile The parameter file exists if traffic sign selected
     */
    public final void setParametersAndComponentsWithFile(File parameterFile) {
        // A null or missing file, or a null saved map, leaves the parameters unchanged.
        if(parameterFile!=null && parameterFile.exists()) {
            TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(parameterFile.getPath());
            Message.print("TrafficSignDetector", "The saved parameters are : "+map);
            if(map!=null) {
                setParametersAndComponents(map);
            }
        }
    }
    /**
     * Set traffic sign parameters
     *
     * @param parameterFile The parameter file exists if traffic sign selected
     * @param parameterName Parameter name
     */
    public final void setOneParameterAndComponents(File parameterFile, String parameterName) {
        // parameterFile must not be null. It is not checked for existence here.
        TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(parameterFile.getPath());

        preferenceDetector.setOneParameterAndComponents(parameterName, map);
    }

    /**
     * Create all panels for the traffic sign object
     */
    public final void createPanels() {

        // declare the panel containing parameters
        algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameterDetectors);

        // declare the panel containing specific filters on traffic sign objects
        filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameterDetectors);

        // declare the panel containing specific output properties of the traffic sign
        outputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameterDetectors);
    }
    /**
     * Get the panel containing the parameters of the traffic sign
     *
     * @return JPanel containing traffic sign parameters
     */
    public final JPanel getParameterPanel() {
        // createPanels must have run first, or the panel fields are null. Panels with no
        // components are left out, so no empty section is shown. The order is algorithm,
        // filtering, output.
        JPanel tp1 = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        // add panel containing parameters
        if(algorithmPanel.getComponentCount()>0) {
            tp1.add(algorithmPanel, VerticalLayout.place(10, true));
        }
        if(filteringPanel.getComponentCount()>0) {
            tp1.add(filteringPanel, VerticalLayout.place(10, true));
        }
        // add panel containing outputs from the algorithm
        if(outputPanel.getComponentCount()>0) {
            tp1.add(outputPanel, VerticalLayout.place(10, true));
        }

        return tp1;
    }
    /**
     * Get the panel for the traffic sign candidate parameters
     *
     * @return Empty JPanel
     */
    public final JPanel getParameterCandidatesPanel() {
        // A new empty panel is returned on every call.
        JPanel tp1 = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        return tp1;
    }
    /**
     * Get the panel for the detector properties
     *
     * @return Empty JPanel
     */
    public final JPanel getParameterDetectorPanel() {
        // A new empty panel is returned on every call.
        JPanel tp1 = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        return tp1;
    }

    /**
     * Get the feature type of the traffic sign
     *
     * @return String containing value of the feature type
     */
    public final String getFeatureType() {
        return featureDetector.getFeatureType();
    }
    /**
     * Test traffic sign type
     *
     * @return true if same type, else false
     */
    public final boolean isFeatureType(String type) {
        // A null type gives false. getFeatureType must not return null.
        return getFeatureType().equals(type);
    }
}
