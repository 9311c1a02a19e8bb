package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.stappen.EditPropertiesStep;
import com.torvibex.app.ext.inventory_suite.stappen.GeometryStep;
import com.torvibex.app.ext.inventory_suite.thema.AddImportStap;
import com.torvibex.app.ext.inventory_suite.thema.ImportStep;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * The Import Wizard. Imports data into a theme, with a step to add a new theme.
 * 
 */
public class ImportWizard implements I_InventoryItemWizard { 
	
	/**
	 * Utility to check on keyboard events.
	 */
	private NavigationKeystrokeWizard keystrokeWizard;
	/**
	 * Inventory suite.
	 */
	private InventorySuiteClient client;
	/**
	 * Steplist of this wizard.
	 */
	private WizardStepList stepList;
	/**
	 * Eventmanager from wizard2.
	 */
	private WizardEventManager eventManager;
	/**
	 * The measured object.
	 */
	private MeasureObject measureObject;
	/**
	 * The theme name.
	 */
	private String theme;
	/**
	 * Should a photo snapshot be added?
	 */
	private boolean addPhotoSnapshot;
	/**
	 * The import step.
	 */
	private ImportStep importStep;
	/**
	 * The add group or theme step.
	 */
	private AddImportStap addImportStep;
	
	/**
	 * Main constructor
	 * 
	 *@param client the inventoryclient
	 */
    public ImportWizard(InventorySuiteClient client)
    {
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();
        
        // The keystroke helper is built here rather than in start, so getComponent works before
        // the wizard starts. Its keystrokes are only registered in start and removed again in
        // cleanup.
        keystrokeWizard = new NavigationKeystrokeWizard(this.client.getKeyboardManager(), this);
    }
    
    /* (non-Javadoc)
     * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#getNextObjectAction()
     */
    @Override
    public ToolAction getNextObjectAction() {
        // This wizard offers no next-object action, so callers get null.
        return null;
    }

    /**
     * Go to the next step.
     */
	public void nextComponent() { stepList.nextStep();}
    
    /**
     * Go to the previous step.
     */
	public void previousComponent() { stepList.previousStep();}

    /**
     * Clean up the system state.
     */
    private void resetState() {
    	// This reset also clears the object theme, unlike the create wizard's reset. After cleanup
    	// no object or theme stays selected in the client.
    	client.setObjectId(null,true);
    	client.setObjectTheme(null);
    	measureObject = null;
    	theme = null;
    	addPhotoSnapshot = false;
    }
    
    /**
     * Create the steps and start the wizard.
     */
    public void start() {
    	// Steps are rebuilt on every start, so no step state carries over from an earlier run. The
    	// add step receives this import step instance, so it must be created after it.
    	importStep = new ImportStep(client,this,Settings.getLanguage("inventarisatie_suite.procedure.step.import.to.theme.name","Import")
    								,Settings.getLanguage("inventarisatie_suite.procedure.step.import.to.theme.tooltip","Import to a theme"));
    	addImportStep = new AddImportStap(client,this,Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.add.name","Add")
    									,Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.add.tooltip","Add a theme to the inventory suite")
    									,importStep);

		// Clear first, so a restarted wizard holds exactly two steps: import at index 0 and add at
		// index 1.
		stepList.clear();
		stepList.add(importStep);
		stepList.add(addImportStep);
		
		//Fire that we have added new steps, so the steps re-validate.
		this.getEventManager().fireStepConfigurationChange();

    	// Selection changes must not drive the detail panel during the import. cleanup turns
    	// listening back on and hides the memorize toolbar again.
    	client.getDetailPanel().setListenToSelection(false);
    	client.getDetailPanel().setMemorizeToolbarVisible(true);
    	this.getEventManager().fireCanCancel(true);
		// Finish starts disabled, while cancel is available from the first step.
		this.getEventManager().fireCanFinish(false);
		this.getStepList().setStepIndex(0);
		
		// Registered last, after the steps exist. Every start must be matched by cancel or finish,
		// which remove them through cleanup.
		keystrokeWizard.addKeystrokes();
    }

