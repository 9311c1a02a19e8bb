/*
 * Acts as a FeatureCreator with two modes, chosen by whether pixel objects are present in the
 * parameters. Without them, doAction detects pixel objects from the source image into the result
 * map; with them, it paints those objects into the image. doAction reloads the params on every
 * call and stores the progress monitor, which Detector and Editor read through getProgressMonitor.
 * main runs detection and then, when asked, editing on a second instance with the same parameter
 * map.
 */
package com.torvibex.app.ext.feature_detection.image_segmentation_edit;

import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import com.torvibex.tool.message.Message;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class ImageSegmentationEditor implements FeatureCreator {

    protected static String MODULE = "ImageSegmentationEditor";

    protected String TYPE = CreatorManager.TYPE_SEGMENTATION_FILE;

    protected Params params = new Params();

    protected ProgressMonitor monitor;

    /**
     * This value is passed to the 16-bit raster writer as the background value.
     */
    protected static int BACKGROUND = 0;

    @Override
    public String getName() {

        return Settings.getLanguage("feature_detection.image_segmentation_edit.name", "Image Segmentation Editor");

    }

    @Override
    public String getType() {

        return TYPE;

    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertySourceList(String tableReferenceEntryType) {

        // not in the case of an image

        return null;

    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyTargetList(String tableReferenceEntryType) {

        return params.getDetectionPropertyList();

    }

    /**
     * Always returns null. Results reach the caller through detectionResult in detection mode, or
     * through the written image in editing mode. A missing or nonexistent source is reported and
     * leaves detectionResult untouched.
     */
    @Override
    public String doAction(Map<String, Object> detectionParameters, Map<String, Object> detectionResult, ProgressMonitor monitor) throws Exception {

        // setDetectionParameters leaves a field unchanged when its key is absent. Without this
        // reset, values from an earlier call would carry over.
        params.reset();

        params.setDetectionParameters(detectionParameters);

        this.monitor = monitor;

        if (params._sourceFile == null || !new File(params._sourceFile).exists()) {
            Message.printError(MODULE, "Segmentation image not found: '" + params._sourceFile + "'");
            return null;
        }

        if (params._pixelObjects == null) {

            Detector.getPixelObjects(this, detectionResult);

        } else {

            Editor.editImage(this);

        }

        return null;

    }

    protected ProgressMonitor getProgressMonitor() {
        return monitor;
    }

    /**
     * Job: lists the pixel objects (connected groups of one class) of a segmentation image, and
     * optionally paints the objects of one class with another.
     * Arguments: -source:segmentation.png|.omi [-relabel:from:to] [-target:edited.png|.omi] (without a
     * target the source is overwritten after a numbered backup copy). A missing image is reported.
     */
    public static void main(String[] args) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put(Params.SOURCE_IMAGE, arguments.getValue("source"));
            Map<String, Object> result = new HashMap<String, Object>();
            new ImageSegmentationEditor().doAction(parameters, result, null);
            PixelObject[] objects = (PixelObject[]) result.get(Params.PIXEL_OBJECTS);
            // The result is null when detection did not run, for example because the source was
            // not found.
            if (objects == null) {
                Start.exit(1);
                return;
            }
            // A TreeMap keeps the per-class counts ordered by class value. merge adds 1 for each
            // object of a class.
            Map<Object, Integer> perClass = new java.util.TreeMap<Object, Integer>();
            for (PixelObject o : objects) perClass.merge(o.getAdditionalAttributes().get(Params.SEGMENTATION_CLASS_NEW), 1, Integer::sum);
            Message.print(MODULE, "Pixel objects per class: " + perClass);

            if (arguments.has("relabel")) {
                // Expects the form from:to. Too few parts or non-numeric values throw, and the
                // catch below then exits with 1.
                String[] fromTo = arguments.getValue("relabel").split(":");
                int from = Integer.parseInt(fromTo[0]), to = Integer.parseInt(fromTo[1]);
                List<PixelObject> edits = new ArrayList<PixelObject>();
                for (PixelObject o : objects) {
                    // Integer.valueOf(from).equals is false when the attribute is null or not an
                    // Integer, so such objects are not relabelled.
                    if (Integer.valueOf(from).equals(o.getAdditionalAttributes().get(Params.SEGMENTATION_CLASS_NEW))) {
                        o.addAdditionalAttribute(Params.SEGMENTATION_CLASS_NEW, to);
                        edits.add(o);
                    }
                }
                Message.print(MODULE, "Painting " + edits.size() + " objects of class " + from + " as class " + to);
                // Only the relabelled objects are passed on, so just their areas are repainted.
                // All other pixels keep the values of the source reloaded by Editor.
                parameters.put(Params.PIXEL_OBJECTS, edits.toArray(new PixelObject[edits.size()]));
                if (arguments.has("target")) parameters.put(Params.TARGET_IMAGE, arguments.getValue("target"));
                // The parameter map now holds PIXEL_OBJECTS, so this call takes the editing branch
                // of doAction.
                new ImageSegmentationEditor().doAction(parameters, new HashMap<String, Object>(), null);
            }
            Start.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }

}
