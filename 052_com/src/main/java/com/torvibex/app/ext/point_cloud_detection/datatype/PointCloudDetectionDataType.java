/*
 * Holds the settings of one point cloud detection run and derives result files from them. The
 * settings are the source (a single file or a directory, with an optional dataset name and
 * subfolder recursion), optional selection files, and a target location, name and CRS with three
 * flags for boxes, seed points and voxels. The settings are filled from a Properties object by
 * openProjectFromTaskManager or openProjectFromTool, written back with getProperties, and cleared
 * by reset through openProject and closeProject. Result paths are built from the target location
 * and name with fixed suffixes. These paths feed existence checks, object counts through the orbit
 * client, and opening or closing results in the panel's data set list. Methods that need the
 * control panel return null or do nothing when it is null, as in the command line tool.
 */
package com.torvibex.app.ext.point_cloud_detection.datatype;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.point_cloud_detection.control.ControlPanel;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Data type management for 'Point Cloud Detection' process.
 */
public final class PointCloudDetectionDataType {

	// Accessible point cloud file formats
	public final static String[] SOURCE_FORMATS = new String[] { "opc" };

	// Accessible point cloud description
	public final static String[] SOURCE_DESCRIPTIONS = new String[] { "Orbit Point Cloud" };

	// Accessible point cloud selection files formats
	public static final String[] SOURCE_SELECTION_FORMATS = new String[] {

		// Orbit Point Cloud Selection
		"ops",

		// Temporary file
		"tmp" };

	// Accessible point cloud selection files description
	public static final String[] SOURCE_SELECTION_DESCRIPTIONS = new String[] {

		// Orbit Point Cloud Selection
		"Orbit Point Cloud Selection",

		// Temporary file
		"Temporary File" };

	// Control panel
	private ControlPanel controlPanel;

	// Client
	private I_OrbitClient orbitClient;

	// Point cloud
	private int    sourceOption;
	/**
	 * sourceFile is used while sourceOption is 0 and sourceDirectory while it is 1; the setters
	 * only store 0 or 1, but a value read from properties is stored unchecked.
	 */
	private String sourceFile;
	private String sourceDirectory;
	private String sourceDataSetName;
	private boolean includeSourceSubfolders;

	// Point cloud selection
	private boolean usePointCloudSelectionFiles;
	/**
	 * selectionOption uses the same scheme: 0 picks selectionFile, 1 picks selectionDirectory, and
	 * any other value picks neither.
	 */
	private int     selectionOption;
	private String  selectionFile;
	private String  selectionDirectory;
	private boolean includeSelectionSubfolders;

	// Result
	private String  targetLocation;
	/**
	 * Together with targetLocation this forms every result file name, e.g. location "/out" and
	 * name "run1" give "/out/run1_boxes.ovf".
	 */
	private String  targetName;
	private String targetCRS;
	/**
	 * These three flags decide which result files are expected, opened, counted and checked for
	 * existence.
	 */
	private boolean optionGetBoxes;
	private boolean optionGetSeedPoints;
	private boolean optionGetVoxels;


	// Constructor
	public PointCloudDetectionDataType(ControlPanel controlPanel) {
		// The panel may be null; each panel-based method below checks for null first, except
		// hasInventoryTheme and hasAssetResource, which reach the panel only when the source is a
		// directory with a dataset name.
		this.controlPanel = controlPanel;
	}

	// Gets the extension directory
	public final File getExtensionDirectory() {
		if (controlPanel == null) {
			return null;
		}
		return controlPanel.getExtensionDirectory();
	}

	// Gets the inventory suite extension
	public final InventorySuiteClient getInventorySuiteExtension() {
		if (controlPanel == null) {
			return null;
		}
		// The extension is looked up through the panel's application each time the method is
		// called; the asset inventory lookup below works the same way.
		return controlPanel.getApplication().findExtension(InventorySuiteClient.class);
	}

