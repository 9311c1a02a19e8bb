package com.torvibex.app.ext.panorama.util.virtualpanorama;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Makes virtual panoramas of the groups of planar photos of a run (the photos a group of cameras
 * took at once, with the same photo group id): for each group, a spherical panorama at the mean
 * position of its photos, each pixel taken from the planar photo that sees its ray at the
 * panorama radius. The panoramas are written in "panorama_planargroups": the images in
 * "processed" (one OMI file a group) and their positions in "locations.ovt".
 */
public final class CreateVirtualPanoramas {

	/** Directory of the virtual panoramas in a run directory. */
	public static final String DIRECTORY = "panorama_planargroups";

	private CreateVirtualPanoramas() {
	}

	/*
	 * The planar photos of the run, by group id (groups of two photos or more).
	 */
	private static LinkedHashMap<String, ArrayList<ObjectWrapper>> getGroups(final Project project) throws Exception {
		final LinkedHashMap<String, ArrayList<ObjectWrapper>> groups = new LinkedHashMap<String, ArrayList<ObjectWrapper>>();
		final I_DataSet dataSet = project.getDataSet("Planar");
		if (dataSet == null) return groups;
		for (ModelDefinition definition : dataSet.getModelDefinitions()) {
			final ModelIterator iterator = dataSet.getModel(definition.getId(), null, true, true, null);
			Model model;
			while ((model = iterator.nextBlock()) != null) {
				for (int i = 0; i < model.getObjectCount(); i++) {
					final ObjectWrapper photo = new ObjectWrapper(dataSet, definition, model.getObject(i));
					final String group = PhotoProject.getPhotoGroupId(photo.asDataSetObject());
					if (group == null || group.trim().length() == 0) continue;
					groups.computeIfAbsent(group.trim(), g -> new ArrayList<ObjectWrapper>()).add(photo);
				}
			}
			iterator.close();
		}
		groups.values().removeIf(list -> list.size() < 2);
		return groups;
	}

	/**
	 * Checks if a run has groups of planar photos to make virtual panoramas of.
	 *
	 * @param project run
	 * @return true when a photo group id is shared by two photos or more
	 */
	public static boolean hasVirtualPanoramas(final Project project) {
		try {
			return project != null && !getGroups(project).isEmpty();
		} catch (Exception e) {
			Message.printError("CreateVirtualPanoramas", e, "Error while look for planar groups");
			return false;
		}
	}

