package com.torvibex.app.ext.slopes.datatype;

import com.torvibex.app.ext.panorama.util.slope.CalculateSlopes;
import com.torvibex.app.ext.panorama.util.slope.CreateParallelSegments;
import com.torvibex.app.ext.slopes.control.ControlPanel;
import com.torvibex.app.ext.slopes.manager.SlopesManager;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;

public final class SlopesDataType {

    /**
     * The file-name methods below pass the literal "osp", not TYPE.
     */
    public static final String TYPE = "osp";
    public static final String NAME = "Orbit Slopes";
    public static final String USERNAME = "Slopes";

    /**
     * The option defaults below use the literal "false" and do not read these constants, so
     * changing them does not change those defaults.
     */
    public static final boolean CREATE_CROSS = false;
    public static final boolean KEEP_SOURCE_ATTRIBUTES = false;

    private ControlPanel controlPanel;
    private RangeOfInterest rangeOfInterest;

    // DataSet
    private I_DataSet pointCloudDataSet;

    // File project
    private File projectFile;

    // Directory
    private File extensionDirectory;
    private File projectDirectory;

    // Slopes manager
    private SlopesManager slopesManager;

    // Calculate slopes properties
    private double sliceThickness;
    private double sliceLength;
    private double zRange;
    private int minimumPoints;
    private boolean intermediateFiles;
    private boolean createCross;
    private boolean keepSourceAttributes;

