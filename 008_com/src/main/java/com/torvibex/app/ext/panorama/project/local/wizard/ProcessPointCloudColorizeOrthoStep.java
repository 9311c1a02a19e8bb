/*
 * Adds a generate-data wizard step that builds an ortho photo of the project, with a pixel size
 * and a photo radius in metres as its options. The ProjectActionStep constructor calls addOptions
 * while it builds the panel. Later, process runs on that class's worker thread. It checks both
 * values and passes them as properties to OrthoFromPanoramaAndPointCloud.createOrtho. It then
 * closes the project's default ortho data set and tells the wizard that the step states changed.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.ortho.OrthoFromPanoramaAndPointCloud;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Generate-data step that makes an ortho photo of the Mapping Resource from its point cloud
 * surface and the colors of its panoramas (OrthoFromPanoramaAndPointCloud).
 */
public final class ProcessPointCloudColorizeOrthoStep extends ProjectActionStep {

    private StandardWizard wizard;
    /**
     * Both option fields are assigned in addOptions, which the superclass constructor calls before
     * this constructor's body runs, so they must keep having no initializer: one would run after
     * that call and overwrite the fields.
     */
    private JTextField pixelSizeField;
    private JTextField radiusField;

    /**
     * Create the step.
     *
     * @param wizard The generate-data wizard.
     * @param viewer The panorama viewer.
     */
    public ProcessPointCloudColorizeOrthoStep(StandardWizard wizard, PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.process.colorize.ortho.text",
            "Make an ortho photo from the point cloud, colored with the panoramas within the photo radius."),
            Settings.getLanguage("ext_panorama.process.colorize.ortho.button", "Create"));
        this.wizard = wizard;
    }

    @Override
    protected void addOptions(JPanel stepPanel) {
        this.pixelSizeField = OrbitComponents.createTextField(8);
        this.pixelSizeField.setText("0.05");
        this.radiusField = OrbitComponents.createTextField(8);
        this.radiusField.setText("20");
        WizardStyle.components(stepPanel, new JComponent[] {
            OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.colorize.ortho.pixelsize", "Pixel size (m)") + " : "),
            this.pixelSizeField,
            OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.colorize.ortho.radius", "Photo radius (m)") + " : "),
            this.radiusField }, 5);
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.process.colorize.ortho.name", "Ortho from Point Cloud");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.process.colorize.ortho.description", "Create an ortho photo from the point cloud");
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        // 0.0 is the fallback given to Numbers.getDouble, and it falls into the check below
        // together with entries such as 0 or -1.
        double pixelSize = Numbers.getDouble(this.pixelSizeField.getText().trim(), 0.0);
        double radius = Numbers.getDouble(this.radiusField.getText().trim(), 0.0);
        if (pixelSize <= 0.0 || radius <= 0.0) {
            // The exception reaches ProjectActionStep.execute, which logs it, sets the error
            // status and shows this text in an error dialog, so no ortho is made.
            throw new Exception(Settings.getLanguage("ext_panorama.process.colorize.ortho.invalid", "The pixel size and the radius must be positive"));
        }
        Properties properties = new Properties();
        // The values are stored as Java double text, so the defaults 0.05 and 20 become "0.05" and
        // "20.0".
        properties.setProperty(OrthoFromPanoramaAndPointCloud.ORTHO_PIXELSIZE, "" + pixelSize);
        properties.setProperty(OrthoFromPanoramaAndPointCloud.PHOTO_RADIUS, "" + radius);
        OrthoFromPanoramaAndPointCloud.createOrtho(project, properties, monitor);
        // The project's default ortho data set is closed only after the new ortho has been
        // written; execute then resets the resources of the project data type.
        project.closeDefaultOrthoDataSet();
        this.wizard.getEventManager().fireStepStatesChange();
        // A null outcome means execute shows no info dialog, only the done or cancelled status.
        return null;
    }
}
