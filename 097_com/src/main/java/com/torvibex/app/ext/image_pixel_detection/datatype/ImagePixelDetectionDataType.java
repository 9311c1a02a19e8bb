/*
 * Keeps the state of one image pixel detection session: the project file, its "PointCloud"
 * dataset, a pixel-coordinate detector and a segmentation detector, integer option codes, the
 * target location and CRS, and cached annotation counts. A session starts with openProject, which
 * builds the parameter panels from the control panel's properties and opens an Orbit client, or
 * with openProjectFromTaskManager, which restores the options from Properties in the format
 * getProperties writes; closeProject ends it. annotationOption decides which detector
 * getFeatureType and getFeatureDetector use. That feature type and getTargetWriteDirectory then
 * locate the datasets and output files that the open, close, has and number methods act on. Static
 * overloads let task code load pixel objects or segmentations and parse properties without an
 * instance.
 */
package com.torvibex.app.ext.image_pixel_detection.datatype;

import com.torvibex.app.ext.image_pixel_detection.control.ControlPanel;
import com.torvibex.app.ext.image_pixel_detection.model.ImagePixelDetectionDetector;
import com.torvibex.app.ext.image_pixel_detection.model.ImageSegmentationDetectionDetector;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.ImageSegmentation;
import com.torvibex.detection.detector.pixels.PixelUtil;
import com.torvibex.detection.detector.pixels.PixelsNotConverted;
import com.torvibex.detection.model.DetectorAllParametersWindow2;
import com.torvibex.detection.model.DetectorObject;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetReadAdvanced;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Mutable per-panel session state. The open methods and the option setters fill the fields.
 * closeProject sets the project references back to null but keeps the option codes and the two
 * counts.
 */
public final class ImagePixelDetectionDataType {

	// Control panel
	private ControlPanel controlPanel;

	// Orbit-Client
	private I_OrbitClient orbitClient;

	// Project and dataset
	private String projectFileName;
	/**
	 * Dataset registered under "PointCloud" in the project; in openProject its description also
	 * supplies the default target CRS.
	 */
	private I_DataSet pointCloudDataSet;

	// Detectors
	private ImagePixelDetectionDetector imagePixelDetector;
	/**
	 * Both detectors are created by either open method; annotationOption 0 selects the pixel
	 * detector and any other value selects the segmentation detector.
	 */
	private ImageSegmentationDetectionDetector imageSegmentationDetector;

	// Parameter-files
	private File pixelParametersFile;
	/**
	 * Resolved lazily by their getters and cached; closeProject clears them so the next project
	 * resolves its own files.
	 */
	private File segmentationParametersFile;

	// Options
	private int annotationOption;
	/**
	 * Codes as used by the option methods: annotationOption 0 pixel annotations, 1 2D
	 * segmentations; sourceOption 0 coordinates, 1 bounds; mismatchOption 0 init, 1 latest, 2
	 * previous; targetOption 0 3D coordinates, 1 3D boxes.
	 */
	private int sourceOption;
	private boolean useCenter;
	private int mismatchOption;
	private int targetOption;

	// Number
	private int numberOfAnnotations;
	/**
	 * -1 means "not checked yet". Each count's setter resets the other to -1, so at most one count
	 * is current at a time.
	 */
	private int numberOfSegmentationFiles;

	// Properties
	private String targetLocation;
	/**
	 * Directory path used for output, or null; the CRS is stored as "" by openProject when the
	 * dataset has none.
	 */
	private String targetCRS;



	/** Single constructor */
	public ImagePixelDetectionDataType(ControlPanel controlPanel) {
		this.controlPanel = controlPanel;

		// Same defaults the static getProperty* parsers fall back to, so a fresh instance and one
		// restored from empty Properties behave alike.
		this.annotationOption = 0;
		this.sourceOption = 0;
		this.useCenter = false;
		this.mismatchOption = 0;
		this.targetOption = 0;

		// Starting at -1 makes getNumberOf* return "" and no*Checked return true until a count is
		// set.
		this.numberOfAnnotations = -1;
		this.numberOfSegmentationFiles = -1;
	}


	public final File getExtensionDirectory() {
		return controlPanel.getExtensionDirectory();
	}

	public final String getFeatureType() {
		// Uses the detector chosen by annotationOption, so both detectors must exist, i.e. a
		// project must have been opened.
		if (annotationOption == 0)
			return imagePixelDetector.getFeatureType();
		else
			return imageSegmentationDetector.getFeatureType();
	}

