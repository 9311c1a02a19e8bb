package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

/**
 * Static helper creating the wizard used to close a Run
 */
public final class CloseRunWizard {

    /**
     * Not instantiable
     */
    private CloseRunWizard() {
    }

    /**
     * Create a wizard to close a Mapping Resource
     *
     * @param context Context
     * @param viewer Reference to the Panorama viewer
     * @return The wizard
     */
    public static StandardWizard createCloseRunWizard(StandardWizard.Context context,
            PanoramaViewer viewer) {

        try {

            String wizardUsername = Settings.getLanguage("ext_panorama.run.close.username", "Close Mapping Resource");

            // The wizard holds a single step.
            StandardWizard wizard = new StandardWizard(context, "CloseMappingResource", wizardUsername, false, true, null);

            CloseRunStep closeRunStep = new CloseRunStep(wizard, viewer);

            wizard.setSteps(new I_WizardStep[]{closeRunStep});

            return wizard;

        } catch (Exception ex) {
            // Returns null on any failure, so callers must check the result.
            Message.printError("CloseRunWizard", ex, "Error while creating the close Mapping Resource wizard");
            return null;
        }

    }

    /**
     * Initialise the wizard
     *
     * @param wizard Wizard
     */
    public static void initialiseCloseRunWizard(StandardWizard wizard) {

        // Before start, only cancelling is possible; the step enables finishing after a successful
        // close.
        wizard.getEventManager().fireCanCancel(true);
        wizard.getEventManager().fireCanFinish(false);
        wizard.start();

    }

}
