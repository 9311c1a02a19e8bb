/*
 * Loads one mobile-mapping run from a properties file and answers queries about its photos,
 * trajectory, point cloud, mesh, orthomosaic and elevation model. The constructor calls load(),
 * which discovers cameras, opens one photo-position vector dataset per camera, and probes or opens
 * each optional product. Resource metadata is preferred over the file system when deciding
 * availability. load() then resolves or rejects isReady(). The search methods read the per-camera
 * datasets block by block, cap large reads, build PhotoObject instances, and score them through
 * the static distance helpers. These helpers rely on getLocalMetricCRS() and the cached
 * getPhotoProjection(). close() releases the datasets, the point cloud and the dynamic local CRS.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.vector.VectorDataModel;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbit.core.rendergl.vector.VectorLayer;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.ResourceCRS;
import com.torvibex.orbitx.c3dtiles.C3DTilesLayer;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.dem.datatype.DEMUtil;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoCameraFactory;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudDataModel;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLayer;
import com.torvibex.orbitx.publisher.dataset.DataSetFactory;
import com.torvibex.orbitx.publisher.publics.M3DResourceUtil;
import com.torvibex.orbitx.publisher.publics.PhotoIdentifier;
import com.torvibex.orbitx.publisher.publics.SymbolLibraryUtil;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.publisher.util.ContentTypeUtil;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cache.ExpireCache;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.resource.Resources;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Information needed to describe a mobile-mapping resource
 *
 */
public final class MobileProjectRun extends MobileProject {
	
	/**
	 * Constant for the CRS.
	 */
	public static final String WGS84 = "4326";

	/**
	 * Maximum photo count
	 */
	private static final long maxPhotoCount = Numbers.intToLong(10000);

	/**
	 * Maximum simplified trajectory count
	 */
	private static final long maxSimplifiedTrajectoryCount = Numbers.intToLong(10000);

	/**
	 * Properties of the run
	 */
	private Properties runProperties = null;
	
	/**
	 * Names of the cameras
	 */
	private ArrayList<String> cameras = null;
	
	/**
	 * Photo CRS or null to autodetect
	 */
	private String photoCrs = null;
	
	/**
	 * Project local CRS
	 */
	private String localMetricCrs = null;
	
	/**
	 * The datasets
	 */
	private TreeMap<String, VectorDataSet> photoPositionDataSets = new TreeMap<String, VectorDataSet>();

	/**
	 * Photo bounds in project CRS (or null)
	 */
	private SpatialBounds photoBounds = null;
	
	/**
	 * Cache for photo projections
	 */
	private ExpireCache<String, PhotoProjection> photoProjectionCache = new ExpireCache<String, PhotoProjection>(60.0, false);
	
	/**
	 * Is the point cloud available?
	 */
	private boolean pointCloudAvailable = false;
	
	/**
	 * Is the mesh (static) available?
	 */
	private boolean meshAvailable;

	/**
	 * Mesh location
	 */
	private String meshLocation;
	
	/**
	 * Model reference Z
	 */
	private Double referenceZ;
	
	/**
	 * Model reference pan
	 */
	private double referencePan;

	/**
	 * Is the orthomosaic available?
	 */
	private boolean orthoAvailable;
	
	/**
	 * The point cloud datamodel
	 */
	private PointCloudDataModel pointCloudDataModel = null;
	
	/**
	 * Is the dem available?
	 */
	private boolean demAvailable = false;
	
	/**
	 * The dem
	 */
	private DEM dem = null;
	
	/**
	 * Is the simplified trajectory available?
	 */
	private boolean simplifiedTrajectoryAvailable = false;
	
	/**
	 * The simplified trajectory dataset
	 */
	private VectorDataSet simplifiedTrajectoryDataSet = null;
	
	/**
	 * CRS of the simplified trajectory dataset
	 */
	private String simplifiedTrajectoryCrs = null;
	
	/**
	 * The content-types that we use
	 */
	private String contentType = null;
	
	/**
	 * All photos
	 */
	private ArrayList<PhotoObject> allPhotos = null;

	/**
	 * Open a mobile-project
	 * @param resource the resource that we open
	 * @param location resource location
	 * @param configuration configuration or null
	 */
	public MobileProjectRun(Resource resource, String location, Properties configuration) throws Exception {
		// The superclass stores resource, location and configuration before load() runs, because
		// load() reads all three through getResource(), getLocation() and getConfiguration(). Any
		// Exception thrown while loading is caught inside load() and turned into a rejected
		// isReady() state, so callers must check isReady() rather than rely on the constructor
		// throwing.
		super(resource, location, configuration);
		
		// Begin loading
		load();
	}
	
	/**
	 * Load
	 */
	private MobileProjectRun load() throws Exception {
		// Ready check
		if (isReady().isResolved()) {
			// A run whose ready state is already resolved is returned unchanged, so calling load()
			// again never reopens datasets or repeats the file-system probes.
			return this;
		}

		// Every failure not caught by the inner try blocks for point cloud, DEM and trajectory
		// lands in the catch at the end. That catch rejects isReady() and leaves the fields filled
		// so far as they are.
		try {
			// Load the run properties
			Message.print("MobileProjectRun", "Loading project run properties '" + this.getLocation() + "'");
			// runProperties is read from the run location itself; getProperties(),
			// getCameraHeight() and the oblique reference values all read from this object
			// afterwards.
			runProperties = Resources.getProperties(getLocation());
			Message.print("MobileProjectRun", "Loaded project run properties " + runProperties.toString());
			
			// Determine the content type
			contentType = ContentTypeUtil.determineContentType(this.getResource(), this.getConfiguration(), runProperties);
			Message.print("MobileProjectRun", "Content-Type: " + this.contentType);

			// Load the cameras
			Message.print("MobileProjectRun", "Loading project cameras");
			// Planar cameras are added before panorama cameras, and that order is the iteration
			// order of every search method below. It is also the order used by cameras.get(0) when
			// the photo CRS is auto-detected.
			this.cameras = new ArrayList<>();
			Message.print("MobileProjectRun", "Checking planars...");
			// Probes planar1 up to planar10 and stops at the first one that is not available.
			findCameras(this.cameras, "planar", 10);
			Message.print("MobileProjectRun", "Checking sphericals...");
			// With a limit of 1, only panorama1 is ever probed.
			findCameras(this.cameras, "panorama", 1);
			Message.print("MobileProjectRun", "Found " + this.cameras.size() + " camera(s).");

			// Prepare photo CRS
			if ((this.photoCrs == null) && hasMetadata("panorama_crs")) {
				// The CRS from the panorama_crs metadata wins over planar_crs, because the second
				// test only runs while photoCrs is still null.
				this.photoCrs = getMetadata("panorama_crs");
			}
			if ((this.photoCrs == null) && hasMetadata("planar_crs")) {
				this.photoCrs = getMetadata("planar_crs");
			}
			
			// Auto-detect photo CRS
			if (this.photoCrs == null) {
				// Without metadata, the CRS is read from the .ord sibling of the first camera's
				// locations.ovt. If no camera was found, get(0) throws and the whole load is
				// rejected by the outer catch.
				this.photoCrs = ResourceCRS.getResourceCRS(FileSystem.replaceExtension(this.getPhotoPositionLocations(this.cameras.get(0)).get(0), "ord"));
				Message.print("MobileProjectRun", "Read photo position crs " + this.photoCrs);
			}
			Message.print("MobileProjectRun", "Photo position crs is " + this.photoCrs);

			// Read photo positions bounds
			photoBounds = new SpatialBounds();
			// Photo bounds are collected only when a photo CRS is known. Otherwise photoBounds
			// stays an empty SpatialBounds and getPhotoBounds() returns null.
			if (this.photoCrs != null) {
				// Each camera's locations file is opened twice: once as a raw DataSet that feeds
				// the legend, and again through VectorDataSet.openResource, which receives that
				// raw DataSet through the configDataSet entry. Only the VectorDataSet is kept,
				// keyed by camera name.
				for (String camera : cameras) {
					
					// Open
					DataSet photoPositionDataSet = DataSetFactory.openDataSet(null, null, getPhotoPositionLocations(camera).get(0), true);
					Message.print("MobileProjectRun", "Found " + photoPositionDataSet.getObjectCount() + " photo positions for camera '" + camera + "'");
					
					// Create the legend
					Legend legend = MobileProject.createPointLegend(this, photoPositionDataSet.getModelDefinitions());
					
					// Configuration
					TreeMap<String, Object> configuration = new TreeMap<>();
					// These configuration keys tell VectorDataSet.openResource to reuse the
					// supplied dataset, legend and default publisher symbol library instead of
					// building its own.
					configuration.put("configUseVectorDataSet", Boolean.TRUE);
					configuration.put("configSymbolLibrary", SymbolLibraryUtil.getSymbolLibrary("DefaultPublisherSymbols", "CODE:/resources_ext_ind_publisher2/symbols/default_publisher_symbols.txt"));
					configuration.put("configDataSet", photoPositionDataSet);
					configuration.put("configLegend", legend);

					// Finalize
					VectorDataSet positions = VectorDataSet.openResource(getPhotoPositionLocations(camera).get(0), null, null, true, new DataSetFactory(), configuration);
					
					// Add meta data to the vector dataset
					positions.setMetaData(this.getResource().resource_metadata);
					
					// Store
					photoPositionDataSets.put(camera, positions);
					
					// Add to the bounds
					photoBounds.add(positions.getDataSet().getBounds());
				}
			}
			// photoBounds is the union of every camera's dataset bounds in photoCrs; the DEM read
			// below and getPhotoBounds() both rely on it.
			Message.print("MobileProjectRun", "Photo bounds: " + photoBounds.toString());

			// Point cloud
			String pointcloudLocation = FileSystem.getSiblingFile(this.getLocation(), "pointcloud/point_cloud.opc");
			// isAvailable checks the pointcloud_point_count metadata field first and falls back to
			// the existence of point_cloud.opc next to the run file.
			this.pointCloudAvailable = isAvailable(pointcloudLocation, "pointcloud_point_count");
			Message.print("MobileProjectRun", "Pointcloud available : " + this.pointCloudAvailable);
			if (this.pointCloudAvailable) {
				try {
					// Blocks until the point cloud model is ready. A failure here only clears
					// pointCloudAvailable and the model, so the rest of the run still loads.
					this.pointCloudDataModel = new PointCloudDataModel(pointcloudLocation);
					this.pointCloudDataModel.isReady().waitFor();
				} catch (Exception e) {
					Message.printError("MobileProjectRun", e, "Error opening pointcloud!");
					this.pointCloudAvailable = false;
					this.pointCloudDataModel = null;
				}
			}

			// Mesh (with different extensions)
			if (this.meshLocation == null) {
				// The W3SM mesh is probed first; the 3D Tiles block below runs only when no W3SM
				// mesh was found, so at most one mesh location is ever stored.
				String _meshLocation;
				_meshLocation = FileSystem.getSiblingFile(getLocation(), "mesh/mesh.w3sm");

				// Location remapping
				String meshServerLocation;
				// When the configuration has server.location, "@" and that value are appended, so
				// the probe and the stored location both carry the remapped form;
				// getOrthoLocation() and getDEMLocation() apply the same suffix.
				if ((this.getConfiguration() != null) && ((meshServerLocation = this.getConfiguration().getProperty("server.location", null)) != null)) {
					_meshLocation += "@" + meshServerLocation;
				}
				
				// Found W3SM?
				final String f_meshLocation = _meshLocation;
				// existsAsync is awaited immediately, so this probe blocks load() until the answer
				// arrives.
				boolean found =(boolean) FileSystem.existsAsync(_meshLocation).waitFor();
				Message.print("MobileProjectRun", "Found W3SM: " + found);
				if (found) {
					this.meshLocation = f_meshLocation;
					this.meshAvailable = true;
				}
			}
			// Reached only when the W3SM probe failed, because a successful probe sets
			// meshLocation.
			if (this.meshLocation == null) {
				String _meshLocation;
				_meshLocation = FileSystem.getSiblingFile(getLocation(), "mesh/mesh.3dtiles");

				// Location remapping
				String meshServerLocation;
				if ((this.getConfiguration() != null) && ((meshServerLocation = this.getConfiguration().getProperty("server.location", null)) != null)) {
					_meshLocation += "@" + meshServerLocation;
				}
				
				// Found 3DTiles?
				final String f_meshLocation = _meshLocation;
				boolean found = (boolean) FileSystem.existsAsync(_meshLocation).waitFor();
				Message.print("MobileProjectRun", "Found 3DTiles: " + found);
				if (found) {
					this.meshLocation = f_meshLocation;
					this.meshAvailable = true;
				}
			}
			Message.print("MobileProjectRun", "Mesh available : " + this.meshAvailable);
			
			// Oblique mapping: read some variables
			if (isObliqueMapping()) {
				// referenceZ stays null unless reference.z is present. A present but unparseable
				// value becomes 0.0.
				String refZ;
				if ((refZ = runProperties.getProperty("reference.z")) != null) {
					this.referenceZ = new Double(Numbers.getDouble(refZ, 0.0));
					Message.print("MobileProjectRun", "Reference Z : " + this.referenceZ);
				}
				String refPan = runProperties.getProperty("reference.pan");
				// referencePan always gets a value in oblique runs, defaulting to 0.0 when the
				// property is absent or unparseable.
				this.referencePan = Numbers.getDouble(refPan, 0.0);
				Message.print("MobileProjectRun", "Reference Pan : " + this.referencePan);
			}

			// Orthomosaic
			final String orthoLocation = getOrthoLocation();
			// The ortho location already carries the server remapping from getOrthoLocation(), and
			// the existence check blocks like the mesh probes.
			this.orthoAvailable = (boolean)FileSystem.existsAsync(orthoLocation).waitFor();
			Message.print("MobileProjectRun", "Ortho available : " + this.orthoAvailable);
			
			// DEM (with metadata)
			final boolean _demAvailable;
			final String demLocation = getDEMLocation();
			String demMetadataField = "dtm_available";
			// When dtm_available is present, its boolean value decides availability even if the
			// file exists; a value that does not parse as a boolean counts as false.
			if (hasMetadata(demMetadataField)) {
				Message.print("MobileProjectRun", "Using metadata field '" + demMetadataField + "' to avoid filesystem access.");
				_demAvailable = Numbers.getBoolean(getMetadata(demMetadataField), false);
			} else {
				_demAvailable = FileSystem.exists(demLocation);
			}
			this.demAvailable = _demAvailable;
			Message.print("MobileProjectRun", "DEM available : " + this.demAvailable);
			if (this.demAvailable) {
				try {
					Message.print("MobileProjectRun", "Read DEM file : " + demLocation);
					// The DEM read is clipped to the union of photo bounds in photoCrs, so only
					// the area covered by photos is loaded.
					CRSSpatialBounds readBounds = new CRSSpatialBounds(photoCrs, photoBounds);
					Message.print("MobileProjectRun", "Clipping read to photo bounds: " + readBounds.toString());
					this.dem = DEMUtil.readFile(demLocation, readBounds, true);
					if (this.dem != null) {
						Message.printDebug("MobileProjectRun", "DEM is loaded");
					} else {
						// A null DEM is turned into an exception so that it goes through the same
						// catch that clears demAvailable and dem.
						throw new RuntimeException("DEM failed to open!");
					}
				} catch (Exception e) {
					Message.printError("MobileProjectRun", e, "Error opening dem!");
					this.demAvailable = false;
					this.dem = null;
				}
			}

			// Simplified trajectory (with metadata) (vector)
			final boolean _simplifiedTrajectoryAvailable;
			// The trajectory path is computed even when metadata decides availability, because it
			// is needed later to open the file.
			final String trajFilename = getSimplifiedTrajectoryLocations().get(0);
			String trajMetadataField = "trajectory_length";
			if (hasMetadata(trajMetadataField)) {
				Message.print("MobileProjectRun", "Using metadata field '" + trajMetadataField + "' to avoid filesystem access.");
				// A trajectory_length metadata value greater than 0.0 means available; "0" or an
				// unparseable value means not available, without touching the file system.
				_simplifiedTrajectoryAvailable = Numbers.getDouble(getMetadata(trajMetadataField), 0.0) > 0.0;
			} else {
				_simplifiedTrajectoryAvailable = FileSystem.exists(trajFilename);
			}
			this.simplifiedTrajectoryAvailable = _simplifiedTrajectoryAvailable;
			Message.print("MobileProjectRun", "Simplified trajectory available : " + this.simplifiedTrajectoryAvailable);
			
			// Now disable it again if we are aerial mapping
			if (isAerialMapping()) {
				Message.print("MobileProjectRun", "Simplified trajectory is available, but we are not loading it (aerial run).");
				this.simplifiedTrajectoryAvailable = false;
			}

			// Open the simplified trajectory
			if (simplifiedTrajectoryAvailable) {
				try {
					// The raw dataset is opened first so its model definitions can build the path
					// legend passed to VectorDataSet.openResource.
					DataSet simTrajDataset = DataSetFactory.openDataSet(null, null, trajFilename, true);
					// The trajectory CRS comes from the .ord sibling and is stored separately from
					// photoCrs. The trajectory search methods wrap geometries in this CRS before
					// transforming them.
					this.simplifiedTrajectoryCrs = ResourceCRS.getResourceCRS(FileSystem.replaceExtension(trajFilename, "ord"));
					Message.print("MobileProjectRun", "CRS simplified trajectory : " + this.simplifiedTrajectoryCrs);
					ModelDefinition[] modelDefinitions = simTrajDataset.getModelDefinitions();
					
					// Configuration
					TreeMap<String, Object> configuration = new TreeMap<>();
					configuration.put("configUseVectorDataSet", Boolean.TRUE);
					configuration.put("configDataSet", simTrajDataset);
					configuration.put("configLegend", MobileProject.createPathLegend(this, modelDefinitions));
					
					// Tracks
					this.simplifiedTrajectoryDataSet = VectorDataSet.openResource(trajFilename, null, null, true, new DataSetFactory(), configuration);
					
					// Add meta data to the vector dataset
					this.simplifiedTrajectoryDataSet.setMetaData(this.getResource().resource_metadata);
					
					// Set a dataset name if there is none
					if (simTrajDataset.getDataSetDescription().getUserName() == null) {
						// The description is copied, renamed and set back, and only when it has no
						// user name, so an existing name is never overwritten.
						DataSetDescription descriptor = simTrajDataset.getDataSetDescription().copy();
						descriptor.setUserName("Simplified Trajectory");
						simTrajDataset.setDataSetDescription(descriptor);
					}
				} catch (Exception e) {
					Message.printError("MobileProjectRun", e, "Error opening simplified trajectory!");
					// Any failure while opening the trajectory disables it and drops the partly
					// built dataset, without rejecting the run.
					this.simplifiedTrajectoryAvailable = false;
					this.simplifiedTrajectoryDataSet = null;
				}
			}
			
			// Done
			isReady().resolve(this);
		} catch (Exception resourceException) {
			// Reaching this catch means one of the mandatory steps failed, for example properties,
			// content type or photo positions, so the whole run is marked as failed.
			Message.printError("MobileProjectRun", resourceException, "Error opening loading mobile project run data");
			isReady().reject(resourceException);
		}
	
		// Done
		return this;
	}

