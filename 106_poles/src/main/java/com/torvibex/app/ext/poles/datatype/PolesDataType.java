package com.torvibex.app.ext.poles.datatype;

import com.torvibex.app.ext.poles.control.ControlPanel;
import com.torvibex.app.ext.poles.model.PoleDetector;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.test.TestUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.points.PointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimManagerListener;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * DataType to manage all poles data.
 *
 */
public final class PolesDataType implements ITrajectoryTrimManagerListener {

    /**
     * File type used for every project file lookup and listing in this class.
     */
    public final static String TYPE = "opo";
    public final static String NAME = "Orbit Poles";
    public final static String USERNAME = "Poles";
    private PoleDetector poleDetector;
    private CRSCoordinate testCoordinate;
    private ControlPanel controlPanel;
    private I_DataSet pointCloudDataSet;
    private I_OrbitClient orbitClient;
    private File projectFile;
    private File extensionDirectory;
    private File projectDirectory;
    private RangeOfInterest rangeOfInterest;
    
    /**
     * All delimitation state (area, trajectory, points, bands, trim detection) is delegated to
     * rangeOfInterest. This instance is passed as its trim-manager listener, so the overrides at
     * the end of the class answer its queries.
     */
    public PolesDataType(final ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        rangeOfInterest = new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent(), this.controlPanel.getTrajectoryTrimMode(), this);
    }

    /**
     * Get the "extension"-directory of the control panel
     *
     * @return extensionDirectory
     */
    public final File getExtensionDirectory() {
        return controlPanel.getExtensionDirectory();
    }

    public final void setPointCloudSelectionSideBar(I_DataSet pcDataSet, File areaFile) {
        // A null or missing area file makes this a no-op.
        if ((areaFile == null) || (!areaFile.exists())) {
            return;
        }
        controlPanel.getDesktop().getMeasureManager().setPointCloudSelection(
                pcDataSet.getDataSetName(), areaFile.getPath(), null);
    }

    /**
     * Get the pole-detector
     *
     * @return poleDetector
     */
    public final PoleDetector getDetector() {
        return poleDetector;
    }

    /**
     * Get the feature type
     *
     * @return String
     */
    public final String getFeatureType() {
        // Valid only while a project is open, because poleDetector is null before openProject
        // succeeds and after closeProject.
        return poleDetector.getFeatureType();
    }

    /**
     * Open the OrbitClient
     */
    private void openOrbitClient() {
        // A failure is logged and orbitClient is cleared, so both openProject methods return false.
        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception e) {
            Message.printError("PolesDataType", e, "Error while open orbit client");
            orbitClient = null;
        }
    }

    /**
     * Check if area delimitation is selected
     *
     * @return boolean
     */
    public final boolean optionArea() {
        return rangeOfInterest.optionArea();
    }

    /**
     * Check if trajectory is selected
     *
     * @return boolean
     */
    public final boolean optionPath() {
        return rangeOfInterest.optionPath();
    }

    /**
     * Check if point of interest is selected
     *
     * @return boolean
     */
    public final boolean optionSeedPoints() {
        return rangeOfInterest.optionSeedPoints();
    }

    /**
     * Get the opo-file
     *
     * @param projectDirectory projectDirectory
     * @return File
     */
    public static File getPathOpoFile(String projectDirectory) {
        return ManageProjectUtils.getPathFile(projectDirectory, TYPE);
    }

    /**
     * Check if opo-file is equal with this project-file
     *
     * @param opoFile opoFile
     * @return boolean
     */
    public final boolean sameOpoFile(File opoFile) {
        return ManageProjectUtils.sameProjectFile(projectFile, opoFile);
    }

    /**
     * Check if opo-file is open with this project-file
     *
     * @param opoFile opoFile
     * @return boolean
     */
    public final boolean isOpoFileOpen(File opoFile) {
        return ManageProjectUtils.isProjectFileOpen(projectFile, opoFile);
    }

    /**
     * Get name Project
     *
     * @return String
     */
    public final String getNameProject() {
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /**
     * Get the opo-files in poles-directory
     *
     * @param polesDirectory polesDirectory
     * @return ArrayList<OpenProject>
     */
    public static ArrayList<OpenProject> getOpoFiles(String polesDirectory) {
        return ManageProjectUtils.getProjectFiles(polesDirectory, "poles", TYPE);
    }

    /**
     * Get the opo-file of the project-directory
     *
     * @return File
     */
    public final File getOPOFile() {
        return getOPOFile(getProjectDirectory());
    }

    /**
     * Get the opo-file of the project-directory
     *
     * @param projectDirectory projectDirectory
     * @return File
     */
    public static File getOPOFile(File projectDirectory) {
        return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
    }

    /**
     * Has test coordinate
     *
     * @return boolean
     */
    public final boolean hasTestCoordinate() {
        if (testCoordinate != null) {
            return true;
        }
        return false;
    }

    /**
     * Get test coordinate
     *
     * @return CRSCoordinate
     */
    public final CRSCoordinate getTestCoordinate() {
        return testCoordinate;
    }

    /**
     * Set test coordinate
     *
     * @param testCoordinate testCoordinate
     */
    public final void setTestCoordinate(CRSCoordinate testCoordinate) {
        // Passing null clears the coordinate, and hasTestCoordinate then returns false.
        if (testCoordinate == null) {
            Message.print("PolesDataType", "Clear test coordinate");
        } else {
            Message.print("PolesDataType", "Set new test coordinate");
        }
        this.testCoordinate = testCoordinate;
    }

    /**
     * Get trim detection
     *
     * @return TrimDetection
     */
    public final TrimDetection getTrimDetection() {
        return rangeOfInterest.getTrimDetection();
    }

    public final HashMap<String, CRSSpatialObject> getBands() {
        return rangeOfInterest.getBands();
    }

    public final TrajectoryTrimManager getTrajectoryTrimManager() {
        return rangeOfInterest.getTrajectoryTrimManager();
    }

    public final void setBandFocus(String bandKey) {
        rangeOfInterest.setBandFocus(bandKey);
    }

    public final void setFocusGained(String bandKey) {
        rangeOfInterest.setFocusGained(bandKey);
    }

    public final void checkCalculateTrajectoryBands() {
        rangeOfInterest.checkCalculateTrajectoryBands();
    }

    public final void refreshTrajectoryBands(String bandKey) {
        rangeOfInterest.refreshTrajectoryBands(bandKey);
    }

    /**
     * Set detector-parameters
     *
     * @param properties properties
     * @param poleDetector poleDetector
     * @param listener listener
     * @return boolean: yes or no
     */
    private static boolean setDetectorParameters(DataKey properties, PoleDetector poleDetector, IParameterListener listener) {
        // Order matters. The parameter list is created before edit modes are applied and before it
        // is sorted, and panels are built last so they follow the final order. The method returns
        // false only when the "detectors" section is missing; the sections read after that are not
        // checked here.
        DataKey[] detectorsProperties;
        // Section "detectors"
        if ((detectorsProperties = PropertiesUtils.getDetectorsProperties(properties)) == null) {
            Message.printWarning("PolesDataType", "No detectors-properties found");
            return false;
        }
        // Create ParameterList with model "pole-detector"
        poleDetector.createParameterListFromDetector();

        // section "pole-detection" belongs to detectors
        final DataKey poleDetectorProperties = PropertiesUtils.getDetectorProperties(detectorsProperties, poleDetector.getFeatureType());
        // section "editable" is descendant of section "pole-detection"
        final ArrayList<String> editableParameters = PropertiesUtils.getEditableParametersList(poleDetectorProperties);

        // set edit-mode from poleDetector
        poleDetector.setEditModes(listener, editableParameters);

        // reorder parameter-list
        poleDetector.sortParameterList(editableParameters);
        // Create panels for detector
        poleDetector.createPanels();
        return true;
    }

    /**
     * Close dataSets
     */
    public final void closeDataSets() {
        // Uses the control panel's client and the analyze directory of the current project
        // directory, so a project directory must be set.
        DetectionUtils.closeDataSetsAdvanced(controlPanel.getOrbitClient(), poleDetector.getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * Open dataSets
     */
    public final void openDataSets() {
        // The main data set is looked up after opening all of them, and is then made the active
        // entry in the data set list.
        DetectionUtils.openDataSetsAdvanced(controlPanel.getOrbitClient(), poleDetector.getFeatureType(), getAnalyzeDirectory());
        final I_DataSet mainDataSet = DetectionUtils.findMainDataSetAdvanced(controlPanel.getOrbitClient(), poleDetector.getFeatureType(), getAnalyzeDirectory());
        ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(), mainDataSet);
    }

    /**
     * Close Project
     */
    public final void closeProject() {
        // Data sets are closed first because closing needs poleDetector's feature type and the
        // analyze directory; once poleDetector is nulled below, closeDataSets would throw a
        // NullPointerException.
        closeDataSets();

        poleDetector = null;
        pointCloudDataSet = null;
        try {
            if (orbitClient != null) {
                orbitClient.close();
            }
        } catch (Exception e) {
            Message.printError("PolesDataType", e, "Error while close orbit client");
        }

        // The directory is released only after the client is closed. Errors from close are logged
        // and swallowed, so this line always runs. projectDirectory itself is not cleared, so
        // getProjectDirectory still returns the old value afterwards.
        DetectionUtils.releaseDirectory(getProjectDirectory());
    }

    /**
     * Load the opened dataType
     */
    public final boolean openProject(final I_DataSet pcDataSet, final IParameterListener listener, final boolean areasOfInterestAlreadySet) {
        // On any early return, fields already assigned here (pointCloudDataSet, poleDetector, the
        // directories) keep their new values. A failed open does not restore the previous state.
        if (pcDataSet == null) {
            Message.printError("PolesDataType", "Point Cloud dataset is 'null'");
            return false;
        }
        // pointCloudDataSet must be assigned before getPointCloudFile is called, because that file
        // is built from the data set name.
        pointCloudDataSet = pcDataSet;

        final File pointCloudFile = getPointCloudFile();
        if (!pointCloudFile.exists()) {
            Message.printError("PolesDataType", "Point Cloud dataset not exists");
            return false;
        }

        final FeatureDetector fd = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_POLE, "automated");
        if (fd == null) {
            ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.POLES_DIALOG_TITLE);
            return false;
        }
        poleDetector = new PoleDetector(fd, new PreferenceDetector(controlPanel.getPreferenceManager()));
        Message.print("PolesDataType", "Pole detector : " + poleDetector.getLabel());

        // Detector parameters are checked before any directory is created or looked up. A missing
        // "detectors" section therefore returns false without touching the file system.
        final boolean detectionIsPossible = setDetectorParameters(controlPanel.getProperties(), poleDetector, listener);
        if (!detectionIsPossible) {
            ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.POLES_DIALOG_TITLE);
            return false;
        }

        Message.print("PolesDataType", "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());
        extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudFile, "poles", ControlPanel.POLES_DIALOG_TITLE);
        if (extensionDirectory == null) {
            return false;
        }
        ManageProjectUtils.printExtensionDir(extensionDirectory);

        projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, areasOfInterestAlreadySet, ControlPanel.POLES_DIALOG_TITLE);
        if (projectDirectory == null) {
            return false;
        }
        ManageProjectUtils.printProjectDir(projectDirectory);

        // create directories that maybe contains delimitations 
        createAreaDirectory();
        createTrajectDirectory();
        createPointsDirectory();

        // analyze-, parameters- and test-directories
        createAnalyzeDirectory();
        createParametersDirectory();
        TestUtils.checkTestDirectory(getProjectDirectory());

        // This must follow createParametersDirectory, because the parameters file path is derived
        // from that directory. If the file is absent, the parameters come from the user data path
        // instead.
        setParameterList(poleDetector);

        // projectFile must be set before loadOrCreateProjectFile, which dereferences it. The file
        // is created when it is missing and loaded otherwise.
        projectFile = getOPOFile();
        loadOrCreateProjectFile();

        // The client is opened last. openDataSets below uses the control panel's client, not this
        // one; this client serves the points-of-interest and object-count calls.
        openOrbitClient();
        if (orbitClient == null) {
            return false;
        }
        openDataSets();
        return true;
    }

    /**
     * Open the dataType with the existing extension-directory
     *
     * @param projectDirectory projectDirectory
     * @param pointCloudDataSetUrn source pointCloudDataSetUrn
     * @param listener listener
     * @return boolean
     */
    public final boolean openProject(File projectDirectory, String pointCloudDataSetUrn, IParameterListener listener) {
        // Any exception is logged and turned into a false return. As in the other openProject,
        // fields assigned before the failure stay assigned.
        try {
            Message.print("PolesDataType", "Open project with source file '" + pointCloudDataSetUrn + "'");

            final I_DataSet pcDataSet = ManageProjectUtils.checkSourceResource(pointCloudDataSetUrn,
                    controlPanel.getOrbitClient(),
                    controlPanel.getDataSetList(),
                    ControlPanel.POLES_DIALOG_TITLE);
            if (pcDataSet == null) {
                return false;
            }
            pointCloudDataSet = pcDataSet;

            final FeatureDetector fd = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_POLE, "automated");
            if (fd == null) {
                ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.POLES_DIALOG_TITLE);
                return false;
            }
            poleDetector = new PoleDetector(fd, new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print("PolesDataType", "Pole detector : " + poleDetector.getLabel());

            final boolean detectionIsPossible = setDetectorParameters(controlPanel.getProperties(), poleDetector, listener);
            if (!detectionIsPossible) {
                ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.POLES_DIALOG_TITLE);
                return false;
            }

            final File pointCloudFile = getPointCloudFile();
            Message.print("PolesDataType", "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());
            // Unlike the other openProject, the extension and project directories are looked up
            // rather than created. A null result means they could not be resolved, and the method
            // returns false.
            extensionDirectory = ManageProjectUtils.getExtensionDirectory(pointCloudFile, "poles", ControlPanel.POLES_DIALOG_TITLE);
            if (extensionDirectory == null) {
                return false;
            }
            ManageProjectUtils.printExtensionDir(extensionDirectory);

            // The parameter projectDirectory shadows the field, so the field is written through
            // this.
            this.projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, projectDirectory, ControlPanel.POLES_DIALOG_TITLE);
            if (this.projectDirectory == null) {
                return false;
            }
            ManageProjectUtils.printProjectDir(this.projectDirectory);

            // create directories that maybe contains delimitations 
            createAreaDirectory();
            createTrajectDirectory();
            createPointsDirectory();

            // analyze-, parameters- and test-directories
            createAnalyzeDirectory();
            createParametersDirectory();
            TestUtils.checkTestDirectory(getProjectDirectory());

            setParameterList(poleDetector);

            projectFile = getOPOFile();
            loadOrCreateProjectFile();

            openOrbitClient();
            if (orbitClient == null) {
                return false;
            }
            openDataSets();
            return true;

        } catch (Exception e) {
            Message.printError("PolesDataType", e, "Error while open project");
        }
        return false;
    }

    /**
     * Open the dataType with the poles-opo-file
     *
     * @param orbitClient the opened orbit-client
     * @param projectFile the opened opo-file
     * @return boolean that indicates if project is open
     */
    public final boolean openProjectFromTaskManager(I_OrbitClient orbitClient, File projectFile) {
        // This open only checks and loads; it creates no directory and no project file. It never
        // calls setDetectorParameters, never shows an error dialog, and does not assign the
        // orbitClient field. The given client is used only to open the source data set and to
        // check delimitations.
        try {
            // project file
            this.projectFile = projectFile;
            // source file
            String sourceFile = getSourceFile(this.projectFile);
            if (!ManageProjectUtils.hasSourceFile(sourceFile)) {
                return false;
            }
            // source dataset
            pointCloudDataSet = orbitClient.openDataSet(sourceFile);
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) {
                return false;
            }
            final FeatureDetector fd = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_POLE, "automated");
            if (fd == null) {
                return false;
            }
            poleDetector = new PoleDetector(fd, new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print("PolesDataType", "Pole detector : " + poleDetector.getLabel());

            // ExtensionDirectory must exists
            File pc = getPointCloudFile();
            File pointCloudDirectory = pc.getParentFile();
            String childDir = ManageProjectUtils.getExtensionDirectoryName(pc, "poles");
            // The extension directory is recomputed from the point cloud's parent directory and
            // the name ManageProjectUtils derives for "poles". It must already exist.
            File extensionDir = new File(pointCloudDirectory, childDir);
            if (!ManageProjectUtils.hasSourceDirectory(extensionDir)) {
                return false;
            }
            extensionDirectory = extensionDir;
            // ProjectDirectory must exists
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, this.projectFile, null);
            if (!ManageProjectUtils.hasProjectDirectory(projectDirectory)) {
                return false;
            }
            // Delimitations must exist
            if (!rangeOfInterest.checkInputOption(this.projectFile, orbitClient, false, false, false)) {
                return false;
            }
            // AnalyzeDirectory must exists
            if (!ManageProjectUtils.hasAnalyzeDirectory(getAnalyzeDirectory())) {
                return false;
            }
            // parameters must exist
            if (!PropertiesUtils.hasParametersDirectory(getParametersDirectory())) {
                return false;
            }
            if (!PropertiesUtils.hasParametersFile(getParametersFile(getParametersDirectory()))) {
                return false;
            }
            // load project file
            loadProjectFile();
            // DataType open
            Message.print("PolesDataType", "Datatype is opened");
            return true;
        } catch (Exception e) {
            Message.printError("PolesDataType", e, "Error while open project from task manager");
        }
        return false;
    }

    /**
     * Get the source file from the opo-file
     *
     * @param opoFile opoFile
     * @return String
     */
    public static String getSourceFile(File opoFile) {
        return ManageProjectUtils.getSourceFile(opoFile, TYPE, "poles");
    }

    /**
     * Create the directory where to save areas
     */
    private void createAreaDirectory() {
        final File areaDirectory = getAreaDirectory();
        if (!areaDirectory.exists()) {
            areaDirectory.mkdir();
        }
    }

    /**
     * Get the directory where to save areas
     *
     * @return File
     */
    public final File getAreaDirectory() {
        return getAreaDirectory(getProjectDirectory());
    }

    /**
     * Get the directory where to save areas
     *
     * @param projectDirectory projectDirectory
     * @return File
     */
    public static File getAreaDirectory(final File projectDirectory) {
        return AreasOfInterest.getAreaDirectory(projectDirectory);
    }

    /**
     * Create the directory where to save trajectories
     */
    private void createTrajectDirectory() {
        final File trajDirectory = getTrajectDirectory();
        if (!trajDirectory.exists()) {
            trajDirectory.mkdir();
        }
    }

    /**
     * Get the directory where to save trajectories
     *
     * @return File
     */
    public final File getTrajectDirectory() {
        return getTrajectDirectory(getProjectDirectory());
    }

    /**
     * Get the directory where to save trajectories
     *
     * @param projectDirectory projectDirectory
     * @return File
     */
    public static File getTrajectDirectory(final File projectDirectory) {
        return PathController.getTrajectDirectory(projectDirectory);
    }

    /**
     * Create the directory where to save points
     */
    private void createPointsDirectory() {
        final File pointsDirectory = getPointsDirectory();
        if (!pointsDirectory.exists()) {
            pointsDirectory.mkdir();
        }
    }

    /**
     * Get the directory where to save points
     *
     * @return File
     */
    public final File getPointsDirectory() {
        return getPointsDirectory(getProjectDirectory());
    }

    /**
     * Get the directory where to save points
     *
     * @param projectDirectory projectDirectory
     * @return File
     */
    public static File getPointsDirectory(File projectDirectory) {
        return PointsOfInterest.getPointsDirectory(projectDirectory);
    }

    /**
     * Create the analyze-directory
     */
    private void createAnalyzeDirectory() {
        final File analyzeDirectory = getAnalyzeDirectory();
        if (!analyzeDirectory.exists()) {
            analyzeDirectory.mkdir();
        }
    }

    /**
     * Get the analyze-directory
     *
     * @return File
     */
    public final File getAnalyzeDirectory() {
        return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
    }

    /**
     * Get the test-directory
     *
     * @return File
     */
    public final File getTestDirectory() {
        return TestUtils.getTestDirectory(getProjectDirectory());
    }

    /**
     * Delete test-directory
     */
    public final void deleteTestDirectory() {
        TestUtils.deleteTestDirectory(getProjectDirectory());
    }

    /**
     * Create the parameters-directory
     */
    private void createParametersDirectory() {
        final File parametersDirectory = getParametersDirectory();
        if (!parametersDirectory.exists()) {
            parametersDirectory.mkdir();
        }
    }

    /**
     * Get the parameters-directory
     *
     * @return File
     */
    public final File getParametersDirectory() {
        return PropertiesUtils.getParametersDirectory(getProjectDirectory());
    }

    /**
     * Get the parameters-file
     *
     * @return File
     */
    public final File getParametersFile() {
        return getParametersFile(getParametersDirectory());
    }

    /**
     * Get the parameters-file
     *
     * @param parametersDirectory parametersDirectory
     * @return File
     */
    public static File getParametersFile(File parametersDirectory) {
        return PropertiesUtils.getParametersFile(parametersDirectory);
    }

    /**
     * Set the parameter list of the detector from the parameters-file in the
     * project-directory if it exists, otherwise from the user data path.
     *
     * @param poleDetector poleDetector
     */
    private void setParameterList(PoleDetector poleDetector) {
        // The same file path is passed to both loaders; only its existence decides which one is
        // used.
        final File parametersFile = getParametersFile();
        if (!parametersFile.exists()) {
            poleDetector.setParameterListFromParametersInUserDataPath(parametersFile);
        } else {
            poleDetector.setParameterListFromParametersInProjectDirectory(parametersFile);
        }
    }

    /**
     * Get the pointsOfInterest-file from the points-directory
     *
     * @param pointsDirectory pointsDirectory
     * @return File
     */
    public static File getPointsOfInterestFile(File pointsDirectory) {
        return PointsOfInterest.getPointsOfInterestFile(pointsDirectory);
    }

    /**
     * Get the pointsOfInterest-file from this pointsOfInterest-directory
     *
     * @return File
     */
    public final File getPointsOfInterestFile() {
        return getPointsOfInterestFile(getPointsDirectory());
    }

    /**
     * Check if there are point of interest
     *
     * @return boolean
     */
    public final boolean hasPointsOfInterest() {
        // True only when at least one point of interest is held; an empty list gives false.
        if (getNumberOfPointsOfInterest() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Get the number of points of interest
     *
     * @return int
     */
    public final int getNumberOfPointsOfInterest() {
        return getPointsOfInterest().size();
    }

    /**
     * Get the points of interest
     *
     * @return ArrayList<CRSSpatialObject>
     */
    public final ArrayList<CRSSpatialObject> getPointsOfInterest() {
        return rangeOfInterest.getPointsOfInterest();
    }

    /**
     * Set the points of interest
     */
    public final void setPointsOfInterest() {
        PointsOfInterest.setPointsOfInterest(orbitClient, getPointsOfInterestFile(), getPointsOfInterest());
    }

    /**
     * Remove the points of interest
     */
    public final void removePointsOfInterest() {
        PointsOfInterest.removePointsOfInterest(getPointsOfInterestFile(), getPointsOfInterest());
    }

    /**
     * Add the points of interest from a file
     *
     * @param fileSource fileSource
     * @return String: error-message
     */
    public final String addPointsOfInterest(final File fileSource) {
        // Existing points of interest are removed before the new source is validated. A rejected
        // source therefore leaves the project with no points of interest. A non-null message from
        // the check is returned as the error.
        removePointsOfInterest();
        final String msg_error = PointsOfInterest.checkPointsOfInterest(orbitClient, fileSource);
        if (msg_error != null) {
            return msg_error;
        }
        return PointsOfInterest.addPointsOfInterest(orbitClient, getPointsOfInterestFile(), fileSource, getPointsOfInterest());
    }

    /**
     * Add the points of interest for measure point features
     *
     * @param measurePointFeatures measurePointFeatures
     * @return String
     */
    public final String addPointsOfInterest(final ObjectList measurePointFeatures) {
        // Same order as the file variant: points are removed before validation, so a failed check
        // leaves none.
        removePointsOfInterest();
        final String msg_error = PointsOfInterest.checkPointsOfInterest(measurePointFeatures);
        if (msg_error != null) {
            return msg_error;
        }
        return PointsOfInterest.addPointsOfInterest(orbitClient, getPointsOfInterestFile(), measurePointFeatures, getPointsOfInterest());
    }

    /**
     * Get bounds of points of interest
     *
     * @return CRSSpatialBounds
     */
    public final CRSSpatialBounds getBoundsPointsOfInterest() {
        return PointsOfInterest.getBoundsPointsOfInterest(orbitClient, getPointsOfInterestFile());
    }

    /**
     * Create or load project file
     */
    private void loadOrCreateProjectFile() {
        if (!projectFile.exists()) {
            createProjectFile();
        } else {
            loadProjectFile();
        }
    }

    public final File getProjectFile() {
        return projectFile;
    }

    /**
     * Create the project file with pointcloud-datasource
     */
    private void createProjectFile() {
        // The fourth argument is null here and in saveProjectFile, and NAME is written as the data
        // type name. Keep both calls consistent.
        rangeOfInterest.createProjectFile(projectFile,
                getPointCloudDataSetName(),
                controlPanel.getTrajectoryTrimType(),
                null,
                NAME);
    }

    /**
     * Load the project file
     */
    private void loadProjectFile() {
        rangeOfInterest.loadProjectFile(projectFile);
    }

    /**
     * Save project file
     *
     * @param saveAsBinary saveAsBinary
     */
    public final void saveProjectFile(final boolean saveAsBinary) {
        // Same arguments as createProjectFile, plus the binary flag.
        rangeOfInterest.saveProjectFile(projectFile,
                getPointCloudDataSetName(),
                controlPanel.getTrajectoryTrimType(),
                null,
                NAME,
                saveAsBinary);
    }

    /**
     * Save trim detection
     */
    public final void saveTrimDetection() {
        // Uses the project file set by the last open, so a project must be open.
        rangeOfInterest.saveTrimDetection(projectFile, controlPanel.getTrajectoryTrimType(), NAME);
    }

    /**
     * Get Point Cloud Dataset
     *
     * @return I_DataSet
     */
    public final I_DataSet getPointCloudDataSet() {
        return pointCloudDataSet;
    }

    /**
     * Any exception from reading the data set description propagates to the caller.
     */
    public final String getPointCloudCRS() throws Exception {
        return pointCloudDataSet.getDataSetDescription().getCRS();
    }

    /**
     * Get the pointcloud-dataset-name
     *
     * @return String
     */
    public final String getPointCloudDataSetName() {
        return pointCloudDataSet.getDataSetName();
    }

    /**
     * Get Point Cloud File
     *
     * @return File
     */
    public final File getPointCloudFile() {
        // The data set name is used directly as a file path, so a point cloud data set must be set
        // first.
        return new File(getPointCloudDataSetName());
    }

    /**
     * Get the specific directory for this dataset
     *
     * @return File
     */
    public final File getProjectDirectory() {
        return projectDirectory;
    }

    /**
     * Return the string to be use in order to display to the user the recent
     * file
     *
     * @return String
     */
    public final String getRecentFileName() {
        // Requires an open project, because the project directory is null before the first
        // successful open.
        return getProjectDirectory().getPath();
    }

    /**
     * Set the area
     *
     * @param areaDelimitation areaDelimitation
     */
    public final void setArea(I_DataSet areaDelimitation) {
        rangeOfInterest.setAreaDelimitation(areaDelimitation);
    }

    /**
     * Check if there is an area
     *
     * @return boolean
     */
    public final boolean hasArea() {
        return rangeOfInterest.hasAreaDelimitation();
    }

    /**
     * Get the bounds of the area
     *
     * @return SpatialArea
     */
    public final SpatialArea getSpatialArea() {
        return rangeOfInterest.getSpatialAreaDelimitation();
    }

    /**
     * Get the crs of the area
     *
     * @return String
     */
    public final String getAreaCRS() {
        return rangeOfInterest.getAreaDelimitationCRS();
    }

    /**
     * Get the area
     *
     * @return String
     */
    public final String getArea() {
        return rangeOfInterest.getAreaDelimitation();
    }

    /**
     * Set the trajectory
     *
     * @param traject traject
     * @param skeletonTarget skeletonTarget
     */
    public final void setTraject(I_DataSet traject, boolean skeletonTarget) {
        rangeOfInterest.setPath(traject, skeletonTarget);
    }

    /**
     * Is there a trajectory?
     *
     * @return boolean
     */
    public final boolean hasTraject() {
        return rangeOfInterest.hasPath();
    }

    /**
     * Get Trajectory name
     *
     * @return String
     */
    public final String getTraject() {
        return rangeOfInterest.getPath();
    }
    
    /**
     * Check if there is a poles detected file for this project file
     *
     * @param projectFile projectFile
     * @return boolean
     */
    public static boolean hasDetectedFileWithProjectFile(File projectFile) {
        // The project directory is taken as the parent of the given project file, so this works
        // without an open project. It assumes the opo file sits directly in its project directory.
        File projectDirectory = projectFile.getParentFile();
        File analyzeDirectory = ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
        return DetectionUtils.hasDetectedFile(DetectorManager.FEATURETYPE_POLE, analyzeDirectory);
    }

    /**
     * Check if there is a poles detected file
     *
     * @return boolean
     */
    public final boolean hasDetectedFile() {
        return DetectionUtils.hasDetectedFile(getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * Check if there is a poles candidates file
     *
     * @return boolean
     */
    public final boolean hasCandidatesFile() {
        return DetectionUtils.hasCandidatesFile(getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * Get number of detected poles
     *
     * @return String
     */
    public final String getNumberOfDetectedObjects() {
        // The count is returned as a String and uses this class's client, opened by
        // openOrbitClient.
        return DetectionUtils.getNumberOfDetectedObjects(orbitClient, getFeatureType(), getAnalyzeDirectory(), null);
    }

    /**
     * Get number of candidate poles
     *
     * @return String
     */
    public final String getNumberOfCandidateObjects() {
        return DetectionUtils.getNumberOfCandidateObjects(orbitClient, getFeatureType(), getAnalyzeDirectory(), null);
    }

    /**
     * The trim type comes from the control panel, not from the project file, so it follows the
     * panel's current setting.
     */
    @Override
    public final int getTrimType() {
        return controlPanel.getTrajectoryTrimType();
    }

    /**
     * Returns the trajectory line held by rangeOfInterest, as required by the trim manager
     * listener.
     */
    @Override
    public final SpatialLine getTrajectoryLine() {
        return rangeOfInterest.getPathLine();
    }

    @Override
    public final String getTrajectoryCRS() {
        return rangeOfInterest.getPathCRS();
    }

    @Override
    public final File getDirectoryToSaveAreas() {
        return null;
    }
}
