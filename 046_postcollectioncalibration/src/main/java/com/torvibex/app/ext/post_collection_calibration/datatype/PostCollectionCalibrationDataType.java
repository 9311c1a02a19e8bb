package com.torvibex.app.ext.post_collection_calibration.datatype;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.post_collection_calibration.control.ControlPanel;
import com.torvibex.app.ext.post_collection_calibration.manager.CameraDefinitionManager;
import com.torvibex.app.ext.post_collection_calibration.model.CameraDefinition;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * The calibration of one mapping run: the cameras of its project and the photo viewers of the
 * panorama viewer that show their photos. A run is calibrated before its images are processed,
 * so a project whose cameras already hold processed images is not opened.
 */
public final class PostCollectionCalibrationDataType {

    private final ControlPanel controlPanel;
    private Project project;
    private CameraDefinitionManager cameraDefinitionManager;
    private final ArrayList<IPhotoViewer> photoViewers = new ArrayList<>();

    /**
     * Creates a closed data type.
     *
     * @param controlPanel the panel that shows it
     */
    public PostCollectionCalibrationDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Tells whether a project can be calibrated: none of its camera directories has a
     * "processed" directory holding files.
     *
     * @param project the project of the mapping run
     * @return true when no processed images exist
     */
    public static boolean checkProcessedDirectory(Project project) {
        File[] directories = project.getProjectDirectory().listFiles();
        if (directories == null) {
            return true;
        }
        for (File directory : directories) {
            if (!MappingUtil.isImageDirectory(directory)) {
                continue;
            }
            /* The processed images, where a link file may have moved them. */
            File processed = MappingUtil.checkLinkDirectory(new File(directory, "processed"), false);
            String[] files = processed.list();
            if (files != null && files.length > 0) {
                Message.print("PostCollectionCalibrationDataType", "Processed images in '" + processed.getPath() + "'");
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the calibration of a project: its camera definitions are read from the image
     * directories.
     *
     * @param projectDataType the data type of the mapping run shown by the viewer (the cameras are
     *                        read from the project itself)
     * @param project         the project of the mapping run
     */
    public void open(MoMaDataType projectDataType, Project project) {
        close();
        this.project = project;
        Message.print("PostCollectionCalibrationDataType", "Open calibration of '" + project.getProjectDirectory().getPath() + "'");
        cameraDefinitionManager = new CameraDefinitionManager(project);
    }

    /**
     * Closes the calibration: a measurement in progress on its photo viewers is stopped, and the
     * cameras and the photo viewers are released.
     */
    public void close() {
        if (cameraDefinitionManager != null) {
            controlPanel.stopFunctionsOfThisExtension();
            cameraDefinitionManager.closeOrbitClient();
        }
        cameraDefinitionManager = null;
        project = null;
        photoViewers.clear();
    }

    /**
     * Takes the photo viewers of the panorama viewer after its viewers changed: they replace the
     * ones held.
     *
     * @param viewers the photo viewers now open
     */
    public void addPhotoViewers(IPhotoViewer[] viewers) {
        photoViewers.clear();
        addPhotoViewers2(viewers);
    }

    /**
     * Adds the photo viewers not held yet, keeping the ones held.
     *
     * @param viewers photo viewers of the panorama viewer
     */
    public void addPhotoViewers2(IPhotoViewer[] viewers) {
        for (IPhotoViewer viewer : viewers) {
            if (viewer != null && !photoViewers.contains(viewer)) {
                photoViewers.add(viewer);
            }
        }
    }

    /**
     * @return the project being calibrated, or null when closed
     */
    public Project getProject() {
        return project;
    }

    /**
     * @return the cameras of the project (none when closed)
     */
    public CameraDefinition[] getCameraDefinitions() {
        if (cameraDefinitionManager == null) {
            return new CameraDefinition[0];
        }
        return cameraDefinitionManager.getCameraDefinitions();
    }

    /**
     * Returns the photo viewers that show a photo of a camera.
     *
     * @param camera the camera
     * @return the photo viewers whose camera name is the camera's name
     */
    public IPhotoViewer[] getPhotoViewers(CameraDefinition camera) {
        ArrayList<IPhotoViewer> list = new ArrayList<>();
        for (IPhotoViewer viewer : photoViewers) {
            if (camera.getName().equals(viewer.getCameraName())) {
                list.add(viewer);
            }
        }
        return list.toArray(new IPhotoViewer[0]);
    }
}
