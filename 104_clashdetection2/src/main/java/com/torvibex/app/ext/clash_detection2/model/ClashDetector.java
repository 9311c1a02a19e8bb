package com.torvibex.app.ext.clash_detection2.model;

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
 * The clash detector of a project: the feature detector that detects the clashes along the trajectory,
 * its editable parameters, and the tables that show them in the side bar.
 */
public final class ClashDetector {

	/** The detection method whose parameters are used. */
	public static final String METHOD = "automated";

	/** Object used to detect the clashes. */
	private final FeatureDetector featureDetector;
	/** Object used to manage the values of the parameters. */
	private final PreferenceDetector preferenceDetector;
	/** The editable parameters, in their display order. */
	private ArrayList<ParameterDetector> parameterDetectors = new ArrayList<ParameterDetector>();
	/** The names of the parameters put in edit mode. */
	private ArrayList<String> editableParameterNames;
	/** Tables of the parameters by category. */
	private JPanel algorithmPanel, filteringPanel, outputPanel;

	/**
	 * @param featureDetector the feature detector of the clashes
	 * @param preferenceDetector the holder of the parameter values
	 */
	public ClashDetector(FeatureDetector featureDetector, PreferenceDetector preferenceDetector) {
		this.featureDetector = featureDetector;
		this.preferenceDetector = preferenceDetector;
	}

	/**
	 * @return the feature detector
	 */
	public FeatureDetector getFeatureDetector() {
		return featureDetector;
	}

	/**
	 * @return the feature type of the detector
	 */
	public String getFeatureType() {
		return featureDetector.getFeatureType();
	}

	/**
	 * @param featureType a feature type
	 * @return true when the detector has that feature type
	 */
	public boolean isFeatureType(String featureType) {
		return getFeatureType().equals(featureType);
	}

	/**
	 * @return the name of the detector
	 */
	public String getLabel() {
		return featureDetector.getName();
	}

	/**
	 * Build the parameters from the detector's definitions of the automated method; definitions
	 * that are not editable are left out.
	 */
	public void createParameterListFromDetector() {
		parameterDetectors = new ArrayList<ParameterDetector>();
		try {
			DetectionPropertyDefinition[] definitions = featureDetector.getDetectionPropertyList();
			if (definitions == null) {
				Message.print("ClashDetector", "No parameters available");
				return;
			}
			for (DetectionPropertyDefinition definition : definitions) {
				if (!METHOD.equals(definition.getMethod()) || !definition.isEditable()) {
					continue;
				}
				parameterDetectors.add(new ParameterDetector(definition));
			}
			Message.print("ClashDetector", "Number of parameters (from detector) : " + parameterDetectors.size());
		} catch (Exception e) {
			Message.printError("ClashDetector", e, "Error while creating parameter list from detector");
		}
	}

	/**
	 * Put the named parameters in edit mode: a change of their value is told to the listener.
	 *
	 * @param listener the listener of the changes
	 * @param onlyEditableNames the names of the parameters to edit (null or empty for none)
	 */
	public void setEditModes(IParameterListener listener, ArrayList<String> onlyEditableNames) {
		editableParameterNames = onlyEditableNames;
		if (onlyEditableNames == null) {
			return;
		}
		for (ParameterDetector parameter : parameterDetectors) {
			if (onlyEditableNames.contains(parameter.getName())) {
				parameter.setEditMode(listener);
			}
		}
	}

	/**
	 * @param method the detection method
	 * @return the names of all parameters of the method
	 */
	public ArrayList<String> getAllParameters(String method) {
		ArrayList<String> names = new ArrayList<String>();
		if (METHOD.equals(method)) {
			for (ParameterDetector parameter : parameterDetectors) {
				names.add(parameter.getName());
			}
		}
		return names;
	}