	/**
	 * Reports the result of the blocking existence check done in load(); it is false until load()
	 * reaches that step.
	 */
	@Override
	public final boolean isOrthoAvailable() {
		return this.orthoAvailable;
	}
	
	@Override
	public final String getOrthoLocation() {
		// Get location
		String orthoLocation = FileSystem.getSiblingFile(this.getLocation(), "ortho/ortho.omi");
		
		// Location remapping
		String meshServerLocation;
		// Appends "@" and the configured server.location value, so a relative "ortho/ortho.omi"
		// sibling path becomes that path followed by "@" and the configured value.
		if ((this.getConfiguration() != null) && ((meshServerLocation = this.getConfiguration().getProperty("server.location", null)) != null)) {
			orthoLocation += "@" + meshServerLocation;
		}

		// Done
		return orthoLocation;
	}

	@Override
	public final ArrayList<String> getMeshLocations() {
		// Returns an empty list when neither the W3SM nor the 3D Tiles probe succeeded, otherwise
		// a list with exactly one entry.
		ArrayList<String> locations = new ArrayList<String>();
		if (this.meshLocation != null) {
			locations.add(this.meshLocation);
		}
		return locations;
	}

	/**
	 * Reports the outcome of the two mesh probes in load().
	 */
	@Override
	public final boolean isMeshAvailable() {
		return this.meshAvailable;
	}
	
