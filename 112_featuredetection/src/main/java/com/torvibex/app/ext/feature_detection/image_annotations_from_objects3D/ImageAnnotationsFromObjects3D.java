package com.torvibex.app.ext.feature_detection.image_annotations_from_objects3D;

import com.torvibex.app.ext.feature_detection.depth_image.Utils;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feature creator that stores the incoming parameters in Params and hands the work to
 * AnnotationCreator.
 */
public class ImageAnnotationsFromObjects3D implements FeatureCreator {

    public static String MODULE = "Image Annotations From Objects 3D";

    protected Params params;

    private ProgressMonitor progressMonitor;

    /** Identifies the local coordinate system. */
    protected String DETECTOR_CRS;

    /**
     * params has no initializer, so a new Params is built here.
     */
    public ImageAnnotationsFromObjects3D() {
        if (params == null) {
            params = new Params();
        } else {
            params.reset();
        }
    }

    /**
     * May be null: main calls doAction with a null monitor.
     */
    protected ProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertySourceList(String s) {
        return null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyTargetList(String s) {
        return null;
    }

    /**
     * Parameters are applied on top of the current values, so a later call can keep values from an
     * earlier one (see Params.setDetectionParameters). It always returns null.
     */
    @Override
    public String doAction(Map<String, Object> parameters, Map<String, Object> extraParameters, ProgressMonitor monitor) throws Exception {
        params.setDetectionParameters(parameters);
        progressMonitor = monitor;
        AnnotationCreator boundingBoxDetector = new AnnotationCreator(this);
        boundingBoxDetector.createAnnotations();
        return null;
    }

    //----------
    // Testing
    //----------

    public static void main(String[] args) {
        try {

            Arguments arguments;
            Start.init(arguments = new Arguments(args));

            long t_0;
            t_0 = System.currentTimeMillis();

            // test images - open a project -------------------------------------
            String projectPath = "D:\\DATA\\CA Toronto Clip - Lynx by Optech - PRE\\orbit_mm_run.omr";
            String photoName = "LB_PANORAMIC_155031285900";

            OPoint3D point = new OPoint3D(616681.213, 4850435.474, 162.127, true);
            String targetCRS = "32617";

            Project project = MobileMapping.openProject(projectPath);

            List<PhotoImage> images = new ArrayList<>();

            // planar
            try {
                // Each data set is loaded in its own try block, so a failure in one still keeps
                // the images of the other.
                images.addAll(Utils.getImages(project, project.getDataSet("Planar"), null, point, targetCRS, 10.0));
            } catch (Exception e) {
                System.out.println( "*******");
                e.printStackTrace();
            }
            // panorama
            try {
                images.addAll(Utils.getImages(project, project.getDataSet("Panorama"), null, point, targetCRS, 10.0));
            } catch (Exception e) {
                System.out.println( "*******");
                e.printStackTrace();
            }

            System.out.println(" *** Number of images = " + images.size());

            // find the photo by name
            PhotoImage foundImage = null;
            // Picks the first image whose name contains photoName. If none matches, foundImage
            // stays null and building the DepthImage below fails.
            for (PhotoImage image : images) {
                String imageName = image.toString();
                System.out.println(" **** " + imageName);
                if (Strings.contains(imageName, photoName)) {
                    System.out.println("**** Found photo");
                    foundImage = image;
                    break;
                }
            }

            Map parameters = new HashMap<String, Object>();

            Map extraParameters = new HashMap<String, Object>();

            // A single selection pointer is used, matching INPUT_TYPE_SELECTION below.
            PointCloudSelectionPointer pointer = new PointCloudSelectionPointer("D:\\DEV\\68 image annotations from objects 3D\\1.0\\toronto\\selection.ops");

            // parameters
            parameters.put(Params.POINT_CLOUD_SELECTION_POINTERS, new PointCloudSelectionPointer[]{pointer});
            parameters.put(Params.POINTCLOUD_PATH, "D:\\DATA\\CA Toronto Clip - Lynx by Optech - PRE\\pointcloud\\point_cloud.opc");
            parameters.put(Params.INPUT_TYPE, Params.INPUT_TYPE_SELECTION);
            parameters.put(Params.OUTPUT_TYPE, Params.OUTPUT_TYPE_BOUNDS); // coordinate, bounds, segmentation

            // add images
            DepthImage dimg = new DepthImage(foundImage.getProjection(), null, photoName);
            parameters.put(Params.IMAGES, new DepthImage[]{dimg});

            // test
            ImageAnnotationsFromObjects3D object = new ImageAnnotationsFromObjects3D();
            // The null monitor reaches AnnotationCreator through getProgressMonitor.
            object.doAction(parameters, extraParameters, null);

            System.out.println( " *** Execution time: " + ((System.currentTimeMillis() - t_0) / 1E3));
            Start.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }
}
