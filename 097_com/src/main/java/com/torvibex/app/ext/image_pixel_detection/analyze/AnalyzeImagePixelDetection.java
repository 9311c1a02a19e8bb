package com.torvibex.app.ext.image_pixel_detection.analyze;

import com.torvibex.app.ext.image_pixel_detection.control.ControlPanel;
import com.torvibex.app.ext.image_pixel_detection.datatype.ImagePixelDetectionDataType;
import com.torvibex.app.ext.image_pixel_detection.model.ImagePixelDetectionDetector;
import com.torvibex.app.ext.image_pixel_detection.model.ImageSegmentationDetectionDetector;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.ImageAnnotation;
import com.torvibex.detection.detector.model.ImageSegmentation;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.detection.detector.pixels.PixelUtil;
import com.torvibex.detection.detector.pixels.PixelsNotConverted;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.viewer.overlay.IntermediateResultsUpdater;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * 'Analyze image pixel detection' algorithm.
 */
public final class AnalyzeImagePixelDetection implements Runnable {

    /**
     * Control Panel of 'image pixel detection' extension.
     */
    private ControlPanel controlPanel;

    /**
     * Intermediate Results Updater.
     */
    private IntermediateResultsUpdater resultsUpdater;


    /**
     * DataType object for the analyze process.
     */
    private ImagePixelDetectionDataType dataType;

    /**
     * Parameters for the analyze process.
     */
    private TreeMap<String, Object> parameters;

    /**
     * Progress Monitor of the analyze process.
     */
    private ProgressMonitor progressMonitor;

    /**
     * Worker (thread).
     */
    private Thread worker;


    /**
     * Constructor.
     *
     * @param controlPanel the 'image pixel detection' extension's control panel.
     */
    public AnalyzeImagePixelDetection(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // Needs the control panel's desktop and viewing manager to exist at construction time. The
        // updater is created once and reused by every run.
        this.resultsUpdater = new IntermediateResultsUpdater(this.controlPanel.getDesktop().getViewingManager().getViewerGroup());
    }


    /**
     * Set the attributes for the analyze process.
     *
     * @param dataType       DataType object for the analyze process.
     * @param parameters     Parameters for the analyze process.
     * @param progressMonitor Progress Monitor of the analyze process.
     */
    public final void setAttributes(ImagePixelDetectionDataType dataType, TreeMap<String, Object> parameters, ProgressMonitor progressMonitor) {
        // run() reads these fields, so this must be called before startAnalyze.
        this.dataType = dataType;
        this.parameters = parameters;
        this.progressMonitor = progressMonitor;
    }


    /**
     * Write important 'pixel detection' parameters.
     *
     * @param parameters           tree-map (key, object) of parameters.
     * @param targetWriteDirectory the directory to write the results (detection files).
     * @param targetCRS            the target Coordinate Reference System.
     * @param targetSpatialOption  the target spatial option (ignored if negative).
     * @param extensionDirectoryPath directory of the 'image pixel detection' extension's properties.
     */
    protected static void writeImportantParameters(TreeMap<String, Object> parameters, File targetWriteDirectory, String targetCRS, int targetSpatialOption, String extensionDirectoryPath) {

        //Target writing directory (for the detection files).
        parameters.put("detectedFeatures.results_target_dirpath", targetWriteDirectory);

        //Target CRS.
        parameters.put("detector.results_target_crs", targetCRS);

        // Target spatial option.
        if (targetSpatialOption >= 0) {
            parameters.put("detector.results_target_spatial", targetSpatialOption);
        }

        // Directory of the 'image pixel detection' extension's properties.
        if (extensionDirectoryPath != null) {
            parameters.put("detector.extension_directory", extensionDirectoryPath);
        }
    }


    /**
     * Write the parameters for the image annotations.
     *
     * @param parameters       tree-map (key, object) of parameters.
     * @param detectionObjects array of pixel detection objects.
     * @param sourceOption     source option for the pixel detection vertices.
     * @param useCenter        indicates if we use the center of pixel bounds.
     */
    protected static void writeImageAnnotationParameters(TreeMap<String, Object> parameters, PixelDetectionObject[] detectionObjects, int sourceOption, boolean useCenter) {

        //Image annotations (format ImageAnnotation[]).
        ImageAnnotation[] imageAnnotations = new ImageAnnotation[detectionObjects.length];
        for (int i = 0; i < imageAnnotations.length; i++) {
            PixelDetectionObject detectionObject = detectionObjects[i];
            // sourceOption decides which pixel objects each detection object supplies. useCenter
            // is passed unchanged to every annotation.
            imageAnnotations[i] = new ImageAnnotation(detectionObject.getPhotoProjection(), detectionObject.getPixelObjects(sourceOption),
                    detectionObject.getImageName(), useCenter);
        }
        parameters.put("detector.image_annotations", imageAnnotations);
    }


