package com.torvibex.app.ext.oblique.client.manager;

import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Properties;

/**
 * The oblique project manager. Manage opening and closing of the oblique
 * project.
 * 
 */

public final class ObliqueProjectManager {

	// The oblique view
	private ObliqueViewInterface view;
	// The list of photo projects
	private ArrayList<PhotoProject> photoProjects;
	// The image project
	private Project project;
	// The project CRS
	private String projectCRS;
	// The project bounds
	private SpatialBounds projectBounds;
	// The list of photo sets. Rear views are first.
	private PhotoSetDataType[] projects;
	// If true then the focus is locked
	private boolean focusLocked;
	// The position of center focus when projects are focused
	private OPoint3D focusPosition;
	// The position of last moved viewer
	private OPoint3D movePosition;
	// The latest moved viewer
	private ObliqueViewer moveViewer;

	/**
	 * Create the oblique project manager
	 * 
	 * @param view
	 */

	public ObliqueProjectManager(ObliqueViewInterface view) {
		super();
		this.view = view;
		photoProjects = new ArrayList<PhotoProject>();
	}

	/**
	 * Configure the render parameters of the PhotoSetDataType
	 * 
	 * @param photoSetDataType
	 */

	private static void configureRenderParameters(PhotoSetDataType photoSetDataType) {
		// Configure cannot close photo
		photoSetDataType.getPhoto1RenderParameters().setCanClose(false);
		// Configure marker
		photoSetDataType.getPhotoMarkerRenderParameters().setVisible(false);
	}

	/**
	 * Compute the project bounds
	 * 
	 * @param rearView
	 * @param frontView
	 * @param leftSideView
	 * @param rightSideView
	 */

	private void computeProjectBounds(PhotoSetDataType rearView, PhotoSetDataType frontView,
			PhotoSetDataType leftSideView, PhotoSetDataType rightSideView) {
		// Bounds are the union of the four photo sets, widened by a margin chosen from the largest
		// photo count. A count of 0 gives null bounds, which makes focusObliques do nothing; a
		// count of 1 gets 10000 and more get 1000. E.g. counts 0, 3, 1 and 2 give 3, so the margin
		// is 1000.
		try {
			projectBounds = new SpatialBounds();
			projectBounds.add(rearView.getSpatialBounds());
			projectBounds.add(frontView.getSpatialBounds());
			projectBounds.add(leftSideView.getSpatialBounds());
			projectBounds.add(rightSideView.getSpatialBounds());

			// Get the number of images in each projects
			int count = 0;
			if (count < rearView.getProject().getPhotoCount()) {
				count = rearView.getProject().getPhotoCount();
			}
			if (count < frontView.getProject().getPhotoCount()) {
				count = frontView.getProject().getPhotoCount();
			}
			if (count < rightSideView.getProject().getPhotoCount()) {
				count = rightSideView.getProject().getPhotoCount();
			}
			if (count < leftSideView.getProject().getPhotoCount()) {
				count = leftSideView.getProject().getPhotoCount();
			}

			// No oblique image so null
			if (count == 0) {
				projectBounds = null;
				return;
			}

			// Add a margin
			if (count == 1) {
				projectBounds.extendMargin(10000.0, false);
			} else {
				projectBounds.extendMargin(1000.0, false);
			}

		} catch (Exception e) {
			// On failure, projectBounds keeps whatever had been built before the error.
			Message.printError("ObliqueProjectManager", e, "error while set project bounds");
		}
	}

	/**
	 * Query the oblique photo projects and sort them into the photo sets.
	 * 
	 * @param obliqueDataType
	 * @param focus
	 * @param direction
	 */

