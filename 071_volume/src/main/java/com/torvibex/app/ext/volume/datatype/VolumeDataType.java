package com.torvibex.app.ext.volume.datatype;

import com.torvibex.app.ext.volume.control.ControlPanel;
import com.torvibex.app.ext.volume.model.VolumeDetector;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.detection.util.volume.VolumeUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.Color;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An Orbit Volumes project (.ovl) on a dataset (point cloud, TIN, DEM or areas): beside the dataset
 * a "volumes" directory holds numbered project directories, each with the project file, the fence
 * (the area whose volumes are computed), the detector parameters and the analyze directory where
 * the volume detector writes its results. The project keeps the reference the volumes are measured
 * from (a ground height or a 3D dataset) and the colours of cut and fill.
 */
public final class VolumeDataType {

	/** Extension of the project file. */
	public static final String TYPE = "ovl";
	/** Data type name. */
	public static final String NAME = "Orbit Volumes";
	/** User name. */
	public static final String USERNAME = "Volumes";
	/** Name of the extension directory beside the dataset. */
	public static final String EXTENSION = "volumes";

	/** Project file keys. */
	private static final String KEY_GROUND_HEIGHT_OPTION = "GroundHeightOption";
	private static final String KEY_REFERENCE_3D_DATASET = "Reference3DDataSet";
	private static final String KEY_REFERENCE_GROUND_HEIGHT = "ReferenceGroundHeight";
	private static final String KEY_COLOR_CUT = "ColorCut";
	private static final String KEY_COLOR_FILL = "ColorFill";

	/** Spatial type of point cloud datasets. */
	private static final int SPATIAL_TYPE_POINT_CLOUD = 70;

	private final ControlPanel controlPanel;
	private final RangeOfInterest rangeOfInterest;
	private VolumeDetector detector;
	private I_DataSet activeDataSet;
	private File extensionDirectory;
	private File projectDirectory;
	private File projectFile;

	private boolean groundHeightOption = true;
	private String reference3DDataSet;
	private double referenceGroundHeight;
	private Color colorCut = Color.CYAN;
	private Color colorFill = Color.BLUE;

	private SPath fence;
	private String fenceCRS;
	/** Volume above (cut) and below (fill) the reference, or null without results. */
	private MDouble[] results;

	/**
	 * @param controlPanel the control panel of the extension
	 */
	public VolumeDataType(ControlPanel controlPanel) {
		this.controlPanel = controlPanel;
		this.rangeOfInterest = new RangeOfInterest(controlPanel.getRangeOfInterestComponent());
	}

	// Project files.

	/**
	 * @param path the path of an extension directory
	 * @return its project file, or null when there is none
	 */
	public static File getPathOvlFile(String path) {
		return ManageProjectUtils.getPathFile(path, TYPE);
	}

	/**
	 * @param dataSetName the dataset
	 * @return the projects of the dataset
	 */
	public static ArrayList<OpenProject> getOvlFiles(String dataSetName) {
		return ManageProjectUtils.getProjectFiles(dataSetName, EXTENSION, TYPE);
	}

	/**
	 * @param projectFile a project file
	 * @return the dataset the project is on
	 */
	public static String getSourceFile(File projectFile) {
		return ManageProjectUtils.getSourceFile(projectFile, TYPE, EXTENSION);
	}

	/**
	 * @param projectFile a project file
	 * @return true when it is the file of this project
	 */
	public boolean sameOvlFile(File projectFile) {
		return this.projectFile != null && ManageProjectUtils.sameProjectFile(this.projectFile, projectFile);
	}

	/**
	 * @return the name of the project
	 */
	public String getNameProject() {
		return ManageProjectUtils.getNameProject(projectFile);
	}

	/**
	 * @return the project file
	 */
	public File getProjectFile() {
		return projectFile;
	}

	/**
	 * @return the project directory
	 */
	public File getProjectDirectory() {
		return projectDirectory;
	}

	/**
	 * @return the name the project is kept under in the recent projects: its directory
	 */
	public String getRecentFileName() {
		return projectDirectory.getPath();
	}

	/**
	 * @return the directory the volume detector writes its results in
	 */
	public File getAnalyzeDirectory() {
		return ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
	}

	/**
	 * @return the parameters file of the detector
	 */
	public File getParametersFile() {
		return PropertiesUtils.getParametersFile(PropertiesUtils.getParametersDirectory(projectDirectory));
	}

	/**
	 * @return the directory of the extension (its detector files)
	 */
	public File getExtensionDirectory() {
		return controlPanel.getExtensionDirectory();
	}

	/**
	 * @return the directory of the fence
	 */
	public File getFenceDirectory() {
		return FenceController.getFenceDirectory(projectDirectory);
	}

