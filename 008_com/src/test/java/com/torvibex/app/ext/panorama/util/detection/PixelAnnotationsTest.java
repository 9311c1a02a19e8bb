/*
 * Writes a blank JPEG and a pixel configuration file into a temporary folder, then drives
 * PixelsManager and ImagePixelUtils on them. The first test builds annotations with one rectangle
 * and one point, saves them beside the image, reads them back and deletes them. The second places
 * a point seen due east in a panorama panned 90 degrees and checks that it lands in the centre of
 * a view looking east. It then carries the point to an unrotated projection of the photo, where
 * the point must move to the pixel that sees east.
 */
package com.torvibex.app.ext.panorama.util.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.util.UtilTestData;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoProjection;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pixel annotations of an image the test makes: created with the image pixel configuration of
 * the image directory, saved beside the image and read back; placed in a viewer along the rays
 * of the panorama; and carried over to the image of another projection of the photo.
 */
class PixelAnnotationsTest {

	@TempDir
	Path dir;

	/**
	 * The configuration declares the attributes Label and confidence, the tag Label and the
	 * constant Operator. Configurations are cleared after the file is written, because each test
	 * calls this with a new temporary folder.
	 */
	private String image(final int width, final int height) throws Exception {
		final File file = new File(dir.toFile(), "P1.jpg");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		Files.write(new File(dir.toFile(), ImagePixelManager.CONFIG_FILE_NAME).toPath(),
				"Attribute1=Label\nAttribute2=confidence\nTags=Label\nConstant0=Operator\n".getBytes(StandardCharsets.UTF_8));
		ImagePixelUtils.clearImagePixelConfigs();
		return file.getPath();
	}

	@Test
	void annotationsAreSavedBesideTheImageAndReadBack() throws Exception {
		final String image = image(200, 100);
		assertTrue(PixelsManager.hasImagePixelConfig(dir.toString()));

		// The photo dimension is taken from the 200 by 100 image at this path.
		final PixelDetectionObject object = PixelsManager.getNewPixelDetectionObject("P1", "cam1", image, null);
		assertEquals(new Dimension(200, 100), object.getPhotoDimension());
		// Because of Constant0=Operator, the Operator key exists before any value is added.
		assertTrue(object.getConstants().containsKey("Operator"));
		object.addConstant("Operator", "test");
		final PixelDetectionRectangle car = PixelsManager.createPixelDetectionRectangle(image,
				ImagePixelUtils.getPixelRectangle(50, 40, 10, 20), "car");
		// The confidence attribute comes from Attribute2 in the configuration.
		assertTrue(car.containsAttribute("confidence"));
		final PixelDetectionCoordinate sign = PixelsManager.createPixelDetectionCoordinate(image, new Coord2dDouble(120, 30), "sign");
		// The entry holds two items: one rectangle and one coordinate.
		final AnnotatedDataSetObject entry = PixelsManager.savePixelObjects(object, new PixelDetectionRectangle[] {car},
				new PixelDetectionCoordinate[] {sign}, null, null);
		assertEquals(2, entry.getNumberOfItems());
		assertTrue(new File(ImagePixelUtils.getImageXmlFile(image)).exists());
		// The reload reports true once the XML file exists beside the image.
		assertTrue(ImagePixelUtils.reloadPixelObjects(image));

		final PixelDetectionObject read = PixelsManager.findPixelDetectionObject("P1", "cam1", image);
		assertEquals("test", read.getConstants().get("Operator"));
		final PixelDetectionRectangle box = read.getPixelRectangles()[0];
		assertEquals(new Rectangle2D.Double(10, 20, 40, 20), box.getRectangle());
		assertEquals("car", box.getTags());
		// The minimum x is stored as a text attribute.
		assertEquals("10", box.getAttributes().get("PixelMinX"));
		// The file name attribute carries the photo id.
		assertEquals("P1", box.getAttributes().get("OrbitFileName"));
		assertEquals("sign", read.getPixelCoordinates()[0].getTags());
		final PixelObject[] boxes = read.getPixelObjects(PixelDetectionObject.SOURCE_RECTANGLES);
		assertEquals(1, boxes.length);
		assertEquals(box.getRectangle(), boxes[0].getSpatialObject());

		/* Deleting the annotations deletes the file. */
		assertNotNull(PixelsManager.deletePixelObjects(null, read));
		// After deletion, nothing is found for the same photo, camera and image.
		assertNull(PixelsManager.findPixelDetectionObject("P1", "cam1", image));
	}

