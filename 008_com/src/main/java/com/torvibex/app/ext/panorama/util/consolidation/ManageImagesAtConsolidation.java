package com.torvibex.app.ext.panorama.util.consolidation;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The images of a run marked to be deleted at its consolidation. The marks of a run are kept in
 * a file of its directory ({@value #FILE_NAME}): one entry an image, with its type (Panorama or
 * Planar), its photo id and its position, so the viewers can show where the deleted images were.
 */
public final class ManageImagesAtConsolidation {

	/** File name of the images to delete, in the directory of a run. */
	public static final String FILE_NAME = "deleted_images.xml";

	/*
	 * One image marked.
	 */
	private static final class Mark {
		final String type;
		final String photoId;
		final CRSCoordinate position;

		Mark(final String type, final String photoId, final CRSCoordinate position) {
			this.type = type;
			this.photoId = photoId;
			this.position = position;
		}
	}

	// The viewer
	private final PanoramaViewer panoramaViewer;

	// The images marked in the current run, by photo id
	private final LinkedHashMap<String, Mark> marks = new LinkedHashMap<String, Mark>();

	/**
	 * Constructor.
	 *
	 * @param panoramaViewer the viewer whose runs are consolidated
	 */
	public ManageImagesAtConsolidation(final PanoramaViewer panoramaViewer) {
		this.panoramaViewer = panoramaViewer;
	}

	/**
	 * Get the file of the images to delete of a run.
	 *
	 * @param projectFile run file
	 * @return file, whether it exists or not
	 */
	public static File getDeletedImagesFile(final File projectFile) {
		return new File(projectFile.getAbsoluteFile().getParentFile(), FILE_NAME);
	}

	/*
	 * Read the marks of a run.
	 */
	private static LinkedHashMap<String, Mark> read(final File projectFile) {
		final LinkedHashMap<String, Mark> result = new LinkedHashMap<String, Mark>();
		if (projectFile == null) return result;
		final File file = getDeletedImagesFile(projectFile);
		if (!file.isFile()) return result;
		final DataKey root = DataKeyStore.readFile2(file.getPath());
		if (root == null) return result;
		for (DataKey image : root.getChildren("Image")) {
			final String photoId = image.getChildValue("PhotoId", null);
			if (photoId == null) continue;
			final String crs = image.getChildValue("CRS", null);
			final CRSCoordinate position = crs == null ? null : new CRSCoordinate(crs, new Coord3dDouble(
					image.getChildDoubleValue("X", 0.0), image.getChildDoubleValue("Y", 0.0), image.getChildDoubleValue("Z", 0.0)));
			result.put(photoId, new Mark(image.getChildValue("Type", ""), photoId, position));
		}
		return result;
	}

	/*
	 * Write the marks of a run (no file without marks).
	 */
	private static void write(final File projectFile, final LinkedHashMap<String, Mark> marks) throws Exception {
		final File file = getDeletedImagesFile(projectFile);
		if (marks.isEmpty()) {
			if (file.exists() && !file.delete()) Message.printWarning("ManageImagesAtConsolidation", "Can't delete " + file);
			return;
		}
		final DataKey root = new DataKey("DeletedImages", "");
		for (Mark mark : marks.values()) {
			final DataKey image = new DataKey("Image", "");
			image.addChild(new DataKey("Type", mark.type));
			image.addChild(new DataKey("PhotoId", mark.photoId));
			if (mark.position != null) {
				image.addChild(new DataKey("CRS", mark.position.getCRS()));
				image.addChild(new DataKey("X", "" + mark.position.getCoordinate().getX()));
				image.addChild(new DataKey("Y", "" + mark.position.getCoordinate().getY()));
				image.addChild(new DataKey("Z", "" + mark.position.getCoordinate().getZ()));
			}
			root.addChild(image);
		}
		DataKeyStore.writeFile2(file.getPath(), "Images deleted at consolidation", root);
	}

	/**
	 * Get the photo ids of the images of one type marked in a run.
	 *
	 * @param projectFile run file
	 * @param type        "Panorama" or "Planar"
	 * @return photo ids (empty when none)
	 */
	public static ArrayList<String> getListWithDeletedPhotoIds(final File projectFile, final String type) {
		final ArrayList<String> ids = new ArrayList<String>();
		for (Mark mark : read(projectFile).values()) {
			if (type == null || type.equalsIgnoreCase(mark.type)) ids.add(mark.photoId);
		}
		return ids;
	}

	/**
	 * Checks if the mark of an image may be drawn: the viewer manages the images of its run and
	 * the image is marked there.
	 *
	 * @param panoramaViewer viewer
	 * @param photoId        photo id of the image
	 * @return true when the mark may be drawn
	 */
	public static boolean canShowDeletedImages(final PanoramaViewer panoramaViewer, final String photoId) {
		if (panoramaViewer == null || photoId == null) return false;
		final ManageImagesAtConsolidation manager = panoramaViewer.getManageImagesAtConsolidation();
		return manager != null && manager.marks.containsKey(photoId);
	}

	/**
	 * Read the marks of the current run of the viewer.
	 */
	public void fillInTheListWithDeletedImages() {
		marks.clear();
		final Project project = panoramaViewer.getProject();
		if (project == null) return;
		marks.putAll(read(project.getProjectFile()));
		Message.print("ManageImagesAtConsolidation", "Number of images deleted at consolidation = " + marks.size());
	}

	/**
	 * Get the images marked in the current run, with their positions.
	 *
	 * @return positions by photo id (images without position are left out)
	 */
	public HashMap<String, CRSCoordinate> getDeletedImages() {
		final HashMap<String, CRSCoordinate> images = new HashMap<String, CRSCoordinate>();
		for (Mark mark : marks.values()) if (mark.position != null) images.put(mark.photoId, mark.position);
		return images;
	}

	/**
	 * Checks if an image is marked.
	 *
	 * @param mappingResource run file, or null for the current run
	 * @param photoId         photo id of the image
	 * @return true when marked
	 */
	public boolean isImageDeleted(final String mappingResource, final String photoId) {
		if (photoId == null) return false;
		final Project project = panoramaViewer.getProject();
		if (mappingResource == null || (project != null
				&& new File(mappingResource).getAbsoluteFile().equals(project.getProjectFile().getAbsoluteFile()))) {
			return marks.containsKey(photoId);
		}
		return read(new File(mappingResource)).containsKey(photoId);
	}

	/*
	 * Mark or unmark the image shown in a viewer.
	 */
	private void mark(final Viewer viewer, final boolean delete) {
		try {
			final Project project = panoramaViewer.getProject();
			final IPhotoViewer photoViewer = panoramaViewer.findPhotoViewer(viewer);
			if (project == null || photoViewer == null || photoViewer.getMapObject() == null) return;
			final ObjectWrapper photo = photoViewer.getMapObject();
			final String photoId = photoViewer.getPhotoId();
			if (photoId == null) return;
			if (delete) {
				marks.put(photoId, new Mark(Project.getPhotoType(project, photo), photoId, project.getPhotoPosition2(photo)));
			} else {
				marks.remove(photoId);
			}
			write(project.getProjectFile(), marks);
			Message.print("ManageImagesAtConsolidation", (delete ? "Delete" : "Keep") + " image " + photoId + " at consolidation");
		} catch (Exception e) {
			Message.printError("ManageImagesAtConsolidation", e, "Error while mark image at consolidation");
		}
	}

	/**
	 * Mark the image shown in a viewer to be deleted at consolidation.
	 *
	 * @param viewer viewer showing the image
	 */
	public void deleteImage(final Viewer viewer) {
		mark(viewer, true);
	}

	/**
	 * Take back the mark of the image shown in a viewer.
	 *
	 * @param viewer viewer showing the image
	 */
	public void doNotDeleteImage(final Viewer viewer) {
		mark(viewer, false);
	}
}