	public final void queryPhotoProjects(ObliqueDataType obliqueDataType, boolean focus, String[] direction) {

		if (obliqueDataType == null) {
			return;
		}

		try {

			// This needs openProject to have filled projects in N, S, W, E order. The old photos
			// are cleared so the query starts from empty sets.
			PhotoSetDataType rearPhotoSet = projects[0];
			rearPhotoSet.getProject().getPhotoModel().clearObjects();

			PhotoSetDataType frontPhotoSet = projects[1];
			frontPhotoSet.getProject().getPhotoModel().clearObjects();

			PhotoSetDataType leftSidePhotoSet = projects[2];
			leftSidePhotoSet.getProject().getPhotoModel().clearObjects();

			PhotoSetDataType rightSidePhotoSet = projects[3];
			rightSidePhotoSet.getProject().getPhotoModel().clearObjects();

			// Model definition 1 of the planar dataset describes the photos, the same one
			// openProject uses.
			I_DataSet photoDataSet = obliqueDataType.getProject().getDataSet("Planar");
			ModelDefinition photoModelDefinition = photoDataSet.getModelDefinition((long) 1);

			// Query the model content to find relevant cameras
			runPhotoQuery(obliqueDataType, project, photoProjects, photoModelDefinition, rearPhotoSet, frontPhotoSet,
					leftSidePhotoSet, rightSidePhotoSet, projectCRS, focus, direction);

			// Compute the bounds
			computeProjectBounds(rearPhotoSet, frontPhotoSet, leftSidePhotoSet, rightSidePhotoSet);

		} catch (Exception e) {
			Message.printError("ObliqueProjectManager", e, "Query photo projects");
		}

	}

	/**
	 * Query the oblique photo projects and sort them into the photo sets.
	 * 
	 * @param obliqueDataType
	 * @param project
	 * @param photoProjects
	 * @param photoModelDefinition
	 * @param rearPhotoSet
	 * @param frontPhotoSet
	 * @param leftSidePhotoSet
	 * @param rightSidePhotoSet
	 * @param projectCRS
	 * @param focus
	 * @param direction
	 */

	private static void runPhotoQuery(ObliqueDataType obliqueDataType, Project project,
			ArrayList<PhotoProject> photoProjects, ModelDefinition photoModelDefinition,
			PhotoSetDataType rearPhotoSet, PhotoSetDataType frontPhotoSet, PhotoSetDataType leftSidePhotoSet,
			PhotoSetDataType rightSidePhotoSet, String projectCRS, boolean focus, String[] direction) {
		try {

			Message.print("ObliqueProjectManager", "Execute the query : " + focus);

			// Sort the photos by the selected camera names
			if (!focus) {
				ViewDirection.sortPhotosByCamera(photoProjects, rearPhotoSet, frontPhotoSet, leftSidePhotoSet,
						rightSidePhotoSet, direction);
				return;
			}

			// Both direction sorts need the model definition; without it the sets stay empty.
			if (photoModelDefinition == null) {
				return;
			}

			// Footprint found ?
			I_DataSet footprintDataSet = obliqueDataType.getFootprintsDataSet();
			Message.print("ObliqueProjectManager", "Footprint dataset : " + footprintDataSet);
			if (footprintDataSet != null) {
				Model footprintModel = obliqueDataType.getFootprintsModel();
				// Sort using footprints
				ViewDirection.sortPhotosByDirection(footprintModel, photoProjects, rearPhotoSet, frontPhotoSet,
						leftSidePhotoSet, rightSidePhotoSet);
				return;
			}

			// Sort by direction using a dummy project built from the
			// model definition
			PhotoProject photoProjectLoad = new PhotoProject("dummy", projectCRS, Model.create(photoModelDefinition));

			// Reference pan
			double referencePan = Numbers.getDouble(project.getPropertyReferencePan(), 0.0);
			// Reference pan defaults to 0.0 and near margin to 10.0 when the project does not set
			// them.
			Message.print("ObliqueProjectManager", "Reference pan : " + referencePan);

			// Near margin
			double nearMargin = Numbers.getDouble(project.getPropertyNearMargin(), 10.0);
			Message.print("ObliqueProjectManager", "Near margin : " + nearMargin);

			ViewDirection.sortPhotosByDirection(photoProjectLoad, photoProjects, rearPhotoSet, frontPhotoSet,
					leftSidePhotoSet, rightSidePhotoSet, referencePan, nearMargin);

		} catch (Exception e) {
			Message.printError("ObliqueProjectManager", e, "Query photo projects");
		}

	}

