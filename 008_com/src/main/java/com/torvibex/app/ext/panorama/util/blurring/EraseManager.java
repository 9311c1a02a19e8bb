package com.torvibex.app.ext.panorama.util.blurring;

import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;

/**
 * Erases the zones of images that must not be shown at all: each zone is filled with one color
 * above the horizon of the image and another below. An image directory with an erase
 * configuration ({@value #CONFIG_FILE_NAME}) names its erase types; each image then has one zone
 * file a type, beside it, holding the zones in pixels of the image.
 */
public final class EraseManager {

	/** File name of the erase configuration of an image directory. */
	public static final String CONFIG_FILE_NAME = "erasing.ini";

	/** Default color above the horizon. */
	public static final Color ERASE_ABOVE_DEFAULT = new Color(200, 200, 200);

	/** Default color below the horizon. */
	public static final Color ERASE_BELOW_DEFAULT = new Color(90, 90, 90);

	// The erase files
	private static final ZoneFiles FILES = new ZoneFiles(CONFIG_FILE_NAME, "EraseZones", "erase");

	/**
	 * A type of erase zones of an image directory, with its zone file suffix.
	 */
	public static final class EraseType {

		// The type name and the zone file suffix
		private final String name;
		private final String suffix;

		private EraseType(final String name, final String suffix) {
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
		public String getEraseFileName(final String imagePath) {
			return ZoneFiles.getZoneFile(imagePath, suffix);
		}

		/**
		 * Read the zones of an image.
		 *
		 * @param imagePath image file
		 * @return zones (empty without zone file)
		 */
		public ArrayList<EraseZone> getZones(final String imagePath) {
			final ArrayList<EraseZone> zones = new ArrayList<EraseZone>();
			for (Rectangle r : FILES.readZones(getEraseFileName(imagePath))) zones.add(new EraseZone(r));
			return zones;
		}

		/*
		 * The rectangles of zones, after those of the file when adding.
		 */
		private ArrayList<Rectangle> merge(final String imagePath, final ArrayList<EraseZone> zones, final boolean addToExisting) {
			final ArrayList<Rectangle> rectangles = new ArrayList<Rectangle>();
			if (addToExisting) rectangles.addAll(FILES.readZones(getEraseFileName(imagePath)));
			if (zones != null) for (EraseZone zone : zones) rectangles.add(zone.getRectangle());
			return rectangles;
		}

		/**
		 * Replace the zones of an image (the photo recorded in the file is kept).
		 *
		 * @param imagePath image file
		 * @param zones     zones
		 */
		public void saveZones(final String imagePath, final ArrayList<EraseZone> zones) throws Exception {
			final String file = getEraseFileName(imagePath);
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
				final String imagePath, final CRSCoordinate coordinate, final ArrayList<EraseZone> zones,
				final boolean addToExisting) {
			try {
				final ArrayList<Rectangle> rectangles = merge(imagePath, zones, addToExisting);
				FILES.writeZones(getEraseFileName(imagePath), rectangles, orbitFileName, orbitCameraName, null, coordinate);
				return new AnnotatedDataSetObject(orbitFileName, orbitCameraName, coordinate, rectangles.size());
			} catch (Exception e) {
				Message.printError("EraseManager", e, "Error while save erase zones of " + imagePath);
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
		public int saveZones2(final String imagePath, final ArrayList<EraseZone> zones, final boolean addToExisting) {
			try {
				final ArrayList<Rectangle> rectangles = merge(imagePath, zones, addToExisting);
				final String[] photo = FILES.readPhoto(getEraseFileName(imagePath));
				FILES.writeZones(getEraseFileName(imagePath), rectangles, photo[0], photo[1], photo[2], null);
				return rectangles.size();
			} catch (Exception e) {
				Message.printError("EraseManager", e, "Error while save erase zones of " + imagePath);
				return -1;
			}
		}
	}

	// The configuration of the directory of the first image
	private final File configuration;

	// The colors and the horizon row (in image pixels)
	private Color aboveHorizonColor;
	private Color belowHorizonColor;
	private int horizon;

	/**
	 * Constructor.
	 *
	 * @param imagePath         an image of the directory whose configuration applies
	 * @param aboveHorizonColor color of zone pixels above the horizon
	 * @param belowHorizonColor color of zone pixels below the horizon
	 * @param horizon           row of the horizon, in image pixels
	 */
	public EraseManager(final String imagePath, final Color aboveHorizonColor, final Color belowHorizonColor,
			final int horizon) {
		this.configuration = FILES.findConfigurationOf(imagePath);
		setParameters(aboveHorizonColor, belowHorizonColor, horizon);
		Message.print("EraseManager", "Erase configuration = " + configuration + ", horizon = " + horizon);
	}

	/**
	 * Set the colors and the horizon.
	 *
	 * @param aboveHorizonColor color of zone pixels above the horizon (null for the default)
	 * @param belowHorizonColor color of zone pixels below the horizon (null for the default)
	 * @param horizon           row of the horizon, in image pixels
	 */
	public void setParameters(final Color aboveHorizonColor, final Color belowHorizonColor, final int horizon) {
		this.aboveHorizonColor = aboveHorizonColor != null ? aboveHorizonColor : ERASE_ABOVE_DEFAULT;
		this.belowHorizonColor = belowHorizonColor != null ? belowHorizonColor : ERASE_BELOW_DEFAULT;
		this.horizon = horizon;
	}

	/** @return true when a configuration was found */
	public boolean isEnabled() {
		return configuration != null;
	}

	/**
	 * Get the erase types of the directory of an image.
	 *
	 * @param imagePath image file
	 * @return types, or null when the directory has no (readable) configuration
	 */
	public static EraseType[] getEraseTypes(final String imagePath) {
		final File config = FILES.findConfigurationOf(imagePath);
		if (config == null) return null;
		final String[][] types = FILES.readTypes(config);
		if (types == null) return null;
		final EraseType[] result = new EraseType[types.length];
		for (int i = 0; i < types.length; i++) result[i] = new EraseType(types[i][0], types[i][1]);
		return result;
	}

	/**
	 * Get the first erase type of the directory of an image.
	 *
	 * @param imagePath image file
	 * @return type, or null without configuration
	 */
	public static EraseType getFirstEraseType(final String imagePath) {
		final EraseType[] types = getEraseTypes(imagePath);
		return types == null || types.length == 0 ? null : types[0];
	}

	/**
	 * Find the erase configuration of a directory.
	 *
	 * @param extensionFolder extension folder whose configuration applies when the directory has
	 *                        none, or null
	 * @param folder          directory
	 * @return configuration file, or null
	 */
	public static File hasConfigurationErase(final String extensionFolder, final File folder) {
		return FILES.findConfiguration(extensionFolder, folder);
	}

	/**
	 * Checks if one of the directories has an erase configuration.
	 *
	 * @param folders directories
	 * @return true when one has
	 */
	public static boolean hasConfigurationErase(final File[] folders) {
		if (folders == null) return false;
		for (File folder : folders) if (FILES.findConfiguration(null, folder) != null) return true;
		return false;
	}

	/**
	 * Get the print of the erase zones of a directory (its configuration and zone files).
	 *
	 * @param directory image directory
	 * @return print, or null without configuration
	 */
	public static String getErasePrint(final File directory) {
		return FILES.getPrint(directory);
	}

	/*
	 * All zones of an image, over its types.
	 */
	private static ArrayList<Rectangle> getAllZones(final String imagePath) {
		final ArrayList<Rectangle> zones = new ArrayList<Rectangle>();
		final EraseType[] types = getEraseTypes(imagePath);
		if (types == null) return zones;
		for (EraseType type : types) for (EraseZone zone : type.getZones(imagePath)) zones.add(zone.getRectangle());
		return zones;
	}

	/**
	 * Erase the zones in a part of an image.
	 *
	 * @param imagePath  image file (gives the zones)
	 * @param imageWidth width of the whole image (zones wrap around it)
	 * @param buffer     the part, scaled
	 * @param scale      buffer pixels per image pixel
	 * @param reference  the part, in image pixels
	 * @return the buffer, erased
	 */
	public IntBufferImage erase(final String imagePath, final Integer imageWidth, final IntBufferImage buffer,
			final Float scale, final Rectangle reference) {
		if (!isEnabled() || buffer == null) return buffer;
		final double s = scale == null ? 1.0 : scale;
		for (Rectangle zone : getAllZones(imagePath)) {
			final int[] shifts = imageWidth != null ? new int[] {0, -imageWidth, imageWidth} : new int[] {0};
			for (int shift : shifts) {
				final int x0 = (int) Math.floor((zone.x + shift - reference.x) * s);
				final int y0 = (int) Math.floor((zone.y - reference.y) * s);
				final int x1 = (int) Math.ceil((zone.x + zone.width + shift - reference.x) * s);
				final int y1 = (int) Math.ceil((zone.y + zone.height - reference.y) * s);
				final int horizonRow = (int) Math.round((horizon - reference.y) * s);
				eraseRectangle(buffer.getIntBuffer(), buffer.getWidth(), buffer.getHeight(), x0, y0, x1, y1, horizonRow);
			}
		}
		return buffer;
	}

	/**
	 * Erase the zones of a whole photo image.
	 *
	 * @param imagePath  image file (gives the zones)
	 * @param photoImage photo image
	 * @return the image erased (in memory), or the image as it was without zones
	 */
	public PhotoImage erase(final String imagePath, final PhotoImage photoImage) throws Exception {
		if (!isEnabled() || photoImage == null) return photoImage;
		final ArrayList<Rectangle> zones = getAllZones(imagePath);
		if (zones.isEmpty()) return photoImage;
		final PhotoImageBuffer buffer = photoImage.toBuffered();
		for (Rectangle zone : zones) {
			eraseRectangle(buffer.getPixelBuffer(0), buffer.getWidth(), buffer.getHeight(), zone.x, zone.y,
					zone.x + zone.width, zone.y + zone.height, horizon);
		}
		return buffer;
	}

	/*
	 * Fill a rectangle of pixels: rows above the horizon row with one color, the others with
	 * the other.
	 */
	private void eraseRectangle(final int[] pixels, final int width, final int height, final int x0, final int y0,
			final int x1, final int y1, final int horizonRow) {
		final int above = aboveHorizonColor.getRGB(), below = belowHorizonColor.getRGB();
		for (int y = Math.max(0, y0); y < Math.min(height, y1); y++) {
			final int color = y < horizonRow ? above : below;
			for (int x = Math.max(0, x0); x < Math.min(width, x1); x++) pixels[y * width + x] = color;
		}
	}

	/**
	 * Make sure each erase type has a zone file for an image, recording the photo; a missing one
	 * is written without zones.
	 *
	 * @param imagePath     image file
	 * @param dataType      photo type ("Panorama" or "Planar")
	 * @param orbitFileName photo file name
	 * @param coordinate    photo position
	 */
	public void checkEraseFiles(final String imagePath, final String dataType, final String orbitFileName,
			final CRSCoordinate coordinate) throws Exception {
		final EraseType[] types = getEraseTypes(imagePath);
		if (types == null) return;
		for (EraseType type : types) {
			final String file = type.getEraseFileName(imagePath);
			if (FileSystem.exists(file)) continue;
			FILES.writeZones(file, new ArrayList<Rectangle>(), orbitFileName, null, dataType, coordinate);
			Message.print("EraseManager", "Created erase file " + file);
		}
	}
}
