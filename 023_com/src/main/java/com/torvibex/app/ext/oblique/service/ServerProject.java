package com.torvibex.app.ext.oblique.service;

import com.torvibex.app.ext.oblique.client.manager.ObliqueProjectManager;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

/**
 * A server side oblique project. The ObliqueProjectManager is loaded lazily
 * on first use, which takes some time.
 *
 */
public final class ServerProject {

	/**
	 * Set once by the constructor; every getter reads the name and project file from it.
	 */
	private ProjectDeclaration declaration;
	private String projectFileName;
	/**
	 * Guards loading in ensureLoaded and clearing in unloadProject. A non-null projectManager lets
	 * ensureLoaded return without taking it.
	 */
	private Object lock = new Object();
	private ObliqueDataType dataType;
	private volatile ObliqueProjectManager projectManager;
	/***
	 * Last access time. Checked by checkUnloadProject.
	 */
	private long lastAccessTime;
	
	public ServerProject(ProjectDeclaration declaration)
			throws Exception {
		super();
		this.declaration = declaration;
		this.projectFileName = Settings.replaceMetaMappings(declaration
				.getProjectFile());
	}

	public final void close(){
		if (dataType != null){
			dataType.close();
		}
		dataType = null;
	}
	
	public final ProjectDeclaration getDeclaration() {
		return declaration;
	}

	public final String getName() {
		return declaration.getName();
	}

	/**
	 * Records the access time on every call, even when the project is already open, so
	 * checkUnloadProject measures time since last use. The manager is tested again inside the lock
	 * so two threads arriving together open the project only once.
	 */
	private void ensureLoaded() {
		lastAccessTime = System.currentTimeMillis();
		if (projectManager != null)
			return;

		synchronized (lock) {
			try {
				if (projectManager != null)
					return;
				Message.print("ServerProject",
						"Loading project '" + getName() + "'");
				Message.print("ServerProject", "Project file is '"
						+ projectFileName + "'");

				// Open the project data type.
				dataType = ObliqueDataType.openProject(declaration,
						null, null, null, null);

				// Open the project manager for the project.
				ObliqueProjectManager pm = new ObliqueProjectManager(
						null);
				pm.openProject(dataType);

				// Load the projections
				for (PhotoSetDataType dt : pm.getProjects()) {
					dt.getProject().createPhotoProjections(null);
				}
				projectManager = pm;

			} catch (Exception ex) {
				if (dataType != null) {
					try {
						dataType.close();
					} catch (Exception e) {
						Message.printError("ServerProject", e,
								"Error while closing project.");
					}
					dataType = null;
				}
				// Failures are rethrown unchecked so the getters built on this need not declare
				// exceptions.
				throw new RuntimeException("ServerProject : Error while "
						+ "opening project", ex);
			}
		}
	}

	/***
	 * Memory management.
	 */
	public final void unloadProject() {
		synchronized (lock) {
			Message.print("ServerProject", "Unloading project '" + getName()
					+ "'");
			// The field is cleared before closing, so the next ensureLoaded reopens the project
			// even if closing throws. The manager is closed before the data type it was opened on.
			ObliqueProjectManager pm = projectManager;
			projectManager = null;
			try {
				if (pm != null) {
					try {
						pm.closeProject();
					} catch (Exception e) {
						throw new RuntimeException("ServerProject : Error while "
								+ "closing project manager", e);
					}
				}
			} finally {
				// Also reached when closing the manager throws.
				ObliqueDataType dt = dataType;
				dataType = null;
				if (dt != null) {
					try {
						dt.close();
					} catch (Exception e) {
						throw new RuntimeException("ServerProject : Error while "
								+ "closing project", e);
					}
				}
			}
		}
	}

	/**
	 * A project never accessed (lastAccessTime 0) is left alone. Example: ttl 1 800 000 ms with
	 * the last access 2 000 000 ms ago unloads it. Unloading does not reset lastAccessTime, so
	 * every later check past the ttl calls unloadProject again.
	 */
	public final void checkUnloadProject(long currentTime, long ttl) {
		if (lastAccessTime == 0)
			return;

		if (currentTime - lastAccessTime < ttl)
			return;

		unloadProject();
	}

	private ObliqueProjectManager getLoadedProjectManager() {
		synchronized (lock) {
			ensureLoaded();
			return projectManager;
		}
	}

	public final void addMemoryUse(MemoryUse mu) {}

	/***
	 * Get the project data type.
	 */
	public final ObliqueDataType getDataType() {
		synchronized (lock) {
			ensureLoaded();
			return dataType;
		}
	}

	/***
	 * Get the project we can use.
	 */
	public final Project getProject() {
		return getLoadedProjectManager().getProject();
	}

