package com.torvibex.app.ext.trees.analyze;

import com.torvibex.app.ext.trees.control.ControlPanel;
import com.torvibex.app.ext.trees.datatype.TreesDataType;
import com.torvibex.app.ext.trees.model.TreeDetector;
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
import java.util.Set;
import java.util.TreeMap;

/**
 * Class to automatically detect and classify objects, for example, trees, in a point cloud file.
 */
public final class AnalyzeTrees implements Runnable
{

    // -- Attributes --

    /**
     * Control panel
     */
    private ControlPanel panel;

    /**
     *  Working data
     */
    private TreesDataType type;

    /**
     *  Working data
     */
    private ViewerComponent viewer;

    /**
     *  Working data
     */
    private I_ViewportComponent viewport;

    /**
     * Parameters
     */
    private TreeMap<String, Object> parameters;

    /**
     * Progress monitor
     */
    private ProgressMonitor monitor;

    /**
     * Analyze thread
     */
    private volatile Thread thread;

    /**
     *  Draw intermediate results
     */
    private volatile DrawIntermediateResults intermediateResults;


    // -- Create --

    /**
     * Constructor.
     */
    public AnalyzeTrees(ControlPanel panel)
    {
        this.panel = panel;
    }

    /**
     * Set attributes, when doing an analyze with the use of the viewer components.
     */
    public void setAttributes(TreesDataType type, ViewerComponent viewer, I_ViewportComponent viewport, TreeMap<String, Object> parameters,
                              ProgressMonitor monitor)
    {
        // A non-null viewer and viewport make run() take the analyze path.
        this.type = type;
        this.viewer = viewer;
        this.viewport = viewport;
        this.parameters = parameters;
        this.monitor = monitor;
    }

    /**
     * Set attributes, when doing a test.
     */
    public void setAttributes(TreesDataType type, TreeMap<String, Object> parameters, ProgressMonitor monitor)
    {
        this.type = type;
        // A null viewer makes run() take the test path and busyTest() return true.
        this.viewer = null;
        this.viewport = null;
        this.parameters = parameters;
        this.monitor = monitor;
    }

    // -- State --

    /**
     * Draw the intermediate results.
     */
    public boolean drawIntermediateResults(Graphics2D g, ViewDefinition viewDefinition)
    {
        // Returns true for the whole run even when nothing is drawn, as during a test, where
        // intermediateResults is never created.
        if (thread != null)
        {
            DrawIntermediateResults currentDrawer = intermediateResults;
            if (currentDrawer != null)
            {
                currentDrawer.drawIntermediateResults(g, viewDefinition);
            }

            return true;
        }

        return false;
    }

    // -- Public method --

    /**
     * Put analyze parameters.
     */
    private static void putAnalyzeParameters(TreesDataType type, TreeMap<String, Object> parameters)
    {
        // The analyze directory
        parameters.put("detectedFeatures.results_target_dirpath", type.getAnalyzeDirectory().getPath());

        // The directory of the detector extension
        parameters.put("detector.extension_directory", type.getExtensionDirectory().getPath());

        // The specific parameters
        if (type.optionArea())
        {
            // Only one option adds its specific path: area first, then path, then seed points.
            // With no option set, only the two directory entries are added.
            parameters.put("detector.areas_path", FenceController.getFenceFile(type.getAreaDirectory(), null).getPath());
        }
        else if (type.optionPath())
        {
            parameters.put("detector.trajectory_path", PathController.getPathFile(type.getTrajectDirectory()).getPath());

            // For the "trim" option use the parameters of the "trim"
            TrimDetection trimDetection = type.getTrimDetection();
            if (trimDetection != null)
            {
                // The trim detection writes its own entries into the same parameters map.
                trimDetection.getParameters(parameters);
            }
        }
        else if (type.optionSeedPoints())
        {
            parameters.put("detector.points_path", type.getPointsOfInterestFile().getPath());
        }
    }