	/* The pixel of a panorama that sees a heading on the horizon. */
	private static Coord2dDouble pixelTowards(final PhotoProjection projection, final double pan) {
		// Picks a world point 10 m from the camera on the heading. x grows with sin and y with
		// cos, so pan 0 points along +y and pan 90 along +x, and keeping the camera's z puts the
		// point level with it.
		final OPoint3D p = projection.getPosition();
		final BufferPixelPosition pixel = BufferPixelPosition.create();
		projection.getPixelPositionWorld(new OPoint3D(p.getX() + 10 * Math.sin(Math.toRadians(pan)),
				p.getY() + 10 * Math.cos(Math.toRadians(pan)), p.getZ(), false), pixel, true);
		// The pixel is kept with its fractional coordinates.
		return new Coord2dDouble(pixel.getXf(), pixel.getYf());
	}

	@Test
	void annotationsFollowTheRaysOfThePanorama() throws Exception {
		final String image = image(400, 200);
		// A 400 by 200 panorama at (100, 200, 10), panned 90 degrees.
		final PhotoProjection rotated = UtilTestData.panorama(400, 100, 200, 10, 90);
		final Coord2dDouble east = pixelTowards(rotated, 90);

		/* In a view looking east from the photo, the point seen east is in the middle. */
		final PixelDetectionObject object = new PixelDetectionObject("P1", "cam1", image, null);
		// The dimension must match the projection's image size, so that pixels map to the same
		// rays.
		object.setPhotoDimension(new Dimension(400, 200));
		object.addPixelCoordinate(new PixelDetectionCoordinate(east));
		// The view stands at the camera position with heading 90 and a 101 by 101 raster centred
		// at 50.5 with a 60 degree field, so the east point should fall near pixel 50.
		final ViewProjection view = new ViewProjection(rotated.getPosition(), UtilTestData.CRS, 90, 0, 0,
				new ViewRasterPerspective(1, 101, 101, 50.5, 50.5, ViewRasterPerspective.getPixelSizeForFOV(101, 60, 1)));
		ImagePixelUtils.makePixelObjectsReadyToRender(view, rotated, new Dimension(400, 200), new PixelDetectionObject[] {object});
		final Point seen = object.getPixelCoordinates()[0].getViewerPoint();
		// The position may be off by up to one pixel because of rounding.
		assertEquals(50, seen.x, 1);
		assertEquals(50, seen.y, 1);

		/* Carried to the image without rotation, the point moves to where that image sees east. */
		PixelsManager.savePixelObjects(object, null, new PixelDetectionCoordinate[] {new PixelDetectionCoordinate(east)}, null, null);
		final File processed = new File(dir.toFile(), "processed/P1.jpg");
		processed.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", processed);
		final PhotoProjection straight = UtilTestData.panorama(400, 100, 200, 10, 0);
		// Maps the annotations from the rotated projection to the straight one and writes them
		// beside the processed image.
		PixelsManager.optimizeFiles(null, null, image, processed.getPath(), rotated, straight);
		final Coord2dDouble moved = PixelsManager.findPixelDetectionObject("P1", "cam1", processed.getPath())
				.getPixelCoordinates()[0].getPixel();
		// The expected pixel is the one the straight projection gives for the same heading.
		final Coord2dDouble expected = pixelTowards(straight, 90);
		assertEquals(expected.getX(), moved.getX(), 0.5);
		assertEquals(expected.getY(), moved.getY(), 0.5);
		// The two pans differ by 90 degrees, so the point must move by at least one pixel.
		assertFalse(Math.abs(moved.getX() - east.getX()) < 1.0);
	}
}
