package com.torvibex.app.ext.panorama.util.detection.model;

import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.io.FileSystem;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * The pixel annotations of one image of a photo: its coordinates, rectangles, lines and areas,
 * with the constants of the image (values the import configuration gives once per image). The
 * photo is named by its orbit file name and camera name; the image file is the file the pixels
 * refer to.
 */
public class PixelDetectionObject {

	/** Source option of pixel coordinates. */
	public static final int SOURCE_COORDINATES = 0;
	/** Source option of pixel rectangles. */
	public static final int SOURCE_RECTANGLES = 1;
	/** Source option of pixel lines. */
	public static final int SOURCE_LINES = 2;
	/** Source option of pixel areas. */
	public static final int SOURCE_AREAS = 3;

	// The photo file name
	private final String orbitFileName;

	// The camera name
	private final String orbitCameraName;

	// The image file
	private final String imageFileName;

	// The position of the photo
	private final CRSCoordinate imageCoordinate;

	// The size of the image, or null when the pixels are absolute
	private Dimension photoDimension;

	// The projection of the photo, when known
	private PhotoProjection photoProjection;

	// The annotations
	private final ArrayList<PixelDetectionCoordinate> coordinates = new ArrayList<PixelDetectionCoordinate>();
	private final ArrayList<PixelDetectionRectangle> rectangles = new ArrayList<PixelDetectionRectangle>();
	private final ArrayList<PixelDetectionLine> lines = new ArrayList<PixelDetectionLine>();
	private final ArrayList<PixelDetectionArea> areas = new ArrayList<PixelDetectionArea>();

	// The constants, in the order they were added
	private final LinkedHashMap<String, Object> constants = new LinkedHashMap<String, Object>();

	/**
	 * Constructor.
	 *
	 * @param orbitFileName   photo file name
	 * @param orbitCameraName camera name, or null
	 * @param imageFileName   image file the pixels refer to
	 * @param imageCoordinate position of the photo, or null
	 */
	public PixelDetectionObject(final String orbitFileName, final String orbitCameraName,
			final String imageFileName, final CRSCoordinate imageCoordinate) {
		this.orbitFileName = orbitFileName;
		this.orbitCameraName = orbitCameraName;
		this.imageFileName = imageFileName;
		this.imageCoordinate = imageCoordinate;
	}

	/** @return the photo file name */
	public final String getOrbitFileName() {
		return orbitFileName;
	}

	/** @return the camera name, or null */
	public final String getOrbitCameraName() {
		return orbitCameraName;
	}

	/** @return the image file the pixels refer to */
	public final String getImageFileName() {
		return imageFileName;
	}

	/** @return the image file name without its directory */
	public final String getImageName() {
		return imageFileName == null ? orbitFileName : FileSystem.getName(imageFileName, true);
	}

	/** @return the position of the photo, or null */
	public final CRSCoordinate getImageCoordinate() {
		return imageCoordinate;
	}

	/** @return the size of the image, or null when unknown (absolute pixels) */
	public final Dimension getPhotoDimension() {
		return photoDimension;
	}

	/**
	 * Set the size of the image.
	 *
	 * @param photoDimension size
	 */
	public final void setPhotoDimension(final Dimension photoDimension) {
		this.photoDimension = photoDimension;
	}

	/**
	 * Take the size and the projection of the photo image.
	 *
	 * @param photoImage photo image (null changes nothing)
	 */
	public final void setPhotoAttributes(final PhotoImage photoImage) {
		if (photoImage == null) return;
		photoDimension = new Dimension(photoImage.getWidth(), photoImage.getHeight());
		photoProjection = photoImage.getProjection();
	}

	/** @return the projection of the photo, or null when not known */
	public final PhotoProjection getPhotoProjection() {
		return photoProjection;
	}

	/**
	 * Set the projection of the photo.
	 *
	 * @param photoProjection projection
	 */
	public final void setPhotoProjection(final PhotoProjection photoProjection) {
		this.photoProjection = photoProjection;
	}

	/*
	 * Name the photo in the attributes of an annotation.
	 */
	private void stamp(final PixelDetectionShape shape) {
		if (orbitFileName != null && !shape.containsAttribute(PhotoAttributes.FILE_NAME.getName()))
			shape.addAttribute(PhotoAttributes.FILE_NAME.getName(), orbitFileName);
		if (orbitCameraName != null && !shape.containsAttribute(PhotoAttributes.CAMERA_NAME.getName()))
			shape.addAttribute(PhotoAttributes.CAMERA_NAME.getName(), orbitCameraName);
	}

	/**
	 * Add a coordinate.
	 *
	 * @param coordinate coordinate (null adds nothing)
	 */
	public final void addPixelCoordinate(final PixelDetectionCoordinate coordinate) {
		if (coordinate == null) return;
		stamp(coordinate);
		coordinates.add(coordinate);
	}

	/**
	 * Add a rectangle.
	 *
	 * @param rectangle rectangle (null adds nothing)
	 */
	public final void addPixelRectangle(final PixelDetectionRectangle rectangle) {
		if (rectangle == null) return;
		stamp(rectangle);
		rectangles.add(rectangle);
	}

	/**
	 * Add a line.
	 *
	 * @param line line (null adds nothing)
	 */
	public final void addPixelLine(final PixelDetectionLine line) {
		if (line == null) return;
		stamp(line);
		lines.add(line);
	}

