/*
 * Started through ProjectActionStep's process hook, the step passes the project file and the
 * overwrite box to ProcessDepthImages.startCreating, then has the wizard re-check its steps. A
 * false result becomes a message for the user, success returns null.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Generate-data step that creates the depth images of the photos of the Mapping Resource from
 * its point cloud (ProcessDepthImages).
 */
public final class ProcessDepthImagesStep extends ProjectActionStep {

    private StandardWizard wizard;
    /**
     * Made in addOptions and read in process, so addOptions must run before process.
     */
    private JCheckBox overwriteCheckBox;

    /**
     * Create the step.
     *
     * @param wizard The generate-data wizard.
     * @param viewer The panorama viewer.
     */
    public ProcessDepthImagesStep(StandardWizard wizard, PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.process.depth.images.text",
            "Create a depth image for each photo from the point cloud of the Mapping Resource."),
            Settings.getLanguage("ext_panorama.process.depth.images.button", "Create"));
        this.wizard = wizard;
    }

    @Override
    protected void addOptions(JPanel stepPanel) {
        this.overwriteCheckBox = OrbitComponents.createCheckBox(
            Settings.getLanguage("ext_panorama.process.depth.images.overwrite", "Overwrite existing depth images"));
        WizardStyle.component(stepPanel, this.overwriteCheckBox, 5);
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.process.depth.images.name", "Create Depth Images");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.process.depth.images.description", "Create depth images from the point cloud");
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        // The overwrite choice is read at run time, so a change made just before pressing the
        // button counts.
        boolean created = ProcessDepthImages.startCreating(this.viewer, project.getProjectFileName(), this.overwriteCheckBox.isSelected(), monitor);
        // Fired whether or not images were created; an exception from startCreating skips it.
        this.wizard.getEventManager().fireStepStatesChange();
        return created ? null : Settings.getLanguage("ext_panorama.process.depth.images.none",
            "No depth images were created: the Mapping Resource needs photos and a point cloud.");
    }
}
