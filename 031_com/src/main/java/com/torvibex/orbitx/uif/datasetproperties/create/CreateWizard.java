/*
 * Runs a three-step wizard (dataset choice, attribute list, finish) that creates a new dataset
 * file on disk and then opens it in the application. The constructor wires the steps in order, and
 * the dataset step reports through dispatchCompleted whether the two later steps may be reached;
 * start clears all steps and returns to the first one. finish takes one of three routes: a GPX
 * file, a vector file built from a symbol library, or a generic vector file with a copied or
 * default legend. Each route asks for an output file, creates the dataset through a separate
 * temporary client, sets its single model, writes legend and resource descriptor files, and
 * reopens the result through the wizard's own client to select it in the dataset list.
 * setParentComponent should be called before the wizard is shown, because the file dialogs and the
 * attribute step's window use the parent window.
 */
package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.driver.gpx.GPXDriver;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

/***********************************************************************************************************************
 * Wizard to create a new dataset.
 **********************************************************************************************************************/
public class CreateWizard implements DataSetStep.Listener, I_Wizard
{
	
	private WizardEventManager eventManager;
	
	private WizardStepList stepList;

	private DataSetStep dataSetStep;

	private MakeAttributeListStep makeAttributeListStep;

	private FinishStep  finishStep;	
	
	/**
	 * Static name returned by getInternalName.
	 */
	private static String internalName = "CreateWizard";
	
	private Window parentWindow;

	/**
	 * Resolved once, when the class loads, and used as the title of the file dialogs in finish.
	 */
	private static String title = Settings.getLanguage("wizard.datasetcreation.title", "Create new dataset");
	
	/**
	 * The long-lived client through which each created dataset is reopened; temporary clients are
	 * used only for creation.
	 */
	private I_OrbitClient client;
	
	/**
	 * May be null, in which case selectDataSetItem skips the selection.
	 */
	private DataSetList dataSetList;
	
	private UIFDesktop desktop;

    private ToolAction toolAction;
	/*******************************************************************************************************************
	 * Constructor
	 * @param client I_OrbitClient
     * @param dataSetList DataSet List
	 ******************************************************************************************************************/
	public CreateWizard(I_OrbitClient client, DataSetList dataSetList, UIFDesktop desktop, ToolAction toolAction)
	{
		this.client = client;
		this.dataSetList = dataSetList;
		this.desktop = desktop;
        this.toolAction = toolAction;
		
        this.eventManager = new WizardEventManager();
		// The step list is given the wizard itself, which it can use to reach the event manager.
		this.stepList = new WizardStepList(this);
    	
		this.dataSetStep = new DataSetStep(this, this.client, this.desktop);
		// Registers the wizard so that dispatchCompleted can toggle the later steps.
		this.dataSetStep.addListener(this);
		// The attribute step gets the dataset step so it can use that step's choices.
		this.makeAttributeListStep = new MakeAttributeListStep(this, this.dataSetStep);

		this.finishStep = new FinishStep(this, this.toolAction);

		// Steps are added in display order, so index 0, which start selects, is always the dataset
		// step.
		this.stepList.clear();
		this.stepList.add(this.dataSetStep);
		this.stepList.add(this.makeAttributeListStep);

		this.stepList.add(this.finishStep);
	}
	/*******************************************************************************************************************
	 * Setter for parent component.
	 * @param parentWindow Parent window
	 ******************************************************************************************************************/
	public void setParentComponent(Window parentWindow)
	{
		this.parentWindow = parentWindow;
		// The attribute step's window is created against this parent, and finish uses the same
		// parent for its file dialogs.
		this.makeAttributeListStep.createWindow(this.parentWindow);
	}
    /*******************************************************************************************************************
     * Make the attribute list step and the finish step accessible or not.
     * @param accessible True the tab is accessible
     * @see com.torvibex.orbitx.uif.datasetproperties.create.DataSetStep for more details
     ******************************************************************************************************************/
	@Override
	public void dispatchCompleted(boolean accessible)
	{
		// Both later steps always share one accessibility flag.
		this.makeAttributeListStep.setAccessible(accessible);
		this.finishStep.setAccessible(accessible);
	}
	/*******************************************************************************************************************
	 * Start wizard
	 ******************************************************************************************************************/
	public void start()
	{
		// Every step is cleared before the configuration change and cancel permission are fired,
		// so a restarted wizard shows empty steps.
		this.dataSetStep.clearStep();
		this.makeAttributeListStep.clearStep();
		this.finishStep.clearStep();
		
		this.getEventManager().fireStepConfigurationChange();
		this.eventManager.fireCanCancel(true);
		
		this.stepList.setStepIndex(0);		
	}