    /**
     * Write the parameters for the image segmentations.
     *
     * @param parameters           tree-map (key, object) of parameters.
     * @param imageSegmentations   array of ImageSegmentation objects to use for the analyze.
     * @param segmentationConfigObjects configuration objects corresponding to the imageSegmentations.
     */
    protected static void writeImageSegmentationParameters(TreeMap<String, Object> parameters, ImageSegmentation[] imageSegmentations, ArrayList<SegmentationConfigObject> segmentationConfigObjects) {

        //Image segmentations (format ImageSegmentation[]).
        parameters.put("detector.image_segmentations", imageSegmentations);

        //Segmentation config objects corresponding to the segmentations (format ArrayList<SegmentationConfigObject>).
        parameters.put("detector.image_segmentations_config_objects", segmentationConfigObjects);
    }


    /**
     * Analyze, using the data of the DataType object and the parameters.
     *
     * @param dataType       DataType object for the analyze process (cannot be null).
     * @param parameters     parameters to use (inserted in the map for the properties to use in the analyze).
     * @param resultsUpdater Intermediate Results Updater (can be null).
     * @param monitor        monitor.
     * @return true if we analyze, false otherwise.
     */
    public static boolean analyze(ImagePixelDetectionDataType dataType, TreeMap<String, Object> parameters, IntermediateResultsUpdater resultsUpdater, ProgressMonitor monitor) {
        try {
            Message.print("AnalyzeImagePixelDetection", "-- Start analyzing --");

            //Reset the target write directory.
            File targetWriteDirectory = dataType.getTargetWriteDirectory();
            Message.print("AnalyzeImagePixelDetection", "Target write directory = " + targetWriteDirectory.getAbsolutePath());
            // Results from an earlier run are removed before anything else. Even a run that later
            // fails for lack of input leaves an existing target directory emptied.
            if (targetWriteDirectory.exists()) {
                //Clear the existing directory.
                DetectionUtils.clearAnalyzeDirectory(targetWriteDirectory);
            }

            //Get the annotation option : 0 for pixel detection objects, otherwise image segmentations.
            int annotationOption = dataType.getAnnotationOption();
            Message.print("AnalyzeImagePixelDetection", "Annotation option = " + annotationOption);

            if (annotationOption == 0) {
                //Detection of objects, from pixel detection objects.

                /**************** Image Annotations + point cloud  ***********/

                //Get the selected annotation objects to set the WriteParameters.
                PixelDetectionObject[] detectionObjects = dataType.getPixelDetectionObjects(false);
                // The count is recorded before the null/empty check, so run() can report "no
                // annotations" when this branch returns false.
                dataType.setNumberOfAnnotations(detectionObjects);

                if (detectionObjects == null || detectionObjects.length == 0) {
                    Message.printError("AnalyzeImagePixelDetection", "No pixel detection objects available!");
                    return false;
                }
                Message.print("AnalyzeImagePixelDetection", "Number of pixel detection objects to use = " + detectionObjects.length);

                // Get the mismatch projections option.
                Message.print("AnalyzeImagePixelDetection", "Mismatch option = " + dataType.getMismatchOption());
                PixelsNotConverted notConverted = null;
                if (dataType.optionLatestMismatch()) {
                    // Take latest mismatch projections.
                    notConverted = dataType.getPixelsNotConverted(false);
                }
                else if (dataType.optionPreviousMismatch()) {
                    // Take mismatch projections from previous run.
                    notConverted = dataType.getPixelsNotConverted(true);
                }
                if (notConverted != null) {
                    Message.print("AnalyzeImagePixelDetection", "We have pixels-not-converted object to create previous file.");
                }

                // The directory is created only after the input is known to be non-empty. An empty
                // run never creates it.
                if (!targetWriteDirectory.exists()) {
                    //Create the target write directory if not exists.
                    targetWriteDirectory.mkdir();
                }

                //For each pixel detection object : get the source option.
                int sourceOption = dataType.getSourceOption();
                Message.print("AnalyzeImagePixelDetection", "Source option = " + sourceOption);

                //Get 'use center' option.
                boolean useCenter = dataType.optionUseCenter();
                Message.print("AnalyzeImagePixelDetection", "Use center of pixel bounds? " + useCenter);

                /** Point Cloud **/
                I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
                Message.print("AnalyzeImagePixelDetection", "Point Cloud dataset to use = " + pointCloudDataSet.getDataSetName());

                /** Get the target CRS. **/
                String targetCRS = dataType.getTargetCRS();
                Message.print("AnalyzeImagePixelDetection", "Target CRS = " + targetCRS);

                /** Target Spatial option **/
                int targetSpatialOption = dataType.getTargetSpatialOption();
                Message.print("AnalyzeImagePixelDetection", "Target spatial option = " + targetSpatialOption);

                //ImagePixelDetectionDetector
                ImagePixelDetectionDetector detector = dataType.getImagePixelDetector();
                FeatureDetector featureDetector = detector.getFeatureDetector();

                //Feature type of the detector.
                final String featureType = detector.getFeatureType();
                Message.print("AnalyzeImagePixelDetection", "Feature type = " + featureType);

                //Method : use automated method.
                final String method = "automated";
                Message.print("AnalyzeImagePixelDetection", "Method = " + method);

                //Put all needed dataSets.
                ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
                dataSets.add(pointCloudDataSet);


                /***************** Write the parameters */

                //Write the important parameters.
                writeImportantParameters(parameters, targetWriteDirectory, targetCRS, targetSpatialOption, dataType.getExtensionDirectory().getPath());

                //Write the parameters of the image annotations.
                writeImageAnnotationParameters(parameters, detectionObjects, sourceOption, useCenter);


                /**************** Analyze ***********************/

                PropertiesUtils.printParameters(parameters);

                TreeMap<String, Object> info = new TreeMap<String, Object>();
                if (resultsUpdater != null) {
                    //intermediate results.
                    resultsUpdater.start(featureDetector);
                }

                // Blocks until detection ends. It receives the same map that was just filled with
                // the detector.* and detectedFeatures.* keys, and an empty info map.
                boolean isDetected = featureDetector.detectObjects(featureType, method, dataSets, parameters, info, monitor);

                Message.print("AnalyzeImagePixelDetection", "- Detected objects : " + isDetected);
                if (!isDetected) {
                    return false;
                }

                // We detect objects.
                if (notConverted != null) {
                    // Create a pixels-not-converted file (in the target directory) for the mismatch previous.
                    Message.print("AnalyzeImagePixelDetection", "Create pixels-not-converted-previous file");
                    PixelUtil.writePixelsNotConvertedFile(targetWriteDirectory.getPath(), true, notConverted);
                }

                /******** Legend files ************/

                // Check legend files for 'pixel object detection' analyze, depending on the target spatial option.
                if (targetSpatialOption == 7) {
                    DetectionUtils.checkLegendFilesAdvanced(dataType.getExtensionDirectory(), featureType, targetWriteDirectory, null);
                    return true;
                }

                if (targetSpatialOption == 1) {
                    //Check also the points legend.
                    DetectionUtils.checkLegendFilesAdvanced(dataType.getExtensionDirectory(), featureType, targetWriteDirectory, "points");
                }

                return true;
            }

            /**************** Image Segmentations + point cloud  ***********/

            //Get the selected image segmentations from their directories.
            ArrayList<String> selectedSegmentationFiles = new ArrayList<String>();
            ImageSegmentation[] imageSegmentations = dataType.getImageSegmentations(selectedSegmentationFiles);

            // Same as in the annotation branch: the count is recorded before the empty check, so
            // run() can report missing segmentation files.
            dataType.setNumberOfSegmentationFiles(imageSegmentations);

            if (imageSegmentations == null || imageSegmentations.length == 0) {
                Message.printError("AnalyzeImagePixelDetection", "No image segmentations available!");
                return false;
            }
            Message.print("AnalyzeImagePixelDetection", "Number of image segmentations to use = " + imageSegmentations.length);

            if (!targetWriteDirectory.exists()) {
                //Create the target write directory if not exists.
                targetWriteDirectory.mkdir();
            }

            /** Point Cloud **/
            I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
            Message.print("AnalyzeImagePixelDetection", "Point Cloud dataset to use = " + pointCloudDataSet.getDataSetName());


            /** Get the target CRS. **/
            String targetCRS = dataType.getTargetCRS();
            Message.print("AnalyzeImagePixelDetection", "Target CRS = " + targetCRS);


            /** Get the FeatureDetector (for the analyze). **/
            ImageSegmentationDetectionDetector detector = dataType.getImageSegmentationDetector();
            FeatureDetector featureDetector = detector.getFeatureDetector();

            //Feature type of the detector.
            final String featureType = detector.getFeatureType();
            Message.print("AnalyzeImagePixelDetection", "Feature type = " + featureType);

            //Method : use automated method.
            final String method = "automated";
            Message.print("AnalyzeImagePixelDetection", "Method = " + method);

            //Put all needed dataSets.
            ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
            dataSets.add(pointCloudDataSet);


            /***************** Write the parameters */

            //Write the important parameters.
            writeImportantParameters(parameters, targetWriteDirectory, targetCRS, -1, dataType.getExtensionDirectory().getPath());

            //SegmentationConfigObjects corresponding to the imageSegmentations (format ArrayList<SegmentationConfigObject>).
            ArrayList<SegmentationConfigObject> segmentationConfigObjects =
                    SegmentationManager.getSegmentationConfigObjects(selectedSegmentationFiles);
            Message.print("AnalyzeImagePixelDetection", "Number of segmentation config objects : " + segmentationConfigObjects.size());

            //Write the parameters of the image segmentations.
            writeImageSegmentationParameters(parameters, imageSegmentations, segmentationConfigObjects);


            /**************** Analyze ***********************/

            PropertiesUtils.printParameters(parameters);

            TreeMap<String, Object> info = new TreeMap<String, Object>();

            if (resultsUpdater != null) {
                //intermediate results.
                resultsUpdater.start(featureDetector);
            }

            boolean isDetected = featureDetector.detectObjects(featureType, method, dataSets, parameters, info, monitor);

            Message.print("AnalyzeImagePixelDetection", "- Detected objects : " + isDetected);
            if (!isDetected) {
                return false;
            }

            /******** Legend files ************/

            // Check legend files for 'pixel object detection' analyze (in the target directory).
            DetectionUtils.checkLegendFilesAdvanced(dataType.getExtensionDirectory(), featureType, targetWriteDirectory, null);

            return true;
        }
        catch (Exception error) {
            Message.printError("AnalyzeImagePixelDetection", error, "Error while analyzing");
            return false;
        }
    }


