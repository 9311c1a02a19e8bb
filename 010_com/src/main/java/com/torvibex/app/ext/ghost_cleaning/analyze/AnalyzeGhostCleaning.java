package com.torvibex.app.ext.ghost_cleaning.analyze;

import com.torvibex.app.ext.feature_detection.ghosts.GhostsDetector;
import com.torvibex.app.ext.ghost_cleaning.control.ControlPanel;
import com.torvibex.app.ext.ghost_cleaning.datatype.GhostCleaningDataType;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.TreeMap;

/**
 * Creates a OPS file for an ghost cleaning DataType. Finds from the point cloud data points that correspond to the
 * ghosts which are above the ground and create a file in ops format containing all those points.
 *
 */

public final class AnalyzeGhostCleaning implements Runnable {

    //The control panel
    private ControlPanel controlPanel;

    //The DataType
    private GhostCleaningDataType dataType;

    //A ProgressMonitor to track the execution of the analyze
    private ProgressMonitor monitor;

    /**
     * Creates the analyze with the ControlPanel as parameter.
     *
     * @param controlPanel the control panel
     */

    public AnalyzeGhostCleaning(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Sets the (ghost cleaning) DataType and the ProgressMonitor used by the analyze.
     *
     * @param dataType the ghost cleaning DataType
     * @param monitor  a ProgessMonitor
     */

    public void setParameters(GhostCleaningDataType dataType, ProgressMonitor monitor) {
        this.dataType = dataType;
        this.monitor = monitor;
    }

    /**
     * Writes an OVF file in AREA format.
     *
     * @param ovfFileName path of the OVF file
     * @param crs         the CRS
     * @param spath       a spath
     *
     * @throws Exception if an error occurs
     */

    private static void writeAreaFile(String ovfFileName, String crs, SPath spath) throws Exception {
        // Writes a 2D model with a single object, id 1, that holds the area. The data set is saved
        // and closed before its .ord descriptor with the CRS is written.
        Message.print("AnalyzeGhostCleaning", "Create AREA file");

        //Create the ovf file
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        I_DataSet dataSetAreas = client.openDataSet(ovfFileName);
        ModelDefinition modelDefinitionArea = new ModelDefinition(1L, "Model", CoordinateModel.CM_2D, 6, 2);
        try {
            Model modelArea = Model.create(modelDefinitionArea);
            dataSetAreas.setModels(new Model[] { modelArea });

            //Insert the single shape in the ovf file
            SpatialArea area = new SpatialArea(spath);
            modelArea.addObject(new SpatialInformationObject(1L, area, null), true);

            //Save the ovf file
            dataSetAreas.save();
        } finally {
            // The data set and client are closed before the .ord descriptor is written for the same
            // data set name.
            client.closeDataSet(ovfFileName);
            client.close();
        }

        //Create the ord file associated to the ovf file
        String ordFileName = Files.replaceExtension(ovfFileName, "ord");
        DataSetDescription datasetDescription = new DataSetDescription(ovfFileName);
        datasetDescription.setCRS(crs);
        ResourceDescriptor.writeFile(ordFileName, datasetDescription, new ModelDefinition[] { modelDefinitionArea });
    }

    /**
     * Analyzes a ghost cleaning DataType and creates the resource in 'OPS' format.
     *
     * @param dataType the DataType
     * @param monitor  a ProgressMonitor
     *
     * @return true if the analyze was done, false if an error occurred
     */

    public static boolean analyze(GhostCleaningDataType dataType, ProgressMonitor monitor) {
        try {
            Message.print("AnalyzeGhostCleaning", "-- Start analyzing the ghosts --");

            // 1 - DATA and PARAMETERS required
            // 1a - Check the existence of the directory for 'analyze'
            File analyzeDirectory = dataType.getAnalyzeDirectory();

            // Every check up to step 1h returns false before the working directory is cleared at
            // 1i. A missing input therefore leaves earlier results in place.
            if (!analyzeDirectory.exists()) {
                Message.printError("AnalyzeGhostCleaning", "Directory for saving files not exists!");
                return false;
            }

            Message.print("AnalyzeGhostCleaning", "We have a directory for saving the files.");

            // 1b - Get the parameters file
            File parametersFile = dataType.getParametersFile();

            if (!parametersFile.exists()) {
                Message.printError("AnalyzeGhostCleaning", "No parameters file!");
                return false;
            }

            Message.print("AnalyzeGhostCleaning", "We have a parameters file.");

            // 1c - Get the point cloud data set
            I_DataSet dataSet = dataType.getPointCloudDataSet();

            if (dataSet == null) {
                Message.printError("AnalyzeGhostCleaning", "No point cloud dataset available!");
                return false;
            }

            Message.print("AnalyzeGhostCleaning", "We have a point cloud dataset.");

            // 1d - Get the full path of the data set
            String dataSetFileName = dataSet.getDataSetName();
            Message.print("AnalyzeGhostCleaning", "Point Cloud location = " + dataSetFileName);

            // 1e - Determine the CRS of the DataSet (from metadata).
            String targetCRS = dataSet.getDataSetDescription().getCRS();
            Message.print("AnalyzeGhostCleaning", "Target CRS = " + targetCRS);

            // 1f - Ground reference (0 = DEM parameters, 1 = DEM file, 2 = fixed ground height)
            int methodNumber = dataType.getGroundReference();

            Message.print("AnalyzeGhostCleaning", "Ground reference = " + methodNumber);

            String demFilePathname = null;
            String directoryDEMPathname = null;

            // Method 1 requires an existing DEM file. Method 0 uses the analyze directory as the
            // DEM directory. Method 2 uses neither, so both paths stay null.
            if (methodNumber == 1) {
                File demFile = dataType.getDemFile();

                if (!demFile.exists()) {
                    Message.printError("AnalyzeGhostCleaning", "No DEM file available!");
                    return false;
                }

                demFilePathname = demFile.getAbsolutePath();
                Message.print("AnalyzeGhostCleaning", "DEM file path = " + demFilePathname);
            } else if (methodNumber == 0) {
                directoryDEMPathname = analyzeDirectory.getAbsolutePath();
                Message.print("AnalyzeGhostCleaning", "DEM dir path = " + directoryDEMPathname);
            }

            // 1g - Get the included fence (spath in 3D)
            SPath includedFence3D = dataType.getIncludedFence();

            if (includedFence3D == null) {
                Message.printError("AnalyzeGhostCleaning", "No included fence available!");
                return false;
            }

            String sourceCRSFence = dataType.getFenceIncludedCRS();

            Message.print("AnalyzeGhostCleaning", "We have an included fence with CRS : " + sourceCRSFence);

            // 1h - Transform the included fence into a 2D area in the target CRS
            SPath includedFence2D = includedFence3D.copy(true);
            includedFence2D.changeCoordinateModel(CoordinateModel.CM_2D);

            Message.print("AnalyzeGhostCleaning", "2D included fence = " + includedFence2D.toString());

            SPath includedArea = ControlManager.contourTo(includedFence2D, sourceCRSFence, targetCRS);

            // contourTo gives null when the transform fails. That is treated as a failed analysis.
            if (includedArea == null) {
                Message.printError("AnalyzeGhostCleaning", "Error while transform 2D included area.");
                return false;
            }

            Message.print("AnalyzeGhostCleaning", "2D included area = " + includedArea.toString());

            // 1i - Clear the working directory
            DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);

            // 1j - Get the excluded fence (spath in 3D)
            SPath excludedFence3D = dataType.getExcludedFence();
            SPath excludedArea = null;

            if (excludedFence3D != null) {
                // Transform the excluded fence into a 2D area in the target CRS
                SPath excludedFence2D = excludedFence3D.copy(true);
                excludedFence2D.changeCoordinateModel(CoordinateModel.CM_2D);

                String sourceCRSFenceEx = dataType.getFenceExcludedCRS();
                excludedArea = ControlManager.contourTo(excludedFence2D, sourceCRSFenceEx, targetCRS);

                if (excludedArea == null) {
                    Message.printError("AnalyzeGhostCleaning", "Error while transform 2D excluded area.");
                    return false;
                }

                Message.print("AnalyzeGhostCleaning", "2D excluded area = " + excludedArea.toString());
            } else {
                Message.print("AnalyzeGhostCleaning", "No excluded fence available!");
            }

            // 1k - Save the project file
            dataType.saveProjectFile(true);

            // 1l - Determine the OPS filepath
            File opsFile = GhostCleaningDataType.getOPSFile(analyzeDirectory);
            String opsFileName = opsFile.getPath();

            Message.print("AnalyzeGhostCleaning", "OPS location = " + opsFileName);

            // 1m - Determine the OVF filepath for the included area
            File ovfAreaFileIncluded = GhostCleaningDataType.getIncludedAreaOVFFile(analyzeDirectory);
            String ovfAreaFileName = ovfAreaFileIncluded.getPath();

            Message.print("AnalyzeGhostCleaning", "AREA included location = " + ovfAreaFileName);

            // 1n - Create the OVF file for the included area
            writeAreaFile(ovfAreaFileName, targetCRS, includedArea);

            // 1o - Create a SpatialArea from the included area
            SpatialArea areaIncluded = new SpatialArea(includedArea);

            // 1p - If we have a excluded area, create and save the OVF file, then create a
            // SpatialArea
            SpatialArea areaExcluded = null;

            if (excludedArea != null) {
                // Determine the OVF filepath for the excluded area
                File ovfAreaFileExc = GhostCleaningDataType.getExcludedAreaOVFFile(analyzeDirectory);
                // The variable is reused for the excluded path, because the included file was
                // already written at 1n.
                ovfAreaFileName = ovfAreaFileExc.getPath();

                Message.print("AnalyzeGhostCleaning", "AREA excluded location = " + ovfAreaFileName);

                // Create the OVF file for the excluded area
                writeAreaFile(ovfAreaFileName, targetCRS, excludedArea);

                // Create a SpatialArea from the excluded area
                areaExcluded = new SpatialArea(excludedArea);
            }

            // 1q - Create an array of included SpatialArea from the included fence
            SpatialArea[] areaIncludedArray = new SpatialArea[] { areaIncluded };

            // 1r - If there is an excluded area, create one element SpatialArea[] of the
            // excluded fence
            SpatialArea[] areaExcludedArray = null;

            // With no excluded fence, areaExcludedArray stays null and is passed as null to the
            // detector.
            if (areaExcluded != null) {
                // Create an array of excluded SpatialArea from the excluded fence
                areaExcludedArray = new SpatialArea[] { areaExcluded };
            }

            // 1t - Get the request parameters
            TreeMap parameters = GhostCleaningDataType.getRequestParameters(parametersFile,
                    demFilePathname, directoryDEMPathname);

            // Write the parameters in the standard output
            PropertiesUtils.printParameters(parameters);

            // 1u - Start a new progression
            monitor.newIndeterminateTask("Analyzing");

            // Any ground reference other than 0, 1 or 2 passes the checks, runs no detector and
            // still returns true.
            if (methodNumber == 0) {
                Message.print("AnalyzeGhostCleaning", "Create OPS file by DEM parameters");

                GhostsDetector.detectFromDEMParameters(dataSetFileName, areaIncludedArray, areaExcludedArray, targetCRS,
                        opsFileName, parameters, monitor);
            } else if (methodNumber == 1) {
                Message.print("AnalyzeGhostCleaning", "Create OPS file by DEM file");

                GhostsDetector.detectFromDEMFile(dataSetFileName, areaIncludedArray, areaExcludedArray, targetCRS,
                        opsFileName, parameters, monitor);
            } else if (methodNumber == 2) {
                Message.print("AnalyzeGhostCleaning", "Create OPS file by fixed ground height");

                GhostsDetector.detectFromFixedGroundHeight(dataSetFileName, areaIncludedArray, areaExcludedArray,
                        targetCRS, opsFileName, parameters, monitor);
            }

            // A cancelled detection also returns true. run() tells cancellation apart through
            // monitor.shouldCancel().
            return true;
        } catch (Exception e) {
            // Any exception, including one thrown by a detector, is logged and reported as false.
            Message.printError("AnalyzeGhostCleaning", e, "Error while analyzing ghosts");
            return false;
        }
    }

