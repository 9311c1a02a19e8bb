/*
 * Combines a set of child runs into one mobile project. It forwards group settings and queries to
 * each open run and marks returned photos as belonging to the group. Child resources come from the
 * group's resource links, read either locally or through the session's storage space. Each child
 * is kept as a declaration with a state (declared, opening or open) and a last-used time. A
 * non-dynamic group opens every declaration while loading, whereas a dynamic group keeps only
 * valid declarations and lets a one-second timer open runs near focus positions and close idle
 * ones. Changes to the run list and to runStates are made while synchronized on runStates, because
 * the timer thread and callers both touch them.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.ResourceLink;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.session.Session;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudDataModel;
import com.torvibex.orbitx.publisher.publics.M3DResourceUtil;
import com.torvibex.orbitx.publisher.publics.PhotoIdentifier;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.publisher.util.ContentTypeUtil;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.timer.Timer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Manages either a group of resources (loaded from database) or list of local
 * runs (added on-the-fly).
 * 
 */
public final class MobileProjectGroup extends MobileProject implements Timer.Listener
{

	/**
	 * State of a run: declared, but not yet opened.
	 */
	private static final Integer STATE_DECLARED = 1;

	/**
	 * State of a run: not yet completely open, and cannot be used
	 */
	private static final Integer STATE_OPENING = 2;

	/**
	 * State of a run: open, and can be used
	 */
	private static final Integer STATE_OPEN = 4;

	/**
	 * Maximum number of photo positions to return for a search window
	 */
	private static final long MAX_PHOTOS_IN_AREA = Numbers.intToLong(10000);

	/**
	 * Maximum number of trajectories to return for a search window
	 */
	private static final long MAX_TRAJECTORIES_IN_AREA = Numbers.intToLong(10000);

	/**
	 * Properties of this group
	 */
	private Properties properties;

	/**
	 * List of resources to include in this mobile project group.
	 */
	private ArrayList<Resource> runDeclarations;

	/**
	 * Accepted child resources keyed by the decimal string of their id, so lookups by Long id must
	 * go through toString (see findResourceById).
	 */
	private HashMap<String, Resource> resourcesById;

	/**
	 * Run objects created by openResource, or supplied directly for a temporary group; in a
	 * dynamic group this also holds runs that are still opening.
	 */
	private ArrayList<MobileProject> runs;

	/**
	 * The session, if group was loaded from mapping account
	 */
	private Session session;

	/**
	 * Coordinate reference system (CRS) string code of the photo positions. Set
	 * to null if not set yet.
	 */
	private String photoPositionCRS;

	/**
	 * The definition of a local metric coordinate system in which object
	 * rendering will take place. Set to null if not set yet.
	 */
	private String localMetricCRS;

	/**
	 * A temporary content-type, not saved to metadata. For example "uas"
	 */
	private String contentType;

	/**
	 * Cached by getEnvelope once it is non-null; runs opened later do not change it.
	 */
	private CRSSpatialBounds envelope;

	/**
	 * Notified in list order when a run opens or closes; priority listeners are inserted at the
	 * front so they are called first.
	 */
	private List<MobileProjectGroupListener> listeners;

	/**
	 * Read from the "group_dynamic" metadata of the group resource; chooses between opening every
	 * run at load and opening runs on demand around focus positions.
	 */
	private boolean dynamic;

	/**
	 * Per-run bounds in the photo position CRS, filled only for dynamic groups and used by
	 * findResourcesToOpen for distance tests.
	 */
	private HashMap<Resource, CRSSpatialBounds> runBounds;
	/**
	 * Holds STATE_DECLARED, STATE_OPENING or STATE_OPEN per resource; a resource whose run failed
	 * to open is removed from this map.
	 */
	private HashMap<Resource, Integer> runStates;
	/**
	 * Time of the last request for each run, null until the run is first requested; compared with
	 * runTime to decide when an idle run is closed.
	 */
	private HashMap<Resource, Double> lastUsedTimes;
	/**
	 * Positions keyed by a caller-chosen focus id; runs whose bounds lie within runDistance of any
	 * of them are opened by the dynamic update.
	 */
	private HashMap<String, CRSCoordinate> focusPositions;
	/**
	 * Resources that stay open regardless of distance, keyed by focus id.
	 */
	private HashMap<String, Resource> focusResources;
	/**
	 * Dirty flag for openRunResourcesCache, set whenever a run changes state so the cache is
	 * rebuilt on the next getOpenRunResources call.
	 */
	private boolean openRunsChanged = true;
	private List<Resource> openRunResourcesCache;
	/**
	 * Heights used by createBounds when a run's WGS bounds give exactly zero for min or max Z.
	 */
	private double runMinZ = 0;
	private double runMaxZ = 100;
	/**
	 * Idle time after which an open run that is no longer near a focus is closed, measured in the
	 * units of Times.currentTime.
	 */
	private double runTime = 10.0;
	/**
	 * Maximum distance, in units of the photo position CRS, between a focus position and run
	 * bounds for the run to be opened.
	 */
	private double runDistance;
	/**
	 * Exists only for dynamic groups; each event triggers updateDynamicResources.
	 */
	private Timer dynamicUpdateTimer;
	/**
	 * Plain flag that keeps updateDynamicResources from running twice at the same time.
	 */
	private boolean dynamicUpdateRunning = false;
	/**
	 * Set by createTemporary; makes loading resolve without opening runs and makes closest-photo
	 * searches skip group-level tag and time filters.
	 */
	private boolean temporary = false;

	/**
	 * Creates a mobile project group that can be used temporarily, but not
	 * saved to database
	 * 
	 * @param properties
	 *            Properties from OrbitX config
	 * @param runs
	 *            The run objects of runs that are part of this mobile project
	 *            group
	 * @return A temporary project group
	 */
	public static MobileProjectGroup createTemporary(Properties properties, ArrayList<MobileProject> runs) throws Exception
	{
		// The flag and the run list are assigned only after the constructor has finished loading,
		// so they replace whatever the load produced; the given runs are used as they are and are
		// not opened by the group.
		Message.print("MobileProjectGroup", "Creating temporary group with " + runs.size() + " runs.");

		String location = "group-location";
		Resource resource = new Resource();
		MobileProjectGroup result = new MobileProjectGroup(resource, location, properties, null, null);
		result.temporary = true;
		result.runs = runs;

		return result;
	}

	/**
	 * Creates a mobile project group from a group resource
	 * 
	 * @param resource
	 *            Resource that this mobile group is created from
	 * @param location
	 *            Location of the group
	 * @param properties
	 *            Properties from OrbitX config
	 * @param session
	 *            The mapping session
	 * @param parentId
	 *            Id of parent resource
	 */
	public MobileProjectGroup(Resource resource, String location, Properties properties, Session session, Long parentId) throws Exception
	{
		// The configuration is handed to the superclass; the group keeps its own separate,
		// initially empty Properties object, which is what getProperties returns.
		super(resource, location, properties);

		this.session = session;

		this.properties = new Properties();
		this.runDeclarations = new ArrayList<>();
		this.resourcesById = new HashMap<>();
		this.runBounds = new HashMap<>();
		this.runStates = new HashMap<>();
		this.lastUsedTimes = new HashMap<>();
		this.openRunResourcesCache = new ArrayList<>();
		this.focusPositions = new HashMap<>();
		this.focusResources = new HashMap<>();
		this.runs = new ArrayList<>();
		this.listeners = new ArrayList<>();
		// Each setting falls back to a default when the metadata key is missing: not dynamic, min
		// Z 0, max Z 100, distance 100 and idle time 10.
		this.dynamic = Numbers.getBoolean(resource.resource_metadata.getProperty("group_dynamic", null), false);
		this.runMinZ = Numbers.getDouble(resource.resource_metadata.getProperty("group_run_min_z", null), 0);
		this.runMaxZ = Numbers.getDouble(resource.resource_metadata.getProperty("group_run_max_z", null), 100);
		this.runDistance = Numbers.getDouble(resource.resource_metadata.getProperty("group_run_distance", null), 100);
		this.runTime = Numbers.getDouble(resource.resource_metadata.getProperty("group_run_time", null), 10);

		Message.print("MobileProjectGroup", "Dynamic: " + this.dynamic);

		if (isDynamic())
		{
			Message.print("MobileProjectGroup", "runMinZ: " + this.runMinZ);
			Message.print("MobileProjectGroup", "runMaxZ: " + this.runMaxZ);
			Message.print("MobileProjectGroup", "runDistance: " + this.runDistance);
			Message.print("MobileProjectGroup", "runTime: " + this.runTime);

			// The timer gets a period of 1000 and reports to this group through timerEvent.
			this.dynamicUpdateTimer = new Timer(Numbers.intToLong(1000), "DynamicUpdate");
			this.dynamicUpdateTimer.addListener(this);
		}

		// Loading happens before the timer starts, so the first timer event already sees every
		// accepted declaration and its bounds.
		loadResources(resource, parentId, session);

		if (this.dynamicUpdateTimer != null)
		{
			this.dynamicUpdateTimer.start();
		}
	}

