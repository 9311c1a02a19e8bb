package com.torvibex.app.ext.panorama.util.detection;

import com.torvibex.app.ext.panorama.util.detection.model.ImagePixelConfig;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionShape;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.io.FileSystem;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Function;

/**
 * Helpers of the image pixel annotations: the annotation file of an image, pixel boxes and keys,
 * the images whose annotations must be read again, the cache of configurations, and the placing
 * of annotations in a viewer.
 */
public final class ImagePixelUtils {

	/** Distance (in the units of the photo CRS) at which pixel rays are placed for a viewer. */
	private static final double VIEWER_RAY_DISTANCE = 10.0;

	// The images whose annotations changed on disk
	private static final HashSet<String> reloadImages = new HashSet<String>();

	// The configurations read, by directory
	private static final HashMap<String, ImagePixelConfig> configs = new HashMap<String, ImagePixelConfig>();

	private ImagePixelUtils() {
	}

	/**
	 * Get the annotation file of an image: the image path with the extension "xml".
	 *
	 * @param imagePath image file
	 * @return annotation file
	 */
	public static String getImageXmlFile(final String imagePath) {
		return FileSystem.replaceExtension(imagePath, "xml");
	}

	/**
	 * Get a pixel box from two corners, in any order.
	 *
	 * @return box
	 */
	public static Rectangle2D.Double getPixelRectangle(final int x1, final int y1, final int x2, final int y2) {
		final int minX = Math.min(x1, x2), minY = Math.min(y1, y2);
		return new Rectangle2D.Double(minX, minY, Math.max(x1, x2) - minX, Math.max(y1, y2) - minY);
	}

	/**
	 * Get the key of a pixel coordinate of a photo.
	 *
	 * @param orbitKey key of the photo (camera and file name)
	 * @return key
	 */
	public static String getPixelCoordinateKey(final String orbitKey, final int x, final int y) {
		return orbitKey + "/" + x + "/" + y;
	}

	/**
	 * Get the key of a pixel box of a photo.
	 *
	 * @param orbitKey key of the photo (camera and file name)
	 * @return key
	 */
	public static String getPixelRectangleKey(final String orbitKey, final int minX, final int minY,
			final int maxX, final int maxY) {
		return orbitKey + "/" + minX + "/" + minY + "/" + maxX + "/" + maxY;
	}

	/*
	 * The key of an image in the reload list.
	 */
	private static String imageKey(final String imageFileName) {
		return imageFileName == null ? "" : imageFileName.replace('\\', '/');
	}

	/**
	 * Mark the annotations of an image to be read again by the viewers.
	 *
	 * @param imageFileName image file
	 */
	public static void addReloadPixelObjects(final String imageFileName) {
		synchronized (reloadImages) {
			reloadImages.add(imageKey(imageFileName));
		}
	}

	/**
	 * Remove the mark of an image.
	 *
	 * @param imageFileName image file
	 */
	public static void removeReloadPixelObjects(final String imageFileName) {
		synchronized (reloadImages) {
			reloadImages.remove(imageKey(imageFileName));
		}
	}

	/**
	 * Checks if the annotations of an image must be read again.
	 *
	 * @param imageFileName image file
	 * @return true when marked
	 */
	public static boolean reloadPixelObjects(final String imageFileName) {
		synchronized (reloadImages) {
			return reloadImages.contains(imageKey(imageFileName));
		}
	}

	/**
	 * Get the configuration of a directory from the cache, reading it the first time.
	 *
	 * @param directoryPath directory
	 * @return configuration, or null when the directory has none
	 */
	static ImagePixelConfig getImagePixelConfig(final String directoryPath) {
		final String key = imageKey(directoryPath);
		synchronized (configs) {
			if (configs.containsKey(key)) return configs.get(key);
		}
		final ImagePixelConfig config = ImagePixelReader.readImagePixelConfig(directoryPath);
		synchronized (configs) {
			configs.put(key, config);
		}
		return config;
	}

	/**
	 * Forget the configurations read, so they are read again.
	 */
	public static void clearImagePixelConfigs() {
		synchronized (configs) {
			configs.clear();
		}
	}

	/**
	 * Get the annotations of an image for display.
	 *
	 * @param imageFileName image file
	 * @return the annotations (one object), or null when the image has none
	 */
	public static PixelDetectionObject[] getPixelObjectsToRender(final String imageFileName) {
		if (imageFileName == null) return null;
		final PixelDetectionObject object = ImagePixelReader.readImageXmlFile(imageFileName, null, null, null);
		if (object == null) return null;
		return new PixelDetectionObject[] {object};
	}

	/**
	 * Place the annotations in a viewer: each pixel is turned into its ray through the photo, a
	 * point on the ray is projected into the view. Pixels are scaled from the size of the
	 * annotated image to the size of the image shown.
	 *
	 * @param viewProjection  projection of the view
	 * @param photoProjection projection of the photo shown
	 * @param imageSize       size of the image shown
	 * @param pixelObjects    annotations (their viewer geometry is set)
	 */
	public static void makePixelObjectsReadyToRender(final ViewProjection viewProjection,
			final PhotoProjection photoProjection, final Dimension imageSize,
			final PixelDetectionObject[] pixelObjects) {
		if (viewProjection == null || photoProjection == null || pixelObjects == null) return;
		final OPoint3D position = photoProjection.getPosition();
		final int cameraWidth = photoProjection.getCamera().getWidth();
		final int cameraHeight = photoProjection.getCamera().getHeight();
		for (PixelDetectionObject pixelObject : pixelObjects) {
			/* Scale from the annotated image to the camera pixels. */
			final Dimension source = pixelObject.getPhotoDimension() != null ? pixelObject.getPhotoDimension() : imageSize;
			final double sx = source != null && source.width > 0 ? cameraWidth / (double) source.width : 1.0;
			final double sy = source != null && source.height > 0 ? cameraHeight / (double) source.height : 1.0;
			final Function<Coord2dDouble, Point2D> toViewer = pixel -> {
				final OPoint3D direction = OPoint3D.create();
				photoProjection.getDirectionWorld(0, pixel.getX() * sx, pixel.getY() * sy, direction);
				final OPoint3D world = new OPoint3D(position.getX() + direction.getX() * VIEWER_RAY_DISTANCE,
						position.getY() + direction.getY() * VIEWER_RAY_DISTANCE,
						position.getZ() + direction.getZ() * VIEWER_RAY_DISTANCE, true);
				final OPoint3D viewPixel = OPoint3D.create();
				if (!viewProjection.worldToPixel(world, viewPixel)) return null;
				return new Point2D.Double(viewPixel.getX(), viewPixel.getY());
			};
			for (PixelDetectionShape shape : pixelObject.getAllShapes()) shape.updateViewer(toViewer);
		}
	}
}
