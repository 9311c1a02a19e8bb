package com.torvibex.app.ext.panorama.project.online;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.util.cache.TiledObjectCache;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
import com.torvibex.orbit.core.geom.Grid2D;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.memory.MemoryUser;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Abstract base class for online projects with caching of the photo positions.
 */
public abstract
class OnlineCachedProject
	extends OnlineProject 
	implements TiledObjectCache.Factory, MemoryUser
{
	//
	// CLASS FIELDS
	//

	/**
	 * Cache cell size, metric CRS
	 */
	public static final double CACHE_CELL_SIZE_METRIC = 500.0;

	/**
	 * Cache cell size, geographic CRS
	 */
	public static final double CACHE_CELL_SIZE_DEG = 0.0045000000045;

	/**
	 * Default time out
	 */
	public static final long CACHE_TIMEOUT = 1000 * 60 * 30;

	//
	// MEMBER FIELDS
	//

	/**
	 * Counter of object IDs
	 */
	protected LongCounter objectIdCounter;

	/**
	 * Prepared cache of photo positions
	 */
	protected TiledObjectCache photoCache2;
	/**
	 * Lock for creating and clearing photoCache2. getPhotoCache and resetResources both hold it,
	 * so a clear cannot overlap the lazy creation.
	 */
	protected Object photoCacheLock = new Object();

	//
	// CONSTRUCTORS
	//

	/**
	 * Create a new cached online project
	 * @param projectManager Project manager
	 * @param project Parent project
	 * @param photoCRS Photo CRS
	 */
	protected
	OnlineCachedProject(
		ProjectManager projectManager,
		Project project,
		String photoCRS
		)
	{
		super(projectManager, project, photoCRS);
		objectIdCounter = new LongCounter(1L, 1L);
	}

	//
	// METHODS (ProjectType)
	//

	/**
	 * Reset any cached resources
	 * @throws Exception on error
	 */
	public 
	void 
	resetResources() 
		throws Exception 
	{
		// Only the cache contents are cleared. The instance is kept, so the grid origin chosen on
		// the first request stays in effect.
		synchronized(photoCacheLock) {
			if (photoCache2 != null) {
				photoCache2.clear();
			}
		}
	}

	/**
	 * Get the photo cache for a given bounding box
	 */
	protected
	TiledObjectCache 
	getPhotoCache(
		SpatialBounds cacheBounds 
		)
	{
		synchronized(photoCacheLock) {
			// The cache is built once, from the bounds of the first request. Later calls return
			// the same instance and ignore cacheBounds.
			if (photoCache2 == null) {

				// Compute grid size
				boolean isDegrees = CRSFactory.getCRS(photoCRS).isGeoGraphic();
				double cellSize = 
					(isDegrees) ? CACHE_CELL_SIZE_DEG : CACHE_CELL_SIZE_METRIC;
				// Moves the origin half a cell back from the centre of the first request. Example,
				// metric: centre x 1200 gives 1200 - 250 = 950.
				double gridX = cacheBounds.getCenterX() - 0.5 * cellSize;
				double gridY = cacheBounds.getCenterY() - 0.5 * cellSize;

				// Metric grid to nice coordinates
				if (!isDegrees) {
					// Snaps the metric origin to a multiple of 500. The int cast truncates toward
					// zero: 950 gives 500, but -950 gives -500, not -1000. The degree origin is
					// not snapped.
					gridX = ((double)((int)(gridX / CACHE_CELL_SIZE_METRIC)))
						* CACHE_CELL_SIZE_METRIC;
					gridY = ((double)((int)(gridY / CACHE_CELL_SIZE_METRIC)))
						* CACHE_CELL_SIZE_METRIC;
				}

				// Create the grid
				Grid2D grid = new Grid2D(gridX, gridY, cellSize, cellSize);
				Message.print(
					"OnlineCachedProject", "Creating photo cache at (" + gridX + "," + gridY 
					+ ") cell size " + cellSize);

				// Store the photo cache
				photoCache2 = new TiledObjectCache(
					"Photo Position Cache", photoCRS, grid, this, CACHE_TIMEOUT);
			}
			return photoCache2;
		}
	}

	/**
	 * Set the photo positions explicitly
	 */	
	protected
	static
	void
	setPhotoPositions(
		ArrayList<DataSetObject> photos,
		Model photoModel
		)
	{
		// Replaces the whole model contents; an empty list leaves the model empty. The photo
		// dataset is not updated here, so the caller has to apply the model.
		photoModel.clearObjects();
		for (int p = 0; p < photos.size(); p++) {
			photoModel.addObject(photos.get(p).getObject(), true);		
		}
		Message.print("OnlineCachedProject", 
			"Added " + photos.size() + " photo positions");
	}

	/**
	 * Set the account to be used for panorama model accesses
	 */
	protected
	abstract
	void
	setPanoramaUser(
		MappingUser panoramaUser
		);

	/**
	 * Refresh photo positions for the photo cache
	 * @param panoramaUser Panorama user to get photos
	 * @param sourceCRS Source map CRS
	 * @param sourceBounds Source bounding box to use for query
	 */
	private
	void
	refreshPhotoPositions(
		MappingUser panoramaUser,
		String sourceCRS,
		SpatialBounds sourceBounds
		)
	{
		try {

			// Get the source bounding box			
			if (!sourceBounds.isValid()) {
				// Invalid bounds leave the current photo model untouched.
				return;
			}

			// Check that the photo dataset exists --> otherwise creation event
			I_DataSet photoDataSet = getDataSet("Panorama");
			// This goes through getPhotoDataSet and may create the dataset. Null means
			// createPhotoDataSet2 returned null, which happens while photoModel is unset.
			if (photoDataSet == null) { // Panorama project closed
				return;
			}

			// Check that the photo dataset is visible --> skip processing
			DataSetItem photoDataSetItem = null;
			// The refresh is skipped only when a listed item is hidden. With no desktop, or an
			// unlisted dataset, the refresh goes ahead.
			if (projectManager.getDesktop() != null) {
				photoDataSetItem = projectManager.getDesktop().getDataSetList().find(photoDataSet.getDataSetName());	
				if (photoDataSetItem != null) {
					if (!photoDataSetItem.isVisible()) {
						return; // photos not requested : nothing to do
					}
				}
			}

			// Transform the source bounding box to photo CRS
			SpatialBounds photoBounds = 
				sourceBounds.transformToCRS(sourceCRS, photoCRS);
			ArrayList<DataSetObject> photos = new ArrayList<DataSetObject>();

			// Assign the panorama user for the queries
			setPanoramaUser(panoramaUser);

			// Query the cache --> photo positions
			TiledObjectCache photoCache = getPhotoCache(photoBounds);
			photoCache.getObjects(photoCRS, photoBounds, photos, true, 2);

			// Update the photo model
			photoModel.clearObjects();
			// The model is rebuilt from the query result alone, so positions outside photoBounds
			// are dropped.
			for (int p = 0; p < photos.size(); p++) {
				photoModel.addObject(photos.get(p).getObject(), true);		
			}
			Message.print("OnlineCachedProject", 
				"Added " + photos.size() + " photo positions");

			// Update the photo dataset
			StatusList status = new StatusList();
			// Pushes the rebuilt model into the dataset so the display shows the new positions.
			photoDataSet.applyChanges(
				DataSetChangeList.fromChange(new SetModels(
				new Model[] { photoModel })), false, status);

		} catch (Exception e) {
			// Failures are logged, not thrown. The async caller of findPhotos gets its empty
			// result either way.
			Message.printError("OnlineCachedProject", e, 
				"Error while refreshing photo positions");
		}
	}

	//
	// METHODS (ProjectType) 
	//

	/**
	 * Find a set of photos in a given source bounding box
	 * @param dataSetName Name of group (null if not used)
	 * @param sourceCRS Source map CRS
	 * @param sourceBounds Source bounding box to use for query
	 * @param async True if asynchronous refresh and immediate reply
	 * @return Photo wrappers for the photos
	 * @throws Exception on error
	 */
	public
	ObjectWrapper[]
	findPhotos(
		String dataSetName,
		MappingUser panoramaUser,
		String sourceCRS,
		SpatialBounds sourceBounds,
		boolean async
		)
		throws Exception
	{
		// Check request
		if ((dataSetName != null) && !dataSetName.equalsIgnoreCase("Panorama")) {
			// Only "Panorama" in any case, or null, is accepted; null is treated as "Panorama".
			throw new RuntimeException("OnlineCachedProject : Cannot find non-panorama photos");
		}
		else {
			dataSetName = "Panorama";
		}

		// Get the source bounding box			
		if (!sourceBounds.isValid()) {
			// Invalid bounds give an empty array, never null.
			return new ObjectWrapper[0];
		}
		
		// Asynchronous refresh
		if (async) {
			// Asynchronous refresh --> do it now
			refreshPhotoPositions(panoramaUser, sourceCRS, sourceBounds);
			// The refresh runs on the calling thread. The positions reach the display through the
			// photo dataset, not through the returned array, which is always empty here.
			return new ObjectWrapper[0];
		}

		// Refresh negligible --> get photos requested
		I_DataSet photoDataSet = getDataSet("Panorama");
		// This path only reads from the cache; the photo model and dataset are not changed.
		SpatialBounds photoBounds = sourceBounds.transformToCRS(sourceCRS, photoCRS);
		ArrayList<DataSetObject> photos = new ArrayList<DataSetObject>();

		// Assign the panorama user for the queries
		setPanoramaUser(panoramaUser);

		// Query the cache --> photo positions
		TiledObjectCache photoCache = getPhotoCache(photoBounds);
		photoCache.getObjects(photoCRS, photoBounds, photos, true, 1);

		// Prepare object wrapper for photo positions
		ObjectWrapper[] wrappers = new ObjectWrapper[photos.size()];
		for (int p = 0; p < wrappers.length; p++) {
			wrappers[p] = new ObjectWrapper(photoDataSet, 
				photoModel.getDefinition(), photos.get(p).getObject());
		}
		return wrappers;
	}

	/**
	 * Find a photo by its recording time
	 * @param dataSetName Name of group (null if not used)
	 * @param panoramaUser Panorama user for queries
	 * @param creationTime Creation time of the photo 
	 * @param groupIndex Index of group 
	 * @return Object wrapper for the photo
	 * @throws Exception on error
	 */
	public
	ObjectWrapper
	findPhoto(
		String dataSetName,
		MappingUser panoramaUser,
		long creationTime,
		long groupIndex
		)
		throws Exception
	{
		// Check request
		if ((dataSetName != null) && !dataSetName.equalsIgnoreCase("Panorama")) {
			throw new RuntimeException("OnlineCachedProject : Cannot find non-panorama photos");
		}
		else {
			dataSetName = "Panorama";
		}

		// Use cache in the base class
		return Project.findPhotoInCache(photoCache2, creationTime, groupIndex);
	}

	/**
	 * Find a photo nearest a point
	 * @param dataSetName Name of group (null if not used)
	 * @param panoramaUser Panorama user for queries
	 * @param sourceWorldPt Point coordinates in source CRS
	 * @return Object wrapper for the photo
	 * @throws Exception on error
	 */
	public
	ObjectWrapper
	findNearestPhoto(
		String dataSetName,
		MappingUser panoramaUser,
		Point2D.Double sourceWorldPt
		)
		throws Exception
	{
		// NOT IMPLEMENTED
		return null;
	}

	/**
	 * Find nearby photos of a given photo
	 * @param panoramaUser Panorama user for queries
	 * @param photoWrapper Object wrapper for the photo
	 * @return Nearby photos
	 * @throws Exception on error
	 */
	public
	ObjectWrapper[]
	findNearbyPhotos(
		MappingUser panoramaUser,
		ObjectWrapper photoWrapper
		)
		throws Exception
	{
		// NOT IMPLEMENTED
		return null;
	}

	//
	// METHODS (MemoryUse)
	//
	   
	/**
	 * Add memory use
	 * @param memoryUse Memory use accumulator
	 */
	public 
	void 
	addMemoryUse(
		MemoryUse memoryUse
		)
	{
		try {
			if (photoCache2 != null) {
				// Nothing is reported until the first getPhotoCache call has created the cache.
				memoryUse.add("PhotoCache", photoCache2.getByteSize());
			}
		} catch (Exception e) {
			Message.printError("OnlineCachedProject", "Error while getting memory use");
		}
	}

	//
	// METHODS (TiledObjectCache.Factory)
	//

	@Override
	public
	void
	addedCachedObjects(
		TiledObjectCache objectCache
		)
	{
		try {
			// Show all loaded photo positions
			if (projectManager.getDesktop() == null) {
				Message.print("OnlineCachedProject", 
					"No desktop to show new online photo positions");
				return;
			}
			ViewDefinition view = projectManager.getDesktop().getViewport().getViewDefinition();
			String desktopCRS = view.getCRS();
			// Uses the bounds of the whole visible work set, so the model ends up holding every
			// cached position in view.
			SpatialBounds desktopBounds = view.getWorkSet().getSpatialBounds();

			// Display all photo positions in desktop bounding box
			desktopBounds = desktopBounds.transformToCRS(desktopCRS, photoCRS);
			ArrayList<DataSetObject> photos = new ArrayList<>();
			// Returns the existing cache when there is one; the bounds only set the grid if the
			// cache is created here.
			TiledObjectCache photoCache = getPhotoCache(desktopBounds);
			photoCache.getObjects(photoCRS, desktopBounds, photos, 
				true, 3);
			photoModel.clearObjects();
			for (int p = 0; p < photos.size(); p++) {
				photoModel.addObject(photos.get(p).getObject(), true);		
			}
			Message.print("OnlineCachedProject", "Added " + photos.size() + " photo positions");

			// Overwrite the dataset
			StatusList status = new StatusList();
			// Uses the field directly, so this callback never creates the photo dataset.
			photoDataSet.applyChanges(DataSetChangeList.fromChange(
				new SetModels(new Model[] { photoModel })), false, status);
			// Repaint the desktop to show new photo positions
			Message.print("OnlineCachedProject", "Repaint to show new online photo positions");
			// Forces a render so the new positions show without waiting for the next view change.
			projectManager.getDesktop().getViewportComponent().render(true);

		} catch (Exception e) {
			Message.printError("OnlineCachedProject", "Error while getting memory use");
		}
	}
}
