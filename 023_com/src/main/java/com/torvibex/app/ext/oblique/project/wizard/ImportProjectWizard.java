package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.local.wizard.SetupWizard;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;

/**
 * Create the wizard to import a project.
 *
 *
 */
public final class ImportProjectWizard {
    
    /**
     * Constructor - private to prevent instantiation.
     */
    private ImportProjectWizard() {
    }
    
    /**
     * Create the import-project wizard.
     * @param context The oblique context
     * @param ext The oblique extension
     * @return created wizard
     */
    public static SetupWizard createImportProjectWizard(SetupWizard.Context context, ObliqueViewerManager ext) {
        try {

            String title = Settings.getLanguage("oblique.project.import.username", "Import Project");
            // The wizard gets exactly one step. getCreateProjectStep relies on this and casts
            // element 0.
            SetupWizard wizard = new SetupWizard(context,ObliqueWizardNames.WIZARD_NAME_IMPORT_PROJECT, title, null);
            CreateProjectStep createProjectStep = new CreateProjectStep(wizard, ext);
            wizard.setSteps(new I_WizardStep[]{createProjectStep});
            
            return wizard;
            
        } catch (Exception e) {
            Message.printError("ImportProjectWizard", e, "Error while creating the import-project wizard");
            // Callers get null on failure and must check before calling
            // initialiseImportProjectWizard.
            return null;
        }
    }

    /**
     * Initialise the wizard.
     *
     * @param wizard the wizard to start
     */
    public static void initialiseImportProjectWizard (SetupWizard wizard){
        wizard.getEventManager().fireCanCancel(true);
        // Finish stays disabled until CreateProjectStep enables it after a successful create.
        // Cancel is allowed from the start.
        wizard.getEventManager().fireCanFinish(false);

        wizard.start();
    }
    
    /**
     * Determine the create-project step.
     * @param wizard The wizard
     * @return The create-project step
     */
    public static CreateProjectStep getCreateProjectStep(SetupWizard wizard) {
     
        //There is only one step
        return ((CreateProjectStep)wizard.getSteps()[0]);

    }
}
