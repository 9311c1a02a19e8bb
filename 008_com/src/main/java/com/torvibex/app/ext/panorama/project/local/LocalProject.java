/*
 * Manages a "local" panorama project that lives in files on disk. It lazily opens and caches the
 * panorama, planar and point cloud datasets behind one lock. It resolves each photo's attributes,
 * image file names, projection, local coordinate system and image, optionally blurring or erasing
 * parts of the image. Version 1 projects are read through an extra "_panorama.ini" properties file
 * and configured attribute names, while later versions use merged "locations" datasets from
 * numbered photo folders and fixed "Attributes" names. It also builds and caches the setup and
 * import wizards that edit the project. resetResources (also reached through close) releases the
 * opened datasets so they reload on next use.
 */
package com.torvibex.app.ext.panorama.project.local;

import com.torvibex.app.ext.mapping.client.ImagePixelPreferencesManager;
import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.mapping.util.pointcloud.LocalPointCloud;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.mapping.util.underground.UndergroundUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.wizard.AnnotationsStep;
import com.torvibex.app.ext.panorama.project.local.wizard.CalculatePanTiltStep;
import com.torvibex.app.ext.panorama.project.local.wizard.DeleteMissingPanoramaStep;
import com.torvibex.app.ext.panorama.project.local.wizard.DeleteMissingPlanarStep;
import com.torvibex.app.ext.panorama.project.local.wizard.GenericSetupWizard;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportCameraStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportDtmStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportE57Step2;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportExifStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportGprStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportMeshStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportOrthoStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositionsFromJPEGComment;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositionsStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPointCloudStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPointCloudStep2;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportTrajectoryStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportTrajectoryStep2;
import com.torvibex.app.ext.panorama.project.local.wizard.MetaDataStep;
import com.torvibex.app.ext.panorama.project.local.wizard.MoveImagesStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ReprocessStep;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.panorama.util.ImageFetcher;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.app.ext.panorama.util.mesh.MeshMappingUtils;
import com.torvibex.app.ext.panorama.util.ortho.OrthoUtils;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.dataset.StandardGroup;
import com.torvibex.orbit.core.dataset.transform.MergedDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedModel;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.image.images.FileImageMR;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.memory.MemoryUser;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.container.TableOfContentStep;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Implementation of a local photo project
 * 
 */
public class LocalProject implements ProjectType, MemoryUser {

	/**
	 * Name of the project type
	 */
	public static final String TYPE = "local";

	/**
	 * Description of the project type
	 */
	public static final String TYPE_DESCRIPTION = Settings.getLanguage("ext_panorama.local.type.description", "Local");
	
	/**
	 * Owner of the project
	 */
	protected ProjectManager projectManager;

	/**
	 * The generic project
	 */
	protected Project project;

	/**
	 * Extra properties loaded from the ini file
	 */
	protected Properties properties;
	
	/**
	 * Lock object used when loading resources
	 */
	private Object syncLock = new Object();
	
	/**
	 * The current panorama merged data set
	 */
	private MergedDataSet panoramaMergedDataSet;
	
	/**
	 * The current panorama dataset
	 */
	private I_DataSet panoramaDataSet;
	
	/**
	 * Flag set to true if the panorama dataset was looked for
	 */
	private boolean panoramaLoaded;

	/**
	 * Cache used to load panoramas more quickly
	 */
	private ArrayList<ObjectWrapper> panoramaCache;

	/**
	 * The current planar merged data set
	 */
	private MergedDataSet planarMergedDataSet;

	/**
	 * The current planar dataset
	 */
	private I_DataSet planarDataSet;

	/**
	 * Flag set to true if the planar dataset was looked for
	 */
	private boolean planarLoaded;
	
	/**
	 * Cache used to load planar photos more quickly
	 */
	private ArrayList<ObjectWrapper> planarCache;

	/**
	 * The current point cloud dataset
	 */
	private I_DataSet pointCloudDataSet;

	/**
	 * The current trajectory list
	 */
	private Trajectory[] trajectories;

	/**
	 * Manage the blurring of the different images
	 */
	private BlurManager blurManager;

	/**
	 * Manage the erase of a part of the images
	 */
	private EraseManager eraseManager;

	/**
	 * Used to load remote content through HTTP
	 */
	private URLDownloader urlDownloader;

	/**
	 * the wizard used to add a panorama project in the panorama project 1 case
	 */
	private StandardWizard setupWizardVersion1;

	/**
	 * the wizard used to import data in the panorama project 1 case
	 */
	private StandardWizard importWizardVersion1;

	/**
	 * the wizard used to add a panorama project
	 */
	private StandardWizard setupWizard;

	/**
	 * the wizard used to import data
	 */
	private StandardWizard importWizard;

	/**
	 * True if blurring is enabled by default
	 */
	private boolean blurringEnabled;

	/**
	 * The factor to blur (default = 4)
	 */
	private int blurFactor;

	/**
	 * The color we paint above the horizon
	 */
	private Color eraseAboveHorizonColor;

	/**
	 * The color we paint below the horizon
	 */
	private Color eraseBelowHorizonColor;


	/**
	 * Create the local project manager.
	 * 
	 * @param projectManager Owner of the project
	 * @param project Project to manage
	 * @throws Exception if an error occured while reading properties
	 */
	public LocalProject(ProjectManager projectManager, Project project) throws Exception {
		// Only stores the owner and project and reads settings; no dataset is opened here, since
		// getDataSet opens each one on first use.
		this.projectManager = projectManager;
		this.project = project;
		this.properties = new Properties();
		// The extra properties file is read only for version 1 projects. Its name is the first two
		// parts from Files.split3 of the project file name, followed by "_panorama.ini". When the
		// file is absent, or the project is not version 1, properties stays empty, so every
		// configured-attribute lookup below reads "" and counts as not configured.
		if (project.getVersion () == 1) {
			String[] parts = Files.split3(this.project.getProjectFileName());
			String propertiesFileName = parts[0] + parts[1] + "_panorama.ini";
			if (FileSystem.fileExists(propertiesFileName)) {
				this.properties = Resources.getProperties(propertiesFileName);
				Message.print("LocalProject", "Read dataset project properties '" + propertiesFileName + "': " + this.properties);
			}
		}
		
		// Create the cache to load photos
		this.panoramaCache = new ArrayList<ObjectWrapper>();
		this.planarCache = new ArrayList<ObjectWrapper>();

		// These defaults are the fallbacks that getProcessedPhotoPart, getPhotoImage and
		// getBlurManager use when a call passes no matching property; the setters at the end of
		// the class change them.
		this.blurringEnabled = false;
		this.blurFactor = 4;
		this.eraseAboveHorizonColor = EraseManager.ERASE_ABOVE_DEFAULT;
		this.eraseBelowHorizonColor = EraseManager.ERASE_BELOW_DEFAULT;

		this.virtualPanoramasEnabled = false;
		// Virtual panoramas are read once at creation; refreshVirtualPanoramas can be called again
		// later to reload them.
		this.refreshVirtualPanoramas(project);
	}