    @Override
    public void run() {
        try {
            // run() executes on the thread created in startAnalyze, so these ControlPanel calls
            // are made off the Swing event dispatch thread.
            this.controlPanel.clearPointCloudSelectionPanel();
            this.controlPanel.enabledComponents();
            this.controlPanel.enabledMenuItems();
            this.controlPanel.renderViewers(true);

            // If setParameters was never called, the null dataType throws inside analyze's try
            // block. analyze then returns false and failedAnalyzing is reported.
            boolean result = analyze(this.dataType, this.monitor);

            // End of the analysis
            if (result) {
                // Cancellation is checked only after analyze succeeds. A failed run is reported as
                // failed even if it was cancelled.
                if (this.monitor.shouldCancel()) {
                    this.controlPanel.cancelledAnalyzing();
                } else {
                    this.controlPanel.finishedAnalyzing();
                }
            } else {
                this.controlPanel.failedAnalyzing();
            }

            this.controlPanel.setPointCloudSelectionPanel();
            this.controlPanel.enabledComponents();
            this.controlPanel.enabledMenuItems();
            this.controlPanel.setPrepareForConsolidationLabel();
            this.controlPanel.setTab();
            this.controlPanel.renderViewers(true);
        } catch (Exception e) {
            // An exception from a ControlPanel call is only logged. The calls that restore the
            // controls after it are skipped.
            Message.printError("AnalyzeGhostCleaning", e, "Error while analyzing");
        }
    }

    /**
     * Analyzes the (ghost cleaning) DataType by running a separate worker thread.
     */

    public void startAnalyze() {
        // Each call starts a separate thread. run() reads dataType and monitor when it reaches
        // them, so setParameters must come before this call.
        new Thread(this).start();
    }
}
