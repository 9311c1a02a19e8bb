package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Generate-data step that makes the top view images of the point cloud of the Mapping Resource
 * (colors, intensities, heights of the highest points), which the project shows as its point
 * cloud ortho data sets.
 */
public final class ProcessPointCloudImageStep extends ProjectActionStep {

    /** Largest side of the images (pixels). */
    static final int MAX_IMAGE_SIZE = 16384;

    private StandardWizard wizard;
    private JTextField pixelSizeField;

    /**
     * Create the step.
     *
     * @param wizard The generate-data wizard.
     * @param viewer The panorama viewer.
     */
    public ProcessPointCloudImageStep(StandardWizard wizard, PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.process.pointcloud.image.text",
            "Make the color, intensity and height images of the point cloud seen from above."),
            Settings.getLanguage("ext_panorama.process.pointcloud.image.button", "Create"));
        this.wizard = wizard;
    }

    @Override
    protected void addOptions(JPanel stepPanel) {
        this.pixelSizeField = OrbitComponents.createTextField(8);
        this.pixelSizeField.setText("0.1");
        WizardStyle.components(stepPanel, new JComponent[] {
            OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.pointcloud.image.pixelsize", "Pixel size (m)") + " : "),
            this.pixelSizeField }, 5);
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.process.pointcloud.image.name", "Point Cloud Images");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.process.pointcloud.image.description", "Create images of the point cloud");
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        double pixelSize = Numbers.getDouble(this.pixelSizeField.getText().trim(), 0.0);
        if (pixelSize <= 0.0) {
            throw new Exception(Settings.getLanguage("ext_panorama.process.pointcloud.image.invalid", "The pixel size must be positive"));
        }
        String written = createImages(project, pixelSize, monitor);
        this.wizard.getEventManager().fireStepStatesChange();
        return written;
    }

    /**
     * Create the point cloud images of a project.
     *
     * @param project   The project.
     * @param pixelSize The pixel size.
     * @param monitor   The progress monitor, or null.
     * @return A message of the outcome.
     * @throws Exception If the point cloud cannot be read or the images written.
     */
    static String createImages(Project project, double pixelSize, ProgressMonitor monitor) throws Exception {
        File cloud = project.getExistingPointCloudFile();
        if (cloud == null) {
            throw new Exception("The Mapping Resource has no point cloud");
        }
        if (monitor != null) {
            monitor.newIndeterminateTask("Reading '" + cloud.getName() + "'");
        }
        PointCloudProvider provider = ImportPointCloud.createProvider(cloud.getPath(), null);
        if (provider == null) {
            throw new Exception("Cannot read the point cloud '" + cloud + "'");
        }
        PointCloudRendering.TopView view;
        try {
            view = PointCloudRendering.renderTopView(provider, pixelSize, MAX_IMAGE_SIZE, monitor);
        } finally {
            provider.close();
        }
        if (view == null) {
            return "No point cloud image created";
        }
        /* The images replace the project's point cloud ortho data sets. */
        String crs = DataSetCRS.getResourceCRS(cloud.getPath());
        project.closeDefaultPointCloudOrthoRGBDataSet();
        project.closeDefaultPointCloudOrthoIntensityDataSet();
        project.closeDefaultPointCloudOrthoHeightDataSet();
        File directory = project.getProjectDirectory();
        PointCloudRendering.writeGeoImage(new File(directory, Project.getPointCloudOrthoRgbFileName()), view.images[0], view.transform, crs);
        PointCloudRendering.writeGeoImage(new File(directory, Project.getPointCloudOrthoIntensityFileName()), view.images[1], view.transform, crs);
        PointCloudRendering.writeGeoImage(new File(directory, Project.getPointCloudOrthoHeightFileName()), view.images[2], view.transform, crs);
        return null;
    }
}
