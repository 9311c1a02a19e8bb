package com.torvibex.app.ext.panorama.util.blurring;

import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;

/**
 * Blurs the zones of images that must not be shown sharp (faces, number plates). An image
 * directory with a blur configuration ({@value #CONFIG_FILE_NAME}) names its blur types; each
 * image then has one zone file a type, beside it, holding the zones in pixels of the image.
 * A zone is blurred by averaging blocks of pixels (the blur factor sets the block size).
 */
public final class BlurManager {

	/** File name of the blur configuration of an image directory. */
	public static final String CONFIG_FILE_NAME = "blurring.ini";

	/** Size, in image pixels, of a blur block for a blur factor of 1. */
	private static final int BLOCK_PIXELS = 4;

	// The blur files
	private static final ZoneFiles FILES = new ZoneFiles(CONFIG_FILE_NAME, "BlurZones", "blur");

	/**
	 * A type of blur zones of an image directory, with its zone file suffix.
	 */
	public static final class BlurType {

		// The type name and the zone file suffix
		private final String name;
		private final String suffix;

		private BlurType(final String name, final String suffix) {
			this.name = name;
			this.suffix = suffix;
		}

		/** @return the type name */
		public String getName() {
			return name;
		}

		/**
		 * Get the zone file of an image.
		 *
		 * @param imagePath image file
		 * @return zone file path
		 */
		public String getBlurFileName(final String imagePath) {
			return ZoneFiles.getZoneFile(imagePath, suffix);
		}

		/**
		 * Read the zones of an image.
		 *
		 * @param imagePath image file
		 * @return zones (empty without zone file)
		 */
		public ArrayList<BlurZone> getZones(final String imagePath) {
			final ArrayList<BlurZone> zones = new ArrayList<BlurZone>();
			for (Rectangle r : FILES.readZones(getBlurFileName(imagePath))) zones.add(new BlurZone(r));
			return zones;
		}

		/*
		 * The rectangles of zones, after those of the file when adding.
		 */
		private ArrayList<Rectangle> merge(final String imagePath, final ArrayList<BlurZone> zones, final boolean addToExisting) {
			final ArrayList<Rectangle> rectangles = new ArrayList<Rectangle>();
			if (addToExisting) rectangles.addAll(FILES.readZones(getBlurFileName(imagePath)));
			if (zones != null) for (BlurZone zone : zones) rectangles.add(zone.getRectangle());
			return rectangles;
		}

		/**
		 * Replace the zones of an image (the photo recorded in the file is kept).
		 *
		 * @param imagePath image file
		 * @param zones     zones
		 */
		public void saveZones(final String imagePath, final ArrayList<BlurZone> zones) throws Exception {
			final String file = getBlurFileName(imagePath);
			final String[] photo = FILES.readPhoto(file);
			FILES.writeZones(file, merge(imagePath, zones, false), photo[0], photo[1], photo[2], null);
		}

		/**
		 * Save the zones of an image of a photo.
		 *
		 * @param orbitFileName   photo file name
		 * @param orbitCameraName camera name, or null
		 * @param imagePath       image file
		 * @param coordinate      photo position, or null
		 * @param zones           zones
		 * @param addToExisting   true to add the zones to those of the file, false to replace them
		 * @return the overview entry of the photo (with the number of zones), or null on error
		 */
		public AnnotatedDataSetObject saveZones2(final String orbitFileName, final String orbitCameraName,
				final String imagePath, final CRSCoordinate coordinate, final ArrayList<BlurZone> zones,
				final boolean addToExisting) {
			try {
				final ArrayList<Rectangle> rectangles = merge(imagePath, zones, addToExisting);
				FILES.writeZones(getBlurFileName(imagePath), rectangles, orbitFileName, orbitCameraName, null, coordinate);
				return new AnnotatedDataSetObject(orbitFileName, orbitCameraName, coordinate, rectangles.size());
			} catch (Exception e) {
				Message.printError("BlurManager", e, "Error while save blur zones of " + imagePath);
				return null;
			}
		}

