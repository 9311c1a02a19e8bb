/*
 * Runs a one-step wizard that adds objects to a theme. The constructor builds the step list, the
 * event manager and the keystroke helper once. Each call to start then makes a new
 * SelecteerThemaAddStap, puts it in the list as the only step, allows cancel but not finish,
 * selects step 0 and adds the keystrokes. finish runs the same teardown as cancel: it empties the
 * list, detaches the wizard from the workspace and removes the keystrokes, then repaints the map.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.thema.SelecteerThemaAddStap;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * Wizard to add objects to an existing theme.
 */
public class AddWizard implements I_Wizard {

	private InventorySuiteClient client;
	private WizardStepList stepList;
	private WizardEventManager eventManager;
	/**
	 * Null until the first start, and replaced by a new step on every start.
	 */
	private SelecteerThemaAddStap addStap;
	private NavigationKeystrokeWizard keystrokeWizard;

	public AddWizard(InventorySuiteClient client) {
		this.client = client;
		this.stepList = new WizardStepList(this);
		this.eventManager = new WizardEventManager();
		keystrokeWizard = new NavigationKeystrokeWizard(this.client.getKeyboardManager(), this);
	}

	/**
	 * Has no effect before start, because no step exists yet to receive the file name.
	 */
	public void setNewResourceFile(final String fullFileName) {
		if (addStap != null) {
			addStap.setNewResourceFile(fullFileName);
		}
	}

	/**
	 * @see I_Wizard#start()
	 */
	public void start() {
		String stepName = Settings.getLanguage("inventarisatie_suite.procedure.theme.add.step.select.name", "Add");
		String stepTooltip = Settings.getLanguage("inventarisatie_suite.procedure.theme.add.step.select.tooltip",
				"Add objects to theme");
		addStap = new SelecteerThemaAddStap(client, this, stepName, stepTooltip);

		// Clearing first keeps a restarted wizard at exactly one step instead of adding to the old
		// list.
		stepList.clear();
		stepList.add(addStap);

		getEventManager().fireStepConfigurationChange();
		getEventManager().fireCanCancel(true);
		// Finish starts disabled, and nothing in this class turns it on.
		getEventManager().fireCanFinish(false);

		getStepList().setStepIndex(0);
		keystrokeWizard.addKeystrokes();
	}

	/**
	 * Moves the index by one without a range check of its own; WizardStepList decides what an
	 * index outside the list does.
	 */
	public void nextComponent() {
		getStepList().setStepIndex(getStepList().getStepIndex() + 1);
	}

	public void previousComponent() {
		getStepList().setStepIndex(getStepList().getStepIndex() - 1);
	}

	/**
	 * @see I_Wizard#cancel()
	 */
	public void cancel() {
		stepList.clear();
		// Passing null detaches this wizard from the workspace.
		client.getWorkspace().setWizard(null);
		keystrokeWizard.removeKeystrokes();
	}

	/**
	 * @see I_Wizard#finish()
	 */
	public void finish() {
		// Finishing reuses the whole cancel teardown and only adds the map repaint.
		cancel();
		client.repaintMap();
	}

	/**
	 * @see I_Wizard#getInternalName()
	 */
	public String getInternalName() {
		return InventorySuiteClient.WIZARD_ADD_THEME;
	}

	/**
	 * @see I_Wizard#getUserName()
	 */
	public String getUserName() {
		return Settings.getLanguage("inventarisatie_suite.procedure.theme.add.user.name", "Add to Theme");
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