	/**
	 * After the group stores the new color, all four group settings are pushed to every open run,
	 * so runs keep mirroring the group.
	 */
	@Override
	public final void setResourceColor(Color color)
	{
		super.setResourceColor(color);

		List<MobileProject> openRuns = getOpenRuns();
		for (MobileProject run : openRuns)
		{
			applyGroupSettings(run);
		}
	}

	/**
	 * Same propagation as for the color: the group value is stored first, then copied to every
	 * open run.
	 */
	@Override
	public final void setMaxSearchDistance(double value)
	{
		super.setMaxSearchDistance(value);

		List<MobileProject> openRuns = getOpenRuns();
		for (MobileProject run : openRuns)
		{
			applyGroupSettings(run);
		}
	}

	/**
	 * Same propagation: the stored group value is copied to every open run through
	 * applyGroupSettings.
	 */
	@Override
	public final void setSettingRotateImageToForceNorthUp(String value)
	{
		super.setSettingRotateImageToForceNorthUp(value);

		List<MobileProject> openRuns = getOpenRuns();
		for (MobileProject run : openRuns)
		{
			applyGroupSettings(run);
		}
	}

	/**
	 * Same propagation: the stored group value is copied to every open run through
	 * applyGroupSettings.
	 */
	@Override
	public final void setSettingOpenNearbyImageAtImageEdge(String value)
	{
		super.setSettingOpenNearbyImageAtImageEdge(value);

		List<MobileProject> openRuns = getOpenRuns();
		for (MobileProject run : openRuns)
		{
			applyGroupSettings(run);
		}
	}

	/**
	 * Copies the group's color, search distance and both image settings to one run; used both when
	 * a run is opened and when a group setting changes.
	 */
	private void applyGroupSettings(MobileProject run)
	{
		run.setResourceColor(getResourceColor());
		run.setMaxSearchDistance(getMaxSearchDistance());
		run.setSettingOpenNearbyImageAtImageEdge(getSettingOpenNearbyImageAtImageEdge());
		run.setSettingRotateImageToForceNorthUp(getSettingRotateImageToForceNorthUp());
	}

	/**
	 * Returns the group's own Properties, not the configuration passed to the constructor.
	 */
	@Override
	public final Properties getProperties()
	{
		return this.properties;
	}

