/*
 * Final wizard step that, when its button is pressed, merges the choices of the attribute set step
 * and the model step into a new dataset. It stays disabled until both earlier steps report
 * completed, and it never reports itself completed; success instead enables finish on the wizard's
 * event manager. actionPerformed picks an unused dataset name and opens it. It then copies the
 * chosen model dataset into it and applies a GroupAttributeSetsOperation built from the selected
 * ids and attribute set name.
 */
package com.torvibex.app.ext.clustering.wizard;

import com.torvibex.app.ext.clustering.GroupAttributeSetsOperation;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.operation.CopyDataSetOperation;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Step to create the cluster dataset.
 */
public final class GroupAttributeSets implements ToolAction.Listener, I_WizardStep
{
	/** Parent wizard. */
	private I_Wizard wizard;

	/** Select attribute set step. */
	private SelectAttributeSet selectAttributeSet;

	/** Select model step. */
	private SelectModel selectModel;
	
	/** Application global instance. */
	private Application application;
	
	/** Tool action. */
	private ToolAction toolAction;
	
	/** Content panel. */
	private JPanel panel;
	
	/**
	 * Create step.
	 * 
	 * @param wizard Parent wizard
	 * @param selectAttributeSet Select attribute set step
	 * @param selectModel Select model step
	 * @param application Application instance
	 */
	public GroupAttributeSets(I_Wizard wizard, SelectAttributeSet selectAttributeSet, SelectModel selectModel, Application application)
	{
		this.wizard = wizard;
		this.selectAttributeSet = selectAttributeSet;
		this.selectModel = selectModel;
		this.application = application;
		
		panel = WizardStyle.getPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		WizardStyle.stepTitle(panel, getUserName());

		String description = Settings.getLanguage("wizard.groupattributesets.makedataset", "Execute to merge source objects with overlay and create a new dataset.");
		WizardStyle.label(panel, OrbitComponents.createLabel(description), 10);

		// This step is passed as the listener, so button presses arrive in actionPerformed.
		toolAction = ToolActionFactory.create("", "wizard.groupattributesets.make", "Create Cluster", "Merge objects into overlay and create a new dataset", this);
		WizardStyle.component(panel, toolAction.createButton(), 10, .5f);
	}
	
	@Override
	public String getUserName()
	{
		return Settings.getLanguage("wizard.groupattributesets.name", "Create Clusters");
	}
	
	@Override
	public String getDescription()
	{
		return Settings.getLanguage("wizard.groupattributesets.description", "Merge objects with overlay and create a new dataset");
	}
	
	@Override
	public JComponent getComponent()
	{
		return panel;
	}
	
	@Override
	public JComponent getHelpComponent()
	{
		return null;
	}

	@Override
	public boolean isEnabled()
	{
		// Both earlier steps must be complete because actionPerformed reads their dataset, model
		// and attribute set selections.
		if(!selectAttributeSet.isCompleted())
			return false;

		if(!selectModel.isCompleted())
			return false;
		
		return true;
	}
	
	@Override
	public boolean isCompleted()
	{
		// isCompleted is always false; finishing is enabled from actionPerformed instead.
		return false;
	}
	
	@Override
	public void activatedStep()
	{
	}
	
	@Override
	public void actionPerformed(ToolAction action)
	{
		// Events from any other action are ignored.
		if(action == toolAction)
		{
			try
			{
				I_OrbitClient orbitClient = application.getOrbitClient();
				
				// Get attribute data set and model
				I_DataSet attributeDataSet = selectAttributeSet.getDataSet();
				ModelDefinition sourceModelDefinition = selectAttributeSet.getModel();
				AttributeSetDefinition attributeSet = selectAttributeSet.getAttributeSet();
				
				// Get target data set and model
				I_DataSet modelDataSet = selectModel.getDataSet();
				ModelDefinition targetModelDefinition = selectModel.getModel();
				
				// Create dataset, add clusters
				CursorManager.setBusyCursor();
				String resultDataSetName = "Clusters";
				{
					String name = resultDataSetName;
	                // Probes names with the .ovf suffix and uses the bare name when it is free,
	                // otherwise numbering from 2. For example, if Clusters.ovf and Clusters 2.ovf
	                // exist, the name becomes Clusters 3.
	                if(orbitClient.findDataSet(name+".ovf") != null)
	                {
	                    int number = 2;
	                    while(orbitClient.findDataSet(name+" "+number+".ovf") != null)
	                        number++;
	                    
	                    name += " "+number;
	                }
	                resultDataSetName = name;
				}
				
				// The chosen name plus the suffix is opened as the result dataset, and both the
				// copy and the change below target it.
				I_DataSet resultDataSet = orbitClient.openDataSet(resultDataSetName+".ovf");
				CursorManager.setBusyCursor();

				// Copy model
				CopyDataSetOperation copyOperation = new CopyDataSetOperation(modelDataSet.getDataSetName(), resultDataSet.getDataSetName());
				// The model dataset is copied in first; the grouping change that follows refers to
				// the target model by its id.
				resultDataSet.runOperation(copyOperation);
				
				// Create clusters and add to result dataset
				DataSetChange operation = new GroupAttributeSetsOperation(targetModelDefinition.getId(), attributeDataSet.getDataSetName(),
						sourceModelDefinition.getId(), attributeSet.getName());
				resultDataSet.change(DataSetChangeList.fromArray(new DataSetChange[] {operation}), false);

				// Reached only when every call above succeeded; on any exception, finish is not
				// enabled here.
				wizard.getEventManager().fireCanFinish(true);
			}
			catch(Exception e)
			{
				Message.printError("GroupAttributeSets", e, "Error while making dataset");
			}
			// Runs after both the success path and a caught exception, so the busy cursor is
			// cleared either way.
			CursorManager.clearBusyCursor();
		}
	}
}
