/*
 * Plugs the photo optimizer into the feature-detection framework as a detector whose working path
 * is detectObjects. That method resets and fills Params, then for each input dataset loads its
 * point cloud and local CRS into inherited fields and runs the Detector. The Detector reads
 * params, the point cloud and the monitor back from this object. The other FeatureDetector methods
 * return null, false or fixed names and types. main runs one sample photo end to end from the
 * command line.
 */
package com.torvibex.app.ext.feature_detection.optimize_photo;

import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptimizedPhotoCreator extends StandardDetector implements FeatureDetector {

    /**
     * Tag printed with every message from this class and from Detector.
     */
    public static String MODULE = "OptimizedPhotoCreator";
    protected Params params;
    /**
     * Type string matched by canDetectFeatures and returned by getFeatureType.
     */
    protected String FEATURE_TYPE = "optimized_photo";

    public OptimizedPhotoCreator() {
        super();
        resetParams();
    }

    /**
     * Called by the constructor and at the start of each detectObjects, so parameter values from
     * an earlier run do not carry over.
     */
    private void resetParams() {
        this.params = new Params();
    }

    public String getName() {
        return Settings.getLanguage("feature_detection.optimize_photo.name", "Optimized Photo Detector");
    }

    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.optimize_photo.feature_name", "Optimized Photo");
    }

    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.optimized_photo.features_name", "Optimized Photos");
    }

    public String getFeatureType() {
        return FEATURE_TYPE;
    }

    /**
     * The preference panel and the measure function get different property lists from Params.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return this.params.getDetectionPropertyList();
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return this.params.getDetectionPropertyListMeasureFunction();
    }

    public AttributeDefinition[] getAttributeDefinitionList(int attributeType) {
        return null;
    }

    /**
     * Only featureType optimized_photo together with detectionType automated is reported as
     * supported.
     */
    public boolean canDetectFeatures(String featureType, String detectionType) {
        if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals(detectionType, "automated")) {
            return true;
        }
        return false;
    }

    /**
     * Returns null; this detector's output is the image files written during detectObjects, not
     * DetectedFeature lists.
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionType, ArrayList<I_DataSet> physicalInputFilenames, Object grid, String viewName, Map<String, Object> params, Map<String, Object> detectorConfig, ProgressMonitor pm) throws Exception {
        return null;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataset, Object grid, String viewName, Map<String, Object> params, Map<String, Object> detectorConfig, ProgressMonitor pm) throws Exception {
        return null;
    }

    public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
            ArrayList<SpatialInformationObject> detectedObjects,
            ArrayList<SpatialPoint> visibleRay,
            ArrayList<SpatialLine> centerPolylineList,
            ArrayList<SpatialArea> modelPolygonList) {
        return null;
    }

    public boolean displayProgressbar() {
        return true;
    }


    public ArrayList<AttachmentObject> getAttachments(File detectedFeatureDescriptionFile) {
        return null;
    }

    /**
     * Does not check featureType or detectionType, and returns true whether the run finished or
     * was cancelled.
     */
    @Override
    public boolean detectObjects(String featureType, String detectionType, ArrayList<I_DataSet> physicalInputFilenames, Map<String, Object> parameters, Map<String, Object> background, ProgressMonitor monitor) throws Exception {
        resetParams();
        setProgressMonitor(monitor);
        this.params.setDetectionParameters(parameters);

        Detector optizedPhotoCreator = new Detector(this);

        for (int filesIndex = 0; filesIndex < physicalInputFilenames.size(); filesIndex++) {
            String filename = physicalInputFilenames.get(filesIndex).getDataSetName();

            // Loads this dataset's point cloud and CRS into the fields Detector reads. Each
            // dataset reruns the full image list from params against its own point cloud and
            // writes to the same output names.
            setPointCloudAndLocalCRS(filename);
            setProgressMonitor(monitor);

            optizedPhotoCreator.optizeImages();
        }

        this.pointCloud.close();

        // On cancel the final monitor step is skipped.
        if (monitorCancel()) {
            return true;
        }

        if (monitorCancel()) {
            return true;
        }

        finishTaskMonitorFinal();
        return true;
    }

    public boolean createSelectionFile(I_DataSet file, File resultObjectivesFile, SpatialBox detectionBox, ViewDefinition viewDefinition, Map<String, Object> params, ProgressMonitor monitor) throws Exception {
        return false;
    }

    @Override
    public boolean clearGround(File file, File file1, ViewDefinition vd, Map<String, Object> map, ProgressMonitor pm) throws Exception {
        return false;
    }

    /**
     * Command-line run on one sample photo: it initializes the platform from args, registers the
     * detector extension, picks the photo and runs detectObjects on one point-cloud dataset. It
     * then prints the run time and exits with 0, or with 1 after any exception.
     */
    public static void main(String[] args) throws Exception {
        try {

            Arguments commandLine = new Arguments(args);
            Start.init(commandLine);
            long startTime = System.currentTimeMillis();

            DetectorExtension orbitExtension = new DetectorExtension();
            orbitExtension.register();

            FeatureDetector detector = new OptimizedPhotoCreator();

            String filename = "D:\\DATA\\CA Toronto Clip - Sample Scanner - PRE\\pointcloud\\point_cloud.opc";
            String projectFilename = "D:\\DATA\\CA Toronto Clip - Sample Scanner - PRE\\orbit_mm_run.omr";
            String photoName = "LB_PANORAMIC_155032285900";
            OPoint3D location = new OPoint3D(616683.627, 4850422.911, 162.063, true);
            String locationCRS = "32617";
            Project project = MobileMapping.openProject(projectFilename);
            List<PhotoImage> imageList = new ArrayList<PhotoImage>();
            try {
                // Photos near location, with search value 10.0 in locationCRS, are collected from
                // the Planar and Panorama datasets; a failure in one dataset is printed and the
                // other is still tried.
                imageList.addAll(Utils.getImages(project, project.getDataSet("Planar"), null, location, locationCRS, 10.0));
            } catch (Exception e) {
                System.out.println("*******");
                e.printStackTrace();
            }
            try {
                imageList.addAll(Utils.getImages(project, project.getDataSet("Panorama"), null, location, locationCRS, 10.0));
            } catch (Exception e) {
                System.out.println("*******");
                e.printStackTrace();
            }
            System.out.println(" *** Number of images = " + imageList.size());
            PhotoImage image = null;
            // The first image whose toString contains photoName is used.
            for (PhotoImage i : imageList) {
                String s = i.toString();
                System.out.println(" **** " + s);
                if (Strings.contains(s, photoName)) {
                    System.out.println("**** Found photo");
                    image = i;
                    break;
                }
            }
            if (image == null) {
                System.out.println(" ***** photo image == null");
            }
            else {
                System.out.println(" ***** photo image != null");
            }
            System.out.println(" **** photo image = " + image.toString());
            System.out.println(" ****** " + image.getCamera().getName());
            System.out.println(" ****** " + image.getCamera().toString());
            System.out.println(" ****** " + image.getProjection().toString());

            Map<String, Object> params = new HashMap<String, Object>();
            // The DepthImage carries the chosen photo's projection and name; Detector later reads
            // its raster path and photo name to find the source photo and name the output.
            DepthImage photo = new DepthImage(image.getProjection(), "D:\\DEV\\70 optimize photo with pointcloud\\1.0\\toronto1", photoName);
            
            params.put(Params.IMAGES, new DepthImage[] {photo});
            // Orthophoto colors are used instead of point-cloud colors; keys not put here are left
            // as Params sets them.
            params.put(Params.USE_POINTCLOUD_COLOR, false);
            params.put(Params.USE_ORTHO_PHOTO, true);
            params.put(Params.ORTHO_PHOTO_FILENAME, "D:\\DATA\\CA Toronto Clip - Sample Scanner - PRE\\panorama1_ortho\\ortho.omi");
            params.put(Params.MASK_FILENAME, "D:\\DEV\\70 optimize photo with pointcloud\\1.0\\toronto1\\mask.png");

            I_OrbitClient orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            I_DataSet pointCloud = orbitClient.openDataSet(filename);
            ArrayList<I_DataSet> fileList = new ArrayList<I_DataSet>();
            fileList.add(pointCloud);

            // The feature type passed here is not checked by detectObjects.
            detector.detectObjects(
                    "depth_image",
                    "automated",
                    fileList,
                    params,
                    null,
                    null);

            // Elapsed time runs from just after Start.init, so it covers project loading and image
            // lookup as well as the optimization.
            double processDuration = (System.currentTimeMillis() - startTime) / 1000.0;
            System.out.println(" **** Execution time: " + processDuration + " seconds, " + processDuration / 60.0 + " minutes");

            Start.exit(0);
        }
        catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }

}
