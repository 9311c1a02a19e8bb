/*
 * Runs a one-step wizard that exports a theme, with a flag that decides whether snapshots,
 * documents and point clouds are exported too. start reads the flag only while it builds a new
 * SelecteerThemaExportStap, so the setter must be called before start to have an effect. start
 * also rebuilds the step list, allows cancel but not finish, selects step 0 and adds the
 * keystrokes. cancel empties the list, detaches the wizard and removes the keystrokes. finish does
 * the same and then repaints the map.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.thema.SelecteerThemaExportStap;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * Wizard to export a theme.
 */
public class ExportWizard implements I_Wizard {

	private InventorySuiteClient client;
	private WizardStepList stepList;
	private WizardEventManager eventManager;
	private NavigationKeystrokeWizard keystrokeWizard;
	/**
	 * Set to false in the constructor. Its value is passed by value into each step that start
	 * builds, so a later change does not reach a step that already exists.
	 */
	private boolean exportSnapshotsAndDocumentsAndPointclouds;

	public ExportWizard(InventorySuiteClient client) {
		this.client = client;
		stepList = new WizardStepList(this);
		eventManager = new WizardEventManager();
		keystrokeWizard = new NavigationKeystrokeWizard(this.client.getKeyboardManager(), this);
		exportSnapshotsAndDocumentsAndPointclouds = false;
	}

	/**
	 * @see I_Wizard#start()
	 */
	public void start() {
		final String stepName = Settings.getLanguage("inventarisatie_suite.procedure.theme.export.step.select.name", "Export theme");
		final String stepTooltip = Settings.getLanguage("inventarisatie_suite.procedure.theme.export.step.select.tooltip",
				"Export a theme");
		// The wizard keeps no field for this step; only the step list holds it.
		final SelecteerThemaExportStap stap = new SelecteerThemaExportStap(client, this, stepName, stepTooltip,
				exportSnapshotsAndDocumentsAndPointclouds);

		// Clearing before adding keeps a restarted wizard at one step.
		stepList.clear();
		stepList.add(stap);

		getEventManager().fireStepConfigurationChange();
		getEventManager().fireCanCancel(true);
		// Finish starts disabled, and nothing in this class enables it.
		getEventManager().fireCanFinish(false);

		getStepList().setStepIndex(0);
		keystrokeWizard.addKeystrokes();
	}

	public void nextComponent() {
		// Changes the index by one in either direction; any range check is left to WizardStepList.
		getStepList().setStepIndex(getStepList().getStepIndex() + 1);
	}

	public void previousComponent() {
		getStepList().setStepIndex(getStepList().getStepIndex() - 1);
	}

	/**
	 * Affects only the steps that later start calls build.
	 */
	public void setExportSnapshotsAndDocumentsAndPointclouds(boolean exportSnapshotsAndDocumentsAndPointclouds) {
		this.exportSnapshotsAndDocumentsAndPointclouds = exportSnapshotsAndDocumentsAndPointclouds;
	}

	/**
	 * @see I_Wizard#cancel()
	 */
	public void cancel() {
		stepList.clear();
		// Null tells the workspace that no wizard is active any more.
		client.getWorkspace().setWizard(null);
		keystrokeWizard.removeKeystrokes();
	}

	/**
	 * @see I_Wizard#finish()
	 */
	public void finish() {
		// Shares the cancel teardown, then redraws the map.
		cancel();
		client.repaintMap();
	}

	/**
	 * @see I_Wizard#getInternalName()
	 */
	public String getInternalName() {
		return InventorySuiteClient.WIZARD_EXPORT_THEME;
	}

	/**
	 * @see I_Wizard#getUserName()
	 */
	public String getUserName() {
		return Settings.getLanguage("inventarisatie_suite.procedure.theme.export.user.name", "Export to Shape/OVF-file");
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
