package com.torvibex.app.ext.line_of_sight.model;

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
 * Management of the line of sight detectors
 */
public final class LineOfSightDetector {
	/**
	 * Object used to detect line of sight
	 */
	private FeatureDetector featureDetector;
	/**
	 * Object used to manage the various parameters
	 */
	private PreferenceDetector preferenceDetector;
	/**
	 * List of parameters
	 */
	private ArrayList<ParameterDetector> parameterDetectors;
	/**
	 * List of editable parameters
	 */
	private ArrayList<String> editableParameterNames;
	/**
	 * Panel of the algorithm
	 */
	private JPanel algorithmPanel;
	/**
	 * Panel of the filtering
	 */
	private JPanel filteringPanel;
	/**
	 * Panel of the results
	 */
	private JPanel outputPanel;

	/**
	 * Constructor
	 */
	public LineOfSightDetector(FeatureDetector featureDetector,
			PreferenceDetector preferenceDetector) {
		this.featureDetector = featureDetector;
		this.preferenceDetector = preferenceDetector;
	}

	/**
	 * Return the detector object
	 */
	public final FeatureDetector getFeatureDetector() {
		return this.featureDetector;
	}

	/**
	 * Return the type of geographic data
	 */
	public final String getFeatureType() {
		return this.featureDetector.getFeatureType();
	}

	/**
	 * Test if we have detected a specific type of geographic data
	 */
	public final boolean isFeatureType(String featureType) {
		return this.getFeatureType().equals(featureType);
	}

	/**
	 * Obtain the name of the line of sight detector
	 */
	public final String getLabel() {
		return this.featureDetector.getName();
	}

	/**
	 * Obtain the list of parameters for a given method
	 */
	private static ArrayList<ParameterDetector> buildParameterList(
			FeatureDetector detector, String method) {
		// Never returns null. With no definitions or an early exception the list comes back empty;
		// an exception partway through leaves the parameters added so far.
		ArrayList<ParameterDetector> parameters = new ArrayList<ParameterDetector>();
		try {
			DetectionPropertyDefinition[] defs = detector
					.getDetectionPropertyList();
			if (defs != null && defs.length > 0) {
				Message.print("LineOfSightDetector",
						"We have parameters : " + defs.length);
				ArrayList<DetectionPropertyDefinition> tmp = new ArrayList<DetectionPropertyDefinition>();
				for (int i = 0; i < defs.length; i++) {
					DetectionPropertyDefinition def = defs[i];
					// Definitions belonging to other methods are dropped. A null method argument
					// throws here, is caught below, and yields an empty list.
					if (method.equals(def.getMethod())) {
						tmp.add(def);
					}
				}
				defs = tmp.toArray(new DetectionPropertyDefinition[0]);
				Message.print("LineOfSightDetector",
						"We have parameters for method '" + method + "' : "
								+ defs.length);
				for (int i = 0; i < defs.length; i++) {
					DetectionPropertyDefinition def = defs[i];
					// Non-editable definitions never become ParameterDetector objects, so they are
					// absent from every list, sort and panel in this class.
					if (!def.isEditable()) {
						Message.print("LineOfSightDetector",
								"Not editable property : " + def.getName());
						continue;
					}
					ParameterDetector pd = new ParameterDetector(def);
					Message.print("LineOfSightDetector",
							"Add parameter (from detector) : " + pd.getName());
					parameters.add(pd);
				}
				Message.print("LineOfSightDetector",
						"Number of parameters (from detector) : "
								+ parameters.size());
			} else {
				Message.print("LineOfSightDetector", "No parameters available");
			}
		} catch (Exception e) {
			Message.printError("LineOfSightDetector", e,
					"Error while creating parameter list from detector");
		}
		return parameters;
	}

	/**
	 * Creating the parameter list of the detector
	 */
	public final void createParameterListFromDetector() {
		// Only "automated" definitions are loaded. This must run before any method that reads
		// parameterDetectors, which stays null until then.
		this.parameterDetectors = buildParameterList(this.featureDetector,
				"automated");
	}

