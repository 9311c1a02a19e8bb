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
 * Class for Image Pixel detection with an FeatureDetector object.
 * This FeatureDetector can contain all parameters to edit.
 *
 */
public final class ImagePixelDetectionDetector {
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
     * Create an image pixel detection detector.
	 * @param detector The FeatureDetector object.
     * @param preferenceDetector The PreferenceDetector object.
	 */
    public ImagePixelDetectionDetector(FeatureDetector detector, PreferenceDetector preferenceDetector) {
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
        // A null featureType gives false, and the detector's own type must be non-null.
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
     * @return The parameter detector list.
     */
    private static ArrayList<ParameterDetector> buildParameterDetectors(FeatureDetector detector, String method) {
    	ArrayList<ParameterDetector> parameterDetectors = new ArrayList<ParameterDetector>();
    	
    	try {
            DetectionPropertyDefinition[] detectionPropertyDefinitions = detector.getDetectionPropertyList();           
            if (detectionPropertyDefinitions != null && detectionPropertyDefinitions.length > 0) {
                Message.print("ImagePixelDetectionDetector", "We have parameters : " + detectionPropertyDefinitions.length);

                ArrayList<DetectionPropertyDefinition> detectionPropertyDefinitionsGoodMethodList = new ArrayList<DetectionPropertyDefinition>();
                // Retain only the parameters for the selected method.
                for (int j=0; j<detectionPropertyDefinitions.length; j++) {
                	DetectionPropertyDefinition detectionPropertyDefinition = detectionPropertyDefinitions[j];
                	// Calling equals on method requires a non-null method, while definitions with
                	// a null method are simply left out.
                	if (method.equals(detectionPropertyDefinition.getMethod())) {
                		detectionPropertyDefinitionsGoodMethodList.add(detectionPropertyDefinition);
                	}
                }
                // Get the property definition list for the corresponding method selected.
                DetectionPropertyDefinition[] realDetectionPropertyDefinitions = detectionPropertyDefinitionsGoodMethodList.toArray(new DetectionPropertyDefinition[0]);
                Message.print("ImagePixelDetectionDetector", "We have parameters for method '" + method + "' : " + realDetectionPropertyDefinitions.length);


                for (int i = 0; i < realDetectionPropertyDefinitions.length; i++) {
                    DetectionPropertyDefinition detectionPropertyDefinition = realDetectionPropertyDefinitions[i];

                    // Not editable parameters are skipped.
                    if (!detectionPropertyDefinition.isEditable()) {
                        Message.print("ImagePixelDetectionDetector", "Not editable property : " + detectionPropertyDefinition.getName());
                        continue;
                    }
                    
                    // Create an editable parameter.
                    ParameterDetector oneParameterDetector = new ParameterDetector(detectionPropertyDefinition);
                    Message.print("ImagePixelDetectionDetector", "Add parameter (from detector) : " + oneParameterDetector.getName());

                    parameterDetectors.add(oneParameterDetector);
                }
                Message.print("ImagePixelDetectionDetector", "Number of parameters (from detector) : " + parameterDetectors.size());
            } else {
                Message.print("ImagePixelDetectionDetector", "No parameters available");
            }
        } catch (Exception e) {
            // Any failure is logged and the detectors gathered so far are returned, so the result
            // may be partial but is never null.
            Message.printError("ImagePixelDetectionDetector", e, "Error while creating parameter list from detector");
        }
    	
    	// An empty list is returned when the detector defines no parameters.
    	return parameterDetectors;
    }

    /**
     * Create parameter list from detector.
     */
    public final void createParameterListFromDetector() {
    	// Only "automated" parameters are ever loaded. This is why getNotEditableParameters and
    	// getAllParameters return an empty list for any other method.
    	String method = "automated";
    	parameterDetectors = buildParameterDetectors(detector, method);
    }

	/**
     * Set the edit mode of the editable parameters.
     * @param iParameterChecker The parameter listener to use.
     * @param editableParameterNames The editable parameter name list.
     */
	public final void setEditModes(IParameterListener iParameterChecker, ArrayList<String> editableParameterNames) {
		// The field is stored before the empty check, so a null or empty list still replaces the
		// previous one. getNotEditableParameters then reports every parameter, while edit modes
		// already set on detectors stay as they are.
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
		// Any method other than "automated" yields an empty list, matching what
		// createParameterListFromDetector loads.
		if (method.equals("automated")) {
			for (int i=0; i<parameterDetectors.size(); i++) {
				ParameterDetector oneParameterDetector = parameterDetectors.get(i);
	            String parameterName = oneParameterDetector.getName();
	            // With no editable names stored, every parameter counts as not editable.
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
		// This local reference lets the loops read the old list while the field is replaced only
		// at the end. Detectors named in editableParameterNames come first in that order, and the
		// rest follow in their current order. For example, detectors [a, b, c, d] with names [c,
		// a, x] give [c, a, b, d]. Unknown names are ignored, and a name listed twice adds its
		// detector twice. When two detectors share an editable name, only the first is kept.
		ArrayList<ParameterDetector> parameterDetectors = this.parameterDetectors;
		Message.print("ImagePixelDetectionDetector", "Sort parameters from editable list : " + editableParameterNames.size());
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
		
		// Panels built earlier by createPanels keep the old order, so sort before building them.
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
        // A null or missing file does nothing and prints no message.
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
	        Message.print("ImagePixelDetectionDetector", "The saved parameters are : " + map);
	        // When loading yields null, the current parameters are left unchanged.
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
        // Unlike the other file-based setters, the file is read without a null or exists check, so
        // callers must pass an existing file.
        preferenceDetector.setOneParameterAndComponents(parameterName, map);
    }
    
    
    /**
     * Create the parameter panel.
     */
    public final void createPanels() {
    	// Each panel gathers one group from the current list, so build and sort the list first.
    	// The panels are not rebuilt when the list changes later.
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
    	// createPanels must have run first. A group panel with no components is left out of the
    	// layout.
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
