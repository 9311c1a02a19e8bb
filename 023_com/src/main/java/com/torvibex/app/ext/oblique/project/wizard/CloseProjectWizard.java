package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.local.wizard.SetupWizard;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;

/**
 * Wizard used to close the currently opened oblique project.
 */
public final class CloseProjectWizard {

    /** Utility class, not instantiable. */
    private CloseProjectWizard() {
    }

    /**
     * Creates the close-oblique-project wizard.
     *
     * @param context Wizard context
     * @param viewerManager Viewer manager associated to the wizard.
     * @return The close-oblique-project wizard.
     */
    public static SetupWizard createCloseProjectWizard(final SetupWizard.Context context, 
            final ObliqueViewerManager viewerManager) {
        // Construction errors are logged and give a null wizard, which callers must check before
        // initialising.
        try {
            final String name = Settings.getLanguage("oblique.project.close.username",
                    "Close Project");

            SetupWizard wizard = new SetupWizard(context,
                    "ObliqueCloseProject", name, null);
            CloseProjectStep closeProjectStep = new CloseProjectStep(wizard, 
                    viewerManager);
            wizard.setSteps(new I_WizardStep[]{closeProjectStep});

            return wizard;
        } catch (Exception e1) {
            Message.printError("CloseProjectWizard", e1,
                    "Error while creating the close-project wizard");
            return null;
        }
    }

    /**
     * Prepares and starts the close-oblique-project wizard.
     *
     * @param wizard Wizard to initialize.
     */
    public static void initialiseCloseProjectWizard(final SetupWizard wizard) {
        wizard.getEventManager().fireCanCancel(true);
        // Finish stays disabled until CloseProjectStep closes a project.
        wizard.getEventManager().fireCanFinish(false);
        wizard.start();
    }
}
