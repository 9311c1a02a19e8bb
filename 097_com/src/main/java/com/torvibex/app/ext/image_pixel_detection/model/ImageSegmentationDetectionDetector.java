package com.torvibex.app.ext.image_pixel_detection.model;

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
 * Class for Image Segmentation detection with an FeatureDetector object.
 * This FeatureDetector can contain all parameters to edit.
 *
 */
public final class ImageSegmentationDetectionDetector {
	/** The detector.*/
    private FeatureDetector detector;
    /** The preference detector.*/
    private PreferenceDetector preferenceDetector;
    /** The parameter detector list.*/
    private ArrayList<ParameterDetector> parameterDetectors;
    /** The editable parameter name list.*/
    private ArrayList<String> editableParameterNames;
    /** The algorithm parameter panel.*/
    private JPanel algorithmPanel;
    /** The filtering parameter panel.*/
    private JPanel filteringPanel;
    /** The output parameter panel.*/
    private JPanel outputPanel;

    /**
     * Create an image segmentation detector.
	 * @param detector The FeatureDetector object.
     * @param preferenceDetector The PreferenceDetector object.
	 */
    public ImageSegmentationDetectionDetector(FeatureDetector detector, PreferenceDetector preferenceDetector) {
        this.detector = detector;
        this.preferenceDetector = preferenceDetector;
    }

    /**
     * Get the feature detector.
	 * @return The detector.
	 */
    public final FeatureDetector getFeatureDetector() {
        return detector;
    }

    /**
     * Get the feature type.
	 * @return The feature type.
	 */
    public final String getFeatureType() {
        return detector.getFeatureType();
    }

    /**
     * Test the feature type.
	 * @param featureType The feature type in question.
     * @return true if detector of the feature type, otherwise false.
	 */
    public final boolean isFeatureType(String featureType) {
        // A null featureType yields false, and the detector's own type must not be null.
        return getFeatureType().equals(featureType);
    }

    /**
     * Get the detector name.
	 * @return The detector name.
	 */
    public final String getLabel() {
        return detector.getName();
    }

    /**
     * Build the parameter detector list from the FeatureDetector object.
     * @param detector A FeatureDetector object.
     * @param method The detection method.
     * @return the parameter detector list.
     */
    private static ArrayList<ParameterDetector> buildParameterDetectors(FeatureDetector detector, String method) {
    	ArrayList<ParameterDetector> parameterDetectors = new ArrayList<ParameterDetector>();
    	
    	try {
            DetectionPropertyDefinition[] detectionPropertyDefinitions = detector.getDetectionPropertyList();           
            if (detectionPropertyDefinitions != null && detectionPropertyDefinitions.length > 0) {
                Message.print("ImageSegmentationDetectionDetector", "We have parameters : " + detectionPropertyDefinitions.length);

                ArrayList<DetectionPropertyDefinition> detectionPropertyDefinitionsGoodMethodList = new ArrayList<DetectionPropertyDefinition>();
                // Retain only the parameters for the selected method.
                for (int j=0; j<detectionPropertyDefinitions.length; j++) {
                	DetectionPropertyDefinition detectionPropertyDefinition = detectionPropertyDefinitions[j];
                	// The method argument must be non-null, and a definition whose method is null
                	// never matches.
                	if (method.equals(detectionPropertyDefinition.getMethod())) {
                		detectionPropertyDefinitionsGoodMethodList.add(detectionPropertyDefinition);
                	}
                }
                // Get the property definition list for the corresponding method selected.
                DetectionPropertyDefinition[] realDetectionPropertyDefinitions = detectionPropertyDefinitionsGoodMethodList.toArray(new DetectionPropertyDefinition[0]);
                Message.print("ImageSegmentationDetectionDetector", "We have parameters for method '" + method + "' : " + realDetectionPropertyDefinitions.length);


                for (int i = 0; i < realDetectionPropertyDefinitions.length; i++) {
                    DetectionPropertyDefinition detectionPropertyDefinition = realDetectionPropertyDefinitions[i];

                    // Not editable parameters are skipped.
                    if (!detectionPropertyDefinition.isEditable()) {
                        Message.print("ImageSegmentationDetectionDetector", "Not editable property : " + detectionPropertyDefinition.getName());
                        continue;
                    }
                    
                    // Create an editable parameter.
                    ParameterDetector oneParameterDetector = new ParameterDetector(detectionPropertyDefinition);
                    Message.print("ImageSegmentationDetectionDetector", "Add parameter (from detector) : " + oneParameterDetector.getName());

                    parameterDetectors.add(oneParameterDetector);
                }
                Message.print("ImageSegmentationDetectionDetector", "Number of parameters (from detector) : " + parameterDetectors.size());
            } else {
                Message.print("ImageSegmentationDetectionDetector", "No parameters available");
            }
        } catch (Exception e) {
            // On any exception the partly filled list is returned after logging, never null.
            Message.printError("ImageSegmentationDetectionDetector", e, "Error while creating parameter list from detector");
        }
    	
    	// The list is empty when the detector defines no parameters.
    	return parameterDetectors;
    }

