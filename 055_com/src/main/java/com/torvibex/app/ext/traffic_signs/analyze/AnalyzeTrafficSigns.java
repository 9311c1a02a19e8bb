package com.torvibex.app.ext.traffic_signs.analyze;

import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.traffic_signs.control.ControlPanel;
import com.torvibex.app.ext.traffic_signs.datatype.TrafficSignsDataType;
import com.torvibex.app.ext.traffic_signs.model.TrafficSignDetector;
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
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class is built for analyzing traffic signs in the background.
 */
public final class AnalyzeTrafficSigns implements Runnable {

    //-----------------------------------------------------------------------------------------------------------------

    private ControlPanel controlPanel;

    private TrafficSignsDataType dataType;

    private ViewerComponent viewer;

    private I_ViewportComponent viewport;

    private TreeMap<String,Object> parameters;

    private ProgressMonitor monitor;

    /**
     * Non-null while run is active. run clears it near the end; busy, busyTest and
     * drawIntermediateResults all read it as the running flag.
     */
    private volatile Thread thread;

    /**
     * Intermediate results.
     */
    private volatile DrawIntermediateResults intermediateResults;

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Constructor of the class.
     *
     * @param controlPanel The control panel.
     */
    public AnalyzeTrafficSigns(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Set the attributes.
     * 
     * @param dataType The dataType with attributes.
     * @param viewer The viewer of map.
     * @param viewport The viewport.
     * @param parameters The parameters.
     * @param monitor The progress monitor.
     */
    public final void setAttributes(TrafficSignsDataType dataType, ViewerComponent viewer, I_ViewportComponent viewport,
                                    TreeMap<String,Object> parameters, ProgressMonitor monitor) {

        // A non-null viewer selects the analysis branch of run.
        this.dataType = dataType;
        this.viewer = viewer;
        this.viewport = viewport;
        this.parameters = parameters;
        this.monitor = monitor;
    }
    
    /**
     * Set the attributes.
     * 
     * @param dataType The dataType with attributes.
     * @param parameters The parameters.
     * @param monitor The progress monitor.
     */
    public final void setAttributes(TrafficSignsDataType dataType, 
                                    TreeMap<String,Object> parameters, ProgressMonitor monitor) {

        this.dataType = dataType;
        // A null viewer selects the test branch of run and is what busyTest checks.
        this.viewer = null;
        this.viewport = null;
        this.parameters = parameters;
        this.monitor = monitor;
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Draw intermediate results.
     *
     * @param graphics Graphics2D
     * @param viewDefinition ViewDefinition
     * @return True if intermediate results exists, false if not.
     */
    public final boolean drawIntermediateResults(Graphics2D graphics, ViewDefinition viewDefinition) {

        // Returns true for the whole time a thread runs, even when nothing is drawn. During a test
        // no intermediate results are ever created.
        if (this.thread != null) {

            DrawIntermediateResults currentDrawer = this.intermediateResults;
            if (currentDrawer != null) {
                currentDrawer.drawIntermediateResults(graphics, viewDefinition);
            }
            
            return true;

        } else {
            return false;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Add some more parameters which are different for analyzing and testing.
     * 
     * @param dataType The traffic signs dataType with information.
     * @param projectLocation The project location.
     * @param parameters The map with parameters where to add some more.
     */
    private static void addParameters(TrafficSignsDataType dataType, String projectLocation, TreeMap<String,Object> parameters) {

        // The test later overwrites this target directory with the test directory.
        parameters.put("detectedFeatures.results_target_dirpath", dataType.getAnalyzeDirectory().getPath());
        parameters.put("detector.extension_directory", dataType.getExtensionDirectory().getPath());

        // add traffic signs options

        if (dataType.optionArea()) {

            // add the fence file

            File fenceFile = FenceController.getFenceFile(dataType.getAreaDirectory(), null);
            // Only one of area, path or seed points contributes a location file, checked in that
            // order. If none is set, no location parameter is added.
            parameters.put("detector.areas_path", fenceFile.getPath());

        } else if (dataType.optionPath()) {

            // add the path file

            File pathFile = PathController.getPathFile(dataType.getTrajectDirectory());
            parameters.put("detector.trajectory_path", pathFile.getPath());

            // add the point cloud trim detection

            TrimDetection trimDetection = dataType.getTrimDetection();

            // Trim detection writes its own entries into the same parameter map.
            if (trimDetection != null)
                trimDetection.getParameters(parameters);

        } else if (dataType.optionSeedPoints()) {

            // add the points of interest file

            File pointsFile = dataType.getPointsOfInterestFile();
            parameters.put("detector.points_path", pointsFile.getPath());
        }

        // add the project file

        String projectFile = PanoramaExtensionUtils.getProjectFile(dataType.getApplication(), projectLocation);
        Message.print("AnalyzeTrafficSigns", "Project File = " + projectFile);

        // The project location is only added when a project file was found.
        if (projectFile != null)
            parameters.put("detector.project_location", projectFile);
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Analyze the point cloud dataset with traffic signs detection and save the results in the analyze directory.
     *
     * @param controlPanel The control panel.
     * @param dataType The data type class with important information of the traffic signs project.
     * @param parameters List of parameters.
     * @param monitor The progress monitor where to write to.
     * @return True if it was successful, false if not.
     */
    public static boolean analyze(ControlPanel controlPanel, TrafficSignsDataType dataType,
                                  TreeMap<String,Object> parameters, ProgressMonitor monitor) {

        try {
            Message.print("AnalyzeTrafficSigns", "-- Start analyzing --");

            // --------------------------------------------------------------
            // Check if target directory is available where the results are saved.

            File analyzeDirectory = dataType.getAnalyzeDirectory();

            // A missing directory aborts before anything is cleared.
            if (!analyzeDirectory.exists()) {

                Message.printError("AnalyzeTrafficSigns", "Directory for saving files not exists!");
                return false;
            }

            Message.print("AnalyzeTrafficSigns", "We have a directory for saving the files.");

            // --------------------------------------------------------------
            // Delete old files from analyze directory.

            DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);

            // --------------------------------------------------------------
            // Check if there is a point cloud dataset available.
            // If yes, get location and CRS of the open point cloud dataset.

            I_DataSet pcDataSet = dataType.getPointCloudDataSet();

            // The analyze directory has already been cleared, so a missing dataset still leaves it
            // empty.
            if (pcDataSet == null) {

                Message.printError("AnalyzeTrafficSigns", "No point cloud dataset available!");
                return false;
            }

            Message.print("AnalyzeTrafficSigns", "We have a point cloud dataset.");

            String projectLocation = pcDataSet.getDataSetName();
            Message.print("AnalyzeTrafficSigns", "Point Cloud location = " + projectLocation);

            String extCrs = pcDataSet.getDataSetDescription().getCRS();
            Message.print("AnalyzeTrafficSigns", "Target CRS = " + extCrs);

            // --------------------------------------------------------------
            // Get the current detector.

            TrafficSignDetector detector = dataType.getDetector();
            // The monitor is used without a null check and must be supplied.
            monitor.newIndeterminateTask("Analyzing " + detector.getLabel());

            FeatureDetector extension = detector.getFeatureDetector();
            String featureType = detector.getFeatureType();
            Message.print("AnalyzeTrafficSigns", "Feature type = " + featureType);

            // --------------------------------------------------------------
            // Add parameter, list with one point cloud dataset and an empty map.

            ArrayList<I_DataSet> objects = new ArrayList<>();
            // detectObjects always receives a list holding exactly one dataset.
            objects.add(pcDataSet);

            // The detector may fill this map; analyze does not read it afterwards.
            TreeMap<String,Object> intermediate = new TreeMap<>();

            // --------------------------------------------------------------
            // Add more parameters which are different for analyzing and testing.

            addParameters(dataType, projectLocation, parameters);

            // --------------------------------------------------------------
            // Print the parameters.

            PropertiesUtils.printParameters(parameters);

            // --------------------------------------------------------------
            // Analyze traffic signs.

            String operationMode = "semi_automated";

            // Area and path options run "automated"; seed points or no option run
            // "semi_automated".
            if (dataType.optionArea() || dataType.optionPath())
                operationMode = "automated";

            // The legend check below runs whatever ok is.
            boolean ok = extension.detectObjects(featureType, operationMode, objects, parameters, intermediate, monitor);
            Message.print("AnalyzeTrafficSigns", "- Detected objects : " + ok);

            // --------------------------------------------------------------
            // Check the legend files.

            DetectionUtils.checkLegendFilesAdvanced(dataType.getExtensionDirectory(), featureType, analyzeDirectory, null);

            // --------------------------------------------------------------

            return ok;
            
        } catch (Exception e) {

            // Any exception becomes false, which run reports through failedAnalyzing.
            Message.printError("AnalyzeTrafficSigns", e, "Error while analyzing");
            return false;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Test the traffic signs on a point cloud dataset and save the results in the test directory.
     *
     * @param dataType The data type class with important information of the traffic signs project.
     * @param parameters List of parameters.
     * @param monitor The progress monitor where to write to.
     * @return A string with the result message of test.
     */
    private static String testTrafficSigns(TrafficSignsDataType dataType, TreeMap<String,Object> parameters,
                                           ProgressMonitor monitor) {

        try {
            Message.print("AnalyzeTrafficSigns", "-- Start testing --");

            // --------------------------------------------------------------
            // Check if target directory is available where the results are saved.

            File testDirectory = dataType.getTestDirectory();

            // Unlike analyze, the test returns a message string that run stores for display.
            if (!testDirectory.exists()) {

                Message.printError("AnalyzeTrafficSigns", "Directory for saving files not exists!");
                return "No test directory found!";
            }

            Message.print("AnalyzeTrafficSigns", "We have a directory for saving the files.");

            // --------------------------------------------------------------
            // Delete old files from test directory.

            dataType.deleteTestDirectory();

            // --------------------------------------------------------------
            // Check if there is a test coordinate available.

            CRSCoordinate crsTestCoord = dataType.getTestCoordinate();

            // This check happens after the test directory was deleted, so a missing coordinate
            // still leaves it emptied.
            if (crsTestCoord == null) {

                Message.printError("AnalyzeTrafficSigns", "No test coordinate available!");
                return "No test coordinate available!";
            }

            Message.print("AnalyzeTrafficSigns", "We have a test coordinate.");

            // --------------------------------------------------------------
            // Check if there is a point cloud dataset available.
            // If yes, get location and CRS of the open point cloud dataset.

            I_DataSet pcDataSet = dataType.getPointCloudDataSet();

            if (pcDataSet == null) {

                Message.printError("AnalyzeTrafficSigns", "No point cloud dataset available!");
                return "No point cloud dataset available!";
            }

            Message.print("AnalyzeTrafficSigns", "We have a point cloud dataset.");

            String projectLocation = pcDataSet.getDataSetName();
            Message.print("AnalyzeTrafficSigns", "Point Cloud location = " + projectLocation);

            String extCrs = pcDataSet.getDataSetDescription().getCRS();
            Message.print("AnalyzeTrafficSigns", "Target CRS = " + extCrs);

            // --------------------------------------------------------------
            // Get the current detector.

            TrafficSignDetector detector = dataType.getDetector();
            FeatureDetector extension = detector.getFeatureDetector();
            String featureType = detector.getFeatureType();
            Message.print("AnalyzeTrafficSigns", "Feature type = " + featureType);

            // --------------------------------------------------------------
            // Add more parameters which are different for analyzing and testing.

            addParameters(dataType, projectLocation, parameters);

            // --------------------------------------------------------------
            // Change the target directory for the test.
            // Set the test directory as target.

            Set<String> keySet = parameters.keySet();
            String key;

            Message.print("AnalyzeTrafficSigns", "* IMPORTANT : Set new target directory when testing.");

            // addParameters always puts this key, so the loop always replaces it. Replacing the
            // value of an existing key is not a structural change to the TreeMap, and the break
            // ends iteration right after.
            for (Iterator<String> i = keySet.iterator(); i.hasNext(); ) {

                key = i.next();

                // ------------------------------------------------------
                // If key equals specific string.
                // -- Set the test directory as target and break loop.

                if (key.equals("detectedFeatures.results_target_dirpath")) {

                    Message.print("AnalyzeTrafficSigns", "detectedFeatures.results_target_dirpath --> " + testDirectory.getPath());

                    parameters.put("detectedFeatures.results_target_dirpath", testDirectory.getPath());
                    break;
                }
            }

            // --------------------------------------------------------------
            // Add parameter, list with one point cloud dataset.

            ArrayList<I_DataSet> pcDataSets = new ArrayList<>();
            pcDataSets.add(pcDataSet);

            // --------------------------------------------------------------
            // Set the test coordinate and its CRS as parameters.

            Coord3dDouble coord = (Coord3dDouble) (Object) crsTestCoord.getCoordinate().copy();
            // The cast above throws ClassCastException at runtime unless the copy is a
            // Coord3dDouble; the catch then returns "Intern error".
            String crs = crsTestCoord.getCRS();

            Message.print("AnalyzeTrafficSigns", "* IMPORTANT : Set new test coordinate.");
            Message.print("AnalyzeTrafficSigns", "detector.test_coordinates --> " + coord + " (CRS=" + crs + ")");
            // These entries overwrite any test coordinate already in the map.
            parameters.put("detector.test_coordinates", coord);
            parameters.put("detector.test_coordinates_crs", crs);

            // --------------------------------------------------------------
            // Print the parameters.

            PropertiesUtils.printParameters(parameters);

            // --------------------------------------------------------------
            // Save the parameters as file.

            TestUtils.saveParametersFile(testDirectory, parameters);

            // --------------------------------------------------------------
            // Test traffic signs.

            TreeMap<String,Object> intermediate = new TreeMap<>();

            // The parameters file was written before detection, so it records the inputs even when
            // detection fails.
            String operationMode = "semi_automated";

            if (dataType.optionArea() || dataType.optionPath())
                operationMode = "automated";

            boolean ok = extension.detectObjects(featureType, operationMode, pcDataSets, parameters, intermediate, monitor);
            Message.print("AnalyzeTrafficSigns", "- Detect objects : " + ok);

            // --------------------------------------------------------------

            if (ok) {

                // Add to side bar Point Cloud Selection

                File projectMainFile = MultisetReadAdvanced.getProjectMainSelectionFile(testDirectory, false);
                // The selection file is added to the side bar only after a successful detection.
                dataType.setPointCloudSelectionSideBar(pcDataSet, projectMainFile);

                Message.print("AnalyzeTrafficSigns", "- Found detected features!");

                // --------------------------------------------------------------

                return TestUtils.getTestMessageIfOk(intermediate);

            } else {

                Message.print("AnalyzeTrafficSigns", "- No detected features found!");

                return TestUtils.getTestMessageIfNotOk(intermediate);
            }
            
        } catch (Exception e) {

            Message.printError("AnalyzeTrafficSigns", e, "Error while testing");
            // run stores this fixed message like any other result unless the monitor was
            // cancelled.
            return "Intern error";
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // THREAD

    public final void run() {

        // The mode depends only on whether viewer is null, i.e. on which setAttributes overload
        // was called last.
        try {
            // If there is no viewer, test the traffic signs.

            if (this.viewer == null) {

                // set test components
                this.controlPanel.setTestComponents();

                // Enabled components
                this.controlPanel.enabledComponents();

                // thread is still set here, so the first panel refresh sees a running test.
                String resultMessage = testTrafficSigns(this.dataType, this.parameters, this.monitor);

                boolean cancelled = false;

                // A cancelled test stores no message and shows no popup.
                if (!this.monitor.shouldCancel()) {
                    TestUtils.setTestMessage(this.dataType.getProjectDirectory(), resultMessage);
                } else {
                    cancelled = true;
                }

                // Cleared before the second panel refresh so busy and busyTest already return
                // false.
                this.thread = null;

                // unset test components
                this.controlPanel.setTestComponents();

                // Enabled components
                this.controlPanel.enabledComponents();

                if (!cancelled)
                    TestUtils.showPopupWithTestMessage(this.dataType.getProjectDirectory());

                // Returns so the test never falls into the analysis steps, which need a viewer.
                return;
            }

            // --------------------------------------------------------------

            // Close the data sets.

            this.dataType.closeDataSets();

            // --------------------------------------------------------------

            this.controlPanel.enabledComponents();
            this.controlPanel.setDetectedObjectsLabel();
            this.controlPanel.setCandidateObjectsLabel();

            // --------------------------------------------------------------

            TrafficSignDetector detector = this.dataType.getDetector();
            FeatureDetector extension = detector.getFeatureDetector();

            // Created before analyze so drawIntermediateResults can paint progress while detection
            // runs.
            this.intermediateResults = new DrawIntermediateResults(this.viewer.getMapViewer(), this.viewport, extension);

            // -------------------------------------------------------------- CALL THE ANALYSIS METHOD HERE

            boolean success = analyze(this.controlPanel, this.dataType, this.parameters, this.monitor);

            if (success) {

                // Cancel is checked before stop, so a monitor reporting both counts as cancelled.
                if (this.monitor.shouldCancel()) {

                    this.controlPanel.cancelledAnalyzing();

                } else {

                    if (this.monitor.shouldStop()) {

                        this.controlPanel.stoppedAnalyzing();

                    } else {

                        this.controlPanel.finishedAnalyzing();
                    }
                }

            } else {

                // analyze returns false both for missing inputs and for exceptions.
                this.controlPanel.failedAnalyzing();
            }

            // --------------------------------------------------------------

            if (this.intermediateResults != null) {
                // The timer is stopped and the reference dropped before thread is cleared. In
                // between, drawIntermediateResults returns true but draws nothing.
                this.intermediateResults.stopTimer();
                this.intermediateResults = null;
            }

            // Cleared before the panel refresh so it sees no analysis running.
            this.thread = null;

            // --------------------------------------------------------------

            // enable some components again
            this.controlPanel.enabledComponents();
            this.controlPanel.setDetectedObjectsLabel();
            this.controlPanel.setCandidateObjectsLabel();

            // open the data sets again

            this.dataType.openDataSets();

            // --------------------------------------------------------------

            this.viewer.render();
            // Both views render only after the data sets were reopened.
            this.viewport.render();
            
        } catch (Exception e) {

            // An exception here is logged, and a run still marked as running is ended as the
            // normal path ends it, so the panel is no longer busy.
            Message.printError("AnalyzeTrafficSigns", e, "Error while analyzing");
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

    //-----------------------------------------------------------------------------------------------------------------
    // GETTER SETTER

    /**
     * Returns true if there is a traffic signs analysis taking place, false if not.
     *
     * @return Boolean
     */
    public final boolean busy() {

        // True for both analysis and test.
        if (this.thread != null)
            return true;
        else
            return false;
    }

    /**
     * Returns true if there is a traffic signs test taking place, false if not.
     *
     * @return Boolean
     */
    public final boolean busyTest() {

        // A test is a running thread with no viewer.
        if (this.viewer == null && this.thread != null)
            return true;
        else
            return false;
    }

    /**
     * Start the traffic signs analysis thread.
     */
    public final void startAnalyze() {
        // Each call replaces thread without checking busy. The mode comes from the last
        // setAttributes call, not from which start method is used.
        this.thread = new Thread(this,"AnalyzeTrafficSigns");
        this.thread.start();
    }

    /**
     * Start the traffic signs test thread.
     */
    public final void startTest() {
        this.thread = new Thread(this,"AnalyzeTrafficSigns");
        this.thread.start();
    }

    //-----------------------------------------------------------------------------------------------------------------
}
