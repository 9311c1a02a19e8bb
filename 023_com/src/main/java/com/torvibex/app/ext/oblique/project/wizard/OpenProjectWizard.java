package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.local.wizard.SetupWizard;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;

/**
 * This class is used to create the wizard in charge to allow the user to open a
 * project
 */
public final class OpenProjectWizard {
	/**
	 * Static factory only; it is never instantiated.
	 */
	private OpenProjectWizard() {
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
	public static SetupWizard createOpenProjectWizard(
			SetupWizard.Context ctx, ObliqueViewerManager viewerManager) {
		SetupWizard wiz = null;
		try {
			String username = Settings.getLanguage(
					"oblique.project.open.username", "Open Project");
			wiz = new SetupWizard(ctx, "ObliqueOpenProject", 
					username, null);

			// The same step class gets 1 here and 2 in RemoveProjectWizard.
			ChooseProjectStep chooseProjectStep = new ChooseProjectStep(wiz,
					viewerManager, 1);
			I_WizardStep[] stepTab = { chooseProjectStep };
			wiz.setSteps(stepTab);
		} catch (Exception ex) {
			Message.printError("OpenProjectWizard", ex,
					"Error while creating the open-project wizard");
			wiz = null;
		}
		return wiz;
	}

	/**
	 * Cancel is enabled and Finish disabled before start() is called.
	 */
	public static void initialiseOpenProjectWizard(SetupWizard wiz) {
		wiz.getEventManager().fireCanCancel(true);
		wiz.getEventManager().fireCanFinish(false);
		wiz.start();
	}

	/**
	 * Assumes step 0 is the ChooseProjectStep built by createOpenProjectWizard. A wizard built
	 * elsewhere throws ClassCastException here.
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
