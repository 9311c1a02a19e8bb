package com.torvibex.app.ext.clearance_checker.datatype;

import com.torvibex.app.ext.clearance_checker.control.ControlPanel;
import com.torvibex.app.ext.clearance_checker.manager.HitsManager;
import com.torvibex.app.ext.clearance_checker.model.ClearanceDetector;
import com.torvibex.app.ext.clearance_checker.model.ClearanceResult;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.lines.LinesOfInterest;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A clearance checker project ("occ" file) of a point cloud: its reference geometry (one area, one
 * line, areas or lines of interest), the trajectory, how results are grouped, the ground reference,
 * the detector parameters and the clearance results read back from the analyze directory.
 */
public final class ClearanceCheckerDataType {

    /** Extension of the project file. */
    public static final String TYPE = "occ";
    /** Name of the project type. */
    public static final String NAME = "Orbit Clearance Checker";
    /** Directory of the projects beside the point cloud. */
    public static final String DIRECTORY = "clearance_checker";
    /** Detector variant of the road clearance detector. */
    public static final String METHOD = "clearance";

    /** Project file keys. */
    private static final String KEY_GROUP_BY = "GroupBy";
    private static final String KEY_GROUND_REFERENCE = "GroundReference";

    private final ControlPanel controlPanel;
    private final RangeOfInterest rangeOfInterest;
    private ClearanceDetector detector;
    private I_OrbitClient orbitClient;
    private I_DataSet pointCloudDataSet;
    private File extensionDirectory;
    private File projectDirectory;
    private File projectFile;
    private String groupBy = DetectionParameters.GROUP_BY_CLUSTERS;
    private String groundReference = DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_POINTCLOUD;
    /** Null until results are read. */
    private ArrayList<ClearanceResult> clearanceResults;

