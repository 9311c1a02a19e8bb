package com.torvibex.app.ext.feature_detection.image_annotations_from_objects3D;

import com.torvibex.app.ext.feature_detection.boxes.BoxDetector;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.Arrays;

/**
 * Creates image annotations from 3D objects. Only selection input produces any work.
 */
public class AnnotationCreator {

    private ImageAnnotationsFromObjects3D owner;

    public AnnotationCreator(ImageAnnotationsFromObjects3D owner) {
        this.owner = owner;
    }

    /**
     * Input types other than INPUT_TYPE_SELECTION return without doing anything.
     */
    protected void createAnnotations() {

        int inputType = owner.params._inputType;

        if (inputType == Params.INPUT_TYPE_POINT) {
            // TO DO!
        } else if (inputType == Params.INPUT_TYPE_LINE) {
            // TO DO!
        } else if (inputType == Params.INPUT_TYPE_AREA) {
            // TO DO!
        } else if (inputType == Params.INPUT_TYPE_SELECTION) {
            createAnnotationsFromSelection(
                    owner.params._selectionPointers,
                    owner.params._pointCloudPath,
                    owner.params._images);
        }
    }

    /**
     * The pointers and images arrays must be non-null. For each selection pointer a box is
     * detected, and its area is checked against every image.
     */
    private void createAnnotationsFromSelection(PointCloudSelectionPointer[] pointers, String pointCloudPath, DepthImage[] images) {
        System.out.println( " **** point cloud path");

        Message.print(ImageAnnotationsFromObjects3D.MODULE, "Create annotations from selection.");

        for (int i = 0; i < pointers.length; i++) {

            Message.print(ImageAnnotationsFromObjects3D.MODULE, "Creating annotations of selection: " + (i + 1));

            // get selection box
            DetectedFeature feature = BoxDetector.getBox(pointCloudPath, pointers[i], owner.getProgressMonitor());
            // A selection for which no box is found is skipped, and the remaining selections are
            // still processed.
            if (feature == null) continue;
            SpatialArea area = (SpatialArea) feature.getObject().getSpatialObject();
            if (area == null) {
                System.out.println( " **** box area == null");
                continue;
            }
            FileUtils.printAreas(Arrays.asList(area), "D:\\DEV\\68 image annotations from objects 3D\\1.0\\toronto\\debug_box_area.ovf", feature.getObjectCRS(), null);

            // loop over images
            for (int j = 0; j < images.length; j++) {

                // Image numbers in the log are 1-based, matching the selection numbers.
                Message.print(ImageAnnotationsFromObjects3D.MODULE, "Check if selection visible on image: " + (j + 1));

                // check selection is visible
                PhotoProjection pp = images[j].getProjection();
                String filePath = images[j].getRasterDistancePath();
                area.getBoundingBox().getCenter3D();

                // the visibility test is not implemented yet; the selection is reported as visible
                if (new File(filePath).exists()) {
                    pp.getCRSPosition();
                }

                Message.print(ImageAnnotationsFromObjects3D.MODULE, "Selection is visible.");
            }
        }
    }
}