	// Opening and closing.

	/**
	 * Open the project of a dataset: a new one, or (isNewProject) the last one of the dataset when
	 * there is one. Errors are shown to the user.
	 *
	 * @param dataSet the dataset
	 * @param listener the listener of the parameter changes
	 * @param isNewProject true to reopen the dataset's last project, false for a new project
	 * @return true when the project is open
	 */
	public boolean openProject(I_DataSet dataSet, IParameterListener listener, boolean isNewProject) {
		if (dataSet == null) {
			Message.printError("VolumeDataType", "Dataset is 'null'");
			return false;
		}
		activeDataSet = dataSet;
		File dataSetFile = getFileActiveDataSet();
		if (!dataSetFile.exists()) {
			Message.printError("VolumeDataType", "Dataset '" + dataSetFile + "' does not exist");
			return false;
		}
		if (!setupDetector(listener)) {
			return false;
		}
		/* The extension directory beside the dataset, and a project directory in it. */
		extensionDirectory = ManageProjectUtils.createExtensionDirectory(dataSetFile, EXTENSION, ControlPanel.VOLUMES_DIALOG_TITLE);
		if (extensionDirectory == null) {
			return false;
		}
		projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, isNewProject, ControlPanel.VOLUMES_DIALOG_TITLE);
		if (projectDirectory == null) {
			return false;
		}
		openProjectDirectory();
		return true;
	}

	/**
	 * Open a project from its project file.
	 *
	 * @param projectFile the project file
	 * @param sourceFile the dataset of the project
	 * @param listener the listener of the parameter changes
	 * @return true when the project is open
	 */
	public boolean openProject(File projectFile, String sourceFile, IParameterListener listener) {
		try {
			I_DataSet dataSet = ManageProjectUtils.checkSourceResource(sourceFile, controlPanel.getOrbitClient(),
					controlPanel.getDataSetList(), ControlPanel.VOLUMES_DIALOG_TITLE);
			if (dataSet == null) {
				return false;
			}
			activeDataSet = dataSet;
			if (!setupDetector(listener)) {
				return false;
			}
			extensionDirectory = ManageProjectUtils.getExtensionDirectory(getFileActiveDataSet(), EXTENSION,
					ControlPanel.VOLUMES_DIALOG_TITLE);
			if (extensionDirectory == null) {
				return false;
			}
			projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, projectFile,
					ControlPanel.VOLUMES_DIALOG_TITLE);
			if (projectDirectory == null) {
				return false;
			}
			openProjectDirectory();
			return true;
		} catch (Exception e) {
			Message.printError("VolumeDataType", e, "Error while open project");
			return false;
		}
	}

	/** The volume detector with its parameters; false (and a message) when there is none. */
	private boolean setupDetector(IParameterListener listener) {
		FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_VOLUME,
				VolumeDetector.METHOD);
		if (featureDetector == null) {
			ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.VOLUMES_DIALOG_TITLE);
			return false;
		}
		detector = new VolumeDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
		DataKey[] detectorsProperties = PropertiesUtils.getDetectorsProperties(controlPanel.getProperties());
		if (detectorsProperties == null) {
			ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.VOLUMES_DIALOG_TITLE);
			return false;
		}
		/* The parameter list, the editable ones in their order, then the tables. */
		detector.createParameterListFromDetector();
		DataKey detectorProperties = PropertiesUtils.getDetectorProperties(detectorsProperties, detector.getFeatureType());
		ArrayList<String> editable = PropertiesUtils.getEditableParametersList(detectorProperties);
		detector.setEditModes(listener, editable);
		detector.sortParameterList(editable);
		detector.createPanels();
		return true;
	}

	/** The directories, parameters and project file of the project directory; the results shown. */
	private void openProjectDirectory() {
		ManageProjectUtils.printProjectDir(projectDirectory);
		for (File directory : new File[] {getAnalyzeDirectory(), PropertiesUtils.getParametersDirectory(projectDirectory),
				getFenceDirectory()}) {
			if (!directory.exists()) {
				directory.mkdir();
			}
		}
		/* The parameters of the project, or those requested for the detector. */
		File parametersFile = getParametersFile();
		if (parametersFile.exists()) {
			detector.setParameterListFromParametersInProjectDirectory(parametersFile);
		} else {
			detector.setParameterListFromParametersInUserDataPath(parametersFile);
		}
		/* The settings of the project file, which is made with the defaults when missing. */
		projectFile = ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
		if (projectFile.exists()) {
			loadSettings();
		} else {
			rangeOfInterest.createProjectFile(projectFile, getActiveDataSetName(), settings(), NAME);
		}
		loadResults();
		openDataSets();
	}

	/**
	 * Close the result datasets and release the project directory.
	 */
	public void closeProject() {
		if (detector != null) {
			closeDataSets();
		}
		if (projectDirectory != null) {
			DetectionUtils.releaseDirectory(projectDirectory);
		}
		detector = null;
		activeDataSet = null;
	}

	/**
	 * Close the datasets the detector wrote in the analyze directory.
	 */
	public void closeDataSets() {
		DetectionUtils.closeDataSetsSimplified(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());
	}

	/**
	 * Open the datasets the detector wrote in the analyze directory.
	 */
	public void openDataSets() {
		DetectionUtils.openDataSetsSimplified(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());
	}

	// Settings.

	/** The project's settings as project file properties. */
	private LinkedHashMap<String, Object> settings() {
		LinkedHashMap<String, Object> settings = new LinkedHashMap<String, Object>();
		settings.put(KEY_GROUND_HEIGHT_OPTION, Boolean.toString(groundHeightOption));
		settings.put(KEY_REFERENCE_3D_DATASET, reference3DDataSet);
		settings.put(KEY_REFERENCE_GROUND_HEIGHT, Double.toString(referenceGroundHeight));
		settings.put(KEY_COLOR_CUT, Colors.toString(colorCut));
		settings.put(KEY_COLOR_FILL, Colors.toString(colorFill));
		return settings;
	}

	/** Read the project's settings from its project file. */
	private void loadSettings() {
		LinkedHashMap<String, Object> properties = rangeOfInterest.loadProjectFile(projectFile);
		if (properties == null) {
			return;
		}
		groundHeightOption = Numbers.getBoolean(text(properties, KEY_GROUND_HEIGHT_OPTION), true);
		String reference = text(properties, KEY_REFERENCE_3D_DATASET);
		reference3DDataSet = (reference == null || reference.isEmpty()) ? null : reference;
		referenceGroundHeight = Numbers.getDouble(text(properties, KEY_REFERENCE_GROUND_HEIGHT), 0.0);
		colorCut = Colors.parseColor(text(properties, KEY_COLOR_CUT), colorCut);
		colorFill = Colors.parseColor(text(properties, KEY_COLOR_FILL), colorFill);
	}

	private static String text(LinkedHashMap<String, Object> properties, String key) {
		Object value = properties.get(key);
		return (value == null) ? null : value.toString();
	}

	/**
	 * Write the settings in the project file.
	 *
	 * @param isNewVersion true to stamp the project file with the current date (an analysis starts)
	 */
	public void saveSettings(boolean isNewVersion) {
		if (projectFile == null) {
			return;
		}
		rangeOfInterest.saveProjectFile(projectFile, getActiveDataSetName(), settings(), NAME, isNewVersion);
	}

	/**
	 * @return true when the volumes are measured from a ground height
	 */
	public boolean isGroundHeightOption() {
		return groundHeightOption;
	}

	/** Measure the volumes from a ground height. */
	public void setGroundHeightOption() {
		groundHeightOption = true;
	}

	/** Measure the volumes from a 3D dataset. */
	public void set3DDataSetOption() {
		groundHeightOption = false;
	}

	/**
	 * @return the name of the 3D dataset the volumes are measured from, or null
	 */
	public String getReference3DDataSet() {
		return reference3DDataSet;
	}

	/**
	 * @param dataSetName the name of the 3D dataset the volumes are measured from (null for none)
	 */
	public void setReference3DDataSet(String dataSetName) {
		reference3DDataSet = dataSetName;
	}

	/**
	 * @return the ground height the volumes are measured from
	 */
	public double getReferenceGroundHeight() {
		return referenceGroundHeight;
	}

	/**
	 * @param height the ground height the volumes are measured from
	 */
	public void setReferenceGroundHeight(double height) {
		referenceGroundHeight = height;
	}

	/**
	 * @return the reference ground height of the viewers, 0 without viewers
	 */
	public double getDefaultReferenceGroundHeight() {
		ViewingManager viewingManager = controlPanel.getDesktop().getViewingManager();
		return (viewingManager == null) ? 0.0 : viewingManager.getReferenceGroundHeight();
	}

	/**
	 * @return the colour of cut volumes
	 */
	public Color getColorCut() {
		return colorCut;
	}

	/**
	 * @param color the colour of cut volumes, kept in the project file
	 */
	public void setColorCut(Color color) {
		colorCut = color;
		saveSettings(false);
	}

	/**
	 * @return the colour of fill volumes
	 */
	public Color getColorFill() {
		return colorFill;
	}

	/**
	 * @param color the colour of fill volumes, kept in the project file
	 */
	public void setColorFill(Color color) {
		colorFill = color;
		saveSettings(false);
	}

	// The dataset.

	/**
	 * @return the dataset of the project
	 */
	public I_DataSet getActiveDataSet() {
		return activeDataSet;
	}

	/**
	 * @return the name of the dataset of the project, or null
	 */
	public String getActiveDataSetName() {
		return (activeDataSet == null) ? null : activeDataSet.getDataSetName();
	}

	/**
	 * @return the file of the dataset of the project
	 */
	public File getFileActiveDataSet() {
		return new File(getActiveDataSetName());
	}

	/**
	 * @return true when the dataset of the project is a point cloud
	 */
	public boolean isPointCloudDataSet() {
		return activeDataSet != null && DataSetDescription.getSpatialType(activeDataSet) == SPATIAL_TYPE_POINT_CLOUD;
	}

	/**
	 * @return the datasets of the project itself (fence, results): they hold no project and are no
	 *         reference
	 */
	public ArrayList<String> getBlackListDataSets() {
		ArrayList<String> names = new ArrayList<String>();
		if (projectDirectory != null) {
			addFiles(projectDirectory, names);
		}
		return names;
	}

	private static void addFiles(File directory, ArrayList<String> names) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addFiles(file, names);
			} else {
				names.add(file.getPath());
			}
		}
	}

	// The fence.

	/**
	 * @param fenceDataSet the dataset of the fence (null for no fence)
	 */
	public void setFence(I_DataSet fenceDataSet) {
		fence = FenceController.getFence(fenceDataSet);
		fenceCRS = null;
		if (fenceDataSet != null) {
			try {
				fenceCRS = fenceDataSet.getDataSetDescription().getCRS();
			} catch (Exception e) {
				Message.printError("VolumeDataType", e, "Error while reading the CRS of the fence");
			}
		}
	}

	/**
	 * @return the fence, or null
	 */
	public SPath getFence() {
		return fence;
	}

	/**
	 * @return the CRS of the fence
	 */
	public String getFenceCRS() {
		return fenceCRS;
	}

	/**
	 * @return true when the project has a fence
	 */
	public boolean hasFence() {
		return fence != null;
	}

	/**
	 * @return the surface of the fence, as text with its unit
	 */
	public String getFenceSurface() {
		return ControlManager.getAreaSurface(fence, fenceCRS);
	}

	/**
	 * The horizontal plane at a height over the fence of a project.
	 *
	 * @param dataType the project
	 * @param height the height
	 * @return the plane in the CRS of the fence, or null without a fence placed in a CRS
	 */
	public static CRSSpatialObject getGroundPlane(VolumeDataType dataType, double height) {
		if (dataType == null || dataType.fence == null || dataType.fenceCRS == null) {
			return null;
		}
		SpatialBounds bounds = new SpatialBounds();
		dataType.fence.addBounds(bounds);
		CoordinateModel model = CoordinateModel.CM_3D;
		SPath plane = new SPath(model);
		plane.moveTo(model.createXYZ(bounds.getMinX(), bounds.getMinY(), height));
		plane.lineTo(model.createXYZ(bounds.getMaxX(), bounds.getMinY(), height));
		plane.lineTo(model.createXYZ(bounds.getMaxX(), bounds.getMaxY(), height));
		plane.lineTo(model.createXYZ(bounds.getMinX(), bounds.getMaxY(), height));
		plane.close();
		return new CRSSpatialObject(dataType.fenceCRS, new SpatialArea(plane));
	}

	// The results.

	/**
	 * Read the volumes the detector wrote in the analyze directory (none when it wrote none).
	 */
	public void loadResults() {
		results = VolumeUtils.readResults(MultisetWriteSimplified.getProjectMainResultsFile(getAnalyzeDirectory()));
	}

	/**
	 * @return the cut volume (above the reference), or "" without results
	 */
	public String getCutValue() {
		return (results == null) ? "" : format(cut());
	}

	/**
	 * @return the fill volume (below the reference), or "" without results
	 */
	public String getFillValue() {
		return (results == null) ? "" : format(fill());
	}

	/**
	 * @return cut minus fill, or "" without results
	 */
	public String getDeltaValue() {
		return (results == null) ? "" : format(cut() - fill());
	}

	/**
	 * @return cut plus fill, or "" without results
	 */
	public String getSumValue() {
		return (results == null) ? "" : format(cut() + fill());
	}

	private double cut() {
		return Math.abs(results[0].doubleValue());
	}

	private double fill() {
		return Math.abs(results[1].doubleValue());
	}

	/** A volume with three decimals and its unit, the same on every platform. */
	private static String format(double volume) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		DecimalFormat format = new DecimalFormat("0.000", symbols);
		return format.format(volume) + " m\u00b3";
	}

	/**
	 * @return the detector of the project
	 */
	public VolumeDetector getDetector() {
		return detector;
	}
}