	/**
	 * Returns true if a file can be accessed. Otherwise false.
	 * @return true or false
	 */
	private boolean isAvailable(String latestResultsFile, String metadataFieldName) {
		// If we have the metadata field, we do not use the filesystem
		if (hasMetadata(metadataFieldName)) {
			// Metadata takes precedence over the file system. For example, planar1_image_count =
			// "0" reports the camera as missing even if locations.ovt exists, and a non-integer
			// value also counts as 0.
			Message.print("MobileProjectRun", "Using metadata field '" + metadataFieldName + "' to avoid filesystem access.");
			int num = Numbers.getInteger(getMetadata(metadataFieldName), 0); 
			if (num > 0) {
				return true;
			}
		} else {
			// Reached only when the metadata field is absent, which costs one blocking file-system
			// check.
			if (FileSystem.exists(latestResultsFile)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find cameras with a specific naming
	 * @param cameras results are appended to this array
	 * @param cameraNamePrefix camera name prefix (e.g., planar or panorama)
	 * @param maxCamerasToCheck the maximum cameras available
	 */
	private void findCameras(final List<String> cameras, final String cameraNamePrefix, final int maxCamerasToCheck) {
		// Check cameras and abort at first non-existing camera
		for (int cameraIndex = 1; cameraIndex < maxCamerasToCheck+1; cameraIndex++) {
			// For prefix "planar" and maxCamerasToCheck 10, names run planar1 to planar10. If
			// planar1 and planar2 exist but planar3 does not, the loop breaks and planar4 is never
			// checked.
			String cameraName = cameraNamePrefix + cameraIndex;
			Message.print("MobileProjectRun", "Checking camera '" + cameraName + "'");
			
			// Not available?
			if (!this.isAvailable(getPhotoPositionLocations(cameraName).get(0), cameraName + "_image_count")) {
				break;
			}

			// Found the camera
			Message.print("MobileProjectRun", "Found camera '" + cameraName + "'");
			cameras.add(cameraName);
		}
	}

	/**
	 * Returns true if the metadata field is set
	 * @param metadataFieldName the field name
	 * @return true if the field is set
	 */
	private boolean hasMetadata(String metadataFieldName) {
		// A field counts as set whenever the property exists, even if its value is empty.
		if (getResource().resource_metadata.getProperty(metadataFieldName) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the meta data value
	 * @param metadataFieldName the field name
	 * @return the value or null
	 */
	private String getMetadata(String metadataFieldName) {
		// Returns null for a missing field, which Numbers.getInteger, getDouble and getBoolean
		// above turn into their defaults.
		return getResource().resource_metadata.getProperty(metadataFieldName);
	}

	/**
	 * Returns null if load() failed before reading the run properties.
	 */
	@Override
	public final Properties getProperties() {
		return this.runProperties;
	}
	
	@Override
	public final Resource findResourceForViewLayer(ViewLayer viewLayer) {
		// A 3D Tiles layer matches when its resource name equals the stored mesh location,
		// including any "@" remapping suffix.
		if (viewLayer instanceof C3DTilesLayer) {
			C3DTilesLayer vl = (C3DTilesLayer) viewLayer;
			if (Strings.equals(this.meshLocation, vl.getResourceName())) {
				return getResource();
			}
		}
		if (viewLayer instanceof PointCloudLayer) {
			PointCloudLayer vl = (PointCloudLayer) viewLayer;
			// The point cloud model is null when unavailable; the layer's hasDataModel decides
			// whether that matches.
			if (vl.hasDataModel(this.pointCloudDataModel)) {
				return getResource();
			}
		}
		if (viewLayer instanceof VectorLayer) {
			VectorLayer vl = (VectorLayer) viewLayer;
			// Check simplified trajectory
			if (this.simplifiedTrajectoryDataSet != null) {
				// Data models
				ArrayList<VectorDataModel> models = this.simplifiedTrajectoryDataSet.getModels();
				// The trajectory models are checked before the photo-position models; either match
				// returns the same resource.
				for (VectorDataModel model : models) {
					if (vl.hasDataModel(model)) {
						return getResource();
					}
				}
			}
			// Check points
			for (String cameraName : this.photoPositionDataSets.keySet()) {
				// Data models
				ArrayList<VectorDataModel> models = this.photoPositionDataSets.get(cameraName).getModels();
				// Walks every camera's vector models, in TreeMap key order.
				for (VectorDataModel model : models) {
					if (vl.hasDataModel(model)) {
						return getResource();
					}
				}
			}
		}
		// Null means the layer belongs to none of this run's products.
		return null;
	}

	/**
	 * Each photo dataset is closed in its own try, so one failing close does not stop the others,
	 * the trajectory, the cache, the point cloud or the CRS cleanup.
	 */
	@Override
	public final void close() {
		// Close the datasets
		for (String cameraName : this.photoPositionDataSets.keySet()) {
			try {
				// Errors are logged per camera with the camera name so that the remaining cameras
				// are still closed.
				this.photoPositionDataSets.get(cameraName).getDataSet().close();
			} catch (Exception closeException) {
				Message.printError("MobileProjectRun", closeException, "Error while closing photo positions dataset for camera '" + cameraName + "'");
			}
		}
		// After clearing, getPhotoPositionDataSets returns empty lists, while methods that call
		// photoPositionDataSets.get(name).getDataSet() for a name in cameras get null from get().
		this.photoPositionDataSets.clear();
		
		// Close the simplified trajectory dataset
		if (this.simplifiedTrajectoryDataSet != null) {
			try {
				// The underlying dataset is closed but the field keeps its reference, so
				// getSimplifiedTrajectoryDataSets still returns it.
				this.simplifiedTrajectoryDataSet.getDataSet().close();
			} catch (Exception closeException) {
				Message.printError("MobileProjectRun", closeException, "Error while closing simplified trajectory dataset");
			}
		}
		
		// Clear the photo projection cache
		this.photoProjectionCache.clear();

		// Close the point cloud
		if (this.pointCloudDataModel != null) {
			// The point cloud model field is not cleared after closing.
			this.pointCloudDataModel.close();
		}
		
		// Remove temporary CRS
		CRS localMetricCRS;
		// getLocalMetricCRS() may compute the local CRS here if it was never requested, and the
		// dynamic CRS is then looked up by that code and removed from the factory.
		if ((localMetricCRS = CRSFactory.findDynamicCRSByName(this.getLocalMetricCRS())) != null) {
			CRSFactory.removeDynamicCRS(localMetricCRS);
		}
	}

	/**
	 * Merges photo bounds and point cloud bounds into one CRS, grows them by 100 on each side in
	 * the local metric CRS, and transforms the result back. Null is returned when no CRS or no
	 * local metric CRS can be found.
	 */
	@Override
	public final CRSSpatialBounds getEnvelope() {
		// Determine the largest bounds
		String boundsCRS = null;
		SpatialBounds boundsObject = new SpatialBounds();
		CRSSpatialBounds bounds = null;
		
		// Add photo bounds
		if (((bounds = getPhotoBounds()) != null) && (bounds.getBounds().isValid())) {
			// The photo CRS becomes the target CRS whenever the photo bounds are valid; the point
			// cloud is transformed into it.
			boundsCRS = bounds.getCRS();
			boundsObject.add(bounds.getBounds());
		}
		
		// Add point cloud bounds
		if (this.pointCloudAvailable) {
			// Use the point cloud CRS if we have no other CRS
			if (boundsCRS == null) {
				// With no valid photo bounds, the point cloud file CRS becomes the envelope CRS,
				// so the transform below is an identity.
				boundsCRS = this.pointCloudDataModel.getFileCRS();
			}
			
			// Transform the bounds to the bounds CRS and add
			boundsObject.add(this.pointCloudDataModel.getFileBounds().transformToCRS(this.pointCloudDataModel.getFileCRS(), boundsCRS));
		}
		
		// Add 100m around everything
		if (boundsCRS != null) {
			// Extend the bounds in the project-metric CRS
			String projectMetricBoundsCRS = getLocalMetricCRS();
			// Without photo bounds or a point cloud there is no local metric CRS, so the method
			// falls through and returns null.
			if (projectMetricBoundsCRS != null) {
				CRSSpatialBounds projectMetricBounds = new CRSSpatialBounds(projectMetricBoundsCRS, boundsObject.transformToCRS(boundsCRS, projectMetricBoundsCRS));
				// The margin is applied in the metric CRS, so a box 400 by 300 in that CRS becomes
				// 600 by 500 before being transformed back.
				projectMetricBounds.getBounds().extendMargin(100.0, false);
				// The result is reported in boundsCRS, the photo or point cloud CRS, not in the
				// metric CRS.
				return projectMetricBounds.transformTo(boundsCRS);
			}
		}
		
		// Done
		return null;
	}

	/**
	 * The CRS code is computed once and reused; later calls return the cached code even if bounds
	 * change. While no bounds exist it stays null and is retried on every call.
	 */
	@Override
	public final String getLocalMetricCRS() {
		// Calculate LocalCRS
		if (this.localMetricCrs == null) {
			CRSSpatialBounds bounds;
			if (((bounds = getPhotoBounds()) != null) && (bounds.getBounds().isValid())) {
				// Center of the photo bounds in degrees
				bounds = bounds.transformTo(WGS84);
				// The centre is taken after transforming the bounds to WGS84, so it is in degrees.
				double centerXDegrees = bounds.getBounds().getCenterX();
				double centerYDegrees = bounds.getBounds().getCenterY();
				// Degrees are converted to radians for createLocalCRS. For example, a centre of
				// (5.0, 52.0) degrees becomes about (0.0873, 0.9076) radians. The local plane is
				// built around that point on the WGS84 CRS.
				this.localMetricCrs = LocalGeoGraphicPlane.createLocalCRS(null, CRSFactory.getCRS(WGS84), centerXDegrees * (Math.PI/180.0), centerYDegrees * (Math.PI/180.0), true).getStringCode();
			}
		}

		// Calculate LocalCRS (point cloud)
		if ((this.localMetricCrs == null) && this.pointCloudAvailable) {
			// Used only when there are no valid photo bounds; the point cloud file bounds are
			// moved to WGS84 and their centre is used in the same way.
			String pointCloudCRS = this.pointCloudDataModel.getFileCRS();
			SpatialBounds pointCloudBounds = this.pointCloudDataModel.getFileBounds();
			pointCloudBounds = pointCloudBounds.transformToCRS(pointCloudCRS, WGS84);
			// Center of the point cloud bounds in degrees
			double centerXDegrees = pointCloudBounds.getCenterX();
			double centerYDegrees = pointCloudBounds.getCenterY();
			this.localMetricCrs = LocalGeoGraphicPlane.createLocalCRS(null, CRSFactory.getCRS(WGS84), centerXDegrees * (Math.PI/180.0), centerYDegrees * (Math.PI/180.0), true).getStringCode();
		}

		// Done
		return this.localMetricCrs;
	}

	@Override
	public final Double getCameraHeight() {
		String cameraHeight;
		// Returns null when photo.camera.height is absent; a present but unparseable value becomes
		// 0.0 instead.
		if ((cameraHeight = runProperties.getProperty("photo.camera.height")) == null) {
			return null;
		}
		return new Double(Numbers.getDouble(cameraHeight, 0.0));
	}

	@Override
	public final String getContentType() {
		return contentType;
	}

	@Override
	public final boolean hasPlanarCamera() {
		// True as soon as any discovered camera name passes MobileProject.isPlanarCamera; false
		// for an empty camera list.
		boolean found = false;
		for (String cameraName : cameras) {
			if (MobileProject.isPlanarCamera(cameraName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public final boolean hasSphericalCamera() {
		// Same scan as hasPlanarCamera, using the spherical test instead.
		boolean found = false;
		for (String cameraName : cameras) {
			if (MobileProject.isSphericalCamera(cameraName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public final boolean isPointCloudAvailable() {
		return this.pointCloudAvailable;
	}

	@Override
	public final boolean isDEMAvailable() {
		return this.demAvailable;
	}

	@Override
	public final String getDEMLocation() {
		// Get location
		String demLocation = FileSystem.getSiblingFile(this.location, "dtm/dtm.dem");
		
		// Location remapping
		String meshServerLocation;
		// Same server.location remapping as the ortho and mesh paths, appended to the dtm/dtm.dem
		// sibling path.
		if ((this.getConfiguration() != null) && ((meshServerLocation = this.getConfiguration().getProperty("server.location", null)) != null)) {
			demLocation += "@" + meshServerLocation;
		}

		// Done
		return demLocation;
	}

	/**
	 * Intersects a 3D ray with the loaded DEM and returns the hit in the DEM's CRS. Null is
	 * returned when no DEM is loaded, there is no hit, the hit is the zero point, or its X
	 * coordinate fails Numbers.isNumber.
	 */
	@Override
	public final CRSCoordinate getDemIntersection(String returnCRS, OLine3D line, boolean interpolate) {
		// Is the resource loaded?
		if (this.dem == null) {
			return null;
		}
		
		// Get intersection
		OPoint3D itsPoint = this.dem.getRayIntersectionPoint(returnCRS, line, interpolate);
		// A null point means the ray did not hit the DEM.
		if (itsPoint == null) {
			return null;
		}

		// Extra validity checks
		if ((itsPoint != null) && (itsPoint.isZero())) {
			// A point at exactly zero is treated as no result.
			return null;
		}
		// X is formatted as text and passed to Numbers.isNumber, so any X value that this check
		// does not accept as a number is discarded.
		if ((itsPoint != null) && (!Numbers.isNumber("" + itsPoint.getX()))) {
			return null;
		}

		// Return as CRSCoordinate
		return new CRSCoordinate(this.dem.getCRS(), itsPoint.getCoordinate());
	}

	/**
	 * Looks up the DEM height at a coordinate and returns that coordinate moved into the DEM CRS
	 * with Z replaced by the height. Null is returned when no DEM is loaded or the lookup reports
	 * failure.
	 */
	@Override
	public final CRSCoordinate getDemHeightValue(CRSCoordinate coord, boolean interpolate) {
		// Is DEM available?
		if (this.dem == null) {
			return null;
		}

		// Get
		MDouble height = new MDouble(0.0);
		// The height is written into the mutable MDouble; its initial 0.0 is never returned,
		// because a false result leads to null.
		boolean ok = this.dem.getHeightValue(coord, height, interpolate);
		if (ok) {
			// The input is transformed to the DEM CRS first, so the X and Y of the result are in
			// that CRS and only Z comes from the DEM.
			Coord3dDouble newCoord = Coord3dDouble.fromCoordinate(coord.transformTo(this.dem.getCRS()).getCoordinate());
			newCoord.setZ(height.get());
			return new CRSCoordinate(this.dem.getCRS(), newCoord);
		}

		// Failed
		return null;
	}

	@Override
	public final boolean isSimplifiedTrajectoryAvailable() {
		// False when the file or metadata is missing, for aerial runs, or when opening failed in
		// load().
		return this.simplifiedTrajectoryAvailable;
	}

	@Override
	public final ArrayList<String> getResourceLocations() {
		// Returns a single-entry list holding the run file location.
		ArrayList<String> locations = new ArrayList<String>();
		locations.add(this.getLocation());
		return locations;
	}

	@Override
	public final ArrayList<String> getSimplifiedTrajectoryLocations() {
		ArrayList<String> locations = new ArrayList<String>();
		// Always exactly one path, next to the run file; load() reads index 0 of this list.
		locations.add(FileSystem.getSiblingFile(this.getLocation(), "trajectory_simplified/trajectory_simplified.ovt"));
		return locations;
	}

	@Override
	public final ArrayList<VectorDataSet> getSimplifiedTrajectoryDataSets() {
		ArrayList<VectorDataSet> datasets = new ArrayList<VectorDataSet>();
		// Empty when the trajectory was not opened, otherwise the single dataset built in load().
		if (this.simplifiedTrajectoryDataSet != null) {
			datasets.add(this.simplifiedTrajectoryDataSet);
		}
		return datasets;
	}

	@Override
	public final ArrayList<SimplifiedTrajectoryObject> findSimplifiedTrajectoriesInArea(CRSSpatialBounds bounds, String CRSCode, boolean useBounds) throws Exception {
		// Result
		ArrayList<SimplifiedTrajectoryObject> result = new ArrayList<>();
		
		// Search area
		ViewDefinition searchView = null;
		// A null bounds argument leaves searchView null, which passes no spatial restriction to
		// listModelBlocks.
		if (bounds != null) {
			searchView = ViewDefinition.createForBounds(bounds.getBounds(), bounds.getCRS());
		}
		
		// Read the simplified trajectories
		int statReadCount = 0;
		Message.print("MobileProjectRun", "Finding simplified trajectories inside the search area " + bounds);
		ModelDefinition[] modelDefinition;
		DataSet dataSet;
		// No trajectory dataset gives an empty list.
		if ((this.simplifiedTrajectoryDataSet == null) || ((dataSet = this.simplifiedTrajectoryDataSet.getDataSet()) == null)) {
			return result;
		}
		// Missing or empty model definitions return null rather than an empty list, so callers
		// must handle both.
		if ((modelDefinition = this.simplifiedTrajectoryDataSet.getDataSet().getModelDefinitions()) == null) {
			return null;
		}
		if (modelDefinition.length == 0) {
			return null;
		}
		// Only the first model definition of the trajectory dataset is searched.
		long modelId = modelDefinition[0].getId();

		// Get blocks
		ArrayList<String> blocks = dataSet.listModelBlocks(modelId, searchView, null);
		
		// Get object count
		long objCount = 0L;
		// Block counts are summed with Numbers.addLong before anything is read, so the size check
		// below can abort without loading blocks.
		for (String block : blocks) {
			objCount = Numbers.addLong(objCount, dataSet.getModelBlockObjectCount(modelId, block));
		}
		Message.print("MobileProjectRun", "Reading " + objCount + " simplified coverages.");

		// Check feasibility (the user could search for the whole world...)
		if (Numbers.compareLong(objCount, maxSimplifiedTrajectoryCount) >= 0) {
			// The abort triggers at 10000 or more. A search finding 9999 trajectories proceeds,
			// while one finding 10000 returns an empty list.
			Message.print("MobileProjectRun", "Aborting simplified trajectory fetch for area " + bounds + " that results in " + objCount + " simplified trajectories.");
			return result;
		}
		
		// Transform bounds to the same crs
		CRSSpatialBounds filterBounds = bounds != null ? bounds.transformTo(simplifiedTrajectoryCrs) : null;
		
		// Read all blocks and their objects
		for (String block : blocks) {
			// Read the model part
			Model modelBlock = dataSet.getModelBlock(modelId, block);
						
			// Read all coverage
			for (int index = 0; index < modelBlock.getObjectCount(); index++) {
				// Get the simplified trajectory
				statReadCount++;
				// The casts assume every object in the trajectory model has a SpatialLine
				// geometry.
				SpatialInformationObject simplifiedTrajectoryObject = modelBlock.getObject(index);
				// filterBounds is in the trajectory CRS, so the overlap test below compares like
				// with like. The test is skipped when useBounds is false or no bounds were given.
				SpatialLine simplifiedTrajectoryLineString = (SpatialLine)simplifiedTrajectoryObject.getSpatialObject();
				
				// Filter
				if ((!useBounds) || (filterBounds == null) || (simplifiedTrajectoryLineString.hasOverlap(filterBounds.getBounds()))) {
					// Build the simplified trajectory object
					SimplifiedTrajectoryObject simplifiedTrajectoryObj = new SimplifiedTrajectoryObject();
					// photoDataSet and photoModel hold the trajectory dataset and block definition
					// here.
					simplifiedTrajectoryObj.run = this;
					simplifiedTrajectoryObj.photoDataSet = dataSet;
					simplifiedTrajectoryObj.photoModel = modelBlock.getDefinition();
					simplifiedTrajectoryObj.photoObject = simplifiedTrajectoryObject;
					// The line is tagged with the trajectory CRS from the .ord file and then
					// transformed to the caller's CRSCode.
					simplifiedTrajectoryObj.spatialObject = new CRSSpatialObject(simplifiedTrajectoryCrs, simplifiedTrajectoryLineString);
					simplifiedTrajectoryObj.spatialObject = simplifiedTrajectoryObj.spatialObject.transformTo(CRSCode);
					result.add(simplifiedTrajectoryObj);
				}
			}
		}
		// The read count includes lines dropped by the overlap filter, so it can exceed the result
		// size.
		Message.print("MobileProjectRun", "Found " + result.size() + " simplified trajectories inside the search area, " + statReadCount + " simplified trajectories were read");
		
		// Done
		return result;
	}
	
	/**
	 * Get all simplified trajectories
	 */
	@Override
	public final CRSSpatialObject[] getSimplifiedTrajectories(String CRSCode, MapViewer mapViewer) {
		// Returns every trajectory geometry transformed to CRSCode, or null when there is no
		// dataset, no model, no content or no objects. Any exception is logged and also yields
		// null.
		try {
			// Check self
			if (this.simplifiedTrajectoryDataSet == null) {
				return null;
			}
			
			// Get model
			ModelDefinition[] modelDefinition;
			if ((modelDefinition = this.simplifiedTrajectoryDataSet.getDataSet().getModelDefinitions()) == null) {
				return null;
			}
			if (modelDefinition.length == 0) {
				return null;
			}
			// Like the area search, only the first model definition is read.
			long modelId = modelDefinition[0].getId();
			
			// Read iterator
			ModelIterator iter = this.simplifiedTrajectoryDataSet.getDataSet().getModelContent(modelId);
			if (iter == null) {
				return null;
			}
			// Only the first block from the iterator is read; its object count sizes the result
			// array.
			Model model = iter.nextBlock();
			if (model == null) {
				iter.close();
				return null;
			}
			
			// Read all objects
			int objCount = model.getObjectCount();
			// An empty first block yields null, not an empty array, and the iterator is closed
			// before returning.
			if (objCount == 0) {
				iter.close();
				return null;
			}
			// The array has exactly one slot per object in the first block.
			CRSSpatialObject _trajectories[] = new CRSSpatialObject[objCount];
			for (int index = 0; index < objCount; index++) {
				// Get simplified-trajectory
				SpatialInformationObject simplifiedTrajectoryObject = model.getObject(index);
				SpatialObject simplifiedTrajectorySpatialObject = simplifiedTrajectoryObject.getSpatialObject();
				
				// Transform
				_trajectories[index] = new CRSSpatialObject(this.simplifiedTrajectoryCrs, simplifiedTrajectorySpatialObject);
				// Each geometry is first tagged with the trajectory CRS and then transformed to
				// CRSCode.
				_trajectories[index] = _trajectories[index].transformTo(CRSCode);
			}

			// Done
			iter.close();
			// The iterator is closed only on the normal path and the early-return paths; the catch
			// below only logs.
			return _trajectories;
		} catch (Exception e) {
			Message.printError("MobileProjectRun", e, "Error while get simplified-trajectory objects");
		}
		return null;
	}

	@Override
	public final ArrayList<String> getTags(String resourceId, boolean alwaysIncludeGeneral, String[] fileExts, boolean returnAllTags) {
		// Get resource
		Resource resource;
		// A run without a resource or without tags gives an empty list. Otherwise
		// MobileProject.filterTags receives the tags, resourceId and file extensions.
		if ((resource = this.getResource()) == null) {
			return new ArrayList<String>();
		}
		if (resource.tags == null) {
			return new ArrayList<String>();
		}
		
		// Return simple tag list
		return MobileProject.filterTags(resource.tags, resourceId, fileExts);
	}

	@Override
	public final ArrayList<TimePeriod> getTimePeriods(boolean strict) {
		// The list holds at most one period, taken from the resource; it is empty when
		// MobileProject.getTimePeriod returns null.
		ArrayList<TimePeriod> result = new ArrayList<TimePeriod>();
		TimePeriod time;
		if ((time = MobileProject.getTimePeriod(getResource())) != null) {
			result.add(time);
		}
		return result;
	}

	@Override
	public final String[] getCameras() {
		// Returns a new array in discovery order: planar cameras first, then panorama1.
		return this.cameras.toArray(new String[] {});
	}

	@Override
	public final ArrayList<String> getPhotoPositionLocations(String cameraName) {
		ArrayList<String> locations = new ArrayList<String>();
		// The photo positions of a camera live in "<cameraName>/locations.ovt" next to the run
		// file; load() and findCameras use index 0.
		locations.add(FileSystem.getSiblingFile(getLocation(), cameraName + "/locations.ovt"));
		return locations;
	}

	@Override
	public final ArrayList<VectorDataSet> getPhotoPositionDataSets(String cameraName) {
		ArrayList<VectorDataSet> datasets = new ArrayList<VectorDataSet>();
		// A null camera name returns every camera's dataset in TreeMap key order; an unknown name
		// returns an empty list.
		if (cameraName == null) {
			// Add all datasets
			for (VectorDataSet ds : this.photoPositionDataSets.values()) {
				datasets.add(ds);
			}
		} else {
			// Add specific dataset
			VectorDataSet ds;
			if ((ds = this.photoPositionDataSets.get(cameraName)) != null) {
				datasets.add(ds);
			}
		}
		return datasets;
	}

	@Override
	public final ArrayList<PointCloudDataModel> getPointCloudDataModels() {
		ArrayList<PointCloudDataModel> models = new ArrayList<PointCloudDataModel>();
		// Empty when the point cloud is unavailable or failed to open.
		if (this.pointCloudDataModel != null) {
			models.add(this.pointCloudDataModel);
		}
		return models;
	}

	@Override
	public final CRSSpatialBounds getPhotoBounds() {
		// No photo CRS? No photos.
		if (photoCrs == null) {
			// A null photo CRS means no photo bounds were collected in load(), so there is nothing
			// to report.
			return null;
		}

		// Return bounds
		return new CRSSpatialBounds(photoCrs, photoBounds);
	}

	/**
	 * Collects photos inside parameters.bounds from every supported camera. It applies the
	 * resource tag and time filters first, then an optional circle filter and a direction filter,
	 * and returns the PhotoObjects in targetCrs or in the CRS of the search bounds.
	 */
	@Override
	public final ArrayList<PhotoObject> findPhotosInArea(FindPhotoContext context, FindPhotosInAreaParameters parameters, String targetCrs) throws Exception {
		// Photos
		ArrayList<PhotoObject> photos = new ArrayList<>();
		
		// Check that we have cameras
		if (this.cameras.size() == 0) {
			// A run with no cameras returns an empty list before any filter or transform.
			return photos;
		}

		// Tag visiblity
		if (parameters.tagFilter != null) {
			// A tag filter that hides this resource skips the whole run.
			Resource resource = getResource();
			boolean visible = M3DResourceUtil.getResourceTagVisibility(resource, parameters.tagFilter);
			if (!visible) {
				Message.printWarning("MobileProjectRun", "Find Photos : Don't use resource " + resource.id + " because tag-filter = " + parameters.tagFilter);
				return new ArrayList<>();
			}
		}
		
		// Time visiblity
		if (parameters.timeFilter != null) {
			// A time filter that hides this resource skips the whole run in the same way.
			Resource resource = getResource();
			boolean visible = M3DResourceUtil.getResourceTimeVisibility(resource, parameters.timeFilter);
			if (!visible) {
				Message.printWarning("MobileProjectRun", "Find Photos for box 2D : Don't use resource " + resource.id + " because time-filter = " + parameters.timeFilter);
				return new ArrayList<>();
			}
		}

		// Transform bounds to the same crs
		CRSSpatialBounds boxBounds = parameters.bounds.transformTo(photoCrs);
		// The search box is moved to photoCrs so that its centre and the photo coordinates share a
		// CRS for the circle test.
		Rectangle2D.Double r = boxBounds.getBounds().getRectangle();
		Coord2dDouble central = new Coord2dDouble(r.getCenterX(), r.getCenterY());
		// The circle radius is the smaller side of the box. For a 200 by 120 box the radius is
		// 120, measured from the box centre.
		final double rad = Math.min(r.width, r.height);
		
		// Search area
		ViewDefinition searchView = ViewDefinition.createForBounds(boxBounds.getBounds(), boxBounds.getCRS());
		// A null targetCrs makes the returned photos use the CRS the caller gave the bounds in.
		String objectCrs = targetCrs;
		if (objectCrs == null) {
			objectCrs = parameters.bounds.getCRS();
		}
		
		// Get photos from all cameras
		int statReadCount = 0;
		Message.print("MobileProjectRun", "Finding photos inside the search area " + boxBounds);
		// MobileProject.isSupportedCamera applies the spherical, planar and camera-name filters
		// before any dataset work.
		for (String cameraName : cameras) {
			// Check if we want the camera
			if (!MobileProject.isSupportedCamera(parameters.returnSphericals, parameters.returnPlanars, parameters.cameraFilter, cameraName)) {
				continue;
			}

			// Get photo positions dataset
			DataSet photoPositionsDataSet = photoPositionDataSets.get(cameraName).getDataSet();
			// A camera whose vector dataset has no underlying DataSet is skipped. A camera missing
			// from photoPositionDataSets makes get() return null, so getDataSet() would throw.
			if (photoPositionsDataSet == null) {
				continue;
			}

			// Get blocks
			ArrayList<String> blocks = photoPositionsDataSet.listModelBlocks(1L, searchView, boxBounds);
			
			// Get object count
			long objCount = 0L;
			// Photo positions always use model id 1. The block counts are summed before reading.
			for (String block : blocks) {
				objCount = Numbers.addLong(objCount, photoPositionsDataSet.getModelBlockObjectCount(1L, block));
			}
			Message.print("MobileProjectRun", "Found " + objCount + " photos for camera '" + cameraName + "'");

			// Check feasibility (the user could search for the whole world...)
			if (Numbers.compareLong(objCount, maxPhotoCount) >= 0) {
				// Exceeding the cap for one camera abandons the whole call, discarding photos
				// already gathered from earlier cameras.
				Message.print("MobileProjectRun", "Aborting photo-position fetch for area " + boxBounds + " that results in " + objCount + " photos for camera '" + cameraName + "'");
				return new ArrayList<>();
			}
			
			// Read all blocks and their photos
			for (String block : blocks) {
				// Read the model part (with cache)
				Model photoPositionModel = null;
				// When a context is given, blocks are shared across calls by dataset name and
				// block name, so repeated searches over the same area skip rereading.
				if (context != null) {
					photoPositionModel = context.getResourceBlock(photoPositionsDataSet.getDataSetName(), block);
				}
				if (photoPositionModel == null) {
					// Read the block
					photoPositionModel = photoPositionsDataSet.getModelBlock(1L, block);
					// Store in cache
					if (context != null) {
						context.setResourceBlock(photoPositionsDataSet.getDataSetName(), block, photoPositionModel);
					}
				} else {
					if (context != null) {
						// This log line is reached only when the block came from the context.
						Message.print("MobileProjectRun", "Skipped block read!");
					}
				}
				
				// Read all photos
				for (int index = 0; index < photoPositionModel.getObjectCount(); index++) {
					// Get the model positions
					statReadCount++;
					// Every object in a photo-position block is expected to be a SpatialPoint; the
					// cast below relies on it.
					SpatialInformationObject photoPositionObject = photoPositionModel.getObject(index);
					// With returnObjectsInCircle, a photo more than rad from the box centre in 2D
					// is dropped. For example, with rad 120 a photo 130 away is skipped even
					// though it lies inside the box.
					SpatialPoint positionSpatialPoint = (SpatialPoint)photoPositionObject.getSpatialObject();
					
					// Check if we have to filter 2D
					if ((parameters.returnObjectsInCircle) && (CoordinateUtils.distance2D(central, positionSpatialPoint.getCoordinate(0)) > rad)) {
						continue;
					}

					// Build the photo object
					PhotoObject photoObj = PhotoObject.create(this, cameraName, photoPositionsDataSet, photoPositionModel.getDefinition(), photoPositionObject, objectCrs);
					// PhotoObject.create builds each photo in objectCrs.
					photos.add(photoObj);
				}
			}
		}

		// Filter direction
		if (parameters.directionFilter != null) {
			// The direction filter runs once on the combined list of all cameras.
			photos = M3DResourceUtil.filterPhotoDirection(photos, parameters.directionFilter);
			Message.print("MobileProjectRun", "Found " + photos.size() + " after direction filter (" + parameters.directionFilter + ")");
		}

		// Done
		Message.print("MobileProjectRun", "Found " + photos.size() + " photos inside the search area, " + statReadCount + " photos were read");
		// The read count includes photos dropped by the circle test.
		return photos;
	}

	/**
	 * Finds photos whose video file name equals parameters.videoFilename and whose video time lies
	 * in the closed range from start to end. Each supported camera is queried in turn, and cameras
	 * whose default attribute set lacks either video attribute are skipped.
	 */
	@Override
	public final ArrayList<PhotoObject> findPhotosInVideoTimestampRange(final FindPhotosInVideoRangeParameters parameters, final String targetCrs) throws Exception {
		// Find all photos between a timestamp range
		ArrayList<PhotoObject> result = new ArrayList<>();
		Message.print("MobileProjectRun", "Finding photos for video '" + parameters.videoFilename + "'");
		
		// Loop over all cameras
		for (String cameraName : cameras) {
			// Check if we want the camera
			if (!MobileProject.isSupportedCamera(parameters.returnSphericals, parameters.returnPlanars, parameters.cameraFilter, cameraName)) {
				continue;
			}
			
			// Open photo-position dataset
			DataSet photoPositionsDataSet = photoPositionDataSets.get(cameraName).getDataSet();
			if (photoPositionsDataSet == null) {
				continue;
			}
			// Model id 1 holds the photo positions, as in the area search.
			ModelDefinition modelDefinition = photoPositionsDataSet.getModelDefinition(1L);

			// Check the video attributes appear
			AttributeSetDefinition attributes = modelDefinition.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
			// A camera without VIDEO_FILENAME or VIDEO_TIME attributes cannot match, so it is
			// skipped instead of queried.
			if (attributes.find(PhotoAttributes.VIDEO_FILENAME.getName()) == null) { continue; }
			if (attributes.find(PhotoAttributes.VIDEO_TIME.getName()) == null) { continue; }
			
			// Query the video file and time range
			AttributeRestriction restriction = new AttributeRestriction(modelDefinition.getId());
			// Three restriction items are built: filename IN the one requested name, time >= start
			// and time <= end. Start 10 and end 20 therefore include photos at exactly 10 and 20.
			restriction.add(new AttributeRestrictionItem(attributes.getName(), PhotoAttributes.VIDEO_FILENAME.getName(), "IN", new Object[] { parameters.videoFilename }, false));
			restriction.add(new AttributeRestrictionItem(attributes.getName(), PhotoAttributes.VIDEO_TIME.getName(), ">=", new Object[] { parameters.videoTimeStart }, false));
			restriction.add(new AttributeRestrictionItem(attributes.getName(), PhotoAttributes.VIDEO_TIME.getName(), "<=", new Object[] { parameters.videoTimeEnd }, false));
			// Every returned object becomes a PhotoObject in targetCrs, in the order the dataset
			// returns them.
			SpatialInformationObject objects[] = photoPositionsDataSet.getObjects(modelDefinition.getId(), restriction, null);
			for (int i = 0; i < objects.length; i++) {
				result.add(PhotoObject.create(this, cameraName, photoPositionsDataSet, modelDefinition, objects[i], targetCrs));
			}
		}
		
		// Done
		Message.print("MobileProjectRun", "Found " + result.size() + " photos in video time range.");
		return result;
	}

	/**
	 * Returns the first object of the first non-empty block of the first supported camera, in
	 * photoCrs, after the tag and time filters. No camera-name filter is applied here.
	 */
	@Override
	public final PhotoObject findFirstPhoto(FindClosestPhotoParameters parameters) throws Exception {
		// Search parameters
		if (parameters.tagFilter != null) {
			Resource resource = getResource();
			boolean visible = M3DResourceUtil.getResourceTagVisibility(resource, parameters.tagFilter);
			if (!visible) {
				Message.printWarning("MobileProjectRun", "Find First Photo : Don't use resource " + resource.id + " because tag-filter = " + parameters.tagFilter);
				return null;
			}
		}
		if (parameters.timeFilter != null) {
			Resource resource = getResource();
			boolean visible = M3DResourceUtil.getResourceTimeVisibility(resource, parameters.timeFilter);
			if (!visible) {
				Message.printWarning("MobileProjectRun", "Find First Photo : Don't use resource " + resource.id + " because time-filter = " + parameters.timeFilter);
				return null;
			}
		}

		// Loop over all cameras
		Message.print("MobileProjectRun", "Finding first photo");
		for (String cameraName : cameras) {
			// Check if we want the camera
			if (!MobileProject.isSupportedCamera(parameters.returnSphericals, parameters.returnPlanars, null, cameraName)) {
				// Cameras excluded by the spherical or planar flags are skipped.
				continue;
			}

			// Open photo-position dataset
			DataSet photoPositionsDataSet = photoPositionDataSets.get(cameraName).getDataSet();
			if (photoPositionsDataSet == null) {
				continue;
			}
			ModelIterator model = null;
			// getModel returns an iterator over the blocks of model id 1; a null iterator skips
			// the camera.
			if ((model = photoPositionsDataSet.getModel(1L, null, true, true, null)) != null) {
				// Read one block
				Model block;
				while ((block = model.nextBlock()) != null) {
					// Empty blocks are skipped, so a camera whose first blocks are empty can still
					// provide the first photo.
					if (block.getObjectCount() > 0) {
						// Object
						Message.print("MobileProjectRun", "Found first photo");
						SpatialInformationObject photoPositionObject = block.getObject(0);
						
						// Result
						PhotoObject result = PhotoObject.create(this, cameraName, photoPositionsDataSet, block.getDefinition(), photoPositionObject, this.photoCrs);
						
						// Done
						model.close();
						// The iterator is closed before returning the photo, and also after the
						// loop when no block had objects.
						return result;
					}
				}
				// Done
				model.close();
			}
		}
		
		// Done
		Message.print("MobileProjectRun", "Unable to find first photo");
		// Null means no supported camera had any photo, or a filter hid the resource.
		return null;
	}

	/**
	 * The first call reads every photo of every camera and caches the list. Later calls return the
	 * same list object whatever position they pass, so the CRS of the first call's position
	 * applies to all later results.
	 */
	@Override
	public final ArrayList<PhotoObject> findAllPhotos(CRSCoordinate position) throws Exception {
		// Return cached?
		if (this.allPhotos != null) {
			return this.allPhotos;
		}
		
		// Read all photos
		Message.print("MobileProjectRun", "Reading all photos");
		// The cache field is assigned before reading, so the list fills in place.
		this.allPhotos = new ArrayList<>();

		// Loop over all cameras
		for (String cameraName : cameras) {
			// Open photo-position dataset
			DataSet photoPositionsDataSet = photoPositionDataSets.get(cameraName).getDataSet();
			if (photoPositionsDataSet == null) {
				continue;
			}
			ModelIterator model = null;
			if ((model = photoPositionsDataSet.getModel(1L, null, true, true, null)) != null) {
				// Read all blocks
				Model block;
				while ((block = model.nextBlock()) != null) {
					for (int i = 0; i < block.getObjectCount(); i++) {
						// Object
						SpatialInformationObject photoPositionObject = block.getObject(i);
						// Each photo is built in the CRS of the position argument; a null position
						// throws here.
						this.allPhotos.add(PhotoObject.create(this, cameraName, photoPositionsDataSet, block.getDefinition(), photoPositionObject, position.getCRS()));
					}
				}
				// Done
				model.close();
			}
		}
		
		// Done
		Message.print("MobileProjectRun", "Read all photos");
		return this.allPhotos;
	}

	/**
	 * Find closest photo in internal score
	 */
	public static PhotoObject findClosestPhoto(MobileProject project, MapViewer mapViewer, CRSCoordinate currentPosition, final FindClosestPhotoParameters searchParameters, ArrayList<PhotoObject> photos) throws Exception {
		// Check
		if (photos.size() <= 0) {
			// An empty candidate list yields null before any projection is computed.
			return null;
		}
		
		// Determine if we use a second point to do the search
		CRSCoordinate secondPosition = null;
		// A second position is chosen by algorithm. Spatial distance uses the view position only
		// when the search centre is the view or focus-and-view, and angular distance always uses
		// the view position. Without a second position, the loop below falls back to pixel
		// distance.
		if (searchParameters.findCloserPhotoAlgorithm == FindClosestPhotoParameters.FIND_CLOSER_PHOTO_SPATIAL_DISTANCE) {
			if (searchParameters.viewPosition != null) {
				// Use the view position when the search is centered on the view
				if ((Strings.equals(searchParameters.searchCenter, FindClosestPhotoParameters.SEARCH_CENTER_VIEW)) || 
				    (Strings.equals(searchParameters.searchCenter, FindClosestPhotoParameters.SEARCH_CENTER_FOCUS_AND_VIEW))) {
					secondPosition = searchParameters.viewPosition;
				}
			}
		}
		// For angular distance the view position may be null, which later forces the
		// pixel-distance branch.
		if (searchParameters.findCloserPhotoAlgorithm == FindClosestPhotoParameters.FIND_CLOSER_PHOTO_ANGULAR_DISTANCE) {
			// Use view point
			secondPosition = searchParameters.viewPosition;
		}
		if (secondPosition != null) {
			// The second position is moved to the CRS of currentPosition so that both points share
			// a CRS for the distance helpers.
			secondPosition = secondPosition.transformTo(currentPosition.getCRS());
		}

		// Look up the closest photo to the clicked position
		Double closestScore = null;
		// closestScore is compared with the object's compareTo, so a null score never compares.
		PhotoObject closestPhoto = null;
		for (PhotoObject photo : photos) {
			// Decide if we can compute a spatial distance to the photo location
			Double score;
			// canUseSpatial needs both positions, so spatial and angular scoring only run when a
			// second position exists.
			boolean canUseSpatial = (currentPosition != null) && (secondPosition != null);

			// Angular scoring runs only with both positions; pixel scoring runs when asked for or
			// when no second position exists; any other algorithm falls to spatial scoring.
			if (
				(searchParameters.findCloserPhotoAlgorithm == FindClosestPhotoParameters.FIND_CLOSER_PHOTO_ANGULAR_DISTANCE) && canUseSpatial
			) {
				// Get angular distance in metric CRS
				score = computeAngularDistance(project, photo, currentPosition, secondPosition);
			} else if (
				(searchParameters.findCloserPhotoAlgorithm == FindClosestPhotoParameters.FIND_CLOSER_PHOTO_PIXEL_DISTANCE) || (!canUseSpatial)
			) {
				// Get pixel distance
				score = computePixelDistance(project, photo, currentPosition);
			} else {
				// Get spatial distance in metric CRS
				if (secondPosition != null) {
					score = computeSpatialDistance(project, photo, secondPosition);
				} else {
					score = computeSpatialDistance(project, photo, currentPosition);
				}
			}
			// Every candidate gets its score stored, including null, so the later
			// DistanceComparator sort sees the same values.
			photo.setSortDistance(score);
			
			// Update
			if ((closestPhoto == null) || ((score != null) && ((closestScore == null) || (closestScore > score)))) {
				// The first photo is taken even with a null score, and a later photo with a lower
				// non-null score replaces it. For scores null, 5.0, 3.0, 4.0, the result is the
				// third photo with 3.0.
				closestScore = score;
				closestPhoto = photo;
			}
		}

		// Result
		return closestPhoto;
	}

	/**
	 * Compute pixel distance to the image center (or the pan difference in degrees for 2D positions)
	 * @param photo
	 * @param currentPosition
	 * @return
	 * @throws Exception 
	 */
	private static Double computePixelDistance(MobileProject project, PhotoObject photo, CRSCoordinate currentPosition) throws Exception {
		// Return the pixel distance of the projection of the 3D point to the image center
		PhotoProjection projection;

		// Get the "raw" projection, without any roll correction.
		if ((projection = photo.run.getPhotoProjection(photo, true)) == null) {
			// Uses the projection cached by getPhotoProjection; true requests the panorama
			// normalisation. A missing projection scores null.
			return null;
		}

		// Transform position to local metric 
		String localMetricCRS = project.getLocalMetricCRS();
		// The projection and the position are both moved into the run's local metric CRS before
		// projecting.
		PhotoProjection projectionLocalCRS = projection.transformToCRS(localMetricCRS);
		
		// Transform current position to local metric
		CRSCoordinate currentPositionLocal3D = currentPosition.transformTo(localMetricCRS);
		// A position with a Z component is projected into the image; a 2D position is compared by
		// pan angle instead.
		if (currentPositionLocal3D.getCoordinate().getComponent("z") != null) {
			// Get 2D pixel distance
			
			// Project position
			BufferPixelPosition p = BufferPixelPosition.create();
			// A point that does not project into the image scores null, so it cannot become the
			// closest photo unless every score is null.
			if (!projectionLocalCRS.getPixelPositionWorld(OPoint3D.fromCoordinate(currentPositionLocal3D.getCoordinate(), true), p, false)) {
				return null;
			}
			// The image centre is half the camera width and height. For a 4000 by 3000 camera it
			// is (2000, 1500), and the score is the pixel distance from there to the projected
			// point.
			OPoint2D imageCenter = new OPoint2D(projectionLocalCRS.getCamera().getWidth() / 2, projectionLocalCRS.getCamera().getHeight() / 2, true);
			OPoint2D targetCenter = new OPoint2D(p.getXf(), p.getYf(), true);

			// Distance
			double pixelDistance = imageCenter.getDistance(targetCenter);

			// Done
			return new Double(pixelDistance);
		} else {
			// Get horizontal angle distance

			// Compute pan difference
			double targetPan = projectionLocalCRS.getPan() - (90.0 - OLine2D.fromPoints(projectionLocalCRS.getPosition().to2D(), OPoint2D.fromCoordinate(currentPositionLocal3D.getCoordinate(), false)).getAngle() * 57.29577951308232d);

			// Range -180..180
			while (targetPan < -180.0) { targetPan += 360.0; }
			// Folds the pan difference into -180..180 before taking the absolute value. For
			// example, -200 becomes 160 and 190 becomes -170, giving scores 160 and 170.
			while (targetPan >  180.0) { targetPan -= 360.0; }

			// Value
			return Math.abs(targetPan);
		}
	}

	/**
	 * Compute spatial distance in meters
	 * @param photo
	 * @param currentPosition
	 * @return
	 */
	private static Double computeSpatialDistance(MobileProject project, PhotoObject photo, CRSCoordinate currentPosition) throws Exception {
		// Return the spatial distance of the camera to the 3D position
		PhotoProjection projection;
		// Scores a photo by the metric distance between its camera position, taken from the cached
		// projection in the local metric CRS, and the given position.
		CRSCoordinate photoPosition;

		// Get the "raw" projection, without any roll correction.
		if ((projection = photo.run.getPhotoProjection(photo, true)) == null) {
			// A photo without a projection scores null.
			return null;
		}

		// Transform position to local metric 
		String localMetricCRS = project.getLocalMetricCRS();
		PhotoProjection projectionLocal = projection.transformToCRS(localMetricCRS);
		
		// Transform current position to local metric
		CRSCoordinate currentPositionLocalCRS = currentPosition.transformTo(localMetricCRS);
		// The camera position is taken from the local-CRS projection, so both points are in the
		// same metric CRS.
		photoPosition = new CRSCoordinate(projectionLocal.getPositionCRS(), projectionLocal.getPosition().getCoordinate());
		
		// Check, if the current position is 3D or 2D
		if (currentPosition.getCoordinate().getComponent("z") != null) {
			// Use 3D
			double distance = CoordinateUtils.distance3D(currentPositionLocalCRS.getCoordinate(), photoPosition.getCoordinate());
			
			// Distance
			return new Double(distance);
		} else {
			// Do 2D
			double distance = CoordinateUtils.distance2D(currentPositionLocalCRS.getCoordinate(), photoPosition.getCoordinate());
			
			// Distance
			return new Double(distance);
		}
	}
	
	/**
	 * Compute angular distance
	 * @param photo
	 * @param currentPosition
	 * @return
	 */
	private static Double computeAngularDistance(MobileProject project, PhotoObject photo, CRSCoordinate focusPosition, CRSCoordinate currentPosition) throws Exception {
		// Return the angular distance of the camera view and the focus point
		PhotoProjection projection;

		// Get the "raw" projection, without any roll correction.
		if ((projection = photo.run.getPhotoProjection(photo, true)) == null) {
			// A photo without a projection scores null.
			return null;
		}

		// Transform position to local metric 
		String localMetricCRS = project.getLocalMetricCRS();
		// The projection and both positions are moved to the local metric CRS so that the angle is
		// measured in metric space.
		PhotoProjection projectionLocal = projection.transformToCRS(localMetricCRS);
		
		// Transform both positions to local metric
		CRSCoordinate currentPositionMetric = currentPosition.transformTo(localMetricCRS);
		CRSCoordinate focusPositionMetric = focusPosition.transformTo(localMetricCRS);

		// Compute the angle between two points and the camera position
		// 3D
		if (focusPositionMetric.getCoordinate().getComponent("z") != null) {
			// v1 points from the camera to the focus point and v2 from the second position to the
			// focus point. The score is the angle between them, so a photo seen from nearly the
			// same direction as the viewer scores near zero.
			OPoint3D q1 = OPoint3D.fromCoordinate(currentPositionMetric.getCoordinate(), false);
			OPoint3D q2 = OPoint3D.fromCoordinate(focusPositionMetric.getCoordinate(), false);
			OPoint3D p1 = projectionLocal.getPosition();
			OPoint3D v1 = q2.subtract(p1);
			OPoint3D v2 = q2.subtract(q1);
			double angle = OPoint3D.getAngle(v1, v2);
			return new Double(angle);
		}
		// 2D
		else {
			// The 2D branch, used when the focus point has no Z, builds the same two vectors from
			// 2D points and the camera position projected to 2D.
			OPoint2D q1 = OPoint2D.fromCoordinate(currentPositionMetric.getCoordinate(), false);
			OPoint2D q2 = OPoint2D.fromCoordinate(focusPositionMetric.getCoordinate(), false);
			OPoint2D p1 = projectionLocal.getPosition().to2D();
			OPoint2D v1 = q2.subtract(p1);
			OPoint2D v2 = q2.subtract(q1);
			double angle = OPoint2D.getAngleBetween(v1, v2);
			return new Double(angle);
		}
	}
	
	/**
	 * Runs one step of a growing radius search. It picks searchDistances2D at the index, capped by
	 * getMaxSearchDistance(), and finds photos in a circle around the current or view position. It
	 * then filters, scores and sorts them. Null tells the caller to try the next index, or that no
	 * more indices are useful.
	 */
	@Override
	public final FindClosestPhotoResult findClosestPhotoAtDistanceIndex(
		MapViewer mapViewer,
		int searchRadiusIndex,
		CRSCoordinate currentPosition,
		final FindClosestPhotoParameters searchParameters,
		final FindPhotoContext searchContext,
		ArrayList<PhotoObject> omitPhotos
	) throws Exception {
		// Determine search radius
		final int searchRadii[] = searchParameters.searchDistances2D;
		// A negative index is treated as the first radius.
		if (searchRadiusIndex < 0) {
			searchRadiusIndex = 0;
		}
		// An index past the end of the list means all radii have been tried.
		if (searchRadiusIndex >= searchRadii.length) {
			return null;
		}
		double searchRadius = searchRadii[searchRadiusIndex];
		// isLast relaxes the minPhotos rule below for the final radius.
		boolean isLast = (searchRadiusIndex == searchRadii.length - 1);
		
		// Limit search radius
		final double maxSearchRadius = getMaxSearchDistance();
		// Radii at or above the maximum are reduced to the maximum.
		if (searchRadius >= maxSearchRadius) {
			searchRadius = getMaxSearchDistance();
		}
		// Once the previous radius already reached the cap, this index would repeat the same
		// capped search. With radii {10, 150, 300} and a maximum of 100, index 1 searches 100 and
		// index 2 returns null.
		if ((searchRadiusIndex > 0) && (searchRadii[searchRadiusIndex - 1] >= maxSearchRadius)) {
			return null;
		}
		Message.print("MobileProjectRun", "findClosestPhotoAtDistanceIndex: " + searchRadiusIndex + " (" + searchRadius + "m)");
		Message.print("MobileProjectRun", "Resource: " + this.location);
		
		// Search parameters
		if (searchParameters.tagFilter != null) {
			// A tag filter that hides this resource stops the search at every radius.
			Resource resource = getResource();
			boolean visible = M3DResourceUtil.getResourceTagVisibility(resource, searchParameters.tagFilter);
			if (!visible) {
				Message.print("MobileProjectRun", "Skip: Not visible due to Tag filter: " + searchParameters.tagFilter);
				return null;
			}
		}
		if (searchParameters.timeFilter != null) {
			Resource resource = getResource();
			boolean visible = M3DResourceUtil.getResourceTimeVisibility(resource, searchParameters.timeFilter);
			if (!visible) {
				Message.print("MobileProjectRun", "Skip: Not visible due to Time filter: " + searchParameters.timeFilter);
				return null;
			}
		}

		// Transform geographic position into metric position
		// The search center depends on the coordinate and the view position (if the parameter is specified)
		String localMetricCRS = getLocalMetricCRS();
		Message.print("MobileProjectRun", "Metric CRS: " + localMetricCRS);
		
		// Spatial reference
		CRSCoordinate localCurrentMetricPosition = currentPosition.transformTo(localMetricCRS);
		// The plain position is kept for the visibility test and for scoring. The second copy
		// becomes the search centre and may be replaced by the view position.
		CRSCoordinate localCurrentMetricPosition3D = currentPosition.transformTo(localMetricCRS);
		if (searchParameters.viewPosition != null) {
			// The view position replaces the search centre only for SEARCH_CENTER_VIEW; the
			// focus-and-view mode still searches around the current position.
			if (Strings.equals(searchParameters.searchCenter, FindClosestPhotoParameters.SEARCH_CENTER_VIEW)) {
				localCurrentMetricPosition3D = searchParameters.viewPosition.transformTo(localMetricCRS);
			}
		}
		if (currentPosition.getCoordinate().getComponent("z") == null) {
			// A 2D input position makes the search centre 2D too, even when it came from a 3D view
			// position.
			localCurrentMetricPosition3D = new CRSCoordinate(localCurrentMetricPosition3D.getCRS(), CoordinateModel.CM_2D.convert(localCurrentMetricPosition3D.getCoordinate()));
		}

		// Get photos within circle (convert to projected coordinate system)
		CRSSpatialBounds searchArea = new CRSSpatialBounds(localCurrentMetricPosition3D.getCRS(), SpatialBounds.fromCoordinate(localCurrentMetricPosition3D.getCoordinate(), searchRadius, searchRadius, searchRadius));
		// The area search gets a copy of the closest-photo parameters with the square bounds
		// around the centre. The circle flag is set so that corners of the square are dropped.
		FindPhotosInAreaParameters parameters = new FindPhotosInAreaParameters();
		parameters.copyFrom(searchParameters);
		parameters.bounds = searchArea;
		parameters.returnObjectsInCircle = true;
		// Photos are created in photoCrs, the native photo CRS, not in the caller's CRS.
		ArrayList<PhotoObject> photos = findPhotosInArea(searchContext, parameters, photoCrs);
		Message.print("MobileProjectRun", "Found " + photos.size() + " photos");
		
		// Local-photo filter
		if (omitPhotos != null) {
			// Photos listed in omitPhotos are removed before any further filter, so already-open
			// photos are not offered again.
			photos = M3DResourceUtil.filterCurrentList(photos, omitPhotos);
			Message.print("MobileProjectRun", "Found " + photos.size() + " photos after already-open (" + omitPhotos.size() + ") filter. ");
		}
		
		// Filter direction
		if (searchParameters.directionFilter != null) {
			photos = M3DResourceUtil.filterPhotoDirection(photos, searchParameters.directionFilter);
			Message.print("MobileProjectRun", "Found " + photos.size() + " after direction filter (" + searchParameters.directionFilter + ")");
		}

		// Filter visibility
		if ((searchParameters.returnPlanars) && (searchParameters.requireFocusVisible)) {
			// 20% margin
			ArrayList<PhotoObject> visiblePhotos = PlanarPhotos.checkVisibilityPlanarPhotos(this, localCurrentMetricPosition, photos, 0.20, searchParameters.isStreetlevel);
			// Planar visibility is tried first with a 20% margin. With fewer than 10 survivors,
			// the check is rerun with 5% on the unfiltered list: 7 photos at 20% triggers the
			// rerun, while 12 keeps the 20% result.
			Message.print("MobileProjectRun", "Found " + visiblePhotos.size() + " focus-visible photos, 20% margin");
			// If less than 10 photos, use 5%
			if (visiblePhotos.size() < 10) {
				photos = PlanarPhotos.checkVisibilityPlanarPhotos(this, localCurrentMetricPosition, photos, 0.05, searchParameters.isStreetlevel);
				Message.print("MobileProjectRun", "Found " + photos.size() + " focus-visible photos, 5% margin");
			} else {
				photos = visiblePhotos;
			}
		}

		// Minimum photos (only checked if this is not the last search radius)
		if ((!isLast) && (searchParameters.minPhotos > 0) && (photos.size() < searchParameters.minPhotos)) {
			// On every radius but the last, fewer than minPhotos results return null so that the
			// caller can try a wider radius; the last radius accepts any non-empty result.
			Message.print("MobileProjectRun", "Skip: Found less than minPhotos2D (" + searchParameters.minPhotos + ")");
			return null;
		}
		// An empty result returns null on every radius, including the last.
		if (photos.size() == 0) {
			Message.print("MobileProjectRun", "Skip: No photo found.");
			return null;
		}
		
		// Algorithm setting: Pixel distance
		if (searchParameters.findCloserPhotoAlgorithm == FindClosestPhotoParameters.FIND_CLOSER_PHOTO_PIXEL_DISTANCE) {
			// These two branches only log; the scoring choice is made inside findClosestPhoto.
			Message.print("MobileProjectRun", "Sorting by pixel distance.");
		}

		// Algorithm setting: Spatial distance
		if (searchParameters.findCloserPhotoAlgorithm == FindClosestPhotoParameters.FIND_CLOSER_PHOTO_SPATIAL_DISTANCE) {
			Message.print("MobileProjectRun", "Sorting by spatial distance.");
		}

		// Find nearest photo in these results
		PhotoObject closestPhoto = findClosestPhoto(this, mapViewer, localCurrentMetricPosition, searchParameters, photos);
		
		// Sort nearest photo first
		Collections.sort(photos, new DistanceComparator());
		
		// Limit to relevant photos to max count filter
		ArrayList<PhotoObject> relevantPhotos = null;
		// The photo list was sorted with DistanceComparator right after findClosestPhoto stored
		// each sort distance, so addUniquePhotos receives the nearest candidates first.
		// relevantPhotos stays null when no maximum is set.
		if (searchParameters.relevantPhotosMax > 0) {
			relevantPhotos = new ArrayList<PhotoObject>();
			final int maxPhotos = searchParameters.relevantPhotosMax;
			if (maxPhotos > 0) {
				Message.print("MobileProjectRun", "Clip the photo list to " + maxPhotos + " photos");
				M3DResourceUtil.addUniquePhotos(photos, relevantPhotos, maxPhotos);
			}
		}
		
		// Result
		FindClosestPhotoResult result = new FindClosestPhotoResult(closestPhoto);
		// The result carries the closest photo plus the optional clipped list.
		result.relevantPhotos = relevantPhotos;
		return result;
	}

	/**
	 * Parses a photo identifier and looks up its photo id in the photo-position datasets. The
	 * lookup is narrowed to the named camera when it exists in this run, and resolved in photoCrs.
	 * It returns null on a resource id mismatch or when no camera holds the id.
	 */
	@Override
	public final PhotoObject findPhotoById(String photoIdText) throws Exception {
		// Get the photo associated with the id
		PhotoIdentifier photoId = PhotoIdentifier.createFromString(photoIdText);
		// A null resource id in the identifier skips the mismatch test below, so any run may
		// answer.
		Long resourceId = photoId.getResourceId();
		String cameraNameHint = null;

		// Check that the camera name is available
		for (String camera : cameras) {
			// The camera hint is kept only when the identifier's camera name exactly matches a
			// discovered camera; otherwise all cameras are searched.
			if (Strings.equals(photoId.getCameraName(), camera)) {
				cameraNameHint = camera;
			}
		}
		String pid = photoId.getPhotoId();
		Message.print("MobileProjectRun", "Finding photo id '" + pid + "' of camera '" + cameraNameHint + "'.");
		
		// Query resource-id
		Long myResourceId = this.getResource().id;
		// The run's own resource id must equal the identifier's resource id, compared as longs.
		if ((resourceId != null) && (Numbers.compareLong(myResourceId, resourceId) != 0)) {
			Message.print("MobileProjectRun", "Unable to find photo because of resource mismatch.");
			return null;
		}
		
		// Query photo-id
		AttributeRestriction restriction = new AttributeRestriction(1L);
		// The query asks the "Attributes" set of model 1 for the PHOTO_ID attribute IN a single
		// value, the parsed photo id.
		restriction.add(new AttributeRestrictionItem(
			"Attributes",
			PhotoAttributes.PHOTO_ID.getName(),
			"IN",
			new Object[] {
				pid
			},
			false
		));

		// Loop over all cameras
		PhotoObject result = null;
		for (String cameraName : cameras) {
			// Check if we found it already
			if (result != null) {
				// The loop stops at the first camera that produced a match.
				break;
			}
			
			// Camera filter
			if (cameraNameHint != null) {
				// The hint is compared case-insensitively here, though it was chosen by an exact
				// match above.
				if (!Strings.equalsIgnoreCase(cameraNameHint, cameraName)) {
					continue;
				}
			}

			// Open photo-position dataset
			DataSet photoPositionsDataSet = photoPositionDataSets.get(cameraName).getDataSet();
			if (photoPositionsDataSet == null) {
				continue;
			}
			ModelDefinition modelDefinition;
			// A camera without model 1 is skipped before the query runs.
			if ((modelDefinition = photoPositionsDataSet.getModelDefinition(1L)) == null) {
				continue;
			}
			
			// Run query
			SpatialInformationObject[] objects = photoPositionsDataSet.getObjects(1L, restriction, null);
			// A null or empty query result moves on to the next camera.
			if (objects == null) {
				continue;
			}
			
			// Read all objects
			Message.print("MobileProjectRun", "Query of camera '" + cameraName + "' found " + objects.length + " objects");
			if (objects.length == 0) {
				continue;
			}

			// Check the photo id of each object
			for (SpatialInformationObject object : objects) {
				// Each returned object's PHOTO_ID is formatted as text and compared exactly with
				// the requested id, so only an exact string match becomes the result.
				String objectPhotoId = "" + object.getNamedAttributeValue(null, modelDefinition, "Attributes", PhotoAttributes.PHOTO_ID.getName());
				if (Strings.equals(objectPhotoId, pid)) {
					Message.print("MobileProjectRun", "Found photo id '" + pid + "'");
					result = PhotoObject.create(this, cameraName, photoPositionsDataSet, modelDefinition, object, this.photoCrs);
					break;
				}
			}
		}
		
		// Log
		if (result == null) {
			// Null means no camera held a matching photo id.
			Message.print("MobileProjectRun", "Unable to find photo id '" + pid + "'");
		}

		// Done
		return result;
	}

	/**
	 * Maps a selected map object back to a PhotoObject. The object's dataset must carry a PHOTO_ID
	 * attribute in its "Attributes" set, and its dataset name must equal that of one of this run's
	 * camera datasets.
	 */
	@Override
	public final PhotoObject findPhotoByWrapper(ObjectWrapper wrapper) throws Exception {
		Message.print("MobileProjectRun", "Finding photo for object '" + wrapper + "'.");
		PhotoObject result = null;
		// The log line above runs before this check, so a null wrapper is logged and then answered
		// with null.
		if (wrapper == null) { return null; }
		
		// Must have photo-attributes
		DataSet photoDataSet = wrapper.getRawDataSet();
		ModelDefinition photoModelDefinition = wrapper.getModelDefinition();
		SpatialInformationObject photo = wrapper.getObject();
		// Objects without an "Attributes" set or without PHOTO_ID are not photos and return null.
		AttributeSetDefinition attributes = photoModelDefinition.findAttributeSet("Attributes");
		if (attributes == null) { return null; }
		AttributeDefinition attributeId = attributes.find(PhotoAttributes.PHOTO_ID.getName());
		if (attributeId == null) { return null ;}
		
		// Find the relevant photo-position dataset
		for (String cameraName : cameras) {
			// Check if we found it already
			if (result != null) {
				break;
			}

			// Check camera?
			DataSet objectDataSet = photoPositionDataSets.get(cameraName).getDataSet();
			// Cameras are matched by dataset name, not by object identity, so a wrapper from
			// another instance of the same dataset still matches.
			if (!Strings.equals(objectDataSet.getDataSetName(), photoDataSet.getDataSetName())) {
				continue;
			}

			// Object
			result = PhotoObject.create(this, cameraName, photoDataSet, photoModelDefinition, photo, photoCrs);
			// The photo is built from the wrapper's own dataset, model and object in photoCrs, and
			// the loop ends at the first matching camera.
			break;
		}

		if (result == null) {
			// Log
			Message.print("MobileProjectRun", "Unable to find photo for object '" + wrapper + "'");
		}

		return result;
	}

	@Override
	public final String getPhotoImageFileName(PhotoObject photo, boolean interpolated) throws Exception {
		// Build filename
		if (!interpolated) {
			// Both branches read the FILE_NAME attribute. For a file name "0001", the original
			// image is "<cameraDirectory>/original/0001.jpg" and the processed one is
			// "<cameraDirectory>/processed/0001.omi", both next to the run file.
			String photoFilename = "" + photo.photoObject.getNamedAttributeValue(null, photo.photoModel, "Attributes", PhotoAttributes.FILE_NAME.getName());
			return FileSystem.getSiblingFile(getLocation(), photo.cameraDirectory + "/original/" + photoFilename + ".jpg");
		} else {
			String photoFilename = "" + photo.photoObject.getNamedAttributeValue(null, photo.photoModel, "Attributes", PhotoAttributes.FILE_NAME.getName());
			return FileSystem.getSiblingFile(getLocation(), photo.cameraDirectory + "/processed/" + photoFilename + ".omi");
		}
	}

	/**
	 * Builds the photo's projection from its attributes and caches it under
	 * photo.toUniqueString(). Callers in this class always pass true, so panoramas come back
	 * normalised to zero roll and pitch.
	 */
	@Override
	public final PhotoProjection getPhotoProjection(PhotoObject photo, boolean withRoomCorrection) throws Exception {
		// Read attributes
		String projectionSerial = null;
		// projectionSerial is always null here and is passed unchanged to
		// PhotoProjection.createFromObjectAttributes.
		String pid = photo.toUniqueString();
		
		// Cache
		if (!this.photoProjectionCache.containsKey(pid)) {
			// Camera and projection are read from the "Attributes" set; the values come from the
			// first attribute set of the object, in the order of the definitions list.
			AttributeSetDefinition attributes = photo.photoModel.findAttributeSet("Attributes");
			AttributeDefinition[] definitions = attributes.list();
			Object[] values = photo.photoObject.getAttributeSetAt(0).getObjects(photo.photoObject, attributes);
			
			// Projection
			PhotoCamera camera = PhotoCameraFactory.createFromObjectAttributes(definitions, values, 0, 0, true);
			String prjCrs = this.photoCrs;
			// The projection uses photoCrs, and the photo's position is transformed into it before
			// becoming the projection centre.
			PhotoProjection projection = PhotoProjection.createFromObjectAttributes(prjCrs, OPoint3D.fromCoordinate(photo.position.transformTo(prjCrs).getCoordinate(), false), definitions, values, camera, projectionSerial);

			// Normalize panoramas: convert the projection as if it would have no roll and pitch
			if (withRoomCorrection && (projection.getCamera() instanceof PanoramaCamera)) {
				PanoramaCamera panoramaCamera = (PanoramaCamera)projection.getCamera();
				int w = panoramaCamera.getWidth();
				int h = panoramaCamera.getHeight();
				// For panorama type 1, the width is multiplied by 4 and the height set to half
				// that. A stored width of 1024 becomes 4096 by 2048.
				if (panoramaCamera.getType() == 1) {
					w = panoramaCamera.getWidth() << 2;
					h = w >> 1;
				}
				panoramaCamera = new PanoramaCamera(panoramaCamera.getName(), 0, w, h, 0.5, 0.5);
				
				// Create a projection that has NO roll. The reference frame will become the camera reference frame.
				ReferenceFrame referenceFrame = new ReferenceFrame(projection.getPosition(), 0.0, 0.0, 0.0);
				// The new projection keeps the position and CRS, but its reference frame has all
				// three angles at zero, so any stored roll or pitch is dropped.
				projection = new PhotoProjection(panoramaCamera, projection.getPositionCRS(), referenceFrame, null);
			}

			// Check: Missing photo size?
			if (PhotoCamera.getImageSize(definitions, values) == null) {
				// A missing image size is flagged on the projection as CameraSizeMissing instead
				// of failing.
				projection.setProperty("CameraSizeMissing", Boolean.TRUE);
			}

			// Cache
			this.photoProjectionCache.set(pid, projection);
		}
		
		// Done
		return this.photoProjectionCache.get(pid);
	}

	/**
	 * Find planar photos by group-id
	 */
	@Override
	public final ArrayList<PhotoObject> findPlanarPhotosByGroupId(CRSSpatialBounds _searchArea, String groupId) throws Exception {
		// Photos
		ArrayList<PhotoObject> result = new ArrayList<>();
		
		// Search area view
		ViewDefinition searchView = ViewDefinition.createForBounds(_searchArea.getBounds(), _searchArea.getCRS());
		
		// Search area in photo CRS
		CRSSpatialBounds searchArea = _searchArea.transformTo(photoCrs);
		
		// Get photos from all cameras
		Message.print("MobileProjectRun", "Finding planar-photos inside the search area " + _searchArea);
		
		// Only planar cameras are searched. Blocks are chosen with the search view in the caller's
		// CRS, while the containment test uses the bounds transformed to photoCrs.
		for (String cameraName : cameras) {
			// Camera filter
			if (!MobileProject.isPlanarCamera(cameraName)) {
				continue;
			}

			// Get photo positions dataset
			DataSet photoPositionsDataSet = photoPositionDataSets.get(cameraName).getDataSet();
			// A camera whose vector dataset has no underlying DataSet is skipped.
			if (photoPositionsDataSet == null) {
				continue;
			}

			// Get blocks
			ArrayList<String> blocks = photoPositionsDataSet.listModelBlocks(1L, searchView, null);
			
			// Get object count
			long objCount = 0;
			for (String block : blocks) {
				// Counts are summed over the candidate blocks before any block is read.
				objCount = Numbers.addLong(objCount, photoPositionsDataSet.getModelBlockObjectCount(1L, block));
			}
			Message.print("MobileProjectRun", "Reading " + objCount + " planar-photos for camera '" + cameraName + "'");

			// Check feasibility (the user could search for the whole world...)
			if (Numbers.compareLong(objCount, maxPhotoCount) >= 0) {
				// The cap applies per camera, but exceeding it for any camera returns an empty
				// list for the whole call.
				Message.print("MobileProjectRun", "Aborting photo-position fetch for area " + _searchArea + " that results in " + objCount + " photos for camera '" + cameraName + "'");
				return new ArrayList<>();
			}
			
			// Read all blocks and their photos
			for (String block : blocks) {
				// Read the model part
				Model photoPositionModel = photoPositionsDataSet.getModelBlock(1L, block);
				
				// Read all photos
				for (int index = 0; index < photoPositionModel.getObjectCount(); index++) {
					// Get the model positions
					SpatialInformationObject photoPositionObject = photoPositionModel.getObject(index);
					SpatialPoint positionSpatialPoint = (SpatialPoint)photoPositionObject.getSpatialObject();

					// Check spatial-filter
					if (!searchArea.getBounds().contains2D(positionSpatialPoint.getCoordinate(0))) {
						// Points outside the search area in 2D are skipped before the group id is
						// read.
						continue;
					}
					
					// Check group-id
					String photoGroupId = PlanarPhotos.getGroupId(photoPositionsDataSet, photoPositionModel.getDefinition(), photoPositionObject);
					// Photos without a group id never match.
					if (photoGroupId == null) {
						continue;
					}
					// The group id must match exactly and is case-sensitive; a null groupId
					// argument throws here.
					if (!groupId.equals(photoGroupId)) {
						continue;
					}

					// Build the photo object
					PhotoObject photoObj = PhotoObject.create(this, cameraName, photoPositionsDataSet, photoPositionModel.getDefinition(), photoPositionObject, photoCrs);
					// Matching photos are created in photoCrs.
					result.add(photoObj);
				}
			}
		}
		
		// Done
		Message.print("MobileProjectRun", "Found " + result.size() + " planar-photos inside the search area.");
		// The result holds every matching planar photo across all planar cameras, in camera then
		// block order.
		return result;
	}

	/**
	 * Find planar photos of a photo dataset
	 */
	@Override
	public final ArrayList<PhotoObject> findPlanarPhotosByPhotoDataSet(DataSet photoDataSet) throws Exception {
		// Photos
		ArrayList<PhotoObject> result = new ArrayList<>();
		
		// Get photos from the matching camera
		Message.print("MobileProjectRun", "Finding planar-photos with photo dataset");
		
		// Find the camera of the given dataset
		for (String cameraName : cameras) {
			// Camera filter
			if (!MobileProject.isPlanarCamera(cameraName)) {
				// Only planar cameras are considered, and the dataset must be the very same
				// instance passed in.
				continue;
			}

			// Check instance of dataset
			DataSet photoPositionsDataSet = photoPositionDataSets.get(cameraName).getDataSet();
			if (photoPositionsDataSet == null) {
				continue;
			}
			// Datasets are compared by reference, so an equal but separate instance does not
			// match.
			if (photoPositionsDataSet != photoDataSet) {
				continue;
			}

			// Get blocks
			ArrayList<String> blocks = photoPositionsDataSet.listModelBlocks(1L, null, null);

			// Get object count
			long objCount = 0;
			for (String block : blocks) {
				// No spatial filter is used; all blocks of the matching dataset are counted and
				// read.
				objCount = Numbers.addLong(objCount, photoPositionsDataSet.getModelBlockObjectCount(1L, block));
			}
			Message.print("MobileProjectRun", "Reading " + objCount + " planar-photos for camera '" + cameraName + "'");

			// Check feasibility
			if (Numbers.compareLong(objCount, maxPhotoCount) >= 0) {
				Message.print("MobileProjectRun", "Aborting photo-position that results in " + objCount + " photos for camera '" + cameraName + "'");
				// Reaching the cap returns an empty list rather than a partial one.
				return new ArrayList<>();
			}

			// Read all blocks and their photos
			for (String block : blocks) {
				// Read the model part
				Model photoPositionModel = photoPositionsDataSet.getModelBlock(1L, block);
				
				// Model definition
				ModelDefinition modelDefinition = photoPositionModel.getDefinition();
				
				// Read all photos
				for (int index = 0; index < photoPositionModel.getObjectCount(); index++) {
					// Get the model positions
					SpatialInformationObject photoPositionObject = photoPositionModel.getObject(index);

					// Build the photo object
					PhotoObject photoObj = PhotoObject.create(this, cameraName, photoPositionsDataSet, modelDefinition, photoPositionObject, photoCrs);
					// Every photo of the matching dataset is returned in photoCrs.
					result.add(photoObj);
				}
			}
			
			// Stop after first camera
			break;
		}
		
		// Done
		Message.print("MobileProjectRun", "Found " + result.size() + " planar-photos with photo dataset.");
		// The loop stops after the first matching camera, so at most one camera's photos are
		// returned.
		return result;
	}

	/**
	 * Find a spherical photo by group-id
	 */
	@Override
	public final PhotoObject findSphericalPhotoByGroupId(CRSSpatialBounds _searchArea, String groupId) throws Exception {
		// Search area view
		ViewDefinition searchView = ViewDefinition.createForBounds(_searchArea.getBounds(), _searchArea.getCRS());
		
		// Search area in photo CRS
		CRSSpatialBounds searchArea = _searchArea.transformTo(photoCrs);
		
		// Get photos from all cameras
		Message.print("MobileProjectRun", "Finding spherical-photo inside the search area " + _searchArea);
		
		// Returns the first spherical photo inside the area with the given group id, scanning
		// spherical cameras in discovery order.
		for (String cameraName : cameras) {
			// Camera filter
			if (!MobileProject.isSphericalCamera(cameraName)) {
				continue;
			}

			// Get photo positions dataset
			DataSet photoPositionsDataSet = photoPositionDataSets.get(cameraName).getDataSet();
			if (photoPositionsDataSet == null) {
				continue;
			}

			// Get blocks
			ArrayList<String> blocks = photoPositionsDataSet.listModelBlocks(1L, searchView, null);
			
			// Get object count
			long objCount = 0;
			for (String block : blocks) {
				objCount = Numbers.addLong(objCount, photoPositionsDataSet.getModelBlockObjectCount(1L, block));
			}
			Message.print("MobileProjectRun", "Reading " + objCount + " spherical-photos for camera '" + cameraName + "'");

			// Check feasibility (the user could search for the whole world...)
			if (Numbers.compareLong(objCount, maxPhotoCount) >= 0) {
				Message.print("MobileProjectRun", "Aborting photo-position fetch for area " + _searchArea + " that results in " + objCount + " photos for camera '" + cameraName + "'");
				// Unlike the planar variant, exceeding the cap returns null.
				return null;
			}
			
			// Find the first group photo
			for (String block : blocks) {
				// Read the model part
				Model photoPositionModel = photoPositionsDataSet.getModelBlock(1L, block);
				
				// Read all photos
				for (int index = 0; index < photoPositionModel.getObjectCount(); index++) {
					// Get the model positions
					SpatialInformationObject photoPositionObject = photoPositionModel.getObject(index);
					SpatialPoint positionSpatialPoint = (SpatialPoint)photoPositionObject.getSpatialObject();

					// Check spatial-filter
					if (!searchArea.getBounds().contains2D(positionSpatialPoint.getCoordinate(0))) {
						continue;
					}
					
					// Check group-id
					String photoGroupId = PlanarPhotos.getGroupId(photoPositionsDataSet, photoPositionModel.getDefinition(), photoPositionObject);
					if (photoGroupId == null) {
						continue;
					}
					if (!groupId.equals(photoGroupId)) {
						continue;
					}

					// Build the photo object
					Message.print("MobileProjectRun", "Found spherical-photo inside the search area.");
					// The first match ends the search; photos from later blocks or cameras are not
					// considered.
					return PhotoObject.create(this, cameraName, photoPositionsDataSet, photoPositionModel.getDefinition(), photoPositionObject, photoCrs);
				}
			}
		}

		// Done
		return null;
	}

	/**
	 * Get reference pan
	 */
	public final double getReferencePan() {
		// Stays 0.0 for runs that are not oblique mapping and when reference.pan is missing.
		return referencePan;
	}

	/**
	 * Get reference Z
	 */
	@Override
	public final Double getReferenceZ() {
		// Null unless load() found reference.z in an oblique-mapping run.
		return referenceZ;
	}
}