	/***
	 * Get the project file name.
	 */
	public final String getProjectFileName() {
		return projectFileName;
	}

	public final String getProjectCRS() {
		return getLoadedProjectManager().getProjectCRS();
	}

	/***
	 * Get the project.
	 */
	public final PhotoSetDataType getProject(String name) {
		return getLoadedProjectManager().getProject(name);
	}

	/***
	 * Reference Z value.
	 */
	public final double getReferenceZ() {
		Project project = getLoadedProjectManager()
				.getProject();
		// 0.0 is the default passed when the property gives no number.
		return Numbers
				.getDouble(project.getPropertyReferenceZ(), 0.0);
	}

	/***
	 * Find photo file name.
	 */
	public final String getPhotoFileName(String photoID) throws Exception {
		// getDataType loads the project if needed. Only the "Planar" photo dataset is searched.
		// Each missing step logs an error and returns null rather than throwing.
		I_DataSet dataset = getDataType().getProject().getPhotoDataSet(
				"Planar");
		if (dataset == null) {
			Message.printError("ServerProject", "The photo dataset "
					+ "is not found");
			return null;
		}
		ObjectWrapper wrapper = Project.findPhotoInDataSet(
				dataset, photoID);
		if (wrapper == null) {
			Message.printError("ServerProject", "The photo is not "
					+ "found");
			return null;
		}
		String[] names = getDataType().getProject()
				.getType().getPhotoImageFileNames(wrapper);
		if (names == null || names.length == 0) {
			Message.printError("ServerProject", "The photo has no "
					+ "filename(s)");
			return null;
		}
		// When several image files exist, only the first is returned.
		return names[0];
	}

	/***
	 * Get a photo image orientation.
	 */
	public final Integer getPhotoImageOrientation(String photoID)
			throws Exception {
		I_DataSet dataset = getDataType().getProject().getPhotoDataSet(
				"Planar");
		if (dataset == null) {
			Message.printError("ServerProject", "The photo dataset "
					+ "is not found");
			return null;
		}
		ObjectWrapper wrapper = Project.findPhotoInDataSet(
				dataset, photoID);
		if (wrapper == null) {
			Message.printError("ServerProject", "The photo is not "
					+ "found");
			return null;
		}
		// The found object is rewrapped as a DataSetObject, the form PhotoProject reads the
		// orientation from.
		DataSetObject photo = new DataSetObject(
				wrapper.getDataSet(), wrapper.getModelDefinition(),
				wrapper.getObject());
		Integer orientation = PlanarCamera.parseImageOrientation(PhotoProject
				.getImageOrientation(photo));
		return orientation;
	}

	/***
	 * Find the best photo (uses its footprint to look at it).
	 */
	public static int findBestPhoto(DataSet footprintDataSet,
			PhotoProject project, OBounds2D area, double tolerance) {
		SpatialBounds bounds;
		// Returns a photo index in project order, or -1 when no footprint overlaps the area or the
		// search fails.
		bounds = area.toSpatialBounds();
		Map<String, SpatialObject> bestFitList;
		SpatialRestriction restriction = SpatialRestriction
				.create(ViewDefinition.createForBounds(bounds,
						project.getCRS()));

		try {
			// Load the list of photo (small attributes only).
			ModelDefinition footprintModel = footprintDataSet
					.getModelDefinition(1L);

			SpatialInformationObject[] overlappingObjects = footprintDataSet
					.getObjects(footprintModel.getId(), null, restriction,
							null);

			Message.printDebug("ServerProject", "Found "
					+ overlappingObjects.length + " overlapping footprints.");

			// Create a list of best to fit footprints
			bestFitList = new HashMap<String, SpatialObject>(
					overlappingObjects.length);

			for (SpatialInformationObject obj : overlappingObjects) {
				// Footprints are keyed by OG_PHOTO_ID. A duplicate ID keeps the last footprint
				// read.
				bestFitList.put((String) obj.getAttribute(footprintModel,
						"Attributes",
						"OG_PHOTO_ID"), obj
						.getSpatialObject());
			}

		} catch (Exception ex) {
			Message.printError("ServerProject", ex,
					"Error searching footprints dataset.");
			return -1;
		}

		// Find the best photo.
		int bestPhoto = -1;
		// bestDistance is only compared once bestPhoto >= 0. On equal distances the lower index
		// wins.
		double bestDistance = 0.0;
		int pos;
		// We test every photo from the project, but only photos
		// with a footprint that intersects our search bounds will
		// get a footprint.
		for (pos = 0; pos < project.getPhotoCount(); pos++) {
			DataSetObject photo = project.getPhoto(pos);
			String photoID = PhotoProject.getPhotoId(photo);
			SpatialObject footprint = bestFitList.get(photoID);
			if (footprint != null) {
				// Distance du milieu de la photo.
				double distance = CoordinateUtils.distance2D(
						bounds.getCenter2D(), footprint.getCentroid());
				if (bestPhoto < 0 || distance < bestDistance) {
					bestPhoto = pos;
					bestDistance = distance;
				}
			}
		}

		return bestPhoto;
	}

