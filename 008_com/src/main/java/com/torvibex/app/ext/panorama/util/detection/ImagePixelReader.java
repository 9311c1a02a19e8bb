package com.torvibex.app.ext.panorama.util.detection;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.util.detection.model.ImagePixelConfig;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionArea;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionLine;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionShape;
import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Reading of the pixel annotations of images (the annotation file next to each image, written by
 * {@link ImagePixelWriter}) and of the image pixel configurations.
 */
public final class ImagePixelReader {

	private static final String TAG = "ImagePixelReader";

	private ImagePixelReader() {
	}

	/**
	 * Read the image pixel configuration of a directory.
	 *
	 * @param directoryPath directory
	 * @return configuration, or null when the directory has none
	 */
	static ImagePixelConfig readImagePixelConfig(final String directoryPath) {
		final String file = ImagePixelManager.hasImagePixelConfig(directoryPath);
		if (file == null) return null;
		final Properties properties = Resources.getProperties(file);
		if (properties == null) {
			Message.printWarning(TAG, "Can't read image pixel config " + file);
			return null;
		}
		return new ImagePixelConfig(file, numbered(properties, "Attribute", 1), properties.getProperty("Tags"),
				numbered(properties, "Constant", 0));
	}

	/*
	 * Numbered values ("Attribute1", "Attribute2", ...) until one is missing.
	 */
	private static ArrayList<String> numbered(final Properties properties, final String prefix, final int first) {
		final ArrayList<String> values = new ArrayList<String>();
		for (int i = first; ; i++) {
			final String value = properties.getProperty(prefix + i);
			if (value == null) break;
			if (value.trim().length() > 0) values.add(value.trim());
		}
		return values;
	}

	/**
	 * Find the image pixel configuration of a directory (read once, then cached until
	 * {@link ImagePixelUtils#clearImagePixelConfigs()}).
	 *
	 * @param directoryPath directory
	 * @return configuration, or null when the directory has none
	 */
	public static ImagePixelConfig findImagePixelConfigWithDir(final String directoryPath) {
		return ImagePixelUtils.getImagePixelConfig(directoryPath);
	}

	/*
	 * Read "x y;x y;..." pixels.
	 */
	private static double[][] readPixels(final String text) {
		if (text == null || text.trim().length() == 0) return new double[0][];
		final String[] pairs = text.trim().split(";");
		final double[][] pixels = new double[pairs.length][];
		for (int i = 0; i < pairs.length; i++) {
			final String[] xy = pairs[i].trim().split("\\s+");
			pixels[i] = new double[] {Numbers.getDouble(xy[0], 0.0), xy.length > 1 ? Numbers.getDouble(xy[1], 0.0) : 0.0};
		}
		return pixels;
	}

	/*
	 * A path through pixels (closed for an area).
	 */
	private static SPath toPath(final double[][] pixels, final boolean close) {
		final SPart part = new SPart(CoordinateModel.CM_2D);
		for (int i = 0; i < pixels.length; i++) {
			final Coord2dDouble c = new Coord2dDouble(pixels[i][0], pixels[i][1]);
			if (i == 0) part.moveTo(c);
			else part.lineTo(c);
		}
		if (close && pixels.length > 0) part.close();
		final SPath path = new SPath(CoordinateModel.CM_2D);
		if (pixels.length > 0) path.addPart(part);
		return path;
	}

	/*
	 * Read the tags and attributes of an annotation.
	 */
	private static <T extends PixelDetectionShape> T readShape(final T shape, final DataKey key) {
		shape.setNameTags(key.getChildValue("NameTags", null));
		for (DataKey attribute : key.getChildren("Attribute")) {
			final String name = attribute.getChildValue("Name", null);
			if (name != null) shape.addAttribute(name, attribute.getChildValue("Value", ""));
		}
		final String tags = key.getChildValue("Tags", null);
		if (tags != null) shape.setTags(tags);
		return shape;
	}

