package com.torvibex.app.ext.panorama.util.detection;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionArea;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionLine;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionShape;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;

import java.awt.Dimension;
import java.util.Map;
import java.util.function.Function;

/**
 * Moves pixel annotations between the images of a photo: from the original image to the
 * processed one (the optimization of the annotations), and keeps the annotations of the original
 * images from coming back once those of a processed image were changed.
 */
public final class ImagePixelOptimize {

	private static final String TAG = "ImagePixelOptimize";

	/** Distance (in the units of the photo CRS) at which pixel rays are cut to find their pixel in another projection. */
	private static final double RAY_DISTANCE = 100.0;

	private ImagePixelOptimize() {
	}

	/**
	 * The pixel transform between two projections of the same photo: the ray of a pixel in the
	 * first projection, seen in the second.
	 *
	 * @param before     projection the pixels refer to
	 * @param beforeSize size of the annotated image (null for the camera size)
	 * @param after      projection of the new image
	 * @param afterSize  size of the new image (null for the camera size)
	 * @return transform (null where a pixel is not seen in the second projection)
	 */
	static Function<Coord2dDouble, Coord2dDouble> getProjectionTransform(final PhotoProjection before,
			final Dimension beforeSize, final PhotoProjection after, final Dimension afterSize) {
		final OPoint3D position = before.getPosition();
		final double sx0 = scale(before.getCamera().getWidth(), beforeSize == null ? 0 : beforeSize.width);
		final double sy0 = scale(before.getCamera().getHeight(), beforeSize == null ? 0 : beforeSize.height);
		final double sx1 = scale(afterSize == null ? 0 : afterSize.width, after.getCamera().getWidth());
		final double sy1 = scale(afterSize == null ? 0 : afterSize.height, after.getCamera().getHeight());
		return pixel -> {
			final OPoint3D direction = OPoint3D.create();
			before.getDirectionWorld(0, pixel.getX() * sx0, pixel.getY() * sy0, direction);
			final OPoint3D world = new OPoint3D(position.getX() + direction.getX() * RAY_DISTANCE,
					position.getY() + direction.getY() * RAY_DISTANCE, position.getZ() + direction.getZ() * RAY_DISTANCE, true);
			final BufferPixelPosition p = BufferPixelPosition.create();
			if (!after.getPixelPositionWorld(world, p, false)) return null;
			return new Coord2dDouble(p.getXf() * sx1, p.getYf() * sy1);
		};
	}

	/*
	 * Scale between two sizes (1 when one is unknown).
	 */
	private static double scale(final int to, final int from) {
		return to > 0 && from > 0 ? to / (double) from : 1.0;
	}