	/***
	 * Find the best photo (uses the footprint to look at it).
	 */
	public static int findBestPhoto(DataSet footprintDataSet,
			PhotoProject project, OPoint3D point3d) {
		// The margin gives the single point a non-empty extent, so the restriction can match
		// footprints that contain it.
		SpatialBounds bounds = new SpatialBounds();
		bounds.addCoordinate(point3d.getCoordinate());
		bounds.extendMargin(1e-6, false);
		ViewDefinition vd = new ViewDefinition(1, 1, 0,
				3779.5275590551178);
		vd.setBoundsSystemArea(bounds);
		vd.setClip(bounds);
		vd.setCRS(project.getCRS());

		SpatialRestriction restriction = SpatialRestriction.create(vd);
		Map<String, SpatialObject> bestFitList;

		try {
			// Load the list of photo (small attributes only).
			ModelDefinition footprintModel = footprintDataSet
					.getModelDefinition(1L);

			SpatialInformationObject[] overlappingObjects = footprintDataSet
					.getObjects(footprintModel.getId(), null, restriction,
							null);

			Message.printDebug("ServerProject", "Found "
					+ overlappingObjects.length + " overlapping footprints.");

			// Create a list of best to fit footprints
			bestFitList = new HashMap<String, SpatialObject>(
					overlappingObjects.length);

			for (SpatialInformationObject obj : overlappingObjects) {
				bestFitList.put((String) obj.getAttribute(footprintModel,
						"Attributes",
						"OG_PHOTO_ID"), obj
						.getSpatialObject());
			}

		} catch (Exception ex) {
			Message.printError("ServerProject", ex,
					"Error searching footprints dataset.");
			return -1;
		}

		// Find the best photo.
		int bestPhoto = -1;
		double bestDistance = 0.0;
		int pos;
		// We test every photo from the project, but only photos
		// with a footprint that intersects our search bounds will
		// get a footprint.
		for (pos = 0; pos < project.getPhotoCount(); pos++) {
			DataSetObject photo = project.getPhoto(pos);
			String photoID = PhotoProject.getPhotoId(photo);
			SpatialObject footprint = bestFitList.get(photoID);
			if (footprint != null) {
				// Distance du milieu de la photo.
				double distance = CoordinateUtils.distance2D(
						point3d.getCoordinate(), footprint.getCentroid());
				if (bestPhoto < 0 || distance < bestDistance) {
					bestPhoto = pos;
					bestDistance = distance;
				}
			}
		}

		return bestPhoto;
	}

	/***
	 * Find the best photo (uses the photo projection to determine it). The
	 * photo that covers point3d the best way is returned.
	 */
	public static int findBestPhotoProject(DataSet footprintDataSet,
			PhotoProject project, OPoint3D point3d) {
		// Find the best photo.
		int bestPhoto = -1;
		double bestDistance = 0.0;
		int pos;
		// Every photo whose projection contains the point is a candidate;
		// the one with the point closest to the camera origin wins.
		for (pos = 0; pos < project.getPhotoCount(); pos++) {
			PhotoProjection projection = project.getPhotoProjection(pos);
			// A fresh buffer per photo, so a miss cannot reuse the previous photo's pixel.
			BufferPixelPosition bpp = BufferPixelPosition.create();
			boolean match = projection.getPixelPositionWorld(
					point3d.copy(true), bpp, true);
			if (match) {
				Message.printDebug("ServerProject",
						point3d.toString() + " " + projection.getPosition()
								+ " " + bpp.ix + "," + bpp.iy);
				PlanarCamera camera = (PlanarCamera) projection
						.getCamera();
				// Lower origin distance at the hit pixel wins; ties keep the earlier index.
				double distance = camera.getOriginDistance(new Point(bpp
						.getXi(), bpp.getYi()));
				if (bestPhoto < 0 || distance < bestDistance) {
					bestPhoto = pos;
					bestDistance = distance;
				}
			}
		}

		return bestPhoto;
	}

	/***
	 * Find photo.
	 */
	public static int findPhoto(PhotoProject project, String photoID) {
		int pos;
		for (pos = 0; pos < project.getPhotoCount(); pos++) {
			DataSetObject photo = project.getPhoto(pos);
			String photoID2 = PhotoProject.getPhotoId(photo);
			// Case-insensitive; returns the first match, or -1 when none matches.
			if (photoID2.equalsIgnoreCase(photoID))
				return pos;
		}

		return -1;
	}


}