	/**
	 * Set the editing mode of the parameters. Only the parameters whose name is
	 * in the list are put in edit mode. When the value of such a parameter is
	 * modified, the listener is informed.
	 */
	public final void setEditModes(IParameterListener listener,
			ArrayList<String> onlyEditableNames) {
		// The list is stored even when null or empty, and getNotEditableParameters then reports
		// every parameter as not editable.
		this.editableParameterNames = onlyEditableNames;
		if (onlyEditableNames == null || onlyEditableNames.size() == 0) {
			return;
		}
		for (int i = 0; i < this.parameterDetectors.size(); i++) {
			ParameterDetector parameter = this.parameterDetectors.get(i);
			if (onlyEditableNames.contains(parameter.getName())) {
				parameter.setEditMode(listener);
			}
		}
	}

	/**
	 * Give the list of parameters that are not editable for a given method
	 */
	public final ArrayList<String> getNotEditableParameters(final String method) {
		ArrayList<String> notEditableNames = new ArrayList<String>();
		// Any other method name yields an empty list, since createParameterListFromDetector loads
		// only "automated" parameters.
		if (method.equals("automated")) {
			for (int i = 0; i < this.parameterDetectors.size(); i++) {
				ParameterDetector parameter = this.parameterDetectors.get(i);
				String name = parameter.getName();
				if (this.editableParameterNames != null
						&& this.editableParameterNames.contains(name)) {
					continue;
				}
				notEditableNames.add(name);
			}
		}
		return notEditableNames;
	}

	/**
	 * Return the name of the detector's parameters
	 */
	public final ArrayList<String> getAllParameters(final String method) {
		ArrayList<String> names = new ArrayList<String>();
		// As in getNotEditableParameters, names are returned only for "automated".
		if (method.equals("automated")) {
			for (int i = 0; i < this.parameterDetectors.size(); i++) {
				names.add(this.parameterDetectors.get(i).getName());
			}
		}
		return names;
	}

	/**
	 * Write the requested parameters of the feature type into a properties file
	 * at the given path
	 */
	public final void setParameterListFromParametersInUserDataPath(
			File userDirectory) {
		// This writes the requested parameters for the feature type, not the values currently held
		// by preferenceDetector.
		TreeMap<String, Object> parameters = PropertiesUtils
				.getRequestParameters(this.getFeatureType());
		PropertiesUtils.createAndWritePropertiesFile(userDirectory.getPath(),
				parameters);
	}

	/**
	 * Recover the saved parameters and update the parameter values
	 */
	public final void setParameterListFromParametersInProjectDirectory(
			File projectDirectory) {
		// The directory's existence is not checked here, unlike the file-based setters below.
		TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(projectDirectory.getPath());
		this.preferenceDetector.setParametersFromParameterList(parameters);
	}

	/**
	 * Sort the parameters: first those of the given list in its order, then the
	 * remaining ones
	 */
	public final void sortParameterList(
			ArrayList<String> sortedEditableParameterNames) {
		ArrayList<ParameterDetector> detectors = this.parameterDetectors;
		Message.print("LineOfSightDetector",
				"Sort parameters from editable list : "
						+ sortedEditableParameterNames.size());
		ArrayList<ParameterDetector> tmp = new ArrayList<ParameterDetector>();
		// Names with no matching parameter are ignored. For example, parameters a, b, c sorted
		// with the list c, x, a give c, a, b.
		for (int i = 0; i < sortedEditableParameterNames.size(); i++) {
			String name = sortedEditableParameterNames.get(i);
			for (int j = 0; j < detectors.size(); j++) {
				ParameterDetector detector = detectors.get(j);
				if (name.equals(detector.getName())) {
					tmp.add(detector);
					break;
				}
			}
		}
		for (int i = 0; i < detectors.size(); i++) {
			ParameterDetector detector = detectors.get(i);
			// Parameters already placed from the list are skipped so that each appears only once
			// after the listed ones.
			if (sortedEditableParameterNames.contains(detector.getName())) {
				continue;
			}
			tmp.add(detector);
		}
		this.parameterDetectors = tmp;
	}

	/**
	 * Activate all components
	 */
	public final void enabledComponents() {
		this.preferenceDetector.enabledComponents(null, null);
	}

