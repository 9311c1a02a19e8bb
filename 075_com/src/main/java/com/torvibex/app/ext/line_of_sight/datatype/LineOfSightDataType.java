package com.torvibex.app.ext.line_of_sight.datatype;

import com.torvibex.app.ext.line_of_sight.control.ControlPanel;
import com.torvibex.app.ext.line_of_sight.model.LineOfSightDetector;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.points.PointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
* Class of information on an Orbit-Line-Of-Sight project.
 */
public final class LineOfSightDataType {
	/**
	 * Extension
	 */
	public static final String TYPE = "olos";
	/**
	 * Data type name
	 */
	public static final String NAME = "Orbit Line Of Sight";
	/**
	 * Username
	 */
	public static final String USERNAME = "Line Of Sight";
	
	/**
	 * Control panel
	 */
	private ControlPanel controlPanel = null;
	/**
	 * Range of interest 
	 */
	private RangeOfInterest rangeOfInterest = null;
	/**
	 * Orbit client
	 */
	private I_OrbitClient orbitClient = null;
	/**
	 * Line of sight detector
	 */
	private LineOfSightDetector detector = null;
	/**
	 * Point Cloud dataset
	 */
	private I_DataSet pointCloudDataSet = null;
	/**
	 * OLOS file
	 */
	private File projectFile = null;
	/**
	 * PointCloud directory
	 */
	private File extensionDirectory = null;
	/**
	 * OLOS directory
	 */
	private File projectDirectory = null;

