package com.torvibex.app.ext.panorama.util.orientation;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the photo positions from the Exif headers of images: the GPS position (WGS84 longitude,
 * latitude and altitude), the time and the image direction of each image are written as a
 * locations file (CSV, X;Y;Z and the photo attributes) that the photo position import reads.
 */
public final class FromExifInfo {

	/** Name of the locations file written. */
	public static final String LOCATIONS_FILE = "exif_locations.csv";

	private FromExifInfo() {
	}

	/**
	 * The Exif position of one image.
	 */
	public static final class ExifPosition {
		/** Longitude, latitude (degrees) and altitude (meters). */
		public final double x, y, z;
		/** Time (seconds since 1970, UTC), or 0 when unknown. */
		public final double time;
		/** Image direction (degrees clockwise from north), or NaN when unknown. */
		public final double direction;

		ExifPosition(final double x, final double y, final double z, final double time, final double direction) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.time = time;
			this.direction = direction;
		}
	}

	/**
	 * Read the Exif position of an image.
	 *
	 * @param imageFile image
	 * @return position, or null when the image has no GPS position
	 */
	public static ExifPosition readPosition(final File imageFile) throws Exception {
		final Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
		final GpsDirectory gps = metadata.getFirstDirectoryOfType(GpsDirectory.class);
		if (gps == null) return null;
		final GeoLocation location = gps.getGeoLocation();
		if (location == null || location.isZero()) return null;
		double altitude = 0.0;
		final Rational rational = gps.getRational(GpsDirectory.TAG_ALTITUDE);
		if (rational != null) {
			altitude = rational.doubleValue();
			final Integer reference = gps.getInteger(GpsDirectory.TAG_ALTITUDE_REF);
			if (reference != null && reference == 1) altitude = -altitude;
		}
		Date date = gps.getGpsDate();
		if (date == null) {
			final ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			if (exif != null) date = exif.getDateOriginal();
		}
		final Rational direction = gps.getRational(GpsDirectory.TAG_IMG_DIRECTION);
		return new ExifPosition(location.getLongitude(), location.getLatitude(), altitude,
				date == null ? 0.0 : date.getTime() / 1000.0, direction == null ? Double.NaN : direction.doubleValue());
	}

	/**
	 * Scan the images of a directory and write the locations file of those with a GPS position.
	 *
	 * @param locationsDirectory directory receiving the locations file
	 * @param imageDirectory     directory of the images
	 * @param extension          image file extension (such as ".jpg")
	 * @param monitor            progress monitor, or null
	 * @return the locations file, or null when no image has a GPS position (or on cancel)
	 */
	public static String scanImageDirectory(final String locationsDirectory, final String imageDirectory,
			final String extension, final DefaultProgressMonitor monitor) throws Exception {
		final String suffix = (extension.startsWith(".") ? extension : "." + extension).toLowerCase(Locale.ROOT);
		final File[] images = new File(imageDirectory).listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(suffix));
		if (images == null || images.length == 0) {
			Message.printWarning("FromExifInfo", "No '" + suffix + "' images in " + imageDirectory);
			return null;
		}
		Arrays.sort(images);
		final File target = new File(locationsDirectory, LOCATIONS_FILE);
		int count = 0;
		if (monitor != null) monitor.newTask("Read Exif headers", 0, images.length);
		try (BufferedWriter out = new BufferedWriter(new FileWriter(target))) {
			out.write("X;Y;Z;" + PhotoAttributes.FILE_NAME.getName() + ";" + PhotoAttributes.TIMESTAMP.getName() + ";"
					+ PhotoAttributes.ORIENTATION_PAN.getName());
			out.newLine();
			for (int i = 0; i < images.length; i++) {
				if (monitor != null) {
					if (monitor.shouldCancel()) return null;
					monitor.position(i);
				}
				ExifPosition position;
				try {
					position = readPosition(images[i]);
				} catch (Exception e) {
					Message.printWarning("FromExifInfo", "Can't read the Exif header of " + images[i] + " : " + e.getMessage());
					continue;
				}
				if (position == null) continue;
				out.write(position.x + ";" + position.y + ";" + position.z + ";" + FileSystem.getName(images[i].getPath(), false)
						+ ";" + position.time + ";" + (Double.isNaN(position.direction) ? "" : "" + position.direction));
				out.newLine();
				count++;
			}
		}
		Message.print("FromExifInfo", "Read " + count + " Exif positions of " + images.length + " images to " + target);
		if (count == 0) {
			target.delete();
			return null;
		}
		com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS.setResourceCRS(target.getPath(), "4326");
		return target.getPath();
	}
}
