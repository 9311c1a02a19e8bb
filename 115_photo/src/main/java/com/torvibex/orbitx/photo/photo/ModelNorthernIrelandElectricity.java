/*
 * Calibrates a ring of cameras from matched pixel pairs, then builds a 360-degree panorama from
 * each set of photos. importPanoramas reads a properties file and a tiepoint list, places the
 * cameras evenly around the ring, and sweeps a shared tilt with findInitialTilt. It then refines
 * each camera with repeated optimizeWave passes, each pass using a smaller step, and writes a
 * report. If asked, it hands the calibrated Camera array to createPanorama for each matching
 * directory, and renderPanorama maps every output pixel back into one photo through the same
 * projection formulas that Camera.pixelToRay uses forward. Calibration changes the shared Camera
 * objects in place, so each tiepoint sees every adjustment.
 */
package com.torvibex.orbitx.photo.photo;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

/**
 * Model of a ring of panorama cameras: calibration from tiepoints and
 * creation of spherical panoramas.
 */
class ModelNorthernIrelandElectricity {
	// ------------------------------------------------------------------------

	/**
	 * This class should not be instantiated.
	 */
	private ModelNorthernIrelandElectricity() {
	}

	// ------------------------------------------------------------------------

	/**
	 * Record of a calibrated camera.
	 */
	private static class Camera {
		/**
		 * The position in this array is the parameter index that adjust accepts, and its length of
		 * six sets how many parameters optimizeWave tries for each camera.
		 */
		static final String[] PARAMETER_NAMES = { "pan", "tilt", "roll", "fov", "centerX", "centerY" };

		/**
		 * Matched without regard to case by findByName; importPanoramas sets it to the camera's
		 * array index as text.
		 */
		private String label;
		int index;
		/**
		 * Must be one of "equidistant", "equisolid", "stereographic" or "orthographic"; any other
		 * value gives every pixel an off-axis angle of zero.
		 */
		String projection;
		double pan;
		double tilt;
		double roll;
		double fov;

		/**
		 * In pixels: a pixel this far from the center lies at half the field of view from the
		 * optical axis.
		 */
		double focalLength;
		int width;
		int height;
		/**
		 * Optical center in pixel coordinates; adjust moves it ten pixels per unit of amount.
		 */
		double centerX;
		double centerY;

		Camera(String label, int index) {
			this.label = label;
			this.index = index;
		}

		//--------------------------------------------------------------------

		static Camera findByName(Camera[] cameras, String name) {
			// Returns the first camera whose label matches, or null when none does.
			for (Camera camera : cameras) {
				if (camera.label.equalsIgnoreCase(name)) {
					return camera;
				}
			}

			return null;
		}

		//--------------------------------------------------------------------

		final void print() {
			// Logs the same lines that write puts in the report, so the two methods should change
			// together.
			Message.print("ModelNorthernIrelandElectricity", "----------------------------------------");
			Message.print("ModelNorthernIrelandElectricity", "CAMERA[" + index + "] '" + label + "'");
			Message.print("ModelNorthernIrelandElectricity", "  pan = " + Numbers.doubleToString(pan, 4) + " (deg)");
			Message.print("ModelNorthernIrelandElectricity", "  tilt = " + Numbers.doubleToString(tilt, 4) + " (deg)");
			Message.print("ModelNorthernIrelandElectricity", "  roll = " + Numbers.doubleToString(roll, 4) + " (deg)");
			Message.print("ModelNorthernIrelandElectricity", "  fov = " + Numbers.doubleToString(fov, 4) + " (deg)");
			Message.print("ModelNorthernIrelandElectricity", "  centerX = " + Numbers.doubleToString(centerX, 4) + " (pix)");
			Message.print("ModelNorthernIrelandElectricity", "  centerY = " + Numbers.doubleToString(centerY, 4) + " (pix)");
		}

		//--------------------------------------------------------------------

		final void write(BufferedWriter writer) throws Exception {
			writer.write("----------------------------------------");
			writer.newLine();
			writer.write("CAMERA[" + index + "] '" + label + "'");
			writer.newLine();
			writer.write("  pan = " + Numbers.doubleToString(pan, 4) + " (deg)");
			writer.newLine();
			writer.write("  tilt = " + Numbers.doubleToString(tilt, 4) + " (deg)");
			writer.newLine();
			writer.write("  roll = " + Numbers.doubleToString(roll, 4) + " (deg)");
			writer.newLine();
			writer.write("  fov = " + Numbers.doubleToString(fov, 4) + " (deg)");
			writer.newLine();
			writer.write("  centerX = " + Numbers.doubleToString(centerX, 4) + " (pix)");
			writer.newLine();
			writer.write("  centerY = " + Numbers.doubleToString(centerY, 4) + " (pix)");
			writer.newLine();
		}

