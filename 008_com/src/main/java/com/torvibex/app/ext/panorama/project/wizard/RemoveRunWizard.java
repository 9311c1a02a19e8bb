package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

/**
 * Static helper creating the wizard in which the user chooses the Mapping Resources to remove.
 */
public final class RemoveRunWizard {

    private RemoveRunWizard() {
    }

    /**
     * Create the wizard: one step choosing the Mapping Resources to remove.
     *
     * @param context The wizard context.
     * @param viewer  The panorama viewer.
     * @return The wizard, or null if it could not be created.
     */
    public static StandardWizard createRemoveRunWizard(StandardWizard.Context context, PanoramaViewer viewer) {
        try {
            String name = Settings.getLanguage("ext_panorama.run.remove.username", "Remove Mapping Resource");
            StandardWizard wizard = new StandardWizard(context, "RemoveMappingResource", name, false, true, null);
            wizard.setSteps(new I_WizardStep[] { new ChooseRunsStep(wizard, viewer, ChooseRunsStep.ACTION_REMOVE_RUN, true) });
            return wizard;
        } catch (Exception e) {
            Message.printError("RemoveRunWizard", e, "Error while creating the remove Mapping Resource wizard");
            return null;
        }
    }

    /**
     * Initialise the wizard (cancel possible, finish not yet) and start it.
     *
     * @param wizard The wizard.
     */
    public static void initialiseRemoveRunWizard(StandardWizard wizard) {
        wizard.getEventManager().fireCanCancel(true);
        wizard.getEventManager().fireCanFinish(false);
        wizard.start();
    }

    /**
     * Put the focus on the list of Mapping Resources of the wizard.
     *
     * @param wizard The wizard made by createRemoveRunWizard.
     */
    public static void setFocusOnComponent(StandardWizard wizard) {
        ((ChooseRunsStep) wizard.getSteps()[0]).setFocus();
    }
}