	/**
	 * Make the virtual panoramas of a run.
	 *
	 * @param project         run
	 * @param panoramaWidth   width of a panorama (pixels; the height is half of it)
	 * @param panoramaRadius  distance at which the rays of the panorama meet the planar photos
	 *                        (meters)
	 * @param planarBorder    border of the planar photos left out (pixels)
	 * @param backgroundColor color of the pixels no photo sees (ARGB)
	 * @param jpegQuality     quality of the compression of the panoramas (0..100)
	 * @param monitor         progress monitor, or null
	 * @return true when at least one panorama was made (and none failed)
	 */
	public static boolean createPanoramas(final Project project, final int panoramaWidth, final double panoramaRadius,
			final int planarBorder, final int backgroundColor, final int jpegQuality, final ProgressMonitor monitor) {
		try {
			final LinkedHashMap<String, ArrayList<ObjectWrapper>> groups = getGroups(project);
			if (groups.isEmpty()) {
				Message.printWarning("CreateVirtualPanoramas", "No planar groups in " + project.getName());
				return false;
			}
			final File directory = new File(project.getProjectDirectory(), DIRECTORY);
			final File processed = new File(directory, "processed");
			if (!processed.exists() && !processed.mkdirs()) throw new RuntimeException("Can't create " + processed);
			final Properties writeOptions = new Properties();
			writeOptions.setProperty("compression", "quality");
			writeOptions.setProperty("JPEGQuality", "" + jpegQuality);
			PhotoProject locations = null;
			int index = 0;
			if (monitor != null) monitor.newTask("Create virtual panoramas", 0, groups.size());
			for (String group : groups.keySet()) {
				if (monitor != null) {
					if (monitor.shouldCancel()) return false;
					monitor.positionWithMessage(index, "Create virtual panorama " + (index + 1) + "/" + groups.size());
				}
				index++;
				/* The photos of the group, in a local metric CRS. */
				final ArrayList<PhotoImage> images = new ArrayList<PhotoImage>();
				final ArrayList<PhotoProjection> projections = new ArrayList<PhotoProjection>();
				String photoCrs = null, metricCrs = null, timestamp = null;
				double cx = 0, cy = 0, cz = 0;
				for (ObjectWrapper photo : groups.get(group)) {
					final PhotoImage image = project.getType().getPhotoImage(null, photo, null, null, null, null);
					if (image == null) continue;
					if (metricCrs == null) {
						photoCrs = image.getProjection().getPositionCRS();
						final Coordinate origin = image.getProjection().getPosition().getCoordinate();
						metricCrs = LocalGeoGraphicPlane.createMetricCRS(photoCrs, origin);
						timestamp = "" + PhotoProject.getTimestamp(photo.asDataSetObject());
					}
					final PhotoProjection projection = image.getProjection().transformToCRS(metricCrs);
					images.add(image);
					projections.add(projection);
					cx += projection.getPosition().getX();
					cy += projection.getPosition().getY();
					cz += projection.getPosition().getZ();
				}
				if (images.isEmpty()) continue;
				final int n = images.size();
				final OPoint3D center = new OPoint3D(cx / n, cy / n, cz / n, false);
				final BufferedImage panorama = render(images, projections, center, metricCrs, panoramaWidth,
						panoramaRadius, planarBorder, backgroundColor);
				for (PhotoImage image : images) image.close();
				/* The image and the position of the panorama. */
				final String fileName = group.replaceAll("[^A-Za-z0-9._-]", "_");
				final WriteStatus status = ImageWriteManager.write(new File(processed, fileName + ".omi").getPath(), panorama,
						writeOptions, null);
				if (status != null) {
					Message.printError("CreateVirtualPanoramas", "Can't write virtual panorama " + fileName + " : " + status);
					return false;
				}
				final PhotoProjection metricProjection = new PhotoProjection(
						new PanoramaCamera(group, 0, panorama.getWidth(), panorama.getHeight(), 0.5, 0.5), metricCrs, center, 0, 0, 0);
				if (locations == null) {
					locations = new PhotoProject(new File(directory, "locations.ovt").getPath(), photoCrs,
							PhotoProject.createModelDefinition());
				}
				locations.addPhoto(group, group, fileName, timestamp, metricProjection.transformToCRS(photoCrs));
			}
			if (locations == null) return false;
			locations.writeToFile(new File(directory, "locations.ovt").getPath());
			Message.print("CreateVirtualPanoramas", "Created " + locations.getPhotoCount() + " virtual panoramas in " + directory);
			return true;
		} catch (Exception e) {
			Message.printError("CreateVirtualPanoramas", e, "Error while create virtual panoramas");
			return false;
		}
	}

	/**
	 * Draw the panorama of planar photos: each pixel takes the color of the first photo that sees
	 * its ray, at the radius, inside its border.
	 *
	 * @return panorama
	 */
	static BufferedImage render(final ArrayList<PhotoImage> images, final ArrayList<PhotoProjection> projections,
			final OPoint3D center, final String crs, final int width, final double radius, final int border,
			final int background) throws Exception {
		final int height = Math.max(1, width / 2);
		final PhotoProjection panorama = new PhotoProjection(new PanoramaCamera("virtual", 0, width, height, 0.5, 0.5), crs,
				center, 0, 0, 0);
		final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Object[][] access = new Object[images.size()][];
		final Object[][] cursors = new Object[images.size()][];
		try {
			for (int i = 0; i < images.size(); i++) {
				access[i] = images.get(i).getPixelAccess(null);
				cursors[i] = images.get(i).getPixelCursor();
			}
			final OPoint3D direction = OPoint3D.create();
			final BufferPixelPosition pixel = BufferPixelPosition.create();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					panorama.getDirectionWorld(0, x + 0.5, y + 0.5, direction);
					final OPoint3D world = new OPoint3D(center.getX() + direction.getX() * radius,
							center.getY() + direction.getY() * radius, center.getZ() + direction.getZ() * radius, true);
					int color = background;
					for (int i = 0; i < images.size(); i++) {
						final PhotoProjection projection = projections.get(i);
						if (!projection.getPixelPositionWorld(world, pixel, true)) continue;
						final int w = projection.getCamera().getWidth(), h = projection.getCamera().getHeight();
						if (pixel.getXf() < border || pixel.getYf() < border || pixel.getXf() >= w - border
								|| pixel.getYf() >= h - border) continue;
						color = images.get(i).getPixelColor(access[i], cursors[i], pixel);
						break;
					}
					result.setRGB(x, y, color);
				}
			}
		} finally {
			for (int i = 0; i < images.size(); i++) if (access[i] != null) images.get(i).closePixelAccess(access[i]);
		}
		return result;
	}
}
