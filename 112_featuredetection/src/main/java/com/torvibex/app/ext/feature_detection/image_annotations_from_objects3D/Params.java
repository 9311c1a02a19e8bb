/*
 * Holds the inputs of the image annotation creator and reads them from a parameter map under fixed
 * keys. Each field is read in its own try, so one bad entry never stops the others. A missing key
 * or unreadable value keeps the old value of the two type codes and the point cloud path. A
 * missing key clears an array field to null. Because reset is empty, values persist from one
 * setDetectionParameters call to the next.
 */
package com.torvibex.app.ext.feature_detection.image_annotations_from_objects3D;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.tool.Numbers;

import java.util.Map;

public class Params implements Parameters {

    /**
     * Both codes start at 0, that is point input and coordinate output, until a map sets them.
     */
    protected int _inputType,  _outputType;

    protected Object[] _objects;
    protected PointCloudSelectionPointer[] _selectionPointers;
    protected PointCloudPointer[] _pointcloudPointers;
    protected String _pointCloudPath;
    protected DepthImage[] _images;

    /**
     * Input codes. AnnotationCreator treats only the selection code specially; any other value
     * takes the objects array.
     */
    protected static int INPUT_TYPE_POINT = 0;
    protected static int INPUT_TYPE_LINE = 1;
    protected static int INPUT_TYPE_AREA = 2;
    protected static int INPUT_TYPE_SELECTION = 3;

    /**
     * Output codes. A value other than coordinate or segmentation gives a pixel rectangle.
     */
    protected static int OUTPUT_TYPE_COORDINATE = 0;
    protected static int OUTPUT_TYPE_BOUNDS = 1;
    protected static int OUTPUT_TYPE_SEGMENTATION = 2;

    protected static String INPUT_TYPE = "image_annotations_from_objects3d.input_type";
    protected static String OUTPUT_TYPE = "image_annotations_from_objects3d.output_type";
    protected static String OBJECTS_3D = "image_annotations_from_objects3d.objects_3d";
    protected static String POINTCLOUD_PATH = "image_annotations_from_objects3d.pointcloud_path";
    protected static String POINT_CLOUD_POINTERS = "detector.point_cloud_pointers";
    protected static String POINT_CLOUD_SELECTION_POINTERS = "detector.point_cloud_selection_pointers";
    protected static String IMAGES = "image_annotations_from_objects3d.images";
    /** Key of the result: the annotations (ImageAnnotation[]), one per image in which an object is seen. */
    protected static String ANNOTATIONS = "image_annotations_from_objects3d.annotations";

    //--------------------------------------------------------------------------
    // Init & Reset
    //--------------------------------------------------------------------------

    public Params() {
        // reset clears nothing, so a new Params keeps the Java defaults: 0 for the codes and null
        // for the rest.
        reset();
    }

    @Override
    public void reset() {
    }

    //--------------------------------------------------------------------------
    // Preference panel information
    //--------------------------------------------------------------------------

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // No properties are offered to the preference panel.
        return null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // No detection properties are offered either.
        return null;
    }

    //--------------------------------------------------------------------------
    // Set detection parameters
    //--------------------------------------------------------------------------

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        try {
            // A missing key throws on toString and leaves the code unchanged. Otherwise the
            // current value is passed to Numbers.getInteger as the fallback.
            _inputType = Numbers.getInteger(p.get(INPUT_TYPE).toString(), _inputType);
        } catch (Exception e) {}
        try {
            _outputType = Numbers.getInteger(p.get(OUTPUT_TYPE).toString(), _outputType);
        } catch (Exception e) {}
        try {
            // An absent key sets the field to null. A value of another type throws a
            // ClassCastException that is caught, and the field keeps its old value.
            _objects = (Object[]) p.get(OBJECTS_3D);
        } catch (Exception e) {}
        try {
            _selectionPointers = (PointCloudSelectionPointer[]) p.get(POINT_CLOUD_SELECTION_POINTERS);
        } catch (Exception e) {}
        try {
            _pointcloudPointers = (PointCloudPointer[]) p.get(POINT_CLOUD_POINTERS);
        } catch (Exception e) {}
        try {
            // Any object is accepted through its toString. A missing key keeps the earlier path.
            _pointCloudPath = p.get(POINTCLOUD_PATH).toString();
        } catch (Exception e) {}
        try {
            _images = (DepthImage[]) p.get(IMAGES);
        } catch (Exception e) {}
    }
}