	// Gets the asset inventory extension
	public final AssetInventoryClient getAssetInventoryExtension() {
		if (controlPanel == null) {
			return null;
		}
		return controlPanel.getApplication().findExtension(AssetInventoryClient.class);
	}

	// Gets the output files
	private static File[] getOutputFiles(String location, String name, boolean optionGetBoxes, boolean optionGetSeedPoints, boolean optionGetVoxels) {

		// Result
		ArrayList<File> files = new ArrayList<File>();

		// File of boxes
		if (optionGetBoxes) {
			// getFileBoxes returns null when the location or name is null, so the array can be
			// shorter than the number of set flags, and it is empty when both are null.
			File boxesFile = getFileBoxes(location, name);
			if (boxesFile != null) {
				files.add(boxesFile);
			}
		}

		// File of seed points
		if (optionGetSeedPoints) {
			File seedPointsFile = getFileSeedPoints(location, name);
			if (seedPointsFile != null) {
				files.add(seedPointsFile);
			}
		}

		// File of voxels
		if (optionGetVoxels) {
			File voxelsFile = getFileVoxels(location, name);
			if (voxelsFile != null) {
				files.add(voxelsFile);
			}
		}

		// Returns
		return files.toArray(new File[] {} );
	}

	// Closes the result opened files in the data set list
	public final void closeDataSets() {
		if (controlPanel == null) {
			return;
		}
		// All three possible result files are closed regardless of the current flags, so results
		// opened under earlier flag values are closed too.
		File[] files = getOutputFiles(targetLocation, targetName, true, true, true);
		DetectionUtils.closeDataSets(controlPanel.getOrbitClient(),files);
	}

	// Opens the result files in the data set list
	public final void openDataSets() {
		if (controlPanel == null) {
			return;
		}
		// Only the files whose flag is set are opened, unlike closeDataSets above.
		File[] files = getOutputFiles(targetLocation, targetName, optionGetBoxes, optionGetSeedPoints, optionGetVoxels);
		DetectionUtils.openDataSets(controlPanel.getOrbitClient(), files);
	}

	// Initializes variables
	private void reset() {

		// Point cloud
		sourceOption = 0;
		// The source goes back to the file option with no paths; sourceOption is set to 0 on the
		// line above.
		sourceFile = null;
		sourceDirectory = null;
		sourceDataSetName = null;
		includeSourceSubfolders = false;

		// Point cloud selection
		usePointCloudSelectionFiles = false;
		selectionOption = 0;
		selectionFile = null;
		selectionDirectory = null;
		includeSelectionSubfolders = false;

		// Result
		targetLocation = null;
		targetName = null;
		targetCRS = null;
		// Each output flag defaults to true only when the panel has the matching detector; with a
		// null panel all three become false.
		optionGetBoxes = (controlPanel != null) && (controlPanel.getBoxDetector() != null);
		optionGetSeedPoints = (controlPanel != null) && (controlPanel.getSeedPointDetector() != null);
		optionGetVoxels = (controlPanel != null) && (controlPanel.getVoxelDetector() != null);
	}

	// Closes a project
	public final void closeProject() {

		// Reinitialize datatype
		reset();

		// closeProject resets the settings first and then closes the client; the orbitClient
		// reference is kept after the close.
		PointCloudDetectionDataType that = this;

		try {

			// Close client
			if (that.orbitClient != null) {
				// A failure while closing is printed and not thrown, so callers always see
				// closeProject complete normally.
				that.orbitClient.close();
			}

		} catch (Exception ex) {
			Message.printError("PointCloudDetectionDataType",ex,"Error while close orbit client");
		}
	}

	// Opens a project
	public final void openProject() {

		// Reinitialize datatype
		reset();

		PointCloudDetectionDataType that = this;

		try {

			// Create client
			that.orbitClient = OrbitClientFactory.create();

			// Open client
			that.orbitClient.open();

		} catch (Exception ex) {
			Message.printError("PointCloudDetectionDataType",ex,"Error while open orbit client");
		}
	}