    /**
     * Analyze.
     */
    public static boolean analyze(ControlPanel panel, TreesDataType type, TreeMap<String, Object> parameters, ProgressMonitor monitor)
    {
        try
        {
            Message.print("AnalyzeTrees", "-- Start analyzing --");

            // Check site directory
            File dirToAnalyze = type.getAnalyzeDirectory();
            // Checked before the directory is cleared, so a missing directory fails without
            // touching any files.
            if (!dirToAnalyze.exists())
            {
                Message.printError("AnalyzeTrees", "Directory for saving files not exists!");
                return false;
            }
            Message.print("AnalyzeTrees", "We have a directory for saving the files.");

            // Delete files in the site directory
            DetectionUtils.clearAnalyzeDirectory(dirToAnalyze);

            // Check point cloud dataset, we need only one
            I_DataSet dataSet = type.getPointCloudDataSet();
            // The analyze directory has already been cleared at this point, so a missing dataset
            // still leaves it emptied.
            if (dataSet == null)
            {
                Message.printError("AnalyzeTrees", "No point cloud dataset available!");
                return false;
            }
            Message.print("AnalyzeTrees", "We have a point cloud dataset.");
            Message.print("AnalyzeTrees", "Point Cloud location = " + dataSet.getDataSetName());
            Message.print("AnalyzeTrees", "Target CRS = " + dataSet.getDataSetDescription().getCRS());

            // The feature detector
            TreeDetector detector = type.getDetector();
            // The monitor must be non-null. A null monitor or detector throws, ends in the catch,
            // and the method returns false.
            monitor.newIndeterminateTask("Analyzing " + detector.getLabel());
            FeatureDetector featureDetector = detector.getFeatureDetector();

            // The feature type
            String objectType = detector.getFeatureType();
            Message.print("AnalyzeTrees", "Feature type = " + objectType);

            // The dataset list
            ArrayList<I_DataSet> dataSetList = new ArrayList<>();
            dataSetList.add(dataSet);

            // The results
            TreeMap<String, Object> hashResults = new TreeMap<>();

            // Set the specific parameters
            putAnalyzeParameters(type, parameters);

            // Print the parameters
            PropertiesUtils.printParameters(parameters);

            // Take into account if a detector option in an area or based on a path
            String modeDetection = "semi_automated";
            // Area and path options run the detector as "automated". Seed points, or no option at
            // all, run it as "semi_automated".
            if (type.optionArea() || type.optionPath())
            {
                // Automated
                modeDetection = "automated";
            }

            // -- Calculate --
            boolean detect = featureDetector.detectObjects(objectType, modeDetection, dataSetList, parameters, hashResults, monitor);
            Message.print("AnalyzeTrees", "- Detected objects : " + detect);

            // Check
            DetectionUtils.checkLegendFilesAdvanced(type.getExtensionDirectory(), objectType, dirToAnalyze, null);


            // The legend check above runs whether or not detection succeeded. Only the detector's
            // boolean is returned.
            return detect;
        }
        catch (Exception e)
        {
            // Any exception is logged and reported to the caller as a failed analyze.
            Message.printError("AnalyzeTrees", e, "Error while analyzing");
        }

        return false;
    }

