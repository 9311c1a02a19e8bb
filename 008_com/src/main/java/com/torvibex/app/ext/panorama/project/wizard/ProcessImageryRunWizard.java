package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessImageryStep;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

/**
 * Static helper creating the wizard that processes the imagery of the open Mapping Resource (all
 * its cameras). Its step also processes the imagery jobs saved for later, so the wizard is made
 * when the task manager is prepared.
 */
public final class ProcessImageryRunWizard {

    private ProcessImageryRunWizard() {
    }

    /**
     * Create the wizard.
     *
     * @param context The wizard context.
     * @param viewer  The panorama viewer.
     * @return The wizard, or null if it could not be created.
     */
    public static StandardWizard createProcessImageryRunWizard(StandardWizard.Context context, PanoramaViewer viewer) {
        try {
            String name = Settings.getLanguage("ext_panorama.run.process.imagery.username", "Process Imagery");
            StandardWizard wizard = new StandardWizard(context, "ProcessImageryMappingResource", name, true, false, null);
            wizard.setSteps(new I_WizardStep[] { new ProcessImageryStep(wizard, viewer, null) });
            return wizard;
        } catch (Exception e) {
            Message.printError("ProcessImageryRunWizard", e, "Error while creating the process imagery wizard");
            return null;
        }
    }

    /**
     * Initialise the wizard for the open Mapping Resource and start it.
     *
     * @param wizard The wizard.
     * @param viewer The panorama viewer.
     */
    public static void initialiseProcessImageryRunWizard(StandardWizard wizard, PanoramaViewer viewer) {
        wizard.getEventManager().fireCanCancel(true);
        wizard.getEventManager().fireCanFinish(viewer.getProject() != null);
        wizard.start();
    }
}
