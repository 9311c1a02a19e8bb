package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.local.wizard.OptimizeAnnotationsStep;
import com.torvibex.app.ext.panorama.project.local.wizard.OptimizeRunStep;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

/**
 * Static helper creating the wizard that optimizes the open Mapping Resource: its pending
 * optimizations (imports, meshing, trajectories), then its annotations.
 */
public final class OptimizeRunWizard {

    private OptimizeRunWizard() {
    }

    /**
     * Create the wizard.
     *
     * @param context The wizard context.
     * @param viewer  The panorama viewer.
     * @return The wizard, or null if it could not be created.
     */
    public static StandardWizard createOptimizeRunWizard(StandardWizard.Context context, PanoramaViewer viewer) {
        try {
            String name = Settings.getLanguage("ext_panorama.run.optimize.username", "Optimize Mapping Resource");
            StandardWizard wizard = new StandardWizard(context, "OptimizeMappingResource", name, true, false, null);
            wizard.setSteps(new I_WizardStep[] { new OptimizeRunStep(wizard, viewer), new OptimizeAnnotationsStep(wizard, viewer) });
            return wizard;
        } catch (Exception e) {
            Message.printError("OptimizeRunWizard", e, "Error while creating the optimize Mapping Resource wizard");
            return null;
        }
    }

    /**
     * Initialise the wizard and start it.
     *
     * @param wizard The wizard.
     */
    public static void initialiseOptimizeRunWizard(StandardWizard wizard) {
        wizard.getEventManager().fireCanCancel(true);
        wizard.getEventManager().fireCanFinish(true);
        wizard.start();
    }
}
