package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.stappen.EditDocumentStep;
import com.torvibex.app.ext.inventory_suite.stappen.EditPhotoStep;
import com.torvibex.app.ext.inventory_suite.stappen.EditPointCloudStep;
import com.torvibex.app.ext.inventory_suite.stappen.EditPropertiesStep;
import com.torvibex.app.ext.inventory_suite.stappen.GeometryStep;
import com.torvibex.app.ext.inventory_suite.stappen.SelectThemeStep;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * Wizard for creating a new inventory item.
 * 
 */
public class InventoryItemCreateWizard implements I_InventoryItemWizard, ToolAction.Listener {
	
	/**
	 * Utility to check on keyboard events.
	 */
	private NavigationKeystrokeWizard keystrokeWizard;
	/**
	 * Inventory suite.
	 */
	private InventorySuiteClient client;
	/**
	 * StepList used during the creation of an inventory item.
	 */
	private WizardStepList stepList;
	/**
	 * Eventmanager from wizard2.
	 */
	private WizardEventManager eventManager;
	/**
	 * The step in which you are can select a theme.
	 */
	private  SelectThemeStep selectThemeStep;
	/**
	 * The measured object.
	 */
	private MeasureObject measureObject;
	/**
	 * The theme name.
	 */
	private String theme;
	/**
	 * The panorama viewer to add snapshots from.
	 */
	private IPanoramaViewer addPanoramaSnapshots;
	/**
	 * Can you add a photo?
	 */
	private boolean addPhotoSnapshot;
	/**
	 * A toolaction to create a next object.
	 */
	private ToolAction nextObjectAction;
	/**
	 * The geometry step.
	 */
	private GeometryStep geometryStep;
	/**
	 * The step in which you can add a photo.
	 */
	private EditPhotoStep editPhotoStep;
	/**
	 * The step in which you can add and remove point clouds.
	 */
	private EditPointCloudStep editPointCloudStep;
	/**
	 * The step in which you can edit properties.
	 */
	private EditPropertiesStep editPropertiesStep;
	
	/**
	 * Main constructor
	 * 
	 *@param client the inventoryclient
	 */
    public InventoryItemCreateWizard(InventorySuiteClient client)
    {
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();
        
        // This wizard is the action's listener, so triggering the action calls actionPerformed
        // below. The action is created once and reused across runs.
        nextObjectAction=  ToolActionFactory.create("","inventarisatie_suite.procedure.new.step.nextobject","Next Object","",this);
    }
    
