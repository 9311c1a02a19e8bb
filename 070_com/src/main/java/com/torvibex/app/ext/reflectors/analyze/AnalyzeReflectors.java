package com.torvibex.app.ext.reflectors.analyze;

import com.torvibex.app.ext.reflectors.control.ControlPanel;
import com.torvibex.app.ext.reflectors.datatype.ReflectorsDataType;
import com.torvibex.app.ext.reflectors.model.ReflectorDetector;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetReadAdvanced;
import com.torvibex.detection.util.test.TestUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

/**
 * Used to launch the analyze, so the detection of all reflectors, in a project (semi-automated or automated).</br>
 * With the 'viewer' variable nullable.
 */
public final class AnalyzeReflectors implements Runnable {
    /**
     * The control panel of the reflectors plugin.
     */
    private ControlPanel controlPanel;
    /**
     * The reflectors type containing all attributes.
     */
    private ReflectorsDataType dataType;
    /**
     * The viewer.
     * Null if testing mode.
     */
    private ViewerComponent viewer;
    /**
     * The viewport of the 3D vectors.
     * Null if testing mode.
     */
    private I_ViewportComponent viewport;
    /**
     * The parameters of the detection and detector.
     */
    private TreeMap<String, Object> parameters;
    /**
     * The progress monitor.
     */
    private ProgressMonitor monitor;
    /**
     * The thread for analyze / test.
     */
    private volatile Thread thread;
    /**
     * To draw the intermediate detection results.
     */
    private volatile DrawIntermediateResults intermediateResults;

    /**
     * Constructor
     *
     * @param controlPanel The control panel of the reflectors plugin.
     */
    public AnalyzeReflectors(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // A null thread means idle. busy(), busyTest() and drawIntermediateResults all rely on
        // this field being reset when a run ends.
        this.thread = null;
    }

    /**
     * Setting these attributes for analyze.
     *
     * @param dataType   The reflectors type containing all attributes.
     *                   This parameter is required. Cannot be null.
     * @param viewer     The viewer. Must not be null.
     * @param viewport   The viewport of the 3D vectors. Must not be null.
     * @param parameters The parameters of the detection and detector.
     *                   This parameter is required. Cannot be null.
     * @param monitor    The progress monitor.
     *                   This parameter is required. Cannot be null.
     */
    public final void setAttributes(ReflectorsDataType dataType, ViewerComponent viewer, I_ViewportComponent viewport, TreeMap<String, Object> parameters, ProgressMonitor monitor) {
        this.dataType = dataType;
        this.viewer = viewer;
        this.viewport = viewport;
        this.parameters = parameters;
        this.monitor = monitor;
    }

    /**
     * Setting these attributes for test.
     *
     * @param dataType   The reflectors type containing all attributes.
     *                   This parameter is required. Cannot be null.
     * @param parameters The parameters of the detection and detector.
     *                   This parameter is required. Cannot be null.
     * @param monitor    The progress monitor.
     *                   This parameter is required. Cannot be null.
     */
    public final void setAttributes(ReflectorsDataType dataType, TreeMap<String, Object> parameters, ProgressMonitor monitor) {
        this.dataType = dataType;
        // A null viewer is what makes run() take the test branch. The setAttributes overload
        // called last decides the mode, not which start method is used.
        this.viewer = null;
        this.viewport = null;
        this.parameters = parameters;
        this.monitor = monitor;
    }

    /**
     * Draws the intermediate results during the detection.
     *
     * @param graphics2D   The current Graphics2D to draw with.
     * @param viewDefinition     The definition of the view.
     *
     * @return True if a detection is running. False if not running.
     */
    public final boolean drawIntermediateResults(Graphics2D graphics2D, ViewDefinition viewDefinition) {
        // This returns true for as long as a thread is set, even when nothing has been drawn yet.
        // That holds before intermediateResults is created, and for a whole test run, where it is
        // never created.
        if (this.thread != null) {
            final DrawIntermediateResults currentDrawer = this.intermediateResults;
            if (currentDrawer != null)
                currentDrawer.drawIntermediateResults(graphics2D, viewDefinition);
            return true;
        }
        else
            return false;
    }

