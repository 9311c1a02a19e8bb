package com.torvibex.app.ext.contour_lines2.datatype;

import com.torvibex.app.ext.contour_lines2.control.ControlPanel;
import com.torvibex.app.ext.contour_lines2.model.ContourLinesDetector;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * This class contains all data for a Contour Lines data type.
 */
public final class ContourLinesDataType {

	/** Data type for Contour Lines */
	public static final String TYPE = "ocl";
	/** Name for Data type */
	public static final String NAME = "Orbit Contour Lines";
	/** Username for Contour Lines */
	public static final String USERNAME = "Contour Lines";

	/** class name for outputs */
	private final static String CN = "ContourLinesDataType";

	/** Control Panel */
	private ControlPanel controlPanel;
	/** Range of Interest for project */
	private RangeOfInterest rangeOfInterest;
	/** Orbit client */
	private I_OrbitClient orbitClient;
	/** Contour Lines detector */
	private ContourLinesDetector detector;
	/** Point Cloud dataset */
	private I_DataSet pointCloudDataSet;
	/** OCL file */
	private File projectFile;
	/** Extension directory */
	private File extensionDirectory;
	/** Project directory */
	private File projectDirectory;

	// --------------------------------------------------------------------------------------------
	// INIT //
	// -----//

	/**
	 * Create a data type for Contour Lines.
	 */
	public ContourLinesDataType(ControlPanel controlPanel) {
		// The range of interest is bound to the control panel's component and starts with the area
		// option as its default.
		this.controlPanel = controlPanel;
		rangeOfInterest = new RangeOfInterest(
				this.controlPanel.getRangeOfInterestComponent());
		rangeOfInterest.setDefaultInputOptionOnArea();
	}

	/**
	 * Get the extension directory.
	 */
	public final File getExtensionDirectory() {
		return controlPanel.getExtensionDirectory();
	}

	/**
	 * Get the contour lines detector.
	 */
	public final ContourLinesDetector getDetector() {
		return detector;
	}

	/**
	 * Get the feature type of contour lines.
	 */
	public final String getFeatureType() {
		return detector.getFeatureType();
	}

	/**
	 * Open the Orbit client.
	 */
	private void openOrbitClient() {
		// A failure is logged and the field is cleared, so both openProject methods return false.
		try {
			orbitClient = OrbitClientFactory.create();
			orbitClient.open();
		} catch (Exception e) {
			Message.printError(CN, e, "Error while open orbit client");
			orbitClient = null;
		}
	}

	// --------------------------------------------------------------------------------------------
	// INPUT-OPTION //
	// -------------//

	/**
	 * Return true if the checkbox "Delimitation of the Point Cloud dataset"
	 * is selected.
	 */
	public final boolean optionArea() {
		return rangeOfInterest.optionArea();
	}

	// --------------------------------------------------------------------------------------------
	// PROJECT-FILE (OCL) //
	// -------------------//

	/**
	 * Test if "PathFile" contains a path to an existing '.ocl' file.
	 */
	public static File getPathOclFile(String pathFile) {
		return ManageProjectUtils.getPathFile(pathFile, TYPE);
	}

	/**
	 * Test if the current OCL file is the same as the specified file.
	 * 
	 * @param file
	 *            Specified OCL file
	 */
	public final boolean sameOclFile(File file) {
		return ManageProjectUtils.sameProjectFile(projectFile, file);
	}

	/**
	 * Test if the specified file is the OCL file of an open project.
	 * 
	 * @param file
	 *            Specified OCL file
	 */
	public final boolean isOclFileOpen(File file) {
		return ManageProjectUtils.isProjectFileOpen(projectFile, file);
	}

	/**
	 * Get the name of the project with this OCL file.
	 */
	public final String getNameProject() {
		return ManageProjectUtils.getNameProject(projectFile);
	}

	/**
	 * Get the OCL files of all sub-directories of the specified directory.
	 */
	public static ArrayList<OpenProject> getOclFiles(String path) {
		// The folder name "contourlines" is the same literal used for creating and resolving the
		// extension directory, so every use of it must stay equal.
		return ManageProjectUtils.getProjectFiles(path,
				"contourlines", TYPE);
	}

	/**
	 * Get the OCL file of the Contour Lines datatype.
	 */
	public final File getOCLFile() {
		return getOCLFile(getProjectDirectory());
	}

