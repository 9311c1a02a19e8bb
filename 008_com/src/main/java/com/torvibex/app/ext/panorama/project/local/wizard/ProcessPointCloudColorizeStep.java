/*
 * Adds a generate-data wizard step that colors the project's point cloud with ColorizePointCloud,
 * with one option: whether to use the processed images. The check box is made by addOptions during
 * the ProjectActionStep constructor. Later, process runs on that class's worker thread. It turns
 * the check box state into the colorizer's configuration and runs it on the project file name. It
 * then reports where the colored point cloud was written.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.colorize.ColorizePointCloud;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Generate-data step that colors the point cloud of the Mapping Resource with the colors of its
 * panoramas (ColorizePointCloud), written as a new point cloud file.
 */
public final class ProcessPointCloudColorizeStep extends ProjectActionStep {

    private StandardWizard wizard;
    /**
     * Assigned in addOptions from the superclass constructor, before this constructor's body runs,
     * so it must keep having no initializer that would reset it afterwards.
     */
    private JCheckBox processedCheckBox;

    /**
     * Create the step.
     *
     * @param wizard The generate-data wizard.
     * @param viewer The panorama viewer.
     */
    public ProcessPointCloudColorizeStep(StandardWizard wizard, PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.process.colorize.text",
            "Color the point cloud with the colors of the panoramas taken nearest to each point."),
            Settings.getLanguage("ext_panorama.process.colorize.button", "Colorize"));
        this.wizard = wizard;
    }

    @Override
    protected void addOptions(JPanel stepPanel) {
        this.processedCheckBox = OrbitComponents.createCheckBox(
            Settings.getLanguage("ext_panorama.process.colorize.processed", "Use the processed images"));
        WizardStyle.component(stepPanel, this.processedCheckBox, 5);
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.process.colorize.name", "Colorize Point Cloud");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.process.colorize.description", "Colorize the point cloud with the panoramas");
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        Properties config = new Properties();
        // Both settings are passed as text: PROP_WRITE_OPC is always "true", and the check box
        // state becomes "true" or "false".
        config.setProperty(ColorizePointCloud.PROP_WRITE_OPC, "true");
        config.setProperty(ColorizePointCloud.PROP_USE_PROCESSED_IMAGES, "" + this.processedCheckBox.isSelected());
        // The colorizer gets the project file name rather than the Project object; what run
        // returns is used as the written target, or null.
        String target = new ColorizePointCloud(project.getProjectFileName(), config, monitor).run(null);
        this.wizard.getEventManager().fireStepStatesChange();
        // A null target gives no message, so execute only sets the done status; otherwise execute
        // shows "Colorized point cloud written to" followed by the quoted target in an info
        // dialog.
        return (target == null) ? null
            : Settings.getLanguage("ext_panorama.process.colorize.written", "Colorized point cloud written to") + " '" + target + "'";
    }
}
