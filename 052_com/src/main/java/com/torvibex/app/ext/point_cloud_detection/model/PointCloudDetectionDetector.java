package com.torvibex.app.ext.point_cloud_detection.model;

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
 * This class interfaces a feature detector and
 * all the ParameterDetectors attached to it.
 */
public final class PointCloudDetectionDetector {

    /**
     * The current feature detector.
     */
    private FeatureDetector featureDetector;

    /**
     * The associated preference detector.
     */
    private PreferenceDetector preferenceDetector;

    /**
     * The list of parameter detectors associated with the feature detector.
     */
    private ArrayList<ParameterDetector> parameterDetectors;

    /**
     * The list of editable parameters, in fact a list of their names.
     */
    private ArrayList<String> editableParameterNames;

    private JPanel algorithmPanel;
    private JPanel filteringPanel;
    private JPanel outputPanel;

    /**
     * Create a new PointCloudDetectionDetector for the specified
     * feature detector.
     * @param fd The specified feature detector.
     * @param pd The preference detector.
     */
    public PointCloudDetectionDetector(final FeatureDetector fd,
                                       final PreferenceDetector pd) {
        // The parameter list stays null until createParameterListFromDetector runs, and most
        // methods below read it without a null check.
        this.featureDetector = fd;
        this.preferenceDetector = pd;
    }

    /**
     * Get the current feature detector.
     * @return The feature detector.
     */
    public final FeatureDetector getFeatureDetector() {
        return this.featureDetector;
    }

    /**
     * Get the feature type of the current feature detector.
     * @return The feature type.
     */
    public final String getFeatureType() {
        return this.featureDetector.getFeatureType();
    }

    /**
     * Check if the specified feature type matches the type of the
     * current feature detector.
     * @param ft The specified feature type.
     * @return True if the types match, False otherwise.
     */
    public final boolean isFeatureType(final String ft) {
        // A null argument gives false, but a detector whose feature type is null throws here.
        return this.getFeatureType().equals(ft);
    }

    /**
     * Get the name of the current feature detector,
     * which may be used as a label in the GUI.
     * @return The feature detector name.
     */
    public final String getLabel() {
        return this.featureDetector.getName();
    }

    /**
     * Create the list of parameter detectors associated with
     * a feature detector, corresponding to a detection method.
     *
     * (the parameters are built from the declared parameter list of
     * the feature detector, according to the specified method).
     * @param fd The feature detector.
     * @param method The detection method.
     * @return The list of parameter detectors.
     */
    private static ArrayList<ParameterDetector> createParameterList(
            final FeatureDetector fd, final String method) {

        // The result is never null. On an exception it holds only the parameters added before the
        // failure.
        final ArrayList<ParameterDetector> paramList =
                new ArrayList<ParameterDetector>();

        try {
            DetectionPropertyDefinition[] ppDefs =
                    fd.getDetectionPropertyList();
            // A null or empty definition array yields an empty list, not an error.
            if ((ppDefs != null) && (ppDefs.length > 0)) {
                Message.print("PointCloudDetectionDetector",
                        "We have parameters : " + ppDefs.length);
                ArrayList<DetectionPropertyDefinition> dppDefs = new ArrayList<DetectionPropertyDefinition>();
                for(int i = 0; i < ppDefs.length; ++i) {
                    DetectionPropertyDefinition ppDef = ppDefs[i];
                    // Comparing from the method string means a definition with a null method is
                    // skipped rather than throwing.
                    if(method.equals(ppDef.getMethod())) {
                        dppDefs.add(ppDef);
                    }
                }
                // From here ppDefs holds only the definitions for the requested method, in their
                // declared order.
                ppDefs = dppDefs.toArray(new DetectionPropertyDefinition[0]);
                Message.print("PointCloudDetectionDetector",
                        "We have parameters for method '" + method +
                                "' : " + ppDefs.length);

                for (int i = 0; i < ppDefs.length; i++) {
                    DetectionPropertyDefinition ppDef = ppDefs[i];

                    // Only take into account editable properties.
                    if (!ppDef.isEditable()) {
                        Message.print("PointCloudDetectionDetector", "Not editable property : " + ppDef.getName());
                        continue;
                    }
                    ParameterDetector pd = new ParameterDetector(ppDef);
                    Message.print("PointCloudDetectionDetector",
                            "Add parameter (from detector) : " +
                                    pd.getName());
                    paramList.add(pd);
                }

                Message.print("PointCloudDetectionDetector",
                        "Number of parameters (from detector) : " +
                                paramList.size());
            } else {
                Message.print("PointCloudDetectionDetector", "No parameters available");
            }
        } catch (Exception e) {
            Message.printError("PointCloudDetectionDetector", e,
                    "Error while creating parameter list from detector");
        }

        return paramList;
    }

