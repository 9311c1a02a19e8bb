/*
 * Builds, orders and shows the editable "automated" parameters of a feature detector, with values
 * read and written through its preference detector. createParameterListFromDetector has to run
 * first, because it fills the parameter list that the edit-mode, listing, sorting,
 * dependent-parameter and panel methods all iterate; before that the list is null and they throw.
 * sortParameterList swaps in a reordered list, so the panels follow the order only if it runs
 * before createPanels. createPanels splits the list into algorithm, filtering and output panels,
 * which getParameterDetectorPanel stacks. Values come either from a map or from a saved properties
 * file.
 */
package com.torvibex.app.ext.image_coverage.model;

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

public final class ImageCoverageDetector {
    private FeatureDetector featureDetector;
    private PreferenceDetector preferenceDetector;
    /**
     * Null until createParameterListFromDetector runs; sortParameterList later replaces it with a
     * new list object.
     */
    private ArrayList<ParameterDetector> parameterDetectors;
    /**
     * Set by setEditModes, possibly to null; getNotEditableParameters treats null as "no parameter
     * is editable".
     */
    private ArrayList<String> editParameterNames;
    /**
     * The three panels stay null until createPanels, so getParameterDetectorPanel needs
     * createPanels first.
     */
    private JPanel algorithmPanel;
    private JPanel filteringPanel;
    private JPanel outputPanel;

    public ImageCoverageDetector(FeatureDetector featureDetector, PreferenceDetector preferenceDetector) {
        this.featureDetector = featureDetector;
        this.preferenceDetector = preferenceDetector;
    }

    public FeatureDetector getFeatureDetector() {
        return this.featureDetector;
    }

    public String getFeatureType() {
        return this.featureDetector.getFeatureType();
    }

    public boolean isFeatureType(String featureType) {
        // Gives false for a null argument, and the comparison is case sensitive.
        return this.getFeatureType().equals(featureType);
    }

    public String getLabel() {
        return this.featureDetector.getName();
    }

    /**
     * Keeps each property whose method equals mode and that is editable, wrapping it in a
     * ParameterDetector. It never returns null. For example, properties with methods automated,
     * automated, manual, where the second is not editable, give one ParameterDetector for the
     * first.
     */
    private static ArrayList<ParameterDetector> createParameterList(FeatureDetector featureDetector, String mode) {
        ArrayList<ParameterDetector> parameterList = new ArrayList();

        try {
            DetectionPropertyDefinition[] propertyList = featureDetector.getDetectionPropertyList();
            // A null or empty property array yields an empty list.
            if (propertyList != null && propertyList.length > 0) {
                Message.print("ImageCoverageDetector", "We have parameters : " + propertyList.length);
                ArrayList<DetectionPropertyDefinition> parameterList2 = new ArrayList();

                int i;
                for(i = 0; i < propertyList.length; ++i) {
                    DetectionPropertyDefinition property = propertyList[i];
                    if (mode.equals(property.getMethod())) {
                        parameterList2.add(property);
                    }
                }

                // propertyList now holds only the mode's properties, so the second loop never sees
                // other methods.
                propertyList = parameterList2.toArray(new DetectionPropertyDefinition[0]);
                Message.print("ImageCoverageDetector", "We have parameters for method '" + mode + "' : " + propertyList.length);

                for(i = 0; i < propertyList.length; ++i) {
                    DetectionPropertyDefinition detectionProperty = propertyList[i];
                    if (!detectionProperty.isEditable()) {
                        Message.print("ImageCoverageDetector", "Not editable property : " + detectionProperty.getName());
                    } else {
                        ParameterDetector pt = new ParameterDetector(detectionProperty);
                        Message.print("ImageCoverageDetector", "Add parameter (from detector) : " + pt.getName());
                        parameterList.add(pt);
                    }
                }

                Message.print("ImageCoverageDetector", "Number of parameters (from detector) : " + parameterList.size());
            } else {
                Message.print("ImageCoverageDetector", "No parameters available");
            }

            return parameterList;
        } catch (Exception exception) {
            Message.printError("ImageCoverageDetector", exception, "Error while creating parameter list from detector");
            return parameterList;
        }
    }

    public void createParameterListFromDetector() {
        // "automated" is the only algorithm value that getNotEditableParameters and
        // getAllParameters answer for.
        this.parameterDetectors = createParameterList(this.featureDetector, "automated");
    }

    /**
     * The names are stored even when null or empty, and in that case no parameter changes.
     * Otherwise each parameter whose name is listed gets the listener through setEditMode, and the
     * others are left untouched.
     */
    public void setEditModes(IParameterListener listener, ArrayList<String> editParameterNames) {
        this.editParameterNames = editParameterNames;
        if (this.editParameterNames != null && this.editParameterNames.size() != 0) {
            for(int i = 0; i < this.parameterDetectors.size(); ++i) {
                ParameterDetector param = this.parameterDetectors.get(i);
                if (this.editParameterNames.contains(param.getName())) {
                    param.setEditMode(listener);
                }
            }

        }
    }