    /**
     * Create all the steps for this wizard.
     */
    private void createSteps()
	{
    	// The two strings are reused for each step's name and tooltip in turn.
    	String geometrieStappenName;
    	String geometrieStappenTooltip;
        
	    geometrieStappenName = Settings.getLanguage("inventarisatie_suite.procedure.new.step.select.name","Selecteer" );
		geometrieStappenTooltip = Settings.getLanguage("inventarisatie_suite.procedure.new.step.select.tooltip","Selecteer een type voor het object");
		selectThemeStep = new SelectThemeStep(client,this,geometrieStappenName,geometrieStappenTooltip,false);
		
		geometrieStappenName = Settings.getLanguage("inventarisatie_suite.procedure.new.step.photo.name","Foto's" );
        geometrieStappenTooltip = Settings.getLanguage("inventarisatie_suite.procedure.new.step.photo.tooltip","Toevoegen van de foto's,panorama's of annotaties");
		editPhotoStep = new EditPhotoStep(client,this,geometrieStappenName,geometrieStappenTooltip);
		
		geometrieStappenName = Settings.getLanguage("inventarisatie_suite.procedure.new.step.data.name","Invullen" );
        geometrieStappenTooltip = Settings.getLanguage("inventarisatie_suite.procedure.new.step.data.tooltip","Invullen van de object gegevens");
		editPropertiesStep = new EditPropertiesStep(client,this,geometrieStappenName,geometrieStappenTooltip);
		
		geometrieStappenName = Settings.getLanguage("inventarisatie_suite.procedure.new.step.doc.name","Documenten" );
        geometrieStappenTooltip = Settings.getLanguage("inventarisatie_suite.procedure.new.step.doc.tooltip","Toevoegen van de documenten");
		// The document step is held only in this local variable. The step list and the
		// required-step links are its only references.
		EditDocumentStep editDocumentStep = new EditDocumentStep(client,this,geometrieStappenName,geometrieStappenTooltip);
		
		geometrieStappenName = Settings.getLanguage("inventarisatie_suite.procedure.new.step.point_cloud.name","Point Cloud" );
		geometrieStappenTooltip = Settings.getLanguage("inventarisatie_suite.procedure.new.step.point_cloud.tooltip","Add and remove Point Clouds" );
		editPointCloudStep = new EditPointCloudStep(client,this,geometrieStappenName,geometrieStappenTooltip);
		
		//Bring the panorama mapping tab to the front.
		PanoramaExtensionUtils.mappingTabToFront(client.getApplication());
		
		geometrieStappenName = Settings.getLanguage("inventarisatie_suite.procedure.new.step.position.name","Editeer positie" );
        geometrieStappenTooltip = Settings.getLanguage("inventarisatie_suite.procedure.new.step.position.tooltip","Editeer positie/area/lijn van het object");
		geometryStep = new GeometryStep(client,this,geometrieStappenName,geometrieStappenTooltip,false);
					
		// Resulting order, which previousStep relies on: select theme 0, geometry 1, properties 2,
		// photo 3, documents 4, point cloud 5.
		this.stepList.clear();
		this.stepList.add (selectThemeStep);
		this.stepList.add (geometryStep);
		this.stepList.add (editPropertiesStep);
		this.stepList.add (editPhotoStep);
		this.stepList.add (editDocumentStep);
		this.stepList.add (editPointCloudStep);

		//We should be able to finish after having arrived at the geometrystep.
		geometryStep.setFinishOnCompletion(true);
        
        //Define specific path
		geometryStep.addRequiredStep(selectThemeStep);

		// Every step after the geometry step needs both the theme step and the geometry step
		// before it can be reached.
		editPropertiesStep.addRequiredStep(selectThemeStep);
		editPhotoStep.addRequiredStep(selectThemeStep);
		editDocumentStep.addRequiredStep(selectThemeStep);
		editPointCloudStep.addRequiredStep(selectThemeStep);
		
		editPropertiesStep.addRequiredStep(geometryStep);
		editPhotoStep.addRequiredStep(geometryStep);
		editDocumentStep.addRequiredStep(geometryStep);
		editPointCloudStep.addRequiredStep(geometryStep);

		// Built here, not in the constructor, so getComponent and cleanup need start to have run
		// first. Each start replaces the previous instance.
		keystrokeWizard = new NavigationKeystrokeWizard(client.getKeyboardManager(), this);
		
		//Fire that we have added new steps, so the steps re-validate.
		this.getEventManager().fireStepConfigurationChange();
	}
    
    /* (non-Javadoc)
     * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#getNextObjectAction()
     */
    @Override
    public ToolAction getNextObjectAction() {
        return nextObjectAction;
    }

    /**
     * Go to the next step.
     */
	public void nextComponent() { stepList.nextStep();}
    
    public void changeActivatedStep(){
    }
    
    /**
     * Clean up the system state.
     */
    private void resetState() {
    	
    	// This reset does not clear the object theme. Callers that need that call
    	// setObjectTheme(null) themselves, as start and cleanup do.
    	client.setObjectId(null,true);
    	measureObject = null;
    	theme = null;
    	addPanoramaSnapshots = null;
    	addPhotoSnapshot = false;
    }
    