		//--------------------------------------------------------------------

		/**
		 * Apply a parameter adjustment.
		 * 
		 * @param parameter The parameter index, from 0 to 5.
		 * 
		 * @param amount The amount to apply for this parameter.
		 */
		final void adjust(int parameter, double amount) {
			// A unit amount moves pan and fov by 1 degree, tilt and roll by 0.5 degree, and each
			// center coordinate by 10 pixels, so one optimizer step has a different size for each
			// parameter. An index outside 0 to 5 changes nothing.
			if (parameter == 0) {
				pan += amount;
			}

			if (parameter == 1) {
				tilt += amount * 0.5;
			}

			if (parameter == 2) {
				roll += amount * 0.5;
			}

			if (parameter == 3) {
				fov += amount;
			}

			if (parameter == 4) {
				centerX += amount * 10;
			}

			if (parameter == 5) {
				centerY += amount * 10;
			}
		}

		//--------------------------------------------------------------------

		/**
		 * Convenience method to compute the ray of light for a pixel of this
		 * camera.
		 * 
		 * @param distance The ray distance (not used).
		 * 
		 * @param x The pixel x coordinate.
		 * 
		 * @param y The pixel y coordinate.
		 * 
		 * @return The ray of light.
		 */
		final OPoint3D pixelToRay(double distance, int x, int y) {
			// Offsets from the optical center, with y negated so that positive dy points up in the
			// image.
			double dx = x - centerX;
			double dy = -(y - centerY);
			// Distance from the center in pixels; dividing it by focalLength gives 1 at the edge
			// of the field of view.
			double radius = Math.sqrt(dx * dx + dy * dy);
			// Half of the field of view, in radians
			double fov2_rad = 0.008726646259971648 * fov;
			// Angle between the ray and the optical axis, in radians.
			double elevation = 0;

			if (projection.equals("equidistant")) {
				// Angle grows linearly with radius. With fov 180 and radius equal to focalLength,
				// the result is 1 * pi/2, which is 90 degrees.
				elevation = (radius / focalLength) * fov2_rad;
			}

			if (projection.equals("equisolid")) {
				// Inverse of the equisolid mapping r = f * sin(e/2) / sin(fov2/2); renderPanorama
				// applies the forward form.
				elevation = 2.0 * Math.asin((radius / focalLength) * (2.0 * Math.sin(0.5 * fov2_rad)) / 2.0);
			}

			if (projection.equals("stereographic")) {
				elevation = 2.0 * Math.atan((radius / focalLength) * (2.0 * Math.tan(0.5 * fov2_rad)) / 2.0);
			}

			if (projection.equals("orthographic")) {
				elevation = Math.asin((radius / focalLength) * Math.sin(fov2_rad));
			}

			// Direction of the pixel around the optical center, measured counterclockwise from +x.
			double azimuth = Math.atan2(dy, dx);
			// Starts along +Y, with length 10, so the distance between two rays in Tiepoint.error
			// is a chord on a sphere of radius 10.
			OPoint3D ray = new OPoint3D(0.0, 10.0, 0.0, true);
			// 57.29577951308232 is degrees per radian. The off-axis angle about Z is applied
			// first, then the azimuth about Y; renderPanorama undoes these in the reverse order.
			Rotation3D.rotateZ(ray, elevation * -57.29577951308232);
			Rotation3D.rotateY(ray, azimuth * -57.29577951308232);
			// Roll, tilt and pan are applied in that order. renderPanorama applies their negatives
			// in the opposite order to take a world ray back into the camera frame.
			Rotation3D.rotateY(ray, roll);
			Rotation3D.rotateX(ray, tilt);
			Rotation3D.rotateZ(ray, -pan);
			return ray;
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Record of a calibration tiepoint.
	 *
	 */
	static class Tiepoint {
		private Camera camera1;
		private Point point1;
		private Camera camera2;
		private Point point2;

		//--------------------------------------------------------------------

		Tiepoint(Camera camera1, Point point1, Camera camera2, Point point2) {
			this.camera1 = camera1;
			this.point1 = point1;
			this.camera2 = camera2;
			this.point2 = point2;
		}

		//--------------------------------------------------------------------

		final double error() {
			// Both pixels go through their own camera's current parameters. The error is zero when
			// they point in the same direction and at most 20, when the directions are opposite.
			OPoint3D ray1 = camera1.pixelToRay(10.0, point1.x, point1.y);
			OPoint3D ray2 = camera2.pixelToRay(10.0, point2.x, point2.y);
			return ray2.getDistance(ray1);
		}

		//--------------------------------------------------------------------

		static double averageError(ArrayList<Tiepoint> tiepoints) {
			double error = 0.0;

			for (Tiepoint tiepoint : tiepoints) {
				error += tiepoint.error();
			}

			// An empty list gives 0.0 / 0, which is NaN.
			return error / tiepoints.size();
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Record of a model wave test.
	 *
	 */
	static class TestResult {
		/**
		 * The trial that was measured: which camera, which parameter index, the signed step, and
		 * the average error while that step was applied.
		 */
		Camera camera;
		int parameter;
		double delta;
		double error;

		TestResult(ArrayList<Tiepoint> tiepoints, Camera camera, int parameter, double delta, double error) {
			this.camera = camera;
			this.parameter = parameter;
			this.delta = delta;
			this.parameter = parameter;

			// Pan of camera 0 is never tried. It takes the error it is passed, which can never
			// beat the current best in optimizeWave, so the ring keeps camera 0 at pan 0 as its
			// reference.
			if ((camera.index != 0) || (parameter != 0)) {
				// The step is applied only long enough to measure the error and is then taken
				// back, so camera parameters are unchanged when the constructor returns.
				camera.adjust(parameter, 1.0 * delta);
				this.error = Tiepoint.averageError(tiepoints);
				camera.adjust(parameter, -1.0 * delta);
			} else {
				this.error = error;
			}
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Find and apply an appropriate initial tilt for the array of cameras.
	 * 
	 * @param tiepoints Array of tiepoints.
	 * 
	 * @param cameras Array of cameras.
	 */
	private static void findInitialTilt(ArrayList<Tiepoint> tiepoints, Camera[] cameras) {
		Message.print("ModelNorthernIrelandElectricity", "Finding initial tilt of the camera array");
		double a1 = 0.0;
		// A negative value marks that no tilt has been scored yet, since real errors are never
		// negative.
		double a0 = -1;

		// Tries 91 tilts from -45 to 45 degrees in 1-degree steps, with the same tilt on every
		// camera and everything else left as it is.
		for (double tilt = -45; tilt <= 45; tilt += 1) {
			for (Camera camera : cameras) {
				camera.tilt = tilt;
			}

			double a = Tiepoint.averageError(tiepoints);
			Message.print("ModelNorthernIrelandElectricity", "Tilt[" + tilt + "] error: " + a);

			// The strict comparison keeps the first tilt reached among equal errors. With no
			// tiepoints every error is NaN, and -45 stays chosen.
			if ((a0 < 0) || (a < a0)) {
				a0 = a;
				a1 = tilt;
			}
		}

		Message.print("ModelNorthernIrelandElectricity", "Applying initial tilt " + a1);

		// Needed because the loop leaves every camera at the last tilt it tried, which is 45.
		for (Camera camera : cameras) {
			camera.tilt = a1;
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Execute a wave of parameter adjustment.
	 * 
	 * @param tiepoints Array of tiepoints.
	 * 
	 * @param cameras Array of cameras.
	 * 
	 * @param delta The delta.
	 * 
	 * @param error Previous error.
	 * 
	 * @return New error after the wave of parameter adjustment.
	 */
	private static double optimizeWave(ArrayList<Tiepoint> tiepoints, Camera[] cameras, double delta, double error) {
		// Running best error. Each trial must beat the best found so far in this pass, not only
		// the error passed in.
		double a = error;
		TestResult best = null;

		for (int n = 0; n < cameras.length; n++) {
			Camera camera = cameras[n];

			for (int parameter = 0; parameter < Camera.PARAMETER_NAMES.length; parameter++) {
				TestResult test;
				// Each camera and parameter is tried with +delta and then -delta. Each trial
				// measures all tiepoints, so one pass costs 12 full evaluations per camera.
				test = new TestResult(tiepoints, camera, parameter, 1.0 * delta, a);

				if (test.error < a) {
					best = test;
					a = test.error;
				}

				// Compared against a, which the +delta trial may already have lowered.
				test = new TestResult(tiepoints, camera, parameter, -1.0 * delta, a);

				if (test.error < a) {
					best = test;
					a = test.error;
				}
			}
		}

		// Only the single best trial of the whole pass is kept, so each call changes at most one
		// parameter of one camera.
		if (best != null) {
			best.camera.adjust(best.parameter, best.delta);
		}

		// When no trial improves, the error passed in comes back unchanged; importPanoramas relies
		// on this exact equality to end a wave.
		return a;
	}

	// ------------------------------------------------------------------------

	/**
	 * Render a panorama.
	 * 
	 * @param panoramaWidth Width of the panorama image.
	 * 
	 * @param panoramaHeight Height of the panorama image.
	 * 
	 * @param cameras Array of cameras.
	 * 
	 * @param photos Array of photos.
	 * 
	 * @return The panorama rendered image.
	 */
	private static BufferedImage renderPanorama(int panoramaWidth, int panoramaHeight, Camera[] cameras, BufferedImage[] photos) {
		BufferedImage panorama = new BufferedImage(panoramaWidth, panoramaHeight, BufferedImage.TYPE_INT_RGB);
		// Column px maps to azimuth (px - halfpw) * degrees per pixel, so the middle column looks
		// along azimuth 0.
		double halfpw = panoramaWidth / 2.0;
		double halfph = panoramaHeight / 2.0;
		double fov_panorama = 360.0;
		// For an 8000-pixel width, each pixel covers 0.045 degrees in both directions; with the
		// default height of 4000, rows span 180 degrees.
		double fov_panorama_deg_pix = fov_panorama / (2.0 * halfpw);
		// Negated so that rows above the middle get positive elevation.
		double deg_pix_y = -fov_panorama_deg_pix;
		OPoint3D ray = OPoint3D.create();
		OPoint3D rayc = OPoint3D.create();
		// The pan rotation for each column is built once and reused for every row.
		Rotation3D[] rotations = new Rotation3D[panoramaWidth];

		for (int px = 0; px < panoramaWidth; px++) {
			rotations[px] = ViewProjection.getPanRotation(fov_panorama_deg_pix * (px - halfpw));
		}

		for (int py = 0; py < panoramaHeight; py++) {
			// The base ray for the row gets its tilt once; the inner loop copies it into rayc
			// before applying the column's pan.
			double elevation = deg_pix_y * (py - halfph);
			ray.setXYZ(0, 0, 1);
			ViewProjection.rotateTilt(ray, elevation);

			for (int px = 0; px < panoramaWidth; px++) {
				double azimuth = fov_panorama_deg_pix * (px - halfpw);

				// Moves the azimuth into the range 0 to 360, which the photo choice below needs.
				if (azimuth < 0.0) {
					azimuth += 360.0;
				}

				// ----------------------------------------------------------------

				ray.copyTo(rayc);
				// Rotating the copy leaves ray intact for the rest of the row.
				rotations[px].rotate(rayc);
				// Picks the nearest nominal camera direction. With 6 photos the step is 60
				// degrees: azimuth 100 gives (int) (1.67 + 0.5) = 2, and azimuth 350 gives 6,
				// which wraps to 0. The choice uses nominal spacing, not calibrated pan.
				int frameIndex = (int) (0.5 + (azimuth / (360.0 / photos.length)));

				while (frameIndex < 0) {
					frameIndex += photos.length;
				}

				while (frameIndex >= photos.length) {
					frameIndex -= photos.length;
				}

				// Photos and cameras share an index, so both arrays must have the same length and
				// order.
				BufferedImage photo = photos[frameIndex];
				Camera camera = cameras[frameIndex];
				// Swaps Y and Z so that the ray is in the frame pixelToRay uses, before the camera
				// rotations are undone.
				ViewProjection.swapPointYZ(rayc);
				// Undoes pixelToRay's pan, tilt and roll, in reverse order with opposite signs.
				Rotation3D.rotateZ(rayc, camera.pan);
				Rotation3D.rotateX(rayc, -camera.tilt);
				Rotation3D.rotateY(rayc, -camera.roll);
				// Azimuth around the optical axis; rotating by it afterwards brings the ray into
				// the plane where the next atan2 reads the off-axis angle.
				final double azimuth2 = Math.atan2(rayc.getZ(), rayc.getX());
				Rotation3D.rotateY(rayc, azimuth2 * 57.29577951308232);
				// Angle from the optical axis in radians, which the projection formulas below turn
				// into a pixel radius.
				final double elevation2 = Math.atan2(rayc.getX(), rayc.getY());
				Rotation3D.rotateZ(rayc, elevation2 * 57.29577951308232);
				// Half of the field of view, in radians
				double fov2_rad = 0.008726646259971648 * camera.fov;
				// Stays 0 for an unknown projection name, which puts the sample at the optical
				// center.
				double r = 0.0;

				if (camera.projection.equals("equidistant")) {
					// Inverse of pixelToRay's equidistant case: elevation fov2_rad maps back to
					// radius focalLength.
					r = camera.focalLength * elevation2 / fov2_rad;
				}

				if (camera.projection.equals("equisolid")) {
					r = camera.focalLength * 2.0 * Math.sin(elevation2 * 0.5) / (2.0 * Math.sin(fov2_rad * 0.5));
				}

				if (camera.projection.equals("stereographic")) {
					r = camera.focalLength * 2.0 * Math.tan(elevation2 * 0.5) / (2.0 * Math.tan(fov2_rad * 0.5));
				}

				if (camera.projection.equals("orthographic")) {
					r = camera.focalLength * Math.sin(elevation2) / Math.sin(fov2_rad);
				}

				// y is subtracted because pixelToRay negates dy; the result is a pixel position in
				// the chosen photo.
				double x = camera.centerX + r * Math.cos(azimuth2);
				double y = camera.centerY - r * Math.sin(azimuth2);
				// Adding 0.5 and truncating rounds to the nearest pixel for non-negative
				// coordinates.
				int ix = (int) (x + 0.5);
				int iy = (int) (y + 0.5);
				int rgb = 0;

				// Samples outside the camera's stated size, or a missing photo, leave the pixel
				// black.
				if ((photo != null) && (ix >= 0) && (ix < camera.width) && (iy >= 0) && (iy < camera.height)) {
					rgb = photo.getRGB(ix, iy);
				}

				panorama.setRGB(px, py, rgb);
			}
		}

		return panorama;
	}

	// ------------------------------------------------------------------------

	/**
	 * Create one panorama in a directory.
	 *
	 * @param panoramaDirectory The panorama directory path.
	 * 
	 * @param properties The configuration properties.
	 * 
	 * @param baseFrameCameras The base frame cameras.
	 * 
	 * @param monitor the progress monitor of the application.
	 * 
	 * @throws Exception If an error occurs while reading the source photos or
	 * writing the output panorama.
	 * 
	 * @return True if a panorama was in fact created, false otherwise.
	 */
	private static boolean createPanorama(String panoramaDirectory, Properties properties, 
			Camera[] baseFrameCameras, ProgressMonitor monitor) throws Exception {

		Message.print("ModelNorthernIrelandElectricity", "Importing panorama directory '" + panoramaDirectory + "'");

		// Scan and sort all candidate files and their name component
		ArrayList<String> fileNames = new ArrayList<String>();
		// Both are trimmed and lowercased, so the comparison below ignores case, and their lengths
		// are used later to cut the file name.
		String prefix = properties.getProperty("photo.filename.prefix", "DSC_").trim().toLowerCase();
		String suffix = properties.getProperty("photo.filename.suffix", ".JPG").trim().toLowerCase();

		for (String path : FileSystem.listChildren(panoramaDirectory)) {
			// Names are matched lowercased, as are prefix and suffix, so matching ignores case; the
			// files are read by their real names.
			String name = FileSystem.getName(path, true);

			if (name.toLowerCase().startsWith(prefix) && name.toLowerCase().endsWith(suffix)) {
				fileNames.add(name);
			}
		}

		// After sorting, the nth name is paired with camera n, so the order of the names must
		// follow the order of the cameras in the ring.
		Collections.sort(fileNames);

		// Needs exactly one matching file per camera; otherwise the directory is skipped with a
		// warning.
		if (fileNames.size() != baseFrameCameras.length) {
			Message.printWarning("ModelNorthernIrelandElectricity",
					"Expected " + baseFrameCameras.length + " images in dir '" + panoramaDirectory + "', not " + fileNames.size()
					+ ", prefix '" + prefix + "', suffix '" + suffix + "'");
			return false;
		}

		String firstFileName = fileNames.get(0);
		// With the defaults, "DSC_0123.JPG" gives "panorama_0123.jpg".
		firstFileName = firstFileName.substring(prefix.length());
		firstFileName = firstFileName.substring(0, firstFileName.length() - suffix.length());
		String outputFileName = ("panorama_" + firstFileName + properties.getProperty("panorama.format", ".jpg"));
		String outputFilePath = panoramaDirectory + "/" + outputFileName;

		// An existing output file is never overwritten, so running the import again only fills in
		// panoramas that are missing.
		if (FileSystem.exists(outputFilePath)) {
			Message.print("ModelNorthernIrelandElectricity", "Existing panorama file '" + outputFilePath + "'");
			return false;
		}

		// Read the panorama properties
		int panoramaWidth = Integer.parseInt(properties.getProperty("panorama.width", "8000").trim());
		// Both sizes come from the configuration; the defaults give 8000x4000, which is 2:1 and so
		// matches the 360 by 180 degree span that renderPanorama uses.
		int panoramaHeight = Integer.parseInt(properties.getProperty("panorama.height", "4000").trim());

		// Read the base frame photos
		boolean rotate90 = properties.getProperty("photo.files.rotate90", "false").equalsIgnoreCase("true");
		boolean rotate180 = properties.getProperty("photo.files.rotate180", "false").equalsIgnoreCase("true");
		boolean rotate270 = properties.getProperty("photo.files.rotate270", "false").equalsIgnoreCase("true");
		Message.print("ModelNorthernIrelandElectricity", "Reading the source face images");
		BufferedImage[] faceImages = new BufferedImage[baseFrameCameras.length];

		for (int n = 0; n < baseFrameCameras.length; n++) {
			Message.print("ModelNorthernIrelandElectricity", "Reading face[" + n + "] file '" + fileNames.get(n) + "'");
			BufferedImage image = ImageReadManager.readBufferedImage(panoramaDirectory + "/" + fileNames.get(n));
			Message.print("ModelNorthernIrelandElectricity", "Raw size is " + image.getWidth() + "x" + image.getHeight());

			// The flags add together: if more than one is true, each rotation is applied in turn,
			// in the order 90, 180, 270.
			if (rotate90) {
				image = ImageUtil.rotate90(image);
			}

			if (rotate180) {
				image = ImageUtil.rotate180(image);
			}

			if (rotate270) {
				image = ImageUtil.rotate270(image);
			}

			Message.print("ModelNorthernIrelandElectricity", "Rotated size is " + image.getWidth() + "x" + image.getHeight());
			// Stored at the same index as its camera, which renderPanorama depends on.
			faceImages[n] = image;
		}

		// Create the panorama
		Message.print("ModelNorthernIrelandElectricity", "Creating panorama " + panoramaWidth + "x" + panoramaHeight + " of '"
				+ FileSystem.getName(panoramaDirectory, true) + "'");
		BufferedImage panorama = renderPanorama(panoramaWidth, panoramaHeight, baseFrameCameras, faceImages);

		// Write the output panorama
		Message.print("ModelNorthernIrelandElectricity", "Writing panorama");
		Properties imageWriteProperties = new Properties();
		// JPEG compression is always requested, whatever extension panorama.format gives the
		// output file.
		imageWriteProperties.setProperty("compression", "jpg");
		imageWriteProperties.setProperty("JPEGQuality", properties.getProperty("panorama.jpg.quality", "90"));
		ImageWriteManager.write(outputFilePath, panorama, imageWriteProperties, monitor);

		return true;
	}

	// ------------------------------------------------------------------------

	/**
	 * Calibrate the cameras and import the panorama directories.
	 * 
	 * @param importDirPath The import folder path.
	 * 
	 * @param monitor The progress monitor of the application.
	 * 
	 * @throws Exception If an error occurs while importing.
	 */
	public static void importPanoramas(String importDirPath, ProgressMonitor monitor) throws Exception {
		Message.print("ModelNorthernIrelandElectricity", "Import of panorama directory '" + importDirPath + "'");

		// Read the panorama import configuration file
		String configFilePath = importDirPath + "/import-configuration.ini";
		// An empty result stops the import before any camera or file is touched.
		Properties configuration = Resources.getProperties(configFilePath);

		if (configuration.size() == 0) {
			Message.printWarning("ModelNorthernIrelandElectricity", "The import configuration file '" + configFilePath + "' is empty");
			return;
		}

		Message.print("ModelNorthernIrelandElectricity", "Read configuration " + configuration);

		// Read the calibration properties.
		String calibrationDirRelativePath = configuration.getProperty("calibration.photodir", "");

		if (calibrationDirRelativePath.length() == 0) {
			Message.printWarning("ModelNorthernIrelandElectricity", "Configuration property 'calibration.photodir' has not been set");
			return;
		}

		// Tiepoints are read from this directory and the calibration report is written to it.
		String calibrationDirAbsolutePath = importDirPath + "/" + calibrationDirRelativePath;
		// .. Take note of the relative path of the calibration directory
		Message.print("ModelNorthernIrelandElectricity", "Calibration directory '" + calibrationDirRelativePath + "'");

		// .. Read the calibration camera properties
		int cameraCount = Integer.parseInt(configuration.getProperty("camera.count", "6"));
		// Width and height apply to every camera and are the bounds renderPanorama checks before
		// it reads a pixel.
		int cameraWidth = Integer.parseInt(configuration.getProperty("camera.width", "4000"));
		int cameraHeight = Integer.parseInt(configuration.getProperty("camera.height", "6000"));

		// .. Projection method (equisolid, etc.) is the same across cameras
		String projectionMethod = configuration.getProperty("camera.projection.method", "equisolid");

		// .. Angular step between cameras if they form a circle around rig
		// axis.
		double cameraAngularStep = 360.0 / cameraCount;

		// .. yaw 0 deg
		// .. pitch 0 deg
		Camera masterCamera = new Camera("0", 0);
		masterCamera.projection = projectionMethod;
		masterCamera.width = cameraWidth;
		masterCamera.height = cameraHeight;
		masterCamera.pan = 0.0;
		masterCamera.tilt = 0.0;
		masterCamera.roll = 0.0;
		masterCamera.fov = 180.0;
		// Focal length is half the height, so the default fov of 180 reaches 90 degrees at the top
		// and bottom edges. Centers start at the image middle.
		masterCamera.focalLength = 0.5 * cameraHeight;
		masterCamera.centerX = 0.5 * masterCamera.width;
		masterCamera.centerY = 0.5 * masterCamera.height;

		// .. initialise the cameras.
		Camera[] cameras = new Camera[cameraCount];
		// Camera 0 is the reference: optimizeWave never moves its pan.
		cameras[0] = masterCamera;

		for (int n = 1; n < cameraCount; n++) {
			cameras[n] = new Camera("" + n, n);
			cameras[n].pan = masterCamera.pan;
			cameras[n].tilt = masterCamera.tilt;
			cameras[n].roll = masterCamera.roll;
			cameras[n].fov = masterCamera.fov;
			cameras[n].focalLength = masterCamera.focalLength;
			cameras[n].projection = masterCamera.projection;
			cameras[n].width = masterCamera.width;
			cameras[n].height = masterCamera.height;
			cameras[n].centerX = masterCamera.centerX;
			cameras[n].centerY = masterCamera.centerY;
			// Replaces the copied pan. With 6 cameras the step is 60, so the pans start at 0, 60,
			// 120, 180, 240 and 300.
			cameras[n].pan = n * cameraAngularStep;
		}

		// .. Read the tiepoint array.
		Message.print("ModelNorthernIrelandElectricity", "Reading tiepoints");
		ArrayList<Tiepoint> tiepoints = new ArrayList<Tiepoint>();
		// Each non-blank line is "camera1 x1 y1 camera2 x2 y2", with camera names as the labels
		// "0" to count-1.
		BufferedReader tiepointsReader = new BufferedReader(new FileReader(calibrationDirAbsolutePath + "/tiepoints.txt"));
		String line;

		try {

		while ((line = tiepointsReader.readLine()) != null) {
			line = line.trim();

			if (!line.equals("")) {
				// Splits on single spaces, so fields must be separated by exactly one space; extra
				// spaces give empty tokens that fail to parse.
				String[] tokens = line.split(" ");
				Camera camera1 = Camera.findByName(cameras, tokens[0]);
				Point point1 = new Point(Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]));
				Camera camera2 = Camera.findByName(cameras, tokens[3]);
				Point point2 = new Point(Integer.parseInt(tokens[4]), Integer.parseInt(tokens[5]));
				Tiepoint tiepoint = new Tiepoint(camera1, point1, camera2, point2);
				tiepoints.add(tiepoint);
			}
		}

		} finally {
			// Closed in finally, so the file is released even if a line fails to parse.
			tiepointsReader.close();
		}
		Message.print("ModelNorthernIrelandElectricity", "Read " + tiepoints.size() + " tiepoints");

		// .. Compute the initial set of errors.
		Message.print("ModelNorthernIrelandElectricity", "The tiepoint errors are:");

		for (int n = 0; n < tiepoints.size(); n++) {
			Message.print("ModelNorthernIrelandElectricity", "Tiepoint[" + n + "] error: " + tiepoints.get(n).error());
		}

		// Measured with the nominal ring layout, before any tilt or calibration; it goes into the
		// report for comparison.
		double errorBeforeCalibration = Tiepoint.averageError(tiepoints);
		Message.print("ModelNorthernIrelandElectricity", "Initial average tiepoint error: " + errorBeforeCalibration);

		// .. Find an appropriate tilt.
		findInitialTilt(tiepoints, cameras);

		// .. Compute the errors after having found a better tilt.
		Message.print("ModelNorthernIrelandElectricity", "The tiepoint errors are:");

		for (int n = 0; n < tiepoints.size(); n++) {
			Message.print("ModelNorthernIrelandElectricity", "Tiepoint[" + n + "] error: " + tiepoints.get(n).error());
		}

		double errorAfterTiltUpdate = Tiepoint.averageError(tiepoints);
		Message.print("ModelNorthernIrelandElectricity", "Post-tilt average tiepoint error: " + errorAfterTiltUpdate);

		// .. Calibrate.
		Message.print("ModelNorthernIrelandElectricity", "Finding the best camera configurations in waves");
		// Measured after the tilt sweep; it is the starting point for the first wave.
		double minimumError = Tiepoint.averageError(tiepoints);
		double delta = 1.0;

		// .. Execute up to 12 adjustment waves.
		for (int wave = 0; wave < 12; wave++) {
			Message.print("ModelNorthernIrelandElectricity", "========================================");
			Message.print("ModelNorthernIrelandElectricity", "Wave[" + (wave + 1) + "] with scale factor " + delta);

			// .. Limit the number of iterations.
			int iteration = 0;

			// Inside a wave, each pass applies one improving step, up to 2000 passes; the wave
			// ends at the first pass that finds no improvement.
			while (iteration < 2000) {
				double a = optimizeWave(tiepoints, cameras, delta, minimumError);

				// An exact comparison works here because optimizeWave returns the same value it
				// was passed when nothing improved.
				if (a != minimumError) {
					minimumError = a;
					iteration++;
				} else {
					break;
				}
			}

			// .. Prepare for the next wave.
			delta /= 2.0;
			// The step halves after each of the 12 waves, so it falls from 1.0 to 1/2048 by the
			// last wave.
			Message.print("ModelNorthernIrelandElectricity", " > Error: " + Numbers.doubleToString(minimumError, 6) + " in " + iteration + " iterations");
		}

		// .. Compute the errors after calibration.
		Message.print("ModelNorthernIrelandElectricity", "The tiepoint errors are:");

		for (int n = 0; n < tiepoints.size(); n++) {
			Message.print("ModelNorthernIrelandElectricity", "Tiepoint[" + n + "] error: " + tiepoints.get(n).error());
		}

		double errorAfterCalibration = Tiepoint.averageError(tiepoints);
		Message.print("ModelNorthernIrelandElectricity", "Post-adjustment average tiepoint error: " + errorAfterCalibration);

		// .. Display the calibrated camera array.
		for (Camera camera : cameras) {
			camera.print();
		}

		// .. Write the calibration report file.
		Message.print("ModelNorthernIrelandElectricity", "Writing the calibration report");
		// The report has the three average errors, followed by each camera in the same layout that
		// Camera.print logs.
		BufferedWriter writer = new BufferedWriter(
				new FileWriter(calibrationDirAbsolutePath + "/calibration_report.txt"), 1000);
		writer.write("Found " + tiepoints.size() + " tiepoints");
		writer.newLine();
		writer.write("Initial average tiepoint error: " + errorBeforeCalibration);
		writer.newLine();
		writer.write("Post-tilt average tiepoint error: " + errorAfterTiltUpdate);
		writer.newLine();
		writer.write("Post-adjustment average tiepoint error: " + errorAfterCalibration);
		writer.newLine();

		for (Camera camera : cameras) {
			camera.write(writer);
		}

		// Closing flushes the buffered text into the report file.
		writer.close();

		// Also create the panoramas if requested.
		if (configuration.getProperty("panorama.create", "false").equalsIgnoreCase("true")) {
			Message.print("ModelNorthernIrelandElectricity", "Scanning all panorama directories");
			// Lowercased so that directory matching ignores case; unlike the file prefix, it is
			// not trimmed.
			String directoryPrefix = configuration.getProperty("photodir.filename.prefix", "Pano ").toLowerCase();

			String[] paths = FileSystem.listChildren(importDirPath);
			// Sorting makes directories go through in name order.
			Arrays.sort(paths);

			for (String path : paths) {
				String name = FileSystem.getName(path, true).toLowerCase();

				if (name.startsWith(directoryPrefix) && (new File(path)).isDirectory()) {
					try {
						// Each directory is handled on its own: an error is logged and the loop
						// goes on to the next one, and the returned flag is not used.
						createPanorama(path, configuration, cameras, monitor);
					} catch (Exception e) {
						Message.printError("ModelNorthernIrelandElectricity", e, "Error while creating panorama in directory '" + path + "'");
					}
				}
			}
		}

		Message.print("ModelNorthernIrelandElectricity", "Done");
	}

}