	/**
	 * Open project
	 * 
	 * @param obliqueDataType
	 */

	public final void openProject(ObliqueDataType obliqueDataType) {
		try {

			project = obliqueDataType.getProject();
			Message.print("ObliqueProjectManager", "Opening oblique project '"
					+ project.getProjectFileName() + "'");

			// Cleared so that reopening does not keep the photo projects of the previous project.
			photoProjects.clear();

			// Get the planar photo dataset
			I_DataSet photoDataSet = project.getDataSet("Planar");
			if (photoDataSet == null) {
				Message.printWarning("ObliqueProjectManager", "No planar dataset available!");
				return;
			}

			// Get the photo models
			Model[] photoModels = photoDataSet.getModels();
			ModelDefinition planarModelDefinition = photoDataSet.getModelDefinition((long) 1);

			// Project CRS
			projectCRS = photoDataSet.getDataSetDescription().getCRS();
			Message.print("ObliqueProjectManager", "CRS project is '" + projectCRS + "'");

			// Get number of models
			Message.print("ObliqueProjectManager", "Number of models : " + photoModels.length);

			// Create a photo sets
			for (int i = 0; i < photoModels.length; i++) {
				// Each planar model becomes its own photo project in the project CRS.
				PhotoProject photoProject = new PhotoProject("dummy", projectCRS, photoModels[i]);
				photoProjects.add(photoProject);
			}

			// Get rear view
			ObliqueViewer obliqueViewer = null;
			// The same viewer variable is reused for all four directions. Without a view it stays
			// null, and the sets are not added to any viewer.
			if (view != null) {
				obliqueViewer = view.getObliqueViewer("N");
			}
			PhotoSetDataType rearPhotoSet = null;
			// Without a model definition the sets are created with no CRS or definition; their CRS
			// is set after the query.
			if (planarModelDefinition == null) {
				rearPhotoSet = new PhotoSetDataType(
						new DataSetLocation("PhotoSet", "N", null), new Properties());
			} else {
				rearPhotoSet = new PhotoSetDataType(
						new DataSetLocation("PhotoSet", "N", null), new Properties(),
						projectCRS, planarModelDefinition);
			}
			configureRenderParameters(rearPhotoSet);
			if (obliqueViewer != null) {
				obliqueViewer.getOrbitClient().addDataType(rearPhotoSet);
			}
			ArrayList<PhotoSetDataType> photoSets = new ArrayList<PhotoSetDataType>();
			photoSets.add(rearPhotoSet);

			// Get front view
			if (view != null) {
				obliqueViewer = view.getObliqueViewer("S");
			}
			PhotoSetDataType frontPhotoSet = null;
			if (planarModelDefinition == null) {
				frontPhotoSet = new PhotoSetDataType(
						new DataSetLocation("PhotoSet", "S", null), new Properties());
			} else {
				frontPhotoSet = new PhotoSetDataType(new DataSetLocation("PhotoSet",
						"S", null), new Properties(), projectCRS, planarModelDefinition);
			}
			configureRenderParameters(frontPhotoSet);
			if (obliqueViewer != null) {
				obliqueViewer.getOrbitClient().addDataType(frontPhotoSet);
			}
			photoSets.add(frontPhotoSet);

			// Get left side view
			if (view != null) {
				obliqueViewer = view.getObliqueViewer("W");
			}
			PhotoSetDataType leftSidePhotoSet = null;
			if (planarModelDefinition == null) {
				leftSidePhotoSet = new PhotoSetDataType(new DataSetLocation("PhotoSet",
						"W", null), new Properties());
			} else {
				leftSidePhotoSet = new PhotoSetDataType(new DataSetLocation("PhotoSet",
						"W", null), new Properties(), projectCRS, planarModelDefinition);
			}
			configureRenderParameters(leftSidePhotoSet);
			if (obliqueViewer != null) {
				obliqueViewer.getOrbitClient().addDataType(leftSidePhotoSet);
			}
			photoSets.add(leftSidePhotoSet);

			// Get right side view
			if (view != null) {
				obliqueViewer = view.getObliqueViewer("E");
			}
			PhotoSetDataType rightSidePhotoSet = null;
			if (planarModelDefinition == null) {
				rightSidePhotoSet = new PhotoSetDataType(new DataSetLocation("PhotoSet",
						"E", null), new Properties());
			} else {
				rightSidePhotoSet = new PhotoSetDataType(new DataSetLocation("PhotoSet",
						"E", null), new Properties(), projectCRS, planarModelDefinition);
			}
			configureRenderParameters(rightSidePhotoSet);
			if (obliqueViewer != null) {
				obliqueViewer.getOrbitClient().addDataType(rightSidePhotoSet);
			}
			photoSets.add(rightSidePhotoSet);

			// Index order 0 to 3 is N, S, W, E (rear, front, left, right). getProject and
			// queryPhotoProjects rely on this order.
			projects = photoSets.toArray(new PhotoSetDataType[0]);

			// Without a view, photos are sorted by direction and no camera name is preselected.
			boolean focus = true;
			String[] direction = new String[] { null, null, null, null };

			if (view != null) {
				// Focus on image centers ?
				focus = view.byImageDirection();
				direction = view.getSelectedCameraNames();
			}

			// Query the model content to find relevant cameras
			runPhotoQuery(obliqueDataType, project, photoProjects, planarModelDefinition, rearPhotoSet,
					frontPhotoSet, leftSidePhotoSet, rightSidePhotoSet, projectCRS, focus, direction);

			// The CRS is set after the query, so sets created without a model definition also end
			// up in the project CRS.
			rearPhotoSet.getProject().setCRS(projectCRS);
			frontPhotoSet.getProject().setCRS(projectCRS);
			rightSidePhotoSet.getProject().setCRS(projectCRS);
			leftSidePhotoSet.getProject().setCRS(projectCRS);

			// Compute the bounds
			computeProjectBounds(rearPhotoSet, frontPhotoSet, leftSidePhotoSet, rightSidePhotoSet);

			if (view != null) {
				// Add this to prevent display of markers
				for (PhotoSetDataType photoSet : projects) {
					photoSet.getPhotoMarkerRenderParameters().setVisible(false);
				}
			}

		} catch (Exception e) {
			Message.printError("ObliqueProjectManager", e, "Error while open project.");
		}
	}

