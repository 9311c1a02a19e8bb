package com.torvibex.app.ext.panorama.util.blurring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.buffer.IntBufferImage;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Blur and erase zones of images in a directory with blur and erase configurations: zones saved
 * and added, a part of an image blurred and erased where the zones are, and zone files carried
 * to another image.
 */
class BlurEraseTest {

	@TempDir
	Path dir;

	/* A 16 x 16 image of alternating black and white pixels. */
	private static IntBufferImage checkerboard() {
		final int[] pixels = new int[16 * 16];
		for (int i = 0; i < pixels.length; i++) pixels[i] = ((i / 16 + i % 16) % 2 == 0) ? 0xFF000000 : 0xFFFFFFFF;
		return new IntBufferImage(IntBufferImage.TYPE_ARGB, pixels, 16, 16);
	}

	private static ArrayList<BlurZone> blurZones(final Rectangle... rectangles) {
		final ArrayList<BlurZone> zones = new ArrayList<BlurZone>();
		for (Rectangle r : rectangles) zones.add(new BlurZone(r));
		return zones;
	}

	@Test
	void zonesAreSavedAndTheImageIsBlurredThere() throws Exception {
		final String image = new File(dir.toFile(), "P1.jpg").getPath();
		assertNull(BlurManager.getFirstBlurType(image));
		assertFalse(BlurManager.hasConfigurationBlur(new File[] {dir.toFile()}));
		Files.write(new File(dir.toFile(), BlurManager.CONFIG_FILE_NAME).toPath(), new byte[0]);
		assertTrue(BlurManager.hasConfigurationBlur(new File[] {dir.toFile()}));

		/* Zones replaced, then added. */
		final BlurManager.BlurType type = BlurManager.getFirstBlurType(image);
		assertEquals(new File(dir.toFile(), "P1_blur.xml").getPath(), type.getBlurFileName(image));
		assertEquals(1, type.saveZones2(image, blurZones(new Rectangle(12, 12, 4, 4)), false));
		final String print = BlurManager.getBlurPrint(dir.toFile());
		assertEquals(2, type.saveZones2(image, blurZones(new Rectangle(0, 0, 8, 8)), true));
		assertNotEquals(print, BlurManager.getBlurPrint(dir.toFile()));
		assertEquals(1, type.saveZones2(image, blurZones(new Rectangle(0, 0, 8, 8)), false));

		/* The zone is blurred by blocks of 4 pixels (factor 1); the rest is left. */
		final BlurManager manager = new BlurManager(image, 1);
		assertTrue(manager.isEnabled() && manager.hasValidConfiguration() && manager.hasValidConfigurationFor(image));
		final IntBufferImage buffer = manager.blur(image, 16, checkerboard(), false, 1.0f, new Rectangle(0, 0, 16, 16));
		final int mean = buffer.getPixelXY(0, 0);
		assertEquals(0x7F, mean & 0xFF);
		for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) assertEquals(mean, buffer.getPixelXY(x, y));
		assertEquals(checkerboard().getPixelXY(9, 9), buffer.getPixelXY(9, 9));

		/* The zone file goes with the image to its processed copy. */
		final String processed = new File(dir.toFile(), "P1_copy.jpg").getPath();
		BlurEraseActions.writeBlurringPlanar(image, processed);
		assertEquals(Arrays.asList(new Rectangle(0, 0, 8, 8)), Arrays.asList(type.getZones(processed).get(0).getRectangle()));
	}

	@Test
	void zonesAreErasedWithTheColorsAboveAndBelowTheHorizon() throws Exception {
		final String image = new File(dir.toFile(), "P1.jpg").getPath();
		Files.write(new File(dir.toFile(), EraseManager.CONFIG_FILE_NAME).toPath(), "Types=faces\n".getBytes());
		final EraseManager.EraseType type = EraseManager.getFirstEraseType(image);
		assertEquals(new File(dir.toFile(), "P1_erase_faces.xml").getPath(), type.getEraseFileName(image));
		final ArrayList<EraseZone> zones = new ArrayList<EraseZone>();
		zones.add(new EraseZone(new Rectangle(4, 4, 8, 8)));
		type.saveZones(image, zones);

		/* A part of the image at half scale, from (0, 0): horizon row 8 is row 4 of the part. */
		final EraseManager manager = new EraseManager(image, Color.BLUE, Color.GREEN, 8);
		final IntBufferImage part = new IntBufferImage(IntBufferImage.TYPE_ARGB, new int[8 * 8], 8, 8);
		manager.erase(image, 16, part, 0.5f, new Rectangle(0, 0, 16, 16));
		assertEquals(Color.BLUE.getRGB(), part.getPixelXY(3, 3));
		assertEquals(Color.GREEN.getRGB(), part.getPixelXY(3, 5));
		assertEquals(0, part.getPixelXY(1, 1));
		assertEquals(0, part.getPixelXY(7, 7));
	}
}
