package com.torvibex.app.ext.cc_insight.datatype;

import com.torvibex.app.ext.cc_insight.control.ControlPanel;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.insight.InsightDetector;
import com.torvibex.detection.insight.InsightDetectorManager;
import com.torvibex.detection.insight.detector.model.ContextInsightsDetector;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.detection.insight.scene.model.ContextScene;
import com.torvibex.detection.insight.scene.model.ScenePhoto;
import com.torvibex.detection.insight.scene.model.ScenePointCloud;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;

import java.io.File;
import java.util.Properties;

/**
 * The CCInsightDataType contains methods that summarize some information of the workflow. It collect
 * information by the user to run the detection or check information about the detection.
 * <p>
 * This class initialize the collected information by the user to run the insight detection,
 * the {@link InsightDetector}, the path of the detector location, the omr file location,
 * the opc file location, the target location and the detection result directory.
 */
public final class CCInsightDataType {

    // The control panel
    private ControlPanel controlPanel;

    // The insight detection
    private InsightDetector insightDetector;
    // The path of the detector location
    private String detectorLocation;
    // The omr file location
    private String omrFileName;
    // The opc file location
    private String opcFileName;
    // The target location of the detection
    private String targetLocation;
    // The result directory of the detection insight job
    private File resultJobDirectory;

    /**
     * Creates a new data type to run the insight detection.
     *
     * @param controlPanel The control to run the insight detection.
     * @param detector The insight detection to run.
     */
    public CCInsightDataType(ControlPanel controlPanel, InsightDetector detector) {
        // controlPanel is used without a null check by getExtensionDirectory and getApplication,
        // so it must not be null for those calls.
        this.controlPanel = controlPanel;
        this.insightDetector = detector;
    }

    /**
     * Return the extension directory of the control panel.
     *
     * @return The extension directory.
     */
    public final File getExtensionDirectory() {
        return controlPanel.getExtensionDirectory();
    }

    /**
     * Return the Application.
     *
     * @return The Application.
     */
    public final Application getApplication() {
        return controlPanel.getApplication();
    }

    // --------------------------------------------------------------
    // The Detection properties values
    // This are the Oci properties values

    /**
     * Reset the collected information of the insight detection: The insight detection to run,
     * The path of the detector location, the omr file location,
     * the opc file location, the target location and the detection result directory.
     */
    public final void closeDataType() {
        // The control panel is kept, so getExtensionDirectory and getApplication still work after
        // closing. All job-type checks return false until a new data type is created, because
        // nothing here sets a detector again.
        insightDetector = null;
        detectorLocation = null;
        omrFileName = null;
        opcFileName = null;
        targetLocation = null;
        resultJobDirectory = null;
    }

    /**
     * Return the job-type of the initialize insight detection.
     *
     * @return The job-type of the initialize insight detection.
     */
    private String currentJobType() {
        if (insightDetector == null) {
            return null;
        } else {
            return insightDetector.getJobType();
        }
    }

