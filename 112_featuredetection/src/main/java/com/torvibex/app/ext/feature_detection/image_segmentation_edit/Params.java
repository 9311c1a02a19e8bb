/*
 * Holds the inputs of one ImageSegmentationEditor run: the source path, an optional target path
 * and the pixel objects to paint. They are read from the detection parameter map under the string
 * keys defined here, and Detector, Editor and main use the same keys for the result map and for
 * object attributes.
 */
package com.torvibex.app.ext.feature_detection.image_segmentation_edit;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.PixelObject;

import java.util.Map;

public class Params implements Parameters {

    protected String _sourceFile;
    protected String _targetFile;
    protected PixelObject[] _pixelObjects;

    protected static String SOURCE_IMAGE = "image_segmentation_creator.source_image_file";

    protected static String TARGET_IMAGE = "image_segmentation_creator.target_image_file";

    protected static String PIXEL_OBJECTS = "image_segmentation_creator.pixel_objects_edit";

    protected static String SEGMENTATION_CLASS_NEW = "image_segmentation_creator.class_label";

    protected static String PIXEL_OBJECT_SIZE = "image_segmentation_editor.pixel_object_size";

    public Params() {

        reset();

    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {

        return null;

    }

    /**
     * Returns null, and getDetectionPropertyTargetList passes that null on to callers.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {

        return null;

    }

    /**
     * Each field is read on its own. A missing key makes toString throw, and a wrong type makes
     * the cast throw; the exception is caught and the field keeps its earlier value. Paths are
     * taken through toString, so any object type is accepted for them.
     */
    @Override
    public void setDetectionParameters(Map<String, Object> detectionParameters) {

        try {

            this._sourceFile = detectionParameters.get(Params.SOURCE_IMAGE).toString();

        } catch (Exception e) {
        }

        try {

            this._targetFile = detectionParameters.get(Params.TARGET_IMAGE).toString();

        } catch (Exception e) {
        }

        try {

            this._pixelObjects = (PixelObject[]) detectionParameters.get(Params.PIXEL_OBJECTS);

        } catch (Exception e) {
        }

    }

    @Override
    public void reset() {

        _sourceFile = null;

        _targetFile = null;

        _pixelObjects = null;

    }

}
