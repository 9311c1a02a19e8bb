/*
 * Wraps a feature detector and its preference detector for rutting detection, and manages the
 * detector's parameters. createParameterListFromDetector must run first, because the edit-mode,
 * listing, sorting and panel methods all iterate the parameter list it builds. setEditModes marks
 * the named parameters editable, and sortParameterList moves them to the front. createPanels then
 * builds the algorithm, filtering and output panels, which getParameterPanel stacks. Parameter
 * values move between properties files and the preference detector through PropertiesUtils.
 */
package com.torvibex.app.ext.rutting.model;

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

public final class RuttingDetector
{
	private FeatureDetector featureDetector;

	/**
	 * Holds the live parameter values and their UI components. Every get, set, enable and disable
	 * call is delegated to it.
	 */
	private PreferenceDetector preferenceDetector;

	/**
	 * Null until createParameterListFromDetector runs, and replaced by a reordered list in
	 * sortParameterList.
	 */
	private ArrayList<ParameterDetector> parameterDetectors;

	/**
	 * Names set by setEditModes. Null means no parameter is treated as editable.
	 */
	private ArrayList<String> editParameterNames;

	/**
	 * Built by createPanels, and required non-null by getParameterPanel.
	 */
	private JPanel algorithmPanel, filteringPanel, outputPanel;

	public RuttingDetector(FeatureDetector featureDetector, PreferenceDetector preferenceDetector)
	{
		this.featureDetector = featureDetector;

		this.preferenceDetector = preferenceDetector;
	}

	public final FeatureDetector getFeatureDetector()
	{
		return this.featureDetector;
	}

	public final String getFeatureType()
	{
		return this.featureDetector.getFeatureType();
	}

	public final boolean isFeatureType(String featureType)
	{
		// A null argument simply yields false.
		return this.getFeatureType().equals(featureType);
	}

	public final String getLabel()
	{
		return this.featureDetector.getName();
	}

	public final boolean createParameterListFromDetector()
	{
		try
		{
			// The list is reset before reading, so a repeated call does not duplicate entries. On
			// an exception, false is returned and the list may be partly filled.
			this.parameterDetectors = new ArrayList<ParameterDetector>();

			DetectionPropertyDefinition[] detectionPropertyList = this.featureDetector.getDetectionPropertyList();

			// True is returned whenever the detector has properties, even if none are editable and
			// the list stays empty.
			if((detectionPropertyList != null) && (detectionPropertyList.length > 0))
			{
				for(int i = 0; i < detectionPropertyList.length; i++)
				{
					DetectionPropertyDefinition detectionPropertyDefinition = detectionPropertyList[i];

					if(!detectionPropertyDefinition.isEditable())
					{
						Message.print("RuttingDetector", "Not editable property : " + detectionPropertyDefinition.getName());
					}
					else
					{
						ParameterDetector parameterDetector = new ParameterDetector(detectionPropertyDefinition);

						Message.print("RuttingDetector", "Add parameter (from detector) : " + parameterDetector.getName());

						this.parameterDetectors.add(parameterDetector);
					}
				}

				Message.print("RuttingDetector", "Number of parameters (from detector) : " + this.parameterDetectors.size());

				return true;
			}
			else
			{
				Message.print("RuttingDetector", "No parameters available");

				return false;
			}
		}
		catch(Exception e)
		{
			Message.printError("RuttingDetector", e, "Error while creating parameter list from detector");

			return false;
		}
	}

	public final void setEditModes(IParameterListener parameterListener, ArrayList<String> editParameterNames)
	{
		this.editParameterNames = editParameterNames;

		// The name list is stored before this early return, so after a null or empty list,
		// getNotEditableParameters reports every parameter.
		if((this.editParameterNames == null) || (this.editParameterNames.size() == 0))
		{
			return;
		}

		for(int i = 0; i < this.parameterDetectors.size(); i++)
		{
			ParameterDetector parameterDetector = this.parameterDetectors.get(i);

			// Matching is by name. Only matches are switched into edit mode, and no parameter is
			// switched out of it here.
			if(this.editParameterNames.contains(parameterDetector.getName()))
			{
				parameterDetector.setEditMode(parameterListener);
			}
		}
	}

	public final ArrayList<String> getNotEditableParameters()
	{
		ArrayList<String> parameterList = new ArrayList<String>();

		for(int i = 0; i < this.parameterDetectors.size(); i++)
		{
			ParameterDetector parameterDetector = this.parameterDetectors.get(i);

			String parameterName = parameterDetector.getName();

			// Example: with parameters a, b and c and edit names [b], the result is [a, c]. With a
			// null edit list, all three are returned.
			if((this.editParameterNames == null) || (!this.editParameterNames.contains(parameterName)))
			{
				parameterList.add(parameterName);
			}
		}

		return parameterList;
	}

