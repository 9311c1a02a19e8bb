/*
 * Runs a one-step wizard that imports MAMT data. start rebuilds the step list with a new
 * ImportMamtStep, stops the detail panel from following the selection and shows its memorize
 * toolbar. It then allows cancel but not finish, selects step 0 and adds the keystrokes. cancel
 * and finish differ only in the event they fire to the step list. Both then call resetAfterWizard,
 * which clears the step, restores the panels, empties the selection, detaches the wizard and
 * removes the keystrokes.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.thema.ImportMamtStep;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * Wizard to import MAMT data.
 */
public class ImportMamtWizard implements I_Wizard {

	private InventorySuiteClient client;
	private WizardStepList stepList;
	private WizardEventManager eventManager;
	private NavigationKeystrokeWizard keystrokeWizard;
	/**
	 * Null until start; resetAfterWizard calls clear on it, so start must run before cancel or
	 * finish.
	 */
	private ImportMamtStep importStep;

	public ImportMamtWizard(InventorySuiteClient client) {
		this.client = client;
		this.stepList = new WizardStepList(this);
		this.eventManager = new WizardEventManager();
		keystrokeWizard = new NavigationKeystrokeWizard(this.client.getKeyboardManager(), this);
	}

	/**
	 * @see I_Wizard#start()
	 */
	public void start() {
		String stepName = Settings.getLanguage("inventarisatie_suite.import_mamt.step1.name", "Import");
		String stepTooltip = Settings.getLanguage("inventarisatie_suite.import_mamt.step1.tooltip", "Import MAMT data");
		importStep = new ImportMamtStep(client, this, stepName, stepTooltip);

		// Clearing first keeps a restarted wizard at one step.
		stepList.clear();
		stepList.add(importStep);

		getEventManager().fireStepConfigurationChange();

		// resetAfterWizard switches both panel settings back.
		client.getDetailPanel().setListenToSelection(false);
		client.getDetailPanel().setMemorizeToolbarVisible(true);

		getEventManager().fireCanCancel(true);
		// Finish starts disabled, and nothing in this class enables it.
		getEventManager().fireCanFinish(false);
		getStepList().setStepIndex(0);

		keystrokeWizard.addKeystrokes();
	}

	private void resetAfterWizard() {
		// The import step is cleared before the search panel is refreshed and the selection is
		// emptied.
		importStep.clear();
		client.getInventarisatiePanel().getZoekPanel().refreshZoekPanel();
		client.getDetailPanel().setListenToSelection(true);
		client.getDetailPanel().setMemorizeToolbarVisible(false);
		client.getClientManager().getSelectedObjectList().clear();
		client.activatedSelectFunction();
		this.client.getWorkspace().setWizard(null);
		this.client.repaintMap();
		keystrokeWizard.removeKeystrokes();
	}

	/**
	 * @see I_Wizard#cancel()
	 */
	public void cancel() {
		// The event is fired before the teardown, so listeners still find the step in the list.
		getStepList().fireEvent("cancelledWizard", null);

		resetAfterWizard();
	}

	/**
	 * @see I_Wizard#finish()
	 */
	public void finish() {
		// Same as cancel except for the event name that listeners receive.
		getStepList().fireEvent("stoppedWizard", null);

		resetAfterWizard();
	}

	/**
	 * @see I_Wizard#getInternalName()
	 */
	public String getInternalName() {
		return InventorySuiteClient.WIZARD_IMPORT_MAMT;
	}

	/**
	 * @see I_Wizard#getUserName()
	 */
	public String getUserName() {
		return Settings.getLanguage("inventarisatie_suite.import_mamt.user_name", "Import MAMT");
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
}