		/**
		 * Save the zones of an image.
		 *
		 * @param imagePath     image file
		 * @param zones         zones
		 * @param addToExisting true to add the zones to those of the file, false to replace them
		 * @return number of zones in the file, or -1 on error
		 */
		public int saveZones2(final String imagePath, final ArrayList<BlurZone> zones, final boolean addToExisting) {
			try {
				final ArrayList<Rectangle> rectangles = merge(imagePath, zones, addToExisting);
				final String[] photo = FILES.readPhoto(getBlurFileName(imagePath));
				FILES.writeZones(getBlurFileName(imagePath), rectangles, photo[0], photo[1], photo[2], null);
				return rectangles.size();
			} catch (Exception e) {
				Message.printError("BlurManager", e, "Error while save blur zones of " + imagePath);
				return -1;
			}
		}
	}

	// The configuration of the directory of the first image
	private final File configuration;

	// The blur factor
	private int blurFactor;

	/**
	 * Constructor.
	 *
	 * @param imagePath  an image of the directory whose configuration applies
	 * @param blurFactor blur factor (0 for no blur)
	 */
	public BlurManager(final String imagePath, final int blurFactor) {
		this.configuration = FILES.findConfigurationOf(imagePath);
		this.blurFactor = blurFactor;
		Message.print("BlurManager", "Blur configuration = " + configuration + ", factor = " + blurFactor);
	}

	/**
	 * Set the blur factor.
	 *
	 * @param blurFactor blur factor (0 for no blur)
	 */
	public void setParameters(final int blurFactor) {
		this.blurFactor = blurFactor;
	}

	/** @return true when a configuration was found and the blur factor is above 0 */
	public boolean isEnabled() {
		return configuration != null && blurFactor > 0;
	}

	/** @return true when the configuration can be read and names at least one type */
	public boolean hasValidConfiguration() {
		return configuration != null && FILES.readTypes(configuration) != null;
	}

	/**
	 * Checks if an image is covered by a valid configuration.
	 *
	 * @param imagePath image file
	 * @return true when its directory has a readable configuration
	 */
	public boolean hasValidConfigurationFor(final String imagePath) {
		return getBlurTypes(imagePath) != null;
	}

	/**
	 * Get the blur types of the directory of an image.
	 *
	 * @param imagePath image file
	 * @return types, or null when the directory has no (readable) configuration
	 */
	public static BlurType[] getBlurTypes(final String imagePath) {
		final File config = FILES.findConfigurationOf(imagePath);
		if (config == null) return null;
		final String[][] types = FILES.readTypes(config);
		if (types == null) return null;
		final BlurType[] result = new BlurType[types.length];
		for (int i = 0; i < types.length; i++) result[i] = new BlurType(types[i][0], types[i][1]);
		return result;
	}

	/**
	 * Get the first blur type of the directory of an image.
	 *
	 * @param imagePath image file
	 * @return type, or null without configuration
	 */
	public static BlurType getFirstBlurType(final String imagePath) {
		final BlurType[] types = getBlurTypes(imagePath);
		return types == null || types.length == 0 ? null : types[0];
	}

	/**
	 * Find the blur configuration of a directory.
	 *
	 * @param extensionFolder extension folder whose configuration applies when the directory has
	 *                        none, or null
	 * @param folder          directory
	 * @return configuration file, or null
	 */
	public static File hasConfigurationBlur(final String extensionFolder, final File folder) {
		return FILES.findConfiguration(extensionFolder, folder);
	}

	/**
	 * Checks if one of the directories has a blur configuration.
	 *
	 * @param folders directories
	 * @return true when one has
	 */
	public static boolean hasConfigurationBlur(final File[] folders) {
		if (folders == null) return false;
		for (File folder : folders) if (FILES.findConfiguration(null, folder) != null) return true;
		return false;
	}

	/**
	 * Get the print of the blur zones of a directory (its configuration and zone files).
	 *
	 * @param directory image directory
	 * @return print, or null without configuration
	 */
	public static String getBlurPrint(final File directory) {
		return FILES.getPrint(directory);
	}

	/*
	 * All zones of an image, over its types.
	 */
	private static ArrayList<Rectangle> getAllZones(final String imagePath) {
		final ArrayList<Rectangle> zones = new ArrayList<Rectangle>();
		final BlurType[] types = getBlurTypes(imagePath);
		if (types == null) return zones;
		for (BlurType type : types) for (BlurZone zone : type.getZones(imagePath)) zones.add(zone.getRectangle());
		return zones;
	}

