/*
 * Generate-data step that renders a panorama of the point cloud at each panorama photo position
 * and imports the renders as a new panorama camera. process reads and checks the radius and width
 * fields, then calls createPanoramas. That method picks a free camera name, moves the photo
 * positions into the cloud's CRS and renders them in batches of BATCH. It writes the JPEGs into
 * the camera's "original" directory, writes a semicolon-separated locations file and imports it
 * through ImportPhotoPositions2. Back in process, the first status of the import becomes an
 * exception.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Generate-data step that renders a panorama of the point cloud at each panorama position of the
 * Mapping Resource, as a new panorama camera ("panoramaN") whose photo positions are imported.
 */
public final class ProcessPanoramasFromPointCloudStep extends ProjectActionStep {

    /** Number of panoramas rendered in one pass over the point cloud. */
    static final int BATCH = 4;

    /**
     * Used after processing to fire a step state change.
     */
    private StandardWizard wizard;
    /**
     * Both fields are created in addOptions, so process needs addOptions to have run first.
     */
    private JTextField radiusField;
    private JTextField widthField;

    /**
     * Create the step.
     *
     * @param wizard The generate-data wizard.
     * @param viewer The panorama viewer.
     */
    public ProcessPanoramasFromPointCloudStep(StandardWizard wizard, PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.process.panoramas.pointcloud.text",
            "Render a panorama of the point cloud at each panorama position, as a new panorama camera."),
            Settings.getLanguage("ext_panorama.process.panoramas.pointcloud.button", "Create"));
        this.wizard = wizard;
    }

    @Override
    protected void addOptions(JPanel stepPanel) {
        // Defaults are 50 m and 4096 pixels.
        this.radiusField = OrbitComponents.createTextField(8);
        this.radiusField.setText("50");
        this.widthField = OrbitComponents.createTextField(8);
        this.widthField.setText("4096");
        WizardStyle.components(stepPanel, new JComponent[] {
            OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.panoramas.pointcloud.radius", "Radius (m)") + " : "),
            this.radiusField,
            OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.process.panoramas.pointcloud.width", "Width (pixels)") + " : "),
            this.widthField }, 5);
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.process.panoramas.pointcloud.name", "Panoramas from Point Cloud");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.process.panoramas.pointcloud.description", "Create panoramas from the point cloud");
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        // Text that does not parse becomes 0 and is rejected by the check below, as is a width of
        // 1.
        double radius = Numbers.getDouble(this.radiusField.getText().trim(), 0.0);
        int width = Numbers.getInteger(this.widthField.getText().trim(), 0);
        if (radius <= 0.0 || width < 2) {
            throw new Exception(Settings.getLanguage("ext_panorama.process.panoramas.pointcloud.invalid", "The radius and the width must be positive"));
        }
        StatusList statusList = new StatusList();
        String camera = createPanoramas(project, radius, width, statusList, monitor);
        // Fired before the status check, so it also runs when the import reported problems.
        this.wizard.getEventManager().fireStepStatesChange();
        // Every status in the list counts as a failure, and only the first one is reported.
        if (statusList.size() > 0) {
            Status status = statusList.get(0);
            throw new Exception(status.getCode().getDescription() + " " + status.getDetail());
        }
        // Null when there were no panorama photos or the rendering was cancelled.
        return (camera == null) ? null : Settings.getLanguage("ext_panorama.process.panoramas.pointcloud.camera", "New panorama camera") + " '" + camera + "'";
    }

    /**
     * The first free panorama camera name ("panorama1" to "panorama9") of a project.
     *
     * @param projectDirectory The project directory.
     * @return The name, or null when all are used.
     */
    static String getFreeCameraName(File projectDirectory) {
        // Only panorama1 to panorama9 are tried, and any file or directory with that name counts
        // as used. For example, with panorama1 and panorama2 present the result is panorama3.
        for (int i = 1; i < 10; i++) {
            if (!new File(projectDirectory, "panorama" + i).exists()) {
                return "panorama" + i;
            }
        }
        return null;
    }

    /**
     * Render and import the panoramas of the point cloud of a project.
     *
     * @param project    The project.
     * @param radius     The largest distance of a rendered point.
     * @param width      The width of the panoramas.
     * @param statusList Receives the problems of the import.
     * @param monitor    The progress monitor, or null.
     * @return The new camera name, or null when nothing was rendered.
     * @throws Exception If the point cloud or the photos cannot be read.
     */
    static String createPanoramas(Project project, double radius, int width, StatusList statusList, ProgressMonitor monitor) throws Exception {
        File cloud = project.getExistingPointCloudFile();
        I_DataSet panoramas = project.getDataSet(Project.TYPE_PHOTO_PANORAMA);
        // Both a point cloud file and a panorama data set are required.
        if (cloud == null || panoramas == null) {
            throw new Exception("The Mapping Resource needs a point cloud and panoramas");
        }
        String camera = getFreeCameraName(project.getProjectDirectory());
        if (camera == null) {
            throw new Exception("No free panorama camera directory");
        }
        String cloudCRS = DataSetCRS.getResourceCRS(cloud.getPath());
        String photoCRS = panoramas.getDataSetDescription().getCRS();
        ObjectWrapper[] photos = Project.getPhotosFromDataSet(panoramas, null, null);
        // Nothing is created on disk when there are no photos, so the chosen camera name stays
        // unused.
        if (photos.length == 0) {
            return null;
        }

        /* The photo positions in the point cloud's CRS. */
        double[][] positions = new double[photos.length][];
        String[] photoIds = new String[photos.length];
        for (int i = 0; i < photos.length; i++) {
            // Each panorama's spatial object is cast to a SpatialPoint, and its first coordinate
            // is the render position.
            Coordinate position = ((SpatialPoint) photos[i].getObject().getSpatialObject()).getCoordinate(0).copy();
            // Positions are transformed only when both CRSs are known and differ; otherwise they
            // are used as stored.
            if (cloudCRS != null && photoCRS != null && !cloudCRS.equals(photoCRS)) {
                position = CRSTransform.transformCoordinate(position, photoCRS, cloudCRS);
            }
            positions[i] = new double[] { position.getX(), position.getY(), position.getZ() };
            // The rendered photo's id is the original id plus "_pc", so P001 becomes P001_pc. It
            // also serves as the image file name and the FILE_NAME column.
            photoIds[i] = project.getPhotoId(photos[i]) + "_pc";
        }

        /* Render the panoramas, a batch per pass over the point cloud. */
        File cameraDirectory = new File(project.getProjectDirectory(), camera);
        File originalDirectory = new File(cameraDirectory, "original");
        originalDirectory.mkdirs();
        // The provider is closed in the finally block, whether the rendering completes, is
        // cancelled or throws.
        PointCloudProvider provider = ImportPointCloud.createProvider(cloud.getPath(), null);
        if (provider == null) {
            throw new Exception("Cannot read the point cloud '" + cloud + "'");
        }
        try {
            if (monitor != null) {
                monitor.newTask("Rendering panoramas", 0, photos.length);
            }
            // With 10 positions and a BATCH of 4, the passes start at 0, 4 and 8 and render 4, 4
            // and 2 panoramas.
            for (int start = 0; start < positions.length; start += BATCH) {
                if (monitor != null) {
                    if (monitor.shouldCancel()) {
                        // Cancelling returns null after the images already written, and the
                        // locations file is never written or imported.
                        return null;
                    }
                    // The progress counts photos, so it advances by BATCH per pass.
                    monitor.position(start);
                }
                int count = Math.min(BATCH, positions.length - start);
                double[][] batch = new double[count][];
                System.arraycopy(positions, start, batch, 0, count);
                // The images come back in batch order, so images[i] belongs to photoIds[start +
                // i].
                BufferedImage[] images = PointCloudRendering.renderPanoramas(provider, batch, radius, width, monitor);
                for (int i = 0; i < count; i++) {
                    // The image is always encoded as JPEG, but the file takes the project's photo
                    // file extension.
                    ImageIO.write(images[i], "jpg", new File(originalDirectory, photoIds[start + i] + project.getPhotoFileExtension()));
                }
            }
        } finally {
            provider.close();
        }

        /* The photo positions of the new camera. */
        File importFile = new File(new File(cameraDirectory, ImportPhotoPositions2.IMPORT_DIRECTORY), ImportPhotoPositions2.IMPORT_LOCATIONS_FILE);
        importFile.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(java.nio.file.Files.newOutputStream(importFile.toPath()), StandardCharsets.UTF_8))) {
            // The header names the columns of the semicolon-separated rows, and lines end with
            // CRLF.
            writer.write("X;Y;Z;" + PhotoAttributes.PHOTO_ID.getName() + ";" + PhotoAttributes.FILE_NAME.getName() + ";"
                + PhotoAttributes.ORIENTATION_PAN.getName() + ";" + PhotoAttributes.ORIENTATION_TILT.getName() + ";"
                + PhotoAttributes.ORIENTATION_ROLL.getName() + "\r\n");
            for (int i = 0; i < positions.length; i++) {
                // Pan, tilt and roll are all written as 0, and the file name column repeats the
                // photo id.
                writer.write(positions[i][0] + ";" + positions[i][1] + ";" + positions[i][2] + ";" + photoIds[i] + ";" + photoIds[i] + ";0;0;0\r\n");
            }
        }
        // The file is tagged with the cloud's CRS because the positions were moved into it.
        // Without a cloud CRS, the positions stay in the photo CRS and no CRS is set.
        if (cloudCRS != null) {
            DataSetCRS.setResourceCRS(importFile.getPath(), cloudCRS);
        }
        // The import uses empty properties and adds its problems to statusList, which process
        // turns into an exception.
        ImportPhotoPositions2.importPhotos(camera, project, new Properties(), statusList, monitor);
        project.getType().resetResources();
        return camera;
    }
}