    /**
     * @param controlPanel The control panel holding the range of interest component.
     */
    public ClearanceCheckerDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        this.rangeOfInterest = new RangeOfInterest(controlPanel.getRangeOfInterestComponent());
    }

    // ==================
    // Project
    // ==================

    /**
     * Open (or create) the project of a point cloud dataset.
     *
     * @param inputDataSet The point cloud.
     * @param listener The listener of the parameter changes.
     * @param newProject True to create a new project directory.
     * @return True when opened.
     */
    public boolean openProject(I_DataSet inputDataSet, IParameterListener listener, boolean newProject) {
        try {
            if (inputDataSet == null) {
                Message.printError("ClearanceCheckerDataType", "Point Cloud dataset is 'null'");
                return false;
            }
            pointCloudDataSet = inputDataSet;
            File pointCloudFile = getPointCloudFile();
            if (!pointCloudFile.exists()) {
                Message.printError("ClearanceCheckerDataType", "Point Cloud dataset not exists");
                return false;
            }
            if (!createDetector(listener)) {
                return false;
            }
            extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudFile, DIRECTORY, ControlPanel.CLEARANCE_CHECKER_DIALOG_TITLE);
            if (extensionDirectory == null) {
                return false;
            }
            projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, newProject, ControlPanel.CLEARANCE_CHECKER_DIALOG_TITLE);
            if (projectDirectory == null) {
                return false;
            }
            return openProjectDirectory();
        } catch (Exception e) {
            Message.printError("ClearanceCheckerDataType", e, "Error while open project");
            return false;
        }
    }

    /**
     * Open an existing project from its file.
     *
     * @param occFile The project file.
     * @param sourceResource The point cloud of the project.
     * @param listener The listener of the parameter changes.
     * @return True when opened.
     */
    public boolean openProject(File occFile, String sourceResource, IParameterListener listener) {
        try {
            Message.print("ClearanceCheckerDataType", "Open project with source file '" + sourceResource + "'");
            I_DataSet inputDataSet = ManageProjectUtils.checkSourceResource(sourceResource, controlPanel.getOrbitClient(),
                    controlPanel.getDataSetList(), ControlPanel.CLEARANCE_CHECKER_DIALOG_TITLE);
            if (inputDataSet == null) {
                return false;
            }
            pointCloudDataSet = inputDataSet;
            if (!createDetector(listener)) {
                return false;
            }
            extensionDirectory = ManageProjectUtils.getExtensionDirectory(getPointCloudFile(), DIRECTORY, ControlPanel.CLEARANCE_CHECKER_DIALOG_TITLE);
            if (extensionDirectory == null) {
                return false;
            }
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, occFile, ControlPanel.CLEARANCE_CHECKER_DIALOG_TITLE);
            if (projectDirectory == null) {
                return false;
            }
            return openProjectDirectory();
        } catch (Exception e) {
            Message.printError("ClearanceCheckerDataType", e, "Error while open project");
            return false;
        }
    }

    /**
     * Open a project for the task manager: no panels, the given client, nothing created.
     *
     * @param client The client opening the datasets.
     * @param occFile The project file.
     * @return True when opened.
     */
    public boolean openProjectFromTaskManager(I_OrbitClient client, File occFile) {
        try {
            projectFile = occFile;
            String sourceFileName = getSourceFile(occFile);
            if (!ManageProjectUtils.hasSourceFile(sourceFileName)) {
                return false;
            }
            pointCloudDataSet = client.openDataSet(sourceFileName);
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) {
                return false;
            }
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_ROAD_CLEARANCE, METHOD);
            if (featureDetector == null) {
                Message.printError("ClearanceCheckerDataType", "No road clearance detector available");
                return false;
            }
            detector = new ClearanceDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
            projectDirectory = occFile.getParentFile();
            extensionDirectory = projectDirectory.getParentFile();
            if (!ManageProjectUtils.hasProjectDirectory(projectDirectory)) {
                return false;
            }
            if (!ManageProjectUtils.hasAnalyzeDirectory(getAnalyzeDirectory())) {
                return false;
            }
            if (!PropertiesUtils.hasParametersFile(getParametersFile())) {
                return false;
            }
            orbitClient = client;
            loadProjectFile();
            setAreasOfInterest();
            setLinesOfInterest();
            return true;
        } catch (Exception e) {
            Message.printError("ClearanceCheckerDataType", e, "Error while open project from task manager");
            return false;
        }
    }

    /* The detector of road clearances, with its parameters built from the extension properties. */
    private boolean createDetector(IParameterListener listener) {
        FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_ROAD_CLEARANCE, METHOD);
        if (featureDetector == null) {
            ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.CLEARANCE_CHECKER_DIALOG_TITLE);
            return false;
        }
        detector = new ClearanceDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
        detector.createParameterListFromDetector();
        /* Editable parameters come from the extension's detector properties, when there are any. */
        DataKey properties = controlPanel.getProperties();
        DataKey[] detectorsProperties = properties == null ? null : PropertiesUtils.getDetectorsProperties(properties);
        ArrayList<String> editable = detector.getAllParameters();
        if (detectorsProperties != null) {
            DataKey detectorProperties = PropertiesUtils.getDetectorProperties(detectorsProperties, detector.getFeatureType());
            ArrayList<String> listed = PropertiesUtils.getEditableParametersList(detectorProperties);
            if (listed != null) editable = listed;
        }
        detector.setEditModes(listener, editable);
        detector.sortParameterList(editable);
        detector.createPanels();
        return true;
    }

    /* Sub-directories, parameters, project file, client and datasets of the project directory. */
    private boolean openProjectDirectory() {
        ManageProjectUtils.printProjectDir(projectDirectory);
        for (File directory : new File[] {getAreaDirectory(), getLineDirectory(), getTrajectDirectory(), getAnalyzeDirectory(),
                getParametersDirectory()}) {
            if (!directory.exists()) directory.mkdirs();
        }
        /* The project's parameters file, else the user's detector parameters. */
        File parametersFile = getParametersFile();
        if (!parametersFile.exists())
            detector.setParameterListFromParametersInUserDataPath(parametersFile);
        else
            detector.setParameterListFromParametersInProjectDirectory(parametersFile);
        projectFile = getOCCFile(projectDirectory);
        if (!projectFile.exists())
            rangeOfInterest.createProjectFile(projectFile, getPointCloudDataSetName(), getExtraProperties(), NAME);
        else
            loadProjectFile();
        openOrbitClient();
        if (orbitClient == null) {
            return false;
        }
        openDataSets();
        createClearanceResults();
        return true;
    }

    /* The project values that the range of interest does not keep. */
    private LinkedHashMap<String, Object> getExtraProperties() {
        LinkedHashMap<String, Object> extra = new LinkedHashMap<String, Object>();
        extra.put(KEY_GROUP_BY, groupBy);
        extra.put(KEY_GROUND_REFERENCE, groundReference);
        return extra;
    }

    private void loadProjectFile() {
        LinkedHashMap<String, Object> properties = rangeOfInterest.loadProjectFile(projectFile);
        if (properties != null) {
            if (properties.get(KEY_GROUP_BY) != null) groupBy = properties.get(KEY_GROUP_BY).toString();
            if (properties.get(KEY_GROUND_REFERENCE) != null) groundReference = properties.get(KEY_GROUND_REFERENCE).toString();
        }
    }

    /**
     * Write the project file.
     *
     * @param addCurrentDate True to stamp the date of the analysis.
     */
    public void saveProjectFile(boolean addCurrentDate) {
        rangeOfInterest.saveProjectFile(projectFile, getPointCloudDataSetName(), getExtraProperties(), NAME, addCurrentDate);
    }

    private void openOrbitClient() {
        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception e) {
            Message.printError("ClearanceCheckerDataType", e, "Error while open orbit client");
            orbitClient = null;
        }
    }

    /** Close the result datasets, the client and release the project directory. */
    public void closeProject() {
        if (detector != null) closeDataSets();
        try {
            if (orbitClient != null) orbitClient.close();
        } catch (Exception e) {
            Message.printError("ClearanceCheckerDataType", e, "Error while close orbit client");
        }
        if (projectDirectory != null) DetectionUtils.releaseDirectory(projectDirectory);
        clearanceResults = null;
        pointCloudDataSet = null;
    }

    /** Close the result datasets of the analyze directory. */
    public void closeDataSets() {
        DetectionUtils.closeDataSetsAdvanced(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());
    }

    /** Open the result datasets of the analyze directory and activate the main one. */
    public void openDataSets() {
        DetectionUtils.openDataSetsAdvanced(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());
        I_DataSet detected = DetectionUtils.findMainDataSetAdvanced(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());
        ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(), detected);
    }

    // ==================
    // Results
    // ==================

    /** Read the clearance results of the analyze directory, through the client openDataSets opened them in. */
    public void createClearanceResults() {
        I_OrbitClient client = controlPanel.getOrbitClient() != null ? controlPanel.getOrbitClient() : orbitClient;
        clearanceResults = HitsManager.getListClearanceResults(client, getAnalyzeDirectory());
    }

    /** Drop the results and the files of the analyze directory. */
    public void clearClearanceResults() {
        DetectionUtils.clearAnalyzeDirectory(getAnalyzeDirectory());
        clearanceResults = null;
    }

    /** @return The results read last, or null. */
    public ArrayList<ClearanceResult> getClearanceResults() {
        return clearanceResults;
    }

    /** @return True when at least one result is read. */
    public boolean hasClearanceResults() {
        return clearanceResults != null && !clearanceResults.isEmpty();
    }

    /**
     * @param idLong The id of a result.
     * @return Its selection file (points of the result), or null.
     */
    public File getOPSFile(String idLong) {
        File file = MultisetWriteAdvanced.getProjectSelectionFile(getAnalyzeDirectory(), false, Integer.parseInt(idLong));
        return file.exists() ? file : null;
    }

    /**
     * @param idLong The id of a result.
     * @return Its attribute file, or null.
     */
    public File getOPAFile(String idLong) {
        File file = MultisetWriteAdvanced.getProjectAttributeFile(getAnalyzeDirectory(), false, Integer.parseInt(idLong));
        return file.exists() ? file : null;
    }

    /**
     * @param idLong The id of a result.
     * @return True when the result has a selection file.
     */
    public boolean hasOPSFile(String idLong) {
        return getOPSFile(idLong) != null;
    }

    /**
     * Put the project's choices (group by, ground reference, reference geometry) in the
     * parameters of an analysis and in its parameters file.
     *
     * @param dataType The project.
     * @param parameters The parameters of the analysis.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void writeImportantParameters(ClearanceCheckerDataType dataType, Map parameters) {
        parameters.put(DetectionParameters.GROUP_BY, dataType.getGroupBy());
        parameters.put(DetectionParameters.CLEARANCE_GROUND_REFERENCE, dataType.getGroundReference());
        /* One reference key is on: the one of the range option. */
        parameters.put(DetectionParameters.CLEARANCE_CLUSTER_OF_POINTS, dataType.optionArea());
        parameters.put(DetectionParameters.CLEARANCE_AREAS_OF_INTEREST, dataType.optionMultipleAreas());
        parameters.put(DetectionParameters.CLEARANCE_LINES_OF_INTEREST, dataType.optionPath() || dataType.optionMultiplePaths());
        File parametersFile = dataType.getParametersFile();
        if (parametersFile.exists()) {
            java.util.TreeMap saved = PropertiesUtils.getSavedParameters(parametersFile.getPath());
            if (saved != null) {
                saved.put(DetectionParameters.GROUP_BY, dataType.getGroupBy());
                saved.put(DetectionParameters.CLEARANCE_GROUND_REFERENCE, dataType.getGroundReference());
                PropertiesUtils.createAndWritePropertiesFile(parametersFile.getPath(), saved);
            }
        }
    }

    // ==================
    // Options
    // ==================

    public boolean optionArea() {
        return rangeOfInterest.optionArea();
    }

    public boolean optionPath() {
        return rangeOfInterest.optionPath();
    }

    public boolean optionMultipleAreas() {
        return rangeOfInterest.optionMultipleAreas();
    }

    public boolean optionMultiplePaths() {
        return rangeOfInterest.optionMultiplePaths();
    }

    /** @return The group-by method ("clusters" or "ranges"). */
    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    /** @return The ground reference ("by_pointcloud", ...). */
    public String getGroundReference() {
        return groundReference;
    }

    public void setGroundReference(String groundReference) {
        this.groundReference = groundReference;
    }

    /** @return True when the ground reference is taken from the trajectory. */
    public boolean isTrajectoryNecessary() {
        return DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY.equals(groundReference)
                || DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_TRAJECTORY.equals(groundReference);
    }

    // ==================
    // Reference geometry
    // ==================

    public void setArea(I_DataSet areaDataSet) {
        rangeOfInterest.setAreaDelimitation(areaDataSet);
    }

    public boolean hasArea() {
        return rangeOfInterest.hasAreaDelimitation();
    }

    public SpatialArea getSpatialArea() {
        return rangeOfInterest.getSpatialAreaDelimitation();
    }

    public String getAreaCRS() {
        return rangeOfInterest.getAreaDelimitationCRS();
    }

    public String getArea() {
        return rangeOfInterest.getAreaDelimitation();
    }

    public void setLine(I_DataSet lineDataSet) {
        rangeOfInterest.setLineDelimitation(lineDataSet);
    }

    public boolean hasLine() {
        return rangeOfInterest.hasLineDelimitation();
    }

    public SpatialLine getSpatialLine() {
        return rangeOfInterest.getSpatialLineDelimitation();
    }

    public String getLineCRS() {
        return rangeOfInterest.getLineDelimitationCRS();
    }

    public String getLine() {
        return rangeOfInterest.getLineDelimitation();
    }

    public void setTrajectory(I_DataSet trajectoryDataSet) {
        rangeOfInterest.setPath(trajectoryDataSet, false);
    }

    public boolean hasTrajectory() {
        return rangeOfInterest.hasPath();
    }

    public SpatialLine getSpatialTrajectory() {
        return rangeOfInterest.getPathLine();
    }

    public String getTrajectoryCRS() {
        return rangeOfInterest.getPathCRS();
    }

    public String getTrajectory() {
        return rangeOfInterest.getPath();
    }

    public ArrayList<CRSSpatialObject> getAreasOfInterest() {
        return rangeOfInterest.getAreasOfInterest();
    }

    public boolean hasAreasOfInterest() {
        return !getAreasOfInterest().isEmpty();
    }

    public String getAreas() {
        return rangeOfInterest.getLabelAreas();
    }

    /** Read the areas of interest of the project. */
    public void setAreasOfInterest() {
        AreasOfInterest.setAreasOfInterest(orbitClient, getAreasOfInterestFile(getAreaDirectory()), getAreasOfInterest());
    }

    public void removeAreasOfInterest() {
        AreasOfInterest.removeAreasOfInterest(getAreasOfInterestFile(getAreaDirectory()), getAreasOfInterest());
    }

    /**
     * @param file A vector file of areas.
     * @return An error message, or null.
     */
    public String addAreasOfInterest(File file) {
        removeAreasOfInterest();
        String error = AreasOfInterest.checkAreasOfInterest(orbitClient, file);
        if (error != null) return error;
        return AreasOfInterest.addAreasOfInterest(orbitClient, getAreasOfInterestFile(getAreaDirectory()), file, getAreasOfInterest());
    }

    /**
     * @param objectList Selected areas.
     * @return An error message, or null.
     */
    public String addAreasOfInterest(ObjectList objectList) {
        removeAreasOfInterest();
        String error = AreasOfInterest.checkAreasOfInterest(objectList);
        if (error != null) return error;
        return AreasOfInterest.addAreasOfInterest(orbitClient, getAreasOfInterestFile(getAreaDirectory()), objectList, getAreasOfInterest());
    }

    public CRSSpatialBounds getBoundsAreasOfInterest() {
        return AreasOfInterest.getBoundsAreasOfInterest(orbitClient, getAreasOfInterestFile(getAreaDirectory()));
    }

    public ArrayList<CRSSpatialObject> getLinesOfInterest() {
        return rangeOfInterest.getLinesOfInterest();
    }

    public boolean hasLinesOfInterest() {
        return !getLinesOfInterest().isEmpty();
    }

    public String getLines() {
        return rangeOfInterest.getLabelLines();
    }

    /** Read the lines of interest of the project (a vector file like the areas). */
    public void setLinesOfInterest() {
        AreasOfInterest.setAreasOfInterest(orbitClient, getLinesOfInterestFile(getLineDirectory()), getLinesOfInterest());
    }

    public void removeLinesOfInterest() {
        AreasOfInterest.removeAreasOfInterest(getLinesOfInterestFile(getLineDirectory()), getLinesOfInterest());
    }

    /**
     * @param file A vector file of lines.
     * @return An error message, or null.
     */
    public String addLinesOfInterest(File file) {
        removeLinesOfInterest();
        return AreasOfInterest.addAreasOfInterest(orbitClient, getLinesOfInterestFile(getLineDirectory()), file, getLinesOfInterest());
    }

    /**
     * @param objectList Selected lines.
     * @return An error message, or null.
     */
    public String addLinesOfInterest(ObjectList objectList) {
        removeLinesOfInterest();
        return AreasOfInterest.addAreasOfInterest(orbitClient, getLinesOfInterestFile(getLineDirectory()), objectList, getLinesOfInterest());
    }

    public CRSSpatialBounds getBoundsLinesOfInterest() {
        return AreasOfInterest.getBoundsAreasOfInterest(orbitClient, getLinesOfInterestFile(getLineDirectory()));
    }

    // ==================
    // Files and directories
    // ==================

    public ClearanceDetector getDetector() {
        return detector;
    }

    public File getExtensionDirectory() {
        return extensionDirectory;
    }

    public File getProjectDirectory() {
        return projectDirectory;
    }

    public File getProjectFile() {
        return projectFile;
    }

    public File getOCCFile() {
        return projectFile;
    }

    public static File getOCCFile(File projectDirectory) {
        return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
    }

    public boolean sameOccFile(File occFile) {
        return ManageProjectUtils.sameProjectFile(projectFile, occFile);
    }

    /**
     * @param folderName A project directory or point cloud name.
     * @return True when it is the one of this project.
     */
    public boolean isProjectOpened(String folderName) {
        if (folderName == null || pointCloudDataSet == null) return false;
        return folderName.equals(getPointCloudDataSetName())
                || (projectDirectory != null && new File(folderName).getAbsoluteFile().equals(projectDirectory.getAbsoluteFile()));
    }

    public String getNameProject() {
        return ManageProjectUtils.getNameProject(projectFile);
    }

    public String getRecentFileName() {
        return projectFile.getPath();
    }

    public I_DataSet getPointCloudDataSet() {
        return pointCloudDataSet;
    }

    public String getPointCloudDataSetName() {
        return pointCloudDataSet == null ? null : pointCloudDataSet.getDataSetName();
    }

    public File getPointCloudFile() {
        return new File(getPointCloudDataSetName());
    }

    /** @return The modifiers of the first legend entry of the point cloud, or null. */
    public ModifierSet getModifierSetPointCloud() {
        try {
            if (pointCloudDataSet == null) return null;
            Legend legend = pointCloudDataSet.getLegend();
            if (legend == null || legend.size() == 0) return null;
            return legend.get(0).getModifierSet();
        } catch (Exception e) {
            Message.printError("ClearanceCheckerDataType", e, "Error while get modifier-set of the pointcloud dataset");
            return null;
        }
    }

    public File getAreaDirectory() {
        return getAreaDirectory(projectDirectory);
    }

    public static File getAreaDirectory(File projectDirectory) {
        return AreasOfInterest.getAreaDirectory(projectDirectory);
    }

    public File getLineDirectory() {
        return getLineDirectory(projectDirectory);
    }

    public static File getLineDirectory(File projectDirectory) {
        return LinesOfInterest.getLineDirectory(projectDirectory);
    }

    public File getTrajectDirectory() {
        return getTrajectDirectory(projectDirectory);
    }

    public static File getTrajectDirectory(File projectDirectory) {
        return PathController.getTrajectDirectory(projectDirectory);
    }

    public File getAnalyzeDirectory() {
        return getAnalyzeDirectory(projectDirectory);
    }

    public static File getAnalyzeDirectory(File projectDirectory) {
        return ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
    }

    public File getParametersDirectory() {
        return PropertiesUtils.getParametersDirectory(projectDirectory);
    }

    public File getParametersFile() {
        return PropertiesUtils.getParametersFile(getParametersDirectory());
    }

    public static File getAreasOfInterestFile(File areaDirectory) {
        return AreasOfInterest.getAreasOfInterestFile(areaDirectory);
    }

    public static File getLinesOfInterestFile(File lineDirectory) {
        return LinesOfInterest.getLinesOfInterestFile(lineDirectory);
    }

    // ==================
    // Static (project files)
    // ==================

    public static ArrayList<OpenProject> getOccFiles(String pointCloudPath) {
        return ManageProjectUtils.getProjectFiles(pointCloudPath, DIRECTORY, TYPE);
    }

    public static File getPathOccFile(String path) {
        return ManageProjectUtils.getPathFile(path, TYPE);
    }

    public static String getSourceFile(File occFile) {
        return ManageProjectUtils.getSourceFile(occFile, TYPE, DIRECTORY);
    }

    /**
     * @param file A project file or a file of the project directory.
     * @return The main project file of its directory.
     */
    public static File getProjectMainFileWithProjectFile(File file) {
        File directory = file.isDirectory() ? file : file.getParentFile();
        return getOCCFile(directory);
    }

    public static String getDateAnalyze(File occFile) {
        return RangeOfInterest.getDateAnalyze(occFile);
    }

    public static boolean optionArea(File occFile) {
        return RangeOfInterest.optionArea(occFile);
    }

    public static boolean optionPath(File occFile) {
        return RangeOfInterest.optionPath(occFile);
    }

    public static boolean optionMultipleAreas(File occFile) {
        return RangeOfInterest.optionMultipleAreas(occFile);
    }

    public static boolean optionMultiplePaths(File occFile) {
        return RangeOfInterest.optionMultiplePaths(occFile);
    }

    /** @return The group-by value of a project file, or null. */
    public static String getGroupBy(File occFile) {
        return getProperty(occFile, KEY_GROUP_BY);
    }

    /** @return The ground reference of a project file, or null. */
    public static String getGroundReference(File occFile) {
        return getProperty(occFile, KEY_GROUND_REFERENCE);
    }

    private static String getProperty(File occFile, String key) {
        try {
            if (occFile == null || !occFile.exists()) return null;
            Properties properties = Resources.getProperties(occFile.getPath());
            return properties == null ? null : properties.getProperty(key);
        } catch (Exception e) {
            Message.printError("ClearanceCheckerDataType", e, "Error while read '" + key + "'");
            return null;
        }
    }
}