    /**
     * Create parameter list from detector.
     */
    public final void createParameterListFromDetector() {
    	// The list holds only "automated" parameters, so the name queries below answer only for
    	// that method.
    	String method = "automated";
    	parameterDetectors = buildParameterDetectors(detector, method);
    }

	/**
     * Set the edit mode of the editable parameters.
     * @param iParameterChecker The parameter listener to use.
     * @param editableParameterNames The editable parameter name list.
     */
	public final void setEditModes(IParameterListener iParameterChecker, ArrayList<String> editableParameterNames) {
		// The field is assigned before the empty check, so passing null or an empty list still
		// clears the previous names. getNotEditableParameters then treats all parameters as not
		// editable, and detectors already put in edit mode keep that mode.
		this.editableParameterNames = editableParameterNames;
        if (this.editableParameterNames == null || this.editableParameterNames.size() == 0) {
            return;
        }
		
        // Set the edit mode to the editable parameter detectors.
        for (int i=0; i<parameterDetectors.size(); i++) {
            ParameterDetector oneParameterDetector = parameterDetectors.get(i);
            if (this.editableParameterNames.contains(oneParameterDetector.getName())) {
            	oneParameterDetector.setEditMode(iParameterChecker);
            }
        }
    }
    
    
	/**
     * Get the not editable parameter list with a specific method.
     * @param method The parameter method.
     * @return The not editable parameter list with a specific method.
     */
	public final ArrayList<String> getNotEditableParameters(String method) {
		ArrayList<String> notEditableParameterNames = new ArrayList<String>();
		// Other methods give an empty list because only "automated" parameters were loaded.
		if (method.equals("automated")) {
			for (int i=0; i<parameterDetectors.size(); i++) {
				ParameterDetector oneParameterDetector = parameterDetectors.get(i);
	            String parameterName = oneParameterDetector.getName();
	            // When no editable names have been set, all parameters are reported here.
	            if (editableParameterNames == null || !editableParameterNames.contains(parameterName)) {
	            	notEditableParameterNames.add(parameterName);
	            }
			}
        }
		return notEditableParameterNames;
	}
 
	/**
     * Get the whole parameter list with a specific method.
     * @param method The parameter method.
     * @return All parameter list with a specific method.
     */
	public final ArrayList<String> getAllParameters(String method) {
        ArrayList<String> parameterNames = new ArrayList<String>();
		if (method.equals("automated")) {
			for (int i=0; i<parameterDetectors.size(); i++) {
				ParameterDetector oneParameterDetector = parameterDetectors.get(i);
	            parameterNames.add(oneParameterDetector.getName());
			}
        }
		return parameterNames;
	}
	
	/**
     * Sort parameter detector list from editable parameter name list.
     * @param editableParameterNames The editable parameter name list.
     */
	public final void sortParameterList(ArrayList<String> editableParameterNames) {
		// This is the same list as the field, not a copy. It is read throughout, and the field is
		// only swapped at the end. Editable names come first in their given order, then the
		// remaining detectors keep their relative order. For example, detectors [p, q, r] with
		// names [r, z] give [r, p, q]. A name that matches no detector is skipped, and a
		// duplicated name adds its detector twice. A second detector sharing an editable name is
		// dropped.
		ArrayList<ParameterDetector> parameterDetectors = this.parameterDetectors;
		Message.print("ImageSegmentationDetectionDetector", "Sort parameters from editable list : " + editableParameterNames.size());
		ArrayList<ParameterDetector> sortedDetectorParameters = new ArrayList<ParameterDetector>();
        for (int i=0; i<editableParameterNames.size(); i++) {
            String parameterName = editableParameterNames.get(i);
            for (int j=0; j<parameterDetectors.size(); j++) {
                ParameterDetector parameterDetector = parameterDetectors.get(j);
                if (parameterName.equals(parameterDetector.getName())) {
					sortedDetectorParameters.add(parameterDetector);
					break;
                }
            }
        }
		for (int j=0; j<parameterDetectors.size(); j++) {
            ParameterDetector parameterDetector = parameterDetectors.get(j);
            if (!editableParameterNames.contains(parameterDetector.getName())) {
            	sortedDetectorParameters.add(parameterDetector);
			}
        }
		
		// Panels already created still show the previous order, so call this before createPanels.
		this.parameterDetectors = sortedDetectorParameters;
	}