	/*******************************************************************************************************************
	 * Cancel.
	 ******************************************************************************************************************/
	public void cancel()
	{
	}	
	/*******************************************************************************************************************
	 * Selection data set item to select.	 
	 * @param dataSetList Dataset list
	 * @param dataSet Data set
	 ******************************************************************************************************************/
	private static void selectDataSetItem(DataSetList dataSetList, I_DataSet dataSet)
	{
		// Each missing piece (list, dataset, name or matching item) ends the method quietly
		// without selecting anything.
		if (dataSetList == null)
		{
			return;
		}
		if (dataSet == null)
		{
			return;
		}
		String dataSetName = dataSet.getDataSetName();
		if (dataSetName == null)
		{
			return;
		}
		DataSetItem dataSetItem = dataSetList.find(dataSetName);
		if (dataSetItem == null)
		{
			return;
		}
		Message.print("CreateWizard", "DataSetItem '"+dataSetItem.getDataSetName()+"' has found!");
		// The found item is selected, made visible, and the list is redrawn so the change shows at
		// once.
		dataSetList.setSelected(dataSetItem);
		dataSetItem.setVisible(true);
		dataSetList.refreshDisplay();
	}	
	/*******************************************************************************************************************
	 * Create output file.
	 * @param name Name
	 * @param extension Extension
	 ******************************************************************************************************************/
	private static File createOutputFile(String name, String extension)
	{
		// With a last location of "/data", name "roads" and extension "gpx" the result is
		// "/data/roads.gpx"; without a last location it is the relative "roads.gpx", which the
		// file dialog uses as its suggestion.
		String outputFileName = null;
        File file;
        String fileLocation = FileSelection.getLastLocation();
        if (fileLocation != null)
        {
            outputFileName = fileLocation + "/" + name+"."+extension;
        }
        else
        {
            outputFileName = name+"."+extension;
        }
        file = new File(outputFileName);
        return file;
	}
	/*******************************************************************************************************************
	 * Save legend.
	 * @param fileName File name
	 * @param dataSet Dataset
	 * @param legend Legend
	 * @throws Exception Error
	 ******************************************************************************************************************/
	private static void saveLegend(String fileName, I_DataSet dataSet, Legend legend) throws Exception
    {
		// A null legend leaves the dataset and disk untouched.
		if (legend == null)
        {
			return;
        }
		Message.print("CreateWizard", "Set legend file");
		// The legend is set on the dataset before the file is written, so both match.
		dataSet.setLegend(legend);

		// The legend file name is the dataset file name with the extension olg.
		String legendFileName = Files.replaceExtension(fileName, "olg");
		Message.print("CreateWizard", "Saving legend file '"+legendFileName+"'");
		// The final false is the shared flag, so the legend is written as not shared.
		LegendStore.writeLegend(legendFileName, "Orbit Legend file", legend, false/*as shared*/);
	}
	/*******************************************************************************************************************
	 * Set resource descriptor file.
	 * @param fileName FileName
	 * @param dataSet Dataset
	 * @param dataSetCRS Dataset CRS
	 * @param userName Dataset user name
     * @param dataType data type of the dataset
	 * @throws Exception Error
	 ******************************************************************************************************************/
	private static void writeResourceDescriptor(String fileName, I_DataSet dataSet, String dataSetCRS, String userName,
                                                String dataType) throws Exception
	{
		
		Message.print("CreateWizard", "CRS is '"+dataSetCRS+"'");
		// The descriptor file name is the dataset file name with the extension ord.
		String resourceDescriptorFileName = Files.replaceExtension(fileName, "ord");
		Message.print("CreateWizard", "Saving resource descriptor '"+resourceDescriptorFileName+"'");
        DataSetDescription dataSetDescription = dataSet.getDataSetDescription();
        // Each override is applied only when given: a null CRS, a blank user name or a null data
        // type keeps the description's current value.
        if(dataSetCRS != null)
        {
            dataSetDescription.setCRS(dataSetCRS);
        }
        if(userName.trim().length() != 0)
        {
            dataSetDescription.setUserName(userName);
        }
        if(dataType != null)
        {
            dataSetDescription.setDataType(dataType);
        }
		// The description fetched from the dataset, with the overrides applied, is written
		// together with the dataset's model definitions.
		ResourceDescriptor.writeFile(resourceDescriptorFileName,
				dataSetDescription, 
				dataSet.getModelDefinitions());
	}	
	/*******************************************************************************************************************
	 * Finish
	 ******************************************************************************************************************/
	public void finish()
	{
		// Any exception from any route is logged and reported in an error dialog, and the finally
		// block clears the busy cursor even if it was never set.
		try
        {
			// GPX route: the models, the legend and the CRS code "4326" are all fixed, and only
			// the name and display name come from the user.
			if (this.dataSetStep.isGPXDataSetSelected())
            {				
                File file = createOutputFile(this.dataSetStep.getName(), "gpx");
				String outputFileName;
                String[] filesExtensions = {"gpx"};
				// A null result means the user cancelled the file dialog, and nothing is created.
				if ((outputFileName = FileSelection.selectWriteDataset(title, this.parentWindow, file.getPath(), filesExtensions, null, false)) != null)
                {
					Message.print("CreateWizard", "Creating GPX file : "+outputFileName);

					// The chosen folder is remembered, so createOutputFile suggests it the next
					// time.
					FileSelection.setLastLocation(new File(outputFileName).getParentFile());
					CursorManager.setBusyCursor();
					// Open client
					I_OrbitClient client = OrbitClientFactory.create();
					I_DataSet createdDataSet;
					try
					{
					// The GPX route never saves the dataset explicitly; only the legend and
					// descriptor files are written here.
					client.open();
					// Open data set...
					I_DataSet dataSet = client.openDataSet(outputFileName);
					dataSet.setModels(GPXDriver.getModels(), true);
					// Legend file...
					saveLegend(outputFileName, dataSet, GPXDriver.getLegend());
					// Resource descriptor file...
					writeResourceDescriptor(outputFileName, dataSet, "4326", this.dataSetStep.getDisplayName(), null);
					// Open it...
					createdDataSet = this.client.openDataSet(dataSet.getDataSetName());
					}
					catch(Exception e)
					{
						// On failure the temporary client is closed before rethrowing to the outer
						// catch; on success it is closed only after the wizard's client has opened
						// the new dataset.
						client.close();
						throw e;
					}
					// Close the client used to create it...
					client.close();
					// Refresh display...
					createdDataSet.fireChangeEvent();
					// Selection it in the dataset list...
					selectDataSetItem(this.dataSetList, createdDataSet);
					// Success...
					cancel();
				}
			}
			else if (this.dataSetStep.isSymbolsDataSetSelected())
            {
				// Symbol-library route: only the ovf extension is offered.
				File defaultFile = createOutputFile(this.dataSetStep.getName(), "ovf");
                String[] filesExtensions = {"ovf"};

				String outputFileName;
				if ((outputFileName = FileSelection.selectWriteDataset(title, this.parentWindow, defaultFile.getPath(), filesExtensions, null, false)) != null)
                {

					Message.print("CreateWizard", "Creating file : "+outputFileName);

					FileSelection.setLastLocation(new File(outputFileName).getParentFile());

					// Reqest user information...
					String dataSetCRS = this.dataSetStep.getCRSDataSet();
					CoordinateModel coordinateModel = this.dataSetStep.getCoordinateModel();
					if (coordinateModel == null)
                    {
						throw new RuntimeException("CreateWizard : Unable to get coordinate model");
					}
					int objectInterpretation = this.dataSetStep.getObjectInterpretation();
					if (objectInterpretation < 0)
                    {
						throw new RuntimeException("CreateWizard : Unable to get object interpretation");
					}
					int objectType = this.dataSetStep.getObjectType(objectInterpretation);
					if (objectType < 0)
                    {
						throw new RuntimeException("CreateWizard : Unable to get object type");
					}
					SymbolLibrary symbolLibrary = this.dataSetStep.getSymbolLibrary();
					if (symbolLibrary == null)
                    {
						throw new RuntimeException("CreateWizard : Unable to get symbol library");
					}
					Message.print("CreateWizard", "Name symbol library : "+symbolLibrary.getName());
					// The busy cursor is set only after all checks pass.
					CursorManager.setBusyCursor();

					// Creating attribute sets...
					AttributeSetDefinition defaultAttributeSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, 
	                        "Attributes");
					defaultAttributeSet.setShouldHaveAttributeSets(true);

					// Setting-up attributes...
					ArrayList attributeList = this.makeAttributeListStep.getAttributeList();
					Message.print("CreateWizard", "Number of attributes : "+attributeList.size());
					Iterator iterator = attributeList.iterator();
					while(iterator.hasNext())
                    {
						defaultAttributeSet.add((AttributeDefinition)iterator.next()); 
					}

					// Creating models...
					ModelDefinition[] models = new ModelDefinition[1];
					ModelDefinition modelDefinition = new ModelDefinition(1L, "Model", 
							coordinateModel, 
							objectType, 
							objectInterpretation);
					modelDefinition.addAttributeSet(defaultAttributeSet);
					models[0] = modelDefinition;
					
					// Open client...
					I_OrbitClient orbitClient = OrbitClientFactory.create();
					I_DataSet createdDataSet;
					try
					{
					orbitClient.open();
					// Create new file...
					I_DataSet dataSet = orbitClient.openDataSet(outputFileName);
					// Set id & models...
					dataSet.setModels(new Model[]{Model.create(models[0])}, true);

					// Default legend....
					Message.print("CreateWizard", "Creating legend");
					// A non-dynamic legend with one default setup is set on the dataset before
					// symbol preparation, which may use it.
					Legend legend = new Legend("Default Legend", false/*isDynamic*/, new LegendSetup[0]);
					LegendSetup defaultLegendSetup = LegendSetup.createDefault(dataSet.getDataSetDescription(), modelDefinition);
					legend.add(defaultLegendSetup);
					dataSet.setLegend(legend);

					// Preparing...
					SymbolPreparation.prepare(this.desktop.getDataSetEditor(),
							symbolLibrary,
							dataSet, 
							modelDefinition, 
							defaultAttributeSet,
							"UNSCALED",
							"POINT",
							"DEG");

					// Save file...
					dataSet.save();

					// Legend file...
					Message.print("CreateWizard", "Creating legend file");
					saveLegend(outputFileName, dataSet, legend);

					Message.print("CreateWizard", "CRS is '"+dataSetCRS+"'");
					
					// A given CRS code must be known to CRSFactory or the creation fails; a null
					// CRS keeps the description's existing CRS.
					if (dataSetCRS != null)
					{
						CRS crs = CRSFactory.findCRS(dataSetCRS);
						if(crs == null)
                        {
							throw new RuntimeException("CreateWizard : Can't find the crs");
						}
						writeResourceDescriptor(outputFileName, dataSet, dataSetCRS, this.dataSetStep.getDisplayName(),
                                null);
					}
					else
					{
						writeResourceDescriptor(outputFileName, dataSet, null, this.dataSetStep.getDisplayName(),
                                null);
					}
					// Open it...
					createdDataSet = this.client.openDataSet(dataSet.getDataSetName());
					}
					catch(Exception e)
					{
						orbitClient.close();
						throw e;
					}
					// Close the client used to create it...
					orbitClient.close();
					// Refresh display...
					createdDataSet.fireChangeEvent();
					// Selection it in the dataset list...
					selectDataSetItem(this.dataSetList, createdDataSet);
					// Success...
					cancel();					
				}
				
			}
			else
			{ 
				// Generic route: the suggestion uses ovf, but shp and oxf may also be chosen.
				File file = createOutputFile(this.dataSetStep.getName(), "ovf");
                String[] filesExtensions = {"ovf", "shp", "oxf"};
				String outputFileName;
				if ((outputFileName = FileSelection.selectWriteDataset(title, this.parentWindow, file.getPath(), filesExtensions, null, false)) != null)
                {

					Message.print("CreateWizard", "Creating file : "+outputFileName);

					FileSelection.setLastLocation(new File(outputFileName).getParentFile());

					// Reqest user information...
					String dataSetCRS = this.dataSetStep.getCRSDataSet();
					CoordinateModel coordinateModel = this.dataSetStep.getCoordinateModel();
					if (coordinateModel == null)
					{
						throw new RuntimeException("CreateWizard : Unable to get coordinate model");
					}
					int objectInterpretation = this.dataSetStep.getObjectInterpretation();
					if (objectInterpretation < 0)
                    {
						throw new RuntimeException("CreateWizard : Unable to get object interpretation");
					}
					int objectType = this.dataSetStep.getObjectType(objectInterpretation);
					if (objectType < 0)
                    {
						throw new RuntimeException("CreateWizard : Unable to get object type");
					}
					
					// The symbol, library and colours are used only to copy a default legend
					// below.
					String symbolName = this.dataSetStep.getSymbolName();
					Message.print("CreateWizard", "Name symbol : "+symbolName);
					String nameLibrary = this.dataSetStep.getNameLibrary();
					Message.print("CreateWizard", "Name library : "+nameLibrary);
					String outlineColor = this.dataSetStep.getOutlineColor();
					Message.print("CreateWizard", "Outline Color : "+outlineColor);
					String fillColor = this.dataSetStep.getFillColor();
					Message.print("CreateWizard", "Fill Color : "+fillColor);
					CursorManager.setBusyCursor();

					// Creating attribute sets...
					AttributeSetDefinition defaultAttributeSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, 
							"Attributes");
					defaultAttributeSet.setShouldHaveAttributeSets(true);

					// Setting-up attributes...
					ArrayList attributeList = this.makeAttributeListStep.getAttributeList();
					Message.print("CreateWizard", "Number of attributes : "+attributeList.size());
					Iterator iterator = attributeList.iterator();
					while(iterator.hasNext())
                    {
						defaultAttributeSet.add((AttributeDefinition)iterator.next()); 
					}

					// Creating models...
					ModelDefinition[] models = new ModelDefinition[1];
					ModelDefinition modelDefinition = new ModelDefinition(1L, "Model", 
							coordinateModel, 
							objectType, 
							objectInterpretation);
					modelDefinition.addAttributeSet(defaultAttributeSet);
					models[0] = modelDefinition;

					// Open client...
					I_OrbitClient orbitClient = OrbitClientFactory.create();
					I_DataSet createdDataSet;
					try
					{
					orbitClient.open();
					// Create new file...
					I_DataSet dataSet = orbitClient.openDataSet(outputFileName);
					// Set id & models...
					dataSet.setModels(new Model[]{Model.create(models[0])}, true);

					// Legend file...
					Message.print("CreateWizard", "Creating legend file");

					// A copied default legend is only set on the dataset here; if none is found, a
					// default model legend is built and saveLegend both sets it and writes the olg
					// file.
					Legend legendCopy = DefaultLegends.copyDefaultLegend(modelDefinition, null, outputFileName, symbolName,
							nameLibrary, fillColor, outlineColor);

					if(legendCopy == null)
                    {
						Legend legend = new Legend("Default Legend", false/*isDynamic*/, new LegendSetup[0]);
						LegendSetup defaultLegendSetup = LegendFactory.createDefaultModelLegend(dataSet.getDataSetDescription(), modelDefinition);
						legend.add(defaultLegendSetup);
						saveLegend(outputFileName, dataSet, legend);		
					}
					else
					{
						dataSet.setLegend(legendCopy);
					}

					Message.print("CreateWizard", "CRS is '"+dataSetCRS+"'");

					// Resource descriptor file...
					if (dataSetCRS != null)
					{
						CRS crs = CRSFactory.findCRS(dataSetCRS);
						if(crs == null)
                        {
							throw new RuntimeException("CreateWizard : Can't find the crs");
						}
						// Only this route passes the data type chosen in the dataset step to the
						// descriptor.
						writeResourceDescriptor(outputFileName, dataSet, dataSetCRS, this.dataSetStep.getDisplayName(),
                                this.dataSetStep.getDataType());
					}
					else
					{
						writeResourceDescriptor(outputFileName, dataSet, null, this.dataSetStep.getDisplayName(),
                                this.dataSetStep.getDataType());
					}
					// Open it...
					createdDataSet = this.client.openDataSet(dataSet.getDataSetName());
					}
					catch(Exception e)
					{
						orbitClient.close();
						throw e;
					}
					// Close the client used to create it...
					orbitClient.close();
					// Refresh display...
					createdDataSet.fireChangeEvent();
					// Selection it in the dataset list...
					selectDataSetItem(this.dataSetList, createdDataSet);
					// Success...
					cancel();
				}					
			}
            // Opens the properties if the checkbox is checked
            if(this.finishStep.isOpenPropertiesChecked())
            {
                this.finishStep.getOpenPropertiesAction().doAction();
            }
		}
		catch(Exception e)
        {
			Message.printError("CreateWizard", e, "Error while saving dataset.");
			MessageDialog.showErrorDialog("Error saving dataset.");
		}
		finally
        {
			// Runs on success, cancellation and failure alike.
			CursorManager.clearBusyCursor();
		}
	}
    /*******************************************************************************************************************
     * Getter for internal name.
     * @return Internal name
     ******************************************************************************************************************/
    public String getInternalName()
	{
		return internalName;
	}
	/*******************************************************************************************************************
	 * Getter for user name.
	 * @return User name
	 ******************************************************************************************************************/
	public String getUserName()
	{
		// Localized text with an English fallback.
		return Settings.getLanguage("wizard.create_generic_resource.vector_file.username", "Create Generic Resource - Vector File");
	}
	/*******************************************************************************************************************
	 * Getter for step list.
	 * @return Step list
	 ******************************************************************************************************************/
	@Override
	public WizardStepList getStepList()
	{	
		return this.stepList;
	}
	/*******************************************************************************************************************
	 * Getter for component.
	 * @return  Component
	 ******************************************************************************************************************/
	public JComponent getComponent()
	{
		// A new wizard panel is built on every call.
		return WizardStyle.wizardPanel(this, false);
	}
	/*******************************************************************************************************************
	 * Getter for help component.
	 * @return Help component
	 ******************************************************************************************************************/
	public JComponent getHelpComponent()
	{
		// No help component is offered.
		return null;
	}
	/*******************************************************************************************************************
	 * Getter for event manager.
	 * @return  Event manager
	 ******************************************************************************************************************/	
    @Override
    public WizardEventManager getEventManager()
    {
        return this.eventManager;
    }
    /*******************************************************************************************************************
     * Does the wizard has a table of content side bar.
     * @return True/false
     ******************************************************************************************************************/
    public boolean hasTableOfContent()
    {
        // No table of contents side bar is shown.
        return false;
    }
    /*******************************************************************************************************************
     * Is it a single step wizard
     * @return True/false
     ******************************************************************************************************************/
    public boolean isSingleStep()
    {
        // The wizard always runs as several steps.
        return false;
    }
}