	@Override
	public void close() {
		// Errors are logged rather than thrown, so closing the project never fails for the caller.
		try {
			this.resetResources();
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error while closing resources");
		}		
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getTypeDescription() {
		return TYPE_DESCRIPTION;
	}

	@Override
	public void resetResources() throws Exception {

		try {
			// Each dataset is closed in its own try block so that one failing close does not keep
			// the remaining datasets open.
			this.resetPanoramaDataSet();
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		

		try {
			this.resetPlanarDataSet();
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		

		try {
			this.resetPointCloudDataSet();
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		
		
		try {
			this.closeDataSet("Envelope");
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		

		try {
			this.closeDataSet("TrajectorySimplified");
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		

		try {
			this.closeDataSet("Trajectory");
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		

		try {
			this.closeDataSet("Mesh");
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		

		try {
			this.closeDataSet("Ortho");
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		

		try {
			this.closeDataSet("Dtm");
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		

		try {
			this.closeDataSet("Annotation");
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error during close");
		}		

		// Clearing the trajectory array makes the next getTrajectories call read the trajectory
		// file again.
		this.trajectories = null;
	}

	@Override
	public I_DataSet getDataSet(String type) throws Exception {
		// Type names are matched without regard to case. The panorama, planar and point cloud
		// datasets are opened lazily by this class, every other known type is delegated to the
		// project's default datasets, and an unknown type returns null.
		if (type.equalsIgnoreCase("Panorama")) {
			return this.getPanoramaDataSet();
		} else if (type.equalsIgnoreCase("Planar")) {
			return this.getPlanarDataSet();
		}else if (type.equalsIgnoreCase("PointCloud")) {
			return this.getPointCloudDataSet();
		}else if (type.equalsIgnoreCase("PointCloudOrthoRGB")) {
			return this.project.getDefaultPointCloudOrthoRGBDataSet();
		}else if (type.equalsIgnoreCase("PointCloudOrthoIntensity")) {
			return this.project.getDefaultPointCloudOrthoIntensityDataSet();
		}else if (type.equalsIgnoreCase("PointCloudOrthoHeight")) {
			return this.project.getDefaultPointCloudOrthoHeightDataSet();
		}else if (type.equalsIgnoreCase("PointCloudOrthoFixed")) {
			return this.project.getDefaultPointCloudOrthoFixedDataSet();
		} else if (type.equalsIgnoreCase("PanoramasOrtho")) {
			return this.project.getDefaultPanoramasOrthoDataSet();
		} else if (type.equalsIgnoreCase("Envelope")) {
			return this.project.getDefaultEnvelopeDataSet();
		} else if (type.equalsIgnoreCase("TrajectorySimplified")) {
			return this.project.getDefaultSimplifiedTrajectoryDataSet();
		} else if (type.equalsIgnoreCase("Trajectory")) {
			return this.project.getDefaultTrajectoryDataSet();
		} else if (type.equalsIgnoreCase("Mesh")) {
			return this.project.getDefaultMeshDataSet();
		} else if (type.equalsIgnoreCase("Ortho")) {
			return this.project.getDefaultOrthoDataSet();
		} else if (type.equalsIgnoreCase("Dtm")) {
			return this.project.getDefaultDtmDataSet();
		} else if (type.equalsIgnoreCase("Annotation")) {
			return this.project.getDefaultAnnotationsDataSet();
		}
		return null;
	}

	@Override
	public void closeDataSet(String type) throws Exception {
		// Mirrors getDataSet: the three locally managed datasets are reset (so they reload on next
		// access), the others are closed through the project, and an unknown type does nothing.
		if (type.equalsIgnoreCase("Panorama")) {
			this.resetPanoramaDataSet();
		} else if (type.equalsIgnoreCase("Planar")) {
			this.resetPlanarDataSet();
		}else if (type.equalsIgnoreCase("PointCloud")) {
			this.resetPointCloudDataSet();
		}else if (type.equalsIgnoreCase("PointCloudOrthoRGB")) {
			project.closeDefaultPointCloudOrthoRGBDataSet();
		}else if (type.equalsIgnoreCase("PointCloudOrthoIntensity")) {
			project.closeDefaultPointCloudOrthoIntensityDataSet();
		}else if (type.equalsIgnoreCase("PointCloudOrthoHeight")) {
			project.closeDefaultPointCloudOrthoHeightDataSet();
		}else if (type.equalsIgnoreCase("PointCloudOrthoFixed")) {
			project.closeDefaultPointCloudOrthoFixedDataSet();
		} else if (type.equalsIgnoreCase("PanoramasOrtho")) {
			project.closeDefaultPanoramasOrthoDataSet();
		} else if (type.equalsIgnoreCase("Envelope")) {
			project.closeDefaultEnvelopeDataSet();
		} else if (type.equalsIgnoreCase("TrajectorySimplified")) {
			project.closeDefaultSimplifiedTrajectoryDataSet();
		} else if (type.equalsIgnoreCase("Trajectory")) {
			project.closeDefaultTrajectoryDataSet();
		} else if (type.equalsIgnoreCase("Mesh")) {
			project.closeDefaultMeshDataSet();
		} else if (type.equalsIgnoreCase("Ortho")) {
			project.closeDefaultOrthoDataSet();
		} else if (type.equalsIgnoreCase("Dtm")) {
			project.closeDefaultDtmDataSet();
		} else if (type.equalsIgnoreCase("Annotation")) {
			project.closeDefaultAnnotationsDataSet();
		}
	}
	
	/**
	 * Load photo position datasets
	 * These datasets are stored in the project
	 * @param type Type of photo position datasets (Panorama, Planar)
	 * @param dataSetName Name of the merged data set
	 * @param extension Zone prefix of the location file names
	 * @return The merged data set and the loaded dataset
	 * @throws Exception If an error occured 
	 */
	private Pair<MergedDataSet, I_DataSet> loadPhotoPositionDataSets(String type, String dataSetName, String extension) throws Exception {
		// Builds one merged dataset from every numbered photo folder of a type and registers it
		// with the client; returns null when no folder holds a locations file.
		Message.print("LocalProject", "Getting photo positions files of type '" + type + "'");
		// Lower-casing turns "Panorama" into folder names such as "panorama1" and the merged file
		// into "panorama_locations.dataset".
		type = type.toLowerCase();
		
		ArrayList<String> fileNames = new ArrayList<String>();
		
		// Only folders numbered 1 to 9 are scanned, for example "panorama1" through "panorama9"; a
		// folder "panorama10" is never found.
		for (int i = 1 ; i < 10 ; i++) {
			String directoryName = project.getProjectDirectoryName () + "/" + type + i;
			// Formats are tried in the order ovt, ovf, odb, shp, csv, and the first existing file
			// wins, so each folder contributes at most one file. With zone prefix "Z1_" the first
			// name tried is "panorama1/Z1_locations.ovt".
			String fileName = directoryName + "/" + extension + "locations.ovt";
			boolean exists = FileSystem.fileExists(fileName);
			if (!exists) {
				fileName = directoryName + "/" + extension + "locations.ovf";
				exists = FileSystem.fileExists(fileName);
			}
			if (!exists) {
				fileName = directoryName + "/" + extension + "locations.odb";
				exists = FileSystem.fileExists(fileName);
			}
			if (!exists) {
				fileName = directoryName + "/" + extension + "locations.shp";
				exists = FileSystem.fileExists(fileName);
			}
			if (!exists) {
				fileName = directoryName + "/" + extension + "locations.csv";
				exists = FileSystem.fileExists(fileName);
			}
			if (exists) {
				Message.print("LocalProject", "Adding photo positions file '" + fileName + "'");
				fileNames.add(fileName);
			}
		}
		
		// The message mentions only folder "1" even though folders 1 to 9 were all checked.
		if (fileNames.size() == 0) {
			Message.print("LocalProject", "No photo directories '" + type + "1' were found");
			return null;
		}
		
		// The merged dataset file sits directly in the project folder, and the source files are
		// passed through the project resource mapper.
		String mergedDataSetFileName = project.getProjectDirectoryName () + "/" + type + "_locations.dataset";
		MergedDataSet dataSet = Project.createMergedDataSet(mergedDataSetFileName, fileNames.toArray(new String[0]), this.project.getResourceMapper());
		
		I_OrbitClient orbitClient = this.projectManager.getContext().getOrbitClient();
		// Registering through the client makes the dataset visible in the application; the pair
		// returned keeps the merged dataset so later code can find the source folder of each
		// model.
		I_DataSet resultDataSet = orbitClient.addDataSet(StandardGroup.create(dataSet), dataSet);
		
		DataSetDescription description = resultDataSet.getDataSetDescription();
		// The display name ("Panoramas" or "Planars") is set only when the client returned a
		// description.
		if (description != null) {
			description.setUserName(dataSetName);
		}
		return new Pair<MergedDataSet, I_DataSet>(dataSet, resultDataSet);
	}

	/**
	 * Get the panorama photo dataset
	 * @return The dataset of photo positions
	 */
	private I_DataSet getPanoramaDataSet() throws Exception {
		// Fast path without locking once the dataset has been looked for; the result may be null
		// if nothing was found.
		if (this.panoramaLoaded) {
			return this.panoramaDataSet;
		}
		synchronized (this.syncLock) {
			// Checked again under the lock so that two threads racing past the fast path load the
			// dataset only once.
			if (!this.panoramaLoaded) {
				// The flag is set before loading, so a search that finds nothing is not repeated
				// until resetPanoramaDataSet clears it.
				this.panoramaLoaded = true;
				Message.print("LocalProject", "Checking version of project '" + this.project + "'");
				// A version 1 project is itself the photo dataset file; no merged dataset is
				// created, so panoramaMergedDataSet stays null for it.
				if (this.project.isVersion1()) {
					String fileName = this.project.getProjectFileName();
					if (!FileSystem.fileExists(fileName)) {
						Message.printWarning("LocalProject", "Photo dataset '" + fileName + "' not found");
						this.panoramaDataSet = null;
					} else {
						this.panoramaDataSet = this.projectManager.getContext().addDataSet(this.project, fileName, fileName);
					}
				} else {
					// Later versions merge the numbered "panorama" folders, using the project's
					// zone prefix in front of the locations file names.
					Pair<MergedDataSet, I_DataSet> pair = this.loadPhotoPositionDataSets("Panorama", "Panoramas", this.project.getZonePrefix());
					if (pair != null) {
						this.panoramaMergedDataSet = pair.getElement0();
						this.panoramaDataSet = pair.getElement1();
					}
				}
			}
			return this.panoramaDataSet;
		}
	}
	
	public String getCameraDir(ObjectWrapper wrapper) {
		// Returns the mapped folder holding the locations file that the photo's model came from,
		// or null when the type is unknown or no merged dataset is loaded (for example before the
		// dataset was first requested, or for a version 1 project).
		String photoType = this.project.getPhotoType(wrapper);
		if (photoType == null) {
			return null;
		}
		MergedDataSet mergedDataSet;
		if (photoType.equalsIgnoreCase("Panorama")) {
			mergedDataSet = this.panoramaMergedDataSet;
		} else {
			mergedDataSet = this.planarMergedDataSet;
		}
		// Any type other than "Panorama" is looked up in the planar merged dataset.
		if (mergedDataSet == null) {
			return null;
		}
		
		long modelId = wrapper.getModelId();
		MergedModel model = mergedDataSet.getMergedModel(modelId);
		
		// Only the first source dataset of the merged model is used; its parent folder is taken as
		// the photo folder, for instance ".../panorama2" for ".../panorama2/locations.ovt".
		ResourceDataSet dataSet = (ResourceDataSet)model.getSourceDataSets()[0];
		String resourceName = dataSet.getResourceName();
		String folderName = FileSystem.getParentFile(resourceName);
		return getMappedFileName2(folderName);
	}
	
	/**
	 * Close the resources for the panorama data set
	 * Called mainly when the dataset changes
	 */
	private void resetPanoramaDataSet() throws Exception {
		// The dataset close failure is only logged, so the merged dataset is still closed and the
		// loaded flag still cleared.
		synchronized (this.syncLock) {
			if (this.panoramaDataSet != null) {
				try {
					this.panoramaDataSet.close();
				} catch(Exception e) {
					Message.printError("LocalProject", e, "Error while closing planar photo dataset");
				}
			}
			this.panoramaDataSet = null;
			if (this.panoramaMergedDataSet != null) {
				Project.closeMergedDataSet(this.panoramaMergedDataSet);
			}
			this.panoramaMergedDataSet = null;
			this.panoramaLoaded = false;
		}
		// The photo cache is cleared under its own lock (the same one findPhoto uses), because
		// cached wrappers refer to the dataset just closed.
		synchronized (this.panoramaCache) {
			this.panoramaCache.clear();
		}
	}

	/**
	 * Get the photo planar dataset (like internet photos)
	 * @return The dataset of photo planar positions
	 */
	private I_DataSet getPlanarDataSet() throws Exception {
		// Same lazy, double-checked pattern as getPanoramaDataSet, but with no version 1 case:
		// planar photos always come from the "planar" folders.
		if (this.planarLoaded) {
			return this.planarDataSet;
		}
		synchronized (this.syncLock) {
			if (!this.planarLoaded) {
				this.planarLoaded = true;
				// The zone prefix is applied to planar locations file names exactly as for
				// panoramas.
				Pair<MergedDataSet, I_DataSet> pair = this.loadPhotoPositionDataSets("Planar", "Planars", this.project.getZonePrefix());
				if (pair != null) {
					this.planarMergedDataSet= pair.getElement0();
					this.planarDataSet = pair.getElement1();
				}
			}
			return this.planarDataSet;
		}
	}

	/**
	 * Close the resources for the planar data set
	 * Called mainly when the dataset changes
	 * Just close the different opened files
	 */
	private void resetPlanarDataSet() throws Exception {
		// Same release order as for panoramas: close the dataset, close the merged dataset, clear
		// the flag, then empty the planar cache.
		synchronized (this.syncLock) {
			if (this.planarDataSet != null) {
				try {
					this.planarDataSet.close();
				} catch(Exception e) {
					Message.printError("LocalProject", e, "Error while closing planar photo dataset");
				}
			}
			this.planarDataSet = null;
			if (this.planarMergedDataSet != null) {
				Project.closeMergedDataSet(this.planarMergedDataSet);
			}
			this.planarMergedDataSet= null;
			this.planarLoaded = false;
		}
		synchronized (this.planarCache) {
			this.planarCache.clear();
		}
	}
	
	@Override
	public boolean hasOnlinePhotos() {
		return false;
	}
	
	
	@Override
	public int getPhotoCount(String type) throws Exception {
		// The dataset object count is cast to int, so counts above Integer.MAX_VALUE would be
		// truncated.
		return (int)this.project.getPhotoDataSet(type).getObjectCount();
	}
	
	@Override
	public ObjectWrapper findPhoto(String photoType, MappingUser user, long modelId, long objectId) throws Exception {
		// A null type means panorama; any type other than panorama or planar returns null without
		// searching.
		if (photoType == null) {
			photoType = "Panorama";
		}
		ArrayList<ObjectWrapper> cache = null;
		if (photoType.equalsIgnoreCase("Panorama")) {
			cache = this.panoramaCache;
		} else if (photoType.equalsIgnoreCase("Planar")) {
			cache = this.planarCache;
		}
		if (cache == null) {
			return null;
		}
		// Locking on the cache list itself serialises findPhoto with the cache clearing in the
		// reset methods.
		synchronized (cache) {
			ObjectWrapper cachedPhoto = null;
			// The cache is kept in most-recently-used order: a hit at index 5 is removed and
			// reinserted at index 0, so frequently used photos stay near the front and are found
			// sooner.
			for (int i = 0 ; i < cache.size() ; i++) {
				ObjectWrapper photo = cache.get(i);
				if ((photo.getModelId() == modelId) && (photo.getObjectId() == objectId)) {
					cachedPhoto = photo;
					if (i != 0) {
						cache.remove(i);
						cache.add(0, photo);
					}
					Message.print("LocalProject", "Found cached photo " + photo);
					break;
				}
			}
			if (cachedPhoto != null) {
				return cachedPhoto;
			}
			Message.print("LocalProject", "Photo " + modelId + ":" + objectId + " not found in cache");
			
			// On a miss the whole photo dataset is searched by model and object identifier; a null
			// result is returned without being cached, so a later call searches again.
			ObjectWrapper photo = Project.findPhotoInDataSet(this.project.getPhotoDataSet(photoType), modelId, objectId);
			if (photo != null) {
				// Add the photo to the cache
				Message.print("LocalProject", "Caching photo " + photo);
				cache.add(0, photo);
				// Remove photos from the end of the cache if necessary
				while (cache.size() > 20) {
					// Evicts from the end, the least recently used entries, so the cache never
					// holds more than 20 photos; adding a 21st drops the one at index 20.
					cache.remove(cache.size() - 1);
				}
			}
			return photo;
		}
	}

	@Override
	public ObjectWrapper[] findPhotos(String type, MappingUser user, String selection, SpatialBounds spatialBounds, boolean textSelection) throws Exception {
		// A text selection always yields an empty array; only the selection string and spatial
		// bounds are applied to the dataset.
		if (type == null) {
			type = "Panorama";
		}
		if (textSelection) {
			return new ObjectWrapper[0];
		}
		return Project.getPhotosFromDataSet(this.project.getPhotoDataSet(type), selection, spatialBounds);
	}

	@Override
	public ObjectWrapper findNearestPhoto(String type, MappingUser user, Point2D.Double point) throws Exception {
		return null;
	}

	@Override
	public ObjectWrapper[] findNearbyPhotos(MappingUser user, ObjectWrapper photo) throws Exception {
		return null;
	}

	private String[] getAttributeNames(String configurationTag) throws Exception {
		// For a tag such as "PHOTOID" the keys read are "PHOTOID.ATTRIBUTESET.NAME" and
		// "PHOTOID.ATTRIBUTE.NAME"; both must be non-empty after trimming for a pair to be
		// returned, otherwise null.
		String attributeSetName = this.properties.getProperty(configurationTag + ".ATTRIBUTESET.NAME", "").trim();
		String attributeName = this.properties.getProperty(configurationTag + ".ATTRIBUTE.NAME", "").trim();
		if ((attributeSetName.length() > 0) && (attributeName.length() > 0)) {
			return new String[] { attributeSetName, attributeName };
		}
		return null;
	}

	private Object getConfiguredAttributeValue(String configurationTag, ObjectWrapper photo, MBoolean success) throws Exception {
		// Same keys as getAttributeNames, but the attribute value itself is read from the photo.
		String attributeSetName = this.properties.getProperty(configurationTag + ".ATTRIBUTESET.NAME", "").trim();
		String attributeName = this.properties.getProperty(configurationTag + ".ATTRIBUTE.NAME", "").trim();
		if ((attributeSetName.length() > 0) && (attributeName.length() > 0)) {
			// success is set true as soon as the attribute is configured and is never set false
			// here, so callers must pass a flag that starts false to detect "not configured".
			success.set(true);
			Object[] result = photo.getObject().getNamedAttributeValues(photo.getDataSet(), photo.getModelDefinition(), attributeSetName, attributeName);
			// A configured attribute that the photo does not carry is an error rather than a
			// fallback; only the first of several values is returned.
			if ((result == null) || (result.length == 0)) {
				throw new RuntimeException("LocalProject : Missing attribute '" + attributeSetName + ":" + attributeName + "' in " + photo);
			}
			return result[0];
		}
		return null;
	}
	
	@Override
	public String[] getPhotoAttributeName(ObjectWrapper photo, String attributeName) throws Exception {
		// A null photo is treated as a panorama so callers can ask for the attribute names of the
		// type without a photo.
		String photoType = photo == null ? "Panorama" : this.project.getPhotoType(photo);
		if (photoType == null) {
			return null;
		}
		// For version 1 panoramas the names come from the ini configuration. When a tag is not
		// configured null is returned at once; the generic mapping below is reached only for names
		// not listed here.
		if (photoType.equalsIgnoreCase("Panorama") && this.project.isVersion1()) {
			if (attributeName.equalsIgnoreCase("PhotoId")) {
				return getAttributeNames("PHOTOID");
			} else if (attributeName.equalsIgnoreCase("NorthPan")) {
				return  getAttributeNames("NORTHPAN");
			} else if (attributeName.equalsIgnoreCase("NorthTilt")) {
				return  getAttributeNames("NORTHTILT");
			} else if (attributeName.equalsIgnoreCase("NorthRoll")) {
				return  getAttributeNames("NORTHROLL");
			} else if (attributeName.equalsIgnoreCase("Timestamp")) {
				return  getAttributeNames("TIMESTAMP");
			} else if (attributeName.equalsIgnoreCase("GroundLevelOffset")) {
				// The ground level offset is a project-wide camera height, not a stored attribute,
				// so it has no attribute name.
				return  null;
			} else if (attributeName.equalsIgnoreCase("PhotoCenterX")) {
				return  getAttributeNames("PHOTOCENTERX");
			} else if (attributeName.equalsIgnoreCase("PhotoCenterY")) {
				return  getAttributeNames("PHOTOCENTERY");
			} else if (attributeName.equalsIgnoreCase("PhotoCenterZ")) {
				return  getAttributeNames("PHOTOCENTERZ");
			} else if (attributeName.equalsIgnoreCase("PhotoOriginX")) {
				// The origin tags read keys such as "PHOTO.ORIGIN.X.ATTRIBUTESET.NAME", whereas
				// getPhotoAttribute reads the plain "PHOTO.ORIGIN.X" key as a value.
				return  getAttributeNames("PHOTO.ORIGIN.X");
			} else if (attributeName.equalsIgnoreCase("PhotoOriginY")) {
				return  getAttributeNames("PHOTO.ORIGIN.Y");
			}
		}
		// Later projects store every value in the attribute set named "Attributes" under the
		// standard photo attribute names.
		if (photoType.equalsIgnoreCase("Panorama") || photoType.equalsIgnoreCase("Planar")) {
			if (attributeName.equalsIgnoreCase("PhotoId")) {
				return new String[] { "Attributes", PhotoAttributes.PHOTO_ID.getName() };
			} else if (attributeName.equalsIgnoreCase("Timestamp")) {
				return new String[] { "Attributes", PhotoAttributes.TIMESTAMP.getName() };
			} else if (attributeName.equalsIgnoreCase("NorthPan")) {
				return new String[] { "Attributes", PhotoAttributes.ORIENTATION_PAN.getName() };
			} else if (attributeName.equalsIgnoreCase("NorthTilt")) {
				return new String[] { "Attributes", PhotoAttributes.ORIENTATION_TILT.getName() };
			} else if (attributeName.equalsIgnoreCase("NorthRoll")) {
				return new String[] { "Attributes", PhotoAttributes.ORIENTATION_ROLL.getName() };
			} else if (attributeName.equalsIgnoreCase("PhotoOriginX")) {
				// The photo origin is mapped to the camera focal attributes, matching what
				// getPhotoAttribute reads for these names.
				return new String[] { "Attributes", PhotoAttributes.CAMERA_FOCAL_X.getName() };
			} else if (attributeName.equalsIgnoreCase("PhotoOriginY")) {
				return new String[] { "Attributes", PhotoAttributes.CAMERA_FOCAL_Y.getName() };
			}
		}
		return null;
	}

	@Override
	public Object getPhotoAttribute(ObjectWrapper photo, String attributeName, MBoolean success) throws Exception {
		// The caller's success flag reports whether the name was handled; the returned value may
		// still be null when the stored attribute is empty.
		String photoType = this.project.getPhotoType(photo);
		if (photoType == null) {
			success.set(false);
			return null;
		}
		// Each version 1 branch returns only when the attribute is configured in the ini file.
		// When it is not, success stays as passed and control falls through to the generic
		// "Attributes" lookup below.
		if (photoType.equalsIgnoreCase("Panorama") && this.project.isVersion1()) {
			if (attributeName.equalsIgnoreCase("PhotoId")) {
				Object value = getConfiguredAttributeValue("PHOTOID", photo, success);
				if (success.get()) {
					return "" + value;
				}
			} else if (attributeName.equalsIgnoreCase("NorthPan")) {
				Object value = getConfiguredAttributeValue("NORTHPAN", photo, success);
				if (success.get()) {
					// Values are converted through their text form, so an Integer 90 becomes "90"
					// and then 90.0; a value that is not numeric text throws
					// NumberFormatException.
					return Double.valueOf("" + value);
				}
			} else if (attributeName.equalsIgnoreCase("NorthTilt")) {
				Object value = getConfiguredAttributeValue("NORTHTILT", photo, success);
				if (success.get()) {
					return Double.valueOf("" + value);
				}
			} else if (attributeName.equalsIgnoreCase("NorthRoll")) {
				Object value = getConfiguredAttributeValue("NORTHROLL", photo, success);
				if (success.get()) {
					return Double.valueOf("" + value);
				}
			} else if (attributeName.equalsIgnoreCase("Timestamp")) {
				Object value = getConfiguredAttributeValue("TIMESTAMP", photo, success);
				if (success.get()) {
					return "" + value;
				}
			} else if (attributeName.equalsIgnoreCase("GroundLevelOffset")) {
				// Always succeeds, using the camera height of the project rather than a photo
				// attribute.
				success.set(true);
				return this.project.getCameraHeight();
			} else if (attributeName.equalsIgnoreCase("PhotoCenterX")) {
				Object value = getConfiguredAttributeValue("PHOTOCENTERX", photo, success);
				if (success.get()) {
					return Double.valueOf("" + value);
				}
			} else if (attributeName.equalsIgnoreCase("PhotoCenterY")) {
				Object value = getConfiguredAttributeValue("PHOTOCENTERY", photo, success);
				if (success.get()) {
					return Double.valueOf("" + value);
				}
			} else if (attributeName.equalsIgnoreCase("PhotoCenterZ")) {
				Object value = getConfiguredAttributeValue("PHOTOCENTERZ", photo, success);
				if (success.get()) {
					return Double.valueOf("" + value);
				}
			} else if (attributeName.equalsIgnoreCase("PhotoOriginX")) {
				// Here the ini entry holds the value itself, not attribute names:
				// "PHOTO.ORIGIN.X=12.5" yields 12.5 for every photo.
				String strValue = this.properties.getProperty("PHOTO.ORIGIN.X", "").trim();
				if (strValue.length() > 0) {
					success.set(true);
					return Double.valueOf(strValue);
				}
			} else if (attributeName.equalsIgnoreCase("PhotoOriginY")) {
				String strValue = this.properties.getProperty("PHOTO.ORIGIN.Y", "").trim();
				if (strValue.length() > 0) {
					success.set(true);
					return Double.valueOf(strValue);
				}
			}
		}
		// Each branch sets success before reading, so success is true even when the attribute
		// holds null.
		if (photoType.equalsIgnoreCase("Panorama") || photoType.equalsIgnoreCase("Planar")) {
			if (attributeName.equalsIgnoreCase("PhotoId")) {
				success.set(true);
				// The cast requires the stored value to be a String; any other stored type throws
				// ClassCastException.
				return (String)photo.getObject().getNamedAttributeValue(photo.getDataSet(), photo.getModelDefinition(), 
						"Attributes", PhotoAttributes.PHOTO_ID.getName());
			} else if (attributeName.equalsIgnoreCase("PhotoName")) {
				success.set(true);
				return (String)photo.getObject().getNamedAttributeValue(photo.getDataSet(), photo.getModelDefinition(), 
						"Attributes", PhotoAttributes.FILE_NAME.getName());
			} else if (attributeName.equalsIgnoreCase("Timestamp")) {
				success.set(true);
				Object value = photo.getObject().getNamedAttributeValue(photo.getDataSet(), photo.getModelDefinition(), 
						"Attributes", PhotoAttributes.TIMESTAMP.getName());
				// An absent timestamp returns null while success stays true.
				if (value == null) {
					return null;
				}
				String timestamp = value.toString();
				// The attribute definition is checked for a floating point type, but the value is
				// returned as its text in either case.
				AttributeSetDefinition attributes = photo.getModelDefinition().findAttributeSet("Attributes");
				AttributeDefinition attribute = attributes == null ? null : attributes.find(PhotoAttributes.TIMESTAMP.getName());
				boolean timestampIsNumeric = attribute != null && attribute.isFloatingPoint();
				// The timestamp is returned as text in both cases
				if (timestampIsNumeric) {
					return timestamp;
				} else {
					return timestamp;
				}
			} else if (attributeName.equalsIgnoreCase("GroundLevelOffset")) {
				success.set(true);
				return this.project.getCameraHeight();
			} else if (attributeName.equalsIgnoreCase("NorthPan")) {
				success.set(true);
				return (Double)photo.getObject().getNamedAttributeValue(photo.getDataSet(), photo.getModelDefinition(), 
						"Attributes", PhotoAttributes.ORIENTATION_PAN.getName());
			} else if (attributeName.equalsIgnoreCase("NorthTilt")) {
				success.set(true);
				return (Double)photo.getObject().getNamedAttributeValue(photo.getDataSet(), photo.getModelDefinition(), 
						"Attributes", PhotoAttributes.ORIENTATION_TILT.getName());
			} else if (attributeName.equalsIgnoreCase("NorthRoll")) {
				success.set(true);
				return (Double)photo.getObject().getNamedAttributeValue(photo.getDataSet(), photo.getModelDefinition(), 
						"Attributes", PhotoAttributes.ORIENTATION_ROLL.getName());
			} else if (attributeName.equalsIgnoreCase("PhotoOriginX")) {
				success.set(true);
				return (Double)photo.getObject().getNamedAttributeValue(photo.getDataSet(), photo.getModelDefinition(), 
						"Attributes", PhotoAttributes.CAMERA_FOCAL_X.getName());
			} else if (attributeName.equalsIgnoreCase("PhotoOriginY")) {
				success.set(true);
				return (Double)photo.getObject().getNamedAttributeValue(photo.getDataSet(), photo.getModelDefinition(), 
						"Attributes", PhotoAttributes.CAMERA_FOCAL_Y.getName());
			}
			// An unrecognised attribute name for a known photo type reports failure through the
			// flag.
			success.set(false);
			return null;
		}
		return null;
	}

	private int getPanoramaType() {
		// Reads "panorama.type" from the project properties: "cube" gives 1, "cube2" gives 2, and
		// "sphere", an empty value or any other text gives 0. Only 0 is handled by the image code
		// below.
		String type = this.project.getProjectProperties().getProperty("panorama.type", "").trim();
		if (type.equalsIgnoreCase("sphere")) {
			return 0;
		} else if (type.equalsIgnoreCase("cube")) {
			return 1;
		} else if (type.equalsIgnoreCase("cube2")) {
			return 2;
		} else {
			return 0;
		}
	}

	private String getImageFileName(String photoId, boolean grabPartImage) {
		// The image path is prefix + photo identifier + suffix: with the default prefix
		// "./images/", identifier "P001" and suffix ".jpg" it becomes "./images/P001.jpg".
		String location = this.project.getProjectProperties().getProperty("panorama.location.prefix", "./images/").trim();
		location += photoId;
		location += this.project.getProjectProperties().getProperty("panorama.location.suffix", "").trim();
		// The project turns the relative location into a file name, and ImageFetcher then formats
		// it; the result may still be an http or https address.
		String fileName = this.project.getFileName(location);
		fileName = ImageFetcher.formatFileName(fileName);
		return fileName;
	}

	/**
	 * Get a mapped file name using the project resource mapper
	 * @param fileName File name
	 * @return Mapped file name
	 */
	private String getMappedFileName2(String fileName) {
		// All photo folders pass through the project resource mapper so that relocated data can be
		// found.
		return this.project.getResourceMapper().getMappedFileName(fileName);
	}

	@Override
	public String[] getPhotoImageFileNames(ObjectWrapper photo) throws Exception {
		// Defaults: prefer the processed photo, do not force it, and discard the availability
		// flag.
		return this.getPhotoImageFileNames(photo, true, false, new MBoolean(false));
	}

	@Override
	public String[] getPhotoImageFileNames(ObjectWrapper photo, String photoType) throws Exception {
		// Same defaults, but with the photo type given by the caller instead of taken from the
		// photo.
		return this.getPhotoFileNames(photo, photoType, true, false, new MBoolean(false));
	}
	
	/**
	 * Get a photo image file names
	 * @param photo The photo object wrapper in the selection chain
	 * @param preferProcessedPhoto True to prefer to open the processed photo
	 * @param mustDisplayProcessedPhoto True to force the use of the processed photo
	 * @param processedPhotoAvailable Returns true if the processed photo is available
	 * @return Array of image file names or null if not found
	 */
	@Override
	public String[] getPhotoImageFileNames(ObjectWrapper photo, boolean preferProcessedPhoto, boolean mustDisplayProcessedPhoto, MBoolean processedPhotoAvailable) throws Exception {
		// A null type makes getPhotoFileNames take the type from the photo itself.
		return getPhotoFileNames(photo, null, preferProcessedPhoto, mustDisplayProcessedPhoto, processedPhotoAvailable);
	}
	
	/**
	 * Get photo file names (the ones displayed and the processed variant)
	 * @param photo The photo to get the file names of
	 * @param photoType The photo type ("Panorama" or "Planar"), or null to take the type of the photo
	 * @param preferProcessedPhoto True to prefer to use the processed photo
	 * @param mustDisplayProcessedPhoto True to force the use of the processed photo
	 * @param processedPhotoAvailable Set to true if a processed photo is available
	 * @return The list of photo file names
	 */
	private String[] getPhotoFileNames(ObjectWrapper photo, String photoType, boolean preferProcessedPhoto, boolean mustDisplayProcessedPhoto, MBoolean processedPhotoAvailable) throws Exception {
		// A type passed by the caller overrides the one stored with the photo; null is returned
		// when neither is known.
		if (photoType == null) {
			photoType = this.project.getPhotoType(photo);
		}
		if (photoType == null) {
			return null;
		}
		// Version 1 panoramas have a single spherical image named after the photo identifier;
		// other panorama types throw.
		if (photoType.equalsIgnoreCase("Panorama") && this.project.isVersion1()) {
			if (getPanoramaType() == 0) {
				MBoolean found = new MBoolean(false);
				// The identifier comes from the configured attribute or, when not configured, from
				// the "Attributes" set; an exception is raised only when neither yields success.
				String photoId = "" + getPhotoAttribute(photo, "PhotoId", found);
				if (!found.get()) {
					throw new RuntimeException("LocalProject : No configuration for attribute 'PHOTOID' found");
				}
				String fileName = getImageFileName(photoId, false);
				// Remote images have no local file name, so null is returned and getPhotoImage
				// downloads them on its own path.
				if (fileName.startsWith("http:") || fileName.startsWith("https:")) {
					return null;
				}
				// Version 1 projects have no processed images, so the availability flag is cleared
				// whenever one was asked for.
				if (preferProcessedPhoto) {
					processedPhotoAvailable.set(false);
				}
				return new String[] { fileName };
			} else {
				throw new RuntimeException("LocalProject : Cannot get the panorama image file name for non-spheric type");
			}
		} else if (photoType.equalsIgnoreCase("Panorama") || photoType.equalsIgnoreCase("Planar")) {
			// Requires that the matching dataset was opened through this class, because the merged
			// dataset is needed to find the photo's source folder.
			MergedDataSet mergedDataSet;
			if (photoType.equalsIgnoreCase("Panorama")) {
				mergedDataSet = this.panoramaMergedDataSet;
			} else {
				mergedDataSet = this.planarMergedDataSet;
			}

			// Get the merged model (necessary to get the images and linked images directories)
			MergedModel model = mergedDataSet.getMergedModel(photo.getModelId());
			
			// The photo directory is the one of the first source dataset
			ResourceDataSet dataSet = (ResourceDataSet)model.getSourceDataSets()[0];
			String resourceName = dataSet.getResourceName();
			String folderName = FileSystem.getParentFile(resourceName);
			// Mapped photo folder, for example ".../panorama1", used below as the base for the
			// "original" and "processed" subfolders.
			String photoDirectory = getMappedFileName2(folderName);

			// Check if photos have file names available
			DataSetObject object = new DataSetObject(photo.getDataSet(), photo.getModelDefinition(), photo.getObject());
			// An empty list means the photo has no file name attributes, so no image can be found.
			String[] fileNames = PhotoProject.getFileNames(object);
			if (fileNames.length == 0) {
				return null;
			}
			// When the first stored name is already an existing path, the stored names are used as
			// they are; the processed variant is swapped in only if the processed file sits next
			// to the first original.
			if (FileSystem.fileExists(fileNames[0])) {
				// The availability flag is not set on this path, so callers such as
				// getPhotoProjection see no processed image even when this branch switches to it.
				String processedFileName = Files.replaceExtension(fileNames[0], Project.getProcessedPhotoFileExt());
				if (FileSystem.fileExists(processedFileName)) {
					// Use the processed images stored next to the original ones
					for (int i = 0 ; i < fileNames.length ; i++) {
						fileNames[i] = Files.replaceExtension(fileNames[i], Project.getProcessedPhotoFileExt());
					}
				}
				return fileNames;
			}

			// The directory of the "original" files
			String originalDirectoryName = MappingUtil.checkLinkDirectory(photoDirectory + "/original", false);

			// The extension of the original photo files
			String extension = this.project.getPhotoFileExtension();

			// The directory of the processed photo files
			String processedDirectoryName = null;

			// The extension of the panorama images
			String processedExtension = null;

			// Without preferProcessedPhoto the processed folder is not checked and the originals
			// are always used.
			if (preferProcessedPhoto) {
				// Check the processed photo directory
				processedDirectoryName = MappingUtil.checkLinkDirectory(photoDirectory + "/processed", false);
				processedExtension = Project.getProcessedPhotoFileExtension();
	
				// Check whether the processed photo exists or if it must be displayed
				// (in this case, we force to use the processed photo)
				processedPhotoAvailable.set(mustDisplayProcessedPhoto || FileSystem.fileExists(processedDirectoryName + "/" + 
					fileNames[0] + processedExtension));
				// The processed form is a single image, so only the first name is kept, for
				// example one processed file instead of six cube faces. When
				// mustDisplayProcessedPhoto is true this path is taken without checking that the
				// file exists.
				if (processedPhotoAvailable.get()) {
					// The processed photo is available
					originalDirectoryName = processedDirectoryName;
					extension = processedExtension;
					fileNames = new String[] { fileNames[0] };
				}
			}
			
			for (int i = 0 ; i < fileNames.length ; i++) {
				// Builds folder + "/" + name + extension: with folder ".../panorama1/original",
				// name "IMG_0001" and extension ".jpg" the result is
				// ".../panorama1/original/IMG_0001.jpg".
				fileNames[i] = originalDirectoryName + "/" + fileNames[i] + extension;
			}
			return fileNames;
		} else {
			return null;
		}
	}

	@Override
	public PhotoProjection getPhotoProjection(MappingUser user, ObjectWrapper photo, String targetCRS, 
			boolean createPhotoImage, boolean preferProcessedPhoto) throws Exception {
		return this.getPhotoProjection(user, photo, targetCRS, createPhotoImage, preferProcessedPhoto, true);
	}

	@Override
	public PhotoProjection getPhotoProjection(MappingUser user, ObjectWrapper photo, String localCRS, 
			boolean createPhotoImage, boolean preferProcessedPhoto, boolean loadImage) throws Exception {
		// Returns null for an unknown photo type and for version 1 panoramas, which have no
		// projection built here.
		String photoType = this.project.getPhotoType(photo);
		if (photoType == null) {
			return null;
		}

		if (photoType.equalsIgnoreCase("Panorama") && this.project.isVersion1()) {
			return null;
		}
		
		if (photoType.equalsIgnoreCase("Panorama") || photoType.equalsIgnoreCase("Planar")) {

			// Without a caller CRS the photo's local CRS is used, which may be created on the fly
			// by getPhotoLocalCRS.
			if (localCRS == null) {
				localCRS = this.getPhotoLocalCRS(photo);
			}
			DataSetObject object = new DataSetObject(photo.getDataSet(), photo.getModelDefinition(), photo.getObject());
			// A null size means the photo attributes carry no image dimensions, so they must be
			// read from the image files.
			Dimension size = PhotoProject.getImageSize(object);
			PhotoProjection photoProjection = null;
			
			if (createPhotoImage && (size == null)) {
				// No size defined for the photo, so we have to determine it
				// from the image files first (to compute the projection)
				// Cube panoramas use the original cube face files for this
				boolean partialPreferProcessed = preferProcessedPhoto;
				String cameraType = PhotoProject.getCameraType(object);
				String cameraSubtype = PhotoProject.getCameraSubtype(object);
				if (cameraType.equalsIgnoreCase("Panorama") && cameraSubtype.equalsIgnoreCase("Cube")) {
					partialPreferProcessed = false;
				}
				// Cube panoramas always read the original cube face files here, because the
				// projection is defined on the faces.
				String[] fileNames = this.getPhotoImageFileNames(photo, partialPreferProcessed, false, new MBoolean(false));
				photoProjection = PhotoProject.createPhotoProjection(object, fileNames, localCRS, loadImage, false);
				// The warning is shown only when the originals were required (cube cameras, or
				// callers not preferring processed photos) and no projection could be built from
				// them.
				if ((partialPreferProcessed == false) && (photoProjection == null)) {
					StringBuilder message = new StringBuilder();
					message.append("This image cannot be opened.\n");
					message.append("Add the original cube face image files in the '");
					message.append("panorama1/original");
					message.append("' folder or the cube face\n");
					message.append("image resolution in the photo position attributes '");
					message.append(PhotoAttributes.CAMERA_WIDTH.getName());
					message.append("' and '");
					message.append(PhotoAttributes.CAMERA_HEIGHT.getName());
					message.append("'.");
					Message.printWarning("LocalProject", message.toString());
					String title = Settings.getLanguage("ext_panorama.local.type.warning.no_attributes.title", "Create photo projection");
					String longMessage = Settings.getLanguage("ext_panorama.local.type.warning.no_attributes.message", message.toString());
					// The dialog has no parent component; its title and text can be replaced
					// through the language settings, with the English text above as the default.
					MessageDialog.showWarningDialog(null, longMessage, title);
				}
			} else {
				// When the size is known, or no image is to be created, the projection comes from
				// the attributes alone; the size passed may then be null.
				photoProjection = PhotoProject.createPhotoProjection(object, size, localCRS, loadImage);
			}
			
			if (photoType.equalsIgnoreCase("Panorama")) {
				// If a processed panorama image exists, the projection is reset
				// to use it instead of the cube faces
				boolean hasProcessedImage = false;
				if (preferProcessedPhoto) {
					MBoolean found = new MBoolean(false);
					// The file names are looked up again with the processed photo preferred, only
					// to learn whether a processed image exists in the "processed" folder.
					String[] names = this.getPhotoImageFileNames(photo, true, false, found);
					hasProcessedImage = names == null ? false : found.get();
				}
				if (hasProcessedImage) {
					if (createPhotoImage) {
						Message.print("LocalProject", "Resetting the photo projection for the processed image of " + photo);
					}
					// The cube or original projection is replaced by one that matches the
					// processed panorama image.
					photoProjection = Project.createProcessedPanoramaProjection(photoProjection);
				} else {
					if (createPhotoImage) {
						Message.printDebug("LocalProject", "Photo " + photo + " does not have a processed image");
					}
				}
			}
			
			return photoProjection;
		} else {
			return null;
		}
	}

	/**
	 * Get the resolution level for the requested target size.
	 * Each level is considered to have half the width and height of the previous one.
	 * @param originalWidth Original width of the image
	 * @param originalHeight Original height of the image
	 * @param targetWidth Width of the target image
	 * @param targetHeight Height of the target image
	 *
	 * @return The resolution level (0 means the best resolution), -1 for an invalid target size
	 */
	static private int getResolutionLevel(int originalWidth, int originalHeight, int targetWidth, int targetHeight) {
		// A zero or negative target size is invalid; getPartialImage treats -1 as a failed read.
		if (targetWidth <= 0) {
			return -1;
		}
		if (targetHeight <= 0) {
			return -1;
		}
		int width = originalWidth;
		int height = originalHeight;
		int level = 0;
		// Halves both sides while both halves still cover the target. For 8192x4096 and a target
		// of 1000x500: 4096x2048 is level 1, 2048x1024 is level 2, 1024x512 is level 3; 512 is
		// below 1000, so level 3 is returned.
		while (((width / 2) >= targetWidth) && ((height / 2) >= targetHeight)) {
			width /= 2;
			height /= 2;
			level++;
		}
		return level;
	}

	@Override
	public BufferedImage getProcessedPhotoPart(MappingUser user, ObjectWrapper photo,
			int imageWidth, int imageHeight, 
			int clipLeft, int clipTop, 
			int clipWidth, int clipHeight,
			Properties properties) throws Exception {

		// Reads a window of a processed multiresolution panorama at a chosen output size and
		// applies optional blurring and erasing, returning null whenever any step cannot be done.
		Message.print("LocalProject", "Getting processed photo part (" + clipWidth + "x" + clipHeight + ")");
		
		if (properties == null) {
			properties = new Properties();
		}
		// Each behaviour can be overridden per call through properties; a missing property keeps
		// the value stored in this object.
		boolean blurringEnabled = Numbers.getBoolean(properties.getProperty("BlurEnabled", null), this.blurringEnabled);
		boolean strictBlurring = Numbers.getBoolean(properties.getProperty("BlurStrict", null), false);
		boolean erasingEnabled = Numbers.getBoolean(properties.getProperty("EraseEnabled", null), this.blurringEnabled);
		Color eraseAboveHorizonColor = Colors.parseColor(properties.getProperty("EraseAboveHorizonColor", null), this.eraseAboveHorizonColor);
		Color eraseBelowHorizonColor = Colors.parseColor(properties.getProperty("EraseBelowHorizonColor", null), this.eraseBelowHorizonColor);
		int blurFactor = Numbers.getInteger(properties.getProperty("BlurFactor", null), this.blurFactor);

		String photoType = this.project.getPhotoType(photo);
		if (photoType == null) {
			return null;
		}
		// Version 1 panoramas have no processed multiresolution image, so partial reads are
		// refused.
		if (photoType.equalsIgnoreCase("Panorama") && this.project.isVersion1()) {
			Message.printError("LocalProject", "Panorama project version 1 not supported for partial image reading.");
			return null;
		}		
		
		if (photoType.equalsIgnoreCase("Panorama")) {
			String[] fileNames = this.getPhotoImageFileNames(photo, photoType);
			// Only a processed panorama file, recognised by its processed extension, can be read
			// in parts; an original file returns null.
			if ((fileNames == null) || (fileNames.length <= 0) || !fileNames[0].endsWith(Project.getProcessedPhotoFileExtension())) {
				Message.print("LocalProject", "Unable to do a partial read, no multiresolution image found.");
				return null;
			}
			String fileName0 = fileNames[0];
			// The projection is built with the processed photo preferred so that it matches the
			// processed file being read.
			PhotoProjection projection = this.getPhotoProjection(user, photo, null, true, true);
			PhotoImage photoImage = new PhotoImageFile(fileNames, projection);
			if (!Project.isProcessedPanoramaImage(photoImage)) {
				Message.print("LocalProject", "Panorama image must be pre-processed for partial image reads.");
				return null;
			}
			// Zero means "use the full extent": with a 8192-pixel-wide image, imageWidth 0 becomes
			// 8192, and clipWidth 0 with clipLeft 2000 becomes 6192, reaching the right edge.
			if (imageWidth == 0) {
				imageWidth = photoImage.getWidth();
			}
			if (imageHeight == 0) {
				imageHeight = photoImage.getHeight();
			}
			if (clipWidth == 0) {
				clipWidth = imageWidth - clipLeft;
			}
			if (clipHeight == 0) {
				clipHeight = imageHeight - clipTop;
			}
			String fileName = fileName0;
			Rectangle clip = new Rectangle(clipLeft, clipTop, clipWidth, clipHeight);
			int width = imageWidth;
			int height = imageHeight;

			// The array order is fixed by getPartialImage: full original width, pixel buffer of
			// the part, scale from original to requested size, and clip in original pixels.
			Object[] objects = getPartialImage(fileName, clip, width, height);
			if (objects == null) {
				return null;
			}

			Integer panoramaWidth = (Integer)objects[0];
			IntBufferImage imageBuffer = (IntBufferImage)objects[1];
			Float scaleFactor = (Float)objects[2];
			Rectangle reference = (Rectangle)objects[3];

			if (blurringEnabled) {
				// One blur manager is shared by all photos; the file name is used only when it is
				// first created, and later calls only update the factor.
				if (blurManager == null) {
					blurManager = new BlurManager(fileNames[0], blurFactor);
				} else {
					blurManager.setParameters(blurFactor);
				}
				if (strictBlurring) {
					// In strict mode, return nothing unless the blur files are valid for this photo
					if (!blurManager.isEnabled()) {
						return null;
					}
					if (!blurManager.hasValidConfiguration()) {
						return null;
					}
					if (!blurManager.hasValidConfigurationFor(fileNames[0])) {
						return null;
					}
				}
				// Spherical cameras are told apart from other panorama cameras so the blur manager
				// can map its regions correctly.
				boolean spherical = projection.getCamera() instanceof PanoramaCamera;
				// The manager receives the full original width, the scale and the clip in original
				// pixels, so blur regions defined on the full image land on the right place in the
				// part.
				imageBuffer = blurManager.blur(fileName, panoramaWidth, imageBuffer, spherical, scaleFactor, reference);
			}

			if (erasingEnabled) {
				if (eraseManager == null) {
					// The third parameter is half the full image height, for example 2048 for a
					// 4096-pixel-high panorama, not half of the part being read.
					eraseManager = new EraseManager(fileNames[0], 
							eraseAboveHorizonColor, 
							eraseBelowHorizonColor, photoImage.getHeight() / 2);
				} else {
					eraseManager.setParameters(eraseAboveHorizonColor, 
							eraseBelowHorizonColor, photoImage.getHeight() / 2);
				}
				imageBuffer = eraseManager.erase(fileName, panoramaWidth, imageBuffer, scaleFactor, reference);
			}

			// Blurring and erasing work on the integer buffer; conversion to a BufferedImage
			// happens only once at the end.
			BufferedImage image = imageBuffer.asBufferedImage();

			return image;
		}

		// Planar photos also end here, since only panoramas support partial reads.
		Message.print("LocalProject", "Invalid photo type : not panorama or planer.");
		return null;
	}

	/**
	 * Read a part of a multi-resolution panorama image at the requested size
 	 * @param photoFileName The name of the panorama image file.
	 * @param clip The zone of the image to return
	 * @param width The requested image width.
	 * @param height The requested image height.
	 * @return The original width, the image buffer of the part, the scale factor and the clip
	 * in original image pixels, or null if the part could not be read
 	 */
	private Object[] getPartialImage(String photoFileName, Rectangle clip, int width, int height) throws Exception {
		// The multiresolution file is opened here and closed on every path below, including the
		// invalid-level return.
		FileImageMR mr = new FileImageMR(photoFileName);
		int originalWidth = mr.getWidth();
		int originalHeight = mr.getHeight();
		Message.print("LocalProject", "Getting part " + clip + " of processed panorama image (" +
				originalWidth + "," + originalHeight + ") resized to (" +
				width + "," + height + ")");
		// reference is the requested clip scaled to full original pixels; with an 8192-wide
		// original and a requested width of 2048 the scale is 4, so clip (512,256,256,128) becomes
		// (2048,1024,1024,512).
		Rectangle reference = new Rectangle(clip);
		// Convert the clip rectangle position in the photo projection 
		// image (to be used by the image buffer)
		double scale = originalWidth / (double)width;
		reference.x *= scale;
		reference.y *= scale;
		reference.width *= scale;
		reference.height *= scale;
		// Find the image level
		int level = getResolutionLevel(originalWidth, originalHeight, width, height);
		int[] pixels = null;
		// A negative level comes only from a zero or negative requested size.
		if (level < 0) {
			Message.printError("LocalProject", "Failed to load multi-resolution level (" + width + "," + height + ") for panorama (" + originalWidth + "," + originalHeight + ")");
			mr.close(true);
			return null;
		}
		// If the file has fewer levels than computed, the smallest stored level is used and the
		// part is later resized to the requested size.
		if (level >= mr.getLevelCount()) {
			// Clamp to the last available level
			level = mr.getLevelCount() - 1;
		}
		// Read the best level fitting the requested size
		int panoramaWidth = originalWidth >> level;
		// Each level halves the original, so level 2 of 8192x4096 is 2048x1024.
		int panoramaHeight = originalHeight >> level;
		// Scale from the chosen level to the requested size; it is 1.0 when the level exactly
		// fits, otherwise above 1.0 (the level is never smaller than the target unless clamped).
		double scaleX = width / (double)panoramaWidth;
		double scaleY = height / (double)panoramaHeight;
		Message.print("LocalProject", "Panorama size is (" + panoramaWidth + "," + panoramaHeight + ") at level " + level);
		Message.print("LocalProject", "Target size is (" + width + "," + height + ")");
		Message.print("LocalProject", "Scale X: " + scaleX);
		Message.print("LocalProject", "Scale Y: " + scaleY);
		Message.print("LocalProject", "Target clip is (" + clip.x + "," + clip.y + "," + clip.width + "," + clip.height + ")");
		// The clip, given in requested-size pixels, is converted to level pixels. For 8192x4096
		// requested at 3000x1500, level 1 is 4096x2048 and scaleX is about 0.732, so clip
		// (0,0,300,150) reads (0,0,409,204).
		int x1 = (int)(clip.x / scaleX);
		int y1 = (int)(clip.y / scaleY);
		int x2 = (int)((clip.x + clip.width) / scaleX);
		int y2 = (int)((clip.y + clip.height) / scaleY);
		// The read window is clamped to the level bounds, so a clip reaching past the image edge
		// reads less than requested.
		if (x1 < 0) {
			x1 = 0;
		}
		if (y1 < 0) {
			y1 = 0;
		}
		if (x2 > panoramaWidth) {
			x2 = panoramaWidth;
		}
		if (y2 > panoramaHeight) {
			y2 = panoramaHeight;
		}
		int clipWidth = x2 - x1;
		int clipHeight = y2 - y1;
		Message.print("LocalProject", "Read clip is (" + x1 + "," + y1 + "," + clipWidth + "," + clipHeight + ")");
		// Sized from the clamped window, not the requested clip.
		pixels = new int[clipWidth * clipHeight];
		ImageSampleRaster raster = mr.grabLevel(level, x1, y1, clipWidth, clipHeight);
		boolean success = ImageARGB32.toARGB(raster, pixels);
		// Raster and file are closed before the success check so a failed conversion does not
		// leave them open.
		raster.close();
		mr.close(true);
		if (!success) {
			Message.printError("LocalProject", "Failed to grab ARGB pixels of panorama '" + photoFileName + "'");
			return null;
		}
		
		// When the level size does not match the request, as in the 409x204 read for a 300x150
		// clip, the pixels are resampled to the requested clip size.
		if ((clipWidth != clip.width) || (clipHeight != clip.height)) {
			// Resize the read part to the requested clip size
			Message.print("LocalProject", "Resizing image part (" + clipWidth + "," + clipHeight + ") to (" + clip.width + "," + clip.height + ")");
			int[] pixels2 = new int[clip.width * clip.height];
			ImageUtil.resize(pixels, clipWidth, clipHeight, pixels2, clip.width, clip.height);
			pixels = pixels2;
		}
		// The buffer always has exactly the requested clip size, whatever size was read.
		IntBufferImage imageBuffer = new IntBufferImage(IntBufferImage.TYPE_ARGB, pixels, clip.width, clip.height);
		// Ratio from original to requested width, for example 2048 / 8192 = 0.25.
		Float scaleFactor = (float)width / originalWidth;
		return new Object[] { originalWidth, imageBuffer, scaleFactor, reference } ;
	}

	@Override
	public PhotoImage getPhotoImage(MappingUser user, ObjectWrapper photo, String localCRS, Properties properties, ImageUpdateListener updateListener, BufferedImage initialPartialImage) throws Exception {
		if (properties == null) {
			properties = new Properties();
		}
		// Same per-call overrides as getProcessedPhotoPart, plus segmentation overlays and
		// "ForceOriginal", which bypasses processed images.
		boolean blurringEnabled = Numbers.getBoolean(properties.getProperty("BlurEnabled", null), this.blurringEnabled);
		boolean erasingEnabled = Numbers.getBoolean(properties.getProperty("EraseEnabled", null), this.blurringEnabled);
		boolean strictBlurring = Numbers.getBoolean(properties.getProperty("BlurStrict", null), false);
		Color eraseAboveHorizonColor = Colors.parseColor(properties.getProperty("EraseAboveHorizonColor", null), this.eraseAboveHorizonColor);
		Color eraseBelowHorizonColor = Colors.parseColor(properties.getProperty("EraseBelowHorizonColor", null), this.eraseBelowHorizonColor);
		int blurFactor = Numbers.getInteger(properties.getProperty("BlurFactor", null), this.blurFactor);
		boolean hasSegmentation = Numbers.getBoolean(properties.getProperty("SegmentationEnabled", null), false);
		boolean getOriginalImage = Numbers.getBoolean(properties.getProperty("ForceOriginal", null), false);

		String photoType = this.project.getPhotoType(photo);
		if (photoType == null) {
			return null;
		}
		
		// Version 1 panoramas support only the spherical type; they are read whole and wrapped by
		// the project, without blurring, erasing or overlays.
		if (photoType.equalsIgnoreCase("Panorama") && this.project.isVersion1()) {
			if (getPanoramaType() == 0) {
				String fileName = null;
				// With "NO.PANORAMA.IMAGES=true" in the ini file every photo shows the image named
				// "blank" built with the configured prefix and suffix.
				if (this.properties.getProperty("NO.PANORAMA.IMAGES", "false").equalsIgnoreCase("true")) {
					fileName = this.getImageFileName("blank", false);
				} else {
					String[] fileNames = this.getPhotoImageFileNames(photo, photoType);
					fileName = fileNames[0];
				}
				// Remote images are downloaded into memory with one downloader reused across
				// calls; the elapsed download, read and grab times are only logged.
				if (fileName.startsWith("http:") || fileName.startsWith("https:")) {
					String urlString = fileName;
					if (this.urlDownloader == null) {
						this.urlDownloader = new URLDownloader();
					}
					MLong downloadTime = new MLong(0);
					MLong readTime = new MLong(0);
					MLong grabTime = new MLong(0);
					// The buffer is created with 1 << 20, that is 1048576.
					BufferOutputStream os = new BufferOutputStream(1 << 20);
					long t = System.currentTimeMillis();
					this.urlDownloader.download(urlString, null, null, os, "text/xml");
					t = System.currentTimeMillis() - t;
					downloadTime.set(t);
					IntBufferImage imageBuffer = ImageFetcher.readToolkit(os.getBuffer(), 0, os.getSize(), readTime, grabTime);
					Message.print("LocalProject", "Download image in " + downloadTime.get() + " ms, read in " + readTime.get() + " ms, grab in " + grabTime.get() + " ms");
					return this.project.createSphericPanoramaImage(photo, imageBuffer, localCRS);
				}
				// A missing local file is an error here, unlike the later-version path, which
				// returns null.
				if (!FileSystem.fileExists(fileName)) {
					throw new RuntimeException("LocalProject : Photo file '" + fileName + "' not found...");
				}
				IntBufferImage imageBuffer = ImageFetcher.readImage(fileName, false);
				return this.project.createSphericPanoramaImage(photo, imageBuffer, localCRS);
			} else {
				throw new RuntimeException("LocalProject : Cannot get the panorama image for type " + getPanoramaType());
			}
		} else if (photoType.equalsIgnoreCase("Panorama") || photoType.equalsIgnoreCase("Planar")) {
			String[] fileNames;

			// ForceOriginal asks for the originals with no processed preference; otherwise the
			// defaults prefer the processed photo.
			if(getOriginalImage){
				fileNames = this.getPhotoFileNames(photo, photoType, false, false, new MBoolean(false));
			}else{
				fileNames = this.getPhotoImageFileNames(photo, photoType);
			}

			// Missing names or a missing first file return null with a warning instead of
			// throwing.
			if (fileNames == null || fileNames.length == 0) {
				Message.printWarning("LocalProject", "No photo filenames found!");
				return null;
			}

			String fileName = fileNames[0];

			if (!FileSystem.exists(fileName)) {
				Message.printWarning("LocalProject", "Photo location " + fileName + " not exists!");
				return null;
			}

			PhotoProjection projection;
			// The projection follows the same processed preference as the file names, so image and
			// projection describe the same file.
			if(getOriginalImage){
				projection = this.getPhotoProjection(user, photo, localCRS, true, false);
			}else{
				projection = this.getPhotoProjection(user, photo, localCRS, true, true);
			}

			if(projection == null){
				Message.printWarning("LocalProject", "Photo projection " + fileName + " not created!");
				return null;
			}


			// The image reads its pixels from the files lazily; each overlay below converts it to
			// a buffered copy first.
			PhotoImage initialPhotoImage = new PhotoImageFile(fileNames, projection);

			// Show the test markers if activated
			// Default - false
			String property = Settings.get("exp.panorama.draw.test.markers", "false");
			// Test markers are controlled by a global setting, not by the call properties.
			boolean drawTestMarkers = property.equalsIgnoreCase("true");
			if (drawTestMarkers) {
				PhotoImageBuffer photoImageBuffer = initialPhotoImage.toBuffered();
				photoImageBuffer.drawTestMarkers();
				initialPhotoImage = photoImageBuffer;
			}

			// A partial image already sent to the viewer is drawn as a mask over the full image.
			if (initialPartialImage != null) {
				PhotoImageBuffer photoImageBuffer = initialPhotoImage.toBuffered();
				photoImageBuffer.drawMask(initialPartialImage);
				initialPhotoImage = photoImageBuffer;
			}

			if (hasSegmentation) {
				// Segmentation files are searched next to the first image file; each one found is
				// drawn in turn with the same color and a default transparency of 0.2.
				ArrayList<File> segFiles = SegmentationManager.getSegmentationFilesNextImageFile(fileName, null);
				if (segFiles.size() > 0) {
					Color segColor = Colors.parseColor(properties.getProperty("SegmentationColor", null), ImagePixelPreferencesManager.DEFAULT_SEGMENTATION_COLOR);
					double segTransparency = Numbers.getDouble(properties.getProperty("SegmentationTransparency", null), 0.2);
					Message.print("LocalProject", "Segmentations files = " + segFiles.size());
					for (int i=0;i<segFiles.size();i++){
						String segPath = segFiles.get(i).getPath();
						Message.print("LocalProject", "Show segmentations file : " + segPath);
						PhotoImageBuffer photoImageBuffer = initialPhotoImage.toBuffered();
						photoImageBuffer.drawSegmentation(segPath, 0, segColor, segTransparency);
						initialPhotoImage = photoImageBuffer;
					}
				}
			}
			
			// The project adjustment is applied after the overlays and before blurring, so
			// blurring and erasing also cover the overlays.
			initialPhotoImage = this.project.adjustPhotoImage(initialPhotoImage);

			PhotoImage photoImage = initialPhotoImage;
			
			// Same shared blur manager and strict rules as in getProcessedPhotoPart, but applied
			// to the whole image.
			if (blurringEnabled) {
				if (blurManager == null) {
					blurManager = new BlurManager(fileName, blurFactor);
				} else {
					blurManager.setParameters(blurFactor);
				}
				if (strictBlurring) {
					// In strict mode, return nothing unless the blur files are valid for this photo
					if (!blurManager.isEnabled()) {
						return null;
					}
					if (!blurManager.hasValidConfiguration()) {
						return null;
					}
					if (!blurManager.hasValidConfigurationFor(fileName)) {
						return null;
					}
				}
				photoImage = blurManager.blur(fileName, photoImage);
			}
			
			if (erasingEnabled) {
				if (eraseManager == null) {
					// The height passed is half of the image after the earlier steps, for example
					// 2000 for a 4000-pixel-high image.
					eraseManager = new EraseManager(fileName, 
							eraseAboveHorizonColor, 
							eraseBelowHorizonColor,
							photoImage.getHeight() / 2);
				} else {
					eraseManager.setParameters(eraseAboveHorizonColor, 
							eraseBelowHorizonColor, 
							photoImage.getHeight() / 2);
				}
				photoImage = eraseManager.erase(fileName, photoImage);
			}
			return photoImage;
		} else {
			return null;
		}
	}

	@Override
	public PhotoImage getPhotoPanoramaImage(ObjectWrapper photo) throws Exception {
		// Always treats the photo as a panorama and prefers the processed image; no blurring,
		// erasing or overlays are applied.
		String[] fileNames = this.getPhotoImageFileNames(photo, "Panorama");

		if (fileNames == null || fileNames.length == 0) {
			Message.printWarning("LocalProject", "No photo filenames found!");
			return null;
		}

		String fileName = fileNames[0];
		
		if (!FileSystem.exists(fileName)) {
			Message.printWarning("LocalProject", "Photo location " + fileName + " not exists!");
			return null;
		}

		// A null user and CRS make getPhotoProjection use the photo's local CRS.
		PhotoProjection projection = this.getPhotoProjection(null, photo, null, true, true);
		if (projection == null) {
			Message.printWarning("LocalProject", "Photo projection " + fileName + " not created!");
			return null;
		}

		PhotoImage photoImage = new PhotoImageFile(fileNames, projection);
		photoImage = this.project.adjustPhotoImage(photoImage);
		
		return photoImage;
	}

	/**
	 * Flag set to true if we can display virtual panoramas
	 */
	private boolean virtualPanoramasEnabled;

	/**
	 * The set of virtual panoramas (locations + photos data)
	 */
	private PhotoProject virtualPanoramas;

	@Override
	public PhotoProject getVirtualPanoramas(ObjectWrapper photo) throws Exception {
		// The photo is not used: the same set, possibly null when no file was found, is returned
		// for every photo.
		return this.virtualPanoramas;
	}

	/**
	 * Read the virtual panoramas from the project
	 * @param project The project
	 * @throws Exception if an error occured while reading the file
	 */
	public void refreshVirtualPanoramas(Project project) throws Exception {
		// Virtual panoramas come from "panorama_planargroups/locations.ovt" in the project folder;
		// when the folder or file is missing the previously read set is kept.
		File directory = new File(project.getProjectDirectoryName(), "panorama_planargroups");
		if (!directory.exists()) {
			return;
		}
		File file = new File(directory, "locations.ovt");
		if (file.exists()) {
			this.virtualPanoramas = PhotoProject.readFromFile(file.getPath());
			Message.print("LocalProject", "Read " + this.virtualPanoramas.getPhotoCount() + " virtual panoramas");
		}
	}

	/**
	 * Clear the actual blur manager
	 */
	public void clearBlurManager() {
		// The next blurring call creates a new manager for the file it is given.
		this.blurManager = null;
	}
	
	/**
	 * Get the blur manager used by the local photo project
	 * @return The current blur manager (can be null)
 	 */
	public BlurManager getBlurManager() {
		return this.blurManager;
	}

	/**
	 * Get the blur manager
	 * @param fileName The current file name
	 * @param properties Optional parameters to apply
	 * @return The blur manager
	 */
	public BlurManager getBlurManager(String fileName, Properties properties) throws Exception {
		// The properties can only override the blur factor; the file name matters only when no
		// manager exists yet.
		int blurFactor = this.blurFactor;
		if (properties != null) {
			blurFactor = Numbers.getInteger(properties.getProperty("BlurFactor", null), this.blurFactor);
		}
		if (this.blurManager == null) {
			this.blurManager = new BlurManager(fileName, blurFactor);
		} else {
			this.blurManager.setParameters(blurFactor);
		}
		return this.blurManager;
	}

	/**
	 * Clear the actual erase manager
	 */
	public void clearEraseManager() {
		this.eraseManager = null;
	}


	/**
	 * Checks for the blurring files
	 * @param fileName the name of the file
	 * @param dataType - can be "Panorama" or "Planar"
	 * @param imageFileName - the reference image name
	 * @param size - the coordinate passed to the blur and erase managers
 	 */
	public void checkBlurringFiles(String fileName, String dataType, String imageFileName, CRSCoordinate size) {
		// Returns quietly without a file or reference image name; errors from the managers are
		// logged, not thrown.
		if ((fileName == null) || (imageFileName == null)) {
			return;
		}

		try {
			// Only managers already created by an image request are checked; none is created here.
			if (blurManager != null){
				blurManager.checkBlurFiles(fileName,dataType,imageFileName,size);
			}
			if (eraseManager != null){
				eraseManager.checkEraseFiles(fileName,dataType,imageFileName,size);
			}
		} catch (Exception e){
			Message.printError("LocalProject", e, "Error while check the blurring-files");
		}

	}
	/**
	 * Get or create the local CRS of a photo
	 * @param dataType - the prefix of the CRS name
	 * @param imageFileName - the photo identifier
	 * @param photo - the photo whose first coordinate is the CRS origin
	 * @return the code of the local CRS
	 */
	public static String getPhotoLocalCRS(String dataType, String imageFileName, ObjectWrapper photo) {
		try {
			// CRSs are cached by name, for example "local:IMG_0001", so each photo's CRS is
			// created once and then found by name.
			String fixedLocalCRSName = dataType + ":" + imageFileName;
			CRS crs = CRSFactory.findDynamicCRSByName(fixedLocalCRSName);
			if (crs != null) {
				return "" + crs.getCode();
			}

			Message.print("LocalProject", "Creating local CRS");
			// The CRS is centred on the photo's first coordinate, converted from the dataset CRS
			// to geographic longitude and latitude (EPSG 4326).
			String sourceCRS = photo.getDataSet().getDataSetDescription().getCRS();
			Coordinate coordinate = photo.getObject().getSpatialObject().listCoordinates()[0];

			Coordinate geographicCoordinate = new CRSTransform(sourceCRS, "4326").transform(coordinate);
			double longitude = geographicCoordinate.getX();
			double latitude = geographicCoordinate.getY();
			// Degrees to radians
			CRS localCRS = LocalGeoGraphicPlane.createLocalCRS(fixedLocalCRSName, CRSFactory.getCRS("4326"),
					longitude * 0.017453292519943295,
					latitude * 0.017453292519943295,
					true);
			Message.print("LocalProject","Created photo local CRS (" + localCRS.getCode() + ") at (" + longitude + "," + latitude + ")");
			return "" +localCRS.getCode();
		} catch (Exception e) {
			// Any failure, including a photo without coordinates, is rethrown unchecked with the
			// cause attached.
			throw new RuntimeException("LocalProject : Error while making local photo crs", e);
		}
	}
	
	@Override
	public String getPhotoLocalCRS(ObjectWrapper photo) {
		try {
			// Photos stored in a projected CRS use it directly, since it is already in metric
			// units.
			if (photo != null) {
				String sourceCRS = photo.getDataSet().getDataSetDescription().getCRS();
				if (CRS.getCRS(sourceCRS).isProjected()) {
					return sourceCRS;
				}
			}
	
			// A fixed CRS is looked up first as "LOCAL.CRS" in the ini file, then as
			// "fixed.local.crs" in the project properties; either applies to every photo not in a
			// projected CRS.
			String fixedLocalCRS = this.properties.getProperty("LOCAL.CRS", "").trim();
			if (fixedLocalCRS.length() == 0) {
				fixedLocalCRS = this.project.getProjectProperties().getProperty("fixed.local.crs", "").trim();
			}
	
			if (fixedLocalCRS.length() > 0) {
				Message.print("LocalProject", "Using fixed local CRS '" + fixedLocalCRS + "'");
				return fixedLocalCRS;
			}

			// Without a photo and without a fixed CRS there is nothing to centre a CRS on, so null
			// is returned.
			if(photo == null){
				return null;
			}
			MBoolean success = new MBoolean(false);
			Object value = getPhotoAttribute(photo, "PhotoId", success);
			if (!success.get()) {
				throw new RuntimeException("LocalProject : Unable to get the photo identifier");
			}
			String imageFileName = "" + value;
			// The type is always "local", so the per-photo CRS is named "local:" followed by the
			// photo identifier.
			String panoramaType = this.getType();
			
			return getPhotoLocalCRS(panoramaType, imageFileName, photo);
		} catch (Exception e) {
			throw new RuntimeException("LocalProject : Error while getting local photo crs", e);
		}
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Get the point cloud dataset
	 * @return The point cloud dataset or null if the file does not exist
	 */
	private I_DataSet getPointCloudDataSet() throws Exception {
		// Unlike the photo datasets there is no loaded flag: a missing file leaves the field null,
		// so every call checks the file again until it appears.
		if (this.pointCloudDataSet != null) return this.pointCloudDataSet;
		synchronized (this.syncLock) {
			if (this.pointCloudDataSet == null) {
				// The point cloud file name is derived from the project folder and then mapped
				// through the resource mapper.
				String pointCloudFileName = Project.getPointCloudFile(this.project.getProjectDirectoryName());
				String finalFile = this.project.getResourceMapper().getMappedFileName(pointCloudFileName);
				if(!FileSystem.fileExists(finalFile)) {
					return null;
				}
				// The dataset is opened with display and editing permissions directly through the
				// client.
				this.pointCloudDataSet = projectManager.getContext().getOrbitClient().openDataSetWithPermissions(finalFile, DataSetPermissions.DISPLAY_EDITING);
				// The legend file is looked for next to the unmapped point cloud file, with the
				// "olg" extension.
				String legendFileName = Files.replaceExtension(pointCloudFileName, "olg");
				if(this.pointCloudDataSet  != null && FileSystem.fileExists(legendFileName)) {
					Legend legend = LegendStore.readLegend(legendFileName);
					PointCloudStyle.checkClipDistance(this.pointCloudDataSet, legend);
				}
				legendFileName = Files.replaceExtension(pointCloudFileName, "olg");
				// The legend is also set on the dataset only when the point cloud file name was
				// remapped.
				if(this.pointCloudDataSet  != null && !pointCloudFileName.equals(finalFile) && FileSystem.fileExists(legendFileName)){
					Message.print("LocalProject", "Set legend because mapped Point Cloud filename");
					Legend legend = LegendStore.readLegend(legendFileName);
					this.pointCloudDataSet.setLegend(legend);
				}
			}
			return this.pointCloudDataSet;
		}
	}

	/**
	 * Close the resources for the point cloud data set
	 * Called mainly when the dataset changes
	 * Just close the different opened files
	 */
	private void resetPointCloudDataSet() throws Exception {
		// A close failure is only logged; the field is still cleared so the next request reopens
		// the file.
		synchronized (this.syncLock) {
			if (this.pointCloudDataSet != null) {
				try {
					this.pointCloudDataSet.close();
				} catch(Exception e) {
					Message.printError("LocalProject", e, "Error while closing planar photo dataset");
				}
			}		
			this.pointCloudDataSet = null;		
		}
	}

	@Override
	public boolean hasPointCloud(MappingUser user, ObjectWrapper photo) throws Exception {
		// Opens the point cloud on first call as a side effect; the photo is not used.
		if (getPointCloudDataSet() != null) {
			return true;
		}
		return false;
	}

	@Override
	public PointCloudMeasurement getPointCloudIntersection(MappingUser user, ObjectWrapper photo, double x, double y) throws Exception {
		I_DataSet pointCloudDataSet = this.getPointCloudDataSet();
		if (pointCloudDataSet == null) {
			return null;
		}
		
		String photoCrs = photo.getDataSet().getDataSetDescription().getCRS();
		Coordinate photoCoordinate = photo.getObject().getSpatialObject().listCoordinates()[0];
		String photoLocalCrs = this.getPhotoLocalCRS(photo);
		// The photo's first coordinate is converted into its local CRS, and the intersection for
		// the image point (x, y) is computed in that CRS.
		Coord3dDouble photoPosition = new CRSTransform(photoCrs, photoLocalCrs).transform(photoCoordinate);
		LocalPointCloud pointCloud = new LocalPointCloud(pointCloudDataSet);
		return pointCloud.getIntersection(photoLocalCrs, photoPosition, x, y);
	}
	
	@Override
	public Trajectory[] getTrajectories() throws Exception {
		// Read once and cached until resetResources clears it; the newer trajectory format is
		// chosen when the project folder holds it.
		if (trajectories == null) {
			Trajectory trajectory = null;
			if (Project.isNewVersionTrajectoryFile(this.project.getProjectDirectory())) {
				trajectory = ImportTrajectoryStep2.readTrajectory(this.project);
			} else {
				trajectory = ImportTrajectoryStep.readTrajectory(this.project);
			}
			// No trajectory gives an empty array, so callers never receive null here.
			if (trajectory == null) {
				this.trajectories = new Trajectory[0];
			} else {
				this.trajectories = new Trajectory[] { trajectory };
			}
		}
		return this.trajectories;
	}

	@Override
	public boolean canEditProjectProperties () {
		return true;
	}
	
	/**
	 * Make the wizard where we can get the project properties for a project 1
	 * @param wizard - the wizard
	 * @param viewer - the panorama viewer
	 * @param typeImport - the import type ("TypeCSV" or "TypeJpegComment")
	 * @param importRun - launch this wizard in the import trajectory case
	 * @return - the wizard
	 */
	public static StandardWizard editProjectPropertiesVersion1 (StandardWizard wizard, PanoramaViewer viewer, String typeImport, boolean importRun) {
		// The steps are built only for a new wizard; a wizard passed back in is shown again with
		// its existing steps.
		if (wizard == null) {
			wizard = GenericSetupWizard.createSetupWizard (viewer.getWizardContext(), importRun, false);
			
			ArrayList <I_WizardStep> steps = new ArrayList <I_WizardStep>();
			if (ImportTrajectoryStep.isTrajectoryEnabled (viewer)) {
				steps.add(new ImportTrajectoryStep (wizard, viewer));
			}
			// For CSV imports the photo positions step comes before the point cloud; for JPEG
			// comment imports it comes after the images are moved, since the positions are read
			// from the images.
			if (typeImport.equalsIgnoreCase("TypeCSV")) {
				steps.add(new ImportPhotoPositionsStep (typeImport, wizard, viewer));
			}
			steps.add(new ImportPointCloudStep (wizard, viewer));
			steps.add(new MoveImagesStep (wizard, viewer));
			if (typeImport.equalsIgnoreCase("TypeJpegComment")) {
				steps.add(new ImportPhotoPositionsStep (typeImport, wizard, viewer));
			}
			
			// Metadata
			Project project = viewer.getProject();
			File projectDirectory = project.getProjectDirectory();
			// The metadata folder is created before the metadata step is added, so the step always
			// finds it.
			MappingUtil.createMetaDataDirectory (projectDirectory);
			steps.add(new MetaDataStep (viewer));
			
			wizard.setSteps(steps.toArray(new I_WizardStep[0]));
		}
		
		GenericSetupWizard.initialiseSetupWizard (wizard);
		
		// Show the wizard
		viewer.getWizardContext ().showWizard (wizard, wizard.getComponent ());
		
		// Called right after showWizard returns.
		GenericSetupWizard.cancelSetupWizard (wizard);
		
		return wizard;
	}
	
	/**
	 * Make the wizard where we can get the project properties of a project that is not version 1.
	 * @param wizard - the wizard to fill
	 * @param viewer - the panorama viewer
	 * @param importRun - launch this wizard in the import trajectory case
	 * @return - the wizard
	 */
	public static StandardWizard editProjectPropertiesVersion (StandardWizard wizard, PanoramaViewer viewer, boolean importRun) {
		if (wizard == null) {
			// As in the version 1 wizard, steps are built once; later calls only close the viewers
			// and show it again.
			wizard = GenericSetupWizard.createSetupWizard (viewer.getWizardContext(), importRun, true);
			
			ArrayList <I_WizardStep> steps = new ArrayList <I_WizardStep>();

			steps.add(new TableOfContentStep (wizard));
			
			// Add trajectory
			Project project = viewer.getProject();
			File projectDirectory = project.getProjectDirectory();
			// Only one trajectory step is added, matching the trajectory file format found in the
			// project folder.
			if (Project.isNewVersionTrajectoryFile (projectDirectory)) {
				if (ImportTrajectoryStep2.isTrajectoryEnabled (viewer)) {
					steps.add(new ImportTrajectoryStep2 (wizard, viewer));
				}				
			} else {
				if (ImportTrajectoryStep.isTrajectoryEnabled (viewer)) {
					steps.add(new ImportTrajectoryStep (wizard, viewer));
				}				
			}
			
			// Add Panoramas
			File [] directories = projectDirectory.listFiles();
			// The project folder is scanned in several passes so that E57 and EXIF imports are
			// known before camera steps are added.
			if (directories != null) {

				// List of cameras imported from E57 or EXIF
				ArrayList<String> cameraNamesE57 = new ArrayList<String>();
				ArrayList<String> cameraNamesExift = new ArrayList<String>();
				
				// E57 and EXIF imports
				for (int i = 0 ; i < directories.length ; i++) {
					File directory = directories [i];
					if (MappingUtil.isImageDirectory (directory)) {
						String directoryName = directory.getName();
						if(ImportE57Step2.hasE57Import(project, directoryName)) {
							cameraNamesE57.add(directoryName);
							steps.add(new ImportE57Step2 (wizard, viewer, directory));
						}
						if(ImportExifStep.hasExifImport(project, directoryName)) {
							cameraNamesExift.add(directoryName);
							steps.add(new ImportExifStep (wizard, viewer, directory));
						}
					}
				}
				
				// Panoramas
				for (int i = 0 ; i < directories.length ; i++) {
					File directory = directories [i];
					if (MappingUtil.isImagePanoramaDirectory (directory)) {
						String directoryName = directory.getName();
						boolean isCreatedE57 = cameraNamesE57.contains(directoryName);
						boolean isExifImport = cameraNamesExift.contains(directoryName);
						// A folder already handled by an E57 or EXIF import gets no camera import
						// step.
						if(!isCreatedE57 && !isExifImport) {
							steps.add(new ImportCameraStep (wizard, viewer, directory));
						}
					}
				}
				
				// The delete-missing step follows all panorama camera steps; the planar one
				// follows the planar steps.
				steps.add(new DeleteMissingPanoramaStep (viewer));
				
				// Planar
				for (int i = 0 ; i < directories.length ; i++) {
					File directory = directories [i];
					if (MappingUtil.isImagePlanarDirectory (directory)) {
						String directoryName = directory.getName();
						boolean isCreatedE57 = cameraNamesE57.contains(directoryName);
						boolean isExifImport = cameraNamesExift.contains(directoryName);
						if(!isCreatedE57 && !isExifImport) {
							steps.add(new ImportCameraStep (wizard, viewer, directory));
						}
					}
				}
				
				steps.add(new DeleteMissingPlanarStep (viewer));
				
				// CalculatePanTilt
				for (int i = 0 ; i < directories.length ; i++) {
					File directory = directories [i];
					if (MappingUtil.isImageDirectory (directory)) {
						String directoryName = directory.getName();
						// Pan and tilt calculation steps are added only for image folders that
						// need them.
						if(CalculatePanTiltStep.hasPanTiltCalculate(project, directoryName)) {
							steps.add(new CalculatePanTiltStep(wizard, viewer, directory));
						}
					}
				}
			}
			
			// Add point cloud
			File pointCloudDirectory = new File (projectDirectory, "pointcloud");
			// Optional steps are added only when their data folder exists in the project folder.
			if (pointCloudDirectory.exists()) {
				steps.add(new ImportPointCloudStep2 (viewer));
			}
			
			// Add Dtm, Orthos, Meshes, gpr
			if(DemUtils.hasDtmDirectory(projectDirectory)) {
				steps.add(new ImportDtmStep (wizard, viewer, importRun));
			}
			if (OrthoUtils.hasOrthoDirectory(projectDirectory)) {
				steps.add(new ImportOrthoStep(viewer));
			}
			if(MeshMappingUtils.hasMeshDirectory(projectDirectory)) {
				steps.add(new ImportMeshStep(wizard, viewer));
			}
			if(UndergroundUtil.hasGprDirectory(projectDirectory)) {
				steps.add(new ImportGprStep(viewer));
			}
			
			// Metadata
			MappingUtil.createMetaDataDirectory (projectDirectory);
			// Metadata, optional annotations and finally reprocessing always close the step list.
			steps.add(new MetaDataStep(viewer));

			// Annotations
			if (AnnotationsStep.canImportDeleteAnnotations(project)) {
				steps.add(new AnnotationsStep(viewer));
			}
			
			steps.add(new ReprocessStep (viewer));
			wizard.setSteps(steps.toArray(new I_WizardStep[0]));
		}

		// Close the viewers before showing the wizard
		viewer.closeAllViewers();
		
		// Show the wizard
		File projectDirectory = viewer.getProject().getProjectDirectory();
		// Missing image files are checked each time the wizard is shown, not only when it is
		// built.
		boolean mustDeletePanoramaImages = MappingUtil.hasMissingPanoramaFilesInMetadataDirectory (projectDirectory);
		boolean mustDeletePlanarImages = MappingUtil.hasMissingPlanarFilesInMetadataDirectory (projectDirectory);
		GenericSetupWizard.initialiseSetupWizard (wizard, mustDeletePanoramaImages, mustDeletePlanarImages);
		viewer.getWizardContext ().showWizard (wizard, wizard.getComponent ());	
		
		GenericSetupWizard.cancelSetupWizard (wizard);
		
		return wizard;
	}
	
	/**
	 * Make the wizard where we can get the project properties
	 * @param viewer The panorama viewer
	 */
	@Override
	public void editProjectProperties (PanoramaViewer viewer) {
		try {
			// One of four cached wizards is picked: version 1 or later, and import run or setup;
			// each keeps its steps between calls.
			boolean importRun = viewer.isShowingWizardImportRun();
			Message.print("LocalProject", "Is showing wizard 'Import Run' ? " + importRun);

			boolean mustConsiderProjectAsVersion1 = viewer.getProject().isVersion1();
			Message.print("LocalProject", "Is version 1 ? " + mustConsiderProjectAsVersion1);
			if (mustConsiderProjectAsVersion1) {
				String typeImport = "TypeCSV";
				File panoramaDirectory = new File (this.project.getProjectDirectory(), "panorama1");
				// A "panorama1" folder set up for JPEG comment import switches the version 1
				// wizard to that type.
				if (ImportPhotoPositionsFromJPEGComment.isJPEGCommentImport (panoramaDirectory)) {
					typeImport = "TypeJpegComment";
				}				
				if (importRun) {
					this.importWizardVersion1 =editProjectPropertiesVersion1(this.importWizardVersion1, viewer, typeImport, importRun);
				}
				else {
					this.setupWizardVersion1 = editProjectPropertiesVersion1 (this.setupWizardVersion1, viewer, typeImport, importRun);
				}
			}	
			else {
				if (importRun) {
					this.importWizard = editProjectPropertiesVersion(importWizard, viewer, importRun);					
				}
				else {
					this.setupWizard = editProjectPropertiesVersion(setupWizard, viewer, importRun);										
				}
			}

		} catch (Exception ex) {
			// Errors during setup are logged and not passed on.
			Message.printError ("LocalProject", ex, "Error during setup");
		}
	}


	@Override
	public void showAnnotationsStep (String selectedAnnotationsFileName, boolean confirmBeforeDeleteAnnotations) {

		// Only the setup wizard for later versions is searched, and only while it is showing;
		// otherwise the call does nothing.
		if ((this.setupWizard != null) && this.setupWizard.getComponent().isShowing()) {
			WizardStepList steps = this.setupWizard.getStepList();
			for (int i = 0; i < steps.size() ; i++) {
				I_WizardStep step = steps.get(i);
				if (step instanceof AnnotationsStep) {
					AnnotationsStep annotationStep = (AnnotationsStep) step;
					// The first annotations step found becomes the current step and receives the
					// chosen file.
					steps.setStep(step);
					annotationStep.setOptionalFile(selectedAnnotationsFileName, confirmBeforeDeleteAnnotations);
					return;
				}
			}
		}		
	}
	
	/**
	 * can open another run or project
	 */
	@Override
	public boolean canOpenAnotherRunOrProject () {
		// Another run or project cannot be opened while any of the four wizards is showing.
		if (this.setupWizardVersion1 != null) {
			if (setupWizardVersion1.getComponent().isShowing()) return false;
			
		}
		if (this.importWizardVersion1 != null) {
			if (importWizardVersion1.getComponent().isShowing()) return false;
		}
		if (this.setupWizard != null) {
		    if (setupWizard.getComponent().isShowing()) return false;		
		}
		if (this.importWizard != null) {
			if (importWizard.getComponent().isShowing()) return false;
		}
	return true;	
	}

	@Override
	public void addMemoryUse(MemoryUse use) {
		try {
			// Only the merged datasets and trajectories are reported, each under its own label;
			// errors are logged.
			if (this.panoramaMergedDataSet != null) {
				this.panoramaMergedDataSet.addMemoryUse(use.add("Panoramas"));
			}
			if (this.planarMergedDataSet != null) {
				this.planarMergedDataSet.addMemoryUse(use.add("Planars"));
			}
			if (this.trajectories != null) {
				for (Trajectory trajectory : this.trajectories) {
					trajectory.addMemoryUse(use.add("Trajectory"));
				}
			}
		} catch(Exception e) {
			Message.printError("LocalProject", e, "Error while getting memory use");
		}
	}
	
	public void setBlurFactor(int blurFactor) {
		this.blurFactor = blurFactor;
	}

	public void setColorEraseAboveHorizon(Color eraseColor) {
		this.eraseAboveHorizonColor = eraseColor;
	}

	public void setColorEraseBelowHorizon(Color eraseColor) {
		this.eraseBelowHorizonColor = eraseColor;
	}

	public boolean isBlurringEnabled() {
		return this.blurringEnabled;
	}
	
	public void setBlurringEnabled(boolean enableBlurring) {
		this.blurringEnabled = enableBlurring;
	}

}