    @Override
    public final void run() {
        try {
            //Close the data sets.
            dataType.closeDataSets();

            //Update the state of the GUI.
            controlPanel.enabledComponents();
            controlPanel.setLabels();

            // Success and failure both come from analyze. The cancel state is checked before the
            // stop state, so a monitor reporting both counts as cancelled.
            boolean isAnalyzed = analyze(dataType, parameters, resultsUpdater, progressMonitor);
            if (isAnalyzed) {
                if (progressMonitor.shouldCancel()) {
                    controlPanel.cancelledAnalyzing();
                }
                else if (progressMonitor.shouldStop()) {
                    controlPanel.stoppedAnalyzing();
                }
                else {
                    controlPanel.finishedAnalyzing();

                }
            }
            else {
                // Failed the analyze.
                controlPanel.failedAnalyzing();

                // The specific failure messages rely on the counts that analyze stores in dataType
                // before it checks for empty input. That way an empty selection is reported as "no
                // annotations" or "no segmentation files" rather than as a generic failure.
                int annotationOption = dataType.getAnnotationOption();

                //Add specific failure message to have a more detailed information.
                if (annotationOption == 0) {
                    //Detection of objects, from pixel detection objects.
                    if (!dataType.hasAnnotations()) {
                        progressMonitor.setMessage(Settings.getLanguage("image_pixel_detection.monitor.no_annotations", "Failed: No annotations"));
                    }
                }
                else {
                    //Detection of objects, from image segmentations.
                    if (!dataType.hasSegmentationFiles()) {
                        progressMonitor.setMessage(Settings.getLanguage("image_pixel_detection.monitor.no_segmentation_files", "Failed: No segmentation files"));
                    }
                }
            }
            // Clearing the worker is what makes busy() return false again. It happens before the
            // components are re-enabled, so the GUI is never re-enabled while busy() still reports
            // a running analysis.
            worker = null;

            //At the end of the process, change the state of GUI (re-enable the components, set the labels) :
            controlPanel.enabledComponents();
            controlPanel.setLabels();

            //Check the radio-buttons of the annotation sources.
            controlPanel.checkRadioButtonsSourceAnnotations();

            //Re-open the dataSets.
            dataType.openDataSets();
        }
        catch (Exception error) {
            Message.printError("AnalyzeImagePixelDetection", error, "Error while analyzing");
        }
        finally {
            //Stop the intermediate results.
            resultsUpdater.stop();
        }
    }


    public final boolean busy() {
        if (worker != null) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Start the worker (run).
     */
    public final void startAnalyze() {
        // Each call starts a new thread and replaces the worker reference. busy() reports true
        // from here until run() clears it.
        worker = new Thread(this, "AnalyzeImagePixelDetection");
        worker.start();
    }


}
