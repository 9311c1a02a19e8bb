/*
 * Holds the segmentation state for one annotated image. This is the pixel objects read from its
 * segmentation files, plus per-detector pixel buffers, rectangle groups and pixel bounds that
 * callers fill and query. The constructor loads config objects from the annotation item. It then
 * runs the segmentation file creator once per file, turning each returned PixelObject that has an
 * integer class label and an area shape into a SegmentationPixelObject, grouped under one
 * SegmentationObject per file. Buffers and rectangle groups are paired by detector name. The
 * delete and add methods first find a rectangle group by that name, then change the int pixel
 * buffer of the same-named SegmentationBuffer through an IntBufferImage of the given view size.
 */
package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.message.Message;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class ImageSegmentationObject {

    /**
     * Per-detector pixel buffers; nothing in this class adds to the list, and getBuffers returns
     * the live list, so changes made by callers are seen here.
     */
    private ArrayList<SegmentationBuffer> buffers = new ArrayList<SegmentationBuffer>();
    /**
     * Filled by addPixelBounds and emptied by clearPixels; duplicate detector names are not
     * checked.
     */
    private ArrayList<SegmentationPixels> pixels = new ArrayList<SegmentationPixels>();
    /**
     * Rectangle groups keyed by detector name; the delete and add methods need a group here before
     * they touch the matching buffer.
     */
    private ArrayList<SegmentationRectangles> rectangles = new ArrayList<SegmentationRectangles>();

    private ArrayList<SegmentationConfigObject> configObjects;
    /**
     * One entry per segmentation file that had a config object and a usable creator response.
     */
    private ArrayList<SegmentationObject> pixelObjects = new ArrayList<SegmentationObject>();

    public ImageSegmentationObject(ImageAnnotationItem imageAnnotationItem, Dimension imageSize) {

        configObjects = SegmentationManager.getSegmentationConfigObjects(imageAnnotationItem.getSegmentationsConfigFiles());

        // Config objects must be loaded first, because each segmentation file is matched to one of
        // them by its path.
        loadSegmentationObjects(imageAnnotationItem.getSegmentationFiles(), configObjects, pixelObjects);


    }

    /** Load segmentation pixel objects */
    private static void loadSegmentationObjects(ArrayList<File> segmentationFiles,
                                                ArrayList<SegmentationConfigObject> segmentationsConfigObjects,
                                                ArrayList<SegmentationObject> pixelObjects) {
        // Any exception ends the whole loop but keeps the objects already added; the method never
        // throws to the constructor.
        try {

            // Cleared first so the list holds only the results of this call.
            pixelObjects.clear();
            FeatureCreator creator = CreatorManager.findCreator(CreatorManager.TYPE_SEGMENTATION_FILE);
            // Without the segmentation file creator nothing is loaded and the list stays empty.
            if (creator == null) {

                Message.printWarning("ImageSegmentationObject", "Failed to get creator");

                return;
            }

            Message.print("ImageSegmentationObject", "Number of segmentation files = " + segmentationFiles.size());
            for (int i=0; i<segmentationFiles.size(); i++) {

                long currentTime = System.currentTimeMillis();
                File segmentationFile = segmentationFiles.get(i);
                String segmentationFileName = segmentationFile.getPath();
                Message.print("ImageSegmentationObject", "Use segmentation file : " + segmentationFileName);
                SegmentationConfigObject configObject = SegmentationManager.findSegmentationsConfigObject(segmentationFileName, segmentationsConfigObjects);
                // Files with no matching config object are skipped, so pixelObjects can end up
                // with fewer entries than there are files.
                if (configObject == null) {

                    Message.printError("ImageSegmentationObject", "No segmentation config object found!");
                    continue;

                }

                TreeMap<String, Object> inputData = new TreeMap<String, Object>();
                // The creator reads the file path under this fixed key and writes its results into
                // outData; a non-null returned string means it failed.
                inputData.put("image_segmentation_creator.source_image_file", segmentationFileName);

                TreeMap<String, Object> outData = new TreeMap<String, Object>();
                String error = creator.doAction(inputData, outData, null);
                if (error != null) {

                    Message.printError("ImageSegmentationObject", "There is an error from creator : " + error);
                    continue;

                }

                // The result must be a PixelObject array; a missing value or one of another type
                // skips the whole file.
                Object responseObject = outData.getOrDefault("image_segmentation_creator.pixel_objects_edit", null);
                if ( responseObject == null ) {

                    Message.printError("ImageSegmentationObject", "There is no response object!");
                    continue;

                } else if ( !(responseObject instanceof PixelObject[]) ) {

                    Message.printError("ImageSegmentationObject", "Response object is not correct : " + responseObject);
                    continue;

                }

                // A file whose pixel objects are all rejected still produces a SegmentationObject,
                // with an empty list.
                ArrayList<SegmentationPixelObject> segmentationPixelObjects = new ArrayList<SegmentationPixelObject>();

                PixelObject[] pixelObjects1 = (PixelObject[]) responseObject;
                Message.print("ImageSegmentationObject", "Number of pixel objects from creator : " + pixelObjects1.length);
                for (int j=0; j<pixelObjects1.length; j++) {

                    PixelObject pixelObject = pixelObjects1[j];
                    LinkedHashMap<String, Object> additionalAttributes = pixelObject.getAdditionalAttributes();

                    Object classLabelObject = additionalAttributes.getOrDefault("image_segmentation_creator.class_label", null);
                    if (classLabelObject == null) {

                        Message.printError("ImageSegmentationObject", "No class label found!");
                        continue;
                    }

                    // The label text is parsed with -1 as fallback, so non-numeric and negative
                    // labels are both rejected; for example "3" gives 3 and "abc" gives -1.
                    int classLabel = Numbers.getInteger(classLabelObject.toString(), -1);
                    if (classLabel < 0) {

                        Message.printError("ImageSegmentationObject", "No correct class label found : " + classLabelObject);
                        continue;

                    }

                    // Only SpatialArea instances are kept, and their path becomes the pixel area;
                    // other shapes are skipped one by one.
                    SpatialObject spatialObject = (SpatialObject) pixelObject.getSpatialObject();
                    if (spatialObject == null) {

                        Message.printError("ImageSegmentationObject", "No pixel area found!");
                        continue;

                    } else if ( !(spatialObject instanceof SpatialArea) ) {

                        Message.printError("ImageSegmentationObject", "No correct pixel area found : " + spatialObject);
                        continue;

                    }

                    SpatialArea spatialArea = (SpatialArea) spatialObject;
                    SPath pixelArea = spatialArea.getPath();

                    segmentationPixelObjects.add(new SegmentationPixelObject(classLabel, pixelArea));

                }

                pixelObjects.add(new SegmentationObject(configObject, segmentationFileName, segmentationPixelObjects));

                // Elapsed time in seconds; for example 1500 ms prints 1.5.
                Message.print("ImageSegmentationObject", "Execution time = " + (System.currentTimeMillis() - currentTime) / 1000.0);

            }

        } catch (Exception ex) {

            Message.printError("ImageSegmentationObject", ex, "Error while getting segmentation pixel objects");

        }

    }

    public ArrayList<SegmentationObject> getPixelObjects() {
        return pixelObjects;
    }

    public ArrayList<SegmentationBuffer> getBuffers() {
        return buffers;
    }

    public SegmentationBuffer findBuffer(String detectorName) {

        // Linear search returning the first buffer whose detector name equals the argument, or
        // null when none does.
        for (int i=0; i<buffers.size(); i++) {

            SegmentationBuffer buffer = buffers.get(i);
            if (buffer.getDetectorName().equals(detectorName)) {

                return buffer;
            }

        }

        return null;
    }

    public ArrayList<SegmentationRectangles> getRectangles() {
        return rectangles;
    }

    public void clearPixels() {

        pixels.clear();

    }

    public void addPixelBounds(SegmentationConfigObject segmentationObject, String detectorName, ArrayList<SPath> bounds) {

        // Appended even when an entry for the same detector already exists.
        pixels.add(new SegmentationPixels(segmentationObject, detectorName, bounds));

    }

    public ArrayList<SegmentationPixels> getPixels() {
        return pixels;
    }

    public ArrayList<SegmentationConfigObject> getConfigObjects() {
        return configObjects;
    }

    /** Delete segmentation box */
    public boolean deleteSegmentationBox(SegmentationImageBox segmentationBox, Dimension viewSize) {

        // Walks the groups with this detector name and each of their bounds lists for the first
        // box with the same sequence number. It sets each of that box's stored buffer indexes to 0
        // in the same-named buffer and drops the box. Returns true at that first match, false if
        // none is found.
        String detectorName = segmentationBox.getDetectorName();
        for (int i=0; i<rectangles.size(); i++) {

            SegmentationRectangles segmentationRectangles = rectangles.get(i);
            if (segmentationRectangles.getDetectorName().equals(detectorName)) {

                ArrayList<SegmentationBounds> rectangleBounds = segmentationRectangles.getBounds();
                for (int j=0; j<rectangleBounds.size(); j++) {

                    SegmentationBounds bounds = rectangleBounds.get(j);

                    ArrayList<SegmentationBox> boxes = bounds.getList();
                    for (int k=0; k<boxes.size(); k++) {

                        SegmentationBox box = boxes.get(k);
                        if (box.getSequence() == segmentationBox.getSequence()) {

                            ArrayList<Integer> bufferIndexes = box.getBufferIndexes();
                            Message.print("ImageSegmentationObject", "Delete " + segmentationBox.getSequence() + " --> "  + detectorName + " = " + bufferIndexes.size());
                            SegmentationBuffer buffer = findBuffer(detectorName);
                            if (buffer != null) {

                                // viewSize gives the width and height used to address the shared
                                // pixel buffer; the buffer itself is changed in place.
                                IntBufferImage bufferImage = new IntBufferImage(IntBufferImage.TYPE_ARGB, buffer.getPixelBuffer(), viewSize.width, viewSize.height);

                                for (int x_index = 0; x_index < bufferIndexes.size(); x_index++) {

                                    bufferImage.setPixel(bufferIndexes.get(x_index), 0);

                                }

                            }
                            // The box is removed even when no buffer has the detector name, in
                            // which case its pixels stay set; removing at k is safe because the
                            // method returns at once.
                            boxes.remove(k);

                            return true;

                        }

                    }

                }

            }

        }

        return false;
    }

    /** Delete segmentation boxes */
    public void deleteSegmentationBoxes(String detectorName, Dimension viewSize) {

        Message.print("ImageSegmentationObject", "Delete segmentation boxes --> " + detectorName);

        // A null name clears every pixel of every buffer to 0 and drops all rectangle groups.
        if (detectorName == null) {

            for (int i=0; i<buffers.size(); i++) {

                SegmentationBuffer buffer = buffers.get(i);
                IntBufferImage bufferImage = new IntBufferImage(IntBufferImage.TYPE_ARGB, buffer.getPixelBuffer(), viewSize.width, viewSize.height);
                for (int y=0; y<bufferImage.getHeight(); y++) {

                    for (int x=0; x<bufferImage.getWidth(); x++) {

                        bufferImage.setPixelXY(x, y, 0);

                    }

                }

            }

            rectangles.clear();

            return;

        }

        // With a name, only the first matching group is handled: its buffer is fully cleared and
        // the group removed. Removing at i inside the loop is safe because the method returns
        // right after.
        for (int i=0; i<rectangles.size(); i++) {

            SegmentationRectangles segmentationRectangles = rectangles.get(i);
            if (segmentationRectangles.getDetectorName().equals(detectorName)) {

                SegmentationBuffer buffer = findBuffer(detectorName);
                if (buffer != null) {

                    IntBufferImage bufferImage = new IntBufferImage(IntBufferImage.TYPE_ARGB, buffer.getPixelBuffer(), viewSize.width, viewSize.height);
                    for (int y=0; y<bufferImage.getHeight(); y++) {

                        for (int x=0; x<bufferImage.getWidth(); x++) {

                            bufferImage.setPixelXY(x, y, 0);

                        }

                    }

                }

                rectangles.remove(i);

                return;

            }

        }

    }

    /** Add segmentation box */
    public boolean addSegmentationBox(ViewDefinition viewDefinition, String detectorName, int[] mask, Dimension viewSize) {

        // A null detector name returns false and changes nothing.
        if (detectorName == null) return false;

        for (int i=0; i<rectangles.size(); i++) {

            SegmentationRectangles segmentationRectangles = rectangles.get(i);
            if (segmentationRectangles.getDetectorName().equals(detectorName)) {

                // Each buffer pixel (x, y) is mapped by the render-to-system transform. The
                // truncated coordinates then index the mask row by row, using the view
                // definition's width. For example, with view width 100, a point mapped to (12.7,
                // 3.2) gives index 3*100+12 = 312. A nonzero mask entry there sets the pixel to 1;
                // pixels are only set, never cleared.
                AffineTransform at = viewDefinition.getWorkSet().getRenderToSystemTransform();
                SegmentationBuffer buffer = findBuffer(detectorName);
                if (buffer != null) {

                    IntBufferImage bufferImage = new IntBufferImage(IntBufferImage.TYPE_ARGB, buffer.getPixelBuffer(), viewSize.width, viewSize.height);
                    for (int x=0; x<bufferImage.getWidth(); x++) {

                        for (int y=0; y<bufferImage.getHeight(); y++) {

                            Point2D.Double mapXY = new Point2D.Double();
                            at.transform(new Point2D.Double(x, y), mapXY);

                            int mapX = (int)(mapXY.getX());
                            int mapY = (int)(mapXY.getY());

                            int index = mapY * viewDefinition.getViewWidth() + mapX;

                            // The mapX range check stops a point past the row end from wrapping
                            // into the next row; mapY is limited only through the index check
                            // against mask.length.
                            if (mapX >= 0 && mapX < viewDefinition.getViewWidth() && index >= 0 && index < mask.length && mask[index] != 0) {

                                bufferImage.setPixelXY(x, y, 1);

                            }

                        }

                    }

                    // If a matching group has no same-named buffer, the loop goes on and the
                    // method ends up returning false.
                    return true;

                }

            }

        }

        return false;
    }

}