    /**
     * Enable the components of a parameter name.
     * @param parameterName the parameter name
     */
    public final void enabledComponents(String parameterName) {
        preferenceDetector.enabledComponents(parameterName, null);
    }

    /**
     * Disable all components.
     */
    public final void disabledComponents() {
        preferenceDetector.disabledComponents();
    }

    /**
     * Enable the components of a parameter name and its dependent parameter name.
     * @param propertiesFile The properties file
     * @param parameterName the parameter name to select
     * @param dependentParameterName The dependent parameter name to enable
     */
    public final void enabledComponentsWithDependentParameterNames(File propertiesFile, String parameterName, String dependentParameterName) {
        // Nothing happens for a null or missing file, and no message is printed.
        if (propertiesFile != null && propertiesFile.exists()) {
            TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(propertiesFile.getPath());
            ParameterDetector.enabledComponentsWithDependentParameterNames(map, parameterDetectors, parameterName, dependentParameterName, null);
        }
    }

    /**
     * Select the components of a parameter name and its dependent parameter names.
     * @param parameterName The parameter name to select
     */
    public final void selectComponentsWithDependentParameterNames(String parameterName) {
    	ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, parameterDetectors, parameterName);
    }

    /**
     * Get the parameter map.
     * @return the parameter map.
     */
    public final TreeMap<String, Object> getParameters() {
        return preferenceDetector.getParameters();
    }

    /**
     * Get the editable parameter map.
     * @return the editable parameter map
     */
    public final TreeMap<String, Object> getEditParameters() {
		return preferenceDetector.getEditParameters();
	}
    
    /**
     * Set the parameter map.
     * @param map the parameter map.
     */
    public final void setParametersAndComponents(TreeMap<String, Object> map) {
        preferenceDetector.setParametersAndComponents(map);
    }

    /**
     * Set the parameters to edit from a properties file.
     * @param propertiesFile The properties file
     */
    public final void setParametersAndComponentsWithFile(File propertiesFile) {
    	if (propertiesFile != null && propertiesFile.exists()) {
    		// Set the parameter map.
	        TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(propertiesFile.getPath());
	        Message.print("ImageSegmentationDetectionDetector", "The saved parameters are : " + map);
	        // A null load result leaves the current parameters untouched.
	        if (map != null) {
		        setParametersAndComponents(map);
	        }
        }
    }

    /**
     * Set a parameter and components from a properties file.
     * @param propertiesFile The properties file
     * @param parameterName The parameter name to set
     */
    public final void setOneParameterAndComponents(File propertiesFile, String parameterName) {
        // Set the parameter map
        TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(propertiesFile.getPath());
        // The file is read with no null or exists check, unlike the other file-based setters, so
        // callers must supply an existing file.
        preferenceDetector.setOneParameterAndComponents(parameterName, map);
    }

    /**
     * Create the parameter panel.
     */
    public final void createPanels() {
    	// Each group panel is taken from the list as it stands now, so build and sort it
    	// beforehand. Later changes to the list do not reach these panels.
    	algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameterDetectors);
    	filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameterDetectors);
    	outputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameterDetectors);
    }
    
    /**
     * Get the parameter panel.
     * @return The parameter panel.
     */
    public final JPanel getParameterDetectorPanel() {
    	JPanel globalPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
    	// These panels are null until createPanels runs. Groups without components are not added.
    	if (algorithmPanel.getComponentCount() > 0) {
    		globalPanel.add(algorithmPanel, VerticalLayout.place(10, true));
    	}
    	if (filteringPanel.getComponentCount() > 0) {
    		globalPanel.add(filteringPanel, VerticalLayout.place(10, true));
    	}
    	if (outputPanel.getComponentCount() > 0) {
    		globalPanel.add(outputPanel, VerticalLayout.place(10, true));
    	}
    	return globalPanel;
    }
}