    /**
     * Run test.
     * <br>
     * This code does not need to use any function of the orbit view.
     */
    private static String runTest(TreesDataType type, TreeMap<String, Object> parameters, ProgressMonitor monitor)
    {
        try
        {
            Message.print("AnalyzeTrees", "-- Start testing --");

            // Check site directory
            File dirToAnalyze = type.getTestDirectory();
            if (!dirToAnalyze.exists())
            {
                Message.printError("AnalyzeTrees", "Directory for saving files not exists!");
                return "No test directory found!";
            }
            Message.print("AnalyzeTrees", "We have a directory for saving the files.");

            // Delete test directory
            type.deleteTestDirectory();

            // Check test coordinate
            CRSCoordinate coordinate = type.getTestCoordinate();
            // Each failure returns a message instead of a flag. run() stores that message with
            // TestUtils unless the user cancelled.
            if (coordinate == null)
            {
                Message.printError("AnalyzeTrees", "No test coordinate available!");
                return "No test coordinate available!";
            }
            Message.print("AnalyzeTrees", "We have a test coordinate.");

            // Check point cloud dataset, we need only one
            I_DataSet dataSet = type.getPointCloudDataSet();
            if (dataSet == null)
            {
                Message.printError("AnalyzeTrees", "No point cloud dataset available!");
                return "No point cloud dataset available!";
            }
            Message.print("AnalyzeTrees", "We have a point cloud dataset.");
            Message.print("AnalyzeTrees", "Point Cloud location = " + dataSet.getDataSetName());
            Message.print("AnalyzeTrees", "Target CRS = " + dataSet.getDataSetDescription().getCRS());

            // The feature detector
            TreeDetector detector = type.getDetector();
            FeatureDetector featureDetector = detector.getFeatureDetector();

            // The feature type
            String objectType = detector.getFeatureType();
            Message.print("AnalyzeTrees", "Feature type = " + objectType);

            // Set the specific parameters
            putAnalyzeParameters(type, parameters);

            // Replace the directory of the detected features
            // Important : the parameters map with the analyze parameters always has this value
            // We need to replace it by the test directory.
            Set<String> keys = parameters.keySet();
            Message.print("AnalyzeTrees", "* IMPORTANT : Set new target directory when testing.");
            // putAnalyzeParameters always sets this key, so the loop always finds it and results
            // go to the test directory instead. Replacing an existing key does not structurally
            // change the TreeMap, and the break ends iteration right after the put.
            for (String key : keys)
            {
                if (key.equals("detectedFeatures.results_target_dirpath"))
                {
                    Message.print("AnalyzeTrees", "detectedFeatures.results_target_dirpath --> " + dirToAnalyze.getPath());
                    parameters.put("detectedFeatures.results_target_dirpath", dirToAnalyze.getPath());
                    break;
                }
            }

            // The dataset list
            ArrayList<I_DataSet> dataSetList = new ArrayList<>();
            dataSetList.add(dataSet);

            // The coordinate selected
            Coord3dDouble point = coordinate.getCoordinate().copy();
            String pointCRS = coordinate.getCRS();
            Message.print("AnalyzeTrees", "* IMPORTANT : Set new test coordinate.");
            Message.print("AnalyzeTrees", "detector.test_coordinates --> " + point + " (CRS=" + pointCRS + ")");
            // The coordinate and its CRS go in as two separate entries. They are set before the
            // parameters are printed and saved, so the saved file matches what the detector
            // receives.
            parameters.put("detector.test_coordinates", point);
            parameters.put("detector.test_coordinates_crs", pointCRS);

            // Print the parameters
            PropertiesUtils.printParameters(parameters);

            // Save parameters file
            TestUtils.saveParametersFile(dirToAnalyze, parameters);

            // The results
            TreeMap<String, Object> hashResults = new TreeMap<>();

            // -- Calculate --

            // Mode
            // Take into account if a detector option in an area or based on a path
            String modeDetection = "semi_automated";
            if (type.optionArea() || type.optionPath())
            {
                // Automated
                modeDetection = "automated";
            }
            boolean detect = featureDetector.detectObjects(objectType, modeDetection, dataSetList, parameters, hashResults, monitor);
            Message.print("AnalyzeTrees", "- Detect objects : " + detect);
            // On success, the default selection of the results is shown in the sidebar before the
            // message is built.
            if (detect)
            {
                // We display the results with a default selection
                File selectionFile = MultisetReadAdvanced.getProjectMainSelectionFile(dirToAnalyze, false);
                type.setPointCloudSelectionSideBar(dataSet, selectionFile);

                Message.print("AnalyzeTrees", "- Found detected features!");

                return TestUtils.getTestMessageIfOk(hashResults);
            }
            else
            {
                Message.print("AnalyzeTrees", "- No detected features found!");
                return TestUtils.getTestMessageIfNotOk(hashResults);
            }
        }
        catch (Exception e)
        {
            Message.printError("AnalyzeTrees", e, "Error while testing");
        }

        // Reached only when an exception was caught.
        return "Intern error";
    }

