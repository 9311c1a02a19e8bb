package com.torvibex.app.ext.point_cloud_detection.analyze;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.point_cloud_detection.control.ControlPanel;
import com.torvibex.app.ext.point_cloud_detection.datatype.PointCloudDetectionDataType;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This is the class for analyzing the point cloud files and
 * creating featuresets.
 *
 */
public final class AnalyzePointCloudDetection implements Runnable {

    /**
     * Set by setAttributes and read on the analysis thread by run(), so setAttributes must come
     * before startAnalyze.
     */
    private ControlPanel controlPanel;
    private PointCloudDetectionDataType dataType;
    private TreeMap<String, Object> parameters;
    private ProgressMonitor monitor;

    /**
     * Non-null from startAnalyze until run() has reported its result; busy() reports this.
     */
    private volatile Thread thread;

    private final static String PROCESS = "AnalyzePointCloudDetection";

    //################################################
    //################################################

    public AnalyzePointCloudDetection (final ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Stores the references as given. Each option later copies the parameters into its own map.
     */
    public final void setAttributes (final PointCloudDetectionDataType dataType,
                                     final TreeMap<String, Object> parameters,
                                     final ProgressMonitor monitor) {
        this.dataType = dataType;
        this.parameters = parameters;
        this.monitor = monitor;
    }

    //
    // Internal methods.
    //
    //################################################
    //################################################

    /**
     * Collect the point cloud pointers from the dataType which is given by the
     * data in the inventory or asset extension.
     *
     * @param dataType
     */
    private static ArrayList<PointCloudPointer> collectPointCloudPointers (
            final PointCloudDetectionDataType dataType) {

        // Source order is inventory theme first, then asset resource, then plain source files.
        // When the needed client is missing, the list stays empty and the caller logs that no
        // pointers were found.
        ArrayList<PointCloudPointer> pointers = new ArrayList<>();

        if (dataType.hasInventoryTheme()) {
            final String dataSetName = dataType.getSourceDataSetName();
            Message.print (PROCESS, "We have inventory theme '"+dataSetName+"'");

            InventorySuiteClient extension = dataType.getInventorySuiteExtension();
            if (extension != null) {
                // The returned list replaces the empty one.
                pointers = extension.getPointCloudPointers(dataSetName);
            } else {
                Message.printError(PROCESS, "We have no extension 'Inventory Suite'");
            }
        } else if (dataType.hasAssetResource()) {
            final String assetFile = dataType.getSourceDataSetName();
            Message.print (PROCESS, "We have asset resource '"+assetFile+"'");

            AssetInventoryClient extension = dataType.getAssetInventoryExtension();
            if (extension != null) {
                pointers = extension.getPointCloudPointers(assetFile);
            } else {
                Message.printError(PROCESS, "We have no extension 'Asset Inventory'");
            }
        } else {
            final ArrayList<String> srcFiles = dataType.getSourceFiles();
            // One pointer per source file, in list order; an empty list gives no pointers.
            for (int f=0; f<srcFiles.size(); f++) {
                final String filename = srcFiles.get(f);
                Message.print (PROCESS, "Add point cloud pointer : "+filename);
                pointers.add(new PointCloudPointer(filename));
            }
        }

        Message.print (PROCESS, "Number of point cloud pointers = "+pointers.size());

        return pointers;
    }

    /**
     * Collect the point cloud selection pointers from the data type.
     *
     * @param dataType
     */
    private static ArrayList<PointCloudSelectionPointer> collectSelectionPointers (
            final PointCloudDetectionDataType dataType) {

        ArrayList<PointCloudSelectionPointer> selectionPointers = new ArrayList<>();

        // One selection pointer per selection file. The caller skips the option when this is
        // empty.
        final ArrayList<String> fileNames = dataType.getSelectionFiles();

        for (int f=0; f<fileNames.size(); f++) {
            final String filename = fileNames.get(f);
            Message.print (PROCESS, "Add point cloud selection pointer : "+filename);
            selectionPointers.add(new PointCloudSelectionPointer(filename));
        }

        Message.print (PROCESS, "Number of point cloud selection pointers = "+selectionPointers.size());

        return selectionPointers;
    }

    /**
     * Create parameters for a selection file, and add point cloud selection pointers
     * to the given parameters.
     *
     * @param parameters
     * @param saveFile
     * @param selectionPointers
     */
    private static TreeMap<String, Object> createSelectionParameters (
            final TreeMap<String, Object> parameters,
            final String saveFile,
            final String targetCRS,
            final String extensionDirectory,
            final ArrayList<PointCloudSelectionPointer> selectionPointers) {

        // Copies the map so the keys set below do not change the caller's map, and each option
        // gets its own target file. Keys set here override any of the same name in the caller's
        // parameters.
        TreeMap<String, Object> params = new TreeMap<>();
        params.putAll(parameters);
        params.put("detector.results_target_filename", saveFile);
        params.put("detector.results_target_crs", targetCRS);
        // With no extension directory, the key is left out rather than set to null.
        if (extensionDirectory != null) {
            params.put("detector.extension_directory", extensionDirectory);
        }

        // A zero-length array makes toArray return a new array of the right element type, sized to
        // the list.
        PointCloudSelectionPointer[] pointers =
                selectionPointers.toArray(new PointCloudSelectionPointer[0]);
        params.put("detector.point_cloud_selection_pointers", pointers);

        PropertiesUtils.printParameters(params);

        return params;
    }

    /**
     * Create parameters for saving a selection of point cloud files, and add
     * point cloud pointers to the given parameters.
     *
     * @param parameters
     * @param saveFile
     * @param targetCRS
     * @param extensionDirectory
     * @param pointCloudPointers
     */
    private static TreeMap<String, Object> createPointerParameters(
            final TreeMap<String, Object> parameters,
            final String saveFile,
            final String targetCRS,
            final String extensionDirectory,
            final ArrayList<PointCloudPointer> pointCloudPointers) {

        // Same copy and override rules as createSelectionParameters, but with plain point cloud
        // pointers under their own key.
        TreeMap<String, Object> params = new TreeMap<>();
        params.putAll(parameters);
        params.put("detector.results_target_filename", saveFile);
        params.put("detector.results_target_crs", targetCRS);

        if (extensionDirectory != null) {
            params.put("detector.extension_directory", extensionDirectory);
        }

        PointCloudPointer[] pointers =
                pointCloudPointers.toArray(new PointCloudPointer[0]);
        params.put("detector.point_cloud_pointers", pointers);

        PropertiesUtils.printParameters(params);

        return params;
    }

    //
    // The main method for analyzing point clouds.
    //
    //################################################
    //################################################

    /**
     * Analyze the point cloud files from the data type.
     * Do this for box detection, seed point detection and voxel detection.
     *
     * This method returns false if an exception occurred, otherwise true.
     *
     * @param parameters
     * @param monitor
     */
    public static boolean analyze (final PointCloudDetectionDataType dataType,
                                   final TreeMap<String, Object> parameters,
                                   final ProgressMonitor monitor) {

        // The three options run independently in the fixed order boxes, seed points, voxels. All
        // use the same source and base parameters, but each has its own target file. An empty
        // pointer list, a missing data set or a failed detection is logged and skips only that
        // option. An exception ends the whole run and gives false.
        final String process = PROCESS;

        try {
            Message.print (process, "-- Start analyzing --");

            final File targetWrite = dataType.getTargetWriteDirectory();
            Message.print (process, "Target write directory = "+targetWrite.getAbsolutePath());
            // mkdir creates only the last directory level, so the parent must already exist.
            if (!targetWrite.exists()) {
                targetWrite.mkdir();
            }

            final String targetName = dataType.getTargetName();
            Message.print (process, "Target name = "+targetName);

            final String targetCRS = dataType.getTargetCRS();
            Message.print (process, "Target CRS = "+targetCRS);

            final File extensionDirectory = dataType.getExtensionDirectory();
            // Stays null when the data type has no extension directory. It is then logged as
            // "null" and left out of the parameters.
            String extensionDirectoryPath = null;
            if (extensionDirectory != null) {
                extensionDirectoryPath = extensionDirectory.getPath();
            }
            Message.print (process, "Extension directory = "+extensionDirectoryPath);

            // All three detectors are looked up and run with this one method name.
            final String detectionMethod = "automated";
            Message.print (process, "Method = "+detectionMethod);

            /**
             * Option "Box": We start with finding and saving bounding boxes for point clusters.
             */
            if (dataType.getOptionGetBoxes()) {

                // File where the boxes are saved:
                final File saveBoxes = PointCloudDetectionDataType.getFileBoxes(
                        targetWrite.getPath(), targetName);
                final String saveBoxesPath = saveBoxes.getPath();
                Message.print (process, "Target file for saving boxes : "+saveBoxesPath);

                // Delete existing files:
                DetectionUtils.deleteFiles(saveBoxes);

                // Get the detector for boxes:
                final FeatureDetector boxDetector =
                        DetectorManager.findDetector(DetectorManager.FEATURETYPE_BOX,
                                detectionMethod);
                // The detector's feature type is passed both to detection and to the legend check,
                // so both refer to the same type.
                final String featureType = boxDetector.getFeatureType();
                Message.print (process, "Feature type = "+featureType);
                boolean detected = false;

                // The selection branch needs both a source file option and the selection-file
                // flag. Every other case, including inventory and asset sources, goes through
                // point cloud pointers.
                if (dataType.isSourceFileOption() && dataType.getUsePointCloudSelectionFiles()) {
                    // Here we assume that we must use selection files for obtaining point clouds:

                    // Get the path and name of the file with the point cloud selection:
                    final String sourcePath = dataType.getSourceFile();
                    Message.print (process, "Source file (boxes) = "+sourcePath);

                    // Create the OrbitClient, open it, and open the data set:
                    final I_OrbitClient orbitClient = OrbitClientFactory.create();
                    orbitClient.open();
                    try {
                    // The data set is opened by path and closed again by the same path once
                    // detection ends. The client is closed whether or not the data set was found.
                    I_DataSet dataSet = orbitClient.openDataSet(sourcePath);

                    if (dataSet != null) {
                        try {
                        // Redefine the parameters to save selections.
                        // We need a list of selection pointers:
                        final ArrayList<PointCloudSelectionPointer> selectionPointers =
                                collectSelectionPointers(dataType);

                        // It must not be possible that we have no selection pointers:
                        if (selectionPointers.size() == 0) {
                            // Nothing is detected for this option, but analyze still returns true.
                            Message.printError(process,
                                    "No point cloud selection pointers for option 'boxes'!");
                        } else  {
                            final TreeMap<String,Object> params =
                                    createSelectionParameters(parameters, saveBoxesPath, targetCRS,
                                            extensionDirectoryPath, selectionPointers);

                            // Create the dataSets array:
                            final ArrayList<I_DataSet> dataSets = new ArrayList<>();
                            // Only the selection branch passes data sets. The pointer branch
                            // passes null, and its point clouds reach the detector through the
                            // parameters.
                            dataSets.add (dataSet);

                            // Detect the boxes:
                            detected = boxDetector.detectObjects(
                                    featureType, detectionMethod, dataSets,
                                    params, new TreeMap<>(), monitor);
                            Message.print (process, "- Detected boxes : "+detected);

                            // Eventually create the legend file:
                            if (detected) {
                                // The legend is checked only after a successful detection, against
                                // the file just written.
                                DetectionUtils.checkLegendFileSimplified (
                                        extensionDirectoryPath, featureType, saveBoxesPath);
                            }
                        }
                        } finally {
                        // Close the data set:
                        orbitClient.closeDataSet(sourcePath);
                        }
                    } else {
                        // The data set must not be null!
                        Message.printError(process,"No point cloud dataset found!");
                    }
                    } finally {
                    // Close the OrbitClient:
                    orbitClient.close();
                    }
                } else {
                    // Here we assume that we must use opc files for analysing point clouds:
                    Message.print(process, "Use one or multiple opc files (boxes)");

                    // We need a list of pointerClouds:
                    final ArrayList<PointCloudPointer> pointCloudPointers =
                            collectPointCloudPointers(dataType);

                    // It must not be possible that we have no pointerClouds:
                    if (pointCloudPointers.size() == 0) {
                        Message.printError(process,
                                "No point cloud pointers for option 'boxes'!");
                    } else  {
                        // Point clouds come from "detector.point_cloud_pointers" in these
                        // parameters, so no data sets are passed.
                        final TreeMap<String, Object> params =
                                createPointerParameters(parameters, saveBoxesPath, targetCRS,
                                        extensionDirectoryPath, pointCloudPointers);

                        // Detect the boxes:
                        detected = boxDetector.detectObjects(
                                featureType, detectionMethod,null,
                                params, new TreeMap<>(), monitor);
                        Message.print(process, "- Detected boxes : " + detected);

                        // Eventually create the legend file:
                        if (detected) {
                            DetectionUtils.checkLegendFileSimplified(
                                    extensionDirectoryPath, featureType, saveBoxesPath);
                        }
                    }
                }
            }

            /**
             * Option "Seed Points": After that we search for seed points.
             */
            if (dataType.getOptionGetSeedPoints()) {

                // File where the seed points are saved:
                final File saveSeedPoints = PointCloudDetectionDataType.getFileSeedPoints(
                        targetWrite.getPath(), targetName);
                // Same flow as for boxes, with the seed point detector and its own target file.
                final String saveSeedPointsPath = saveSeedPoints.getPath();
                Message.print (process, "Target file for saving seed points : "+saveSeedPointsPath);

                // Delete existing files:
                DetectionUtils.deleteFiles(saveSeedPoints);

                // Get the detector for seed points:
                final FeatureDetector seedDetector =
                        DetectorManager.findDetector(DetectorManager.FEATURETYPE_SEED_POINT,
                                detectionMethod);
                final String featureType = seedDetector.getFeatureType();
                Message.print (process, "Feature type = "+featureType);
                boolean detected = false;

                if (dataType.isSourceFileOption() && dataType.getUsePointCloudSelectionFiles()) {
                    // Here we assume that we must use selection files for obtaining point clouds:

                    // Get the path and name of the file with the point cloud selection:
                    final String sourcePath = dataType.getSourceFile();
                    Message.print (process, "Source file (seed points) = "+sourcePath);

                    // Create the OrbitClient, open it, and open the data set:
                    final I_OrbitClient orbitClient = OrbitClientFactory.create();
                    orbitClient.open();
                    try {
                    I_DataSet dataSet = orbitClient.openDataSet(sourcePath);

                    if (dataSet != null) {
                        try {
                        // Redefine the parameters to save selections.
                        // We need a list of selection pointers:
                        final ArrayList<PointCloudSelectionPointer> selectionPointers =
                                collectSelectionPointers(dataType);

                        // It must not be possible that we have no selection pointers:
                        if (selectionPointers.size() == 0) {
                            Message.printError(process,
                                    "No point cloud selection pointers for option 'seed points'!");
                        } else  {
                            final TreeMap<String,Object> params =
                                    createSelectionParameters(parameters, saveSeedPointsPath, targetCRS,
                                            extensionDirectoryPath, selectionPointers);

                            // Create the array with the dataSets:
                            final ArrayList<I_DataSet> dataSets = new ArrayList<>();
                            dataSets.add (dataSet);

                            // Detect the seed points:
                            detected = seedDetector.detectObjects(
                                    featureType, detectionMethod, dataSets,
                                    params, new TreeMap<>(), monitor);
                            Message.print (process, "- Detected seed points : "+detected);

                            // Eventually create the legend file:
                            if (detected) {
                                DetectionUtils.checkLegendFileSimplified(
                                        extensionDirectoryPath, featureType, saveSeedPointsPath);
                            }
                        }
                        } finally {
                        // Close the data set:
                        orbitClient.closeDataSet(sourcePath);
                        }
                    } else {
                        // The data set must not be null!
                        Message.printError(process,"No point cloud dataset found!");
                    }
                    } finally {
                    // Close the OrbitClient:
                    orbitClient.close();
                    }
                } else {
                    // Here we assume that we must use opc files for the analysis:
                    Message.print(process, "Use one or multiple opc files (seed points)");

                    // We need a list of pointerClouds:
                    final ArrayList<PointCloudPointer> pointCloudPointers =
                            collectPointCloudPointers(dataType);

                    // It must not be possible that we have no pointerClouds:
                    if (pointCloudPointers.size() == 0) {
                        Message.printError(process,
                                "No point cloud pointers for option 'seed points'!");
                    } else  {
                        final TreeMap<String, Object> params =
                                createPointerParameters(parameters, saveSeedPointsPath, targetCRS,
                                        extensionDirectoryPath, pointCloudPointers);

                        // Detect the seed points:
                        detected = seedDetector.detectObjects(
                                featureType, detectionMethod,null,
                                params, new TreeMap<>(), monitor);
                        Message.print (process, "- Detected seed points : "+detected);

                        // Eventually create the legend file:
                        if (detected) {
                            DetectionUtils.checkLegendFileSimplified(
                                    extensionDirectoryPath, featureType, saveSeedPointsPath);
                        }
                    }
                }
            }

            /**
             * Option "Voxels": Finally, we search for the voxels.
             */
            if (dataType.getOptionGetVoxels()) {

                // File where the voxels are saved:
                final File saveVoxels = PointCloudDetectionDataType.getFileVoxels(
                        targetWrite.getPath(), targetName);
                // Same flow as for boxes, with the voxel detector and its own target file.
                final String saveVoxelsPath = saveVoxels.getPath();
                Message.print (process, "Target file for saving voxels : "+saveVoxelsPath);

                // Delete existing files:
                DetectionUtils.deleteFiles(saveVoxels);

                // Get the detector for voxels:
                final FeatureDetector voxelDetector =
                        DetectorManager.findDetector(DetectorManager.FEATURETYPE_VOXEL_FROM_POINTCLOUD,
                                detectionMethod);
                final String featureType = voxelDetector.getFeatureType();
                Message.print (process, "Feature type = "+featureType);
                boolean detected = false;

                if (dataType.isSourceFileOption() && dataType.getUsePointCloudSelectionFiles()) {
                    // Here we assume that we must use selection files for obtaining point clouds:

                    // Get the path and name of the file with the point cloud selection:
                    final String sourcePath = dataType.getSourceFile();
                    Message.print (process, "Source file (voxels) = "+sourcePath);

                    // Create the OrbitClient, open it, and open the data set:
                    final I_OrbitClient orbitClient = OrbitClientFactory.create();
                    orbitClient.open();
                    try {
                    I_DataSet dataSet = orbitClient.openDataSet(sourcePath);

                    if (dataSet != null) {
                        try {
                        // Redefine the parameters to save selections.
                        // We need a list of selection pointers:
                        final ArrayList<PointCloudSelectionPointer> selectionPointers =
                                collectSelectionPointers(dataType);

                        // It must not be possible that we have no selection pointers:
                        if (selectionPointers.size() == 0) {
                            Message.printError(process,
                                    "No point cloud selection pointers for option 'voxels'!");
                        } else  {
                            final TreeMap<String,Object> params =
                                    createSelectionParameters(parameters, saveVoxelsPath, targetCRS,
                                            extensionDirectoryPath, selectionPointers);

                            // Create the array with the data sets:
                            final ArrayList<I_DataSet> dataSets = new ArrayList<>();
                            dataSets.add (dataSet);

                            // Detect the voxels:
                            detected = voxelDetector.detectObjects(
                                    featureType, detectionMethod, dataSets,
                                    params, new TreeMap<>(), monitor);
                            Message.print (process, "- Detected voxels : "+detected);

                            // Eventually create the legend file:
                            if (detected) {
                                DetectionUtils.checkLegendFileSimplified(
                                        extensionDirectoryPath, featureType, saveVoxelsPath);
                            }
                        }
                        } finally {
                        // Close the data set:
                        orbitClient.closeDataSet(sourcePath);
                        }
                    } else {
                        // The data set must not be null!
                        Message.printError(process,"No point cloud dataset found!");
                    }
                    } finally {
                    // Close the OrbitClient:
                    orbitClient.close();
                    }
                } else {
                    // Here we assume that we must use opc files for the analysis:
                    Message.print(process, "Use one or multiple opc files (voxels)");

                    // We need a list of pointerClouds:
                    final ArrayList<PointCloudPointer> pointCloudPointers =
                            collectPointCloudPointers(dataType);

                    // It must not be possible that we have no pointerClouds:
                    if (pointCloudPointers.size() == 0) {
                        Message.printError(process,
                                "No point cloud pointers for option 'voxels'!");
                    } else  {
                        final TreeMap<String, Object> params =
                                createPointerParameters(parameters, saveVoxelsPath, targetCRS,
                                        extensionDirectoryPath, pointCloudPointers);

                        // Detect the voxels:
                        detected = voxelDetector.detectObjects(
                                featureType, detectionMethod,null,
                                params, new TreeMap<>(), monitor);
                        Message.print (process, "- Detected voxels : "+detected);

                        // Eventually create the legend file:
                        if (detected) {
                            DetectionUtils.checkLegendFileSimplified(
                                    extensionDirectoryPath, featureType, saveVoxelsPath);
                        }
                    }
                }
            }

            // True even when no option was selected or nothing was detected; only an exception
            // gives false.
            return true;
        } catch (Exception e) {
            Message.printError(process, e, "Error while analyzing");

            return false;
        }
    }

    //################################################
    //################################################

    /**
     * Analyze the point cloud data.
     */
    @Override
    public final void run() {
        try {
            // The data sets of the data type stay closed while the analysis runs and are reopened
            // at the end.
            dataType.closeDataSets();

            // busy() still reports true here, because the thread field is cleared only after the
            // result is reported.
            controlPanel.enabledComponents();
            controlPanel.setResultsLabel();

            final boolean ok = analyze (dataType, parameters, monitor);

            if (ok) {
                // Checked only after a successful run. Cancel takes precedence over stop, and
                // neither set means finished.
                if (monitor.shouldCancel()) {
                    controlPanel.cancelledAnalyzing();
                } else if (monitor.shouldStop()) {
                    controlPanel.stoppedAnalyzing();
                } else {
                    controlPanel.finishedAnalyzing();
                }
            } else {
                // False comes only from an exception caught inside analyze.
                controlPanel.failedAnalyzing();
            }

            // We are done the work.
            // Set the analyzing thread to null!
            this.thread = null;

            // The thread field was just cleared, so busy() now reports false while the panel
            // refreshes.
            controlPanel.enabledComponents();
            controlPanel.setResultsLabel();

            dataType.openDataSets();
        } catch (Exception e) {
            Message.printError(PROCESS, e, "Error while analyzing");
        }
    }

    /**
     * True from startAnalyze until run() clears the field after reporting the result.
     */
    public final boolean busy() {
        if (thread != null) {
            return true;
        }
        return false;
    }

    /**
     * Starts the analyzing thread.
     */
    public final void startAnalyze() {
        // Every call starts a new thread and replaces the stored reference, whether or not busy()
        // is true.
        thread = new Thread(this, PROCESS);
        thread.start();
    }
}