	/**
	 * Blur a part of an image.
	 *
	 * @param imagePath  image file (gives the zones)
	 * @param imageWidth width of the whole image (a spherical image wraps around it)
	 * @param buffer     the part, scaled
	 * @param spherical  the image is a spherical panorama
	 * @param scale      buffer pixels per image pixel
	 * @param reference  the part, in image pixels
	 * @return the buffer, blurred
	 */
	public IntBufferImage blur(final String imagePath, final Integer imageWidth, final IntBufferImage buffer,
			final boolean spherical, final Float scale, final Rectangle reference) {
		if (!isEnabled() || buffer == null) return buffer;
		final double s = scale == null ? 1.0 : scale;
		final int block = Math.max(1, (int) Math.round(blurFactor * BLOCK_PIXELS * s));
		for (Rectangle zone : getAllZones(imagePath)) {
			final int[] shifts = spherical && imageWidth != null ? new int[] {0, -imageWidth, imageWidth} : new int[] {0};
			for (int shift : shifts) {
				final int x0 = (int) Math.floor((zone.x + shift - reference.x) * s);
				final int y0 = (int) Math.floor((zone.y - reference.y) * s);
				final int x1 = (int) Math.ceil((zone.x + zone.width + shift - reference.x) * s);
				final int y1 = (int) Math.ceil((zone.y + zone.height - reference.y) * s);
				blurRectangle(buffer.getIntBuffer(), buffer.getWidth(), buffer.getHeight(), x0, y0, x1, y1, block);
			}
		}
		return buffer;
	}

	/**
	 * Blur a whole photo image.
	 *
	 * @param imagePath  image file (gives the zones)
	 * @param photoImage photo image
	 * @return the image blurred (in memory), or the image as it was without zones
	 */
	public PhotoImage blur(final String imagePath, final PhotoImage photoImage) throws Exception {
		if (!isEnabled() || photoImage == null) return photoImage;
		final ArrayList<Rectangle> zones = getAllZones(imagePath);
		if (zones.isEmpty()) return photoImage;
		final PhotoImageBuffer buffer = photoImage.toBuffered();
		final int width = buffer.getWidth(), height = buffer.getHeight();
		final int block = Math.max(1, blurFactor * BLOCK_PIXELS);
		for (Rectangle zone : zones) {
			blurRectangle(buffer.getPixelBuffer(0), width, height, zone.x, zone.y, zone.x + zone.width, zone.y + zone.height, block);
		}
		return buffer;
	}

	/**
	 * Blur a rectangle of pixels: each block takes the average color of its pixels.
	 *
	 * @param pixels ARGB pixels, a row after the other
	 * @param width  width of the pixels
	 * @param height height of the pixels
	 * @param block  block size
	 */
	static void blurRectangle(final int[] pixels, final int width, final int height, final int x0, final int y0,
			final int x1, final int y1, final int block) {
		final int left = Math.max(0, x0), top = Math.max(0, y0);
		final int right = Math.min(width, x1), bottom = Math.min(height, y1);
		for (int by = top; by < bottom; by += block) {
			for (int bx = left; bx < right; bx += block) {
				final int ex = Math.min(right, bx + block), ey = Math.min(bottom, by + block);
				long a = 0, r = 0, g = 0, b = 0;
				final int n = (ex - bx) * (ey - by);
				for (int y = by; y < ey; y++) {
					for (int x = bx; x < ex; x++) {
						final int p = pixels[y * width + x];
						a += (p >>> 24) & 0xFF;
						r += (p >> 16) & 0xFF;
						g += (p >> 8) & 0xFF;
						b += p & 0xFF;
					}
				}
				final int mean = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
				for (int y = by; y < ey; y++) for (int x = bx; x < ex; x++) pixels[y * width + x] = mean;
			}
		}
	}

	/**
	 * Make sure each blur type has a zone file for an image, recording the photo; a missing one
	 * is written without zones.
	 *
	 * @param imagePath     image file
	 * @param dataType      photo type ("Panorama" or "Planar")
	 * @param orbitFileName photo file name
	 * @param coordinate    photo position
	 */
	public void checkBlurFiles(final String imagePath, final String dataType, final String orbitFileName,
			final CRSCoordinate coordinate) throws Exception {
		final BlurType[] types = getBlurTypes(imagePath);
		if (types == null) return;
		for (BlurType type : types) {
			final String file = type.getBlurFileName(imagePath);
			if (FileSystem.exists(file)) continue;
			FILES.writeZones(file, new ArrayList<Rectangle>(), orbitFileName, null, dataType, coordinate);
			Message.print("BlurManager", "Created blur file " + file);
		}
	}
}