	/**
	 * Read the annotation file of an image.
	 *
	 * @param imagePath       image file
	 * @param orbitFileName   photo file name to use, or null for the one stored
	 * @param orbitCameraName camera name to use, or null for the one stored
	 * @param coordinate      photo position to use, or null for the one stored
	 * @return annotations, or null when the image has no (readable) annotation file
	 */
	static PixelDetectionObject readImageXmlFile(final String imagePath, final String orbitFileName,
			final String orbitCameraName, final CRSCoordinate coordinate) {
		final String xmlPath = ImagePixelUtils.getImageXmlFile(imagePath);
		if (!FileSystem.exists(xmlPath)) return null;
		final DataKey root = DataKeyStore.readFile2(xmlPath);
		if (root == null || !ImagePixelWriter.ROOT.equals(root.getName())) {
			Message.printWarning(TAG, "No image pixel file : " + xmlPath);
			return null;
		}
		/* The photo. */
		final DataKey photo = root.getChild("Photo");
		String fileName = orbitFileName, cameraName = orbitCameraName;
		CRSCoordinate position = coordinate;
		Dimension dimension = null;
		if (photo != null) {
			if (fileName == null) fileName = photo.getChildValue("FileName", null);
			if (cameraName == null) cameraName = photo.getChildValue("CameraName", null);
			if (position == null && photo.getChildValue("CRS", null) != null) {
				position = new CRSCoordinate(photo.getChildValue("CRS", null), new Coord3dDouble(
						photo.getChildDoubleValue("X", 0.0), photo.getChildDoubleValue("Y", 0.0),
						photo.getChildDoubleValue("Z", 0.0)));
			}
			final int width = photo.getChildIntValue("Width", -1), height = photo.getChildIntValue("Height", -1);
			if (width > 0 && height > 0) dimension = new Dimension(width, height);
		}
		if (fileName == null) fileName = FileSystem.getName(imagePath, false);
		final PixelDetectionObject object = new PixelDetectionObject(fileName, cameraName, imagePath, position);
		object.setPhotoDimension(dimension);
		/* The constants. */
		final DataKey constants = root.getChild("Constants");
		if (constants != null) {
			for (DataKey constant : constants.getChildren("Constant")) {
				object.addConstant(constant.getChildValue("Name", null), constant.getChildValue("Value", ""));
			}
		}
		/* The annotations. */
		for (DataKey key : root.getChildren("Coordinate")) {
			final double[][] p = readPixels(key.getChildValue("Pixels", null));
			if (p.length == 0) continue;
			object.addPixelCoordinate(readShape(new PixelDetectionCoordinate(new Coord2dDouble(p[0][0], p[0][1])), key));
		}
		for (DataKey key : root.getChildren("Rectangle")) {
			final double[][] p = readPixels(key.getChildValue("Pixels", null));
			if (p.length < 2) continue;
			final Rectangle2D.Double box = new Rectangle2D.Double(Math.min(p[0][0], p[1][0]), Math.min(p[0][1], p[1][1]),
					Math.abs(p[1][0] - p[0][0]), Math.abs(p[1][1] - p[0][1]));
			object.addPixelRectangle(readShape(new PixelDetectionRectangle(box), key));
		}
		for (DataKey key : root.getChildren("Line")) {
			object.addPixelLine(readShape(new PixelDetectionLine(toPath(readPixels(key.getChildValue("Pixels", null)), false)), key));
		}
		for (DataKey key : root.getChildren("Area")) {
			object.addPixelArea(readShape(new PixelDetectionArea(toPath(readPixels(key.getChildValue("Pixels", null)), true)), key));
		}
		return object;
	}

	/**
	 * Find the annotations of an image.
	 *
	 * @param readNames          true to take the photo names stored in the file, false to use those
	 *                           given
	 * @param orbitFileName      photo file name
	 * @param orbitCameraName    camera name
	 * @param imagePath          image file
	 * @param imageCoordinate    photo position, or null for the one stored
	 * @param readPhotoDimension true to read the size from the image when the file has none
	 * @return annotations, or null when the image has none
	 */
	public static PixelDetectionObject findPixelDetectionObject(final boolean readNames, final String orbitFileName,
			final String orbitCameraName, final String imagePath, final CRSCoordinate imageCoordinate,
			final boolean readPhotoDimension) {
		if (imagePath == null) return null;
		try {
			final PixelDetectionObject object = readImageXmlFile(imagePath, readNames ? null : orbitFileName,
					readNames ? null : orbitCameraName, imageCoordinate);
			if (object != null && readPhotoDimension && object.getPhotoDimension() == null && FileSystem.exists(imagePath)) {
				object.setPhotoDimension(PhotoImageFile.getImageSize(imagePath));
			}
			return object;
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while read pixel objects of " + imagePath);
			return null;
		}
	}