    /**
     * Create the steps and start the wizard.
     */
    public void start() {
        
    	// Marks the client as creating a new item until cleanup sets it back to false.
    	client.setNewItemInventory (true);
        
    	//The inventory type that may have been preset before starting the wizard.
        String type_inventory = client.getTypeInventory();
        
        // The preset type is read once here and cleared at the end of start. A later start without
        // a new preset therefore takes the reset branch.
        Message.print("InventoryItemCreateWizard", "Type inventory : "+type_inventory);
        
        //Create steps.
        if (type_inventory != null){
    		// A preset type skips the reset below, so the current theme, measure object and object
    		// id are kept.
    		createSteps();
    	
        	client.getDetailPanel().setListenToSelection(false);
        	client.getDetailPanel().setMemorizeToolbarVisible(true);
        	this.getEventManager().fireCanCancel(true);
    		this.getEventManager().fireCanFinish(false);
    		this.getStepList().setStepIndex(0);
    	}
    	else{
        	
        	//Create steps.
    		createSteps();
        	
        	//Clear all previous settings
        	this.resetState();
        	selectThemeStep.reset();
        	geometryStep.reset();
        	
        	//Clear the objecttheme, if there was an object selected.
        	client.setObjectTheme (null);
        	client.setObjectId(null,true);
        	
        	client.getDetailPanel().setListenToSelection(false);
        	client.getDetailPanel().setMemorizeToolbarVisible(true);
        	this.getEventManager().fireCanCancel(true);
    		this.getEventManager().fireCanFinish(false);
    		this.getStepList().setStepIndex(0);
    	}
        
        //Disable editing of features while the wizard is running.
    	geometryStep.setPossibilityToEditingFeatures(false);
        
        client.getMeasureManager().refresh(false);

        //Discard all selected objects
        client.getClientManager().getSelectedObjectList().clear();
		
        //Reset the preset inventory type.
        client.setTypeInventory(null);
        
        // Registered last. Cancel and finish remove them again through cleanup.
        keystrokeWizard.addKeystrokes();
    }

    /**
     * Cancel the wizard and remove the created inventory object.
     */
    public void cancel() {
    	
		try{
			// Read before cleanup, because resetState clears the object id.
			String dataSetName = client.getDataSetName();
			String objId = client.getObjId();
			// The result is only logged: the cancelled event and cleanup run even when nothing was
			// removed. An exception skips both.
			boolean remove = client.removeInventoryObject ( dataSetName, objId );
			Message.print("InventoryItemCreateWizard", "Remove inventory-object : "+remove);
			this.getStepList().fireEvent ("cancelledWizard",null);
			this.cleanup ();
		}
		catch (Exception e){
			String s = "Error while cancel Inventory Item Create Wizard";
            Message.printError("InventoryItemCreateWizard", e,s);
            return;
		}
    }

    /**
     * Finish the wizard.
     */
    public void finish() {
        this.getStepList().fireEvent ("stoppedWizard",null);
        this.cleanup ();
    }
  
    /**
     * Clean up the wizard.
     */
    private void cleanup ()
    {
    	// Undoes the flags start set: new-item mode goes off and feature editing comes back on.
    	// This needs start to have run, since geometryStep is created there.
    	client.setNewItemInventory (false);
    	geometryStep.setPossibilityToEditingFeatures(true);
    	client.getInventarisatiePanel().getZoekPanel().refreshZoekPanel();

    	client.getDetailPanel().setListenToSelection(true);
    	client.getDetailPanel().setMemorizeToolbarVisible(false);
    	client.getDetailPanel().clearAnnotationDataSet();
    	this.resetState ();
    	// resetState leaves the object theme set, so it is cleared here.
    	client.setObjectTheme (null);
        client.getMeasureManager().stop();
        client.getClientManager().getSelectedObjectList().clear();
        client.getWorkspace().setWizard(null);
        client.repaintMap();
        
        keystrokeWizard.removeKeystrokes();
    }
    
    /**
     * The internal name of the wizard.
     * 
     * @return the wizard couple code
     */
    public String getInternalName() {
        return InventorySuiteClient.WIZARD_NEW_INVENTORY_ITEM;
    }

    /**
     * The user-visible name.
     * @return the wizard's name as string
     */
    public String getUserName() {
        return Settings.getLanguage ( "inventarisatie_suite.procedure.new.user.name", "Nieuwe inventaris");
    }


    /**
     * The wizard stepList
     */
    @Override
    public WizardStepList getStepList(){
        return this.stepList;
    }

    /**
     * Return the principal component of the wizard (the wizard).
     * 
     * @return the wizard component
     */
    public JComponent getComponent() {
    	return keystrokeWizard.getWizardComponent();
    }
    
    /**
     * Return the help component of the wizard.
     * 
     * @return the help component
     */
    public JComponent getHelpComponent() {
		return null;
    }

