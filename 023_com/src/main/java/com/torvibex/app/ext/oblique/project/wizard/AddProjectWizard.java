package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.local.wizard.SetupWizard;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;

/**
 * Wizard used to select and add an existing oblique project.
 */
public final class AddProjectWizard {

    /** Utility class, not instantiable. */
    private AddProjectWizard() {
    }

    /**
     * Creates the add-oblique-project wizard.
     *
     * @param context Wizard context
     * @param viewerManager Viewer manager associated to the wizard.
     * @return The add-oblique-project wizard.
     */
    public static SetupWizard createAddProjectWizard(final SetupWizard.Context context, 
            final ObliqueViewerManager viewerManager) {
        // Any failure while building the wizard is logged and turns into a null return, so callers
        // must check for null before initialising.
        try {
            final String name = Settings.getLanguage("oblique.project.add.username",
                    "Add Project");

            SetupWizard wizard = new SetupWizard(context, "ObliqueAddProject", 
                    name, null);
            AddProjectStep addProjectStep = new AddProjectStep(wizard, 
                    viewerManager);
            wizard.setSteps(new I_WizardStep[]{addProjectStep});

            return wizard;
        } catch (Exception e1) {
            Message.printError("AddProjectWizard", e1, 
                    "Error while creating the add-project wizard");
            return null;
        }
    }

    /**
     * Prepares and starts the add-oblique-project wizard.
     *
     * @param wizard Wizard to initialize.
     */
    public static void initialiseAddProjectWizard(final SetupWizard wizard) {
        wizard.getEventManager().fireCanCancel(true);
        // Finish starts disabled; AddProjectStep enables it only after a project is added and
        // opened.
        wizard.getEventManager().fireCanFinish(false);
        wizard.start();
    }

    /**
     * Retrieves the AddProjectStep component of the wizard.
     *
     * @param wizard Add-oblique-project wizard.
     * @return The component of the wizard, using the knowledge that it is
     * composed only of the {@link AddProjectStep}.
     */
    public static AddProjectStep getAddProjectStep(final SetupWizard wizard) {
        // Assumes the wizard built by createAddProjectWizard, with its single step at index 0. Any
        // other step layout fails with a ClassCastException or an index error.
        return (AddProjectStep) wizard.getSteps()[0];
    }
}
