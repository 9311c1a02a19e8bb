package com.torvibex.app.ext.panorama.util.detection;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionArea;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionLine;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionShape;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Map;

/**
 * Writing of the pixel annotations of an image to its annotation file (next to the image, see
 * {@link ImagePixelUtils#getImageXmlFile(String)}): the photo, the constants, then one element a
 * coordinate, rectangle, line or area with its pixels, tags and attributes.
 */
public final class ImagePixelWriter {

	/** Name of the root element of an annotation file. */
	static final String ROOT = "ImagePixels";

	private static final String TAG = "ImagePixelWriter";

	private ImagePixelWriter() {
	}

	/*
	 * Pixels as "x y;x y;...".
	 */
	private static String pixels(final double... xy) {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < xy.length; i += 2) {
			if (text.length() > 0) text.append(';');
			text.append(xy[i]).append(' ').append(xy[i + 1]);
		}
		return text.toString();
	}

	/*
	 * Pixels of a path.
	 */
	private static String pixels(final SPath path) {
		final Coordinate[] coordinates = path.listCoordinates();
		final double[] xy = new double[coordinates.length * 2];
		for (int i = 0; i < coordinates.length; i++) {
			xy[2 * i] = coordinates[i].getX();
			xy[2 * i + 1] = coordinates[i].getY();
		}
		return pixels(xy);
	}

	/*
	 * The element of one annotation.
	 */
	private static DataKey shapeKey(final String name, final String pixels, final PixelDetectionShape shape) {
		final DataKey key = new DataKey(name, "");
		key.addChild(new DataKey("Pixels", pixels));
		key.addChild(new DataKey("NameTags", shape.getNameTags()));
		if (shape.getTags() != null) key.addChild(new DataKey("Tags", shape.getTags()));
		for (Map.Entry<String, Object> entry : shape.getAttributes().entrySet()) {
			final DataKey attribute = new DataKey("Attribute", "");
			attribute.addChild(new DataKey("Name", entry.getKey()));
			attribute.addChild(new DataKey("Value", entry.getValue() == null ? "" : entry.getValue().toString()));
			key.addChild(attribute);
		}
		return key;
	}

	/*
	 * The whole annotation file of an object.
	 */
	private static DataKey toKey(final PixelDetectionObject object) {
		final DataKey root = new DataKey(ROOT, "");
		final DataKey photo = new DataKey("Photo", "");
		if (object.getOrbitFileName() != null) photo.addChild(new DataKey("FileName", object.getOrbitFileName()));
		if (object.getOrbitCameraName() != null) photo.addChild(new DataKey("CameraName", object.getOrbitCameraName()));
		if (object.getPhotoDimension() != null) {
			photo.addChild(new DataKey("Width", "" + object.getPhotoDimension().width));
			photo.addChild(new DataKey("Height", "" + object.getPhotoDimension().height));
		}
		final CRSCoordinate position = object.getImageCoordinate();
		if (position != null && position.getCRS() != null) {
			photo.addChild(new DataKey("CRS", position.getCRS()));
			photo.addChild(new DataKey("X", "" + position.getCoordinate().getX()));
			photo.addChild(new DataKey("Y", "" + position.getCoordinate().getY()));
			photo.addChild(new DataKey("Z", "" + position.getCoordinate().getZ()));
		}
		root.addChild(photo);
		final DataKey constants = new DataKey("Constants", "");
		for (Map.Entry<String, Object> entry : object.getConstants().entrySet()) {
			final DataKey constant = new DataKey("Constant", "");
			constant.addChild(new DataKey("Name", entry.getKey()));
			constant.addChild(new DataKey("Value", entry.getValue() == null ? "" : entry.getValue().toString()));
			constants.addChild(constant);
		}
		root.addChild(constants);
		for (PixelDetectionCoordinate c : object.getPixelCoordinates()) {
			root.addChild(shapeKey("Coordinate", pixels(c.getPixel().getX(), c.getPixel().getY()), c));
		}
		for (PixelDetectionRectangle r : object.getPixelRectangles()) {
			final Rectangle2D.Double box = r.getRectangle();
			root.addChild(shapeKey("Rectangle", pixels(box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY()), r));
		}
		for (PixelDetectionLine l : object.getPixelLines()) root.addChild(shapeKey("Line", pixels(l.getPath()), l));
		for (PixelDetectionArea a : object.getPixelAreas()) root.addChild(shapeKey("Area", pixels(a.getPath()), a));
		return root;
	}

	/**
	 * Write the annotations of an image. An object without annotations removes the file.
	 *
	 * @param replaceExisting true to replace the annotations in the file, false to add those of
	 *                        the object to them
	 * @param object          annotations
	 * @return the overview entry of the image, or null on error
	 */
	public static AnnotatedDataSetObject writePixelDetectionObject(final boolean replaceExisting,
			final PixelDetectionObject object) {
		if (object == null || object.getImageFileName() == null) return null;
		try {
			final String imagePath = object.getImageFileName();
			final String xmlPath = ImagePixelUtils.getImageXmlFile(imagePath);
			/* Add to what the file holds. */
			if (!replaceExisting) {
				final PixelDetectionObject existing = ImagePixelReader.readImageXmlFile(imagePath,
						object.getOrbitFileName(), object.getOrbitCameraName(), object.getImageCoordinate());
				if (existing != null) {
					for (PixelDetectionCoordinate c : existing.getPixelCoordinates()) object.addPixelCoordinate(c);
					for (PixelDetectionRectangle r : existing.getPixelRectangles()) object.addPixelRectangle(r);
					for (PixelDetectionLine l : existing.getPixelLines()) object.addPixelLine(l);
					for (PixelDetectionArea a : existing.getPixelAreas()) object.addPixelArea(a);
					for (Map.Entry<String, Object> e : existing.getConstants().entrySet()) {
						if (!object.getConstants().containsKey(e.getKey()))
							object.addConstant(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
					}
				}
			}
			if (object.getNumberOfPixelObjects() == 0) {
				if (FileSystem.exists(xmlPath)) FileSystem.deleteFile(xmlPath);
			} else {
				DataKeyStore.writeFile2(xmlPath, "Image pixel annotations", toKey(object));
			}
			ImagePixelUtils.addReloadPixelObjects(imagePath);
			return new AnnotatedDataSetObject(object.getOrbitFileName(), object.getOrbitCameraName(),
					object.getImageCoordinate(), object.getNumberOfPixelObjects());
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while write pixel objects of " + object.getImageFileName());
			return null;
		}
	}

	/**
	 * Write the annotations of several images.
	 *
	 * @param replaceExisting true to replace the annotations in the files, false to add to them
	 * @param project         project (gives the image size of objects without one)
	 * @param objects         annotations
	 * @param pm              progress monitor, or null
	 * @return the overview entries of the images written (empty when cancelled before any)
	 */
	public static ArrayList<AnnotatedDataSetObject> writePixelDetectionObjects(final boolean replaceExisting,
			final Project project, final PixelDetectionObject[] objects, final ProgressMonitor pm) {
		final ArrayList<AnnotatedDataSetObject> written = new ArrayList<AnnotatedDataSetObject>();
		if (objects == null) return written;
		if (pm != null) pm.newTask("Write pixel files", 0, objects.length);
		for (int i = 0; i < objects.length; i++) {
			if (pm != null) {
				if (pm.shouldCancel()) break;
				pm.positionWithMessage(i, "Write pixel files " + (i + 1) + "/" + objects.length);
			}
			final PixelDetectionObject object = objects[i];
			if (object == null) continue;
			if (object.getPhotoDimension() == null && project != null) object.setPhotoDimension(project.getOriginalImageSize());
			final AnnotatedDataSetObject entry = writePixelDetectionObject(replaceExisting, object);
			if (entry != null) written.add(entry);
		}
		Message.print(TAG, "Number of pixel files written = " + written.size());
		return written;
	}

	/**
	 * Write the annotations of several images and count them.
	 *
	 * @return number of images written
	 */
	public static int writePixelDetectionObjects2(final boolean replaceExisting, final Project project,
			final PixelDetectionObject[] objects, final ProgressMonitor pm) {
		return writePixelDetectionObjects(replaceExisting, project, objects, pm).size();
	}
}