    /**
     * Add the target directory path ('detectedFeatures.results_target_dirpath') and the
     * path of the detection plugins ('detector.extension_directory'). In case of automated detection,
     * the path of the lines and the TrIM detection parameters are added, otherwise the seed points path
     * if this option is selected.
     *
     * @param dataType   The reflectors type containing all attributes.
     * @param parameters The parameters of the detection and detector.
     */
    private static void addDetectorParameters(final ReflectorsDataType dataType,
                                              final TreeMap<String, Object> parameters) {
        // Target directory
        parameters.put("detectedFeatures.results_target_dirpath", dataType.getAnalyzeDirectory().getPath());

        // Path of the detection plugins.
        parameters.put("detector.extension_directory",
                dataType.getExtensionDirectory().getPath());

        // Automated processing takes precedence. When both options are set, the seed points path
        // is not added.
        if (dataType.optionPath()) { // If automated processing
            parameters.put("detector.lines_path",
                    PathController.getPathFile(dataType.getTrajectDirectory()).getPath());
            // Detection TrIM object
            TrimDetection trimDetection = dataType.getTrimDetection();
            if (trimDetection != null) {
                // The TrIM object writes its own values into the same map, so its keys can
                // overwrite earlier entries.
                trimDetection.getParameters(parameters);
            }
        } else if (dataType.optionSeedPoints()) {
            // seed points
            parameters.put("detector.points_path", dataType.getPointsOfInterestFile().getPath());
        }
    }

