/*
 * Drives fast registration of inventory objects through one RegistrationStep, which is made on the
 * first start and kept for later runs. start puts the client into fast-inventory mode and fills
 * the theme combo. When the active dataset maps to a theme, start selects that theme in the combo.
 * It then starts registration, stops the detail panel from following the selection and enables
 * both cancel and finish. The Next Object action clears only the measured object and the object
 * id, then prepares the step for a new object. cancel and finish both end in endFastInventory,
 * which restores the panels, resets the state and detaches the wizard.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.stappen.EditPropertiesStep;
import com.torvibex.app.ext.inventory_suite.stappen.GeometryStep;
import com.torvibex.app.ext.inventory_suite.stappen.InventoryObject;
import com.torvibex.app.ext.inventory_suite.stappen.RegistrationStep;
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
 * Wizard for fast registration of objects.
 */
public class FastInventoryWizard implements I_InventoryItemWizard, ToolAction.Listener {

	private InventorySuiteClient client;
	private WizardStepList stepList;
	private WizardEventManager eventManager;
	private MeasureObject measureObject;
	/**
	 * These per-run values, with measureObject and addPhotoSnapshot, are set back to null or false
	 * by resetState when the wizard ends.
	 */
	private String theme;	
	private boolean addPhotoSnapshot;
	/**
	 * Made once per wizard and registered with the client's keyboard manager. This wizard is its
	 * listener, so presses reach actionPerformed.
	 */
	private ToolAction nextObjectAction; 
	
	private RegistrationStep registrationStap;
	/**
	 * Made new in every start, so getComponent and endFastInventory need start to have run first.
	 */
	private NavigationKeystrokeWizard keystrokeWizard;

	public FastInventoryWizard(InventorySuiteClient client) {
		this.client = client;
		this.stepList = new WizardStepList(this);
		this.eventManager = new WizardEventManager();
		
		nextObjectAction = ToolActionFactory.create("", "inventarisatie_suite.fast.inventory.step.registration.next.object.button", "Next Object", "", this);
		this.client.addActionToKeyboardManager(nextObjectAction);
	}
	
	/**
	 * @return the nextObjectAction
	 */
	@Override
	public ToolAction getNextObjectAction() {
		return nextObjectAction;
	}

	/**
	 * @see I_Wizard#nextComponent()
	 */
	public void nextComponent() {
		// Unlike the other wizards here, moves forward through the list's nextStep instead of
		// setting an index.
		stepList.nextStep();
	}
	
	/**
	 * Uses registrationStap, so start must have run before this is called.
	 */
	private void resetState() {
		client.setObjectId(null, true);		
		client.setObjectTheme(null);
		registrationStap.reset(true);
		registrationStap.stopRegistration();
		measureObject = null;
		theme = null;
		addPhotoSnapshot = false;
	}
	
	/**
	 * @see I_Wizard#start()
	 */
	public void start() {
		client.setFastInventory(true);
		client.getInventarisatiePanel().getDetailPanel().setWizardAssistantPanel(false);
		// The step is made once and reused across runs; resetState puts it back to its start state
		// on every exit instead.
		if (registrationStap == null) {
			String stapNaam = Settings.getLanguage("inventarisatie_suite.fast.inventory.registration.naam.step", "Registration");
			String stapTooltip = Settings.getLanguage("inventarisatie_suite.fast.inventory.registration.tooltip.step", "Fast registration new objects");
			registrationStap = new RegistrationStep(client, this, stapNaam, stapTooltip);
		}
		
		// Clearing and then adding keeps the list at one step across restarts.
		stepList.clear();
		stepList.add(registrationStap);
		keystrokeWizard = new NavigationKeystrokeWizard(this.client.getKeyboardManager(), this);
		getEventManager().fireStepConfigurationChange();
		// The combo is filled before a theme is selected in it below.
		registrationStap.fillThemesComboModel();
		String activeDataSetName = client.getClientManager().getActiveDataSetName();
		Message.print("FastInventoryWizard", "Active dataset is " + activeDataSetName);
		// This local variable hides the theme field. The theme found here is only used to select
		// an entry in the combo and is never stored in the field.
		String theme = null;
		if (activeDataSetName != null) {
			theme = client.getThemeByDataSetName(activeDataSetName);			
		}
		Message.print("FastInventoryWizard", "Selected theme " + theme);
		// With no active dataset, or no theme for it, the combo is left as it was filled.
		if (theme != null) {
			registrationStap.setComboBoxWithThemes(theme);
		}
		registrationStap.startRegistration();
		
		// The detail panel stops following the selection during registration; endFastInventory
		// turns this back on.
		client.getDetailPanel().setListenToSelection(false);
		client.getDetailPanel().setMemorizeToolbarVisible(true);
		client.getMeasureManager().refresh(false);

		getEventManager().fireCanCancel(true);
		// Unlike the other wizards here, finish is enabled from the start.
		getEventManager().fireCanFinish(true);
		getStepList().setStepIndex(0);
		keystrokeWizard.addKeystrokes();
	}