    /**
     * Only the range of interest is built here; project state and slopesManager stay null until an
     * open method succeeds.
     */
    public SlopesDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        this.rangeOfInterest = new RangeOfInterest(controlPanel.getRangeOfInterestComponent());
    }

    /**
     * Returns the control panel's directory, not the extensionDirectory field set by the open
     * methods.
     */
    public File getExtensionDirectory() {
        return controlPanel.getExtensionDirectory();
    }

    /**
     * Close the project.
     */
    public void closeProject() {
        // Release output calculate slopes file
        File calculateSlopesFile = getCalculateSlopesFile();
        controlPanel.closeDataSet(calculateSlopesFile);

        // Close slopes manager
        slopesManager.close();

        // Release directory
        File directoryFile = getProjectDirectory();
        DetectionUtils.releaseDirectory(directoryFile);
    }

    /**
     * Open a new project.
     * @param pointCloudDataSet DataSet of point cloud.
     * @param forceCreation Flag passed to the project directory check.
     * @return True to open the project, false otherwise.
     */
    public boolean openProject(I_DataSet pointCloudDataSet, boolean forceCreation) {
        // A null DataSet returns false before any field changes. Later false returns leave the
        // fields assigned up to that point with their new values, so a failed call can overwrite a
        // project already open. Exceptions are not caught here, unlike the file-based overload.
        if (pointCloudDataSet == null) return false;

        // Set DataSet of point cloud
        this.pointCloudDataSet = pointCloudDataSet;

        // Set the extension directory
        File pointCloudFile = getPointCloudFile();
        if (!pointCloudFile.exists()) return false;
        // getParentFile() is null when the DataSet name has no directory part, so the name must be
        // a path with a parent directory.
        Message.print("SlopesDataType", "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());
        // This overload calls createExtensionDirectory; the file-based overload calls
        // getExtensionDirectory instead.
        extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudFile, "slopes", ControlPanel.SLOPES_DIALOG_TITLE);
        if (extensionDirectory == null) return false;
        ManageProjectUtils.printExtensionDir(extensionDirectory);

        // Set the project directory
        projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, forceCreation, ControlPanel.SLOPES_DIALOG_TITLE);
        if (projectDirectory == null) return false;
        ManageProjectUtils.printProjectDir(projectDirectory);

        // Create the input directory
        createInputDirectory();

        // Create the analyze directory
        createAnalyzeDirectory();

        // Set the project file
        projectFile = getOSPFile();

        // Init options
        initOptions();

        // Create slopes manager
        slopesManager = new SlopesManager();

        // Open output calculate slopes file
        File calculateSlopesFile = getCalculateSlopesFile();
        controlPanel.openDataSet(calculateSlopesFile, false);

        return true;
    }

    /**
     * Open a new project.
     * @param pathProject File path of the project.
     * @param pathPointCloud File path of the point cloud.
     * @return True to open the project, false otherwise.
     */
    public boolean openProject(File pathProject, String pathPointCloud) {
        // Any exception is logged and turned into false, with the fields set so far left in place.
        try {
            Message.print("SlopesDataType", "Open project with source file : " + pathPointCloud);

            // Check DataSet of point cloud
            I_DataSet pointCloudDataSet = ManageProjectUtils.checkSourceResource(pathPointCloud, controlPanel.getOrbitClient(), controlPanel.getDataSetList(), ControlPanel.SLOPES_DIALOG_TITLE);
            if (pointCloudDataSet == null) return false;
            this.pointCloudDataSet = pointCloudDataSet;

            // Set the extension directory
            File pointCloudFile = getPointCloudFile();
            Message.print("SlopesDataType", "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());
            extensionDirectory = ManageProjectUtils.getExtensionDirectory(pointCloudFile, "slopes", ControlPanel.SLOPES_DIALOG_TITLE);
            if (extensionDirectory == null) return false;
            ManageProjectUtils.printExtensionDir(extensionDirectory);

            // Check the project directory
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, pathProject, ControlPanel.SLOPES_DIALOG_TITLE);
            if (projectDirectory == null) return false;
            ManageProjectUtils.printProjectDir(projectDirectory);

            // Create the input directory
            createInputDirectory();

            // Create the analyze directory
            createAnalyzeDirectory();

            // Set the project file
            projectFile = getOSPFile();

            // Init options
            initOptions();

            // Create slopes manager
            slopesManager = new SlopesManager();

            // Open output calculate slopes file
            File calculateSlopesFile = getCalculateSlopesFile();
            controlPanel.openDataSet(calculateSlopesFile, false);

            return true;

        } catch (Exception e) {
            Message.printError("SlopesDataType", e, "Error while open project");
          return  false;
        }
    }

    /**
     * Open a new project with task manager.
     *
     * @param orbitClient Client of the Orbit system.
     * @param pathProject File path of the project.
     * @return True to open the project, false otherwise.
     */
    public boolean openProjectFromTaskManager(I_OrbitClient orbitClient, File pathProject) {
        // Unlike the two openProject methods, this path creates no directories. It fails when the
        // extension, project, input or analyze directory is missing. It reads options from the
        // given file and never writes a default one. It does not open the calculate slopes DataSet
        // in the control panel. loadOptions still reads control panel properties, so controlPanel
        // must be usable here too.
        try {
            // Set the project file
            projectFile = pathProject;

            // Check source DataSet
            String pathPointCloud = getSourceFile(pathProject);
            if (!ManageProjectUtils.hasSourceFile(pathPointCloud)) return false;

            // Open the DataSet of point cloud
            pointCloudDataSet = orbitClient.openDataSet(pathPointCloud);
            // Continues only when ManageProjectUtils.cantOpenSourceDataSet returns true for the
            // opened DataSet.
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) return false;

            // Check the extension directory
            File pointCloudFile = getPointCloudFile();
            File extensionParentDirectory = pointCloudFile.getParentFile();
            String extensionName = ManageProjectUtils.getExtensionDirectoryName(pointCloudFile, "slopes");
            // Built from the point cloud's parent directory and the extension directory name, the
            // same layout getProjectDirectories scans. The field is assigned only after the
            // directory check passes.
            File extensionDirectory = new File(extensionParentDirectory, extensionName);
            if (!ManageProjectUtils.hasSourceDirectory(extensionDirectory)) return false;
            this.extensionDirectory = extensionDirectory;

            // Check the project directory
            projectDirectory = ManageProjectUtils.getProjectDirectory(this.extensionDirectory, pathProject, null);
            if (!ManageProjectUtils.hasProjectDirectory(projectDirectory)) return false;

            // Check the input directory
            File inputDirectory = getInputDirectory();
            if (!inputDirectory.exists()) {
                Message.printError("SlopesDataType", "Can't find the 'input' directory.");
                return false;
            }

            // Check the analyze directory
            File analyzeDirectory = getAnalyzeDirectory();
            if (!ManageProjectUtils.hasAnalyzeDirectory(analyzeDirectory)) return false;

            // Load options
            loadOptions(projectFile);

            // Create slopes manager
            slopesManager = new SlopesManager();

            Message.print("SlopesDataType", "Datatype is opened");

            return true;

        } catch (Exception e) {
            Message.printError("SlopesDataType", e, "Error while open project from task manager");
           return false;
        }
    }

    public static String getSourceFile(File pathProject) {
        return ManageProjectUtils.getSourceFile(pathProject, "osp", "slopes");
    }

    /**
     * Get the project file.
     */
    public File getProjectFile() {
        return projectFile;
    }

    /**
     * Init the options
     */
    private void initOptions() {
        // Only a missing file gets defaults written; an existing file is read and not rewritten
        // here, so reopening keeps saved options.
        if (!projectFile.exists()) {
            // Create default project file
            createDefaultProjectFile();
        } else {
            // Load the project file
            loadOptions(projectFile);
        }
    }


    /**
     * Create default project file
     */
    private void createDefaultProjectFile() {
        // The current panel values are copied into the new project file. Later changes to panel
        // properties do not reach this project once the file exists, except for keys absent from
        // it.
        sliceThickness = Numbers.getDouble(controlPanel.getProperty("SliceThickness", "0.1"), 0.1);
        sliceLength = Numbers.getDouble(controlPanel.getProperty("SliceLength", "1.0"), 1.0);
        zRange = Numbers.getDouble(controlPanel.getProperty("ZRange", "1.0"), 1.0);
        minimumPoints = Numbers.getInteger(controlPanel.getProperty("MinimumPoints", "25"), 25);
        intermediateFiles = Numbers.getBoolean(controlPanel.getProperty("IntermediateFiles", "false"), false);
        createCross = Numbers.getBoolean(controlPanel.getProperty("CreateCross", "false"), false);
        keepSourceAttributes = Numbers.getBoolean(controlPanel.getProperty("KeepSourceAttributes", "false"), false);

        // Fill properties
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("SliceThickness", "" + sliceThickness);
        map.put("SliceLength", "" + sliceLength);
        map.put("ZRange", "" + zRange);
        map.put("MinimumPoints", "" + minimumPoints);
        map.put("IntermediateFiles", "" + intermediateFiles);
        map.put("CreateCross", "" + createCross);
        map.put("KeepSourceAttributes", "" + keepSourceAttributes);

        // Save project file
        rangeOfInterest.createProjectFile(projectFile, getPointCloudDataSetName(), map, NAME);
    }

    /**
     * Load options from project file.
     * @param projectFile The project file.
     */
    private void loadOptions(File projectFile) {
        // Options come in two layers: the control panel properties first, then any key found in
        // the project file. A key missing from the file keeps the panel value. A key present in
        // the file is parsed with the hard default as its fallback, not the panel value. For
        // example, with a panel SliceThickness of 0.2 and no such key in the file, the result
        // stays 0.2.
        sliceThickness = Numbers.getDouble(controlPanel.getProperty("SliceThickness", "0.1"), 0.1);
        sliceLength = Numbers.getDouble(controlPanel.getProperty("SliceLength", "1.0"), 1.0);
        zRange = Numbers.getDouble(controlPanel.getProperty("ZRange", "1.0"), 1.0);
        minimumPoints = Numbers.getInteger(controlPanel.getProperty("MinimumPoints", "25"), 25);
        intermediateFiles = Numbers.getBoolean(controlPanel.getProperty("IntermediateFiles", "false"), false);
        createCross = Numbers.getBoolean(controlPanel.getProperty("CreateCross", "false"), false);
        keepSourceAttributes = Numbers.getBoolean(controlPanel.getProperty("KeepSourceAttributes", "false"), false);

        // Load project
        LinkedHashMap<String, Object> map = rangeOfInterest.loadProjectFile(projectFile);
        // A null map leaves every option at the panel value.
        if (map != null) {
            // Keys are matched case-sensitively against the seven names written by
            // createDefaultProjectFile and saveProjectFile, and any other key is skipped. Renaming
            // a key in one place but not the others makes it fall back to the panel value.
            for (String key : map.keySet()) {
                if (key.equals("SliceThickness")) {
                    // The key comes from keySet, so getOrDefault only guards the value; a null
                    // value is read as "".
                    Object object = map.getOrDefault(key, "");
                    sliceThickness = Numbers.getDouble(object != null ? object.toString() : "", 0.1);
                } else if (key.equals("SliceLength")) {
                    Object object = map.getOrDefault(key, "");
                    sliceLength = Numbers.getDouble(object != null ? object.toString() : "", 1.0);
                } else if (key.equals("ZRange")) {
                    Object object = map.getOrDefault(key, "");
                    zRange = Numbers.getDouble(object != null ? object.toString() : "", 1.0);
                } else if (key.equals("MinimumPoints")) {
                    Object object = map.getOrDefault(key, "");
                    minimumPoints = Numbers.getInteger(object != null ? object.toString() : "", 25);
                } else if (key.equals("IntermediateFiles")) {
                    Object object = map.getOrDefault(key, "");
                    intermediateFiles = Numbers.getBoolean(object != null ? object.toString() : "", false);
                } else if (key.equals("CreateCross")) {
                    Object object = map.getOrDefault(key, "");
                    createCross = Numbers.getBoolean(object != null ? object.toString() : "", false);
                } else if (key.equals("KeepSourceAttributes")) {
                    Object object = map.getOrDefault(key, "");
                    keepSourceAttributes = Numbers.getBoolean(object != null ? object.toString() : "", false);
                }
            }
        }
    }


    /**
     * Save the project file.
     * @param saveRangeOfInterest Flag passed to the range of interest when saving.
     */
    public void saveProjectFile(boolean saveRangeOfInterest) {
        // Fill properties
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        // Writes the same seven keys that loadOptions reads; setter values reach the file only
        // through this call.
        map.put("SliceThickness", "" + sliceThickness);
        map.put("SliceLength", "" + sliceLength);
        map.put("ZRange", "" + zRange);
        map.put("MinimumPoints", "" + minimumPoints);
        map.put("IntermediateFiles", "" + intermediateFiles);
        map.put("CreateCross", "" + createCross);
        map.put("KeepSourceAttributes", "" + keepSourceAttributes);

        // Save project file
        rangeOfInterest.saveProjectFile(projectFile, getPointCloudDataSetName(), map, NAME, saveRangeOfInterest);
    }

    /**
     * Copy the project file.
     * @param fileToCopy File to copy.
     */
    public void copyProjectFile(File fileToCopy) {
        // Null is ignored. Otherwise the given file's options replace the in-memory ones and are
        // written to this project's file, without saving the range of interest.
        if (fileToCopy == null) return;
        loadOptions(fileToCopy);
        saveProjectFile(false);
    }


    /**
     * Get properties to calculate slopes.
     * @param projectFile File project.
     * @return List of properties.
     */
    public static Properties getCalculateSlopesProperties(File projectFile) {
        // Reads the file directly as Properties and ignores the control panel, so an absent key
        // gets the hard default rather than a panel value. CreateCross and KeepSourceAttributes
        // are not passed on. Each value is parsed and reprinted, e.g. "0.10" becomes "0.1". A null
        // projectFile throws inside the try, so the result is null.
        try {
            Properties properties = Resources.getProperties(projectFile.getPath());
            if (properties == null) return null;
            double sliceThickness = Numbers.getDouble(properties.getProperty("SliceThickness"), 0.1);
            double sliceLength = Numbers.getDouble(properties.getProperty("SliceLength"), 1.0);
            double zRange = Numbers.getDouble(properties.getProperty("ZRange"), 1.0);
            boolean intermediateFiles = Numbers.getBoolean(properties.getProperty("IntermediateFiles"), false);
            int minimumSimilarPoints = Numbers.getInteger(properties.getProperty("MinimumPoints"), 25);
            return CalculateSlopes.getOptions("" + sliceThickness, "" + sliceLength, "" + zRange, "" + intermediateFiles, "" + minimumSimilarPoints);
        } catch (Exception e) {
            Message.printError("SlopesDataType", e, "Error reading calculate slopes properties.");
            return null;
        }
    }

    /**
     * Get properties to create parallel segments.
     * @param projectFile File project.
     * @return List of properties.
     */
    public static Properties getCreateParallelSegmentsProperties(File projectFile) {
        try {
            // Only SliceLength is read from the project file; the other keys do not affect these
            // options.
            Properties properties = Resources.getProperties(projectFile.getPath());
            if (properties == null) return null;
            double sliceLength = Numbers.getDouble(properties.getProperty("SliceLength"), 1.0);
            return CreateParallelSegments.getOptions("" + sliceLength);
        } catch (Exception e) {
            Message.printError("SlopesDataType", e, "Error reading create parallel segments properties.");
            return null;
        }
    }

    /**
     * Get properties to create cross segments.
     * @param projectFile File project.
     * @return List of properties.
     */
    public static Properties getCreateCrossSegmentsProperties(File projectFile) {
        try {
            Properties properties = Resources.getProperties(projectFile.getPath());
            if (properties == null) return null;
            // A non-null result only shows the project file could be read; it is always an empty
            // Properties.
            return new Properties();
        } catch (Exception e) {
            Message.printError("SlopesDataType", e, "Error reading create cross segments properties.");
            return null;
        }
    }

    /**
     * Get the DataSet of point cloud.
     */
    public I_DataSet getPointCloudDataSet() {
        return pointCloudDataSet;
    }

    /**
     * Get the DataSet name of point cloud.
     */
    public String getPointCloudDataSetName() {
        // Throws NullPointerException when no point cloud DataSet is set, as before any open.
        return getPointCloudDataSet().getDataSetName();
    }

    /**
     * Get the CRS of point cloud.
     * @return CRS to use.
     */
    public String getPointCloudCRS() throws Exception {
        return getPointCloudDataSet().getDataSetDescription().getCRS();
    }

    /**
     * Get the file name of point cloud.
     */
    public File getPointCloudFile() {
        // The DataSet name is used as a file path.
        return new File(getPointCloudDataSetName());
    }

    /**
     * Create the input directory.
     */
    private void createInputDirectory() {
        File inputDirectory = getInputDirectory();
        // mkdir creates one level only, so the project directory must already exist; its result is
        // not checked and an existing directory is kept.
        if (!inputDirectory.exists()) inputDirectory.mkdir();
    }

    /**
     * Get the input directory.
     */
    public File getInputDirectory() {
        File projectDirectory = getProjectDirectory();
        return new File(projectDirectory, "input");
    }


    /**
     * Create the analyze directory.
     */
    private void createAnalyzeDirectory() {
        File analyzeDirectory = getAnalyzeDirectory();
        if (!analyzeDirectory.exists()) analyzeDirectory.mkdir();
    }

    /**
     * Get the analyze directory.
     */
    public File getAnalyzeDirectory() {
        return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
    }

    /**
     * Get the OSP file.
     * @return OSP file.
     */
    public File getOSPFile() {
        return getOSPFile(getProjectDirectory());
    }

    /**
     * Get the OSP file.
     * @param projectDirectory Project directory.
     */
    public static File getOSPFile(File projectDirectory) {
        return ManageProjectUtils.getProjectFile(projectDirectory, "osp");
    }

    /**
     * Get the project directory.
     */
    public File getProjectDirectory() {
        return projectDirectory;
    }

    /**
     * Get the recent file name.
     */
    public String getRecentFileName() {
        // Returns the project directory's path, not the osp file path.
        File projectDirectory = getProjectDirectory();
        return projectDirectory.getPath();
    }

    /**
     * Get the project file.
     * @param fileName Recent file name.
     * @return Project file.
     */
    public static File getPathOspFile(String fileName) {
        return ManageProjectUtils.getPathFile(fileName, "osp");
    }

    /**
     * Return true is the file is the same osp file of this instanciate datatype
     *
     * @param ospFile OSP file
     * @return True is the same file, false otherwise
     */
    public boolean sameOspFile(File ospFile) {
        return ManageProjectUtils.sameProjectFile(projectFile, ospFile);
    }

    /**
     * Return true is the osp file is already open by the slopes module.
     *
     * @param ospFile OSP file
     * @return True is the file is open, false otherwise
     */
    public boolean isOspFileOpen(File ospFile) {
        return ManageProjectUtils.isProjectFileOpen(projectFile, ospFile);
    }

    /**
     * Get the name of the project from the osp file.
     * @return Name of the project.
     */
    public String getNameProject() {
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /**
     * Get the osp files for the point cloud source.
     *
     * @param pathPointCloud Path of the point cloud source.
     * @return List of files.
     */
    public static ArrayList<OpenProject> getOspFiles(String pathPointCloud) {
        return ManageProjectUtils.getProjectFiles(pathPointCloud, "slopes", "osp");
    }

    /**
     * Get the slice thickness.
     */
    public double getSliceThickness() {
        return sliceThickness;
    }

    /**
     * Set the slice thickness.
     */
    public void setSliceThickness(double sliceThickness) {
        // Setters take any value without range checks; changes stay in memory until
        // saveProjectFile.
        this.sliceThickness = sliceThickness;
    }

    /**
     * Get the slice length.
     */
    public double getSliceLength() {
        return sliceLength;
    }

    /**
     * Set the slice length.
     */
    public void setSliceLength(double sliceLength) {
        this.sliceLength = sliceLength;
    }

    /**
     * Get the z range.
     */
    public double getZRange() {
        return zRange;
    }

    /**
     * Set the z range.
     */
    public void setZRange(double zRange) {
        this.zRange = zRange;
    }

    /**
     * Get the minimum points.
     */
    public int getMinimumPoints() {
        return minimumPoints;
    }

    /**
     * Set the minimum points.
     */
    public void setMinimumPoints(int minimumPoints) {
        this.minimumPoints = minimumPoints;
    }

    /**
     * Get the intermediate files.
     */
    public boolean getIntermediateFiles() {
        return intermediateFiles;
    }

    /**
     * Set the intermediate files.
     */
    public void setIntermediateFiles(boolean intermediateFiles) {
        this.intermediateFiles = intermediateFiles;
    }

    /**
     * Get the create cross.
     */
    public boolean getCreateCross() {
        return createCross;
    }

    /**
     * Set the create cross.
     */
    public void setCreateCross(boolean createCross) {
        this.createCross = createCross;
    }

    /**
     * Get the keep source attributes.
     */
    public boolean getKeepSourceAttributes() {
        return keepSourceAttributes;
    }

    /**
     * Set the keep source attributes.
     */
    public void setKeepSourceAttributes(boolean keepSourceAttributes) {
        this.keepSourceAttributes = keepSourceAttributes;
    }

    /**
     * Get the output calculate slopes file with project file.
     *
     * @param projectFile File project.
     * @return File slopes.
     */
    public static File getCalculateSlopesFileWithProjectFile(File projectFile) {
        // Takes the project directory as the project file's parent, so it works without an open
        // project.
        File projectDirectory = projectFile.getParentFile();
        File analyzeDirectory = ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
        return SlopesManager.getCalculateSlopesFile(analyzeDirectory);
    }

    /**
     * Get the output calculate slopes file.
     * @return File slopes.
     */
    public File getCalculateSlopesFile() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.getCalculateSlopesFile(analyzeDirectory);
    }


    /**
     * Return true is the output calculate slopes file has been created.
     * @return True to have, false otherwise.
     */
    public boolean hasCalculateSlopes() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.hasCalculateSlopesFile(analyzeDirectory);
    }

    /**
     * Get the number of calculate slopes.
     * @return Value, empty otherwise.
     */
    public String getNumberOfCalculateSlopes() {
        // A null count becomes an empty string. Needs an open project, since slopesManager is null
        // until then.
        Long number = slopesManager.getNumberOfCalculateSlopes(getAnalyzeDirectory());
        return number == null ? "" : "" + number;
    }

    /**
     * Get the output merge slopes file.
     * @return File merge slopes.
     */
    public File getMergeSlopesFile() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.getMergeSlopesFile(analyzeDirectory);
    }

    /**
     * Return true is the output merge slopes file has been created.
     * @return True to have, false otherwise.
     */
    public boolean hasMergeSlopes() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.hasMergeSlopesFile(analyzeDirectory);
    }


    /**
     * Get the source imported segments file.
     * @return File segments.
     */
    public File getSourceSegments() {
        File inputDirectory = getInputDirectory();
        return SlopesManager.getSegmentsFile(inputDirectory);
    }

    /**
     * Get the target export segments file.
     * @return File segments.
     */
    public File getTargetSegments() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.getSegmentsFile(analyzeDirectory);
    }

    /**
     * Get the target export segments cross file.
     * @return File segments.
     */
    public File getTargetSegmentsCross() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.getSegmentsCrossFile(analyzeDirectory);
    }

    /**
     * Return true is the source segments file has been imported.
     * @return True to have, false otherwise.
     */
    public boolean hasSourceSegments() {
        File inputDirectory = getInputDirectory();
        return SlopesManager.hasSegmentsFile(inputDirectory);
    }

    /**
     * Return true is the target segments file has been created.
     * @return True to have, false otherwise.
     */
    public boolean hasTargetSegments() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.hasSegmentsFile(analyzeDirectory);
    }

    /**
     * Get the number of source segments.
     * @return Value, empty otherwise.
     */
    public String getNumberOfSegments() {
        Long number = slopesManager.getNumberOfSegments(getInputDirectory());
        return number == null ? "" : "" + number;
    }

    /**
     * Import source segment file from DataSet.
     *
     * @param dataSet DataSet to import.
     */
    public void importSegments(I_DataSet dataSet) {
        File inputDirectory = getInputDirectory();
        slopesManager.importSegmentsFile(inputDirectory, dataSet);
    }

    /**
     * Delete source segment file.
     */
    public void deleteSegments() {
        File inputDirectory = getInputDirectory();
        // Static call, so it works without a slopes manager, unlike importSegments.
        SlopesManager.deleteSegmentsFile(inputDirectory);
    }



    /**
     * Get the source imported rectangles file.
     * @return File rectangles.
     */
    public File getSourceRectangles() {
        File inputDirectory = getInputDirectory();
        return SlopesManager.getRectanglesFile(inputDirectory);
    }

    /**
     * Get the target export rectangles file.
     * @return File rectangles.
     */
    public File getTargetRectangles() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.getRectanglesFile(analyzeDirectory);
    }

    /**
     * Get the target export rectangles cross file.
     * @return File rectangles.
     */
    public File getTargetRectanglesCross() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.getRectanglesCrossFile(analyzeDirectory);
    }

    /**
     * Return true is the source rectangles file has been imported.
     * @return True to have, false otherwise.
     */
    public boolean hasSourceRectangles() {
        File inputDirectory = getInputDirectory();
        return SlopesManager.hasRectanglesFile(inputDirectory);
    }

    /**
     * Return true is the target rectangles file has been created.
     * @return True to have, false otherwise.
     */
    public boolean hasTargetRectangles() {
        File analyzeDirectory = getAnalyzeDirectory();
        return SlopesManager.hasRectanglesFile(analyzeDirectory);
    }

    /**
     * Get the number of source rectangles.
     * @return Value, empty otherwise.
     */
    public String getNumberOfRectangles() {
        Long number = slopesManager.getNumberOfRectangles(getInputDirectory());
        return number == null ? "" : "" + number;
    }

    /**
     * Import source rectangle file from DataSet.
     *
     * @param dataSet DataSet to import.
     */
    public void importRectangles(I_DataSet dataSet) {
        File inputDirectory = getInputDirectory();
        slopesManager.importRectanglesFile(inputDirectory, dataSet);
    }

    /**
     * Delete source rectangle file.
     */
    public void deleteRectangles() {
        File inputDirectory = getInputDirectory();
        SlopesManager.deleteRectanglesFile(inputDirectory);
    }

    /**
     * Create merge files.
     *
     * @param pointCloudFile   File of the point cloud.
     * @param pointCloudCRS    CRS of point cloud.
     * @param planesMergeFiles List of planes merge files.
     * @param keepAttributes   True to keep the attributes of the source data set, false otherwise.
     */
    public void createMergeDataSet(File pointCloudFile, String pointCloudCRS, ArrayList<String> planesMergeFiles, boolean keepAttributes) {
        slopesManager.createMergeDataSet(pointCloudFile, pointCloudCRS, planesMergeFiles, keepAttributes);
    }

    /**
     * Find project directories for the point cloud file.
     *
     * @param pointCloudFile File of point cloud.
     * @return List of project directories.
     */
    public static File[] getProjectDirectories(File pointCloudFile) {
        // A missing point cloud file or extension directory yields an empty array, never null.
        ArrayList<File> projectsList = new ArrayList<>();

        if (pointCloudFile.exists()) {
            File parentDirectory = pointCloudFile.getParentFile();
            String extensionDirectoryName = ManageProjectUtils.getExtensionDirectoryName(pointCloudFile, "slopes");
            File extensionDirectory = new File(parentDirectory, extensionDirectoryName);
            if (extensionDirectory.exists()) {
                File[] projectsFiles = extensionDirectory.listFiles();
                for (int i = 0; i < projectsFiles.length; i++) {
                    File projectDirectory = projectsFiles[i];
                    // Only subdirectories whose names pass checkNameProject count; plain files are
                    // skipped.
                    if (projectDirectory.isDirectory() && ManageProjectUtils.checkNameProject(projectDirectory.getName())) {
                        projectsList.add(projectDirectory);
                    }
                }
            }
        }

        Message.print("SlopesDataType", "Number of project directories for point cloud file '" + pointCloudFile.getPath() + "'");

        return projectsList.toArray(new File[0]);
    }

}
