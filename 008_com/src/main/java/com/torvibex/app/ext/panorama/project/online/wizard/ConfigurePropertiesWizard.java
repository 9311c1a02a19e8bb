/*
 * Builds and starts the configuration wizard for a Panorama project. createWizard titles it for
 * editing or importing, always adds the properties step, and adds the offline photo-position
 * import step only when a 'panorama1' directory exists inside the project directory; any failure
 * is logged and gives null. initialiseWizard takes the built wizard, disables cancel, enables
 * finish and then starts it.
 */
package com.torvibex.app.ext.panorama.project.online.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

import java.io.File;

/**
 * Configure properties wizard.
 *
 */
public final
   class ConfigurePropertiesWizard {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ConfigurePropertiesWizard() {
    }

    public static StandardWizard createWizard(StandardWizard.Context context,
                                              PanoramaViewer viewer,
                                              PropertyPanel propertyPanel,
                                              String extraInfo,
                                              boolean is_import) {
        try {
            String user_name = Settings.getLanguage("ext_panorama.configure.properties.username", "Edit Project");
            // The import flag changes only the wizard's user-visible name, not its steps.
            if (is_import) {
                user_name = Settings.getLanguage("ext_panorama.configure.properties.import.username", "Import Project");
            }
            StandardWizard wizard = new StandardWizard(context, "Setup",
                    user_name, false, false, null);
            ConfigurePropertiesStep setup1 = new ConfigurePropertiesStep(wizard, viewer, propertyPanel, extraInfo);
            // Import the photo positions, if the 'panorama1' directory exists
            File local_project_directory = viewer.getProject().getProjectDirectory();
            File remote_project_directory = new File(local_project_directory, "panorama1");
            if (remote_project_directory.exists()) {
                ImportOfflinePhotoPositionsStep setup2 = new ImportOfflinePhotoPositionsStep(wizard, viewer, remote_project_directory);
                wizard.setSteps(new I_WizardStep[] {setup1, setup2});
            }
            else {
                wizard.setSteps(new I_WizardStep[] {setup1});
            }
            return wizard;
        }
        catch (Exception e) {
            Message.printError("ConfigurePropertiesWizard", e, "Error while creating the setup wizard");
            return null;
        }
    }

    /** Initialization of the wizard.
     */
    public static void initialiseWizard (StandardWizard wizard) {
        // Both flags are fired before start, so the wizard opens with Cancel off and Finish on.
        wizard.getEventManager().fireCanCancel(false);
        wizard.getEventManager().fireCanFinish(true);
        wizard.start();
    }
}