	/**
	 * Close project
	 */

	public final void closeProject() {
		try {

			Message.print("ObliqueProjectManager", "Closing oblique project");

			// Data types are removed from their viewers before the viewers are closed.
			if (view != null) {

				ObliqueViewer obliqueViewer = view.getObliqueViewer("N");
				if (obliqueViewer != null) {
					obliqueViewer.getOrbitClient().removeDataType(
							getProject("N"));
				}

				obliqueViewer = view.getObliqueViewer("S");
				if (obliqueViewer != null) {
					obliqueViewer.getOrbitClient().removeDataType(
							getProject("S"));
				}

				obliqueViewer = view.getObliqueViewer("W");
				if (obliqueViewer != null) {
					obliqueViewer.getOrbitClient().removeDataType(
							getProject("W"));
				}

				obliqueViewer = view.getObliqueViewer("E");
				if (obliqueViewer != null) {
					obliqueViewer.getOrbitClient().removeDataType(
							getProject("E"));
				}

				// Close the viewers
				for (ObliqueViewer obliqueViewer2 : view.getObliqueViewers()) {
					obliqueViewer2.clearLayersAndPhoto();
				}

			}

			// Clearing projects makes getProject(name) return null. Clearing the CRS and bounds
			// makes focusObliques do nothing until the next open.
			projects = null;
			projectCRS = null;
			projectBounds = null;
			photoProjects.clear();

		} catch (Exception e) {
			Message.printError("ObliqueProjectManager", e, "Error while close project.");
		}
	}

	/**
	 * Get the Image project
	 * 
	 * @return the project
	 */

	public final Project getProject() {
		return project;
	}

	/**
	 * Get project CRS property
	 * 
	 * @return The projectCRS property
	 */