	/**
	 * Get the OCL file in the specified project directory.
	 */
	public static File getOCLFile(File projectDirectory) {
		return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
	}

	// --------------------------------------------------------------------------------------------
	// DETECTOR-PARAMETERS //
	// --------------------//

	/**
	 * Initialize the parameters of the specified detector from the properties
	 * and return true if the detectors-properties were found.
	 */
	private static boolean initDetectorParameters(DataKey properties,
			ContourLinesDetector detector, IParameterListener listener) {
		DataKey[] detectorsProperties = PropertiesUtils
				.getDetectorsProperties(properties);
		// Only a missing detectors-properties array makes this return false. The entry for this
		// feature type is passed on without a check.
		if (detectorsProperties == null) {
			Message.printWarning(CN, "No detectors-properties found");
			return false;
		} else {
			// The parameter list is created before edit modes and sorting are applied to it, and
			// the panels are created last from that list.
			detector.createParameterListFromDetector();
			DataKey detectorProperties = PropertiesUtils
					.getDetectorProperties(detectorsProperties,
							detector.getFeatureType());
			ArrayList<String> editParameters = PropertiesUtils
					.getEditableParametersList(detectorProperties);
			detector.setEditModes(listener, editParameters);
			detector.sortParameterList(editParameters);
			detector.createPanels();
			return true;
		}
	}

	// --------------------------------------------------------------------------------------------
	// DATASETS //
	// ---------//

	/**
	 * Close those data sets of the data system used by the data type.
	 */
	public final void closeDataSets() {
		DetectionUtils.closeDataSetsSimplified(controlPanel.getOrbitClient(),
				detector.getFeatureType(), getAnalyzeDirectory());
	}

	/**
	 * Open those data sets in the data system used by the data type.
	 */
	public final void openDataSets() {
		// This uses the control panel's client, not the orbitClient field opened by
		// openOrbitClient. It needs the detector and the project directory to be set.
		DetectionUtils.openDataSetsSimplified(controlPanel.getOrbitClient(),
				detector.getFeatureType(), getAnalyzeDirectory());
		// activate main dataset
		I_DataSet mainDataSet = DetectionUtils.findMainDataSetSimplified(
				controlPanel.getOrbitClient(), detector.getFeatureType(),
				getAnalyzeDirectory());
		ManageProjectUtils.activateDataSetInDataSetList(
				controlPanel.getDataSetList(), mainDataSet);
	}

	// --------------------------------------------------------------------------------------------
	// OPEN-, CLOSE-, SAVE-PROJECT //
	// ----------------------------//

	/**
	 * Close this project.<br>
	 * Release the datasets in the dataset manager.<br>
	 * Release the detector, close the orbit client and release the project
	 * directory.
	 */
	public final void closeProject() {
		// closeDataSets reads the detector's feature type and the analyze directory, so it has to
		// run before the detector is cleared. projectDirectory is kept so it can be released at
		// the end.
		closeDataSets();
		// After this, getFeatureType, getPointCloudFile and the other accessors that go through
		// the detector or the dataset throw NullPointerException until a project is opened again.
		this.detector = null;
		this.pointCloudDataSet = null;
		try {
			// close orbit client
			if (orbitClient != null) {
				orbitClient.close();
			}
		} catch (Exception e) {
			Message.printError(CN, e, "Error while close orbit client");
		}
		DetectionUtils.releaseDirectory(getProjectDirectory());
	}