	/**
	 * Create empty annotations for an image, with the size of the image.
	 *
	 * @param orbitFileName   photo file name
	 * @param orbitCameraName camera name
	 * @param imagePath       image file
	 * @param imageCoordinate photo position
	 * @return annotations
	 */
	public static PixelDetectionObject createNewPixelDetectionObject(final String orbitFileName,
			final String orbitCameraName, final String imagePath, final CRSCoordinate imageCoordinate) {
		final PixelDetectionObject object = new PixelDetectionObject(orbitFileName, orbitCameraName, imagePath, imageCoordinate);
		if (imagePath != null && FileSystem.exists(imagePath)) object.setPhotoDimension(PhotoImageFile.getImageSize(imagePath));
		/* The constants the configuration names, without value yet. */
		final ImagePixelConfig config = imagePath == null ? null : findImagePixelConfigWithDir(FileSystem.getParentFile(imagePath));
		if (config != null) for (String constant : config.getConstants()) object.addConstant(constant, "");
		return object;
	}

	/**
	 * Get the annotations of all images of a project (panoramas, then planar photos) that hold
	 * annotations of a kind, each with the projection of its photo.
	 *
	 * @param readNames    true to keep the photo names stored in the files
	 * @param project      project
	 * @param sourceOption kind of annotations (see {@link PixelDetectionObject#getPixelObjects(int)})
	 * @return annotations (empty on error)
	 */
	public static PixelDetectionObject[] getPixelDetectionObjects(final boolean readNames, final Project project,
			final int sourceOption) {
		final ArrayList<PixelDetectionObject> result = new ArrayList<PixelDetectionObject>();
		if (project == null) return new PixelDetectionObject[0];
		try {
			for (String type : new String[] {"Panorama", "Planar"}) {
				collect(readNames, project, type, project.getDataSet(type), sourceOption, result);
			}
		} catch (Exception e) {
			Message.printError(TAG, e, "Error while get pixel detection objects.");
		}
		Message.print(TAG, "Number of pixel detection objects = " + result.size());
		return result.toArray(new PixelDetectionObject[0]);
	}

	/*
	 * Collect the annotations of the images of one data-set.
	 */
	private static void collect(final boolean readNames, final Project project, final String typeName,
			final I_DataSet dataSet, final int sourceOption, final ArrayList<PixelDetectionObject> result) throws Exception {
		if (dataSet == null) return;
		final ProjectType projectType = project.getType();
		final String crs = dataSet.getDataSetDescription().getCRS();
		for (ModelDefinition modelDefinition : dataSet.getModelDefinitions()) {
			final ModelIterator iter = dataSet.getModel(modelDefinition.getId(), null, true, true, null);
			Model m;
			while ((m = iter.nextBlock()) != null) {
				for (int i = 0; i < m.getObjectCount(); i++) {
					final ObjectWrapper wrapper = new ObjectWrapper(dataSet, modelDefinition, m.getObject(i));
					final String[] imageFiles = projectType.getPhotoImageFileNames(wrapper, typeName);
					if (imageFiles == null) continue;
					for (String imageFile : imageFiles) {
						if (imageFile == null || !FileSystem.exists(ImagePixelUtils.getImageXmlFile(imageFile))) continue;
						final PixelDetectionObject object = findPixelDetectionObject(readNames, project.getPhotoName(wrapper),
								PhotoProject.getCameraName(wrapper.asDataSetObject()), imageFile,
								AnnotatedDataSet.getPhotoCoord(crs, wrapper.getObject()), true);
						if (object == null || object.getPixelObjects(sourceOption).length == 0) continue;
						/* The projection of the photo. */
						final PhotoImage photoImage = projectType.getPhotoImage(null, wrapper, null, null, null, null);
						if (photoImage != null) {
							object.setPhotoProjection(photoImage.getProjection());
							if (object.getPhotoDimension() == null) object.setPhotoAttributes(photoImage);
							photoImage.close();
						}
						result.add(object);
					}
				}
			}
			iter.close();
		}
	}
}