	/**
	 * Copy the annotations of an image of a photo to another image of the photo. With both
	 * projections the pixels follow their rays from one projection to the other; without, they
	 * are scaled to the size of the new image.
	 *
	 * @param project          project
	 * @param objectWrapper    photo
	 * @param sourceImagePath  image holding the annotations (the original)
	 * @param targetImagePath  image to annotate (the processed one)
	 * @param projectionBefore projection of the source image, or null
	 * @param projectionAfter  projection of the target image, or null
	 */
	public static void optimizeFiles(final Project project, final ObjectWrapper objectWrapper,
			final String sourceImagePath, final String targetImagePath, final PhotoProjection projectionBefore,
			final PhotoProjection projectionAfter) {
		try {
			final PixelDetectionObject source = ImagePixelReader.findPixelDetectionObject(false, null, null,
					sourceImagePath, null, true);
			if (source == null) {
				Message.printWarning(TAG, "No pixel objects for " + sourceImagePath);
				return;
			}
			final Dimension sourceSize = source.getPhotoDimension();
			final Dimension targetSize = FileSystem.exists(targetImagePath) ? PhotoImageFile.getImageSize(targetImagePath) : null;
			final Function<Coord2dDouble, Coord2dDouble> transform;
			if (projectionBefore != null && projectionAfter != null) {
				transform = getProjectionTransform(projectionBefore, sourceSize, projectionAfter, targetSize);
			} else {
				final double sx = sourceSize == null || targetSize == null ? 1.0 : scale(targetSize.width, sourceSize.width);
				final double sy = sourceSize == null || targetSize == null ? 1.0 : scale(targetSize.height, sourceSize.height);
				transform = pixel -> new Coord2dDouble(pixel.getX() * sx, pixel.getY() * sy);
			}
			/* The annotations of the target. */
			final PixelDetectionObject target = new PixelDetectionObject(source.getOrbitFileName(),
					source.getOrbitCameraName(), targetImagePath, source.getImageCoordinate());
			target.setPhotoDimension(targetSize != null ? targetSize : sourceSize);
			for (Map.Entry<String, Object> e : source.getConstants().entrySet()) {
				target.addConstant(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
			}
			int lost = 0;
			for (PixelDetectionShape shape : source.getAllShapes()) {
				if (!shape.transformPixels(transform)) {
					lost++;
					continue;
				}
				if (shape instanceof PixelDetectionCoordinate) target.addPixelCoordinate((PixelDetectionCoordinate) shape);
				else if (shape instanceof PixelDetectionRectangle) target.addPixelRectangle((PixelDetectionRectangle) shape);
				else if (shape instanceof PixelDetectionLine) target.addPixelLine((PixelDetectionLine) shape);
				else if (shape instanceof PixelDetectionArea) target.addPixelArea((PixelDetectionArea) shape);
			}
			if (lost > 0) Message.printWarning(TAG, lost + " pixel object(s) not seen in " + targetImagePath);
			ImagePixelWriter.writePixelDetectionObject(true, target);
			Message.print(TAG, "Optimized pixel objects " + sourceImagePath + " --> " + targetImagePath);
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while optimize pixel objects of " + sourceImagePath);
		}
	}

	/**
	 * Delete the annotations of the other images of a photo (its original images), so that an
	 * optimization does not bring back annotations that were changed or removed on this image.
	 *
	 * @param project         project
	 * @param orbitFilename   photo file name
	 * @param orbitCameraName camera name, or null for any
	 * @param imagePath       image whose annotations were changed
	 */
	public static void deleteOriginal(final Project project, final String orbitFilename, final String orbitCameraName,
			final String imagePath) {
		if (project == null || orbitFilename == null || imagePath == null) return;
		try {
			for (String type : new String[] {"Panorama", "Planar"}) {
				final ObjectWrapper photo = Project.findPhotoInDataSet(project.getDataSet(type), orbitFilename);
				if (photo == null) continue;
				if (orbitCameraName != null && !orbitCameraName.equals(PhotoProject.getCameraName(photo.asDataSetObject()))) continue;
				final String[] originals = project.getType().getPhotoImageFileNames(photo, false, false, new MBoolean(false));
				if (originals == null) continue;
				for (String original : originals) {
					if (original == null || original.replace('\\', '/').equals(imagePath.replace('\\', '/'))) continue;
					final String xml = ImagePixelUtils.getImageXmlFile(original);
					if (FileSystem.exists(xml) && FileSystem.deleteFile(xml)) {
						ImagePixelUtils.addReloadPixelObjects(original);
						Message.print(TAG, "Deleted original pixel file " + xml);
					}
				}
			}
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while delete original pixel file of " + orbitFilename);
		}
	}

	/**
	 * Check the original images of the photo of annotations about to be saved: their annotations
	 * are deleted, the saved ones replace them.
	 *
	 * @param project             project
	 * @param pixelDetectionObject annotations about to be saved
	 */
	public static void checkOriginal(final Project project, final PixelDetectionObject pixelDetectionObject) {
		if (pixelDetectionObject == null) return;
		deleteOriginal(project, pixelDetectionObject.getOrbitFileName(), pixelDetectionObject.getOrbitCameraName(),
				pixelDetectionObject.getImageFileName());
	}
}