	/**
	 * Open a new project with the specified point cloud dataset and the
	 * specified detector identified by the properties.<br>
	 * Return true if the project was opened.
	 * 
	 * @param pointCloudDataSet
	 *            Dataset of the point cloud
	 * @param detectorListener
	 *            Detector listener
	 * @param allowExisting
	 *            Indicates if an existing project is allowed
	 */
	public final boolean openProject(I_DataSet pointCloudDataSet,
			IParameterListener detectorListener, boolean allowExisting) {
		// check dataset
		if (pointCloudDataSet == null) {
			Message.printError(CN, "Point Cloud dataset is 'null'");
			return false;
		}
		// This is assigned before getPointCloudFile, which reads the name from this field. If a
		// later check fails, this field and any detector already created stay assigned even though
		// false is returned.
		this.pointCloudDataSet = pointCloudDataSet;
		File pointCloudFile = getPointCloudFile();
		if (!pointCloudFile.exists()) {
			Message.printError(CN, "Point Cloud dataset not exists");
			return false;
		}
		// init detector
		FeatureDetector featureDetector = DetectorManager.getFeatureDetector(
				DetectorManager.FEATURETYPE_CONTOUR_LINE,
				"automated");
		if (featureDetector == null) {
			ManageProjectUtils
					.showErrorNoFeatureDetector(ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
			return false;
		} else {
			detector = new ContourLinesDetector(featureDetector,
					new PreferenceDetector(controlPanel.getPreferenceManager()));
			Message.print(CN, "Contour Lines detector : " + detector.getLabel());
		}
		boolean init = initDetectorParameters(controlPanel.getProperties(),
				detector, detectorListener);
		if (!init) {
			ManageProjectUtils
					.showErrorNoDetectorParameters(ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
			return false;
		} else {
			Message.print(CN, "PointCloud-directory : "
					+ pointCloudFile.getParentFile().getPath());
		}
		// extension directory (creation)
		extensionDirectory = ManageProjectUtils
				.createExtensionDirectory(
						pointCloudFile,
						"contourlines",
						ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
		if (extensionDirectory == null) {
			return false;
		}
		ManageProjectUtils.printExtensionDir(extensionDirectory);
		// project directory (check)
		projectDirectory = ManageProjectUtils.checkProjectDirectory(
				extensionDirectory, allowExisting,
				ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
		if (projectDirectory == null) {
			return false;
		}
		ManageProjectUtils.printProjectDir(projectDirectory);
		// area directory
		createAreaDirectory();
		// analyze directory (for detection project-file)
		createAnalyzeDirectory();
		// parameters
		createParametersDirectory();
		// The area, analyze and parameters directories are all derived from projectDirectory, so
		// they can only be created after it is set. The parameters directory must exist before
		// setDetectorParameters looks for the file inside it.
		setDetectorParameters(detector);
		// project file (OCL)
		projectFile = getOCLFile();
		// projectFile is derived from projectDirectory. initProjectFile needs it and the point
		// cloud dataset name to be set.
		initProjectFile();
		// open orbit client
		openOrbitClient();
		if (orbitClient == null) {
			return false;
		}
		// open dataset(s) to manage detected objects
		openDataSets();
		return true;
	}

	/**
	 * Open the project with the specified project file and the specified source
	 * file.<br>
	 * Return true if the project was opened.
	 * 
	 * @param sourceFile
	 *            Path of the source point cloud file
	 * @param detectorListener
	 *            Detector listener
	 */
	public final boolean openProject(File extensionDirectory,
			String sourceFile, IParameterListener detectorListener) {
		// Any exception during the open is logged and turned into false. Fields assigned before
		// the exception stay set.
		try {
			Message.print(CN, "Open project with source file '" + sourceFile
					+ "'");
			// check source
			I_DataSet sourceDataSet = ManageProjectUtils
					.checkSourceResource(sourceFile,
							controlPanel.getOrbitClient(),
							controlPanel.getDataSetList(),
							ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
			if (sourceDataSet == null) {
				return false;
			} else {
				this.pointCloudDataSet = sourceDataSet;
			}
			// init detector
			FeatureDetector featureDetector = DetectorManager
					.getFeatureDetector(
							DetectorManager.FEATURETYPE_CONTOUR_LINE,
							"automated");
			if (featureDetector == null) {
				ManageProjectUtils
						.showErrorNoFeatureDetector(ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
				return false;
			} else {
				detector = new ContourLinesDetector(
						featureDetector,
						new PreferenceDetector(controlPanel
								.getPreferenceManager()));
				Message.print(CN,
						"Contour Lines detector : " + detector.getLabel());
			}
			boolean init = initDetectorParameters(
					controlPanel.getProperties(), detector, detectorListener);
			if (!init) {
				ManageProjectUtils
						.showErrorNoDetectorParameters(ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
				return false;
			} else {
				Message.print(CN, "PointCloud-directory : "
						+ getPointCloudFile().getParentFile().getPath());
			}
			// extension directory, project directory
			this.extensionDirectory = ManageProjectUtils
					.getExtensionDirectory(getPointCloudFile(),
							"contourlines",
							ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
			if (this.extensionDirectory == null) {
				return false;
			}
			ManageProjectUtils.printExtensionDir(this.extensionDirectory);
			// The first argument is the extension directory just resolved from the point cloud.
			// The second is this method's parameter of the same name, which the field assignment
			// above does not change.
			this.projectDirectory = ManageProjectUtils
					.getProjectDirectory(this.extensionDirectory,
							extensionDirectory,
							ControlPanel.CONTOUR_LINES_DIALOG_TITLE);
			if (this.projectDirectory == null) {
				return false;
			}
			ManageProjectUtils.printProjectDir(this.projectDirectory);
			// area, analyze, parameters and project file (OCL)
			createAreaDirectory();
			createAnalyzeDirectory();
			createParametersDirectory();
			setDetectorParameters(detector);
			projectFile = getOCLFile();
			initProjectFile();
			// open orbit client and dataset
			openOrbitClient();
			if (orbitClient == null) {
				return false;
			}
			openDataSets();
			return true;
		} catch (Exception e) {
			Message.printError(CN, e, "Error while open project");
			return false;
		}
	}

	/**
	 * Open an existing project from the Task Manager.
	 */
	public final boolean openProjectFromTaskManager(I_OrbitClient orbitClient,
			File projectFile) {
		// Unlike openProject, nothing is created or initialized here, so a missing source,
		// directory or parameters file ends the open with false. The orbitClient parameter is used
		// only inside this method and the field of the same name is not set.
		// initDetectorParameters, openOrbitClient and openDataSets are not called.
		try {
			// This is set first because getSourceFile below and the project directory lookup both
			// read it.
			this.projectFile = projectFile;
			// source point cloud dataset
			String pointCloudName = getSourceFile(this.projectFile);
			if (!ManageProjectUtils.hasSourceFile(pointCloudName)) {
				return false;
			} else {
				pointCloudDataSet = orbitClient.openDataSet(pointCloudName);
			}
			if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) {
				return false;
			}
			// detector
			FeatureDetector featureDetector = DetectorManager
					.getFeatureDetector(
							DetectorManager.FEATURETYPE_CONTOUR_LINE,
							"automated");
			if (featureDetector == null) {
				return false;
			} else {
				detector = new ContourLinesDetector(
						featureDetector,
						new PreferenceDetector(controlPanel
								.getPreferenceManager()));
				Message.print(CN, "Detector : " + detector.getLabel());
			}
			// extension and project directory
			File pointCloudFile = getPointCloudFile();
			// This local shadows the field and holds the folder that contains the point cloud. The
			// extension directory is the sub-directory built from it below, and only that one is
			// stored in the field.
			File extensionDirectory = pointCloudFile.getParentFile();
			String extensionName = ManageProjectUtils
					.getExtensionDirectoryName(pointCloudFile,
							"contourlines");
			File contourLinesDirectory = new File(extensionDirectory,
					extensionName);
			if (!ManageProjectUtils.hasSourceDirectory(contourLinesDirectory)) {
				return false;
			}
			this.extensionDirectory = contourLinesDirectory;
			// The project directory is resolved from the OCL file set at the start of this method,
			// and no dialog title is passed.
			this.projectDirectory = ManageProjectUtils.getProjectDirectory(
					this.extensionDirectory, this.projectFile, null);
			if (!ManageProjectUtils.hasProjectDirectory(projectDirectory)) {
				return false;
			}
			// range-of-interest and detection
			if (!rangeOfInterest.checkInputOption(this.projectFile,
					orbitClient, false, false, false)) {
				return false;
			}
			if (!ManageProjectUtils.hasAnalyzeDirectory(getAnalyzeDirectory())) {
				return false;
			}
			// parameters
			File parametersDirectory = getParametersDirectory();
			if (!PropertiesUtils.hasParametersDirectory(parametersDirectory)) {
				return false;
			}
			File parametersFile = getParametersFile(parametersDirectory);
			if (!PropertiesUtils.hasParametersFile(parametersFile)) {
				return false;
			}
			// OCL file
			loadProjectFile();
			Message.print(CN, "Datatype is opened");
			return true;
		} catch (Exception e) {
			Message.printError(CN, e,
					"Error while open project from task manager");
			return false;
		}
	}

	/**
	 * Get the full name of the source dataset for the Contour Lines dataType of
	 * the specified project file.
	 * 
	 * @param projectFile
	 *            Path of the OCL file in the Contour Lines project directory
	 */
	public static String getSourceFile(File projectFile) {
		return ManageProjectUtils.getSourceFile(projectFile, TYPE,
				"contourlines");
	}

	// --------------------------------------------------------------------------------------------
	// AREA-DELIMITATION //
	// ------------------//

	/**
	 * Create the local directory for the area delimitation.
	 */
	private void createAreaDirectory() {
		// mkdir creates only the last level, so the project directory must already exist and be
		// set. An existing directory is left unchanged. The analyze and parameters directories
		// follow the same rule.
		File areaDir = getAreaDirectory();
		if (!areaDir.exists()) {
			areaDir.mkdir();
		}
	}

	/**
	 * Get the local directory for the area delimitation.
	 */
	public final File getAreaDirectory() {
		return getAreaDirectory(getProjectDirectory());
	}

	/**
	 * Get the area directory with the specified project directory.
	 */
	public static File getAreaDirectory(File projectDirectory) {
		return AreasOfInterest.getAreaDirectory(projectDirectory);
	}

	// --------------------------------------------------------------------------------------------
	// ANALYZE-DIRECTORY //
	// ------------------//

	/**
	 * Create the local directory for results of the objects detection.
	 */
	private void createAnalyzeDirectory() {
		File analyzeDir = getAnalyzeDirectory();
		if (!analyzeDir.exists()) {
			analyzeDir.mkdir();
		}
	}

	/**
	 * Get the local analyze directory for results of the objects detection.
	 */
	public final File getAnalyzeDirectory() {
		File projectDirectory = getProjectDirectory();
		return ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
	}

	// --------------------------------------------------------------------------------------------
	// PARAMETERS //
	// -----------//

	/**
	 * Create the local directory for parameters.
	 */
	private void createParametersDirectory() {
		File parametersDir = getParametersDirectory();
		if (!parametersDir.exists()) {
			parametersDir.mkdir();
		}
	}

	/**
	 * Get the local directory for parameters.
	 */
	public final File getParametersDirectory() {
		File projectDirectory = getProjectDirectory();
		return PropertiesUtils.getParametersDirectory(projectDirectory);
	}

	/**
	 * Get the parameters file in the local project directory.
	 */
	public final File getParametersFile() {
		return getParametersFile(getParametersDirectory());
	}

	/**
	 * Get the parameters file in the specified parameters-directory.
	 */
	public static File getParametersFile(File parametersDirectory) {
		return PropertiesUtils.getParametersFile(parametersDirectory);
	}

	/**
	 * Set the detector parameters from the parameters file in the project
	 * directory or, if it does not exist, from the user data path.
	 */
	private void setDetectorParameters(ContourLinesDetector detector) {
		File parametersFile = getParametersFile();
		if (!parametersFile.exists()) {
			detector.setParameterListFromParametersInUserDataPath(parametersFile);
		} else {
			detector.setParameterListFromParametersInProjectDirectory(parametersFile);
		}
	}

	// --------------------------------------------------------------------------------------------
	// PROJECT-FILE //
	// -------------//

	/**
	 * Initialize the project-file.
	 */
	private void initProjectFile() {
		// An existing file is loaded, so a reopened project keeps its stored range of interest. A
		// new file is written with the point cloud dataset name and NAME as defaults.
		if (!projectFile.exists()) {
			createProjectFile();
		} else {
			loadProjectFile();
		}
	}

	/**
	 * Get the file of the project.
	 */
	public final File getProjectFile() {
		return projectFile;
	}

	/**
	 * Create the project-file.
	 */
	private void createProjectFile() {
		// default inputs
		rangeOfInterest.createProjectFile(projectFile,
				getPointCloudDataSetName(), null,
				NAME);
	}

	/**
	 * Load the project-file.
	 */
	private void loadProjectFile() {
		rangeOfInterest.loadProjectFile(projectFile);
	}

	/**
	 * Save the project-file.
	 */
	public final void saveProjectFile(boolean deleteProject) {
		rangeOfInterest.saveProjectFile(projectFile,
				getPointCloudDataSetName(), null,
				NAME, deleteProject);
	}

	// --------------------------------------------------------------------------------------------
	// USEFUL METHODS //
	// ---------------//

	/**
	 * Get the Point Cloud dataset.
	 */
	public final I_DataSet getPointCloudDataSet() {
		return pointCloudDataSet;
	}

	/**
	 * Get the point cloud CRS.
	 */
	public final String getPointCloudCRS() throws Exception {
		return pointCloudDataSet.getDataSetDescription().getCRS();
	}

	/**
	 * Get the name of the Point Cloud dataset of this Contour Lines datatype.
	 */
	public final String getPointCloudDataSetName() {
		// This needs an opened dataset; before a project is opened or after it is closed it throws
		// NullPointerException.
		return getPointCloudDataSet().getDataSetName();
	}

	/**
	 * Get the file of the Point Cloud dataset of this Contour Lines datatype.
	 */
	public final File getPointCloudFile() {
		// The dataset name is used directly as the file path of the point cloud.
		return new File(getPointCloudDataSetName());
	}

	/**
	 * Get the Project directory
	 */
	public final File getProjectDirectory() {
		return projectDirectory;
	}

	/**
	 * Get the filename to be added in the list of recent files.
	 */
	public final String getRecentFileName() {
		// The project directory path, not the OCL file, is recorded as the recent entry.
		return getProjectDirectory().getPath();
	}

	// --------------------------------------------------------------------------------------------
	// AREA-OF-INTEREST //
	// -----------------//

	/**
	 * Set the delimitation of the input dataset.
	 */
	public final void setArea(I_DataSet delimitationDataSet) {
		rangeOfInterest.setAreaDelimitation(delimitationDataSet);
	}

	/**
	 * Return true if the checkbox 'Delimitation of the Point Cloud dataset' is
	 * selected and if an external delimitation is defined.
	 */
	public final boolean hasArea() {
		return rangeOfInterest.hasAreaDelimitation();
	}

	/**
	 * Get the polygons of the external delimitation as SpatialArea or 'null' if
	 * the checkbox is not selected.
	 */
	public final SpatialArea getSpatialArea() {
		return rangeOfInterest.getSpatialAreaDelimitation();
	}

	/**
	 * Get the CRS of the external area delimitation.
	 */
	public final String getAreaCRS() {
		return rangeOfInterest.getAreaDelimitationCRS();
	}

	/**
	 * Get the existing file of the external area delimitation or 'null' if the
	 * checkbox is not selected.
	 */
	public final String getArea() {
		return rangeOfInterest.getAreaDelimitation();
	}

	// --------------------------------------------------------------------------------------------
	// DETECTION-FILE //
	// ---------------//

	/**
	 * Test if a detection project file exists in the analyze directory of the
	 * project directory of the specified OCL file.
	 */
	public static boolean hasDetectedFileWithProjectFile(File projectFile) {
		// project directory, base directory of the project file
		File projectDirectory = projectFile.getParentFile();
		// This method is static and has no detector, so the feature type comes from the constant
		// rather than getFeatureType. The project directory is taken to be the folder that holds
		// the OCL file.
		File baseDirectory = projectDirectory;
		// analyze directory
		File analyzeDirectory = ManageProjectUtils
				.getAnalyzeDirectory(baseDirectory);
		return DetectionUtils.hasProjectFileSimplified(
				DetectorManager.FEATURETYPE_CONTOUR_LINE, analyzeDirectory);
	}

	/**
	 * Test if a detection project file exists in the analyze directory of the
	 * project directory of this datatype.
	 */
	public final boolean hasDetectedFile() {
		// This needs an open project, since it reads the detector's feature type and the project
		// directory.
		return DetectionUtils.hasProjectFileSimplified(getFeatureType(),
				getAnalyzeDirectory());
	}

	// --------------------------------------------------------------------------------------------
	// REPORTING //
	// ----------//

	/**
	 * Get the number of detected objects of all classes as a String.
	 */
	public final String getNumberOfDetectedObjects() {
		// This uses the orbitClient field, which only openOrbitClient assigns. The datasets
		// themselves are handled through the control panel's client.
		return DetectionUtils.getNumberOfObjectsSimplified(orbitClient,
				getFeatureType(), getAnalyzeDirectory(), null);
	}

}
