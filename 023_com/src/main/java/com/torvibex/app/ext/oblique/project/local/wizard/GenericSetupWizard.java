/*
 * Creates and starts the oblique project setup wizard. createSetupWizard chooses the edit or
 * import title and returns null if construction throws. initialiseSetupWizard disables cancel and
 * enables finish before starting the wizard, then fires a step-state change.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

public final class GenericSetupWizard {
	private GenericSetupWizard() {
	}

	
	/** Create the setup wizard */
	public static SetupWizard createSetupWizard(SetupWizard.Context context, boolean importing) {
		try {
			String title = Settings.getLanguage("oblique.project.edit.username", "Edit Project");
			if (importing)
				title = Settings.getLanguage("oblique.project.import.username", "Import Project");
			SetupWizard setupWizard = new SetupWizard(context, "ObliqueEditProject", title, null);
			return setupWizard;
		}
		catch (Exception e) {
			Message.printError(GenericSetupWizard.class.getSimpleName(), e, "Error while creating the setup wizard");
			return null;
		}
	}
	
	public static void initialiseSetupWizard(SetupWizard setupWizard) {
		setupWizard.getEventManager().fireCanCancel(false);
		setupWizard.getEventManager().fireCanFinish(true);
		setupWizard.start();
		setupWizard.getEventManager().fireStepStatesChange();
	}
}