    /**
     * Return the wizard event manager
     * @return the event manager 
     */
    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    /**
     * Has or not a table of contents (legend).
     * 
     * @return does this wizard have table of contents
     */
    public boolean hasTableOfContent(){
        return false;
    }

    /**
     * Is this wizard single step
     * @return is wizard having single step
     */
    public boolean isSingleStep(){
        return false;    
    }

    /**
     * Listen to toolactions.
     *
     *
     *@param ta the incoming toolaction
     */
	public void actionPerformed(ToolAction ta) {
		
		//To go directly to the selecttheme step, clear all previous values which are not static.
		if(ta == nextObjectAction){
			// Restarts at the theme step within the same run. Wizard values and the geometry step
			// are cleared, while the steps and keystrokes stay. Unlike in start, selectThemeStep
			// itself is not reset.
			this.resetState();
			geometryStep.reset();
			
			// The index is looked up with find rather than assumed to be 0.
			getStepList().setStepIndex(stepList.find(selectThemeStep));
		}
	}
	
	/**
	 * Sets the measureobject.
	 *
	 *@param measureObject the measured object to set
	 */
	public void setMeasureObject(MeasureObject measureObject){
    	this.measureObject = measureObject;
    }
	
	/**
     * Sets panoramaviewer.
     * 
     * @param panoramaViewer the snapshot from a panoramaviewer to set
     */
	public void setAddPanoramaSnapshots (IPanoramaViewer panoramaViewer){
		this.addPanoramaSnapshots = panoramaViewer;
	}
	
	/**
	 * Get the measured object.
	 * 
	 */
	@Override
    public MeasureObject getMeasureObject(){
    	return measureObject;
    }
	
	/**
	 * Clear the measured object.
	 * 
	 */
	@Override
    public void clearMeasuredObject(){
    	measureObject = null;
    }
	
	/**
	 * Get the panoramaviewer.
	 * 
	 */
	@Override
	public IPanoramaViewer getAddPanoramaSnapshots() {
		return addPanoramaSnapshots;
	}
	
	/**
	 * Clear the panoramaviewer.
	 * 
	 */
	@Override
	public void clearAddPanoramaSnapshots() {
		addPanoramaSnapshots = null;
	}

	/**
	 * Return the set theme.
	 * 
	 */
	@Override
	public String getTheme() {
		return theme;
	}
	
	/**
	 * Sets the theme.
	 * 
	 * @param theme the theme to set
	 */
	public void setTheme (String theme){
		this.theme = theme;
	}
	
	/**
	 * Clears the theme.
	 * 
	 */
	@Override
	public void clearTheme() {
		theme = null;
	}

	/**
	 * Should the photo be added as a snapshot?
	 * 
	 * @return is a photo added
	 */
	@Override
	public boolean getAddPhotoSnapshot() {
		return addPhotoSnapshot;
	}

	/**
	 * Clear the possibility to add a photo.
	 * 
	 */
	@Override
	public void clearAddPhotoSnapshot() {
		addPhotoSnapshot = false;
	}
	
	/**
	 * Sets the possibility to add a photo.
	 * 
	 * @param addPhotoSnapshot add a photo?
	 */
	public void setAddPhotoSnapshot (boolean addPhotoSnapshot){
		this.addPhotoSnapshot = addPhotoSnapshot;
	}

	/**
	 * Get the geometry step.
	 * 
	 */
	@Override
	public GeometryStep getGeometryStep() {
		return geometryStep;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#getEditPropertiesStep()
	 */
	@Override
	public EditPropertiesStep getEditPropertiesStep() {
		return editPropertiesStep;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#previousStep()
	 */
	@Override
	public void previousStep() {
		// Going back stops at the geometry step: from index 3 it moves to 2, and from index 1
		// nothing happens. So this method never returns to the theme step at index 0.
		if (this.getStepList().getStepIndex() > 1){
			getStepList().setStepIndex(this.getStepList().getStepIndex()-1);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#completedFalse()
	 */
	@Override
	public void completedFalse() {
		// Only the geometry step is reset; the other steps keep their values.
		geometryStep.reset();
	}

}