	// Opens a project from properties (Task Manager)
	public final boolean openProjectFromTaskManager(Properties properties) {

		// Point cloud
		this.sourceOption = readSourceOption(properties);
		// A missing string key leaves the field null; integer and boolean keys fall back to 0 or
		// false in the read helpers below.
		this.sourceFile = properties.getProperty("source_file", null);
		this.sourceDirectory = properties.getProperty("source_directory", null);
		this.sourceDataSetName = properties.getProperty("source_datasetname", null);
		this.includeSourceSubfolders = readIncludeSourceSubfolders(properties);

		// Point clouds selection
		this.usePointCloudSelectionFiles = readUseSelectionFiles(properties);
		this.selectionOption = readSelectionOption(properties);
		this.selectionFile = properties.getProperty("selection_file", null);
		this.selectionDirectory = properties.getProperty("selection_directory", null);
		this.includeSelectionSubfolders = readIncludeSelectionSubfolders(properties);

		// Result
		this.targetLocation = properties.getProperty("target_location", null);
		this.targetName = properties.getProperty("target_name", null);
		this.targetCRS = properties.getProperty("target_crs", null);
		// Each output flag becomes true only when its key is present and parses as true, so an
		// empty Properties object turns all three flags off.
		this.optionGetBoxes = readOptionGetBoxes(properties);
		this.optionGetSeedPoints = readOptionGetSeedPoints(properties);
		this.optionGetVoxels = readOptionGetVoxels(properties);

		// Information
		Message.print("PointCloudDetectionDataType","Datatype is opened");

		// Returns
		return true;
	}

	// Opens a project from properties (Tool)
	public final boolean openProjectFromTool(Properties properties) {

		// Point cloud
		this.sourceOption = readSourceOption(properties);
		// Reads exactly the same keys as openProjectFromTaskManager, so a properties file saved by
		// getProperties can be loaded by either path.
		this.sourceFile = properties.getProperty("source_file", null);
		this.sourceDirectory = properties.getProperty("source_directory", null);
		this.sourceDataSetName = properties.getProperty("source_datasetname", null);
		this.includeSourceSubfolders = readIncludeSourceSubfolders(properties);

		// Point clouds selection
		this.usePointCloudSelectionFiles = readUseSelectionFiles(properties);
		this.selectionOption = readSelectionOption(properties);
		this.selectionFile = properties.getProperty("selection_file", null);
		this.selectionDirectory = properties.getProperty("selection_directory", null);
		this.includeSelectionSubfolders = readIncludeSelectionSubfolders(properties);

		// Result
		this.targetLocation = properties.getProperty("target_location", null);
		this.targetName = properties.getProperty("target_name", null);
		this.targetCRS = properties.getProperty("target_crs", null);
		this.optionGetBoxes = readOptionGetBoxes(properties);
		this.optionGetSeedPoints = readOptionGetSeedPoints(properties);
		this.optionGetVoxels = readOptionGetVoxels(properties);

		// Information
		Message.print("PointCloudDetectionDataType","Datatype is opened");

		// Returns
		return true;
	}

	// Gets the properties
	public final Properties getProperties() {

		// Properties
		Properties properties = new Properties();

		// Point cloud
		properties.setProperty("source_option", "" + this.sourceOption);
		// Null strings are skipped because Properties, being a Hashtable, rejects null values.
		if (this.sourceFile != null) {
			properties.setProperty("source_file", this.sourceFile);
		}
		if (this.sourceDirectory != null) {
			properties.setProperty("source_directory", this.sourceDirectory);
		}
		if (this.sourceDataSetName != null) {
			properties.setProperty("source_datasetname", this.sourceDataSetName);
		}
		properties.setProperty("include_source_subfolders", "" + this.includeSourceSubfolders);

		// Point cloud selection
		properties.setProperty("use_selection_files", "" + this.usePointCloudSelectionFiles);
		properties.setProperty("selection_option", "" + this.selectionOption);
		if (this.selectionFile != null) {
			properties.setProperty("selection_file", this.selectionFile);
		}
		if (this.selectionDirectory != null) {
			properties.setProperty("selection_directory", this.selectionDirectory);
		}
		properties.setProperty("include_selection_subfolders", "" + this.includeSelectionSubfolders);

		// Result
		properties.setProperty("target_location", this.targetLocation);
		// target_location, target_name and target_crs are set without a null check, so all three
		// must be non-null here; Properties.setProperty throws NullPointerException for a null
		// value.
		properties.setProperty("target_name", this.targetName);
		properties.setProperty("target_crs", this.targetCRS);
		properties.setProperty("get_boxes", "" + this.optionGetBoxes);
		properties.setProperty("get_seed_points", "" + this.optionGetSeedPoints);
		properties.setProperty("get_voxels", "" + this.optionGetVoxels);

		// Returns
		return properties;
	}