	public final FeatureDetector getFeatureDetector() {
		if (annotationOption == 0)
			return imagePixelDetector.getFeatureDetector();
		else
			return imageSegmentationDetector.getFeatureDetector();
	}


	/**
	 * Closes the feature-type datasets in the target write directory, then every ".opc" dataset in
	 * the folder that holds the main point cloud file. The feature type depends on
	 * annotationOption, so call this with the same option that was active for openDataSets.
	 */
	public final void closeDataSets() {
		DetectionUtils.closeDataSetsAdvanced(
			controlPanel.getOrbitClient(),
			getFeatureType(),
			getTargetWriteDirectory()
		);

		File mainPointCloudFile = MultisetReadAdvanced.getProjectMainPointCloudFile(
			getTargetWriteDirectory(), false
		);
		DetectionUtils.closeDataSetsInDirectory(
			controlPanel.getOrbitClient(),
			mainPointCloudFile.getParentFile(),
			".opc"
		);
	}

	/**
	 * Mirror of closeDataSets. The datasets are opened first so that findMainDataSetAdvanced can
	 * find the main one, which is then made active in the control panel's dataset list.
	 */
	public final void openDataSets() {
		DetectionUtils.openDataSetsAdvanced(
			controlPanel.getOrbitClient(),
			getFeatureType(),
			getTargetWriteDirectory()
		);

		File mainPointCloudFile = MultisetReadAdvanced.getProjectMainPointCloudFile(
			getTargetWriteDirectory(), false
		);
		DetectionUtils.openDataSetsInDirectory(
			controlPanel.getOrbitClient(),
			mainPointCloudFile.getParentFile(),
			".opc"
		);

		I_DataSet mainDataSet = DetectionUtils.findMainDataSetAdvanced(
			controlPanel.getOrbitClient(),
			getFeatureType(),
			getTargetWriteDirectory()
		);
		ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(), mainDataSet);
	}



	/**
	 * closeDataSets runs before the fields are cleared, because it derives the target directory
	 * from projectFileName and targetLocation.
	 */
	public final void closeProject() {
		// Close dataset
		closeDataSets();

		// Remove objects
		this.projectFileName = null;
		this.pointCloudDataSet = null;
		this.imagePixelDetector = null;
		this.imageSegmentationDetector = null;
		this.pixelParametersFile = null;
		this.segmentationParametersFile = null;
		this.targetLocation = null;
		this.targetCRS = null;

		// Shutdown Orbit-Client
		try {
			// A close failure is only logged; the project fields above are already cleared by
			// then.
			if (orbitClient != null) orbitClient.close();
		} catch (Exception e) {
			Message.printError("ImagePixelDetectionDataType", e, "Error while close orbit client");
		}
	}





	/**
	 * Returns null both when no server project exists and when loading throws, so openProject
	 * reports "No project found!" for either case.
	 */
	private static Project getProjectFromServer(final String projectFileName) {
		try {
			ServerProject serverProject = ServerProject.loadProject(projectFileName);
			if (serverProject == null) return null;

			return serverProject.getProject();
		} catch (Exception e) {
			Message.printError("ImagePixelDetectionDataType", e, "Error while get Mapping Resource.");
			return null;
		}
	}


	/**
	 * Steps in order: load the project, require the PointCloud dataset, build the pixel detector
	 * and its panels, build the segmentation detector and its panels, open the Orbit client, then
	 * derive target location and CRS. Returns true only when both detectors got parameters. An
	 * early false leaves the fields assigned so far in place.
	 */
	public final boolean openProject(final String projectFileName, final IParameterListener parameterListener) {
		try {
			// Server project
			Project project = getProjectFromServer(projectFileName);
			if (project == null) {
				Message.printError("ImagePixelDetectionDataType", "No project found!");
				return false;
			}

			// The stored file name comes from the loaded project, not from the argument.
			this.projectFileName = project.getProjectFileName();
			this.pointCloudDataSet = project.getDataSet("PointCloud");
			if (pointCloudDataSet == null) {
				Message.printError("ImagePixelDetectionDataType", "Point Cloud dataset not exists");
				return false;
			}



			// Detector for image pixel detection
			// ----------------------------------

			// Get feature detector for pixel detection
			FeatureDetector pixelFeatureDetector = DetectorManager.getFeatureDetector(
				DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT,
				"automated"
			);
			if (pixelFeatureDetector == null) {
				ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.IMAGE_PIXEL_DETECTION_DIALOG_TITLE);
				return false;
			}

			// Detector
			this.imagePixelDetector = new ImagePixelDetectionDetector(pixelFeatureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
			Message.print("ImagePixelDetectionDataType", "Image pixel detector : " + imagePixelDetector.getLabel());


			// Detector parameters
			boolean pixelParametersFound;

			// The detector properties come from the control panel's DataKey; a null list means no
			// parameters, which aborts the open.
			DataKey manage = controlPanel.getProperties();
			ImagePixelDetectionDetector detector = imagePixelDetector;
			IParameterListener listener = parameterListener;
			DataKey datakey = manage;

			DataKey[] detectorsProperties = PropertiesUtils.getDetectorsProperties(datakey);
			if (detectorsProperties == null) {
				Message.printWarning("ImagePixelDetectionDataType", "No detectors-properties found (pixel)");
				pixelParametersFound = false;
			} else {
				// Order matters: the parameter list is built from the detector, then edit modes
				// are applied from the editable parameters of the entry matching its feature type,
				// then the list is sorted, and only then are panels created from it.
				detector.createParameterListFromDetector();
				DataKey properties = PropertiesUtils.getDetectorProperties(
					detectorsProperties,
					detector.getFeatureType()
				);



				ArrayList parameterList = PropertiesUtils.getEditableParametersList(properties);
				detector.setEditModes(listener, parameterList);
				detector.sortParameterList(parameterList);
				detector.createPanels();
				pixelParametersFound = true;
			}
			if (!pixelParametersFound) {
				// No parameters found!!
				ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.IMAGE_PIXEL_DETECTION_DIALOG_TITLE);
				return false;
			}





			// Detector for image segmentation
			// -------------------------------

			// Get feature detector for segmentation detection
			FeatureDetector segmentationFeatureDetector = DetectorManager.getFeatureDetector(
				DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT,
				"automated"
			);
			if (segmentationFeatureDetector == null) {
				ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.IMAGE_PIXEL_DETECTION_DIALOG_TITLE);
				return false;
			}

			// Detector
			this.imageSegmentationDetector = new ImageSegmentationDetectionDetector(segmentationFeatureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
			Message.print("ImagePixelDetectionDataType", "Image segmentation detector : " + imageSegmentationDetector.getLabel());


			// Detector parameters
			boolean segmentationParametersFound;

			// Same steps for the segmentation detector, looked up by its own feature type in the
			// same control panel properties.
			DataKey manage2 = controlPanel.getProperties();
			ImageSegmentationDetectionDetector detector2 = imageSegmentationDetector;
			IParameterListener listener2 = parameterListener;
			DataKey datakey2 = manage2;

			DataKey[] detectorsProperties2 = PropertiesUtils.getDetectorsProperties(datakey2);
			if (detectorsProperties2 == null) {
				Message.printWarning("ImagePixelDetectionDataType", "No detectors-properties found (pixel)");
				segmentationParametersFound = false;
			} else {
				detector2.createParameterListFromDetector();
				DataKey properties2 = PropertiesUtils.getDetectorProperties(
					detectorsProperties2,
					detector2.getFeatureType()
				);



				ArrayList parameterList2 = PropertiesUtils.getEditableParametersList(properties2);
				detector2.setEditModes(listener2, parameterList2);
				detector2.sortParameterList(parameterList2);
				detector2.createPanels();
				segmentationParametersFound = true;
			}
			if (!segmentationParametersFound) {
				// No parameters found!!
				ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.IMAGE_PIXEL_DETECTION_DIALOG_TITLE);
				return false;
			}







			// Open Orbit-Client
			try {
				this.orbitClient = OrbitClientFactory.create();
				this.orbitClient.open();
			} catch (Exception e) {
				Message.printError("ImagePixelDetectionDataType", e, "Error while open orbit client");
			}

			// Default target is the folder of the project file, e.g. a project file
			// "/data/p/project.xml" gives "/data/p".
			this.targetLocation = (new File(this.projectFileName)).getParentFile().getAbsolutePath();

			// A missing CRS becomes "", so hasTargetCRS is true after every successful
			// openProject.
			String crs = this.pointCloudDataSet.getDataSetDescription().getCRS();
			if (crs == null) crs = "";
			this.targetCRS = crs;


			return true;
		} catch (Exception e) {
			Message.printError("ImagePixelDetectionDataType", e, "Error while open datatype.");
			return false;
		}
	}

	/**
	 * Non-interactive open. It builds no parameter panels, shows no dialogs and opens no Orbit
	 * client. Options, target location and CRS come from the Properties; location and CRS stay
	 * null when their keys are absent. projectFileName is stored before any check, so a false
	 * return can still leave it set.
	 */
	public final boolean openProjectFromTaskManager(final String projectFileName, final Properties properties) {
		try {
			// Server project
			this.projectFileName = projectFileName;

			// Stops here when ManageProjectUtils.hasSourceFile rejects the project file.
			if (!ManageProjectUtils.hasSourceFile(this.projectFileName)) return false;

			ServerProject serverProject = ServerProject.loadProject(this.projectFileName);
			if (serverProject == null) {
				Message.printError("ImagePixelDetectionDataType", "No server project found.");
				return false;
			}
			Project project = serverProject.getProject();
			if (project == null) {
				Message.printError("ImagePixelDetectionDataType", "No project found.");
				return false;
			}

			this.pointCloudDataSet = project.getDataSet("PointCloud");
			// Continues only when ManageProjectUtils.cantOpenSourceDataSet returns true for the
			// PointCloud dataset.
			if (!ManageProjectUtils.cantOpenSourceDataSet(this.pointCloudDataSet)) return false;

			// Detector for image pixel detection
			// get feature detector for pixel detection
			FeatureDetector pixelFeatureDetector = DetectorManager.getFeatureDetector(
				DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT,
				"automated"
			);
			if (pixelFeatureDetector == null) {
				return false;
			}

			// Image pixel detection detector
			this.imagePixelDetector = new ImagePixelDetectionDetector(pixelFeatureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
			Message.print("ImagePixelDetectionDataType", "Image pixel detector : " + imagePixelDetector.getLabel());

			// Detector for image segmentation detection
			// get feature detector for segmentation detection
			FeatureDetector segmentationFeatureDetector = DetectorManager.getFeatureDetector(
				DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT,
				"automated"
			);
			if (segmentationFeatureDetector == null) {
				return false;
			}

			// Image segmentation detection detector
			this.imageSegmentationDetector = new ImageSegmentationDetectionDetector(segmentationFeatureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
			Message.print("ImagePixelDetectionDataType", "Image segmentation detector : " + imageSegmentationDetector.getLabel());


			// Uses the same keys and defaults that getProperties writes, so a Properties produced
			// by getProperties restores the same options and targets.
			this.annotationOption = getPropertyAnnotationOption(properties);
			this.sourceOption = getPropertySourceOption(properties);
			this.useCenter = getPropertyUseCenter(properties);
			this.mismatchOption = getPropertyMismatchOption(properties);
			this.targetOption = getPropertyTargetOption(properties);
			this.targetLocation = getPropertyTargetLocation(properties);
			this.targetCRS = getPropertyTargetCRS(properties);


			Message.print("ImagePixelDetectionDataType", "Datatype is opened");

			return true;
		} catch (Exception e) {
			Message.printError("ImagePixelDetectionDataType", e, "Error while open project from task manager");
			return false;
		}
	}




	/**
	 * Option codes are written as decimal strings and useCenter as "true" or "false". Null target
	 * values are skipped because Properties, being a Hashtable, rejects null values.
	 */
	public final Properties getProperties() {
		// Get properties
		Properties properties = new Properties();

		// Annotation option
		properties.setProperty("annotation_option", "" + annotationOption);

		// Source option
		properties.setProperty("source_option", "" + sourceOption);

		// Use center
		properties.setProperty("use_center", "" + useCenter);

		// Mismatch option
		properties.setProperty("mismatch_option", "" + mismatchOption);

		// Target option
		properties.setProperty("target_option", "" + targetOption);

		// Target location
		if (targetLocation != null) properties.setProperty("target_location", targetLocation);

		// Target CRS
		if (targetCRS != null) properties.setProperty("target_crs", targetCRS);

		return properties;
	}


	public static int getPropertyAnnotationOption(final Properties properties) {
		// A missing key parses as "0", so absent options default to 0.
		return Numbers.getInteger(properties.getProperty("annotation_option", "0"), 0);
	}

	public static int getPropertySourceOption(final Properties properties) {
		return Numbers.getInteger(properties.getProperty("source_option", "0"), 0);
	}

	public static boolean getPropertyUseCenter(final Properties properties) {
		// A missing key yields false.
		return Numbers.getBoolean(properties.getProperty("use_center", "false"), false);
	}

	public static int getPropertyMismatchOption(final Properties properties) {
		return Numbers.getInteger(properties.getProperty("mismatch_option", "0"), 0);
	}

	public static int getPropertyTargetOption(final Properties properties) {
		return Numbers.getInteger(properties.getProperty("target_option", "0"), 0);
	}

	public static String getPropertyTargetLocation(final Properties properties) {
		// Null when the key is absent; openProjectFromTaskManager then keeps a null target
		// location.
		return properties.getProperty("target_location", null);
	}

	public static String getPropertyTargetCRS(final Properties properties) {
		return properties.getProperty("target_crs", null);
	}

	/**
	 * Unlike getPropertyTargetLocation this uses get, so defaults chained into the Properties are
	 * not consulted, and a non-String value is returned through toString.
	 */
	public static String getTargetLocation(Properties properties) {
		Object value = properties.get("target_location");
		if (value == null) return null;
		return value.toString();
	}


	/**
	 * Recomputed on every call from targetLocation (null allowed) and projectFileName under the
	 * "image_pixel_detection" extension name. Calling setTargetLocation after openDataSets
	 * therefore makes closeDataSets look in the new directory.
	 */
	public final File getTargetWriteDirectory() {

		return ManageProjectUtils.getExtensionTargetDirectory(
			(targetLocation == null ? null : new File(targetLocation)), projectFileName, "image_pixel_detection"
		);
	}


	// ---------
	// GET / SET
	// ---------
	public final I_DataSet getPointCloudDataSet() {
		return pointCloudDataSet;
	}

	public final String getProjectFileName() {
		return projectFileName;
	}

	public final ImagePixelDetectionDetector getImagePixelDetector() {
		return imagePixelDetector;
	}

	public final ImageSegmentationDetectionDetector getImageSegmentationDetector() {
		return imageSegmentationDetector;
	}

	/**
	 * The file is resolved once. The preferenceManager argument matters only on the first call;
	 * later calls return the cached file. The pixel detector must already exist.
	 */
	public final File getPixelParametersFile(final PreferenceManager preferenceManager) {
		if (pixelParametersFile == null) {
			PreferenceDetector prefDetector = new PreferenceDetector(preferenceManager);
			pixelParametersFile = PropertiesUtils.getDetectorFile(new DetectorObject(imagePixelDetector.getFeatureDetector(), prefDetector));
		}
		return pixelParametersFile;
	}

	public final File getSegmentationParametersFile(final PreferenceManager preferenceManager) {
		if (segmentationParametersFile == null) {
			PreferenceDetector prefDetector = new PreferenceDetector(preferenceManager);
			segmentationParametersFile = PropertiesUtils.getDetectorFile(new DetectorObject(imageSegmentationDetector.getFeatureDetector(), prefDetector));
		}
		return segmentationParametersFile;
	}

	/**
	 * Returns the window's own map after printing it; no copy is made here.
	 */
	public final TreeMap<String, Object> getDetectorParameters(DetectorAllParametersWindow2 window) {
		TreeMap<String, Object> parameters = window.getAllParameters();
		PropertiesUtils.printParameters(parameters);
		return parameters;
	}



	// ----------------------------------
	// Get Pixel Detection Data / Objects
	// ----------------------------------
	public final PixelDetectionObject[] getPixelDetectionObjects(final boolean keepSame) {
		// Delegates with the instance's current options and target directory.
		return getPixelDetectionObjects(keepSame, projectFileName, annotationOption, sourceOption, mismatchOption, getTargetWriteDirectory());
	}

	/**
	 * Only annotationOption 0 is accepted. mismatchOption 0 builds objects from the image files
	 * (keepSame passed through). Options 1 and 2 read the pixels-not-converted file in
	 * targetDirectory, with the last flag false for 1 and true for 2. Any other mismatch value
	 * returns null. Project load failures return before the busy cursor is set.
	 */
	public static PixelDetectionObject[] getPixelDetectionObjects(
		final boolean keepSame, final String projectFileName, final int annotationOption, final int sourceOption, final int mismatchOption, final File targetDirectory
	) {
		try {
			// Init
			// ----
			if (annotationOption != 0) {
				Message.printError("ImagePixelDetectionDataType", "Annotation option is incorrect!! --> " + annotationOption);
				return null;
			}

			Message.print("ImagePixelDetectionDataType", "Get pixel detection objects with project filename = " + projectFileName + " (mismatch-option=" + mismatchOption + ")");

			// Get server project
			ServerProject serverProject = ServerProject.loadProject(projectFileName);
			if (serverProject == null) return null;
			Project project = serverProject.getProject();
			if (project == null) return null;



			// Get pixel detection objects
			// ---------------------------
			CursorManager.setBusyCursor();


			PixelDetectionObject[] pixelDetectionObjects = null;

			if (mismatchOption == 0) {
				pixelDetectionObjects = PixelsManager.getPixelDetectionObjectsWithImageFiles(
					keepSame,
					project,
					sourceOption
				);
			} else if (mismatchOption == 1) {
				// Without a target directory the error is logged and the result stays null.
				if (targetDirectory != null) {
					pixelDetectionObjects = PixelsManager.getPixelDetectionObjectsFromPixelsNotConvertedFile(
						project,
						sourceOption,
						targetDirectory.getPath(),
						false
					);
				} else {
					Message.printError("ImagePixelDetectionDataType", "No target write directory!");
				}
			} else if (mismatchOption == 2) {
				if (targetDirectory != null) {
					pixelDetectionObjects = PixelsManager.getPixelDetectionObjectsFromPixelsNotConvertedFile(
						project,
						sourceOption,
						targetDirectory.getPath(),
						true
					);
				} else {
					Message.printError("ImagePixelDetectionDataType", "No target write directory!");
				}
			}

			if (pixelDetectionObjects != null) {
				Message.print("ImagePixelDetectionDataType", "Number of pixel detection objects = " + pixelDetectionObjects.length);
			} else {
				Message.print("ImagePixelDetectionDataType", "No pixel detection objects found!");
			}
			Message.print("ImagePixelDetectionDataType", "Done with getting pixel detection objects");
			// The busy cursor is cleared on both the normal path and the exception path.
			CursorManager.clearBusyCursor();



			// End
			// ---
			return pixelDetectionObjects;
		} catch (Exception e) {
			CursorManager.clearBusyCursor();
			Message.printError("ImagePixelDetectionDataType", e, "Error while get pixel detection objects");
			return null;
		}
	}




	// ------------------------------
	// Get Image Segmentation Objects
	// ------------------------------
	public final ImageSegmentation[] getImageSegmentations(final ArrayList<String> filteredFrameNumbers) {
		return getImageSegmentations(projectFileName, annotationOption, filteredFrameNumbers);
	}

	/**
	 * Only annotationOption 1 is accepted; filteredFrameNumbers is passed unchanged to
	 * SegmentationManager, and a null project returns before the busy cursor is set.
	 */
	public static ImageSegmentation[] getImageSegmentations(final String projectFileName, final int annotationOption, final ArrayList<String> filteredFrameNumbers) {
		try {
			// Init
			// ----
			if (annotationOption != 1) {
				Message.printError("ImagePixelDetectionDataType", "Annotation option is incorrect!! --> " + annotationOption);
				return null;
			}

			Message.print("ImagePixelDetectionDataType", "Get image segmentations with project filename = " + projectFileName);

			// Get server project
			ServerProject serverProject = ServerProject.loadProject(projectFileName);
			if (serverProject == null) return null;
			Project project = serverProject.getProject();
			if (project == null)return null;



			// Get image segmentations
			// -----------------------
			CursorManager.setBusyCursor();


			ImageSegmentation[] imageSegmentations = SegmentationManager.getImageSegmentationsWithImageFiles(
				project,
				filteredFrameNumbers
			);


			if (imageSegmentations != null) {
				Message.print("ImagePixelDetectionDataType", "Number of image segmentations = " + imageSegmentations.length);
			} else {
				Message.print("ImagePixelDetectionDataType", "No image segmentations found!");
			}
			Message.print("ImagePixelDetectionDataType", "Done with getting image segmentations");
			// The busy cursor is cleared on both the normal path and the exception path.
			CursorManager.clearBusyCursor();



			// End
			// ---
			return imageSegmentations;
		} catch (Exception e) {
			CursorManager.clearBusyCursor();
			Message.printError("ImagePixelDetectionDataType", e, "Error while get image segmentations");
			return null;
		}
	}





	// -------
	// Options
	// -------
	public final int getAnnotationOption() {
		return this.annotationOption;
	}

	public final int getSourceOption() {
		return this.sourceOption;
	}


	/**
	 * The pixel setters always write both codes, so switching away from segmentation also resets
	 * sourceOption.
	 */
	public final void setOptionPixelCoordinates() {
		this.annotationOption = 0;
		this.sourceOption = 0;
	}

	public final boolean optionPixelCoordinates() {
		// True only when both codes are 0.
		if (annotationOption == 0 &&
			sourceOption == 0) {
			return true;
		} else return false;
	}


	public final void setOptionPixelBounds() {
		this.annotationOption = 0;
		this.sourceOption = 1;
	}

	/**
	 * True only for annotation 0 with source 1.
	 */
	public final boolean optionPixelBounds() {
		if (annotationOption == 0 &&
			sourceOption == 1) {
			return true;
		} else return false;
	}


	public final void setOption2DSegmentations() {
		// sourceOption is reset to 0 here, but option2DSegmentations ignores it.
		this.annotationOption = 1;
		this.sourceOption = 0;
	}

	public final boolean option2DSegmentations() {
		// Checks annotationOption alone, so any sourceOption value counts.
		if (annotationOption == 1) {
			return true;
		} else return false;
	}


	public final void setOptionUseCenter(final boolean option) {
		this.useCenter = option;
	}

	public final boolean optionUseCenter() {
		return this.useCenter;
	}



	public final int getMismatchOption() {
		return this.mismatchOption;
	}

	/**
	 * Mismatch 0: build pixel objects from image files, see getPixelDetectionObjects.
	 */
	public final void setOptionInit() {
		this.mismatchOption = 0;
	}

	public final void setOptionLatestMismatch() {
		// Mismatch 1: reads the pixels-not-converted file with the flag false.
		this.mismatchOption = 1;
	}

	public final void setOptionPreviousMismatch() {
		// Mismatch 2: reads the pixels-not-converted file with the flag true.
		this.mismatchOption = 2;
	}

	public final boolean optionInit() {
		if (mismatchOption == 0) return true;
		else return false;
	}

	public final boolean optionLatestMismatch() {
		if (mismatchOption == 1) return true;
		else return false;
	}

	public final boolean optionPreviousMismatch() {
		if (mismatchOption == 2) return true;
		else return false;
	}



	public final void setTargetLocation(final String targetLocation) {
		this.targetLocation = targetLocation;
	}

	public final String getTargetLocation() {
		return this.targetLocation;
	}

	public final boolean hasTargetLocation() {
		// Only a null check; any non-null string counts as a location.
		if (this.targetLocation != null) return true;
		else return false;
	}


	public final void setTargetCRS(final String targetCRS) {
		this.targetCRS = targetCRS;
	}

	public final String getTargetCRS() {
		return this.targetCRS;
	}

	public final boolean hasTargetCRS() {
		// True after openProject, which stores "" when the dataset reports no CRS.
		if (this.targetCRS != null) return true;
		else return false;
	}



	public final void setOption3DCoordinates() {
		// Target option 0 maps to spatial option 1 in getTargetSpatialOption.
		this.targetOption = 0;
	}

	public final boolean option3DCoordinates() {
		if (targetOption == 0) return true;
		else return false;
	}


	public final void setOption3DBoxes() {
		// Target option 1 maps to spatial option 7 in getTargetSpatialOption.
		this.targetOption = 1;
	}

	public final boolean option3DBoxes() {
		if (targetOption == 1) return true;
		else return false;
	}

	public final int getTargetSpatialOption() {
		return getTargetSpatialOption(targetOption);
	}

	/**
	 * Maps targetOption 0 to 1 and 1 to 7; every other code yields -1, which callers receive
	 * unchanged.
	 */
	public static int getTargetSpatialOption(int targetOption) {
		if (targetOption == 0) {
			return 1;
		} else if (targetOption == 1) {
			return 7;
		}
		return -1;
	}



	/**
	 * Marks the segmentation count as unchecked and sums getNumberOfPixelObjects over all objects.
	 * Example: objects holding 2, 0 and 5 pixel objects give 7. Null or empty input gives 0,
	 * meaning checked with none found: hasAnnotations is false and noAnnotationsChecked is false.
	 */
	public final void setNumberOfAnnotations(final PixelDetectionObject[] pixelDetectionObjects) {
		this.numberOfSegmentationFiles = -1;
		this.numberOfAnnotations = 0;

		if (pixelDetectionObjects == null || pixelDetectionObjects.length == 0) return;

		int size = 0;
		for (int i=0; i<pixelDetectionObjects.length; i++) {
			PixelDetectionObject detectionObject = pixelDetectionObjects[i];
			size += detectionObject.getNumberOfPixelObjects();
		}
		this.numberOfAnnotations = size;
	}

	public final String getNumberOfAnnotations() {
		// "" distinguishes "not checked" from a checked count of "0".
		if (numberOfAnnotations < 0) return "";
		return "" + numberOfAnnotations;
	}

	public final boolean hasAnnotations() {
		if (numberOfAnnotations > 0) return true;
		else return false;
	}

	public final boolean noAnnotationsChecked() {
		if (numberOfAnnotations < 0) return true;
		else return false;
	}



	/**
	 * Mirror of setNumberOfAnnotations over getNumberOfFiles; e.g. segmentations with 4 and 1
	 * files give 5, and null or empty input gives 0.
	 */
	public final void setNumberOfSegmentationFiles(final ImageSegmentation[] imageSegmentations) {
		this.numberOfAnnotations = -1;
		this.numberOfSegmentationFiles = 0;

		if (imageSegmentations == null || imageSegmentations.length == 0) return;

		int size = 0;
		for (int i=0; i<imageSegmentations.length; i++) {
			ImageSegmentation imageSegmentation = imageSegmentations[i];
			size += imageSegmentation.getNumberOfFiles();
		}
		this.numberOfSegmentationFiles = size;
	}

	public final String getNumberOfSegmentationFiles() {
		// "" distinguishes "not checked" from a checked count of "0".
		if (numberOfSegmentationFiles < 0) return "";
		return "" + numberOfSegmentationFiles;
	}

	public final boolean hasSegmentationFiles() {
		if (numberOfSegmentationFiles > 0) return true;
		else return false;
	}

	public final boolean noSegmentationFilesChecked() {
		if (numberOfSegmentationFiles < 0) return true;
		else return false;
	}



	// ----------
	// Has detected file with project file and feature-type
	// ----------
	public static boolean hasDetectedFileWithProjectFile(String projectToOpen, String projectFileName) {
		// Uses projectToOpen as the target location and always checks the pixel-coordinate feature
		// type, whatever annotation option a session has.
		File targetDirectory = ManageProjectUtils.getExtensionTargetDirectory(new File(projectToOpen), projectFileName, "image_pixel_detection");
		return DetectionUtils.hasDetectedFile(DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT, targetDirectory);
	}


	// ----------
	// Has detected file with feature-type
	// ----------
	public final boolean hasDetectedFile() {
		// The feature type follows annotationOption, so the answer changes when the option
		// changes.
		return DetectionUtils.hasDetectedFile(getFeatureType(), getTargetWriteDirectory());
	}

	public final String getNumberOfDetectedObjects() {
		// orbitClient is null unless openProject created it; openProjectFromTaskManager never sets
		// it.
		return DetectionUtils.getNumberOfDetectedObjects(orbitClient, getFeatureType(), getTargetWriteDirectory(), null);
	}

	public final boolean hasPixelsNotConvertedFile() {
		// Looks for the pixels-not-converted file in the current target write directory.
		return PixelUtil.hasPixelsNotConvertedFile(getTargetWriteDirectory());
	}

	public final boolean hasPixelsNotConvertedPreviousFile() {
		// Same lookup for the previous pixels-not-converted file.
		return PixelUtil.hasPixelsNotConvertedPreviousFile(getTargetWriteDirectory());
	}

	public final String getNumberOfPixelsNotConverted() {
		return PixelUtil.getNumberOfPixelsNotConverted(getTargetWriteDirectory());
	}

	public final PixelsNotConverted getPixelsNotConverted(final boolean latest) {
		File targetDirectory = getTargetWriteDirectory();
		// Returns null without a target directory; latest is passed through to PixelUtil
		// unchanged.
		if (targetDirectory == null) return null;
		return PixelUtil.getPixelsNotConverted(targetDirectory.getPath(), latest);
	}


}
