/*
 * Wizard with one RegistrationStep, driven by the feature extraction client. start() builds a
 * fresh step, the panel and the event state, starts registration, shows the attribute panel and
 * brings the mapping tab to the front. cancel deletes the step's object and fires
 * "cancelledWizard"; finish fires "stoppedWizard". Both then stop registration, hide the assistant
 * panel and detach the wizard from the workspace. cancel and finish require a prior start(), since
 * registrationStep is null before it.
 */
package com.torvibex.app.ext.feature_extraction.client;

import com.torvibex.app.ext.feature_extraction.FeatureExtractionClient;
import com.torvibex.app.ext.feature_extraction.steps.RegistrationStep;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.JComponent;

public class RegistrationWizard implements I_Wizard {

	private FeatureExtractionClient client;
	private WizardStepList stepList;
	private WizardEventManager eventManager;
	private JComponent component;
	private RegistrationStep registrationStep;

	public RegistrationWizard(FeatureExtractionClient client) {
		this.client = client;
		stepList = new WizardStepList(this);
		eventManager = new WizardEventManager();
	}

	/**
	 * Advances the step list to its next step.
	 */
	public void nextComponent() {
		stepList.nextStep();
	}

	@Override
	public void start() {
		String registrationStepName = Settings.getLanguage("feature_extraction.registration.step.name", "Registration");
		String registrationStepTooltip = Settings.getLanguage("feature_extraction.registration.step.tooltip",
				"Registration new objects");

		// A new step is created on every start and replaces the old one after the list is cleared,
		// so no state carries over between runs.
		registrationStep = new RegistrationStep(client, this, registrationStepName, registrationStepTooltip);
		stepList.clear();
		stepList.add(registrationStep);
		
		// The panel is built only after the step list holds the step; listeners are then told the
		// step configuration changed.
		component = WizardStyle.wizardPanel(this);
		getEventManager().fireStepConfigurationChange();

		registrationStep.startRegistration();
		registrationStep.startStep();

		client.setWizardAssistantPanel(true);
		PanoramaExtensionUtils.mappingTabToFront(client.getApplication());
		getEventManager().fireCanCancel(true);
		getEventManager().fireCanFinish(true);

		// Selects the single step at index 0.
		getStepList().setStepIndex(0);
	}

	@Override
	public void cancel() {
		// The object is deleted before the cancel event fires, so the work is discarded.
		registrationStep.deleteObject();
		getStepList().fireEvent("cancelledWizard", null);
		stopWizard();
	}

	@Override
	public void finish() {
		getStepList().fireEvent("stoppedWizard", null);
		stopWizard();
	}

	private void stopWizard() {
		registrationStep.stopRegistration();
		registrationStep.stopStep();

		client.setWizardAssistantPanel(false);
		
		// Detaches the wizard from the workspace, undoing the client's setWizard call in
		// activateWizard.
		client.getApplication().getWorkspace().setWizard(null);
	}

	@Override
	public String getInternalName() {
		return FeatureExtractionClient.WIZARD_REGISTRATION;
	}

	@Override
	public String getUserName() {
		return Settings.getLanguage("feature_extraction.registration.username", "Registration");
	}

	@Override
	public WizardStepList getStepList() {
		return stepList;
	}

	@Override
	public JComponent getComponent() {
		return component;
	}

	@Override
	public JComponent getHelpComponent() {
		return null;
	}

	@Override
	public WizardEventManager getEventManager() {
		return eventManager;
	}

	@Override
	public boolean hasTableOfContent() {
		return false;
	}

	@Override
	public boolean isSingleStep() {
		return false;
	}

	public RegistrationStep getRegistrationStep() {
		return registrationStep;
	}
}