	public final String getProjectCRS() {
		return projectCRS;
	}

	/**
	 * Get the position of center focus when oblique projects are focused.
	 * 
	 * @return The position
	 */

	public final CRSCoordinate getFocusPosition() {
		// This is null until a focus has been accepted. Otherwise each call returns a new
		// coordinate in the project CRS.
		if (focusPosition == null) {
			return null;
		}
		return new CRSCoordinate(projectCRS, focusPosition.getCoordinate());
	}

	/**
	 * Set the position of center focus when oblique projects are focused.
	 * 
	 * @param focusPosition
	 */

	public final void setFocusPosition(OPoint3D focusPosition) {
		this.focusPosition = focusPosition;
	}

	/**
	 * Get the position of last moved viewer
	 * 
	 * @return The position
	 */

	public final CRSCoordinate getMovePosition() {
		if (movePosition == null) {
			return null;
		}
		return new CRSCoordinate(projectCRS, movePosition.getCoordinate());
	}

	/**
	 * Get the latest moved viewer
	 * 
	 * @return The viewer
	 */

	public final ObliqueViewer getMoveObliqueViewer() {
		return moveViewer;
	}

	/**
	 * Set the position of last moved viewer
	 * 
	 * @param movePosition
	 * @param moveViewer
	 */

	public final void setMovePosition(OPoint3D movePosition, ObliqueViewer moveViewer) {
		this.movePosition = movePosition;
		this.moveViewer = moveViewer;
	}

	/**
	 * Get the array containing the photo sets. Order is rear, front, left side
	 * and right side
	 * 
	 * @return The photo sets
	 */

	public final PhotoSetDataType[] getProjects() {
		return projects;
	}

	/**
	 * Get the project from its name
	 * 
	 * @param cameraName
	 * @return The project
	 */

	public final PhotoSetDataType getProject(String cameraName) {

		if (projects == null) {
			return null;
		}

		// Camera names are matched case-insensitively; an unknown name gives null.
		if (cameraName.equalsIgnoreCase("N")) {
			return projects[0];
		}

		if (cameraName.equalsIgnoreCase("S")) {
			return projects[1];
		}

		if (cameraName.equalsIgnoreCase("W")) {
			return projects[2];
		}

		if (cameraName.equalsIgnoreCase("E")) {
			return projects[3];
		}

		return null;
	}

	/**
	 * Lock/Unlock the focus. When the focus is locked, the views are not
	 * focused.
	 * 
	 * @param focus
	 */

	public final void setFocus(boolean focus) {
		// Passing true locks the focus, and focusObliques then ignores every request.
		focusLocked = focus;
	}

	/**
	 * Focus obliques to position
	 * 
	 * @param focusPosition
	 */

	final void focusObliques(OPoint3D focusPosition) {

		// These checks come before the position is stored, so a locked or unopened manager keeps
		// its previous focus position.
		if (focusLocked) {
			return;
		}

		if (projectCRS == null) {
			return;
		}
		if (projectBounds == null) {
			return;
		}

		// Keep the focus position
		this.focusPosition = focusPosition;

		if (view == null) {
			return;
		}

		// Outside the project bounds, every viewer is cleared instead of focused.
		if (!projectBounds.containsXY(this.focusPosition.getX(), this.focusPosition.getY())) {

			Message.print("ObliqueProjectManager", "Clear obliques");

			// Focus to null
			for (int i = 0; i < view.getObliqueViewers().length; i++) {
				ObliqueViewer obliqueViewer = view.getObliqueViewers()[i];
				obliqueViewer.clearCurrentPhoto();
			}

		} else {

			Message.print("ObliqueProjectManager", "Obliques focus to " + this.focusPosition);

			// Focus
			for (int i = 0; i < view.getObliqueViewers().length; i++) {
				ObliqueViewer obliqueViewer = view.getObliqueViewers()[i];
				obliqueViewer.focusTo(projectCRS, this.focusPosition, null);
			}

		}

		Message.print("ObliqueProjectManager", "Done");

	}

}