	// Point cloud
	private static int readSourceOption(final Properties properties) {
		// A missing key becomes the text "null" through the concatenation before parsing, and 0,
		// the file option, is passed as the fallback.
		return Numbers.getInteger("" + properties.getProperty("source_option", null), 0);
	}
	private static boolean readIncludeSourceSubfolders(final Properties properties) {
		// Uses get rather than getProperty, so only entries stored in the table itself are seen,
		// not any defaults chained behind it.
		return Numbers.getBoolean("" + properties.get("include_source_subfolders"), false);
	}

	// Point cloud selection
	private static boolean readUseSelectionFiles(final Properties properties) {
		return Numbers.getBoolean("" + properties.get("use_selection_files"), false);
	}
	private static int readSelectionOption(final Properties properties) {
		return Numbers.getInteger("" + properties.getProperty("selection_option", null), 0);
	}
	private static boolean readIncludeSelectionSubfolders(final Properties properties) {
		return Numbers.getBoolean("" + properties.get("include_selection_subfolders"), false);
	}

	// Result
	private static boolean	readOptionGetBoxes(final Properties properties) {
		// The null check keeps a missing key from reaching the parser as "null", and the result is
		// false unless the value parses as true.
		Object optionGetBoxes = properties.get("get_boxes");
		return ((optionGetBoxes != null) && (Numbers.getBoolean(optionGetBoxes.toString(), false)));
	}
	private static boolean	readOptionGetSeedPoints(final Properties properties) {
		Object optionGetSeedPoints = properties.get("get_seed_points");
		return ((optionGetSeedPoints != null) && (Numbers.getBoolean(optionGetSeedPoints.toString(), false)));
	}
	private static boolean	readOptionGetVoxels(final Properties properties) {
		Object optionGetVoxels = properties.get("get_voxels");
		return ((optionGetVoxels != null) && (Numbers.getBoolean(optionGetVoxels.toString(), false)));
	}

	// Checks if the folder has result files
	public static boolean hasResults(final Properties properties) {

		// Result
		String targetLocation = properties.getProperty("target_location", null);
		// Returns false when the target location or name is missing, because no result path can be
		// built without both.
		if (targetLocation == null) {
			return false;
		}
		targetLocation = targetLocation.toString();

		// Result
		String targetName = properties.getProperty("target_name", null);
		if (targetName == null) {
			return false;
		}
		targetName = targetName.toString();

		// Result
		boolean optionGetBoxes = true;
		boolean optionGetSeedPoints = true;
		boolean optionGetVoxels = true;

		// Files exist
		if (readOptionGetBoxes(properties)) {
			optionGetBoxes = getFileBoxes(targetLocation,targetName).exists();
		}
		if (readOptionGetSeedPoints(properties)) {
			optionGetSeedPoints = getFileSeedPoints(targetLocation,targetName).exists();
		}
		if (readOptionGetVoxels(properties)) {
			optionGetVoxels = getFileVoxels(targetLocation,targetName).exists();
		}

		// Returns
		return (optionGetBoxes && optionGetSeedPoints && optionGetVoxels);
	}