    /**
     * Runs on the thread created by startAnalyze or startTest. A null viewer selects the test
     * branch; otherwise the full analyze runs and the views are rendered afterwards.
     */
    @Override
    public void run()
    {
        try
        {
            // Tests
            if (viewer == null)
            {
                // This code does not need to use any function of the orbit view.

                // -- Set components --

                // The panel
                panel.setTestComponents();

                // The dispatcher panel
                panel.enabledComponents();

                // -- Run test --

                String testMessage = runTest(type, parameters, monitor);

                // Message
                boolean hasCancelled = monitor.shouldCancel();
                // A cancelled test stores no message and shows no popup.
                if (!hasCancelled)
                {
                    TestUtils.setTestMessage(type.getProjectDirectory(), testMessage);
                }

                //  -- Set components --

                // Thread
                thread = null;

                // The panel
                panel.setTestComponents();

                // The dispatcher panel
                panel.enabledComponents();

                // -- Show popup --

                // Message
                if (!hasCancelled)
                {
                    // The popup comes after thread is cleared and the components are reset, so the
                    // panel is already idle when it appears.
                    TestUtils.showPopupWithTestMessage(type.getProjectDirectory());
                }

                return;
            }

            // -- Set components --

            // Close the data set
            type.closeDataSets();

            // The dispatcher panel
            panel.enabledComponents();

            // Set the labels
            panel.setDetectedObjectsLabel();
            panel.setCandidateObjectsLabel();

            // -- Intermediate results --
            TreeDetector detector = type.getDetector();
            FeatureDetector featureDetector = detector.getFeatureDetector();
            // Intermediate results exist only on this path. They need the map viewer and viewport
            // that a test does not have.
            intermediateResults = new DrawIntermediateResults(viewer.getMapViewer(), viewport, featureDetector);

            // -- Run analyze --

            boolean detect = analyze(panel, type, parameters, monitor);

            // Message
            if (detect)
            {
                // Cancel and stop are told apart only when detection returned true. A false result
                // always reports failure.
                if (monitor.shouldCancel())
                {
                    panel.cancelledAnalyzing();
                }
                else if (monitor.shouldStop())
                {
                    panel.stoppedAnalyzing();
                }
                else
                {
                    panel.finishedAnalyzing();
                }
            }
            else
            {
                panel.failedAnalyzing();
            }

            //  -- Set components --

            // Intermediate results
            if (intermediateResults != null)
            {
                // The timer is stopped and the reference cleared before thread is reset, so
                // drawing ends together with the busy state.
                intermediateResults.stopTimer();
                intermediateResults = null;
            }

            // Thread
            thread = null;

            // The dispatcher panel (to finish analyze)
            panel.enabledComponents();

            // Set the labels
            panel.setDetectedObjectsLabel();
            panel.setCandidateObjectsLabel();

            // -- Open the dataSets --
            type.openDataSets();

            // -- Render --
            viewer.render();
            viewport.render();

        }
        catch (Exception e)
        {
            Message.printError("AnalyzeTrees", e, "Error while analyzing");
            if (thread != null)
            {
                if (intermediateResults != null)
                {
                    intermediateResults.stopTimer();
                    intermediateResults = null;
                }
                thread = null;
                if (viewer == null)
                {
                    panel.setTestComponents();
                    panel.enabledComponents();
                }
                else
                {
                    panel.failedAnalyzing();
                    panel.enabledComponents();
                    panel.setDetectedObjectsLabel();
                    panel.setCandidateObjectsLabel();
                    type.openDataSets();
                }
            }
        }

    }

    /**
     * Return true if is busy in the analyze or test function
     */
    public boolean busy()
    {
        if (thread != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Return true if is busy in the test function
     */
    public boolean busyTest()
    {
        // A test is running when no viewer is set and the thread is active.
        if (viewer == null && thread != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Start to run the analyze code, in a thread.
     */
    public void startAnalyze()
    {
        // Start the thread
        thread = new Thread(this, "AnalyzeTrees");
        // busy() returns true as soon as thread is assigned, even before run() starts. The path
        // run() takes depends on the last setAttributes call, not on this method.
        thread.start();
    }

    /**
     * Start to run the test code, in a thread.
     */
    public void startTest()
    {
        // Start the thread
        thread = new Thread(this, "AnalyzeTrees");
        // Same as startAnalyze. The test path comes only from the setAttributes overload that
        // leaves viewer null.
        thread.start();
    }

}
