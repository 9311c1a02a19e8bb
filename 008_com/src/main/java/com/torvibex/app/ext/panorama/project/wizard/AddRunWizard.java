/*
 * Builds a one-step wizard holding an AddRunStep bound to a PanoramaViewer. Callers create it,
 * then start it with initialiseAddRunWizard, and can fetch the step back with getAddRunStep.
 */
package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

/**
 * Wizard which allows to add Mapping resources.
 */
public final class AddRunWizard {

    /**
     * Only static helpers are offered, so no instances are made.
     */
    private AddRunWizard() {
    }

    /**
     * Creates the Wizard
     */
    public static StandardWizard createAddRunWizard(StandardWizard.Context context, PanoramaViewer viewer) {
        try {

            String language = Settings.getLanguage("ext_panorama.run.add.username", "Add Mapping Resource");

            StandardWizard ret = new StandardWizard(context,"AddMappingResource",language ,false, true, null);
            AddRunStep step = new AddRunStep(ret, viewer);


            ret.setSteps(new I_WizardStep[]{step});
            return ret;
        } catch (Exception e) {
            // Any failure is logged and null returned, so callers must check for null before
            // initialising.
            Message.printError("AddRunWizard", e, "Error while creating the add Mapping Resource wizard");
            return null;
        }
    }

    public static void initialiseAddRunWizard(StandardWizard wizard) {
        wizard.getEventManager().fireCanCancel(true);
        // Cancel is allowed but Finish is not when the wizard starts.
        wizard.getEventManager().fireCanFinish(false);
        wizard.start();
    }

    public static AddRunStep getAddRunStep(StandardWizard wizard){
        // Relies on the single-step array set in createAddRunWizard; other wizards may fail this
        // cast.
        return (AddRunStep)wizard.getSteps()[0];
    }
}