	// Gets the point clouds file list
	public final ArrayList<String> getSourceFiles() {
		// Option 0 lists the single source file without recursion, option 1 lists the directory
		// and honours the subfolder flag, and any other value gives an empty list.
		if (isSourceFileOption()) {
			return ManageProjectUtils.getFileList(getSourceFile(), SOURCE_FORMATS, false);
		} else if (PointCloudDetectionDataType.this.isSourceDirOption()) {
			return ManageProjectUtils.getFileList(getSourceDirectory(), SOURCE_FORMATS, getIncludeSourceSubfolders());
		} else {
			return new ArrayList<String>();
		}
	}

	// Gets the point  clouds selection files file list
	public final ArrayList<String> getSelectionFiles() {
		// Same rule as getSourceFiles, but matching the selection extensions ops and tmp.
		if (isSelectionFileOption()) {
			return ManageProjectUtils.getFileList(getSelectionFile(), SOURCE_SELECTION_FORMATS, false);
		} else if (isSelectionDirOption()) {
			return ManageProjectUtils.getFileList(getSelectionDirectory(), SOURCE_SELECTION_FORMATS, getIncludeSelectionSubfolders());
		} else {
			return new ArrayList<String>();
		}
	}

	// Checks if the source is an inventory theme
	public final boolean hasInventoryTheme() {
		// The dataset name is resolved in the panel's data set list, and only a theme item counts;
		// hasAssetResource below applies the same lookup to asset items.
		if (isSourceDirOption() && hasSourceDataSetName()) {
			DataSetItem dsitem = controlPanel.getDataSetList().find(getSourceDataSetName());
			if ((dsitem != null) && (dsitem.isThemeItem())) {
				return true;
			}
		}
		return false;
	}

	// Checks if the source has an asset resource
	public final boolean hasAssetResource() {
		if (isSourceDirOption() && hasSourceDataSetName()) {
			DataSetItem dsitem = controlPanel.getDataSetList().find(getSourceDataSetName());
			if ((dsitem != null) && (dsitem.isAssetItem())) {
				return true;
			}
		}
		return false;
	}

	// Check if has a temporary point cloud selection file
	public final boolean hasTemporaryPointCloudSelectionFile() {

		// Source file
		if (!isSourceFileOption()) {
			return false;
		}

		// Point cloud selection files
		if (!getUsePointCloudSelectionFiles()) {
			return false;
		}
		if (!isSelectionFileOption()) {
			return false;
		}

		// Tmp
		if (hasSelectionFile() && (Files.hasExtension(getSelectionFile(), "tmp"))) {
			return true;
		}

		// Returns
		return false;
	}

	// Gets the source location
	public final String getSourceLocation() {
		// Any option other than 0 returns the directory, including out-of-range values read from
		// properties.
		if (isSourceFileOption()) {
			return sourceFile;
		} else {
			return sourceDirectory;
		}
	}

	// Gets the target write current folder
	public final File getTargetWriteDirectory() {
		// Returns null instead of a File built from a null path when no target location is set.
		if (this.targetLocation == null) {
			return null;
		}
		return new File(this.targetLocation);
	}

	// Point cloud
	public final void setSourceFileOption() {
		sourceOption = 0;
	}
	public final boolean isSourceFileOption() {
		// 0 is also the value reset and the property readers fall back to, so the file option is
		// the default.
		if (sourceOption == 0) {
			return true;
		}
		return false;
	}
	public final void setSourceDirOption() {
		sourceOption = 1;
	}
	public final boolean isSourceDirOption() {
		if (sourceOption == 1) {
			return true;
		}
		return false;
	}
	public final void setSourceFile(final String sourceFile) {
		this.sourceFile = sourceFile;
	}
	public final String getSourceFile() {
		return sourceFile;
	}
	public final boolean hasSourceFile() {
		if (sourceFile != null) {
			return true;
		}
		return false;
	}
	public final void setSourceDirectory(final String sourceDirectory) {
		this.sourceDirectory = sourceDirectory;
	}
	public final String getSourceDirectory() {
		return sourceDirectory;
	}
	public final boolean hasSourceDirectory() {
		if (sourceDirectory != null) {
			return true;
		}
		return false;
	}
	public final void setSourceDataSetName(final String sourceDataSetName) {
		this.sourceDataSetName = sourceDataSetName;
	}
	public final String getSourceDataSetName() {
		return sourceDataSetName;
	}
	public final boolean hasSourceDataSetName() {
		if (sourceDataSetName != null) {
			return true;
		}
		return false;
	}

