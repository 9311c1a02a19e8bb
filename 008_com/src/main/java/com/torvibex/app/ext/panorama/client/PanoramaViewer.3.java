package com.torvibex.app.ext.panorama.client;
import com.torvibex.app.ext.panorama.project.PlanarPhotos;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.util.DistanceComparator;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.GestureFocusTo;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeListener;

/**
 * PanoramaViewer manages a set of photo viewers.
 */
public final class PanoramaViewer implements IPanoramaViewer, LayerUseContext,
		ITaskListener, ViewerGroup, ViewerPreferences,
		PlacePointFunction3DListener, ViewGroundPositionProvider,
		ViewPointFunctionListener, ViewportFunctionManager.FunctionListener,
		PlacePointFunctionListener, ToolAction.ConsumerListener,
		CursorManager.I_CursorSetter, ActionListener, ChangeListener {

	/**
	 * Context providing access to extension functions of the
	 * application.
	 */
	private Context context;
	/**
	 * Properties of the panorama viewer.
	 */
	private Properties properties;
	private UIFDesktop desktop;
	private ToolAction toolAction;
	private JRadioButton loopRadioButton;
	private JRadioButton panoramaRadio;
	private ArrayList<PhotoViewer> photoViewers;
	private NavigationAlternativeCouples alternativeCouples;
	private MeasureManager measureManager;

	/**
	 * Toggles a photo: if a viewer already shows obj, that viewer is closed and no new one is
	 * opened. A null obj always opens a new viewer. Any exception is logged and not rethrown, so
	 * callers cannot tell whether a viewer was opened.
	 */
	private void addPhotoViewer2(ObjectWrapper obj, String photoType, CRSCoordinate position,
								 Double angle, Double tilt, CRSCoordinate lookAtPoint,
								 CRSCoordinate referencePoint, Double fov, boolean showPointCloud,
								 Double pixelSize, ObjectWrapper[] alternativePhotos,
								 String alternativePhotoType) {
		try {
			if (obj != null) {
				// Close an existing viewer already showing this photo
				String photoId = getPhotoId(obj);
				// Photos are matched by photo id, not by wrapper identity, so two different
				// wrappers for the same photo still count as a match.
				for (int i = 0; i < photoViewers.size(); i++) {
					String id = photoViewers.get(i).getPhotoId();
					if (id != null && id.equals(photoId)) {
						// Yes it exists
						PhotoViewer photoViewer = photoViewers.get(i);
						removePhotoViewer2(photoViewer);
						photoViewer.close();

						// Updates
						repaintViewport();
						// Returning here skips the creation steps below, so a repeated request
						// closes the photo instead of reopening it.
						return;
					}
				}
			}

			// Else : We create a new photo viewer
			// Find a free identifier
			int id = 1;
			while (findViewer(id) != null) {
				id++;
			}
			// Create the new photo viewer
			PhotoViewer photoViewer = new PhotoViewer(this, id, obj, position,
					lookAtPoint, referencePoint, alternativePhotos,
					alternativePhotoType);

			// The pan angle is skipped when the viewer has a fixed projection or the photo type is
			// Planar. Such views are not rotated by a pan angle.
			if (angle != null) {
				boolean doPan = true;
				if (photoViewer.getSpatialViewer().hasFixedProjection()) {
					doPan = false;
				}
				if (photoType != null
						&& photoType.equalsIgnoreCase("Planar")) {
					doPan = false;
				}
				if (doPan) {
					setViewerPanAngle(photoViewer, angle.doubleValue());
				}
			}
			//Set the tilt angle for this viewer
			if (tilt != null
					&& photoType != null
					&& photoType.equalsIgnoreCase("Panorama")) {
				Message.print("PanoramaViewer", "Set the tilt of the viewer : "
						+ tilt.doubleValue());
				// Tilt and field of view are set only for Panorama photos. For a Planar photo, a
				// given tilt is used further down to focus on the look-at point instead.
				photoViewer.getSpatialViewer().setViewTilt(tilt.doubleValue());
			}
			//Set the field of view for this viewer
			if (fov != null && photoType != null
					&& photoType.equalsIgnoreCase("Panorama")) {
				Message.print("PanoramaViewer", "Set the fov of the viewer : "
						+ fov.doubleValue());
				photoViewer.getSpatialViewer().setViewFOV(fov.doubleValue());
			}
			//Show the Point Cloud if requested
			if (showPointCloud == true) {
				Message.print("PanoramaViewer", "Show the Point Cloud");
				photoViewer.showPointCloud();
			}
			//Set the pixelsize if there is some settings for the planar photo
			if (pixelSize != null
					&& photoType != null
					&& photoType.equalsIgnoreCase("Planar")
					) {
				double vp = pixelSize.doubleValue();
				// A pixel size of 0 is treated as not set, and the projection is left free.
				if (vp != 0.0) {
					Message.print("PanoramaViewer",
							"Set the view ratser pixelsize : " + vp);
					photoViewer.getSpatialViewer().setFixedProjection(vp, null);
				}
			}
			//For a planar photo with a tilt, focus the viewer on the look-at point
			if (tilt != null && photoType != null
					&& photoType.equalsIgnoreCase("Planar")) {
				Message.print("PanoramaViewer", "Set the tilt of the viewer");
				// Without a look-at point the Planar tilt request has no effect beyond the log
				// message.
				if (lookAtPoint != null) {
					String crsId = lookAtPoint.getCRS();
					OPoint3D lookAt3 = OPoint3D.fromCoordinate(
							lookAtPoint.getCoordinate(), false);
					GestureFocusTo.focusToXYZ(photoViewer.getSpatialViewer(),
							crsId, lookAt3, 0.0, true);
				}
			}
			// The viewer joins the list only after it is configured, so the refresh, listeners and
			// toolbar updates that follow already see it. If an exception is thrown earlier, the
			// viewer is never listed.
			photoViewers.add(photoViewer);
			refreshViewersAndSidebar();
			// Inform listeners
			informViewerListeners();
			// Update UI
			setComponents();
			// Updates
			repaintViewport();
			updateToolbarViewers();
			// Update viewers of measure manager
			measureManager.addViewer(photoViewer.getSpatialViewer());
			measureManager.addFunctionListener(photoViewer.getSpatialViewer());
			photoViewer.getSpatialViewer().setProperty("Viewing",
					Boolean.TRUE);
		} catch (Exception ex) {
			Message.printError("PanoramaViewer", ex,
					"Error while adding photo viewer");
		}
		return;
	}

	/**
	 * Only unlists the viewer and updates the UI. Callers must call close() themselves afterwards,
	 * as closeViewer and addPhotoViewer2 do.
	 */
	private void removePhotoViewer2(PhotoViewer photoViewer) {
		// Remove from list
		photoViewers.remove(photoViewer);
		measureManager.removeViewer(photoViewer.getSpatialViewer());
		refreshViewersAndSidebar();
		// Inform listeners
		informViewerListeners();
		// Update UI
		setComponents();
	}
/**
 * Matches by reference to the spatial viewer and returns null when no photo viewer owns it.
 */
private PhotoViewer findPhotoViewerOf(Viewer spatialViewer) {
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer = it.next();
			if (photoViewer.getSpatialViewer() == spatialViewer) {
				return photoViewer;
			}
		}
		return null;
	}
	public final IPhotoViewer findPhotoViewer(
			Viewer spatialViewer) {
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer = it.next();
			if (photoViewer.getSpatialViewer() == spatialViewer) {
				return photoViewer;
			}
		}
		return null;
	}
	/**
	 * Update toolbar of all the photo viewers.
	 */
	public final void updateToolbarViewers() {
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer =  it.next();
			// Update the toolbars
			photoViewer.updateToolbar();
		}
	}

	/**
	 * Clear all navigations of the viewer.
	 */
	public final void clearNavigation() {
		//Update all the navigation images (remove navigation icons from these images)
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer = it.next();
			photoViewer.clearNavigationImages();
		}
		// Updates
		repaintAllViewers(true);
		repaintViewport();
		context.getMappingSidebar().refreshSidebar();
	}

	/**
	 * Update all navigations for all the photo viewers.
	 */
	public final void updateNavigation() {
		//Update all the navigation images
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer = it.next();
			photoViewer.updateNavigationImages();
		}
		context.getMappingSidebar().refreshSidebar();
	}

	/**
	 * Close the viewer.
	 *
	 * @param spatialViewer Viewer
	 */
	public final void closeViewer(Viewer spatialViewer) {
		// Find the photo viewer
		PhotoViewer photoViewer = findPhotoViewerOf(spatialViewer);
		if (photoViewer == null) {
			return;
		}
		removePhotoViewer2(photoViewer);
		// Execute operations of viewer closing
		photoViewer.close();
	}

	/**
	 * Close all photo viewers.
	 */
	public final void closeAllViewers() {
		// The array keeps the viewers after the list is cleared. The list is therefore already
		// empty while each viewer is unregistered and closed.
		PhotoViewer[] array = photoViewers
				.toArray(new PhotoViewer[0]);
		// Clear the list
		photoViewers.clear();
		// Remove viewers from the measure manager
		for (int i = 0; i < array.length; i++) {
			measureManager.removeViewer(array[i].getSpatialViewer());
		}
		// Execute operations of viewer closing
		for (int i = 0; i < array.length; i++) {
			array[i].close();
		}
		// Navigation couples are reset only when every viewer is closed, not when a single one is.
		alternativeCouples = null;
		refreshViewersAndSidebar();
		// Inform listeners
		informViewerListeners();
		// Update UI
		setComponents();
		// Updates
		repaintViewport();
	}

	/**
	 * Close one viewer in the panorama container.
	 *
	 * @param viewerId Identifier of the viewer to close.
	 */
	public final void closeViewer(String viewerId) {
		if (viewerId == null) {
			return;
		}
		// Iterates over a copy because closeViewer removes the matching viewer from photoViewers.
		// Only the first viewer with that id is closed.
		PhotoViewer[] array = photoViewers
				.toArray(new PhotoViewer[0]);
		for (int i = 0; i < array.length; i++) {
			PhotoViewer photoViewer = array[i];
			Viewer spatialViewer = photoViewer.getSpatialViewer();
			String id = spatialViewer.getViewerId();
			if (id.equals(viewerId)) {
				closeViewer(spatialViewer);
				break;
			}
		}
		repaintViewport();
	}

	/**
	 * Switch one viewer in the panorama container.
	 *
	 * @param viewerId Identifier of the viewer to switch.
	 */
	public final void switchToSpatialViewer(String viewerId) {
		if (viewerId == null) {
			return;
		}
		PhotoViewer[] array = photoViewers
				.toArray(new PhotoViewer[0]);
		for (int i = 0; i < array.length; i++) {
			PhotoViewer photoViewer = array[i];
			Viewer spatialViewer = photoViewer.getSpatialViewer();
			String id = spatialViewer.getViewerId();
			if (id.equals(viewerId)) {
				photoViewer.switchToSpatialViewer();
				photoViewer.updateAfterSwitch();
				break;
			}
		}
	}

	/**
	 * Go with offset image for all the viewers.
	 *
	 * @param incremental
	 * @param monitor
	 */
	public final void goImageWithOffset(int incremental,
			DefaultProgressMonitor monitor) {
		for (int i = 0; i < photoViewers.size(); i++) {
			PhotoViewer photoViewer = photoViewers.get(i);
			// In loop or panorama mode only Panorama photos step through their sequence. Viewers
			// with no current photo or another type stay where they are.
			if (loopRadioButton.isSelected() || panoramaRadio.isSelected()) {
				// Get selected image
				ObjectWrapper obj = photoViewer.getCurrentPhoto();
				if (obj == null) {
					continue;
				}
				// Check photo type
				String photoType = Project.getPhotoType(getProject(), obj);
				if (photoType != null
						&& photoType.equalsIgnoreCase("Panorama")) {
					// Navigate
					photoViewer.goPanoramaImageWithOffset(incremental);
				}
			} else {
				photoViewer.goImageWithOffset(incremental, monitor);
			}
		}
	}

	/**
	 * Close the current project.
	 */
	public final void closeProject() {
		// Close the viewers
		removeAllPhotoViewers();
		// Close the project data type
		context.closeProjectDataType();
	}

	/**
	 * Close the current project (implementation of
	 * {@link IPanoramaViewer#closeCurrentProject()}).
	 */
	@Override
	public final void closeCurrentProject() {
		// Close viewers
		closeAllViewers();
		// Close current project
		closeProject();
		// Reinitialise project name
		getContext().setProjectName("");
		// Reinitialise views
		ViewportFunctionManager functionManager;
		// Each available function manager is reset to panning. The 2D one is reset only when a
		// standard function group also exists.
		functionManager = getViewportFunctionManagerGL();
		if (functionManager != null) {
			PanFunction3D panFunction = (PanFunction3D) functionManager
					.findFunction(PanFunction3D.class);
			functionManager.setActiveFunction(panFunction);
		}
		functionManager = getViewportFunctionManager3D();
		if (functionManager != null) {
			PanFunction3D panFunction = (PanFunction3D) functionManager
					.findFunction(PanFunction3D.class);
			functionManager.setActiveFunction(panFunction);
		}
		functionManager = getViewportFunctionManager2D();
		if (functionManager != null && getStandardFunctionGroup() != null) {
			functionManager.setActiveFunction(getStandardFunctionGroup()
					.getPanFunction());
		}
		renderViewport();
	}

	/**
	 * Compute field of view from distance between current location and target location.
	 *
	 * @param point Origin point
	 * @param targetLocation Target location
	 * @return FOV (degree)
	 */
	private static double fieldOfViewFromDistance(OPoint3D point,
			Point2D.Double targetLocation) {
		// Distance is measured in 2D and clamped to 10..40, which maps linearly to a FOV of 90..30
		// degrees.
		double fov;
		// Geometrical calculation of FOV according to view location & target location
		double distance = Math.hypot(point.getX() - targetLocation.getX(),
				point.getY() - targetLocation.getY());
		// Bound distance
		if (distance < 10.0) {
			distance = 10.0;
		}
		if (distance > 40.0) {
			distance = 40.0;
		}
		// Examples: distance 10 gives 30 + 30/30*60 = 90; distance 25 gives 30 + 15/30*60 = 60;
		// distance 40 gives 30.
		fov = 30.0 + (40.0 - distance) / 30.0 * 60.0;
		// Return FOV
		return fov;
	}

	/**
	 * Set the pan angle of the photo viewing direction.
	 *
	 * @param photoViewer
	 * @param panAngle Angle in degree
	 */
	private static void setViewerPanAngle(PhotoViewer photoViewer, double panAngle) {
		// Only the pan changes; the viewer's current tilt and FOV are passed back unchanged.
		// Failures are logged, not thrown.
		try {
			photoViewer.getSpatialViewer().setViewAngles(panAngle,
					photoViewer.getTilt(), photoViewer.getFOV());
		} catch (Exception ex) {
			Message.printError("PanoramaViewer", ex,
					"Error while panning viewer");
		}
	}

	/**
	 * Find the nearest photo at the specified coordinate.
	 *
	 * @param project Project
	 * @param photoType Type of searched photo (Panorama, Planar, etc.)
	 * @param table Table containing the photo
	 * @param coordinate CRSCoordinate
	 * @param viewDefinition Reference view
	 * @return Wrapper of the nearest photo.
	 * @throws Exception
	 */
	private static ObjectWrapper findNearestPhoto2(Project project,
			String photoType, I_DataSet table, CRSCoordinate coordinate,
			ViewDefinition viewDefinition) throws Exception {
		// photoType must not be null once the project type finds nothing, because it is compared
		// with equals below.
		CRSCoordinate point2d;
		// Convert location to coordinate system of photo
		String crsId = table.getDataSetDescription().getCRS();
		point2d = coordinate.transformTo(crsId);
		Point2D.Double location = new Point2D.Double(point2d.getCoordinate()
				.getX(), point2d.getCoordinate().getY());
		// Test with project parsing
		Message.print("PanoramaViewer", "Finding near photo at " + point2d);
		ObjectWrapper nearPhoto = null;
		// The project type gets the first chance. The spatial fetch below runs only when it
		// returns null.
		nearPhoto = project.getType().findNearestPhoto(photoType, null, location);
		if (nearPhoto != null) {
			Message.print("PanoramaViewer", "The project type found a near photo");
			return nearPhoto;
		}
		// Search in fetch area
		double distanceBounds = 5.0;
		// The margin is a count of screen pixels: 5, or 10 for Planar photos, later turned into
		// view units.
		if (photoType.equals("Planar")) {
			distanceBounds = 10.0;
		}
		// Convert to view CRS
		coordinate = coordinate.transformTo(viewDefinition.getCRS());
		double dx = distanceBounds;
		// In 3D the pixel size depends on the distance from the projection origin, so far points
		// get wider bounds. For example, 5 pixels at 0.02 units per pixel give a margin of 0.1.
		if (viewDefinition.is3D()) {
			// Get distance from viewpoint
			OPoint3D point = OPoint3D.fromCoordinate(coordinate.getCoordinate(),
					false);
			double distance = point.getDistance(viewDefinition.getProjection()
					.getOrigin());
			double pixel = viewDefinition.getProjection().getRaster()
					.getPixelSizeAtDistance(distance);
			dx *= pixel;
		} else {
			dx *= viewDefinition.getWorkSet().getRenderToSystemScale();
		}
		
		Message.print("PanoramaViewer", "Margin bounds = " + dx);
		SpatialBounds bounds;
		bounds = SpatialBounds.fromCoordinate(coordinate.getCoordinate(), dx,
				dx, dx);
		// The bounds are built in the view CRS around the view coordinate, then converted to the
		// table CRS before filtering.
		bounds = bounds.transformToCRS(viewDefinition.getCRS(), crsId);
		Message.print("PanoramaViewer", "Fetch bounds are " + bounds);
		ObjectHolder[] objects = table.filterObjects(new AreaFilter(bounds));
		// Found photo objects
		ObjectWrapper[] wrappers = ObjectWrapper.create(
				table.getOrbitClient(), objects);
		Message.print("PanoramaViewer", "Found " + wrappers.length + " photos");
		if (wrappers.length == 0) {
			return null;
		} else {
			// Sort objects between them and get the first one
			Arrays.sort(wrappers, new DistanceComparator(project, coordinate));
			return wrappers[0];
		}
	}

	/**
	 * Filter photo objects according to the minimum search distance
	 * between photo and focus location.
	 *
	 * @param project Project
	 * @param photoObjects Photo objects to check
	 * @param focusLocation Focus location
	 * @param minSearchDistance Minimum search distance
	 * @return Array of photo objects fulfilling conditions
	 */
	private static ObjectWrapper[] filterPhotosByDistance(Project project, ObjectWrapper[] photoObjects, CRSCoordinate focusLocation,
			double minSearchDistance) {
		// A minimum of 0 or less disables the filter, and every photo is kept in its original
		// order.
		if (minSearchDistance > 0) {
			Message.print("PanoramaViewer", "Filter photo objects " + photoObjects.length + " with minimum search distance = " + minSearchDistance);
		}
		ArrayList<ObjectWrapper> visibleObjects = new ArrayList<>();
		for (int i = 0; i < photoObjects.length; i++) {
			ObjectWrapper obj = photoObjects[i];
			if (minSearchDistance > 0) {
				// Retrieve the photo coordinate
				OPoint3D coord = project.getPhotoPosition3(obj, focusLocation.getCRS());
				// Check distance
				double dist2d = CoordinateUtils.distance2D(focusLocation.getCoordinate(), coord.getCoordinate());
				// A photo closer than the minimum is dropped. One lying exactly at the minimum
				// distance is kept.
				if (dist2d < minSearchDistance) {
					// Not visible because distance < minimum search distance
					Message.print("PanoramaViewer", "Skip photo because 2D distance '" + dist2d + "' between photo location and focus location"
									+ " is less than '" + minSearchDistance + "' : "
									+ obj.toString());
					continue; // Next visible object
				}
			}
			visibleObjects.add(obj);
		}
		if (minSearchDistance > 0) {
			Message.print("PanoramaViewer", "Found " + visibleObjects.size() + " photo objects after checking the minimum search distance");
		}
		return visibleObjects.toArray(new ObjectWrapper[0]);
	}

	/**
	 * Find all photos at the given location.
	 *
	 * @param project Project
	 * @param photoType Photo type
	 * @param table Table
	 * @param coordinate Coordinate
	 * @param coordinateToCheckVisibility Coordinate to check visibility (can be {@code null})
	 * @param viewDefinition Reference view (can be {@code null})
	 * @param checkVisibility when {@code true}, check the visibility of the planar photos
	 * @param minSearchDistance When greater than 0, hide the photos within this range
	 * @param maxSearchDistance Maximum distance for searching photos
	 * @return Array of photo objects sorted by distance
	 * @throws Exception
	 */
	public static ObjectWrapper[] findNearPhotos(Project project,
			String photoType, I_DataSet table, CRSCoordinate coordinate,
			CRSCoordinate coordinateToCheckVisibility, ViewDefinition viewDefinition, boolean checkVisibility,
			double minSearchDistance,
			double maxSearchDistance) throws Exception {
		CRSCoordinate point2d;
		// Convert location to coordinate system of photo
		String crsId = table.getDataSetDescription().getCRS();
		point2d = coordinate.transformTo(crsId);
		Message.print("PanoramaViewer", "Finding near photos at " + point2d + " (maximum search distance = "
						+ maxSearchDistance + ")");
		// Convert to metric coordinate
		String metricCRSId = LocalGeoGraphicPlane.createMetricCRS(
				point2d.getCRS(), point2d.getCoordinate());
		// The local metric plane is centred on the search point, so the search distances below are
		// in metres around it.
		CRSCoordinate metrixCoordinate = point2d.transformTo(metricCRSId);
		CRSCoordinate locationToCheckVisibility;
		if (coordinateToCheckVisibility != null) {
			// Convert location to coordinate system of photo
			locationToCheckVisibility = coordinateToCheckVisibility.transformTo(crsId);
		} else {
			locationToCheckVisibility = point2d;
		}
		// Search in all margin bounds
		ObjectHolder[] objects = null;
		double maxDistance = maxSearchDistance;
		// Up to 5 passes with a radius growing linearly: maximum 20 gives radii 20, 40, 60, 80 and
		// 100. The first non-empty pass wins. A maximum of 0 repeats the same empty bounds.
		for (int i = 0; i < 5; i++) {
			Message.print("PanoramaViewer", "Margin bounds with search distance = " + maxDistance);
			SpatialBounds bounds;
			bounds = SpatialBounds.fromCoordinate(
					metrixCoordinate.getCoordinate(), maxDistance, maxDistance,
					maxDistance);
			bounds = bounds.transformToCRS(metricCRSId, crsId);
			Message.print("PanoramaViewer", "Fetch bounds are " + bounds);
			objects = table.filterObjects(new AreaFilter(bounds));
			// A null result and an empty result both count as no photos and widen the search.
			if (objects != null && objects.length > 0) {
				// Found photos in area, exit the loop
				break;
			}
			// Increase search distance
			maxDistance = maxDistance + maxSearchDistance;
		}
		// Found photos in area?
		if (objects != null && objects.length > 0) {
			Message.print("PanoramaViewer", "Found " + objects.length + " photo objects");
			// Found photo objects, filter photo by distance
			ObjectWrapper[] photoObjects = filterPhotosByDistance(project, ObjectWrapper.create(table.getOrbitClient(), objects), metrixCoordinate, minSearchDistance);
			// Check for visibility between photos?
			ObjectWrapper[] visibleObjects;
			Message.print("PanoramaViewer", "Photo type is : " + photoType);
			if (checkVisibility) {
				// Check visibility
				visibleObjects = PlanarPhotos.checkVisibilityPlanarPhotos(project, photoType, locationToCheckVisibility, photoObjects);
			} else {
				visibleObjects = photoObjects;
			}
			Message.print("PanoramaViewer", "Found " + visibleObjects.length + " visible photos");
			// Sort objects according to view position
			CRSCoordinate current;
			// Without a view definition the photos are sorted around the location in the table
			// CRS.
			if (viewDefinition != null) {
				current = coordinate.transformTo(viewDefinition.getCRS());
			} else {
				current = point2d;
			}
			// If the visibility check rejects every photo, the distance-filtered photos are
			// returned instead, so callers get an empty result only when the area itself had no
			// photos left.
			if (visibleObjects.length == 0) {
				// Sort the photos filtered by distance instead
				Arrays.sort(photoObjects, new DistanceComparator(project, current));
				return photoObjects;
			}
			// Sort visible objects
			Arrays.sort(visibleObjects, new DistanceComparator(project, current));
			return visibleObjects;
		} else {
			Message.print("PanoramaViewer", "Found 0 photo objects"
							+ " (increases the maximum search distance in preference panel)");
			// Return no photos
			return new ObjectWrapper[0];
		}
	}

	/**
	 * Find alternative photos for navigation (that correspond to search distance options).
	 *
	 * @param project Project
	 * @param table Table containing photo objects
	 * @param viewCoordinate View coordinate
	 * @param minSearchDistance Minimum distance between photo and view coordinate
	 * @param maxSearchDistance Maximum search distance
	 * @param maxAlternativePhotos Not used, at most 5 photos are returned
	 * @return Array of found photos ordered by distance (see {@link DistanceComparator})
	 * @throws Exception
	 */
	private static ObjectWrapper[] findAlternativePhotos(Project project,
			I_DataSet table, CRSCoordinate viewCoordinate, double minSearchDistance,
			double maxSearchDistance,
			int maxAlternativePhotos) throws Exception {
		// maxAlternativePhotos is ignored; the limit is fixed at 5 photos.
		CRSCoordinate point2d;
		// Get view location in data set CRS
		String crsId = table.getDataSetDescription().getCRS();
		point2d = viewCoordinate.transformTo(crsId);
		Message.print("PanoramaViewer", "Finding alternative photos at " + point2d + " (maximum search distance = "
						+ maxSearchDistance + " and max photos = " + 5 + ")");
		// Convert to metric coordinate
		String metricCRSId = LocalGeoGraphicPlane.createMetricCRS(
				point2d.getCRS(), point2d.getCoordinate());
		CRSCoordinate metrixCoordinate = point2d.transformTo(metricCRSId);
		// Search in all margin bounds
		ObjectHolder[] objects = null;
		double maxDistance = maxSearchDistance;
		for (int i = 0; i < 5; i++) {
			Message.print("PanoramaViewer", "Margin bounds with search distance = " + maxDistance);
			SpatialBounds bounds;
			bounds = SpatialBounds.fromCoordinate(
					metrixCoordinate.getCoordinate(), maxDistance, maxDistance,
					maxDistance);
			bounds = bounds.transformToCRS(metricCRSId, crsId);
			objects = table.filterObjects(new AreaFilter(bounds));
			// Each pass replaces objects with that pass's filtered result, so only the last pass
			// counts. Searching widens until 5 photos survive the minimum-distance filter or 5
			// passes are done.
			if (objects != null) {
				Message.print("PanoramaViewer", "Found " + objects.length + " photo objects");
				// Found photo objects, filter photo by distance
				objects = ObjectWrapper.create(filterPhotosByDistance(project,
						ObjectWrapper.create(table.getOrbitClient(), objects),
						metrixCoordinate, minSearchDistance));
				if (objects.length >= 5) {
					// Found at least 5 photos
					break;
				}
			}
			// Increase search distance
			maxDistance = maxDistance + maxSearchDistance;
		}
		// Found photos in area?
		if (objects != null && objects.length > 0) {
			Message.print("PanoramaViewer", "Found " + objects.length + " photo objects");
			ObjectWrapper[] objectArray = ObjectWrapper.create(table.getOrbitClient(), objects);
			// Sorted around the location in the table CRS, so clipping keeps the 5 nearest photos.
			Arrays.sort(objectArray, new DistanceComparator(project, point2d));
			// Clip array to keep only 5 elements
			objectArray = clipPhotos(objectArray, 5);
			Message.print("PanoramaViewer", "Clipped photos : " + objectArray.length + " (maximum photos = " + 5
							+ ")");
			return objectArray;
		} else {
			Message.print("PanoramaViewer", "Found 0 photo objects"
							+ " (increases the maximum search distance in preference panel)");
			// Return no photos
			return new ObjectWrapper[0];
		}
	}

	/**
	 * Check two ObjectWrapper if their model id and objectId are the same.
	 *
	 * @param objectWrapper1 The 1st ObjectWrapper
	 * @param objectWrapper2 The 2nd ObjectWrapper
	 * @return Return true or false.
	 */
	public static boolean checkTwoWrappersIfTheSame(ObjectWrapper objectWrapper1, ObjectWrapper objectWrapper2) {
		boolean checkIfTheSame = false;
		// Returns false whenever either wrapper is null, including when both are null.
		if (objectWrapper1 != null
				&& objectWrapper2 != null) {
			//Check if they have the same model id and object id
			if (objectWrapper1.getModelDefinition().getId() == objectWrapper2.getModelDefinition().getId()
					&& objectWrapper1.getObjectId() == objectWrapper2.getObjectId()) {
				checkIfTheSame = true;
			} else {
				checkIfTheSame = false;
			}
		} else {
			checkIfTheSame = false;
		}
		return checkIfTheSame;
	}
}
