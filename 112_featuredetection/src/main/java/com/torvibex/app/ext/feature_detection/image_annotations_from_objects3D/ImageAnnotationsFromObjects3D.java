/*
 * Projects 3D objects into photos and returns pixel annotations for each photo. doAction merges
 * the parameter map into params, keeps the progress monitor, and runs a new AnnotationCreator. The
 * creator reads its inputs through owner.params and getProgressMonitor and returns one annotation
 * per photo in which an object is seen. These are put into the caller's extra map. The main method
 * is a command-line job: it boxes a point cloud selection, collects the planar and panorama photos
 * of a mapping project near the box centre, and runs doAction with selection input.
 */
package com.torvibex.app.ext.feature_detection.image_annotations_from_objects3D;

import com.torvibex.app.ext.feature_detection.boxes.BoxDetector;
import com.torvibex.app.ext.feature_detection.depth_image.Utils;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.detector.model.ImageAnnotation;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every name and property-list method returns null, so this creator offers no name, type or
 * properties.
 */
public class ImageAnnotationsFromObjects3D implements FeatureCreator {

    /**
     * Message tag shared by this class and AnnotationCreator.
     */
    public static String MODULE = "Image Annotations From Objects 3D";

    /**
     * Read directly by AnnotationCreator through its owner. It keeps its values between doAction
     * calls because Params.reset clears nothing.
     */
    protected Params params;

    private ProgressMonitor progressMonitor;

    /** Identifies the local coordinate system. */
    protected String DETECTOR_CRS;

    /**
     * The field has no initializer, so params is null here and each instance gets its own new
     * Params.
     */
    public ImageAnnotationsFromObjects3D() {
        if (params == null) {
            params = new Params();
        } else {
            params.reset();
        }
    }

    /**
     * AnnotationCreator hands this to BoxDetector.getBox. It is null when doAction was given no
     * monitor, as in main.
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
     * earlier one (see Params.setDetectionParameters). The annotations (ImageAnnotation[]) are put in
     * extraParameters under "image_annotations_from_objects3d.annotations". It always returns null.
     */
    @Override
    public String doAction(Map<String, Object> parameters, Map<String, Object> extraParameters, ProgressMonitor monitor) throws Exception {
        // Overlays only the keys present in parameters. A missing array key clears that input,
        // while a missing type or path keeps its earlier value.
        params.setDetectionParameters(parameters);
        progressMonitor = monitor;
        // A new creator is made on each call, so its object lists never carry over from an earlier
        // call.
        ImageAnnotation[] annotations = new AnnotationCreator(this).createAnnotations();
        // With a null extraParameters the annotations are computed but not handed back.
        if (extraParameters != null) extraParameters.put(Params.ANNOTATIONS, annotations);
        return null;
    }

    /**
     * Job: annotates the photos of a mapping project near a selected object.
     * Arguments: -project:orbit_mm_run.omr -pointcloud:cloud.opc -selection:object.ops [-radius:metres (10)]
     * [-output:coordinate|bounds|segmentation (bounds)]. The photos within the radius of the box of the
     * selection are annotated; each annotation is printed (photo and pixel object). A missing input or no
     * photo near the object is reported.
     */
    public static void main(String[] args) {
        try {
            Arguments arguments;
            Start.init(arguments = new Arguments(args));
            String cloud = arguments.getValue("pointcloud");
            String selection = arguments.getValue("selection");
            // Both files must exist before anything is opened. Otherwise the job ends with exit
            // code 1.
            if (cloud == null || selection == null || !new java.io.File(cloud).exists() || !new java.io.File(selection).exists()) {
                Message.printError(MODULE, "Needs an existing -pointcloud and -selection");
                Start.exit(1);
                return;
            }
            PointCloudSelectionPointer pointer = new PointCloudSelectionPointer(selection);
            // The selection is boxed here once to find the photo search centre. doAction boxes it
            // again to annotate the photos.
            DetectedFeature box = BoxDetector.getBox(cloud, pointer, null);
            if (box == null) {
                Message.printError(MODULE, "No object in the selection");
                Start.exit(1);
                return;
            }
            SpatialBounds bounds = box.getObject().getSpatialObject().getBounds();
            OPoint3D centre = new OPoint3D(bounds.getCenterX(), bounds.getCenterY(), bounds.getCenterZ(), true);
            // The radius defaults to 10. A value that does not parse throws, which ends the job
            // with exit code 1 through the catch below.
            double radius = Double.parseDouble(arguments.getValue("radius", "10"));
            Project project = MobileMapping.openProject(arguments.getValue("project"));

            List<DepthImage> images = new ArrayList<>();
            // Looks up the project data sets named "Planar" and "Panorama". A lookup that fails
            // only skips that kind of photo.
            for (String name : new String[] {"Planar", "Panorama"}) {
                // A project without this kind of photos is skipped.
                try {
                    for (PhotoImage image : Utils.getImages(project, project.getDataSet(name), null, centre, box.getObjectCRS(), radius)) {
                        images.add(new DepthImage(image.getProjection(), null, image.toString()));
                    }
                } catch (Exception e) {
                    Message.print(MODULE, "No " + name + " photos: " + e.getMessage());
                }
            }
            Message.print(MODULE, "Photos near the object: " + images.size());

            String output = arguments.getValue("output", "bounds");
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put(Params.POINT_CLOUD_SELECTION_POINTERS, new PointCloudSelectionPointer[] {pointer});
            parameters.put(Params.POINTCLOUD_PATH, cloud);
            parameters.put(Params.INPUT_TYPE, Params.INPUT_TYPE_SELECTION);
            // Any output value other than "coordinate" or "segmentation" falls back to bounds.
            parameters.put(Params.OUTPUT_TYPE, output.equals("coordinate") ? Params.OUTPUT_TYPE_COORDINATE
                    : output.equals("segmentation") ? Params.OUTPUT_TYPE_SEGMENTATION : Params.OUTPUT_TYPE_BOUNDS);
            parameters.put(Params.IMAGES, images.toArray(new DepthImage[images.size()]));
            Map<String, Object> result = new HashMap<String, Object>();
            // Runs without a progress monitor. The result map receives the annotations under
            // Params.ANNOTATIONS.
            new ImageAnnotationsFromObjects3D().doAction(parameters, result, null);
            ImageAnnotation[] annotations = (ImageAnnotation[]) result.get(Params.ANNOTATIONS);
            for (ImageAnnotation annotation : annotations) {
                // Prints only the first pixel object of each photo. Every annotation has at least
                // one, because AnnotationCreator adds an annotation only when an object is seen.
                Message.print(MODULE, annotation.getPhotoName() + ": " + annotation.getPixelObjects()[0].getSpatialObject());
            }
            // Exits with 0 only when at least one photo shows the object.
            Start.exit(annotations.length > 0 ? 0 : 1);
        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }
}