    /**
     * Cancel the wizard.
     */
    public void cancel() {
		try{
			//If a new theme was added during the wizard, remove it again along with its data.
			String theme;
			// getNewTheme is the theme the add step created in this run. Null means nothing was
			// added, so nothing is removed.
			if((theme = addImportStep.getNewTheme()) != null){
				// The dataset name is looked up while the theme still exists. It is needed both to
				// remove the data and later to remove the dataset.
				String dataset = client.getDataSetNameByTheme(theme);
				
				// The data is removed before the theme, whether or not the theme removal then
				// succeeds.
				client.removeAllDataTheme(theme, dataset);
				boolean removeTheme = client.removeTheme(theme);
				Message.print("ImportWizard", "Remove theme ("+theme+") : "+removeTheme);
				// The search panel default, dataset, theme list and data folder are updated only
				// when the theme was really removed. On false the theme and dataset remain, but
				// their data is already gone.
				if (removeTheme){
					client.getInventarisatiePanel().getZoekPanel().setDefaultTheme();
					client.removeDataSet(dataset);
					client.setThemes();
					client.removeDataFolder(theme);
				}
			}
		}
		catch (Exception e){
			String s = "Error while cancel Import Wizard";
            Message.printError("ImportWizard", e,s);
            return;
		}
		finally{
			// The event and cleanup run even when a removal above throws; the error is only logged.
			this.getStepList().fireEvent ("cancelledWizard",null);
			this.cleanup ();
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
    	// importStep is created in start, so cancel and finish must only run after start.
    	importStep.clear();
    	client.getInventarisatiePanel().getZoekPanel().refreshZoekPanel();
    	
    	client.getDetailPanel().setListenToSelection(true);
    	client.getDetailPanel().setMemorizeToolbarVisible(false);
    	client.getDetailPanel().clearAnnotationDataSet();
    	this.resetState ();
        client.getClientManager().getSelectedObjectList().clear();
        client.activatedSelectFunction();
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
        return InventorySuiteClient.WIZARD_IMPORT_THEME;
    }

    /**
     * The user-visible name.
     * @return the wizard's name as string
     */
    public String getUserName() {
        return Settings.getLanguage ( "inventarisatie_suite.import.to.theme.user.name",
                                      "Import To Theme");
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
     * Sets the measure object.
     *
     *@param measureObject the measuretool measureObject to set
     */
    public void setMeasureObject(MeasureObject measureObject){
    	this.measureObject = measureObject;
    }
    
    /**
     * Get the measure object.
     *
     *@return the measureobject
     */
    @Override
    public MeasureObject getMeasureObject(){
    	return measureObject;
    }
    
    /**
     * Clear the measure object.
     */
    @Override
    public void clearMeasuredObject(){
    	measureObject = null;
    }

    /**
     * Get the panoramaviewer.
     *
     *@return the Panoramaviewer
     */
	@Override
	public IPanoramaViewer getAddPanoramaSnapshots() {
		return null;
	}

	/**
     * Clear the panoramaviewer.
     */
	@Override
	public void clearAddPanoramaSnapshots() {
		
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
	 *@return the geometry step in the wizard
	 */
	@Override
	public GeometryStep getGeometryStep() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#getEditPropertiesStep()
	 */
	@Override
	public EditPropertiesStep getEditPropertiesStep() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#previousStep()
	 */
	@Override
	public void previousStep() {
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#completedFalse()
	 */
	@Override
	public void completedFalse() {
		
	}
	
	/**
	 * Set the new resourcefile in the {@link ImportStep}.
	 * 
	 * @param resourceFile the new resourcefile
	 */
	public void setNewResourceFile (String resourceFile){
		// importStep is null until start runs, and before that the resource file is ignored.
		if (importStep != null)
			importStep.setNewResourceFile(resourceFile);
	}

}