    /**
     * Create the list of parameters associated with the feature detector.
     */
    public final void createParameterListFromDetector() {
        // Only definitions declared for the "automated" method are turned into parameter
        // detectors.
        this.parameterDetectors =
                PointCloudDetectionDetector.
                        createParameterList(this.featureDetector, "automated");
    }

    /**
     * Set the edit mode in the parameter detectors.
     * @param pl The parameter listener (component in the GUI).
     * @param ens The list of editable parameter names.
     */
    public final void setEditModes(final IParameterListener pl,
                                   final ArrayList<String> ens) {

        // The list is stored even when empty, so getNotEditableParameters later treats every
        // parameter as not editable.
        this.editableParameterNames = ens;
        // With no editable names, no parameter gets a listener and all keep their default mode.
        if ((this.editableParameterNames == null) ||
                (this.editableParameterNames.size() == 0)) {
            return;
        }

        // createParameterListFromDetector must have run first, or this loop dereferences null.
        for (int i = 0; i < this.parameterDetectors.size(); i++) {
            ParameterDetector pd = this.parameterDetectors.get(i);

            // Set edit mode only on editable parameters.
            String pn = pd.getName();
            if (this.editableParameterNames.contains(pn)) {
                pd.setEditMode(pl);
            }
        }
    }

    /**
     * Get list of not editable parameters for a specified method.
     * @param method the specified method
     * @return the list of parameters
     */
    public final ArrayList<String> getNotEditableParameters(final String method) {
        ArrayList<String> al = new ArrayList<String>();
        // Any method other than "automated" gives an empty list, because only that method's
        // parameters are loaded.
        if (method.equals("automated")) {
            for (int i = 0; i < this.parameterDetectors.size(); i++) {
                ParameterDetector pd = this.parameterDetectors.get(i);
                String pn = pd.getName();
                // A null editable list counts every parameter as not editable.
                if(this.editableParameterNames == null || !this.editableParameterNames.contains(pn))
                    al.add(pn);
            }
        }
        return al;
    }

    /**
     * Get all parameters for a specified method.
     * @param method the specified method
     * @return the list of parameters
     */
    public final ArrayList<String> getAllParameters(final String method) {
        ArrayList<String> al = new ArrayList<String>();
        // Only "automated" returns names. Other methods give an empty list.
        if (method.equals("automated")) {
            for (int i = 0; i < this.parameterDetectors.size(); i++)
                al.add(this.parameterDetectors.get(i).getName());
        }
        return al;
    }

    /**
     * Sort a list of parameters regarding another (sort the parameter list).
     * @param editableList the list of sorted parameters
     */
    public final void sortParameterList(final ArrayList<String> editableList) {
        ArrayList<ParameterDetector> list = this.parameterDetectors;
        Message.print("PointCloudDetectionDetector", "Sort parameters from editable list : " +
                editableList.size());
        // Editable names come first in their given order, then the remaining detectors in their
        // current order. For detectors [a, b, c] and editableList [c, x, a], the result is [c, a,
        // b]. An unknown name such as x is skipped.
        ArrayList<ParameterDetector> sortedList = new ArrayList<ParameterDetector>();
        for (int i = 0; i < editableList.size(); i++) {
            String paramName = editableList.get(i);
            for (int j = 0; j < list.size(); j++) {
                ParameterDetector parameterDetector = list.get(j);
                // Only the first detector with a matching name is taken. A later detector with the
                // same name is not added in either pass.
                if (paramName.equals(parameterDetector.getName())) {
                    sortedList.add(parameterDetector);
                    break;
                }
            }
        }
        for (int i = 0; i < list.size(); i++) {
            ParameterDetector pd = list.get(i);
            // A name repeated in editableList adds the same detector twice in the first pass. Here
            // it is still added only if absent from the list.
            if (!editableList.contains(pd.getName())) sortedList.add(pd);
        }
        this.parameterDetectors = sortedList;
    }