	/**
	 * Add an area.
	 *
	 * @param area area (null adds nothing)
	 */
	public final void addPixelArea(final PixelDetectionArea area) {
		if (area == null) return;
		stamp(area);
		areas.add(area);
	}

	/** @return the coordinates (never null) */
	public final PixelDetectionCoordinate[] getPixelCoordinates() {
		return coordinates.toArray(new PixelDetectionCoordinate[0]);
	}

	/** @return the rectangles (never null) */
	public final PixelDetectionRectangle[] getPixelRectangles() {
		return rectangles.toArray(new PixelDetectionRectangle[0]);
	}

	/** @return the lines (never null) */
	public final PixelDetectionLine[] getPixelLines() {
		return lines.toArray(new PixelDetectionLine[0]);
	}

	/** @return the areas (never null) */
	public final PixelDetectionArea[] getPixelAreas() {
		return areas.toArray(new PixelDetectionArea[0]);
	}

	/**
	 * Replace the coordinates.
	 *
	 * @param values coordinates, or null for none
	 */
	public final void setPixelCoordinates(final PixelDetectionCoordinate[] values) {
		coordinates.clear();
		if (values != null) for (PixelDetectionCoordinate v : values) addPixelCoordinate(v);
	}

	/**
	 * Replace the rectangles.
	 *
	 * @param values rectangles, or null for none
	 */
	public final void setPixelRectangles(final PixelDetectionRectangle[] values) {
		rectangles.clear();
		if (values != null) for (PixelDetectionRectangle v : values) addPixelRectangle(v);
	}

	/**
	 * Replace the lines.
	 *
	 * @param values lines, or null for none
	 */
	public final void setPixelLines(final PixelDetectionLine[] values) {
		lines.clear();
		if (values != null) for (PixelDetectionLine v : values) addPixelLine(v);
	}

	/**
	 * Replace the areas.
	 *
	 * @param values areas, or null for none
	 */
	public final void setPixelAreas(final PixelDetectionArea[] values) {
		areas.clear();
		if (values != null) for (PixelDetectionArea v : values) addPixelArea(v);
	}

	/**
	 * Remove all annotations (the constants stay).
	 */
	public final void clearAll() {
		coordinates.clear();
		rectangles.clear();
		lines.clear();
		areas.clear();
	}

	/**
	 * Get all annotations, coordinates first, then rectangles, lines and areas.
	 *
	 * @return annotations
	 */
	public final ArrayList<PixelDetectionShape> getAllShapes() {
		final ArrayList<PixelDetectionShape> all = new ArrayList<PixelDetectionShape>();
		all.addAll(coordinates);
		all.addAll(rectangles);
		all.addAll(lines);
		all.addAll(areas);
		return all;
	}

	/** @return the number of annotations of all kinds */
	public final int getNumberOfPixelObjects() {
		return coordinates.size() + rectangles.size() + lines.size() + areas.size();
	}

	/**
	 * Add (or replace) a constant.
	 *
	 * @param name  name
	 * @param value value
	 */
	public final void addConstant(final String name, final String value) {
		if (name != null) constants.put(name, value);
	}

	/** @return the constants, by name */
	public final LinkedHashMap<String, Object> getConstants() {
		return constants;
	}

	/**
	 * Get the annotations of one kind as detector pixel objects: the geometry (a coordinate, a
	 * rectangle or a path) with the attributes.
	 *
	 * @param sourceOption {@link #SOURCE_COORDINATES}, {@link #SOURCE_RECTANGLES},
	 *                     {@link #SOURCE_LINES} or {@link #SOURCE_AREAS}; any other value gives all
	 *                     kinds
	 * @return pixel objects
	 */
	public final PixelObject[] getPixelObjects(final int sourceOption) {
		final ArrayList<PixelObject> result = new ArrayList<PixelObject>();
		if (sourceOption == SOURCE_COORDINATES || !isKnownSource(sourceOption))
			for (PixelDetectionCoordinate c : coordinates) result.add(new PixelObject(c.getPixel(), c.getAttributes()));
		if (sourceOption == SOURCE_RECTANGLES || !isKnownSource(sourceOption))
			for (PixelDetectionRectangle r : rectangles) result.add(new PixelObject(r.getRectangle(), r.getAttributes()));
		if (sourceOption == SOURCE_LINES || !isKnownSource(sourceOption))
			for (PixelDetectionLine l : lines) result.add(new PixelObject(l.getPath(), l.getAttributes()));
		if (sourceOption == SOURCE_AREAS || !isKnownSource(sourceOption))
			for (PixelDetectionArea a : areas) result.add(new PixelObject(a.getPath(), a.getAttributes()));
		return result.toArray(new PixelObject[0]);
	}

	/*
	 * Is the option one kind of annotation?
	 */
	private static boolean isKnownSource(final int sourceOption) {
		return Arrays.asList(SOURCE_COORDINATES, SOURCE_RECTANGLES, SOURCE_LINES, SOURCE_AREAS).contains(sourceOption);
	}

	@Override
	public String toString() {
		return "PixelDetectionObject[" + orbitCameraName + "/" + orbitFileName + ", " + getNumberOfPixelObjects() + " objects]";
	}
}