	// Point cloud
	public final void setIncludeSourceSubfolders(final boolean includeSourceSubfolders) {
		this.includeSourceSubfolders = includeSourceSubfolders;
	}
	public final boolean getIncludeSourceSubfolders() {
		return includeSourceSubfolders;
	}

	// Point clouds selection
	public final void setUsePointCloudSelectionFiles(final boolean usePointCloudSelectionFiles) {
		this.usePointCloudSelectionFiles = usePointCloudSelectionFiles;
	}
	public final boolean getUsePointCloudSelectionFiles() {
		return usePointCloudSelectionFiles;
	}
	public final void setSelectionFileOption() {
		this.selectionOption = 0;
	}
	public final boolean isSelectionFileOption() {
		if (selectionOption == 0) {
			return true;
		}
		return false;
	}
	public final void setSelectionDirOption() {
		this.selectionOption = 1;
	}
	public final boolean isSelectionDirOption() {
		if (selectionOption == 1) {
			return true;
		}
		return false;
	}
	public final void setSelectionFile(final String selectionFile) {
		this.selectionFile = selectionFile;
	}
	public final String getSelectionFile() {
		return selectionFile;
	}
	public final boolean hasSelectionFile() {
		if (selectionFile != null) {
			return true;
		}
		return false;
	}
	public final void setSelectionDirectory(final String selectionDirectory) {
		this.selectionDirectory = selectionDirectory;
	}
	public final String getSelectionDirectory() {
		return this.selectionDirectory;
	}
	public final boolean hasSelectionDirectory() {
		if (selectionDirectory != null) {
			return true;
		}
		return false;
	}
	public final void setIncludeSelectionSubfolders(final boolean includeSelectionSubfolders) {
		this.includeSelectionSubfolders = includeSelectionSubfolders;
	}
	public final boolean getIncludeSelectionSubfolders() {
		return this.includeSelectionSubfolders;
	}

	// Result
	public final void setTargetLocation(final String targetLocation) {
		this.targetLocation = targetLocation;
	}
	public final String getTargetLocation() {
		return targetLocation;
	}
	public final boolean hasTargetLocation() {
		if (targetLocation != null) {
			return true;
		}
		return false;
	}
	public final void setTargetName(final String targetName) {
		this.targetName = targetName;
	}
	public final String getTargetName() {
		return targetName;
	}
	public final boolean hasTargetName() {
		if (targetName != null) {
			return true;
		}
		return false;
	}
	public final void setTargetCRS(final String targetCRS) {
		this.targetCRS = targetCRS;
	}
	public final String getTargetCRS() {
		return targetCRS;
	}
	public final boolean hasTargetCRS() {
		if (targetCRS != null) {
			return true;
		}
		return false;
	}
	public final void setOptionGetBoxes(final boolean optionGetBoxes) {
		this.optionGetBoxes = optionGetBoxes;
	}
	public final boolean getOptionGetBoxes() {
		return optionGetBoxes;
	}
	public final void setOptionGetSeedPoints(final boolean optionGetSeedPoints) {
		this.optionGetSeedPoints = optionGetSeedPoints;
	}
	public final boolean getOptionGetSeedPoints() {
		return optionGetSeedPoints;
	}
	public final void setOptionGetVoxels(final boolean optionGetVoxels) {
		this.optionGetVoxels = optionGetVoxels;
	}
	public final boolean getOptionGetVoxels() {
		return optionGetVoxels;
	}