    /**
     * Enabled components using the preference detector.
     * @param method the method
     */
    public final void enabledComponents(final String method) {
        this.preferenceDetector.enabledComponents(method, null);
    }

    /**
     * Disabled all components using the preference detector.
     */
    public final void disabledComponents() {
        this.preferenceDetector.disabledComponents();
    }

    /**
     * Enabled selected components with dependent parameter names with a file descriptor.
     * @param descriptorFile The descriptor file
     * @param method The method
     * @param paramName The parameter name
     */
    public final void enabledComponentsWithDependentParameterNames(
            final File descriptorFile, final String method, final String paramName) {
        // A missing descriptor file leaves all components unchanged without any message.
        if(descriptorFile == null || !descriptorFile.exists()) return;
        TreeMap<String, Object> params = PropertiesUtils.getSavedParameters(descriptorFile.getPath());
        // The last argument is always null in this call.
        String method_ = null;
        ParameterDetector.enabledComponentsWithDependentParameterNames(
                params, this.parameterDetectors, method, paramName, method_);
    }

    /**
     * Select components with dependent parameter names.
     * @param method the method
     */
    public final void selectComponentsWithDependentParameterNames(final String method) {
        ParameterDetector.selectComponentsWithDependentParameterNames(
                this.preferenceDetector, this.parameterDetectors, method);
    }

    /**
     * Get all saved parameters.
     * @return map of parameters: (name, value)
     */
    public final TreeMap<String, Object> getParameters() {
        return this.preferenceDetector.getParameters();
    }

    /**
     * Get all edited parameters.
     * @return map of parameters: (name, value)
     */
    public final TreeMap<String, Object> getEditParameters() {
        return this.preferenceDetector.getEditParameters();
    }

    /**
     * Set parameters and their components.
     * @param params map of parameters (name, value)
     */
    public final void setParametersAndComponents(TreeMap<String, Object> params) {
        this.preferenceDetector.setParametersAndComponents(params);
    }

    /**
     * Set saved parameters and components from a descriptor file.
     * @param descriptorFile The descriptor file
     */
    public final void setParametersAndComponentsWithFile(final File descriptorFile) {
        // A missing file or an unreadable parameter map leaves the current parameters and
        // components untouched.
        if(descriptorFile == null || !descriptorFile.exists()) return;
        TreeMap<String, Object> params = PropertiesUtils.getSavedParameters(descriptorFile.getPath());
        Message.print("PointCloudDetectionDetector",
                "The saved parameters are : " + params);
        if (params != null) {
            this.setParametersAndComponents(params);
        }
    }

    /**
     * Set unique parameter and its components.
     * @param descriptorFile The descriptor file holding the saved parameters
     * @param filterName The name of the parameter to set
     */
    public final void setOneParameterAndComponents(final File descriptorFile,
                                                   final String filterName) {
        // descriptorFile must be non-null here, since its path is read without the checks used in
        // the methods above.
        TreeMap<String, Object> params = PropertiesUtils.getSavedParameters(descriptorFile.getPath());
        this.preferenceDetector.setOneParameterAndComponents(filterName, params);
    }

    /**
     * Create and assign the algorithm, filtering and output parameter panels.
     */
    public final void createPanels() {
        // The three sections are built from the same detector list. Sort it and set edit modes
        // before this call so the panels reflect them.
        this.algorithmPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "algorithm", this.parameterDetectors);
        this.filteringPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "filtering", this.parameterDetectors);
        this.outputPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "output", this.parameterDetectors);
    }

    /**
     * Return the panel containing the algorithm, filtering and output parameters.
     * @return the panel
     */
    public final JPanel getParameterDetectorPanel() {
        // A new container is built on each call. Adding the cached section panels to it removes
        // them from any container returned earlier.
        final JPanel panel =
                OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));

        // createPanels must have run first. Sections with no components are left out so no empty
        // gap appears.
        if (this.algorithmPanel.getComponentCount() > 0) {
            panel.add(this.algorithmPanel, VerticalLayout.place(10, true));
        }
        if (this.filteringPanel.getComponentCount() > 0) {
            panel.add(this.filteringPanel, VerticalLayout.place(10, true));
        }
        if (this.outputPanel.getComponentCount() > 0) {
            panel.add(this.outputPanel, VerticalLayout.place(10, true));
        }

        return panel;
    }

}