	/**
	 * @see I_Wizard#cancel()
	 */
	public void cancel() {
		// Any exception in this block is logged and not rethrown. If it happens before
		// endFastInventory, that teardown is not reached.
		try {
			InventoryObject object = registrationStap.getInventoryObject();
			if (object != null) {
				// The current object is removed only while the Next Object action is enabled;
				// otherwise it is kept.
				if (nextObjectAction.isEnabled()) {
					boolean removeObject = client.removeInventoryObject(object);
					Message.print("FastInventoryWizard", "Remove inventory-object : " +  removeObject);
				}
			}
			// Listeners get the cancel event before the teardown, while the step is still in the
			// list.
			getStepList().fireEvent("cancelledWizard", null);
			endFastInventory();
		} catch (Exception e) {
			Message.printError("FastInventoryWizard", e, "Error while cancel Fast Inventory Wizard");
		}
	}

	/**
	 * @see I_Wizard#finish()
	 */
	public void finish() {
		// Unlike cancel, finish removes no object; it only fires its own event before the shared
		// teardown.
		getStepList().fireEvent("stoppedWizard", null);
		endFastInventory();
	}
	
	/**
	 * Undoes what start set: fast mode, the assistant panel, selection listening and the toolbar
	 * go back to their normal values. Then the shared state is reset and the wizard leaves the
	 * workspace.
	 */
	private void endFastInventory() {
		client.setFastInventory(false);
		client.getInventarisatiePanel().getDetailPanel().setWizardAssistantPanel(true);
		client.getInventarisatiePanel().getZoekPanel().refreshZoekPanel();
		client.getDetailPanel().setListenToSelection(true);
		client.getDetailPanel().setMemorizeToolbarVisible(false);
		client.getDetailPanel().clearAnnotationDataSet();
		// resetState also stops registration on the step.
		resetState();
		client.getMeasureManager().stop();
		client.getClientManager().getSelectedObjectList().clear();
		client.activatedSelectFunction();
		this.client.getWorkspace().setWizard(null);
		this.client.repaintMap();
		keystrokeWizard.removeKeystrokes();
	}

	/**
	 * @see I_Wizard#getInternalName()
	 */
	public String getInternalName() {
		return InventorySuiteClient.WIZARD_FAST_REGISTRATION;
	}

	/**
	 * @see I_Wizard#getUserName()
	 */
	public String getUserName() {
		return Settings.getLanguage("inventarisatie_suite.fast.inventory.user.name", "Fast Inventory");
	}
	
	@Override
	public WizardStepList getStepList() {
		return stepList;
	}

	/**
	 * @see I_Wizard#getComponent()
	 */
	public JComponent getComponent() {
		return keystrokeWizard.getWizardComponent();
	}

	/**
	 * @see I_Wizard#getHelpComponent()
	 */
	public JComponent getHelpComponent() {
		return null;
	}

	@Override
	public WizardEventManager getEventManager() {
		return eventManager;
	}

	/**
	 * @see I_Wizard#hasTableOfContent()
	 */
	public boolean hasTableOfContent() {
		return false;
	}

	/**
	 * @see I_Wizard#isSingleStep()
	 */
	public boolean isSingleStep() {
		return false;
	}

	public void setMeasureObject(MeasureObject object) {
		Message.print("FastInventoryWizard", "MeasureObject : " + object);
		this.measureObject = object;
	}
	
	public RegistrationStep getRegistrationStep() {
		return registrationStap;
	}

	@Override
	public MeasureObject getMeasureObject() {
		return measureObject;
	}

	@Override
	public void clearMeasuredObject() {
		measureObject = null;
	}
	
	@Override
	public void completedFalse() {
		
	}
	
	@Override
	public IPanoramaViewer getAddPanoramaSnapshots() {
		// This wizard has no panorama snapshots, so it returns null.
		return null;
	}
	
	@Override
	public void clearAddPanoramaSnapshots() {
	}

	@Override
	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	@Override
	public void clearTheme() {
		theme = null;
	}

	@Override
	public boolean getAddPhotoSnapshot() {
		return addPhotoSnapshot;
	}
	
	@Override
	public void clearAddPhotoSnapshot() {
		addPhotoSnapshot = false;
	}	

	@Override
	public GeometryStep getGeometryStep() {
		// This wizard has no geometry step or properties step, so both getters return null.
		return null;
	}

	@Override
	public EditPropertiesStep getEditPropertiesStep() {
		return null;
	}

	@Override
	public void previousStep() {
	}

	public void setAddPhotoSnapshot(boolean addPhotoSnapshot) {
		this.addPhotoSnapshot = addPhotoSnapshot;
	}
	
	/**
	 * Clears only the per-object state. The theme and the photo flag stay, so the next object uses
	 * the same settings.
	 */
	public void reset() {
		clearMeasuredObject();
		client.setObjectId(null, true);
		registrationStap.resetNextObject();
	}

	/**
	 * @see ToolAction.Listener#actionPerformed(ToolAction)
	 */
	@Override
	public void actionPerformed(ToolAction action) {
		// Any other action is ignored.
		if (action == nextObjectAction) {
			Message.print("FastInventoryWizard", "Next Object");
			reset();
		}
	}
	
	public void setInventoryTheme(String theme) {
		// Forwards to the step, so start must have built it first.
		registrationStap.setInventoryTheme(theme);
	}
}