    /**
     * Check if the job-type of the initialize insight detection is equal with the target job-type.
     * <p>
     * JOB_TYPE_IMAGE_2D_OBJECT - image binary-marked objects detection
     * JOB_TYPE_IMAGE_2D_SEGMENTATION - image multi-label segmentation
     * JOB_TYPE_POINTCLOUD_3D_SEGMENTATION - point cloud segmentation workflow
     *
     * @param jobType The target job-type to check with the initialize insight job-type.
     *
     * @return True is they are equal, False otherwise.
     */
    public final boolean isInsightDetector(String jobType) {
        // With no detector this returns false for any jobType. A null jobType also gives false,
        // because equals(null) is false.
        String type = currentJobType();
        if (type == null) {
            return false;
        } else if (type.equals(jobType)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the insight detector can be used for the job-type of the initial insight detection.
     *
     * @param insightDetector The insight detector to check.
     * @return True if the detector can be used for the job-type, False otherwise.
     */
    public final boolean canUseThisDetectorForJobType(ContextInsightsDetector insightDetector) {
        // Without a detector no candidate detector is accepted, whatever InsightUtil would say.
        String jobType = currentJobType();
        if (jobType == null) {
            // No detection started
            return false;
        } else {
            return InsightUtil.canBeUsed(jobType, insightDetector);
        }
    }

    /**
     * Check if the initial insight detection must create a mapping run (for JOB_TYPE_IMAGE_2D_OBJECT
     * job-type or JOB_TYPE_IMAGE_2D_SEGMENTATION job-type).
     *
     * @return True if the initial insight detection create or read a mapping run, False otherwise.
     */
    public final boolean chooseMappingRun() {
        // This covers the same two job-types as openImageAnnotationsStep; keep the two in step if
        // a job-type is added.
        if (isInsightDetector(InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT)) {
            // Mapping run
            return true;
        } else if (isInsightDetector(InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION)) {
            // Mapping run
            return true;
        }
        return false;
    }

    /**
     * Check if the initial insight detection must choose a point cloud (for JOB_TYPE_POINTCLOUD_3D_SEGMENTATION
     * job-type).
     *
     * @return True if the initial insight detection must choose a point cloud, False otherwise.
     */
    public final boolean choosePointCloud() {
        if (isInsightDetector(InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION)) {
            // Point cloud segmentation
            return true;
        }
        return false;
    }

    /**
     * Check if the initial insight detection can open the Image Annotations tool (for
     * JOB_TYPE_IMAGE_2D_OBJECT job-type or JOB_TYPE_IMAGE_2D_SEGMENTATION job-type).
     *
     * @return True if the initial insight detection can open the Image Annotations tool,
     * False otherwise.
     */
    public final boolean openImageAnnotationsStep() {
        if (isInsightDetector(InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT)) {
            return true;
        } else if (isInsightDetector(InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the initial insight detection can open the Import Objects tool (for the point cloud
     * segmentation, 3d objects and 3d lines detection insights).
     *
     * @return True if the initial insight detection can open the Import Objects tool,
     * False otherwise.
     */
    public final boolean openImportObjectsTool() {
        // Three job-types open the Import Objects tool, a wider set than the point cloud job-type
        // that canStartDetection accepts for an OPC file.
        if (isInsightDetector(InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION)) {
            // Open Import Objects tool
            return true;
        } else if (isInsightDetector(InsightDetectorManager.JOB_TYPE_OBJECTS_3D)) {
            // Open Import Objects tool
            return true;
        } else if (isInsightDetector(InsightDetectorManager.JOB_TYPE_LINES_3D)) {
            // Open Import Objects tool
            return true;
        }
        return false;
    }

    /**
     * Check if the result file would be create by the segmentation detection insight.
     *
     * @return True if the result file would be create by the segmentation detection insight,
     * False otherwise.
     */
    public final boolean isSegmentationFile() {
        // Only the image segmentation job-type counts here; point cloud segmentation does not.
        if (isInsightDetector(InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION)) {
            return true;
        }
        return false;
    }

    // --------------------------------------------------------------
    // Check of the data type
    // Workflow preparation of the initial insight detection
    // and get information about the result of the detection insight.

    /**
     * Check if the initial insight detection is prepared to start the detection.
     *
     * @return True if the initial insight detection is prepared to start the detection,
     * False otherwise.
     */
    public final boolean canStartDetection() {
        // The four environment variables are checked first and in this order; the first one
        // missing logs a warning and ends the check with false. Only their presence is tested, not
        // their values, so an empty variable still passes.
        if (System.getenv("CONTEXT_INSIGHTS_PYTHON") == null) {
            Message.printWarning("CCInsightDataType", "No system variable 'CONTEXT_INSIGHTS_PYTHON' available!");
            return false;
        }
        if (System.getenv("CONTEXT_INSIGHTS_VENV") == null) {
            Message.printWarning("CCInsightDataType", "No system variable 'CONTEXT_INSIGHTS_VENV' available!");
            return false;
        }
        if (System.getenv("CONTEXT_INSIGHTS") == null) {
            Message.printWarning("CCInsightDataType", "No system variable 'CONTEXT_INSIGHTS' available!");
            return false;
        }
        if (System.getenv("CONTEXT_INSIGHTS_JOBQUEUE") == null) {
            Message.printWarning("CCInsightDataType", "No system variable 'CONTEXT_INSIGHTS_JOBQUEUE' available!");
            return false;
        }

        // After the environment check, each job-type needs the detector location, the target
        // location and exactly one input file: the OMR file for the two image job-types, the OPC
        // file for point cloud segmentation. JOB_TYPE_OBJECTS_3D, JOB_TYPE_LINES_3D and any other
        // job-type fall through to false, even though openImportObjectsTool accepts the first two.
        if (isInsightDetector(InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT)) {
            // Create binary-marked objects image
            // The OMR file (original mapping run) are collected by the user
            return (detectorLocation != null) && (omrFileName != null) && (targetLocation != null);

        } else if (isInsightDetector(InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION)) {
            // Create segmentation image
            // The OMR file (original mapping run) are collected by the user
            return (detectorLocation != null) && (omrFileName != null) && (targetLocation != null);

        } else if (isInsightDetector(InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION)) {
            // Create semantically segmented point cloud
            // The Octree point file (opc) are collected by the user
            return (detectorLocation != null) && (opcFileName != null) && (targetLocation != null);
        }
        return false;
    }

    public final InsightDetector getInsightDetector() {
        return insightDetector;
    }

    public final void setDetectorLocation(String location) {
        detectorLocation = location;
    }

    public final String getDetectorLocation() {
        return detectorLocation;
    }

    /**
     * The OMR file (original mapping run)
     *
     * @param fileName The OMR file (original mapping run)
     */
    public final void setOmrFileName(String fileName) {
        omrFileName = fileName;
    }

    /**
     * The OMR file (original mapping run)
     *
     * @return The OMR file (original mapping run)
     */
    public final String getOmrFileName() {
        return omrFileName;
    }

    /**
     * the Octree point file (opc)
     *
     * @param fileName the Octree point file (opc)
     */
    public final void setOpcFileName(String fileName) {
        opcFileName = fileName;
    }

    /**
     * the Octree point file (opc)
     *
     * @return the Octree point file (opc)
     */
    public final String getOpcFileName() {
        return opcFileName;
    }

    public final void setTargetLocation(String location) {
        targetLocation = location;
    }

    public final String getTargetLocation() {
        return targetLocation;
    }

    /**
     * This directory drives getResultFile, hasResult, getResultFilePointCloud and the canOpen
     * checks; it is not checked for existence here.
     */
    public final void setSuccessfullyJobDirectory(File directory) {
        resultJobDirectory = directory;
    }

    public final void clearSuccessfullyJobDirectory() {
        resultJobDirectory = null;
    }

    /**
     * Check if the Image Annotations Tool can be open (for JOB_TYPE_IMAGE_2D_OBJECT job-type or
     * JOB_TYPE_IMAGE_2D_SEGMENTATION job-type).
     *
     * @return True if the Image Annotations Tool can be open,
     * False otherwise.
     */
    public final boolean canOpenImageAnnotationsStep() {
        if (openImageAnnotationsStep()) {
            // Both a result file on disk and an OMR file name are required. A finished job whose
            // OMR name was cleared afterwards cannot open the tool.
            boolean success = hasResult();
            boolean available = getOmrFileName() != null;
            if (success && available) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the Import Objects Tool can be open (for all detection insight job-types that
     * require the Import Objects tool (check {@link InsightDetectorManager} for a description
     * of all job-types).
     *
     * @return True if the Import Objects Tool can be open,
     * False otherwise.
     */
    public final boolean canOpenImportObjectsTool() {
        if (openImportObjectsTool()) {
            // The result file must exist before InsightUtil reads it. Any exception from reading
            // it gives false instead of reaching the caller.
            File file = getResultFile();
            if ((file == null) || !file.exists()) {
                return false;
            }
            try {
                return InsightUtil.objects3DAvailable(file.getAbsolutePath());

            } catch (Exception ex) {
                // Unreadable result file: no objects available
            }
        }
        return false;
    }

    /**
     * Check if detection insight result can be shown as new point cloud (for the
     * JOB_TYPE_POINTCLOUD_3D_SEGMENTATION job-type).
     *
     * @return True if the detection insight result can be shown as new point cloud,
     * False otherwise.
     */
    public final boolean canAddSegmentedPointCloud() {
        // This uses the Import Objects job-type set, so JOB_TYPE_OBJECTS_3D and JOB_TYPE_LINES_3D
        // jobs also return true if a segmented point cloud file exists in the result directory.
        if (openImportObjectsTool()) {
            File file = getResultFilePointCloud();
            if ((file != null) && (file.exists())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the result-file of the current insight detection job.
     *
     * @return The result-file of the current insight detection job.
     */
    public final File getResultFile() {
        // Without a job directory there is never a result file, so hasResult and both canOpen
        // checks return false.
        if (resultJobDirectory == null) {
            return null;
        } else {
            return InsightUtil.getResultFile(currentJobType(), resultJobDirectory);
        }
    }

    /**
     * Return the result-directory of the detection job.
     *
     * @return The result-directory of the detection job.
     */
    public final File getResultJobDirectory() {
        return resultJobDirectory;
    }

    /**
     * Return the new point cloud file of the current insight detection job.
     *
     * @return The new point cloud file of the insight detection job.
     */
    public final File getResultFilePointCloud() {
        if (resultJobDirectory == null) {
            return null;
        } else {
            File file = InsightUtil.getSegmentedPointCloudFile(resultJobDirectory);
            // A file that does not exist is returned as null, so a non-null result always names an
            // existing file at the time of the check.
            if (file.exists()) {
                return file;
            } else {
                return null;
            }
        }
    }

    /**
     * Check if the initial insight detection has a result from the job (the initial insight detection done).
     *
     * @return True if the initial insight detection has a result from the job,
     * False otherwise.
     */
    public final boolean hasResult() {
        File resultFile = getResultFile();
        if ((resultFile == null) || !resultFile.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Create a insight detection job directory.
     *
     * @param baseDirectory The base directory to create the job directory.
     *
     * @return The insight detection job directory.
     */
    public static File createJobDirectory(String baseDirectory) {
        // new File(String) throws NullPointerException for a null base directory, so the caller
        // must pass a path.
        return InsightUtil.createJobDirectory(new File(baseDirectory), ControlPanel.CC_INSIGHT_DIALOG_TITLE);
    }

    /**
     * Load an Orbit server project and return all associated information to the project.
     *
     * @param projectLocation An Orbit project to load.
     *
     * @return Information of an Orbit server project, or null otherwise.
     */
    private static Project loadProject(String projectLocation) {
        // A null location is treated as "no project", with no error logged.
        if (projectLocation == null) {
            return null;
        }

        try {
            ServerProject project;
            // A server project that cannot be loaded gives null, the same as a failed load. Only
            // exceptions are logged.
            if((project = ServerProject.loadProject(projectLocation)) == null) {
                return null;
            } else {
                return project.getProject();
            }

        } catch(Exception ex) {
            Message.printError("CCInsightDataType", ex, "Error while get Mapping Resource.");
            return null;
        }
    }

    /**
     * Add all photo files of a I_DataSet into a photo-collection.
     *
     * @param projectType The type of an Orbit server project, where the I_DataSet is located.
     * @param dataSet The dataSet object with all photo information of the I_DataSet.
     * @param photoFileExtension The file extension of the photo files to add.
     * @param scene The photo-collection to add the photo files.
     *
     * @throws Exception If the photos of the dataSet can not be read.
     */
    private static void addPhotos(ProjectType projectType, I_DataSet dataSet, String photoFileExtension,
                                  ContextScene scene) throws Exception {

        // A null data set adds no photos and is not an error.
        if (dataSet != null) {
            // get all photos from a server dataSet.
            ObjectWrapper[] wrappers = Project.getPhotosFromDataSet(dataSet, null, null);

            for (int i = 0; i < wrappers.length; i++) {
                ObjectWrapper wrapper = wrappers[i];
                // get all photo file names
                String[] photoFiles = projectType.getPhotoImageFileNames(wrapper, false, false, new MBoolean(false));
                // A wrapper without photo file names is skipped and does not end the loop.
                if (photoFiles != null) {
                    // The name of the related camera
                    String cameraName = PhotoProject.getCameraName(wrapper.asDataSetObject());

                    for (int photoId = 0 ; photoId < photoFiles.length; photoId++) {
                        String photoFile = photoFiles[photoId];
                        // Use only existing files with the photo file extension of the project
                        if (FileSystem.exists(photoFile) && photoFile.endsWith(photoFileExtension)) {
                            scene.addPhoto(new ScenePhoto(cameraName, photoFile));
                        }
                    }
                }
            }
        }
    }

    /**
     * Return a context scene (all information of a project or a source point cloud).
     * The photos of the project or the source point cloud are added to the context scene.
     *
     * @param jobType The detection insight job-type to run.
     * @param projectLocation The location of the photo project.
     * @param pointCloudLocation The location of the source point cloud.
     *
     * @return The context scene, or null if it can not be created.
     */
    public static ContextScene createContextScene(String jobType, String projectLocation,
                                                  String pointCloudLocation) {

        try {
            // The scene stays null for unknown job-types, for a project that cannot be loaded or
            // is not a LocalProject, for a null point cloud location, and for a point cloud data
            // set that cannot be opened. Callers pass the result to checkContextScene to turn
            // these cases into messages.
            ContextScene scene = null;
            // A null jobType throws here inside the try, so it is logged and the method returns
            // null rather than throwing.
            if (jobType.equals(InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT) ||
                    jobType.equals(InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION)) {
                // ------------------------------
	            // Get photo project
                Project project = loadProject(projectLocation);
                if(project == null) {
	                return scene;
                }

                ProjectType projectType = project.getType();
                // The project is loaded as a server project, but only a LocalProject type yields a
                // scene.
                if(!(projectType instanceof LocalProject)) {
                    return scene;
                }

                // The scene is created before any photo is added, so a project without matching
                // photos returns an empty scene, not null. checkContextScene reports this as "No
                // original images".
                scene = new ContextScene();
                // Get the photo file extension of the project
                String photoFileExtension = project.getPhotoFileExtension();
                // Add all photos from photo collections
                addPhotos(projectType, project.getDataSet("Panorama"), photoFileExtension, scene);
                addPhotos(projectType, project.getDataSet("Planar"), photoFileExtension, scene);
                // ------------------------------

            } else if(jobType.equals(InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION)) {
                // ------------------------------
                // Source point cloud
                if(pointCloudLocation != null) {
                    I_OrbitClient client = OrbitClientFactory.create();
                    client.open();
                    try {
                        I_DataSet pointCloud = client.openDataSet(pointCloudLocation);
                        if(pointCloud != null) {
                            // Name, CRS and bounds
                            String pointCloudName = pointCloud.getUserName();
                            String pointCloudCRS = pointCloud.getDataSetDescription().getCRS();
                            String pointCloudDataSetName = pointCloud.getDataSetName();
                            SpatialBounds bounds = pointCloud.getBounds();
                            CRSSpatialBounds spatialBounds = new CRSSpatialBounds(pointCloudCRS, bounds);
                            ScenePointCloud sendPointCloud = new ScenePointCloud(pointCloudName, pointCloudDataSetName, spatialBounds);
                            sendPointCloud.checkCRS();
                            scene = new ContextScene();
                            scene.addPointCloud(sendPointCloud);
                        }
                    } finally {
                        client.close();
                    }
                }
                // ------------------------------
            }
            return scene;

        } catch (Exception ex) {
            Message.printError("CCInsightDataType", ex, "Error while create context scene.");
            return null;
        }
    }

    /**
     * Check if the context scene contains the photos or the point cloud required by the job-type.
     *
     * @param jobType The detection insight job-type to run.
     * @param scene A context scene (all information of a project or a source point cloud).
     *
     * @return Error message, or 'null' if there is no error found.
     */
    public static String checkContextScene(String jobType, ContextScene scene) {
        // jobType must not be null, because this method has no try block and the call would throw.
        // For job-types other than the three listed, only a null scene is an error; an empty scene
        // is accepted.
        if(jobType.equals(InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT) ||
                jobType.equals(InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION)) {
            // Create binary-marked objects image or
            // Create segmentation image
            if(scene == null) {
                return "Failed: No original images";
            } else {
                // Photos required
                if(!scene.hasPhotoCollection()) {
                    return "Failed: No original images";
                }
            }
        } else if(jobType.equals(InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION)) {
            // Create semantically segmented point cloud
            if(scene == null) {
                return "Failed: No point cloud";
            } else {
                // Point cloud required
                if(!scene.hasPointCloudCollection()) {
                    return "Failed: No point cloud";
                }
            }
        } else {
            if(scene == null) {
                return "No context scene created!";
            }
        }
        return null;
    }

    /**
     * Create the context scene file (all information of a project or a source point cloud) at a
     * local directory.
     *
     * @param jobDir The job directory, where the context scene file is created.
     * @param scene A context scene (all information of a project or a source point cloud).
     *
     * @return Error message, or 'null' if there is no error found.
     */
    public static String createContextSceneFile(String jobDir, ContextScene scene) {
        try {
            // A false result and an exception give different messages; null means that the file
            // was created.
            boolean done = InsightUtil.createContextSceneFile(jobDir, scene);
            Message.print("CCInsightDataType", "ContextScene file created? " + done);
            if(!done) {
                return "No ContextScene file created!";
            }
            return null;

        } catch(Exception ex) {
            Message.printError("CCInsightDataType", ex, "Error while create ContextScene file.");
            return "Error create ContextScene file!";
        }
    }

    /**
     * Create the properties file (initialize the detection insight) in the detection insight local directory.
     *
     * @param jobDir The job directory, where the properties file is created.
     * @param jobType  The detection insight job-type to run.
     * @param detectorLocation The path of the detector location.
     * @param omrFileName The OMR file (original mapping run).
     * @param opcFileName The Octree point file (opc).
     *
     * @return True if the properties file can be create, false otherwise.
     */
    public static boolean createOciFile(File jobDir, String jobType,
                                        String detectorLocation, String omrFileName,
                                        String opcFileName) {

        try {
            // Create properties file
            return InsightUtil.createOciFile(jobDir, InsightUtil.getOciProperties(jobType,
                    detectorLocation, omrFileName, opcFileName, null));

        } catch(Exception ex) {
            Message.printError("CCInsightDataType", ex, "Error creating oci file");
            return false;
        }
    }

    /**
     * Create the properties for the initial insight detection.
     *
     * @return The properties for the initial insight detection.
     */
    public final Properties getProperties() {

        // The OMR and OPC names are filtered by job-type, so a value left over from another
        // job-type is never sent. For example, a JOB_TYPE_IMAGE_2D_SEGMENTATION job with an OPC
        // file set still passes null for the OPC file.
        String jobType = currentJobType();
        String detectorLocation = getDetectorLocation();
        // Get the original mapping run file
        String omrFileName = null;
        if(chooseMappingRun()) {
            omrFileName = getOmrFileName();
        }
        // Get the octree point cloud (opc) file
        String opcFileName = null;
        if(choosePointCloud()) {
            opcFileName = getOpcFileName();
        }
        // Get the output location (where the result file is create)
        String outputLocation = getTargetLocation();

        return InsightUtil.getOciProperties(jobType, detectorLocation,
                omrFileName, opcFileName, outputLocation);
    }
}
