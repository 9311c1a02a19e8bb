package com.torvibex.app.ext.ghost_cleaning.model;

import com.torvibex.detection.DetectionPropertyDefinition;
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
 * Ghost detector
 * 
 *
 */
public final class GhostDetector {
	
	/******/

	/** Preference detector **/
	private PreferenceDetector preferenceDetector;
	
	/** List parameter detectors **/
	private ArrayList<ParameterDetector> parameterDetectors;
	
	/** Algorithm table panel **/
	private JPanel algorithmPanel;
	
	/** Filtering table panel **/
	private JPanel filteringPanel;
	
	/** Output table panel **/
	private JPanel outputPanel;
	
	/*******************************************************/
	
	/**
	 * Constructor 
	 * 
	 * @param	preferenceDetector	Preferences detector building
	 */
	public GhostDetector(PreferenceDetector preferenceDetector)
	{
		// Stores the given reference; parameter values, saved-file loading and enabling all go
		// through it, while the parameter detector list is built separately by
		// createParameterListFromDetector.
		this.preferenceDetector = preferenceDetector;
	}
	
	/*******************************************************/

	/**
	 * Get label
	 * 
	 * @return	The parameter label
	 */
	public final String getLabel()
	{
		// Fixed text, not looked up through Settings.getLanguage like the table headers are.
		return "Ghost cleaning";
	}
	
	/*******************************************************/
	
	/**
     * Create a parameter list from a detector
     * 
     * @param   detectionPropertyDefinitions   Definitions of detector
     * @return	True : success, otherwise False
     */
	public final boolean createParameterListFromDetector(DetectionPropertyDefinition[] detectionPropertyDefinitions)
	{
		// The list is replaced before the input is checked, so a call with null or empty
		// definitions leaves an empty list rather than the earlier parameters, and returns false.
		try
		{
			//Create new list parameters
			this.parameterDetectors = new ArrayList<ParameterDetector>();
			
			//Verify definitions
			if (detectionPropertyDefinitions==null || detectionPropertyDefinitions.length==0)
			{
				Message.print("GhostDetector", "No parameters available");
				return false;
			}
			
			//Add all properties of definitions
			for (int i=0; i<detectionPropertyDefinitions.length; i++)
			{
				//Get parameter property
				DetectionPropertyDefinition definition = detectionPropertyDefinitions[i];
				
        		//Create detector
        		ParameterDetector detector = new ParameterDetector(definition);
        		
        		//Add detector
        		Message.print("GhostDetector", "Add parameter (from detector) : "+detector.getName());
    			// Detectors keep the order of the definitions array, and the table panels are
    			// later built from this list.
    			parameterDetectors.add(detector);
			}
			
			//Verify size
			Message.print("GhostDetector", "Number of parameters (from detector) : "+parameterDetectors.size());
    			
			//Success
			return true;
		}
		catch (Exception e)
		{
			// An exception partway through leaves the detectors added so far in the list, while
			// the method still reports failure.
			Message.printError("GhostDetector", e, "Error while creating parameter list from detector");
			//Fail
			return false;
		}
		
	}

	/*******************************************************/
	
	/**
     * Set edit modes
     * 
     * @param   l   Parameter listener
     */
	public final void setEditModes(IParameterListener l)
	{
		// createParameterListFromDetector must have run first; until then the list is null and
		// this throws.
		for (int i=0; i<this.parameterDetectors.size(); i++)
		{
			ParameterDetector d = this.parameterDetectors.get(i);
			// Every detector gets the same listener.
			d.setEditMode(l);
		}
	}
	
	/*******************************************************/
	
	/**
     * @param f the file to get the parameters
     */
	public final void setParameterListFromParametersInProjectDirectory(File f)
	{
		// f must not be null. The loaded values go to the preference detector only; the parameter
		// detectors are not touched.
		TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(f.getPath());
		this.preferenceDetector.setParametersFromParameterList(parameters);
	}

	/*******************************************************/
	
	/**
	 * Enable components
	 */
	public final void enabledComponents()
	{
		this.preferenceDetector.enabledComponents(null, null);
	}
	
	/**
	 * Disable components
	 */
	public final void disabledComponents()
	{
		this.preferenceDetector.disabledComponents();
	}
	
	/**
	 * Enable components which depend to a parameter name.
     * Evaluate the enabling according the parameter value.
     * 
	 * @param	f									The file to parameters of project
	 * @param	dependentParameterName				Dependent parameter name
	 */
	public final void enabledComponentsWithDependentParameterNames(File f, String dependentParameterName)
	{
		// A null or missing file changes nothing, so components keep their current enabled state.
		if (f!=null && f.exists())
		{
			TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(f.getPath());
			// Enabling is evaluated against the values saved in the file, not against the
			// preference detector's current values.
			ParameterDetector.enabledComponentsWithDependentParameterNames
				(parameters, this.parameterDetectors, dependentParameterName, null, null);
		}
	}
	
	/*******************************************************/
	
	/**
	 * Select components which depend to a parameter name.
     * Evaluate the selection according the parameter value.
     * 
	 * @param	dependentParameterName				Dependent parameter name
	 */
	public final void selectComponentsWithDependentParameterNames(String dependentParameterName)
	{
		// Unlike the enabling method, selection reads the current values from the preference
		// detector instead of a saved file.
		ParameterDetector.selectComponentsWithDependentParameterNames
			(this.preferenceDetector, this.parameterDetectors, dependentParameterName);
	}
	
	/*******************************************************/
	
	/**
     * @return the parameter list and their values.
     */
	public final TreeMap<String, Object> getParameters()
	{
		return this.preferenceDetector.getParameters();
	}
	
	/*******************************************************/
	
	/**
	 * Set the parameters and components from file
	 * 
	 * @param	f							The file to get parameters
	 */
	public final void setParametersAndComponentsWithFile(File f) 
	{
		// A null or missing file leaves parameters and components as they are.
		if (f==null || !f.exists()) return;
		
		//Get saved parameters
		TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(f.getPath());
		
		// This is logged before the null check, so a failed read shows up as "null" in the log.
		Message.print("GhostDetector", "The saved parameters are : "+parameters);
		
		//Not available parameters
		if (parameters==null) return;
		
		//Set the parameters and components values
		this.preferenceDetector.setParametersAndComponents(parameters);
	}
	
	/*******************************************************/
	
	/**
     * Create table panels
     */
     public final void createTablePanels()
     {
		//Create 'Algorithm' from parameter list
		this.algorithmPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "algorithm", this.parameterDetectors);
		//Add 'Filtering' from parameter list
		this.filteringPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "filtering", this.parameterDetectors);
		//Add 'Output' from parameter list
		this.outputPanel = ParameterDetector.getTablePanel(this.preferenceDetector, "output", this.parameterDetectors);
     }
    
	/*******************************************************/
	
	/**
     * Get panel 
     */
     public final JPanel getPanel()
     {
    	 //Create panel
		 JPanel panel = OrbitComponents.createPanel(new VerticalLayout());
		 
		 //Add algorithm panel
    	 if (this.algorithmPanel.getComponentCount()>0) 
    		 panel.add(this.algorithmPanel, VerticalLayout.place(10, true));
    	//Add filtering panel
    	 if (this.filteringPanel.getComponentCount()>0) 
    		 panel.add(this.filteringPanel, VerticalLayout.place(10, true));
    	//Add output panel
    	 if (this.outputPanel.getComponentCount()>0) 
    		 panel.add(this.outputPanel, VerticalLayout.place(10, true));
    	
    	//Return panel
    	return panel;
     }
	
	/*******************************************************/

}
