package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.stappen.DeleteStep;
import com.torvibex.app.ext.inventory_suite.stappen.EditPropertiesStep;
import com.torvibex.app.ext.inventory_suite.stappen.GeometryStep;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * The wizard to delete an inventory item.
 * 
 */
public class InventoryItemDeleteWizard implements I_InventoryItemWizard {
	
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
	 * The step in which you can delete the item.
	 */
	private DeleteStep deleteStep;
	
	/**
	 * Main constructor
	 * 
	 * @param client the inventory client
	 */
    public InventoryItemDeleteWizard(InventorySuiteClient client)
    {
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();
    }

    /**
     * Create the step and start the wizard.
     */
    public void start() {
		String stepName;
    	String stepTooltip;
        
		stepName = Settings.getLanguage("inventarisatie_suite.procedure.delete.step.delete.name", "Verwijder" );
		stepTooltip = Settings.getLanguage("inventarisatie_suite.procedure.delete.step.delete.tooltip", "Verwijder een inventaris" );
		// The step is rebuilt on every start, replacing any previous one.
		this.deleteStep = new DeleteStep ( client , this, stepName, stepTooltip);
		
		this.stepList.clear();
		this.stepList.add (deleteStep);
		
		// Finish is disabled below, and this step is marked to finish the wizard on completion.
		deleteStep.setFinishOnCompletion(true);
		
		// Created in start, not in the constructor, so getComponent, cancel and finish require
		// start to have run first.
		keystrokeWizard = new NavigationKeystrokeWizard(client.getKeyboardManager(), this);
    	
    	this.getEventManager().fireCanCancel(true);
    	this.getEventManager().fireCanFinish(false);
    	this.getStepList().setStepIndex(0);
    	
    	keystrokeWizard.addKeystrokes();
    }

    /**
     * Cancel the wizard.
     */
    public void cancel() {
		// Cancel undoes nothing here. The event is fired and cleanup runs, with no exception
		// handling.
		this.getStepList().fireEvent ("cancelledWizard",null);
		this.cleanup ();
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
     	//Discard all selected objects
        client.getClientManager().getSelectedObjectList().clear();
        // This cleanup leaves the detail panel and the client object state untouched. It only
        // clears the selection, detaches the wizard and repaints.
        client.getWorkspace().setWizard(null);
        client.repaintMap();
        
        // Matches the addKeystrokes call in start.
        keystrokeWizard.removeKeystrokes();
    }
    
    /**
     * The internal name of the wizard.
     * 
     * @return the wizard couple code
     */
    public String getInternalName() {
        return InventorySuiteClient.WIZARD_REMOVE_INVENTORY_ITEM;
    }

    /**
     * The user-visible name.
     * @return the wizard's name as string
     */
    public String getUserName() {
        return Settings.getLanguage ( "inventarisatie_suite.procedure.delete.user.name", "Verwijder inventaris");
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
     * Move to the next step.
     * 
     */
	public void nextComponent() {
		// Sets the index directly instead of calling nextStep. The list holds one step, so index 0
		// becomes 1.
		getStepList().setStepIndex(getStepList().getStepIndex()+1);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#getMeasureObject()
	 */
	@Override
	public MeasureObject getMeasureObject() {
		// This wizard keeps no measure object, theme, snapshots or geometry step. The getters
		// below return null or false, and the clear methods do nothing.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#clearMeasuredObject()
	 */
	@Override
	public void clearMeasuredObject() {
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#getAddPanoramaSnapshots()
	 */
	@Override
	public IPanoramaViewer getAddPanoramaSnapshots() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#clearAddPanoramaSnapshots()
	 */
	@Override
	public void clearAddPanoramaSnapshots() {
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#getTheme()
	 */
	@Override
	public String getTheme() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#clearTheme()
	 */
	@Override
	public void clearTheme() {
		
	}

	/**
	 * Always false, since no photo snapshot is taken in this wizard.
	 */
	@Override
	public boolean getAddPhotoSnapshot() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#clearAddPhotoSnapshot()
	 */
	@Override
	public void clearAddPhotoSnapshot() {
		
	}	

	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#getNextObjectAction()
	 */
	@Override
	public ToolAction getNextObjectAction() {
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard#getGeometryStep()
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

}