	/**
	 * Disable all components
	 */
	public final void disabledComponents() {
		this.preferenceDetector.disabledComponents();
	}

	/**
	 * Activate all flagged components that are in the saved file
	 *
	 * @param savedFile             This is the saved data file
	 * @param lineOfSightIdentifier this is the line of sight detector
	 */
	public final void enabledComponentsWithDependentParameterNames(
			File savedFile, String lineOfSightIdentifier) {
		// A missing or null file leaves the components unchanged.
		if (savedFile != null && savedFile.exists()) {
			TreeMap<String, Object> parameters = PropertiesUtils
					.getSavedParameters(savedFile.getPath());
			ParameterDetector.enabledComponentsWithDependentParameterNames(
					parameters, this.parameterDetectors,
					lineOfSightIdentifier, null, null);
		}
	}

	/**
	 * Select all flagged components
	 *
	 * @param lineOfSightIdentifier This is the line of sight detector identifier
	 */
	public final void selectComponentsWithDependentParameterNames(
			String lineOfSightIdentifier) {
		ParameterDetector.selectComponentsWithDependentParameterNames(
				this.preferenceDetector, this.parameterDetectors,
				lineOfSightIdentifier);
	}

	/**
	 * Give the list of parameters sorted by parameter name
	 */
	public final TreeMap<String, Object> getParameters() {
		return this.preferenceDetector.getParameters();
	}

	/**
	 * Update the parameters and deactivate the components that should not be used
	 */
	public final void setParametersAndComponents(
			TreeMap<String, Object> parameters) {
		this.preferenceDetector.setParametersAndComponents(parameters);
	}

	/**
	 * Update the parameters and deactivate the components that should not be used
	 */
	public final void setParametersAndComponentsWithFile(final File savedFile) {
		if (savedFile != null && savedFile.exists()) {
			TreeMap<String, Object> parameters = PropertiesUtils
					.getSavedParameters(savedFile.getPath());
			Message.print("LineOfSightDetector",
					"The saved parameters are : " + parameters);
			// When the saved file yields no parameters, the current values and component states
			// are kept.
			if (parameters != null) {
				this.setParametersAndComponents(parameters);
			}
		}
	}

	/**
	 * Set only the corresponding dependent parameter
	 */
	public final void setOneParameterAndComponents(final File savedFile,
			final String lineOfSightIdentifier) {
		// Unlike setParametersAndComponentsWithFile, savedFile must be non-null here, and its
		// existence is not checked.
		TreeMap<String, Object> parameters = PropertiesUtils
				.getSavedParameters(savedFile.getPath());
		this.preferenceDetector.setOneParameterAndComponents(
				lineOfSightIdentifier, parameters);
	}

	/**
	 * Create tables to show parameters by type (algorithm / filtering / output)
	 */
	public final void createPanels() {
		// Each table holds only the parameters of its category. Call this after
		// createParameterListFromDetector and any sortParameterList so the tables are built from
		// the final list.
		this.algorithmPanel = ParameterDetector.getTablePanel(
				this.preferenceDetector, "algorithm",
				this.parameterDetectors);
		this.filteringPanel = ParameterDetector.getTablePanel(
				this.preferenceDetector, "filtering",
				this.parameterDetectors);
		this.outputPanel = ParameterDetector.getTablePanel(
				this.preferenceDetector, "output",
				this.parameterDetectors);
	}

	/**
	 * Return the non-empty tables of parameters placed one below the other: one
	 * for the algorithm, one for the filter and finally one for the outputs
	 */
	public final JPanel getParameterPanel() {
		JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
		// Requires createPanels first, since the panel fields are null until then. Categories with
		// no components are left out, so no blank table is added.
		if (this.algorithmPanel.getComponentCount() > 0) {
			panel.add(
					this.algorithmPanel,
					VerticalLayout.place(10, true));
		}
		if (this.filteringPanel.getComponentCount() > 0) {
			panel.add(
					this.filteringPanel,
					VerticalLayout.place(10, true));
		}
		if (this.outputPanel.getComponentCount() > 0) {
			panel.add(
					this.outputPanel,
					VerticalLayout.place(10, true));
		}
		return panel;
	}
}