    /**
     * Launches the analyze, so the detection of all reflectors, in a project (semi-automated or automated).
     *
     * @param controlPanel The control panel of the reflectors plugin.
     * @param dataType     The reflectors type containing all attributes.
     * @param parameters   The parameters of the detection and detector.
     * @param monitor      The progress monitor.
     *
     * @return True if the analyze has been performed, otherwise false.
     */
    public static boolean analyze(final ControlPanel controlPanel,
                                  final ReflectorsDataType dataType,
                                  final TreeMap<String, Object> parameters,
                                  final ProgressMonitor monitor) {

        try {
            Message.print("AnalyzeReflectors", "-- Start analyzing --");

            // -- Check 1 : Directory for saving files --
            final File analyzeDirectory = dataType.getAnalyzeDirectory();
            // The directory is checked before it is cleared. Clearing happens before the point
            // cloud check, so a missing dataset still leaves the directory emptied.
            if (!analyzeDirectory.exists()) {
                Message.printError("AnalyzeReflectors", "Directory for saving files not exists!");
                return false;
            }
            Message.print("AnalyzeReflectors", "We have a directory for saving the files.");

            // -- Clear analyze directory --
            DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);

            // -- Check 2 : Point cloud dataset --
            final I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
            if (pointCloudDataSet == null) {
                Message.printError("AnalyzeReflectors", "No point cloud dataset available!");
                return false;
            }
            Message.print("AnalyzeReflectors", "We have a point cloud dataset.");
            Message.print("AnalyzeReflectors", "Point Cloud location = " + pointCloudDataSet.getDataSetName());
            Message.print("AnalyzeReflectors", "Target CRS = " + pointCloudDataSet.getDataSetDescription().getCRS());

            // -- Detection start --
            final ReflectorDetector detector = dataType.getDetector();
            // The detector is used without a null check. A null detector throws, and the catch
            // returns false.
            monitor.newIndeterminateTask("Analyzing " + detector.getLabel());
            // Feature detector
            FeatureDetector featureDetector = detector.getFeatureDetector();
            // Feature type
            String featureType = detector.getFeatureType();
            Message.print("AnalyzeReflectors", "Feature type = " + featureType);
            // Multi view list
            ArrayList<I_DataSet> listDataSet = new ArrayList<>();
            listDataSet.add(pointCloudDataSet);
            // Results
            TreeMap results = new TreeMap<>();
            // Add detector property(ies)
            addDetectorParameters(dataType, parameters);
            // Print parameters
            PropertiesUtils.printParameters(parameters);
            // Run detection
            String detectionMode = "semi_automated";
            if (dataType.optionPath()) {
                detectionMode = "automated";
            }
            boolean detect = featureDetector.detectObjects(
                    featureType,
                    detectionMode,
                    listDataSet,
                    parameters,
                    results,
                    monitor);
            Message.print("AnalyzeReflectors", "- Detected objects : " + detect);
            // Legend files are checked whatever the value of detect. If this call throws, the
            // method returns false even though detection has already run.
            DetectionUtils.checkLegendFilesAdvanced(
                    // The detector extensions directory
                    dataType.getExtensionDirectory(),
                    featureType,
                    // The directory in which the legend files will be saved
                    analyzeDirectory,
                    null
            );

            return detect;
        } catch (Exception e) {
            // Any exception maps to false, which run() reports as failedAnalyzing.
            Message.printError("AnalyzeReflectors", e, "Error while analyzing");
            return false;
        }
    }

    /**
     * Runs the reflectors detection test.
     *
     * @param dataType   The reflectors type basic attributes.
     * @param parameters The parameters of the detection and detector.
     * @param monitor    The progress monitor.
     *
     * @return The detection test result.
     */
    private static String runTest(final ReflectorsDataType dataType,
                                  final TreeMap<String, Object> parameters,
                                  final ProgressMonitor monitor) {

        try {
            Message.print("AnalyzeReflectors", "-- Start testing --");

            // -- Check : Test directory --
            final File testDirectory = dataType.getTestDirectory();
            // The existence check happens before deleteTestDirectory runs, so it sees the
            // directory as it was before cleanup.
            if (!testDirectory.exists()) {
                Message.printError("AnalyzeReflectors", "Directory for saving files not exists!");
                return "No test directory found!";
            }
            Message.print("AnalyzeReflectors", "We have a directory for saving the files.");

            // -- Delete OLD test directory --
            dataType.deleteTestDirectory();

            // -- Check 1 : Test coordinate --
            final CRSCoordinate testCoordinate = dataType.getTestCoordinate();
            if (testCoordinate == null) {
                Message.printError("AnalyzeReflectors", "No test coordinate available!");
                return "No test coordinate available!";
            }
            Message.print("AnalyzeReflectors", "We have a test coordinate.");

            // -- Check 2 : Point cloud dataset --
            final I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
            if (pointCloudDataSet == null) {
                Message.printError("AnalyzeReflectors", "No point cloud dataset available!");
                return "No point cloud dataset available!";
            }
            Message.print("AnalyzeReflectors", "We have a point cloud dataset.");
            Message.print("AnalyzeReflectors", "Point Cloud location = " + pointCloudDataSet.getDataSetName());
            Message.print("AnalyzeReflectors", "Target CRS = " + pointCloudDataSet.getDataSetDescription().getCRS());

            // -- Detection start --
            final ReflectorDetector detector = dataType.getDetector();
            FeatureDetector featureDetector = detector.getFeatureDetector();

            // Feature type
            final String featureType = detector.getFeatureType();
            Message.print("AnalyzeReflectors", "Feature type = " + featureType);

            // Add detector property(ies)
            addDetectorParameters(dataType, parameters);

            // New target directory for tests
            Set<String> keys = parameters.keySet();
            String key;
            Message.print("AnalyzeReflectors", "* IMPORTANT : Set new target directory when testing.");
            // addDetectorParameters always puts this key, so the loop always finds it and swaps
            // the analyze directory for the test directory. Replacing the value of an existing
            // TreeMap key is not a structural change, and the break ends the iteration right away.
            for (Object keyObject : keys) {
                key = (String) keyObject;
                if (key.equals("detectedFeatures.results_target_dirpath")) {
                    Message.print("AnalyzeReflectors", "detectedFeatures.results_target_dirpath --> " + testDirectory.getPath());
                    parameters.put("detectedFeatures.results_target_dirpath", testDirectory.getPath());
                    break;
                }
            }
            // Multi view list
            ArrayList<I_DataSet> listDataSet = new ArrayList<>();
            listDataSet.add(pointCloudDataSet);

            // -- New coordinates -- (IMPORTANT)
            // Coordinates copy
            Coord3dDouble testCoordinates = testCoordinate.getCoordinate().copy();
            String testCoordinatesCRS = testCoordinate.getCRS();
            Message.print("AnalyzeReflectors", "* IMPORTANT : Set new test coordinate.");
            Message.print("AnalyzeReflectors", "detector.test_coordinates --> " + testCoordinates + " (CRS=" + testCoordinatesCRS + ")");
            parameters.put("detector.test_coordinates", testCoordinates);
            parameters.put("detector.test_coordinates_crs", testCoordinatesCRS);
            // Print parameters
            PropertiesUtils.printParameters(parameters);
            // The file is saved after every test override, so it records the test directory and
            // test coordinates rather than the analyze values.
            TestUtils.saveParametersFile(testDirectory, parameters);

            // Results
            TreeMap results = new TreeMap<>();
            // Run detection
            String detectionMode = "semi_automated";
            if (dataType.optionPath()) {
                detectionMode = "automated";
            }
            boolean detect = featureDetector.detectObjects(
                    featureType,
                    detectionMode,
                    listDataSet,
                    parameters,
                    results,
                    monitor);
            Message.print("AnalyzeReflectors", "- Detect objects : " + detect);

            // -- Results --
            if (detect) { // Ok, something is found.
                // Update side bar panel.
                dataType.setPointCloudSelectionSideBar(
                        pointCloudDataSet,
                        MultisetReadAdvanced.getProjectMainSelectionFile(testDirectory, false));
                Message.print("AnalyzeReflectors", "- Found detected features!");
                return TestUtils.getTestMessageIfOk(results);
            } else { // Nothing is found
                Message.print("AnalyzeReflectors", "- No detected features found!");
                return TestUtils.getTestMessageIfNotOk(results);
            }
        } catch (Exception e) {
            Message.printError("AnalyzeReflectors", e, "Error while testing");
            // This text, like every other returned message, is what run() saves and shows in the
            // popup.
            return "Intern error";
        }
    }

    /**
     * To launch the detection, test or analyze, in a separate thread.
     */
    @Override
    public final void run() {
        try {

            // --------- Test ---------
            if (this.viewer == null) {

                this.controlPanel.setTestComponents();
                this.controlPanel.enabledComponents();

                String message = runTest(this.dataType, this.parameters, this.monitor);

                // Cancellation is checked only after runTest returns. When the run was cancelled,
                // the message is neither saved nor shown.
                boolean cancelled = monitor.shouldCancel();

                // Save the test message
                if (!cancelled) {
                    TestUtils.setTestMessage(this.dataType.getProjectDirectory(), message);
                }

                // Enabled again all components
                this.thread = null;
                this.controlPanel.setTestComponents();
                this.controlPanel.enabledComponents();

                // --------- Popup for test ---------
                if (!cancelled)
                    TestUtils.showPopupWithTestMessage(this.dataType.getProjectDirectory());

                // Finish the method
                return;
                // --------- end of Test ---------
            }

            // --------- Analyze ---------
            // Close all detection result datasets
            this.dataType.closeDataSets();

            // Update the components
            this.controlPanel.enabledComponents();
            this.controlPanel.setDetectedObjectsLabel();
            this.controlPanel.setCandidateObjectsLabel();

            // Get currently selected detector.
            final ReflectorDetector detector = dataType.getDetector();
            final FeatureDetector featureDetector = detector.getFeatureDetector();

            // Run the analyze and the listening of detection results
            this.intermediateResults =
                    new DrawIntermediateResults(this.viewer.getMapViewer(), this.viewport, featureDetector
                    );

            // Launches detection
            boolean detectSuccessful = analyze(this.controlPanel, this.dataType, this.parameters, this.monitor);
            // Cancel is checked before stop, and both only matter when analyze returned true. A
            // false result always reports failure, even after a cancel.
            if (detectSuccessful) {
                if (this.monitor.shouldCancel())
                    this.controlPanel.cancelledAnalyzing();
                else if (this.monitor.shouldStop())
                    this.controlPanel.stoppedAnalyzing();
                else
                    this.controlPanel.finishedAnalyzing();
            } else {
                this.controlPanel.failedAnalyzing();
            }

            // The timer is stopped before the reference is dropped. Otherwise it would keep firing
            // while nothing refers to the drawer.
            if (this.intermediateResults != null) {
                this.intermediateResults.stopTimer();
                this.intermediateResults = null;
            }

            // --------- Post-detection processes ---------
            // Enabled again all components
            this.thread = null;
            this.controlPanel.enabledComponents();
            this.controlPanel.setDetectedObjectsLabel();
            this.controlPanel.setCandidateObjectsLabel();

            // Open all detection result datasets.
            this.dataType.openDataSets();

            // Render current viewer and 3D viewport.
            this.viewer.render();
            this.viewport.render();
            // --------- End of Analyze ---------
        } catch (Exception e) {
            Message.printError("AnalyzeReflectors", e, "Error while analyzing");
            if (this.thread != null) {
                if (this.intermediateResults != null) {
                    this.intermediateResults.stopTimer();
                    this.intermediateResults = null;
                }
                this.thread = null;
                if (this.viewer == null) {
                    this.controlPanel.setTestComponents();
                    this.controlPanel.enabledComponents();
                } else {
                    this.controlPanel.failedAnalyzing();
                    this.controlPanel.enabledComponents();
                    this.controlPanel.setDetectedObjectsLabel();
                    this.controlPanel.setCandidateObjectsLabel();
                    this.dataType.openDataSets();
                }
            }
        }
    }

    /**
     * Detection in progress ?
     *
     * @return True if a detection is running.
     */
    public final boolean busy() {

        if (this.thread != null) { // Detection
            return true;
        } else { // Nothing
            return false;
        }
    }

    /**
     * Test in progress, not analyze ?
     *
     * @return True if not analyze and a test is running.
     */
    public final boolean busyTest() {
        // Test mode is recognised by its null viewer, the same rule run() uses.
        if (this.viewer == null && this.thread != null) {
            return true;
        }
        return false;
    }

    /**
     * Start the detection or test.
     */
    public final void startAnalyze() {
        // Each call starts a new thread and replaces the stored reference. A call made while a run
        // is active leaves the earlier thread running untracked.
        this.thread = new Thread(this, "AnalyzeReflectors");
        this.thread.start();
    }

    /**
     * Start the detection or test.</br>
     * <b>Test mode</b>
     */
    public final void startTest() {
        // This is identical to startAnalyze. Test mode comes only from the three-argument
        // setAttributes leaving the viewer null.
        this.thread = new Thread(this, "AnalyzeReflectors");
        this.thread.start();
    }
}