	// Counts objects
	private static String countObjects(I_OrbitClient client, File file) {
		try {
			// Returns " - " for a missing file, "0" when the data set cannot be opened, the count
			// when it opens, and "error" on any exception, including a null client when no project
			// was opened.
			if ((file == null) || (!file.exists())) {
				return " - ";
			}
			String countObjectsString = "0";
			I_DataSet temporaryDataSetResult;
			temporaryDataSetResult = client.openDataSet(file.getPath());
			if (temporaryDataSetResult != null) {
				countObjectsString = "" + temporaryDataSetResult.getObjectCount();
				// The data set is closed right after counting, so the count leaves nothing open in
				// the client.
				client.closeDataSet(file.getPath());
			}
			return countObjectsString;
		} catch (Exception e) {
			Message.printError("PointCloudDetectionDataType",e,"Error while get number of objects.");
			return "error";
		}
	}

	// Inventory objects ('boxes')

	// Gets the boxes file
	public static File getFileBoxes(String targetLocation, String targetName) {
		if ((targetLocation == null) || (targetName == null)) {
			return null;
		}
		// Boxes are written as <targetName>_boxes.ovf inside targetLocation, e.g.
		// "run1_boxes.ovf".
		return new File(targetLocation, targetName + "_boxes.ovf");
	}

	// Gets the number of boxes
	public final String getNumberOfBoxes() {
		// " - " marks an output that was not requested, which keeps it apart from "0", an empty
		// result.
		if (!optionGetBoxes) {
			return " - ";
		}
		return countObjects(orbitClient, getFileBoxes(targetLocation,targetName));
	}

	// Check if has boxes
	public final boolean hasBoxes() {

		// Result
		if (!optionGetBoxes) {
			return false;
		}

		// Get file
		File boxesFile = getFileBoxes(targetLocation,targetName);

		// Checks
		if ((boxesFile != null) && (boxesFile.exists())) {
			// True only when boxes were requested and their file exists on disk.
			return true;
		}

		// Returns
		return false;
	}

	// Seed points

	// Gets the seed points file
	public static File getFileSeedPoints(String targetLocation, String targetName) {
		if ((targetLocation == null) || (targetName == null)) {
			return null;
		}
		// Seed points use the suffix _seedpoints.ovf in the same location as the boxes.
		return new File(targetLocation, targetName + "_seedpoints.ovf");
	}

	// Gets the number of seed points
	public final String getNumberOfSeedPoints() {
		if (!optionGetSeedPoints) {
			return " - ";
		}
		return countObjects(orbitClient,getFileSeedPoints(targetLocation,targetName));
	}

	// Check if has seed points
	public final boolean hasSeedPoints() {

		// Result
		if (!optionGetSeedPoints) {
			return false;
		}

		// Get file
		File seedPointsFile = getFileSeedPoints(targetLocation,targetName);

		// Checks
		if ((seedPointsFile != null) && (seedPointsFile.exists())) {
			return true;
		}

		// Returns
		return false;
	}

	// Voxels

	// Gets the voxels file
	public static File getFileVoxels(String targetLocation, String targetName) {
		if ((targetLocation == null) || (targetName == null)) {
			return null;
		}
		// Voxels use the suffix _voxels.ovf in the same location.
		return new File(targetLocation, targetName + "_voxels.ovf");
	}

	// Gets the number of voxels
	public final String getNumberOfVoxels() {
		if (!optionGetVoxels) {
			return " - ";
		}
		return countObjects(orbitClient,getFileVoxels(targetLocation,targetName));
	}

	// Check if has voxels
	public final boolean hasVoxels() {

		// Result
		if (!optionGetVoxels) {
			return false;
		}

		// Get file
		File voxelsFile = getFileVoxels(targetLocation,targetName);

		// Checks
		if ((voxelsFile != null) && (voxelsFile.exists())) {
			// True only when voxels were requested and their file exists on disk; the seed point
			// check above follows the same rule.
			return true;
		}

		// Returns
		return false;
	}
}