	/**
	 * Constructor 
	 *
	 * @param controlPanel Control panel
	 */
	public LineOfSightDataType(ControlPanel controlPanel){
		this.controlPanel = controlPanel;
		// Built once from the control panel's component, so every range-of-interest call works
		// before a project is opened and after it is closed; the control panel must not be null.
		rangeOfInterest = new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent());
	}

	/**
	 * Gets the extension directory
	 *
	 * @return Extension directory
	 */
	public final File getExtensionDirectory(){
		// Reads the control panel's directory, not the extensionDirectory field that the open
		// methods set.
		return controlPanel.getExtensionDirectory();
	}

	/**
	 * Gets the line of sight detector
	 *
	 * @return The detector
	 */
	public final LineOfSightDetector getDetector(){
		// Null until one of the open methods creates it, and null again after closeProject().
		return detector;
	}

	/**
	 * Gets the feature type
	 *
	 * @return The feature type
	 */
	public final String getFeatureType(){
		// Needs an open project; with no detector this throws NullPointerException.
		return detector.getFeatureType();
	}

	/**
	 * Open the orbit client
	 */
	private void openOrbitClient(){
		try {
			// This client is separate from controlPanel.getOrbitClient(): the datasets use the
			// panel's client, while points-of-interest and detected-object counts use this one.
			orbitClient = OrbitClientFactory.create();
			orbitClient.open();
		} catch (Exception e) {
			// A failure is logged and orbitClient is cleared, so both open methods return false.
			Message.printError(LineOfSightDataType.class.getSimpleName(), e,  "Error while open orbit client");
			orbitClient = null;
		}
	}
	
	/**
	 * True if the seed-points option is selected
	 *
	 * @return Option
	 */
	public final boolean optionSeedPoints(){
		return rangeOfInterest.optionSeedPoints();
	}

	/**
	 * Get olos file
	 *
	 * @param path olos file
	 * @return File
	 */
	public static File getPathOlosFile(String path){
		return ManageProjectUtils.getPathFile(path, TYPE);
	}

	/**
	 * Get if olos files are the same
	 *
	 * @param olosFile olos file
	 * @return Boolean
	 */
	public final boolean sameOlosFile(File olosFile){
		return ManageProjectUtils.sameProjectFile(projectFile, olosFile);
	}

	/**
	 * Get if olos file is open
	 *
	 * @param olosFile olos File
	 * @return Boolean
	 */
	public final boolean isOlosFileOpen(File olosFile){
		return ManageProjectUtils.isProjectFileOpen(projectFile, olosFile);
	}

	/**
	 * Get name of the project
	 *
	 * @return Name of the project
	 */
	public final String getNameProject(){
		return ManageProjectUtils.getNameProject(projectFile);
	}

	/**
	 * Get olos files
	 *
	 * @param recent_file Recent file
	 * @return List of olos files
	 */
	public static ArrayList<OpenProject> getOlosFiles(String recent_file){
		return ManageProjectUtils.getProjectFiles(recent_file, "line_of_sight", TYPE);
	}

	/**
	 * Gets the OLOS file 
	 *
	 * @return OLOS File
	 */
	public final File getOLOSFile(){
		return getOLOSFile(getProjectDirectory());
	}
	
	/**
	 * Gets the OLOS file
	 *
	 * @param projectDirectory Project directory
	 * @return OLOS File
	 */
	public static File getOLOSFile(File projectDirectory){
		return ManageProjectUtils.getProjectFile(projectDirectory, LineOfSightDataType.TYPE);
	}

	/**
	 * Sets up the detector
	 *
	 * @param properties The detectors-properties
	 * @param detector Line of sight detector
	 * @param listener Parameter listener
	 * @return true if ok
	 */
	private static boolean setupDetector(DataKey properties, LineOfSightDetector detector, IParameterListener listener){

		DataKey[] detectorsProperties = 
			PropertiesUtils.getDetectorsProperties(properties);
		// A null here makes the callers show the no-detector-parameters error.
		if(detectorsProperties == null){
			Message.printWarning(LineOfSightDataType.class.getSimpleName(), "No detectors-properties found");
			return false;
		}

		/* *****
		 * 
		 * Set the parameter-list
		 * 
		 * ---------------------------------------------*/

		detector.createParameterListFromDetector();
				
		// The detector's parameter list is created first; edit modes and sorting then use the
		// editable names from the properties, and panels are created last, from the sorted list.
		DataKey detectorProperties = PropertiesUtils.getDetectorProperties(detectorsProperties, detector.getFeatureType());
		ArrayList<String> parameters = PropertiesUtils.getEditableParametersList(detectorProperties);
		detector.setEditModes(listener, parameters);
		detector.sortParameterList(parameters);
		detector.createPanels();

		return true;
	}

	/**
	 * Close the dataset 
	 */
	public final void closeDataSets(){
		// Reads detector and the project directory, so it must run while both are still set.
		DetectionUtils.closeDataSetsSimplified(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());
	}

	/**
	 * Open the dataset
	 */
	public final void openDataSets(){
		// The layers are opened with the panel's client; the main dataset found afterwards is made
		// active in the panel's dataset list.
		DetectionUtils.openDataSetsSimplified(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());
		I_DataSet dataSet = DetectionUtils.findMainDataSetSimplified(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());
		ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(), dataSet);
	}

	/**
	 * Close the project
	 */
	public final void closeProject(){
		// Must run before detector is cleared, because closeDataSets() reads
		// detector.getFeatureType().
		closeDataSets();
		detector = null;
		pointCloudDataSet = null;
		try {
			// orbitClient is null unless openOrbitClient() opened it; a failing close is
			// only logged, so the directory below is still released.
			if(orbitClient != null){
				orbitClient.close();
			}
		} catch (Exception e) {
			Message.printError(LineOfSightDataType.class.getSimpleName(), e,  "Error while close orbit client");
		}
		// projectDirectory and projectFile are not cleared, so this still resolves the directory
		// that was just closed.
		DetectionUtils.releaseDirectory(getProjectDirectory());
	}
	
	/**
	 * Open the OLOS project
	 *
	 * @param pointCloudDataSet The PointCloud dataset
	 * @param listener IParameterListener
	 * @param isNewProject A new project
	 * @return true if ok
	 */
	public final boolean openProject(I_DataSet pointCloudDataSet, IParameterListener listener, boolean isNewProject){

		/* *******
		 * 
		 * Open the PointCloud-dataset 
		 * 
		 --------------------------------------------*/
		/*
		 * The point-cloud dataset
		 */
		if(pointCloudDataSet == null){
			// Rejected before assignment, so a null leaves the previous dataset in place.
			Message.printError(LineOfSightDataType.class.getSimpleName(), "Point Cloud dataset is 'null'");
			return false;
		}
		// Stored before the checks below, which read it through getPointCloudFile(); a failing
		// check leaves it set.
		this.pointCloudDataSet = pointCloudDataSet;

		/*
		 * Is the dataset valid?
		 */
		File pointCloudFile = getPointCloudFile();
		// The dataset name is used as a file path; a missing file stops the open.
		if(!pointCloudFile.exists()){
			Message.printError(LineOfSightDataType.class.getSimpleName(), "Point Cloud dataset not exists");
			return false;
		}
		
		/*
		 * Feature detector
		 */
		FeatureDetector fd = DetectorManager.getFeatureDetector(
				DetectorManager.FEATURETYPE_LINE_OF_SIGHT,
				"automated"
				);
		if(fd == null){
			ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.LINE_OF_SIGHT_DIALOG_TITLE);
			return false;
		}
		detector = new LineOfSightDetector(fd, new PreferenceDetector(controlPanel.getPreferenceManager()));
		Message.print(LineOfSightDataType.class.getSimpleName(), "Line of sight detector : "+ detector.getLabel());

		/*
		 * Set-up detector-parameters out of the detector
		 */
		boolean isReadyDetector = setupDetector(controlPanel.getProperties(), detector, listener);
		if(!isReadyDetector){
			ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.LINE_OF_SIGHT_DIALOG_TITLE);
			return false;
		}
		
		/*
		 * Create extension-directory
		 */
		Message.print(LineOfSightDataType.class.getSimpleName(), "PointCloud-directory : "+ pointCloudFile.getParentFile().getPath());
		// Only a new-or-selected dataset creates the extension directory; the other open variants
		// only look it up. Null ends the open with no further message here.
		extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudFile, "line_of_sight", ControlPanel.LINE_OF_SIGHT_DIALOG_TITLE);
		if(extensionDirectory == null){
			return false;
		}
		ManageProjectUtils.printExtensionDir(extensionDirectory);
		
		
		/*
		 * Check whether the project-dir is valid
		 */
		projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, isNewProject, ControlPanel.LINE_OF_SIGHT_DIALOG_TITLE);
		// Every directory below is derived from projectDirectory, so nothing is created before
		// this check passes.
		if(projectDirectory == null){
			return false;
		}
		ManageProjectUtils.printProjectDir(projectDirectory);

		/*
		 * Create the points-directory
		 */
		createPointsDirectory();

		/*
		 * Create the analyze-directory
		 */
		createAnalyzeDirectory();
		
		/*
		 * Create the parameters-directory for the current project-directory
		 */
		createParametersDirectory();

		/*
		 * Load the parameters
		 */
		loadParameters(detector);

		/*
		 * Create-or-load the project-file
		 */
		projectFile = getOLOSFile();
		// projectFile must be assigned first; an existing file is loaded into the
		// range-of-interest, otherwise a new one is written with the point-cloud name.
		loadOrCreateProjectFile();

		/*
		 * Open the orbit-client
		 */
		openOrbitClient();
		if(orbitClient == null){
			return false;
		}

		/*
		 * Open the detected-layers
		 * > and the main-dataset 
		 */
		openDataSets();
		
		return true;
	}	

	/**
	 * Open the OLOS project
	 *
	 * @param olosFile OLOS file
	 * @param recentFileName Recent file name
	 * @param listener Parameter listener
	 * @return True if ok
	 */
	public final boolean openProject(File olosFile, String recentFileName, IParameterListener listener){

		// Unlike the other openProject, any exception here is logged and turned into false.
		try{
			Message.print(LineOfSightDataType.class.getSimpleName(), "Open project with source file '"+ recentFileName +"'");

			/*
			 * Check the PointCloud-dataset
			 */
			I_DataSet pointCloudDs = ManageProjectUtils.checkSourceResource(recentFileName, controlPanel.getOrbitClient(), controlPanel.getDataSetList(), ControlPanel.LINE_OF_SIGHT_DIALOG_TITLE);
			if(pointCloudDs == null){
				return false;
			}
			pointCloudDataSet = pointCloudDs;


			/*
			 * Feature detector
			 */
			FeatureDetector fd = DetectorManager.getFeatureDetector(
					DetectorManager.FEATURETYPE_LINE_OF_SIGHT,
					"automated"
					);
			if(fd == null){
				ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.LINE_OF_SIGHT_DIALOG_TITLE);
				return false;
			}
			detector = new LineOfSightDetector(fd, new PreferenceDetector(controlPanel.getPreferenceManager()));
			Message.print(LineOfSightDataType.class.getSimpleName(), "Line of sight detector : "+ detector.getLabel());

			/*
			 * Set-up detector-parameters out of the detector
			 */
			boolean isReadyDetector = setupDetector(controlPanel.getProperties(), detector, listener);
			if(!isReadyDetector){
				ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.LINE_OF_SIGHT_DIALOG_TITLE);
				return false;
			}

			/*
			 * Get the extension-dir
			 */
			File pointCloudFile = getPointCloudFile();
			Message.print(LineOfSightDataType.class.getSimpleName(), "PointCloud-directory : "+ pointCloudFile.getParentFile().getPath());
			// Looks up, does not create, the extension directory beside the point-cloud file.
			extensionDirectory = ManageProjectUtils.getExtensionDirectory(pointCloudFile, "line_of_sight", ControlPanel.LINE_OF_SIGHT_DIALOG_TITLE);
			if(extensionDirectory == null){
				return false;
			}
			ManageProjectUtils.printExtensionDir(extensionDirectory);

			/* 
			 * Get the project-path 
			 * > and check if it is valid
			 */
			projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, olosFile, ControlPanel.LINE_OF_SIGHT_DIALOG_TITLE);
			if(projectDirectory == null){
				return false;
			}
			ManageProjectUtils.printProjectDir(projectDirectory);

			/*
			 * Create the points-directory
			 */
			createPointsDirectory();

			/*
			 * Create the analyze-directory
			 */
			createAnalyzeDirectory();

			/*
			 * Create the parameters-directory for the current project-directory
			 */
			createParametersDirectory();

			/*
			 * Load the parameters
			 */
			loadParameters(detector);

			/*
			 * Create-or-load the project-file
			 */
			projectFile = getOLOSFile();
			loadOrCreateProjectFile();

			/*
			 * Open the orbit-client
			 */
			openOrbitClient();
			if(orbitClient == null){
				return false;
			}

			/*
			 * Open the detected-layers
			 * > and the main-dataset 
			 */
			openDataSets();

			return true;
		}
		catch(Exception ex){
			Message.printError(LineOfSightDataType.class.getSimpleName(), ex, "Error while open project");
			return false;
		}
	}

	/**
	 * Open the OLOS project from the task manager
	 *
	 * @param orbitClient Orbit client
	 * @param olosFile OLOS file
	 * @return true if ok
	 */
	public final boolean openProjectFromTaskManager(I_OrbitClient orbitClient,File olosFile){

		// Runs without dialogs: no error dialogs, a null title and no detector setup. It creates
		// no directories, opens no client or datasets, and only checks that each one exists.
		try{
			/*
			 * Retrieve the project-file
			 */
			projectFile = olosFile;
			
			// The source path is read from the project file itself, not from a recent-file name.
			String sourceFile = getSourceFile(projectFile);
			if(!ManageProjectUtils.hasSourceFile(sourceFile)){
				return false;
			}
			
			/*
			 * Open the source dataset
			 */
			pointCloudDataSet = orbitClient.openDataSet(sourceFile);
			// Continues only when this helper returns true.
			if(!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)){
				return false;
			}
			
			/*
			 * Feature detector
			 */
			FeatureDetector fd = DetectorManager.getFeatureDetector(
					DetectorManager.FEATURETYPE_LINE_OF_SIGHT,
					"automated"
					);
			if(fd == null){
				return false;
			}
			detector = new LineOfSightDetector(fd, new PreferenceDetector(controlPanel.getPreferenceManager()));
			Message.print(LineOfSightDataType.class.getSimpleName(), "Line of sight detector : "+ detector.getLabel());

			/*
			 * The PointCloud-dir
			 */
			File pointCloudDir = getPointCloudFile().getParentFile();

			/*
			 * The extension-directory
			 */
			String extensionDirname = ManageProjectUtils.getExtensionDirectoryName(getPointCloudFile(), "line_of_sight");
			// The same extension-directory name as the other open methods use, placed beside the
			// point-cloud file.
			File sourceDir = new File(pointCloudDir, extensionDirname);
			if(!ManageProjectUtils.hasSourceDirectory(sourceDir)){
				return false;
			}
			extensionDirectory = sourceDir;

			/*
			 * The project-directory (of the extension directory)
			 */
			projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, projectFile, null);
			if(!ManageProjectUtils.hasProjectDirectory(projectDirectory)){
				return false;
			}

			/*
			 * Check the input option of the range-of-interest
			 */
			if(rangeOfInterest.checkInputOption(projectFile, orbitClient, false, false, false) == false){
				return false;
			}

			/*
			 * The analyze-directory
			 */
			File analyzeDir = getAnalyzeDirectory();
			if(!ManageProjectUtils.hasAnalyzeDirectory(analyzeDir)){
				return false;
			}

			/*
			 * The parameters-directory
			 * > parameters-file is checked later
			 */
			File dirParameters = getParametersDirectory();
			// The parameters are not loaded into the detector on this path; only their directory
			// and file must exist.
			if(!PropertiesUtils.hasParametersDirectory(dirParameters)){
				return false;
			}

			/*
			 * The parameters-file (under the parameters-directory)
			 * > Load with method 'loadProjectFile()' below
			 */
			File fileParameters = getParametersFile(dirParameters);
			if(!PropertiesUtils.hasParametersFile(fileParameters)){
				return false;
			}

			/*
			 * Load the project-file
			 */
			loadProjectFile();

			Message.print(LineOfSightDataType.class.getSimpleName(), "Datatype is opened");

			return true;
		}
		catch(Exception ex){
			Message.printError(LineOfSightDataType.class.getSimpleName(), ex, "Error while open project from task manager");
			return false;
		}
	}
	
	/**
	 * Source file
	 *
	 * @param projectFile Project file
	 * @return Source file
	 */
	public static String getSourceFile(File projectFile){
		// The "line_of_sight" name must match the one used for the extension directory and the
		// project-file list.
		return ManageProjectUtils.getSourceFile(projectFile, TYPE, "line_of_sight");
	}
	
	/**
	 * Create the points-directory
	 */
	private void createPointsDirectory(){
		File directory = getPointsDirectory();
		if(!directory.exists()){
			// mkdir creates one level only and its result is ignored, so the project directory
			// must already exist.
			directory.mkdir();
		}
	}

	/**
	 * Gets the points-directory
	 *
	 * @return The points-directory
	 */
	public final File getPointsDirectory(){
		return getPointsDirectory(getProjectDirectory());
	}
	
	/**
	 * Gets the points-directory
	 *
	 * @param projectDirectory The project-directory
	 * @return The points-directory
	 */
	public static File getPointsDirectory(File projectDirectory){
		return PointsOfInterest.getPointsDirectory(projectDirectory);
	}
	
	/**
	 * Create the analyze-directory
	 */
	private void createAnalyzeDirectory(){
		File directory = getAnalyzeDirectory();
		if(!directory.exists()){
			// Same single-level mkdir as the points directory; a failure is not reported.
			directory.mkdir();
		}
	}

	/**
	 * Gets the analyze-directory
	 *
	 * @return The analyze-directory
	 */
	public final File getAnalyzeDirectory(){
		// projectDirectory is null until an open method sets it.
		File projectDirectory = getProjectDirectory();
		return ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
	}

	/**
	 * Create the parameters-directory
	 */
	private void createParametersDirectory(){
		File parametersDirectory = getParametersDirectory();
		if(!parametersDirectory.exists()){
			// Must exist before loadParameters() looks for the parameters file in it.
			parametersDirectory.mkdir();
		}
	}

	/**
	 * Gets the parameters-directory
	 *
	 * @return The parameters-directory
	 */
	public final File getParametersDirectory(){
		File projectDirectory = getProjectDirectory();
		return PropertiesUtils.getParametersDirectory(projectDirectory);
	}
	
	/**
	 * Gets the OLOS parameters file
	 *
	 * @return The parameters-file
	 */
	public final File getParametersFile(){
		return getParametersFile(getParametersDirectory());	
	}
	
	/**
	 * Gets the OLOS parameters file
	 *
	 * @param parametersDirectory Parameters directory
	 * @return The parameters-file
	 */
	public static File getParametersFile(File parametersDirectory){
		return PropertiesUtils.getParametersFile(parametersDirectory);	
	}
	
	/**
	 * Load the parameters
	 *
	 * @param detector Line of sight detector
	 */
	private void loadParameters(LineOfSightDetector detector){

		/*
		 * Load the project-parameters (if available)
		 */
		File projectParametersFile = getParametersFile();
		// A project with no parameters file of its own takes parameters from the user data path;
		// the missing project path is still passed along.
		if(!projectParametersFile.exists()){
			detector.setParameterListFromParametersInUserDataPath(projectParametersFile);
		}
		else{
			detector.setParameterListFromParametersInProjectDirectory(projectParametersFile);
		}
	}

	/**
	 * Gets the points-of-interest-file
	 *
	 * @param projectDirectory Project directory
	 * @return The points-of-interest-file
	 */
	public static File getPointsOfInterestFile(File projectDirectory){
		return PointsOfInterest.getPointsOfInterestFile(projectDirectory);
	}

	/**
	 * Gets the points-of-interest-file
	 *
	 * @return The points-of-interest-file
	 */
	public final File getPointsOfInterestFile(){
		return getPointsOfInterestFile(getPointsDirectory());
	}

	/**
	 * Gets whether points-of-interest are available
	 *
	 * @return Has points-of-interest
	 */
	public final boolean hasPointsOfInterest(){
		// True only with at least one point.
		if(getNumberOfPointsOfInterest() > 0){
			return true;
		}
		return false;
	}

	/**
	 * Gets the number of points-of-interest
	 *
	 * @return The number of points-of-interest
	 */
	public final int getNumberOfPointsOfInterest(){
		// Counts the list held by the range-of-interest, not the points file on disk.
		return getPointsOfInterest().size();
	}

	/**
	 * Gets the points-of-interest
	 *
	 * @return The points-of-interest
	 */
	public final ArrayList<CRSSpatialObject> getPointsOfInterest(){
		return rangeOfInterest.getPointsOfInterest();
	}

	/**
	 * Sets the points-of-interest
	 */
	public final void setPointsOfInterest(){
		PointsOfInterest.setPointsOfInterest(
				orbitClient, 
				getPointsOfInterestFile(), 
				getPointsOfInterest()
		);
	}

	/**
	 * Removes the points-of-interest
	 */
	public final void removePointsOfInterest(){
		PointsOfInterest.removePointsOfInterest(
				getPointsOfInterestFile(), 
				getPointsOfInterest()
		);
	}
	
	/**
	 * Adds points-of-interest
	 *
	 * @param pointsFile Points of interests file
	 * @return Error-message or null if ok
	 */
	public final String addPointsOfInterest(File pointsFile){
		
		// Existing points are removed before the new input is checked, so a returned error leaves
		// the previous points removed.
		removePointsOfInterest();

		// The file input is checked through this instance's orbitClient; the object-list variant
		// below is checked without a client.
		String errorMessage = PointsOfInterest.checkPointsOfInterest(
				orbitClient, 
				pointsFile
		);
		if(errorMessage != null){
			return errorMessage;
		}
		
		return PointsOfInterest.addPointsOfInterest(
				orbitClient,
				getPointsOfInterestFile(),
				pointsFile, 
				getPointsOfInterest()
		);
	}
	
	/**
	 * Adds points-of-interest
	 *
	 * @param pointsOfInterest Object-list 
	 * @return Error-message or null if ok
	 */
	public final String addPointsOfInterest(ObjectList pointsOfInterest){
		
		removePointsOfInterest();

		String errorMessage = PointsOfInterest.checkPointsOfInterest(pointsOfInterest);
		if(errorMessage != null){
			return errorMessage;
		}
		
		return PointsOfInterest.addPointsOfInterest(
				orbitClient,
				getPointsOfInterestFile(),
				pointsOfInterest, 
				getPointsOfInterest()
		);
	}

	/**
	 * Gets the total-bounds of the points-of-interest
	 *
	 * @return The total-bounds of the points-of-interest
	 */
	public final CRSSpatialBounds getBoundsPointsOfInterest(){
		return PointsOfInterest.getBoundsPointsOfInterest(orbitClient, getPointsOfInterestFile());
	}

	/**
	 * Load or create the project-file
	 */
	private void loadOrCreateProjectFile(){
		// An existing project file is loaded, never overwritten here.
		if(!projectFile.exists()){
			createProjectFile();
		}
		else{
			loadProjectFile();
		}
	}

	/**
	 * Get file of the project
	 *
	 * @return File of the project
	 */
	public final File getProjectFile(){
		return this.projectFile;
	}
	
	/**
	 *  Create project file
	 */
	private void createProjectFile(){
		rangeOfInterest.createProjectFile(
				projectFile,
				getPointCloudDataSetName(),
				null,
				LineOfSightDataType.NAME
		);
	}

	/**
	 * Load project file
	 */
	private void loadProjectFile(){
		rangeOfInterest.loadProjectFile(projectFile);
	}

	/**
	 * Saves the project-file
	 * 
	 * @param isNewVersion New version
	 */
	public final void saveProjectFile(boolean isNewVersion){
		// Saves under the point-cloud name; the isNewVersion flag is passed through as given.
		rangeOfInterest.saveProjectFile(
				projectFile,
				getPointCloudDataSetName(),
				null,
				LineOfSightDataType.NAME,
				isNewVersion
		);
	}
	
	/**
	 * Gets the PointCloud dataset
	 *
	 * @return The PointCloud dataset
	 */
	public final I_DataSet getPointCloudDataSet(){
		return pointCloudDataSet;
	}
	
	/**
	 * Gets the PointCloud CRS
	 *
	 * @return The PointCloud CRS
	 * @throws Exception Could not retrieve the dataset-description
	 */
	public final String getPointCloudCRS()throws Exception{
		// Needs an opened dataset; otherwise this throws NullPointerException.
		return pointCloudDataSet.getDataSetDescription().getCRS();
	}

	/**
	 * Gets the name of the PointCloud dataset
	 *
	 * @return The name of the PointCloud dataset
	 */
	public final String getPointCloudDataSetName(){
		return pointCloudDataSet.getDataSetName();
	}

	/**
	 * Gets the PointCloud-file
	 *
	 * @return The PointCloud-file
	 */
	public final File getPointCloudFile(){
		// Relative dataset names resolve against the working directory, as java.io.File does.
		return new File(getPointCloudDataSetName());
	}

	/**
	 * Gets the project-directory 
	 *
	 * @return The project-directory
	 */
	public final File getProjectDirectory(){
		return this.projectDirectory;
	}

	/**
	 * Gets the recent-file name
	 *
	 * @return Recent-file name
	 */
	public final String getRecentFileName(){
		// This is the project directory's path, not the OLOS file's path.
		return getProjectDirectory().getPath();
	}
	
	/**
	 * Checks whether the project-file has a detected-file
	 *
	 * @param projectFile The project-file
	 * @return Has a detected-file
	 */
	public static boolean hasDetectedFileWithProjectFile(File projectFile){
		// Assumes the project file sits directly in its project directory; uses the fixed
		// line-of-sight feature type, so no detector is needed.
		File projectDirectory = projectFile.getParentFile();
		File analyzeDirectory = ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
		return DetectionUtils.hasDetectedFile(
				DetectorManager.FEATURETYPE_LINE_OF_SIGHT, 
				analyzeDirectory
		);
	}
	
	/**
	 * Has a detected-file
	 *
	 * @return Boolean
	 */
	public final boolean hasDetectedFile(){
		// Needs an open project, because the feature type comes from the detector.
		return DetectionUtils.hasDetectedFile(
				getFeatureType(),
				getAnalyzeDirectory()
		);
	}
	
	/**
	 * Gets the number of detected-objects
	 *
	 * @return The number of detected-objects
	 */
	public final String getNumberOfDetectedObjects(){
		// Counted through this instance's orbitClient, which can be null if opening it failed.
		return DetectionUtils.getNumberOfDetectedObjects(
				orbitClient,
				getFeatureType(),
				getAnalyzeDirectory(), 
				null
		);
	}
}