	public final void addListener(MobileProjectGroupListener listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * Inserting at index 0 makes this listener receive open and close events before all listeners
	 * added earlier.
	 */
	public final void addPriorityListener(MobileProjectGroupListener listener)
	{
		this.listeners.add(0, listener);
	}

	public final void removeListener(MobileProjectGroupListener listener)
	{
		this.listeners.remove(listener);
	}

	public final boolean isDynamic()
	{
		return this.dynamic;
	}

	/**
	 * This method is used to find the resource belongs to a view layer
	 * 
	 * @param layer
	 *            The view layer
	 * @return The resource
	 */
	@Override
	public final Resource findResourceForViewLayer(ViewLayer layer)
	{
		// Asks each open run in order, and the first run that recognizes the layer wins; returns
		// null when no open run claims it.
		List<MobileProject> openRuns = getOpenRuns();
		for (MobileProject run : openRuns)
		{
			Resource result = run.findResourceForViewLayer(layer);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * Fills runDeclarations, resourcesById and the state maps from the group's child resources,
	 * then resolves or rejects the ready promise; any exception is logged and turned into a
	 * rejection instead of propagating.
	 */
	private MobileProjectGroup loadResources(Resource projectGroupResource, Long parentResourceId, Session session) throws Exception
	{
		// Loading is skipped entirely once the ready promise has been resolved.
		if (isReady().isResolved())
		{
			// Nothing to load; project was already loaded
			return this;
		}

		// Start opening resources
		Message.print("MobileProjectGroup", "Loading data...");
		try
		{
			List<Resource> childResources = new ArrayList<>();

			// Without a session the children are taken from the resource links already present on
			// the group resource; a null links list yields no children.
			if (session == null)
			{
				// Load locally from the resource links
				if (projectGroupResource.resource_links != null)
				{
					for (ResourceLink link : projectGroupResource.resource_links)
					{
						childResources.add(link.child_resource);
					}
				}
			}
			else
			{
				// Load from session

				// Request resource links
				// Storage space is the same as the parent resource
				StorageSpace storage = session.getStorageSpaces().findById(projectGroupResource.storage_spaceId);
				Login storageSpaceLogin = session.getStorageSpaceLogin(storage);
				List<Long> resourceLinks = null;
				{
					Session s = session;
					Long parentId = parentResourceId;
					Resource parent = projectGroupResource;
					MInteger responseCode = new MInteger(0);
					StorageSpace storageSpace = s.getStorageSpaces().findById(parent.storage_spaceId);
					Login login = s.getStorageSpaceLogin(storageSpace);
					// Asks the server for the ids of linked child resources; on a failed response
					// the list becomes empty, so the group still loads, just without children.
					resourceLinks = Mapping3D.getResourceLinks(storageSpace, login.getAccessToken(), parent.id, parentId, responseCode);
					if (!Mapping3D.isOK(responseCode))
					{
						Message.printError("MobileProjectGroup", null, "Failed to get resource links of group " + parent.id + ", response " + responseCode.get());
						resourceLinks = new ArrayList<>(0);
					}
				}

				ArrayList<Long> resourceLinksAL = (ArrayList<Long>) resourceLinks;

				// Declarations are requested only when there are links; the metadata filter limits
				// the download to crs, position counts, wgsbounds_* keys and collection start and
				// stop, which validation, createBounds and the camera checks read.
				if (resourceLinks.size() > 0)
				{
					// Download resource declarations, with a selection of metadata
					MInteger responseCode = new MInteger(0);
					Resource[] declarations = Mapping3D.getResourceList(storage, storageSpaceLogin.getAccessToken(), resourceLinksAL, parentResourceId, "resource_metadata(or(name=\"crs\",name=\"panorama_position_count\",name=\"planar_position_count\",name%=\"wgsbounds_%\",name=\"collection_start\",name=\"collection_stop\"))", responseCode);
					// A failed request only logs a warning; the returned declarations are then
					// added as they are.
					if (!Mapping3D.isOK(responseCode))
					{
						Message.printWarning("MobileProjectGroup", "Failed to get child resource declarations for group resource " + projectGroupResource.id + ", response " + responseCode.get() + ".");
					}

					childResources.addAll(Arrays.asList(declarations));
				}
			}

			for (Resource resource : childResources)
			{
				Boolean valid = true;
				Long id = resource.id;

				// Dynamic groups accept a child only if its status is "ready" and all six
				// wgsbounds keys are present; rejected children never reach resourcesById or
				// runBounds, so they can never be opened.
				if (isDynamic())
				{
					if (!Strings.equals(resource.status, "ready"))
					{
						Message.printWarning("MobileProjectGroup", "Resource '" + id + "' has no status 'ready'.");
						valid = false;
					}
					else
					{
						String minX = resource.resource_metadata.getProperty("wgsbounds_minx");
						String minY = resource.resource_metadata.getProperty("wgsbounds_miny");
						String minZ = resource.resource_metadata.getProperty("wgsbounds_minz");
						String maxX = resource.resource_metadata.getProperty("wgsbounds_maxx");
						String maxY = resource.resource_metadata.getProperty("wgsbounds_maxy");
						String maxZ = resource.resource_metadata.getProperty("wgsbounds_maxz");
						if (minX != null && minY != null && minZ != null && maxX != null && maxY != null && maxZ != null)
						{
							valid = true;
						}
						else
						{
							Message.printWarning("MobileProjectGroup", "Resource '" + id + "' has no valid bounding box metadata.");
							valid = false;
						}
					}

					if (valid)
					{
						runDeclarations.add(resource);
						resourcesById.put(id.toString(), resource);
						// Bounds are built in the photo position CRS, which for a dynamic group
						// comes from the group's "crs" metadata.
						runBounds.put(resource, createBounds(resource, getPhotoPositionCRS()));
						runStates.put(resource, STATE_DECLARED);
						openRunsChanged = true;
						// The null last-used time is only read after the run is open, by which
						// point openResource has stamped it.
						lastUsedTimes.put(resource, null);
						Message.print("MobileProjectGroup", "Found valid declaration for resource '" + id.toString() + "'");
					}
				}
				else
				{
					runDeclarations.add(resource);
					resourcesById.put(id.toString(), resource);
					runStates.put(resource, STATE_DECLARED);
					openRunsChanged = true;
					lastUsedTimes.put(resource, null);
					Message.print("MobileProjectGroup", "Adding resource '" + id.toString() + "'");
				}
			}
			Message.print("MobileProjectGroup", "Loaded " + runDeclarations.size() + " run declarations (normal for a temporary group).");

			// Non-dynamic, non-temporary groups open every run now and resolve only if all of them
			// opened; for example, with three declarations where one fails, runs holds two
			// entries, 2 != 3, and the promise is rejected.
			if (!isDynamic())
			{
				if (!this.temporary)
				{
					// Open resources
					for (Resource resource : resourcesById.values())
					{
						openResource(resource);
					}

					// Wait until all resource type objects are resolved
					waitUntilReady();

					// Declare ready (or fail)
					if (runDeclarations.size() != this.runs.size())
					{
						isReady().reject(new Exception("Project group failed to load : not all child runs have successfully opened."));
					}
					else
					{
						isReady().resolve(this);
					}
				}
				else
				{
					// Temporary groups resolve at once because their runs are supplied by
					// createTemporary.
					isReady().resolve(this);
				}
			}
			else
			{
				// Dynamic groups resolve without opening anything; runs are opened later by the
				// timer or by findFirstPhoto and findPhotoById.
				isReady().resolve(this);
			}

			Message.print("MobileProjectGroup", "Loading data is done!");
		}
		catch (Exception e)
		{
			Message.printError("MobileProjectGroup", e, "Error opening mobile project group");
			isReady().reject(e);
		}

		return this;
	}

	/**
	 * Builds run bounds from WGS84 metadata and transforms them from EPSG 4326 to the given CRS;
	 * missing keys read as 0. Java % keeps the sign, so X 190 becomes 10 and Y -95 becomes -5.
	 */
	private CRSSpatialBounds createBounds(Resource resource, String dynamicCRS)
	{
		double minX = Numbers.getDouble(resource.resource_metadata.getProperty("wgsbounds_minx"), 0) % 180;
		double minY = Numbers.getDouble(resource.resource_metadata.getProperty("wgsbounds_miny"), 0) % 90;
		double minZ = Numbers.getDouble(resource.resource_metadata.getProperty("wgsbounds_minz"), 0);
		double maxX = Numbers.getDouble(resource.resource_metadata.getProperty("wgsbounds_maxx"), 0) % 180;
		double maxY = Numbers.getDouble(resource.resource_metadata.getProperty("wgsbounds_maxy"), 0) % 90;
		double maxZ = Numbers.getDouble(resource.resource_metadata.getProperty("wgsbounds_maxz"), 0);
		// A Z of exactly 0 counts as unset: with min and max Z both 0 and the defaults, the box
		// spans 0 to 100.
		if (minZ == 0)
		{
			minZ = runMinZ;
		}
		if (maxZ == 0)
		{
			maxZ = runMaxZ;
		}

		SpatialBounds sb = SpatialBounds.fromXYZ(minX, minY, minZ, maxX, maxY, maxZ);
		CRSSpatialBounds csb = new CRSSpatialBounds(dynamicCRS, sb.transformToCRS("4326", dynamicCRS));

		return csb;
	}

	/**
	 * Opens a run only if its resource is in the declared state; for opening, open or removed
	 * resources the call only refreshes the last-used time.
	 */
	private void openResource(Resource resource) throws Exception
	{
		if (runStates.get(resource) == STATE_DECLARED)
		{
			if (session != null)
			{
				session.openResource(resource);
			}

			Message.print("MobileProjectGroup", "Opening Mapping Resource '" + resource.id + "'...");

			// The resource's file is used directly for local groups, while a session maps it to a
			// server file name.
			String location = resource.file;

			// Decide on which location to use: local path or server file name
			if (session != null)
			{
				location = session.getServerFileName(resource.file);
			}

			MobileProject mobileProjectRun = new MobileProjectRun(resource, location, getConfiguration());
			// The color is reset and then set to the default footprint color, after which
			// applyGroupSettings overwrites it with the group's color.
			mobileProjectRun.setResourceColor(null);
			mobileProjectRun.setResourceColor(MobileProject.DefaultFootprintColor);
			applyGroupSettings(mobileProjectRun);

			// The run is listed as opening under the lock, so dynamic getOpenRuns, which filters
			// on STATE_OPEN, does not return it yet, while getOpeningSubResourcesCount counts it.
			synchronized (this.runStates)
			{
				this.runs.add(mobileProjectRun);
				this.runStates.put(resource, STATE_OPENING);
			}
			boolean opened = false;

			try
			{
				// Blocks the calling thread, which is the timer thread for dynamic updates, until
				// the run's ready promise settles; a rejection arrives as an exception.
				mobileProjectRun.isReady().waitFor();

				synchronized (this.runStates)
				{
					this.runStates.put(resource, STATE_OPEN);
					openRunsChanged = true;
				}
				opened = true;
				Message.print("MobileProjectGroup", "Opened Mapping Resource '" + resource.id + "'");
			}
			catch (Exception ex)
			{
				Message.printError("MobileProjectGroup", ex, "Mapping Resource failed to open: " + resource);

				if (session != null)
				{
					session.closeResource(resource);
				}

				synchronized (this.runStates)
				{
					this.runs.remove(mobileProjectRun);
					this.runStates.remove(resource);
					openRunsChanged = true;
				}
			}

			// call listeners
			if (opened)
			{
				for (MobileProjectGroupListener listener : listeners)
				{
					try
					{
						listener.handleResourceOpened(mobileProjectRun);
					}
					catch (Exception ex)
					{
						Message.printError("MobileProjectGroup", ex, "Error calling resourceOpened listener.");
					}
				}
			}
		}
		// Reached after both success and failure of the open, and also for runs that were already
		// open, which is what keeps a used run from being closed as idle.
		lastUsedTimes.put(resource, new Double(Times.currentTime()));
	}

	/**
	 * Returns true whenever an open run exists for the resource, even if its state is not
	 * STATE_OPEN, and false when there is none; in a dynamic group findOpenRun only sees runs in
	 * STATE_OPEN.
	 */
	private boolean closeResource(Resource resource) throws Exception
	{
		MobileProject run = findOpenRun(resource);
		if (run != null)
		{
			if (this.runStates.get(run.getResource()) == STATE_OPEN)
			{
				if (session != null)
				{
					session.closeResource(resource);
				}

				// call listeners
				for (MobileProjectGroupListener listener : listeners)
				{
					try
					{
						listener.handleResourceClosed(run);
					}
					catch (Exception ex)
					{
						Message.printError("MobileProjectGroup", ex, "Error closing run '" + run.getResource().id + "'");
					}
				}

				run.close();
				synchronized (this.runStates)
				{
					this.runs.remove(run);
					// The state returns to declared rather than being removed, so the resource can
					// be opened again by a later dynamic update.
					this.runStates.put(run.getResource(), STATE_DECLARED);
					openRunsChanged = true;
				}
				Message.print("MobileProjectGroup", "Closed run '" + resource.id.toString() + "'");
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Looks a resource up by the string form of its id; only resources accepted by loadResources
	 * can be found, and a null id gives null.
	 */
	private Resource findResourceById(Long id)
	{
		if (id == null)
		{
			return null;
		}
		return resourcesById.get(id.toString());
	}

	/**
	 * Linear search of getOpenRuns comparing resource ids with Numbers.equalsLong; a null resource
	 * gives null.
	 */
	private MobileProject findOpenRun(Resource resource)
	{
		if (resource == null)
		{
			return null;
		}
		List<MobileProject> runs = getOpenRuns();
		for (MobileProject run : runs)
		{
			if (Numbers.equalsLong(run.getResource().id, resource.id))
			{
				return run;
			}
		}
		return null;
	}

	@Override
	public final MobileProject waitUntilReady()
	{
		// The list is copied under the lock because openResource may add or remove runs on another
		// thread while this method is waiting.
		List<MobileProject> runsCopy;
		synchronized (this.runStates)
		{
			runsCopy = new ArrayList<>(this.runs);
		}
		// Waits for each run in turn, so it returns only after every run listed at the moment of
		// the copy has settled.
		for (MobileProject mobileProjectRun : runsCopy)
		{
			if (!mobileProjectRun.isReady().isResolved())
			{
				Message.print("MobileProjectGroup", "Waiting for group run '" + mobileProjectRun.getLocation() + "'");

				mobileProjectRun.isReady().waitFor();
			}
		}

		return this;
	}

	/**
	 * Stops and discards the timer for good; nothing in the class creates it again, and the null
	 * value also makes close skip it.
	 */
	public final void disableDynamicUpdateTimer()
	{
		if (this.dynamicUpdateTimer != null) {
			this.dynamicUpdateTimer.stop();
			this.dynamicUpdateTimer.close();
			this.dynamicUpdateTimer = null;
		}
	}

	@Override
	public final void close()
	{
		// The timer is stopped first so that no dynamic update opens runs while the group is
		// closing.
		if (this.dynamicUpdateTimer != null) {
			this.dynamicUpdateTimer.stop();
			this.dynamicUpdateTimer.close();
			this.dynamicUpdateTimer = null;
		}

		// Removes the dynamic CRS registered under the local metric CRS code; calling
		// getLocalMetricCRS here creates that code if it has not been computed yet.
		CRS dynamicCrs = CRSFactory.findDynamicCRSByName(getLocalMetricCRS());
		if ( dynamicCrs != null )
			CRSFactory.removeDynamicCRS(dynamicCrs);

		// Copy, because closing a run removes it from the run list
		List<MobileProject> runs = new ArrayList<>(getOpenRuns());
		for (MobileProject run : runs)
		{
			try
			{
				closeResource(run.getResource());
			}
			catch (Exception ex)
			{
				Message.printError("MobileProjectGroup", ex, "Error closing run '" + run.getResource());
			}
		}
	}

	/**
	 * A null coordinate removes the focus; the change takes effect on the next dynamic update, not
	 * right away.
	 */
	public final void setFocusPosition(String focusId, CRSCoordinate coord)
	{
		if (coord == null)
		{
			focusPositions.remove(focusId);
			return;
		}
		focusPositions.put(focusId, coord);
	}

	/**
	 * A null id removes the focus resource; an id that matches no accepted declaration is ignored
	 * and leaves any earlier entry for the same focus id in place.
	 */
	public final void setFocusResource(String focusId, Long resourceId)
	{
		if (resourceId == null)
		{
			focusResources.remove(focusId);
			return;
		}
		Resource resource = findResourceById(resourceId);
		if (resource != null)
		{
			focusResources.put(focusId, resource);
		}
	}

	/**
	 * Counts declarations whose run has been created but is still waiting to become ready.
	 */
	public final int getOpeningSubResourcesCount()
	{
		int counter = 0;
		for (Resource resource : runDeclarations)
		{
			if (this.runStates.get(resource) == STATE_OPENING)
			{
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Opens every run that is near a focus position or named as a focus resource, and closes open
	 * runs that are no longer needed and have been idle longer than runTime.
	 */
	public final void updateDynamicResources()
	{
		if (!isDynamic())
		{
			return;
		}

		// When an update is already in progress, this call waits for the currently listed runs and
		// returns without doing its own pass.
		if (this.dynamicUpdateRunning)
		{
			Message.print("MobileProjectGroup", "Update skipped: already running.");
			waitUntilReady();
			return;
		}

		try
		{
			this.dynamicUpdateRunning = true;

			// Passing true makes the search test all declarations, not only the open ones.
			List<Resource> resources = findResourcesToOpen(true);
			Message.print("MobileProjectGroup", "Open " + resources.size() + "/" + resourcesById.size() + " resources (distance=" + runDistance + "m).");

			// The time is stamped before any opening, so a selected run that is already open is
			// never also treated as idle in this pass.
			for (Resource resource : resources)
			{
				lastUsedTimes.put(resource, new Double(Times.currentTime()));
			}

			// Resources are opened one by one and each open blocks; for example, with runTime 10 a
			// run last requested at time 100 is closed on the first pass after time 110 in which
			// it is not selected.
			for (Resource resource : resourcesById.values())
			{
				if (resources.contains(resource))
				{
					try
					{
						openResource(resource);
					}
					catch (Exception ex)
					{
						Message.printError("MobileProjectGroup", ex, "Error opening run: '" + resource.id + "'");
					}
				}
				else
				{
					try
					{
						if (runStates.get(resource) == STATE_OPEN && Times.currentTime() - lastUsedTimes.get(resource).doubleValue() > runTime)
						{
							closeResource(resource);
						}
					}
					catch (Exception ex)
					{
						Message.printError("MobileProjectGroup", ex, "Error closing run: '" + resource.id + "'");
					}
				}
			}

			waitUntilReady();
		}
		finally
		{
			this.dynamicUpdateRunning = false;
		}
	}

	/**
	 * Returns null for non-dynamic groups. Each focus position is moved into the photo CRS and
	 * compared with run bounds using a 2D or 3D distance; a resource is included when that
	 * distance is strictly less than runDistance. A resource near several focus positions is added
	 * once per position, and focus resources are then added only if not yet present.
	 */
	private List<Resource> findResourcesToOpen(boolean skipRunDistance)
	{
		if (!isDynamic())
		{
			return null;
		}
		List<Resource> result = new ArrayList<>();

		for (CRSCoordinate focusPositionBase : focusPositions.values())
		{
			// Focus positions are ignored until a photo position CRS is known, because bounds and
			// positions must share a CRS to be compared.
			if (focusPositionBase == null || getPhotoPositionCRS() == null)
			{
				continue;
			}
			CRSCoordinate focusPosition = focusPositionBase.transformTo(getPhotoPositionCRS());

			Message.print("MobileProjectGroup", "Position: " + focusPosition);
			// With true, every accepted declaration is a candidate; with false, only resources
			// whose runs are currently open.
			List<Resource> resources = skipRunDistance ? runDeclarations : getOpenRunResources();
			for (Resource resource : resources)
			{
				CRSSpatialBounds csb = runBounds.get(resource);
				double distance = -1;
				if ((com.torvibex.orbit.core.coordinate.Coordinate) focusPosition.getCoordinate() instanceof Coord2dDouble)
				{
					distance = csb.getBounds().getDistance2D(focusPosition.getCoordinate());
				}
				else if (focusPosition.getCoordinate() instanceof Coord3dDouble)
				{
					distance = csb.getBounds().getDistance3D(focusPosition.getCoordinate());
				}
				else
				{
					Message.printWarning("MobileProjectGroup", "Focus coordinate is neither 2D or 3D.");
				}

				// A coordinate that is neither 2D nor 3D keeps the value -1 and is skipped.
				if (distance < 0)
				{
					continue;
				}

				if (distance < runDistance)
				{
					result.add(resource);
				}
			}
		}

		for (Resource resource : focusResources.values())
		{
			if (resource == null)
			{
				continue;
			}
			if (!result.contains(resource))
			{
				result.add(resource);
			}
		}
		return result;
	}
	
	/**
	 * For dynamic groups this is true only if the resource's run is open and lies within
	 * runDistance of a focus position, or is a focus resource; non-dynamic groups always return
	 * true.
	 */
	public final boolean isFocusOverlappingRun(Resource resource) {
		if (isDynamic()) {
			List<Resource> overlappingRuns = findResourcesToOpen(false);
			return overlappingRuns.contains(resource);
		}

		return true;
	}

	/**
	 * Resolved lazily and cached once non-null; until a CRS is found, every call tries again.
	 */
	public final String getPhotoPositionCRS()
	{
		if (photoPositionCRS == null)
		{
			String crs = getResource().resource_metadata.getProperty("crs");
			if (crs != null)
			{
				// The group's "crs" metadata is taken first, but for non-dynamic groups the photo
				// bounds of the first open run that has them replace it.
				photoPositionCRS = crs;
			}

			// For non-dynamic groups, use the CRS of the first run with photo bounds
			if (!isDynamic())
			{
				for (MobileProject run : getOpenRuns())
				{
					CRSSpatialBounds photoBounds = run.getPhotoBounds();
					if (photoBounds != null)
					{
						photoPositionCRS = photoBounds.getCRS();
						break;
					}
				}
			}

			if (this.photoPositionCRS != null)
			{
				Message.print("MobileProjectGroup", "Photo CRS is " + this.photoPositionCRS);
			}
		}
		return this.photoPositionCRS;
	}

	/**
	 * Builds a local plane CRS centred on the group's WGS84 bounds; createBounds with "4326"
	 * transforms from 4326 to 4326. The degree centre is multiplied by pi/180, so 5 degrees
	 * becomes about 0.0873 radians. The code string is cached after the first call.
	 */
	@Override
	public final String getLocalMetricCRS()
	{
		if (this.localMetricCRS == null)
		{
			CRSSpatialBounds bounds = createBounds(getResource(),"4326");
			SpatialBounds sb = bounds.getBounds();
			double geoCenterX = sb.getCenterX();
			double geoCenterY = sb.getCenterY();
			CRS crs = CRSFactory.getCRS("4326");
			this.localMetricCRS = LocalGeoGraphicPlane.createLocalCRS(null, crs, geoCenterX * 0.017453292519943295D, geoCenterY * 0.017453292519943295D, true).getStringCode();
		}
		return this.localMetricCRS;
	}

	/**
	 * Cached once non-null; a dynamic group derives the value from its own resource, while other
	 * groups copy the value from the first open run, which gives null while no run is open.
	 */
	@Override
	public final String getContentType()
	{
		// A temporary content-type, not saved to metadata. For example "uas"
		if (this.contentType == null)
		{
			this.contentType = (isDynamic()) ? ContentTypeUtil.determineContentType(getResource(), getConfiguration(), this.properties) : ((getOpenRuns().size() > 0) ? getOpenRuns().get(0).getContentType() : null);
			if (this.contentType != null)
			{
				Message.print("MobileProjectGroup", "Content-Type is " + this.contentType);
			}
		}
		return this.contentType;
	}

	/**
	 * A dynamic group uses its own metadata bounds in the photo CRS; other groups take the union
	 * of the open runs' envelopes in the CRS of the first run that has one. Once non-null the
	 * value is cached, so runs opened later are not added.
	 */
	@Override
	public final CRSSpatialBounds getEnvelope()
	{
		if (this.envelope == null)
		{
			if (isDynamic())
			{
				this.envelope = createBounds(getResource(), getPhotoPositionCRS());
			}
			else
			{
				List<MobileProject> runs = getOpenRuns();
				if (runs.size() > 0)
				{
					for (MobileProject run : runs)
					{
						CRSSpatialBounds runEnv = run.getEnvelope();
						if (runEnv != null)
						{
							if (this.envelope == null)
							{
								// The first envelope is copied so that growing the union does not
								// change the run's own envelope.
								this.envelope = runEnv.copy();
							}
							else
							{
								this.envelope.getBounds().add(runEnv.transformTo(this.envelope.getCRS()).getBounds());
							}
						}
					}
				}
			}

			if (this.envelope != null)
			{
				Message.print("MobileProjectGroup", "Envelope: " + this.envelope);
			}
		}
		return this.envelope;
	}

	/**
	 * Uses only the first open run; null when no run is open.
	 */
	@Override
	public final Double getCameraHeight()
	{
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return null;
		}
		return runs.get(0).getCameraHeight();
	}

	/**
	 * True when the content type, split by Strings.split on ";,", contains the entry "uas"; a null
	 * content type gives false.
	 */
	@Override
	public final boolean isUASMapping()
	{
		String contentType = getContentType();
		if(contentType == null) return false;
		return Strings.listContains(Strings.split(contentType, ";,"), "uas");
	}

	/**
	 * A dynamic group answers from the group's planar_position_count metadata; otherwise the
	 * answer is true if any run has a planar camera.
	 */
	@Override
	public final boolean hasPlanarCamera()
	{
		if (isDynamic())
		{
			if (Numbers.getInteger(getResource().resource_metadata.getProperty("planar_position_count", null), 0) > 0)
			{
				return true;
			}
			return false;
		}
		else
		{
			if (this.runs.size() == 0)
			{
				return false;
			}
			for (MobileProject run : this.runs)
			{
				if (run.hasPlanarCamera())
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A dynamic group answers from the group's panorama_position_count metadata; otherwise the
	 * answer is true if any run has a spherical camera.
	 */
	@Override
	public final boolean hasSphericalCamera()
	{
		if (isDynamic())
		{
			if (Numbers.getInteger(getResource().resource_metadata.getProperty("panorama_position_count", null), 0) > 0)
			{
				return true;
			}
			return false;
		}
		else
		{
			if (this.runs.size() == 0)
			{
				return false;
			}
			for (MobileProject run : this.runs)
			{
				if (run.hasSphericalCamera())
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * @return true if all resources have a point cloud.
	 */
	@Override
	public final boolean isPointCloudAvailable()
	{
		// A dynamic group answers from the group's pointcloud_point_count metadata; otherwise
		// every open run must have a point cloud, and no open runs gives false.
		if (isDynamic())
		{
			if (Numbers.getInteger(getResource().resource_metadata.getProperty("pointcloud_point_count", null), 0) > 0)
			{
				return true;
			}
			return false;
		}
		else
		{
			List<MobileProject> runs = getOpenRuns();
			if (runs.size() == 0)
			{
				return false;
			}
			for (MobileProject run : runs)
			{
				if (!run.isPointCloudAvailable())
				{
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * @return true if all resources have an ortho.
	 */
	@Override
	public final boolean isOrthoAvailable()
	{
		// Has no dynamic branch, so in a dynamic group the answer depends on which runs are open
		// at the moment.
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return false;
		}
		for (MobileProject run : runs)
		{
			if (!run.isOrthoAvailable())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public final String getOrthoLocation()
	{
		// Returns the ortho location of the first open run that has one.
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return null;
		}
		for (MobileProject run : runs)
		{
			if (run.isOrthoAvailable())
			{
				return run.getOrthoLocation();
			}
		}
		return null;
	}

	/**
	 * @return true if all resources have a mesh.
	 */
	@Override
	public final boolean isMeshAvailable()
	{
		// Like isOrthoAvailable, it requires at least one open run, and every open run must have a
		// mesh.
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return false;
		}
		for (MobileProject run : runs)
		{
			if (!run.isMeshAvailable())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public final ArrayList<String> getMeshLocations()
	{
		// Concatenates the mesh locations of all open runs in run order.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<String> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			results.addAll(run.getMeshLocations());
		}
		return results;
	}

	/**
	 * @return true if all resources have a DEM
	 */
	@Override
	public final boolean isDEMAvailable()
	{
		// Requires at least one open run, and every open run must have a DEM.
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return false;
		}
		for (MobileProject run : runs)
		{
			if (!run.isDEMAvailable())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public final String getDEMLocation()
	{
		// Returns the DEM location of the first open run that has a DEM.
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return null;
		}
		for (MobileProject run : runs)
		{
			if (run.isDEMAvailable())
			{
				return run.getDEMLocation();
			}
		}
		return null;
	}

	@Override
	public final CRSCoordinate getDemIntersection(String crs, OLine3D line, boolean extendFootprint)
	{
		// Returns the first non-null intersection in open-run order; overlapping DEMs are not
		// compared with each other.
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return null;
		}

		for (MobileProject run : runs)
		{
			CRSCoordinate result = run.getDemIntersection(crs, line, extendFootprint);
			if (result != null)
			{
				return result;
			}
		}

		return null;
	}

	@Override
	public final CRSCoordinate getDemHeightValue(CRSCoordinate coordinate, boolean extendFootprint)
	{
		// Same first-match rule as getDemIntersection, applied to a height lookup.
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return null;
		}

		for (MobileProject run : runs)
		{
			CRSCoordinate result = run.getDemHeightValue(coordinate, extendFootprint);
			if (result != null)
			{
				return result;
			}
		}

		return null;
	}

	/**
	 * @return true if any resource has a trajectory.
	 */
	@Override
	public final boolean isSimplifiedTrajectoryAvailable()
	{
		// A dynamic group answers from the group's trajectory_length metadata; otherwise one run
		// with a trajectory is enough.
		if (isDynamic())
		{
			if (Numbers.getInteger(getResource().resource_metadata.getProperty("trajectory_length", null), 0) > 0)
			{
				return true;
			}
			return false;
		}
		else
		{
			List<MobileProject> runs = getOpenRuns();
			if (runs.size() == 0)
			{
				return false;
			}
			for (MobileProject run : runs)
			{
				if (run.isSimplifiedTrajectoryAvailable())
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A dynamic group counts all accepted declarations, open or not; other groups count their
	 * runs.
	 */
	public final int getResourceCount()
	{
		if (isDynamic())
		{
			return this.resourcesById.size();
		}
		else
		{
			return getOpenRuns().size();
		}
	}

	@Override
	public final ArrayList<String> getResourceLocations()
	{
		// One location per open run, in run order.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<String> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			results.add(run.getLocation());
		}
		return results;
	}

	@Override
	public final ArrayList<String> getSimplifiedTrajectoryLocations()
	{
		// Concatenates each open run's trajectory locations, skipping runs that return null.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<String> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			ArrayList<String> locations = run.getSimplifiedTrajectoryLocations();
			if (locations != null)
			{
				for (String location : locations)
				{
					results.add(location);
				}
			}
		}
		return results;
	}

	@Override
	public final ArrayList<VectorDataSet> getSimplifiedTrajectoryDataSets()
	{
		// Concatenates each open run's trajectory data sets, skipping runs that return null.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<VectorDataSet> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			ArrayList<VectorDataSet> dataSets = run.getSimplifiedTrajectoryDataSets();
			if (dataSets != null)
			{
				for (VectorDataSet dataSet : dataSets)
				{
					results.add(dataSet);
				}
			}
		}
		return results;
	}

	/**
	 * A null bounds skips the overlap test. Results are capped at MAX_TRAJECTORIES_IN_AREA: if run
	 * A gives 9000 and run B gives 2000, 1000 of B's are kept, and later runs are not queried.
	 * Each later run still logs the warning.
	 */
	@Override
	public final ArrayList<SimplifiedTrajectoryObject> findSimplifiedTrajectoriesInArea(CRSSpatialBounds bounds, String crs, boolean split) throws Exception
	{
		List<MobileProject> runs = getOpenRuns();
		ArrayList<SimplifiedTrajectoryObject> results = new ArrayList<>();
		int overflowCount = 0;
		for (MobileProject run : runs)
		{
			boolean skipOverlapCheck = bounds == null;
			if ((skipOverlapCheck || run.hasEnvelopeAreaOverlap(bounds)) && overflowCount == 0)
			{
				ArrayList<SimplifiedTrajectoryObject> photos = run.findSimplifiedTrajectoriesInArea(bounds, crs, split);
				for (SimplifiedTrajectoryObject photo : photos)
				{
					if (Numbers.compareLongInt(MAX_TRAJECTORIES_IN_AREA, results.size()) <= 0)
					{
						overflowCount++;
						break;
					}
					results.add(photo.setGroup(this));
				}
			}
			if (overflowCount > 0)
			{
				Message.printWarning("MobileProjectGroup", "Photo positions from resource '" + run.location + "' incomplete, because maximum was exceeded.");
			}
		}
		return results;
	}

	@Override
	public final CRSSpatialObject[] getSimplifiedTrajectories(String crs, MapViewer viewer) throws Exception
	{
		// Without a display view definition there is nothing to search around, so an empty array
		// is returned.
		ViewDefinition viewDefinition = viewer.getViewComponent().getDisplayViewDefinition();
		if (viewDefinition == null)
		{
			return new CRSSpatialObject[0];
		}

		// Searches a 1000 by 1000 by 1000 box built around the view origin in the view's CRS,
		// without splitting trajectories.
		CRSSpatialBounds bounds = new CRSSpatialBounds(viewDefinition.getCRS(), SpatialBounds.fromCoordinate(viewDefinition.getOrigin3D(), 1000, 1000, 1000));
		ArrayList<SimplifiedTrajectoryObject> so = findSimplifiedTrajectoriesInArea(bounds, crs, false);

		CRSSpatialObject[] trajectories = new CRSSpatialObject[so.size()];
		for (int i = 0; i < so.size(); i++)
		{
			SimplifiedTrajectoryObject photo = so.get(i);
			trajectories[i] = new CRSSpatialObject(crs, photo.photoObject.getSpatialObject());
		}
		return trajectories;
	}

	/**
	 * Unfiltered, returns the group's own period. Filtered, a dynamic group lists the period of
	 * each accepted declaration, and other groups merge their open runs' periods. The non-dynamic
	 * filtered case returns null, not an empty list, when no run is open.
	 */
	@Override
	public final ArrayList<TimePeriod> getTimePeriods(boolean filtered)
	{
		ArrayList<TimePeriod> results = new ArrayList<>();

		if (!filtered)
		{
			TimePeriod timePeriod = getTimePeriod(getResource());

			if (timePeriod != null)
			{
				results.add(timePeriod);
			}
		}
		else
		{
			if (isDynamic())
			{
				for (Resource resource : this.resourcesById.values())
				{
					TimePeriod timePeriod = getTimePeriod(resource);

					if (timePeriod != null)
					{
						results.add(timePeriod);
					}
				}
			}
			else
			{
				// This will return children only if local group is used
				List<MobileProject> runs = getOpenRuns();

				if (runs.size() == 0)
				{
					return null;
				}
				for (MobileProject run : runs)
				{
					ArrayList<TimePeriod> nestedResults = run.getTimePeriods(filtered);

					if (nestedResults != null)
					{
						results.addAll(nestedResults);
					}
				}
			}
		}

		return results;
	}

	/**
	 * Unfiltered, returns the group's own tags. Filtered, it merges the tags of every accepted
	 * declaration, and with openedRuns only of those whose run is open. Duplicate tags across
	 * children are kept.
	 */
	@Override
	public final ArrayList<String> getTags(String apiUrl, boolean filtered, String[] excludeTypes, boolean openedRuns)
	{
		ArrayList<String> results = new ArrayList<>();
		if (!filtered)
		{
			if (this.resource == null)
			{
				return results;
			}

			if (this.resource.tags == null)
			{
				return results;
			}

			results.addAll(MobileProject.filterTags(this.resource.tags, apiUrl, excludeTypes));
		}
		else
		{
			for (Resource resource : this.resourcesById.values())
			{
				if (resource == null)
				{
					continue;
				}

				if (resource.tags == null)
				{
					continue;
				}

				if (openedRuns && findOpenRun(resource) == null)
				{
					continue;
				}

				results.addAll(MobileProject.filterTags(resource.tags, apiUrl, excludeTypes));
			}
		}
		return results;
	}

	/**
	 * A non-dynamic group returns the live runs list itself, so callers see later changes and,
	 * during loading, runs that are still opening. A dynamic group returns a new list of
	 * STATE_OPEN runs built under the lock.
	 */
	public final List<MobileProject> getOpenRuns()
	{
		if (!this.dynamic)
		{
			return this.runs;
		}
		List<MobileProject> result = new ArrayList<>();
		synchronized (this.runStates)
		{
			for (MobileProject run : this.runs)
			{
				if (this.runStates.get(run.getResource()) == STATE_OPEN)
				{
					result.add(run);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the live list of accepted declarations, not a copy.
	 */
	public final List<Resource> getRunDeclarations()
	{
		return this.runDeclarations;
	}

	/**
	 * A non-dynamic group returns all declarations. A dynamic group returns the cache list itself,
	 * which is refilled in place whenever openRunsChanged was set, so a caller's reference changes
	 * on the next rebuild.
	 */
	public final List<Resource> getOpenRunResources()
	{
		if (!this.dynamic)
		{
			return this.runDeclarations;
		}

		if (this.openRunsChanged)
		{
			this.openRunsChanged = false;
			this.openRunResourcesCache.clear();
			List<Resource> result = new ArrayList<>();
			for (Resource resource : this.runDeclarations)
			{
				if (this.runStates.get(resource) == STATE_OPEN)
				{
					this.openRunResourcesCache.add(resource);
				}
			}
		}
		return this.openRunResourcesCache;
	}

	@Override
	public final String[] getCameras()
	{
		// Uses only the first open run's cameras; an empty array when no run is open.
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return new String[0];
		}
		return runs.get(0).getCameras();
	}

	/**
	 * @return a list of photo position locations of all open runs
	 * @param resource
	 *            The resource to get the locations for
	 */
	@Override
	public final ArrayList<String> getPhotoPositionLocations(String resource)
	{
		// Concatenates the photo position locations of all open runs, skipping runs that return
		// null.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<String> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			ArrayList<String> locations = run.getPhotoPositionLocations(resource);
			if (locations != null)
			{
				for (String location : locations)
				{
					results.add(location);
				}
			}
		}
		return results;
	}

	/**
	 * @return a list of data sets
	 * @param resourceId
	 *            The resource id to get the data sets for
	 */
	@Override
	public final ArrayList<VectorDataSet> getPhotoPositionDataSets(String resourceId)
	{
		// Concatenates the photo position data sets of all open runs, skipping runs that return
		// null.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<VectorDataSet> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			ArrayList<VectorDataSet> dataSets = run.getPhotoPositionDataSets(resourceId);
			if (dataSets != null)
			{
				for (VectorDataSet dataSet : dataSets)
				{
					results.add(dataSet);
				}
			}
		}
		return results;
	}

	/**
	 * @return a list of point cloud data models
	 */
	@Override
	public final ArrayList<PointCloudDataModel> getPointCloudDataModels()
	{
		// Concatenates the point cloud models of all open runs, skipping runs that return null.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<PointCloudDataModel> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			ArrayList<PointCloudDataModel> dataSets = run.getPointCloudDataModels();
			if (dataSets != null)
			{
				for (PointCloudDataModel dataSet : dataSets)
				{
					results.add(dataSet);
				}
			}
		}
		return results;
	}

	/**
	 * @return the union of the photo bounds of all open runs, in the coordinate
	 *         system of the first run with photo bounds. May be null.
	 */
	@Override
	public final CRSSpatialBounds getPhotoBounds()
	{
		List<MobileProject> runs = getOpenRuns();
		if (runs.size() == 0)
		{
			return null;
		}
		CRSSpatialBounds result = null;
		for (MobileProject run : runs)
		{
			CRSSpatialBounds photoBounds = run.getPhotoBounds();
			if (photoBounds != null)
			{
				if (result == null)
				{
					// Copied so that adding later bounds to the union does not change the first
					// run's own photo bounds.
					result = photoBounds.copy();
				}
				else
				{
					result.getBounds().add(photoBounds.transformTo(result.getCRS()).getBounds());
				}
			}
		}
		return result;
	}

	/**
	 * Returns all photos that are spatially within the envelope.
	 */
	@Override
	public final ArrayList<PhotoObject> findPhotosInArea(FindPhotoContext findPhotoContext, FindPhotosInAreaParameters parameters, String groupId) throws Exception
	{
		// Runs whose envelope does not overlap the search bounds are skipped before querying. The
		// result is capped at MAX_PHOTOS_IN_AREA in the same way as trajectories: once the cap is
		// hit, later runs are not queried but still log a warning.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<PhotoObject> results = new ArrayList<>();
		int overflowCount = 0;
		for (MobileProject run : runs)
		{
			if (!run.hasEnvelopeAreaOverlap(parameters.bounds))
			{
				continue;
			}

			if (overflowCount == 0)
			{
				ArrayList<PhotoObject> photos = run.findPhotosInArea(findPhotoContext, parameters, groupId);
				for (PhotoObject photo : photos)
				{
					if (Numbers.compareLongInt(MAX_PHOTOS_IN_AREA, results.size()) <= 0)
					{
						overflowCount++;
						break;
					}
					results.add(photo.setGroup(this));
				}
			}

			if (overflowCount > 0)
			{
				Message.printWarning("MobileProjectGroup", "Photo positions from resource '" + run.location + "' incomplete, because maximum was exceeded.");
			}
		}
		return results;
	}

	/**
	 * Queries photo positions of all open runs within a video timestamp range
	 * 
	 * @param parameters
	 *            The video range search parameters
	 * @param groupId
	 *            The group id
	 */
	@Override
	public final ArrayList<PhotoObject> findPhotosInVideoTimestampRange(FindPhotosInVideoRangeParameters parameters, String groupId) throws Exception
	{
		// Merges every open run's matches without any cap and marks each photo with this group.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<PhotoObject> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			ArrayList<PhotoObject> runResults = run.findPhotosInVideoTimestampRange(parameters, groupId);
			if (runResults != null)
			{
				for (PhotoObject photo : runResults)
				{
					results.add(photo.setGroup(this));
				}
			}
		}
		return results;
	}

	@Override
	public final ArrayList<PhotoObject> findPlanarPhotosByGroupId(CRSSpatialBounds bounds, String groupId) throws Exception
	{
		// Merges every open run's planar photos matching the group id and marks each with this
		// group.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<PhotoObject> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			ArrayList<PhotoObject> runResults = run.findPlanarPhotosByGroupId(bounds, groupId);
			if (runResults != null)
			{
				for (PhotoObject photo : runResults)
				{
					results.add(photo.setGroup(this));
				}
			}
		}
		return results;
	}

	@Override
	public final ArrayList<PhotoObject> findPlanarPhotosByPhotoDataSet(DataSet filterDataSet) throws Exception
	{
		// Merges every open run's planar photos that match the data set and marks each with this
		// group.
		List<MobileProject> runs = getOpenRuns();
		ArrayList<PhotoObject> results = new ArrayList<>();
		for (MobileProject run : runs)
		{
			ArrayList<PhotoObject> runResults = run.findPlanarPhotosByPhotoDataSet(filterDataSet);
			if (runResults != null)
			{
				for (PhotoObject photo : runResults)
				{
					results.add(photo.setGroup(this));
				}
			}
		}
		return results;
	}

	@Override
	public final PhotoObject findSphericalPhotoByGroupId(CRSSpatialBounds bounds, String groupId) throws Exception
	{
		// Returns the first non-null photo in open-run order.
		List<MobileProject> runs = getOpenRuns();
		for (MobileProject run : runs)
		{
			PhotoObject photo = run.findSphericalPhotoByGroupId(bounds, groupId);
			if (photo != null)
			{
				return photo;
			}
		}
		return null;
	}

	@Override
	public final PhotoObject findFirstPhoto(FindClosestPhotoParameters parameters) throws Exception
	{
		// When the time filter is not meant for each child, the group's own time visibility is
		// checked once, and the filter is cleared on a copy so runs do not apply it again.
		if (!parameters.timeFilterApplyOnResourceGroupChildren)
		{
			if (!M3DResourceUtil.getResourceTimeVisibility(getResource(), parameters.timeFilter))
			{
				return null;
			}
			parameters = parameters.copy();
			parameters.timeFilter = null;
		}

		// In a dynamic group, a declaration qualifies when it passes the tag and time filters and
		// has positions of each requested kind. An open qualifying run is preferred; otherwise the
		// first qualifying one is opened, which blocks. For example, with returnSphericals set, a
		// declaration whose panorama_position_count is 0 is skipped.
		if (isDynamic())
		{
			if (this.runDeclarations.size() > 0)
			{
				Resource anyResource = null, anyOpenResource = null;
				for (Resource resource : this.runDeclarations)
				{
					if (!M3DResourceUtil.getResourceTagVisibility(resource, parameters.tagFilter) || !M3DResourceUtil.getResourceTimeVisibility(resource, parameters.timeFilter))
					{
						continue;
					}

					int panoramaCount = Numbers.getInteger(resource.resource_metadata.getProperty("panorama_position_count"), 0);
					int planarCount = Numbers.getInteger(resource.resource_metadata.getProperty("planar_position_count"), 0);

					if ((parameters.returnSphericals && panoramaCount == 0) || (parameters.returnPlanars && planarCount == 0))
					{
						continue;
					}
					if (anyOpenResource == null && findOpenRun(resource) != null)
					{
						anyOpenResource = resource;
					}
					if (anyResource == null)
					{
						anyResource = resource;
					}
				}

				Resource useResource = anyOpenResource;
				MobileProject run = findOpenRun(useResource);
				if (useResource == null && anyResource != null)
				{
					useResource = anyResource;
					openResource(useResource);
					run = findOpenRun(useResource);
				}
				if (run != null)
				{
					PhotoObject result = run.findFirstPhoto(parameters);
					if (result != null)
					{
						return result.setGroup(this);
					}
				}
			}
			return null;
		}
		else
		{
			// A non-dynamic group returns the first photo from an open run whose resource passes
			// the tag and time filters.
			List<MobileProject> runs = getOpenRuns();
			for (MobileProject run : runs)
			{
				if (!M3DResourceUtil.getResourceTagVisibility(run.getResource(), parameters.tagFilter) || !M3DResourceUtil.getResourceTimeVisibility(run.getResource(), parameters.timeFilter))
				{
					continue;
				}
				PhotoObject photo = run.findFirstPhoto(parameters);
				if (photo != null)
				{
					return photo.setGroup(this);
				}
			}
			return null;
		}
	}

	@Override
	public final ArrayList<PhotoObject> findAllPhotos(CRSCoordinate center) throws Exception
	{
		// Only runs whose envelope overlaps a 1000 by 1000 by 1000 box around the center are asked
		// for their photos.
		List<MobileProject> runs = getOpenRuns();
		CRSSpatialBounds searchBounds = new CRSSpatialBounds(center.getCRS(), SpatialBounds.fromCoordinate(center.getCoordinate(), 1000, 1000, 1000));
		ArrayList<PhotoObject> resultPhotos = new ArrayList<>();
		for (MobileProject run : runs)
		{
			if (!run.hasEnvelopeAreaOverlap(searchBounds))
			{
				continue;
			}

			ArrayList<PhotoObject> runPhotos = run.findAllPhotos(center);
			for (PhotoObject photo : runPhotos)
			{
				resultPhotos.add(photo.setGroup(this));
			}
		}
		return resultPhotos;
	}

	@Override
	public final FindClosestPhotoResult findClosestPhotoAtDistanceIndex(MapViewer viewer, int directionIndex, CRSCoordinate mousePosition, FindClosestPhotoParameters parameters, FindPhotoContext findPhotoContext, ArrayList<PhotoObject> excludePhotos) throws Exception
	{
		// Temporary groups skip the group-level filter checks. Otherwise, a tag or time filter
		// that is not meant for each child is checked once against the group resource and then
		// cleared on a copy of the parameters.
		if (!this.temporary)
		{
			if (!parameters.tagFilterApplyOnResourceGroupChildren)
			{
				if (!M3DResourceUtil.getResourceTagVisibility(getResource(), parameters.tagFilter))
				{
					return null;
				}
				parameters = parameters.copy();
				parameters.tagFilter = null;
			}
			if (!parameters.timeFilterApplyOnResourceGroupChildren)
			{
				if (!M3DResourceUtil.getResourceTimeVisibility(getResource(), parameters.timeFilter))
				{
					return null;
				}
				parameters = parameters.copy();
				parameters.timeFilter = null;
			}
		}

		List<MobileProject> runs = getOpenRuns();
		ArrayList<FindClosestPhotoResult> searchResults = new ArrayList<>();
		ArrayList<PhotoObject> photos = new ArrayList<>();

		// Each run whose envelope contains the mouse position, or every run when the position is
		// null, proposes its closest photo. Photos and results are appended together, so their
		// indices stay aligned for the lookup below.
		for (MobileProject run : runs)
		{
			if (mousePosition != null && !run.hasEnvelopePointOverlap(mousePosition))
			{
				continue;
			}
			
			FindClosestPhotoResult result = run.findClosestPhotoAtDistanceIndex(viewer, directionIndex, mousePosition, parameters, findPhotoContext, excludePhotos);
			if (result != null)
			{
				photos.add(result.photo);
				searchResults.add(result);
			}
		}
		// The run candidates are compared once more across runs; the winning photo's index in
		// photos selects the matching full result.
		PhotoObject match = MobileProjectRun.findClosestPhoto(this, viewer, mousePosition, parameters, photos);
		if (match != null)
		{
			match.setGroup(this);
			return searchResults.get(photos.indexOf(match));
		}

		Message.print("MobileProjectGroup", "Unable to find closest photo at " + mousePosition);
		return null;
	}

	@Override
	public final MobileProject findProject(Long resourceId)
	{
		// The superclass check runs first; after that, each open run is searched, including its
		// own sub-projects.
		MobileProject run = super.findProject(resourceId);
		if (run != null)
		{
			return run;
		}

		for (MobileProject candidate : this.getOpenRuns())
		{
			MobileProject candidate2 = candidate.findProject(resourceId);
			if (candidate2 != null)
			{
				return candidate2;
			}
		}

		return null;
	}

	/**
	 * Located the photo object specified by its photo id. This method will also
	 * load resources, if necessary
	 * 
	 * @param photoId
	 *            Photo id of the photo
	 * @return A photo object, or null, if not found
	 */
	@Override
	public final PhotoObject findPhotoById(String photoId) throws Exception
	{
		// A dynamic group takes the resource id from the photo id and opens that run, blocking, so
		// the photo can be found even if its run was closed; unknown ids open nothing.
		if (isDynamic())
		{
			PhotoIdentifier p = PhotoIdentifier.createFromString(photoId);
			Long resourceId = p.getResourceId();
			Resource resource = findResourceById(resourceId);
			if (resource != null)
			{
				Message.print("MobileProjectGroup", "Opening run resource '" + resourceId + "' because of findPhotoById().");
				openResource(resource);
			}
		}
		List<MobileProject> runs = getOpenRuns();
		for (MobileProject run : runs)
		{
			PhotoObject photo = run.findPhotoById(photoId);
			if (photo != null)
			{
				return photo.setGroup(this);
			}
		}
		Message.print("MobileProjectGroup", "Unable to find photo id '" + photoId + "'");
		return null;
	}

	/**
	 * Located the photo object specified by rendered object wrapper.
	 * 
	 * @param wrapper
	 *            Rendered object
	 * @return A photo object, or null, if not found
	 */
	@Override
	public final PhotoObject findPhotoByWrapper(ObjectWrapper wrapper) throws Exception
	{
		// Returns null for a null wrapper; otherwise the first open run that recognizes the
		// wrapper supplies the photo.
		if (wrapper == null)
		{
			return null;
		}

		List<MobileProject> runs = getOpenRuns();
		for (MobileProject run : runs)
		{
			PhotoObject photo = run.findPhotoByWrapper(wrapper);
			if (photo != null)
			{
				return photo.setGroup(this);
			}
		}
		Message.print("MobileProjectGroup", "Unable to find photo for wrapper '" + wrapper + "'");
		return null;
	}

	@Override
	public final String getPhotoImageFileName(PhotoObject photo, boolean highQuality) throws Exception
	{
		// Uses the run stored on the photo, so the photo must come from one of the find methods,
		// which fill in that run.
		return photo.run.getPhotoImageFileName(photo, highQuality);
	}

	/**
	 * @param photo
	 *            The photo object (found by any of the findPhoto() functions).
	 * @param highQuality
	 *            When making non-vector projections (e.g. images), set to true
	 *            to get better quality. Use false to get fast rendering.
	 * @return Information for rendering the photo
	 */
	@Override
	public final PhotoProjection getPhotoProjection(PhotoObject photo, boolean highQuality) throws Exception
	{
		// Delegates to the photo's own run in the same way, without searching the group.
		return photo.run.getPhotoProjection(photo, highQuality);
	}

	@Override
	public final void timerEvent(Timer sender)
	{
		// Reacts only to this group's own timer; the update runs on the timer's thread and may
		// block there while runs open.
		if (sender == this.dynamicUpdateTimer)
		{
			updateDynamicResources();
		}
	}

	@Override
	public final Double getReferenceZ()
	{
		// A group reports no reference height of its own.
		return null;
	}

	@Override
	public final boolean hasResourceId(Long resourceId)
	{
		// True for the id the superclass matches, or for any accepted declaration, whether or not
		// its run is open.
		if (super.hasResourceId(resourceId))
		{
			return true;
		}
		List<Resource> declarations = this.getRunDeclarations();
		for (Resource resource : declarations)
		{
			if (Numbers.equalsLong(resource.id, resourceId))
			{
				return true;
			}
		}
		return false;
	}

}