    /**
     * Returns names in current list order, skipping those in editParameterNames; any algorithm
     * other than "automated" gives an empty list. For example, parameters A, B, C with edit names
     * [B] give [A, C].
     */
    public ArrayList<String> getNotEditableParameters(String algorithm) {
        ArrayList<String> notEditableParameters = new ArrayList();
        if (algorithm.equals("automated")) {
            for(int i = 0; i < this.parameterDetectors.size(); ++i) {
                ParameterDetector pd = this.parameterDetectors.get(i);
                String name = pd.getName();
                if (this.editParameterNames == null || !this.editParameterNames.contains(name)) {
                    notEditableParameters.add(name);
                }
            }
        }

        return notEditableParameters;
    }

    /**
     * Returns the names in current list order, or an empty list for any algorithm other than
     * "automated".
     */
    public ArrayList<String> getAllParameters(String algorithm) {
        ArrayList<String> parameters = new ArrayList();
        if (algorithm.equals("automated")) {
            for(int i = 0; i < this.parameterDetectors.size(); ++i) {
                parameters.add(this.parameterDetectors.get(i).getName());
            }
        }

        return parameters;
    }

    // Puts the named parameters first, in the given order, followed by all remaining ones.
    public void sortParameterList(ArrayList<String> parameterNames) {
        // All three locals alias the field and the argument, and the result is built in a new
        // list.
        ArrayList<ParameterDetector> parameterList = this.parameterDetectors;
        ArrayList<String> editableParameterNames = parameterNames;
        ArrayList<ParameterDetector> editParameters = parameterList;
        Message.print("ImageCoverageDetector", "Sort parameters from editable list : " + parameterNames.size());
        ArrayList<ParameterDetector> finalList = new ArrayList();

        int i;
        // A name with no matching parameter is skipped. The break takes only the first match per
        // name, but a name repeated in parameterNames adds that parameter again.
        for(i = 0; i < editableParameterNames.size(); ++i) {
            String name = editableParameterNames.get(i);

            for(int j = 0; j < editParameters.size(); ++j) {
                ParameterDetector paramDetector = editParameters.get(j);
                String nameProp = paramDetector.getName();
                if (name.equals(nameProp)) {
                    finalList.add(paramDetector);
                    break;
                }
            }
        }

        // Unlisted parameters keep their relative order. For example, list A, B, C with names [C,
        // X, A] becomes C, A, B.
        for(i = 0; i < editParameters.size(); ++i) {
            ParameterDetector paramDetector = editParameters.get(i);
            String name = paramDetector.getName();
            if (!editableParameterNames.contains(name)) {
                finalList.add(paramDetector);
            }
        }

        this.parameterDetectors = finalList;
    }

    public void enabledComponents(String analyzeType) {
        // The second argument is always null here.
        this.preferenceDetector.enabledComponents(analyzeType, (String)null);
    }

    public void disabledComponents() {
        this.preferenceDetector.disabledComponents();
    }

    /**
     * A null or nonexistent file leaves all components unchanged. Otherwise the saved map drives
     * which parameters are enabled, with the last argument null.
     */
    public void enabledComponentsWithDependentParameterNames(File savedProperties, String parameterName, String dependentNameIfTrue) {
        if (savedProperties != null && savedProperties.exists()) {
            TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(savedProperties.getPath());
            ParameterDetector.enabledComponentsWithDependentParameterNames(map, this.parameterDetectors, parameterName, dependentNameIfTrue, (String)null);
        }

    }

    public void selectComponentsWithDependentParameterNames(String parameterName) {
        ParameterDetector.selectComponentsWithDependentParameterNames(this.preferenceDetector, this.parameterDetectors, parameterName);
    }

    /**
     * Values come from the preference detector, not from the parameter list held here.
     */
    public TreeMap<String, Object> getParameters() {
        return this.preferenceDetector.getParameters();
    }

    public TreeMap<String, Object> getEditParameters() {
        return this.preferenceDetector.getEditParameters();
    }

    public void setParametersAndComponents(TreeMap<String, Object> map) {
        this.preferenceDetector.setParametersAndComponents(map);
    }

    /**
     * Skips a null or nonexistent file and a null map, and logs the loaded map before applying it.
     */
    public void setParametersAndComponentsWithFile(File savedProperties) {
        if (savedProperties != null && savedProperties.exists()) {
            TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(savedProperties.getPath());
            Message.print("ImageCoverageDetector", "The saved parameters are : " + map);
            if (map != null) {
                this.setParametersAndComponents(map);
            }
        }

    }

    /**
     * Unlike setParametersAndComponentsWithFile, the file is read without an existence check, and
     * the loaded map is passed on as is.
     */
    public void setOneParameterAndComponents(File savedProperties, String parameterName) {
        TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(savedProperties.getPath());
        this.preferenceDetector.setOneParameterAndComponents(parameterName, map);
    }

    /**
     * All three panels are cut from the same current list, filtered by category, so they reflect
     * any earlier sortParameterList call.
     */
    public void createPanels() {
        this.algorithmPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "algorithm", this.parameterDetectors);
        this.filteringPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "filtering", this.parameterDetectors);
        this.outputPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "output", this.parameterDetectors);
    }

    /**
     * Only panels with at least one component are added, always in the order algorithm, filtering,
     * output.
     */
    public JPanel getParameterDetectorPanel() {
        JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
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
