package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

import java.util.ArrayList;

/**
 * Static methods used to create and initialise a setup wizard.
 */
public final class GenericSetupWizard {

	public static final String STATUS_DONE = "Done";
	public static final String STATUS_IMPORTING = "Importing";
	public static final String STATUS_ERROR = "Error";
	public static final String STATUS_CANCELED = "Canceled";
	public static final String STATUS_NOTHING = "";

	/**
	 * Full step list captured on the first reinitialisation. setSteps replaces the wizard's steps,
	 * so filtering a later wizard.getSteps() would lose steps removed earlier.
	 */
	private static I_WizardStep[] cachedSteps = null;

	private GenericSetupWizard() {
	}

	/**
	 * Creates the setup wizard to import a Mapping resource.
	 * 
	 * @return the wizard, or null if it could not be created
	 */
	public static StandardWizard createSetupWizard(StandardWizard.Context context, boolean metaImport, boolean closable) {
		// Any exception while building the wizard is logged and turned into a null result.
		try {
			// reset cached steps so that they're not used in the various setup wizards.
			cachedSteps = null;

			// Get the title of the new wizard.
			String title = Settings.getLanguage("ext_panorama.setup.username", "Edit Mapping Resource");
			if (metaImport) {
				title = Settings.getLanguage("ext_panorama.run.import.username", "Import Mapping Resource");
			}

			return new StandardWizard(context, "Setup", title, closable, false, null);
		} catch (Exception e) {
			Message.printError("GenericSetupWizard", e, "Error while creating the setup wizard");
			return null;
		}
	}

	/**
	 * Initializes the specified wizard, preparing it to be displayed.
	 */
	public static void initialiseSetupWizard(StandardWizard wizard) {
		wizard.getEventManager().fireCanCancel(true);
		wizard.getEventManager().fireCanFinish(false);

		wizard.start();
	}

	/**
	 * Reinitializes the wizard, keeping the missing panorama and missing planar deletion steps only when requested.
	 */
	public static void initialiseSetupWizard(StandardWizard wizard, boolean keepPanorama, boolean keepPlanar) {
		wizard.getEventManager().fireCanCancel(true);
		wizard.getEventManager().fireCanFinish(false);

		ArrayList steps = new ArrayList();

		// Captured only once, so a later call can add back steps that an earlier call left out.
		if (cachedSteps == null) {
			cachedSteps = wizard.getSteps();
		}

		// Add the panorama and planar deletion steps only when requested
		for (int i = 0; i < cachedSteps.length; i++) {
			I_WizardStep step = cachedSteps[i];
			if (step instanceof DeleteMissingPanoramaStep) {
				if (keepPanorama) {
					steps.add(step);
				}
			} else if (step instanceof DeleteMissingPlanarStep) {
				if (keepPlanar) {
					steps.add(step);
				}
			} else {
				steps.add(step);
			}
		}

		wizard.setSteps((I_WizardStep[]) steps.toArray(new I_WizardStep[0]));

		wizard.start();
	}

	/**
	 * Sets the specified wizard to not be cancellable and enables the finish button.
	 */
	public static void cancelSetupWizard(StandardWizard wizard) {
		// Cancel is disabled and finish enabled, the reverse of the state set when the wizard is
		// initialised.
		wizard.getEventManager().fireCanCancel(false);
		wizard.getEventManager().fireCanFinish(true);
		wizard.getEventManager().fireStepStatesChange();
	}
}