	/**
	 * Write the parameters requested for the feature type (the user's detector file, else the
	 * detector's defaults) into a parameters file.
	 *
	 * @param parametersFile the file to write
	 */
	public void setParameterListFromParametersInUserDataPath(File parametersFile) {
		TreeMap<String, Object> parameters = PropertiesUtils.getRequestParameters(getFeatureType());
		PropertiesUtils.createAndWritePropertiesFile(parametersFile.getPath(), parameters);
	}

	/**
	 * Take the values saved in a project's parameters file.
	 *
	 * @param parametersFile the parameters file of the project
	 */
	public void setParameterListFromParametersInProjectDirectory(File parametersFile) {
		TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(parametersFile.getPath());
		preferenceDetector.setParametersFromParameterList(parameters);
	}

	/**
	 * Order the parameters: those of the list first, in its order, then the others.
	 *
	 * @param sortedNames the names in their order (unknown names are ignored)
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
			if (!sortedNames.contains(parameter.getName())) {
				sorted.add(parameter);
			}
		}
		parameterDetectors = sorted;
	}

	/** Enable the components of the parameters. */
	public void enabledComponents() {
		preferenceDetector.enabledComponents(null, null);
	}

	/** Disable the components of the parameters. */
	public void disabledComponents() {
		preferenceDetector.disabledComponents();
	}

	/**
	 * Enable the components that depend on a parameter, after the values of a saved file.
	 *
	 * @param savedFile the parameters file (nothing happens when it is missing)
	 * @param parameterName the parameter
	 */
	public void enabledComponentsWithDependentParameterNames(File savedFile, String parameterName) {
		if (savedFile != null && savedFile.exists()) {
			TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(savedFile.getPath());
			ParameterDetector.enabledComponentsWithDependentParameterNames(parameters, parameterDetectors, parameterName,
					null, null);
		}
	}

	/**
	 * Select the components that depend on a parameter.
	 *
	 * @param parameterName the parameter
	 */
	public void selectComponentsWithDependentParameterNames(String parameterName) {
		ParameterDetector.selectComponentsWithDependentParameterNames(preferenceDetector, parameterDetectors, parameterName);
	}

	/**
	 * @return the current values of the parameters, by name
	 */
	public TreeMap<String, Object> getParameters() {
		return preferenceDetector.getParameters();
	}

	/**
	 * Set the values of the parameters and the state of their components.
	 *
	 * @param parameters the values by name
	 */
	public void setParametersAndComponents(TreeMap<String, Object> parameters) {
		preferenceDetector.setParametersAndComponents(parameters);
	}

	/**
	 * Set the values of the parameters from a saved file; a missing or empty file changes nothing.
	 *
	 * @param savedFile the parameters file
	 */
	public void setParametersAndComponentsWithFile(File savedFile) {
		if (savedFile != null && savedFile.exists()) {
			TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(savedFile.getPath());
			if (parameters != null) {
				setParametersAndComponents(parameters);
			}
		}
	}

	/**
	 * Set one parameter, and its components, from a saved file.
	 *
	 * @param savedFile the parameters file
	 * @param parameterName the parameter
	 */
	public void setOneParameterAndComponents(File savedFile, String parameterName) {
		TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(savedFile.getPath());
		preferenceDetector.setOneParameterAndComponents(parameterName, parameters);
	}

	/**
	 * Build the tables of the parameters by category (algorithm, filtering, output); call after the
	 * list is built and sorted.
	 */
	public void createPanels() {
		algorithmPanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameterDetectors);
		filteringPanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameterDetectors);
		outputPanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameterDetectors);
	}

	/**
	 * @return the non-empty tables of the parameters, one below the other (the panels must exist)
	 */
	public JPanel getParameterDetectorPanel() {
		JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
		for (JPanel table : new JPanel[] {algorithmPanel, filteringPanel, outputPanel}) {
			if (table != null && table.getComponentCount() > 0) {
				panel.add(table, VerticalLayout.place(10, true));
			}
		}
		return panel;
	}
}