	public final ArrayList<String> getAllParameters()
	{
		ArrayList<String> parameterList = new ArrayList<String>();

		for(int i = 0; i < this.parameterDetectors.size(); i++)
		{
			ParameterDetector parameterDetector = this.parameterDetectors.get(i);

			String parameterName = parameterDetector.getName();

			parameterList.add(parameterName);
		}

		return parameterList;
	}

	public final void setParameterListFromParametersInUserDataPath(File parameterFile)
	{
		// Writes the request parameters for this feature type into the file. The in-memory
		// parameter list is not changed.
		TreeMap<String, Object> parameters = PropertiesUtils.getRequestParameters(this.getFeatureType());

		PropertiesUtils.createAndWritePropertiesFile(parameterFile.getPath(), parameters);
	}

	public final void setParameterListFromParametersInProjectDirectory(File parameterFile)
	{
		// Reads the saved parameters from the file and pushes them into the preference detector.
		TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(parameterFile.getPath());

		this.preferenceDetector.setParametersFromParameterList(parameters);
	}

	public final void sortParameterList(ArrayList<String> editableParameters)
	{
		// The editable list must not be null.
		Message.print("RuttingDetector", "Sort parameters from editable list : " + editableParameters.size());

		// sort the editable parameterDetectors first, and the non-editable in the second part
		ArrayList<ParameterDetector> list = new ArrayList<ParameterDetector>();

		// The first pass follows the order of editableParameters, and unknown names are skipped.
		// Example: detectors [a, b, c] with editable [c, a] give [c, a, b]. A name listed twice
		// adds its detector twice.
		for(int i = 0; i < editableParameters.size(); i++)
		{
			String editableParameter = editableParameters.get(i);

			for(int j = 0; j < parameterDetectors.size(); j++)
			{
				ParameterDetector parameterDetector = parameterDetectors.get(j);

				if(editableParameter.equals(parameterDetector.getName()))
				{
					list.add(parameterDetector);

					break;
				}
			}
		}

		// The second pass appends the remaining detectors in their original relative order.
		for(int i = 0; i < this.parameterDetectors.size(); i++)
		{
			ParameterDetector parameterDetector = this.parameterDetectors.get(i);

			if(!editableParameters.contains(parameterDetector.getName()))
			{
				list.add(parameterDetector);
			}
		}

		this.parameterDetectors = list;
	}

	public final void enabledComponents()
	{
		// Null is passed for both arguments.
		this.preferenceDetector.enabledComponents(null, null);
	}

	public final void disabledComponents()
	{
		this.preferenceDetector.disabledComponents();
	}

	public final void enabledComponentsWithDependentParameterNames(File file, String parameterName)
	{
		// A null or missing file leaves the components untouched.
		if((file != null) && file.exists())
		{
			TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(file.getPath());

			ParameterDetector.enabledComponentsWithDependentParameterNames(parameters, this.parameterDetectors, parameterName, null, null);
		}
	}

	public final void selectComponentsWithDependentParameterNames(String parameterName)
	{
		ParameterDetector.selectComponentsWithDependentParameterNames(this.preferenceDetector, this.parameterDetectors, parameterName);
	}

	public final TreeMap<String, Object> getParameters()
	{
		return this.preferenceDetector.getParameters();
	}

	public final void setParametersAndComponents(TreeMap<String, Object> parameters)
	{
		this.preferenceDetector.setParametersAndComponents(parameters);
	}

	public final void setParametersAndComponentsWithFile(File file)
	{
		if((file != null) && file.exists())
		{
			TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(file.getPath());

			Message.print("RuttingDetector", "The saved parameters are : " + parameters);

			// A file that yields no parameters changes nothing.
			if(parameters != null)
			{
				this.setParametersAndComponents(parameters);
			}
		}
	}

	public final void setOneParameterAndComponents(File file, String parameterName)
	{
		// Unlike the other file-based methods, this one does not check for a null or missing file
		// before reading.
		TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(file.getPath());

		this.preferenceDetector.setOneParameterAndComponents(parameterName, parameters);
	}

	public final void createPanels()
	{
		// Each panel takes the parameters of one group from the list as it stands now. A later
		// sortParameterList does not rebuild these panels.
		this.algorithmPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "algorithm", this.parameterDetectors);

		this.filteringPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "filtering", this.parameterDetectors);

		this.outputPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "output", this.parameterDetectors);
	}

	public final JPanel getParameterPanel()
	{
		// createPanels must have run first. Groups whose panel has no components are left out, so
		// an empty group leaves no gap.
		JPanel parameterPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));

		if(this.algorithmPanel.getComponentCount() > 0)
		{
			parameterPanel.add(this.algorithmPanel, VerticalLayout.place(10, true));
		}

		if(this.filteringPanel.getComponentCount() > 0)
		{
			parameterPanel.add(this.filteringPanel, VerticalLayout.place(10, true));
		}

		if(this.outputPanel.getComponentCount() > 0)
		{
			parameterPanel.add(this.outputPanel, VerticalLayout.place(10, true));
		}

		return parameterPanel;
	}
}
