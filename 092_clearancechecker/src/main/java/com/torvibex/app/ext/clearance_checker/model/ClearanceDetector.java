package com.torvibex.app.ext.clearance_checker.model;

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
 * The road clearance detector of a project: the feature detector, its editable parameters of the
 * method "clearance", and the tables that show them in the side bar. The parameters are enabled
 * after the ground reference and the reference option (area, lines, areas of interest) chosen.
 */
public final class ClearanceDetector {

	/** The detection method whose parameters are used. */
	public static final String METHOD = "clearance";

	private final FeatureDetector featureDetector;
	private final PreferenceDetector preferenceDetector;
	private ArrayList<ParameterDetector> parameterDetectors = new ArrayList<ParameterDetector>();
	private JPanel algorithmPanel, filteringPanel, outputPanel;

	/**
	 * @param featureDetector The road clearance detector.
	 * @param preferenceDetector The holder of the parameter values.
	 */
	public ClearanceDetector(FeatureDetector featureDetector, PreferenceDetector preferenceDetector) {
		this.featureDetector = featureDetector;
		this.preferenceDetector = preferenceDetector;
	}

	/** @return The feature detector. */
	public FeatureDetector getFeatureDetector() {
		return featureDetector;
	}

	/** @return The feature type of the detector. */
	public String getFeatureType() {
		return featureDetector.getFeatureType();
	}

	/**
	 * @param featureType A feature type.
	 * @return True when the detector has that feature type.
	 */
	public boolean isFeatureType(String featureType) {
		return getFeatureType().equals(featureType);
	}

	/** @return The name of the detector. */
	public String getLabel() {
		return featureDetector.getName();
	}

	/** Build the editable parameters of the method "clearance" from the detector's definitions. */
	public void createParameterListFromDetector() {
		parameterDetectors = new ArrayList<ParameterDetector>();
		try {
			DetectionPropertyDefinition[] definitions = featureDetector.getDetectionPropertyList();
			if (definitions == null) {
				Message.print("ClearanceDetector", "No parameters available");
				return;
			}
			for (DetectionPropertyDefinition definition : definitions) {
				if (METHOD.equals(definition.getMethod()) && definition.isEditable()) {
					parameterDetectors.add(new ParameterDetector(definition));
				}
			}
			Message.print("ClearanceDetector", "Number of parameters (from detector) : " + parameterDetectors.size());
		} catch (Exception e) {
			Message.printError("ClearanceDetector", e, "Error while creating parameter list from detector");
		}
	}

	/**
	 * Put the named parameters in edit mode: a change of their value is told to the listener.
	 *
	 * @param listener The listener of the changes.
	 * @param editableNames The names of the parameters to edit (null for none).
	 */
	public void setEditModes(IParameterListener listener, ArrayList<String> editableNames) {
		if (editableNames == null) return;
		for (ParameterDetector parameter : parameterDetectors) {
			if (editableNames.contains(parameter.getName())) parameter.setEditMode(listener);
		}
	}

	/** @return The names of all parameters. */
	public ArrayList<String> getAllParameters() {
		ArrayList<String> names = new ArrayList<String>();
		for (ParameterDetector parameter : parameterDetectors) names.add(parameter.getName());
		return names;
	}

	/**
	 * Order the parameters: those of the list first, in its order, then the others.
	 *
	 * @param sortedNames The names in their order.
	 */
	public void sortParameterList(ArrayList<String> sortedNames) {
		ArrayList<ParameterDetector> sorted = new ArrayList<ParameterDetector>();
		for (String name : sortedNames) {
			for (ParameterDetector parameter : parameterDetectors) {
				if (name.equals(parameter.getName())) {
					sorted.add(parameter);
					break;
				}
			}
		}
		for (ParameterDetector parameter : parameterDetectors) {
			if (!sorted.contains(parameter)) sorted.add(parameter);
		}
		parameterDetectors = sorted;
	}

	/**
	 * Write the parameters of the feature type (the user's detector file, else the detector's
	 * defaults) into a parameters file.
	 *
	 * @param parametersFile The file to write.
	 */
	public void setParameterListFromParametersInUserDataPath(File parametersFile) {
		TreeMap<String, Object> parameters = PropertiesUtils.getRequestParameters(getFeatureType());
		PropertiesUtils.createAndWritePropertiesFile(parametersFile.getPath(), parameters);
		preferenceDetector.setParametersFromParameterList(parameters);
	}

	/**
	 * Take the values saved in a project's parameters file.
	 *
	 * @param parametersFile The parameters file of the project.
	 */
	public void setParameterListFromParametersInProjectDirectory(File parametersFile) {
		preferenceDetector.setParametersFromParameterList(PropertiesUtils.getSavedParameters(parametersFile.getPath()));
	}

	/** Build the tables of the parameters by category. */
	public void createPanels() {
		algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameterDetectors);
		filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameterDetectors);
		outputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameterDetectors);
	}

	/** @return The non-empty tables of the parameters, one below the other. */
	public JPanel getParameterPanel() {
		JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
		for (JPanel table : new JPanel[] {algorithmPanel, filteringPanel, outputPanel}) {
			if (table != null && table.getComponentCount() > 0) panel.add(table, VerticalLayout.place(10, true));
		}
		return panel;
	}

	/**
	 * Enable the parameters that serve a ground reference and a reference option.
	 *
	 * @param groundReference The ground reference ("by_pointcloud", ...).
	 * @param referenceOptionKey The reference option key (road_clearances.*).
	 */
	public void enabledComponents(String groundReference, String referenceOptionKey) {
		preferenceDetector.enabledComponents(groundReference, referenceOptionKey);
	}

	/** Disable the components of the parameters. */
	public void disabledComponents() {
		preferenceDetector.disabledComponents();
	}

	/**
	 * Enable the components that depend on a parameter, after the values of a saved file.
	 *
	 * @param savedFile The parameters file (nothing happens when it is missing).
	 * @param parameterName The parameter.
	 * @param groundReference The ground reference.
	 * @param referenceOptionKey The reference option key.
	 */
	public void enabledComponentsWithDependentParameterNames(File savedFile, String parameterName, String groundReference,
			String referenceOptionKey) {
		if (savedFile != null && savedFile.exists()) {
			TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(savedFile.getPath());
			ParameterDetector.enabledComponentsWithDependentParameterNames(parameters, parameterDetectors, parameterName,
					groundReference, referenceOptionKey);
		}
	}

	/** @param parameterName Select the components that depend on this parameter. */
	public void selectComponentsWithDependentParameterNames(String parameterName) {
		ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, parameterDetectors, parameterName);
	}

	/** @return The current values of the parameters, by name. */
	public TreeMap<String, Object> getParameters() {
		return preferenceDetector.getParameters();
	}

	/** @param savedFile Set the values of the parameters from this file; a missing file changes nothing. */
	public void setParametersAndComponentsWithFile(File savedFile) {
		if (savedFile != null && savedFile.exists()) {
			TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(savedFile.getPath());
			if (parameters != null) preferenceDetector.setParametersAndComponents(parameters);
		}
	}

	/**
	 * Set one parameter, and its components, from a saved file.
	 *
	 * @param savedFile The parameters file.
	 * @param parameterName The parameter.
	 */
	public void setOneParameterAndComponents(File savedFile, String parameterName) {
		TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(savedFile.getPath());
		preferenceDetector.setOneParameterAndComponents(parameterName, parameters);
	}
}
