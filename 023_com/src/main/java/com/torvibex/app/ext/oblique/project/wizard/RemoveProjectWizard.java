package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.local.wizard.SetupWizard;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;

/**
 * This class is used to create the wizard in charge to allow the user to choose
 * the project to be removed
 */
public final class RemoveProjectWizard {
	/**
	 * Static factory only; it is never instantiated.
	 */
	private RemoveProjectWizard() {
	}

	/**
	 * Init the wizard elements
	 * 
	 * @param ctx
	 *            the wizard Context
	 * @param viewerManager
	 *            The viewerManager
	 * @return The initialized wizard, or null if it could not be created
	 */
	public static SetupWizard createRemoveProjectWizard(
			SetupWizard.Context ctx, ObliqueViewerManager viewerManager) {
		SetupWizard wiz = null;
		try {
			String username = Settings.getLanguage(
					"oblique.project.remove.username", "Remove Project");
			wiz = new SetupWizard(ctx, "ObliqueRemoveProject", 
					username, null);

			// The same step class gets 2 here and 1 in OpenProjectWizard.
			ChooseProjectStep chooseProjectStep = new ChooseProjectStep(wiz,
					viewerManager, 2);
			I_WizardStep[] stepTab = { chooseProjectStep };
			wiz.setSteps(stepTab);
		} catch (Exception ex) {
			// Failure is logged and returns null; callers must check before initialising.
			Message.printError("RemoveProjectWizard", ex,
					"Error while creating the remove-project wizard");
			wiz = null;
		}
		return wiz;
	}

	/**
	 * Cancel is enabled and Finish disabled before start() is called.
	 */
	public static void initialiseRemoveProjectWizard(SetupWizard wiz) {
		wiz.getEventManager().fireCanCancel(true);
		wiz.getEventManager().fireCanFinish(false);
		wiz.start();
	}

	/**
	 * Assumes step 0 is the ChooseProjectStep built by createRemoveProjectWizard, otherwise a
	 * ClassCastException is thrown.
	 */
	public static void setFocusOnComponent(SetupWizard wiz) {
		ChooseProjectStep chooseProjectStep = (ChooseProjectStep) wiz
				.getSteps()[0];
		chooseProjectStep.setFocus();
	}

	public static ChooseProjectStep getChooseProjectStep(SetupWizard wiz) {
		return ((ChooseProjectStep) wiz.getSteps()[0]);
	}
}
