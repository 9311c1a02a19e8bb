package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Colors;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.File;

/**
 * A Digital Elevation Model raster image together with its georeferencing
 * (pixel/world transformations and CRS).
 */
public class DEM {
	
	// Maximum number of pixels of the DEM to load in memory (at once).
	// Default value is 1024 * 1024.
	private static int maxPixels = 1024 * 1024; 
	
	/**
	 * Samples are stored row by row: the sample for pixel (x, y) is at index x + rasterWidth * y.
	 */
	protected int rasterWidth;
	protected int rasterHeight;
	/**
	 * This stays null when the samples were not loaded into memory; getDEMHeight cannot be used
	 * then, and isValid returns false.
	 */
	protected double[] rasterSamples;
	// variable used for the image of type float:
	protected float[] rasterSamplesFloat;
	/**
	 * This CRS code is the target of CRSTransform in getDEMHeight and the source CRS in
	 * getDEMSpatialBounds.
	 */
	protected String rasterCRS;
	// transformation from pixel positions to world coordinates:
	protected AffineTransform pixelsToWorld;
	// transformation from world coordinates to pixel positions
	protected AffineTransform worldToPixels;
	// The sample value representing an invalid value (such as "no sample").
	protected Double invalidValue;
	
	/**
	 * The raster image.
	 */
	FileImage image;

	/**
	 * Coordinates of top left pixel in world coordinates.
	 * These are to be requested via the method {@link #getTopLeftWorld()}
	 */
	protected Point2D.Double topLeftWorld;
	
	/**
	 * Coordinates of bottom left pixel in world coordinates.
	 */
	protected Point2D.Double bottomLeftWorld;
	
	protected String filename;

	/**
	 * Empty constructor. Note: the fields of this object should be initialized
	 * manually because nothing will be done automatically.
	 */
	public DEM() {
		
	}
	
	/**
	 * Standard constructor.
	 * 
	 * @param rasterWidth the width in pixels.
	 * @param rasterHeight the height in pixels.
	 * @param rasterSamples the raster samples (height values).
	 * @param pixelsToWorld transformation from pixel positions to world coordinates.
	 * @param rasterCRS SRID (spatial reference system code).
	 * @param invalidValue the value of an invalid sample value.
	 */
	public DEM(int rasterWidth, int rasterHeight, double[] rasterSamples, AffineTransform pixelsToWorld,
			String rasterCRS, double invalidValue) {
		this.rasterWidth = rasterWidth;
		this.rasterHeight = rasterHeight;
		this.rasterSamples = rasterSamples;
		this.pixelsToWorld = pixelsToWorld;
		// worldToPixels is always derived from pixelsToWorld. If pixelsToWorld has no inverse, the
		// exception is printed and worldToPixels is left unset.
		try {
			worldToPixels = pixelsToWorld.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		this.rasterCRS = rasterCRS;
		this.invalidValue = invalidValue;
	}

	/**
	 * This is the same as the standard constructor, but it also keeps the image that getPixelColor
	 * reads. A failed inversion is ignored without any output.
	 */
	public DEM(FileImage image, int rasterWidth, int rasterHeight, double[] rasterSamples, AffineTransform pixelsToWorld,
			String rasterCRS, double invalidValue) {
		this.image = image;
		this.rasterWidth = rasterWidth;
		this.rasterHeight = rasterHeight;
		this.rasterSamples = rasterSamples;
		this.pixelsToWorld = pixelsToWorld;
		try {
			worldToPixels = pixelsToWorld.createInverse();
		} catch (Exception e) {
		}
		this.rasterCRS = rasterCRS;
		this.invalidValue = invalidValue;
	}

	/**
	 * Returns the height stored in the DEM at the position of the given
	 * coordinate, which is first transformed from the given CRS to the
	 * CRS of the DEM.
	 * This method uses a bilinear interpolation of the four surrounding samples.
	 * An exception is thrown if the coordinate transformation throws an exception.
	 * Null is returned if the position is outside of
	 * the DEM.
	 * Null is also returned if one of the surrounding samples has the
	 * invalid value, or if the result equals the invalid value.
	 * 
	 * @param coordinate The query coordinate.
	 * @param crs the coordinate reference system.
	 * @return the height or null.
	 * @throws Exception an exception is thrown in case of transformation errors.
	 */
	public Double getDEMHeight(Coordinate coordinate, String crs) throws Exception {

		String oldRasterCRS = rasterCRS;

		// worldToPixels expects world coordinates in the DEM's CRS, so the query point is
		// converted before the pixel lookup.
		Coord3dDouble pointTemp = Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(coordinate,
				crs, rasterCRS));
		Point2D.Double pos = new Point2D.Double();
		worldToPixels.transform(new Point2D.Double(pointTemp.getX(), pointTemp
				.getY()), pos);
		// Now we use basic linear interpolation.
		// The principle is:
		//   f(x, y) = dxR * dyR * s11 + dx * dyR * s21 + dx * dy * s22 + dxR * dy * s12
		//   where x, y is the position (floating point numbers)
		//   s11, s21, s22, s12 are the samples at the truncated surrounding coordinates
		//   dx = x - x0 where x0 is the truncated x, dxR = 1 - dx
		//   dy = y - y0 where y0 is the truncated y, dyR = 1 - dy
		
		Double valueDouble = null;
		// A position left of or above the first sample returns null. The right and lower
		// neighbours of the truncated position must also exist, so the last column and the last
		// row return null.
		if (pos.x < 0) {
			valueDouble = null;
		}
		else if (pos.y < 0) {
			valueDouble = null;
		}
		else if ((int) pos.x + 1 >= rasterWidth) {
			valueDouble = null;
		}
		else if ((int) pos.y + 1 >= rasterHeight) {
			valueDouble = null;
		}
		else {
			// Example: pos = (10.25, 4.75) gives dx = 0.25, dxR = 0.75, dy = 0.75, dyR = 0.25. The
			// weights are then s11 0.1875, s21 0.0625, s22 0.1875 and s12 0.5625, which sum to 1.
			double dx = pos.x - (int) pos.x;
			double dxR = 1.0 - dx;
			double dy = pos.y - (int) pos.y;
			double dyR = 1.0 - dy;

			// s11 is (x0, y0), s21 is its right neighbour, s22 is diagonal, and s12 is the pixel
			// below.
			double s11 = rasterSamples[(int) pos.x
					+ rasterWidth * (int) pos.y];
			double s21 = rasterSamples[(int) pos.x + 1
					+ rasterWidth * (int) pos.y];
			double s22 = rasterSamples[(int) pos.x + 1
					+ rasterWidth * ((int) pos.y + 1)];
			double s12 = rasterSamples[(int) pos.x
					+ rasterWidth * ((int) pos.y + 1)];

			// If any corner is nodata, null is returned, so the invalid value is never blended
			// into a height.
			if (isInvalidValue(s11)
					|| isInvalidValue(s21)
					|| isInvalidValue(s22)
					|| isInvalidValue(s12)) {
				valueDouble = null;
			} else {

				valueDouble = (dxR * dyR * s11 + dx * dyR * s21 + dx
						* dy * s22 + dxR * dy * s12);
			}
		}
		// The Double is unboxed and compared numerically. An interpolated result that exactly
		// equals the invalid value is also rejected.
		if (valueDouble != null && valueDouble != getInvalidHeight()) {
			return valueDouble;
		}
		return null;
	}

	public Integer getPixelValue0(int x, int y) {
		return null;
	}
	
	/**
	 * Returns the packed ARGB int of the pixel's colour, or null. The bounds rule matches
	 * getDEMHeight, so the last row and column give null. This needs the image field to be set.
	 */
	public Integer getPixelColor(int x, int y) {

		// TODO make sure that the DEM comes from the RGB values (not from the
		// height)
		if (x < 0) {
			return null;
		}
		else if (y < 0) {
			return null;
		}
		else if (x + 1 >= rasterWidth) {
			return null;
		}
		else if (y + 1 >= rasterHeight) {
			return null;
		}
		
		int[] rgb = null;
		
		try {
			// Only row y is grabbed (full width, height 1), so the cursor is placed at (x, 0)
			// within that strip.
			ImageSampleRaster imageSampleRaster = image.grab(0, y, rasterWidth, 1);
			
			SpecialSamples special = image.getColorModel().getSpecialSamples();

			RasterCursor imageSampleRasterCursor = imageSampleRaster.createCursor();
			imageSampleRasterCursor.setPosition(x, 0);

			ImageColorModel colorModel = imageSampleRaster.getColorModel();
			// getRGB fills these three slots with the red, green and blue components.
			SampleValue[] sampleValues = new SampleValue[3];
			sampleValues[0] = SampleValue.create(0.0);
			sampleValues[1] = SampleValue.create(0.0);
			sampleValues[2] = SampleValue.create(0.0);
			colorModel.getRGB(imageSampleRaster, imageSampleRasterCursor, sampleValues, special);
			
			rgb = new int[3];
			rgb[0] = sampleValues[0].getInt1Value();
			rgb[1] = sampleValues[1].getInt1Value();
			rgb[2] = sampleValues[2].getInt1Value();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the grab above failed, rgb is still null. The exception that follows is caught here
		// and turned into null.
		try {
			Color color = Colors.fromRGB(rgb[0], rgb[1], rgb[2]);
			int value = color.getRGB();
			return value;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Checks whether the given DEM height argument is the
	 * invalid value.
	 * 
	 * @param value the tested value.
	 * @return true if the value states that the DEM is invalid at the
	 *    tested position.
	 */
	private boolean isInvalidValue(double value) {
		// This is an exact floating-point comparison with the stored invalid value.
		if (value == getInvalidHeight()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the DEM seems valid, false otherwise.
	 * TODO improve: use crs and more checks.
	 * 
	 * @return true if the raster samples are loaded.
	 */
	public boolean isValid() {
		// Only the double samples count. A DEM holding only rasterSamplesFloat reports false.
		if (rasterSamples == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Gets the height value that corresponds to unknown values.
	 * 
	 * @return the corresponding height value.
	 */
	public double getInvalidHeight() {
		// This unboxes invalidValue. If it was never set (for example after the empty
		// constructor), a NullPointerException is thrown.
		return invalidValue;
	}

	/**
	 * Returns the DEM bounds in the given CRS.
	 * 
	 * @param crs The CRS of the spatial bounds.
	 * @return SpatialBounds of the DEM.
	 */
	public SpatialBounds getDEMSpatialBounds(String crs) {
		// Approach: transform the raster corners to world coordinates (according to
		// pixelsToWorld transformation).

		Point2D.Double topLeft = new Point2D.Double(0.0, 0.0);
		// Pixel position (width, height) is one past the last sample index, so the two corners
		// span the whole raster.
		Point2D.Double bottomRight = new Point2D.Double(rasterWidth, rasterHeight);

		// World coordinates:
		Point2D.Double topLeftWC = new Point2D.Double();
		Point2D.Double bottomRightWC = new Point2D.Double();

		pixelsToWorld.transform(topLeft, topLeftWC);
		pixelsToWorld.transform(bottomRight, bottomRightWC);

		SpatialBounds bnds = SpatialBounds.fromCoordinateList(new Coordinate[] {
				new Coord2dDouble(topLeftWC.getX(), topLeftWC.getY()),
				new Coord2dDouble(bottomRightWC.getX(), bottomRightWC.getY()) });

		// The bounds are computed in the raster CRS and then converted to the requested CRS.
		bnds.transformCRS(rasterCRS, crs);

		return bnds;
	}

	/**
	 * Returns a DEM object, with the image (stored in memory if small enough) and its AffineTransform etc.
	 * This DEM object can be used for methods such as getDEMHeight() and getDEMSpatialBounds().
	 * null is returned if the file path is null or does not exist, or if reading the image,
	 * its georeference or its CRS fails.
	 * 
	 * @param identifier the identifier used for messages.
	 * @param demFilename the DEM image file.
	 * @return the DEM object or null.
	 */
	public static DEM getDEM(String identifier, String demFilename) {
		// The samples are read into memory only when width * height < maxPixels. A 1024 x 1024
		// image (1,048,576 pixels) equals the default limit and is therefore not loaded.
		String imageFilePath = demFilename;
		
		if (imageFilePath == null) {
			// Error: DEM file not specified.
			return null;
		}
		
		File file = new File(imageFilePath);
		
		if (!file.exists()) {
			Message.print(identifier, "Error: dem filepath does not exist.");
			return null;
		}
		FileImage image = null;
		try {
			image = new FileImage(imageFilePath);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		double[] rasterHeightArray = null;
		AffineTransform pixelsToWorld;
		String crs;
		
		int width = image.getWidth();
		// The georeference stored in the image, for images without a world file.
		AffineTransform imageTransform = image.getGeoTransform();
		int height = image.getHeight();

		Double missingValue = image.getColorModel().getMissingValue();
		double invalidValue = (missingValue != null) ? missingValue : FeatureAttributes.MISSING_VALUE;
		
		if ((long) width * height < maxPixels) {
			// Load the raster in memory.
			
			try {
				rasterHeightArray = RasterImage.readDoubleImage(image, 0);
			}
			catch (Exception e) {
				e.printStackTrace();
				image.close(true);
				return null;
			}
		}

		// The file is closed after the samples are read. The georeference and the CRS below are
		// read again by path.
		image.close(true);
		
		try {
			pixelsToWorld = GeoreferenceFile.read(imageFilePath);
			// Without a world file, the georeference stored in the image itself is used.
			if (pixelsToWorld == null) pixelsToWorld = imageTransform;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			crs = DataSetCRS.getResourceCRS(imageFilePath);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return new DEM(image, width, height, rasterHeightArray, pixelsToWorld, crs, invalidValue);
	}

	public static DEM getDEM2(String identifier, String demFilename) {
		String imageFilePath = demFilename;
		
		if (imageFilePath == null) {
			// Error: DEM file not specified.
			return null;
		}
		
		File file = new File(imageFilePath);
		
		if (!file.exists()) {
			Message.print(identifier, "Error: dem filepath does not exist.");
			return null;
		}
		FileImage image = null;
		try {
			image = new FileImage(imageFilePath);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (image == null) {
			System.out.println(" ***  raster image = null");
		} else {
			System.out.println(" ***  raster image != null");
		}

		float[] rasterHeightArray = null;
		AffineTransform pixelsToWorld;
		String crs;
		
		int width = image.getWidth();
		// The georeference stored in the image, for images without a world file.
		AffineTransform imageTransform = image.getGeoTransform();
		int height = image.getHeight();


		if (image.getColorModel() == null) {
			System.out.println(" *** raster image color model = null");
		} else {
			System.out.println(" *** raster image color model != null");
		}
		if (image.getColorModel().getMissingValue() == null) {
			System.out.println(" *** raster image color model missing value == null");
		} else {
			System.out.println(" *** raster image color model missing value != null");
		}
		// This may be null. The fallback is applied further down.
		Double invalidValue = image.getColorModel().getMissingValue();

		if ((long) width * height < maxPixels) {
			// Load the raster in memory.
			System.out.println(" **** entrei neste");
			try {
				rasterHeightArray = RasterImage.readFloatImage(image, 0);
			}
			catch (Exception e) {
				e.printStackTrace();
				image.close(true);
				return null;
			}
		} else {
			System.out.println(" **** nao entrei neste");
		}

		try {
			pixelsToWorld = GeoreferenceFile.read(imageFilePath);
			// Without a world file, the georeference stored in the image itself is used.
			if (pixelsToWorld == null) pixelsToWorld = imageTransform;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			crs = DataSetCRS.getResourceCRS(imageFilePath);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// If the colour model has no missing value, the value from FeatureAttributes is used.
		if (invalidValue == null) {
			invalidValue = FeatureAttributes.MISSING_VALUE;
		}
		if (rasterHeightArray == null) {
			System.out.println(" **** raster == null");
		} else {
			System.out.println(" **** raster != null");
		}

		double[] samples = null;
		if (rasterHeightArray != null) {
			samples = new double[rasterHeightArray.length];
			for (int i = 0; i < rasterHeightArray.length; i++) {
				samples[i] = rasterHeightArray[i];
			}
		}
		DEM dem = new DEM(image, width, height, samples, pixelsToWorld, crs, invalidValue);
		dem.rasterSamplesFloat = rasterHeightArray;
		return dem;
	}

	/**
	 * Unlike getDEM, this reads the whole raster as both doubles and floats, with no maxPixels
	 * limit. One failed read is tolerated; null is returned only if both fail.
	 */
	public static DEM getDEM3(String identifier, String demFilename) {
		String imageFilePath = demFilename;
		
		if (imageFilePath == null) {
			// Error: DEM file not specified.
			return null;
		}
		
		File file = new File(imageFilePath);
		
		if (!file.exists()) {
			Message.print(identifier, "Error: dem filepath does not exist.");
			return null;
		}
		FileImage image = null;
		try {
			image = new FileImage(imageFilePath);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		double[] rasterHeightArrayDouble = null;
		float[] rasterHeightArrayFloat = null;
		AffineTransform pixelsToWorld;
		String crs;
		
		int width = image.getWidth();
		// The georeference stored in the image, for images without a world file.
		AffineTransform imageTransform = image.getGeoTransform();
		int height = image.getHeight();


		Double invalidValue = image.getColorModel().getMissingValue();

		try {
			rasterHeightArrayDouble = RasterImage.readDoubleImage(image, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			rasterHeightArrayFloat = RasterImage.readFloatImage(image, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		
		if (rasterHeightArrayDouble == null && rasterHeightArrayFloat == null) {
			Message.print(identifier, "Error loading raster image from " + demFilename);
			return null;
		}
		
		try {
			pixelsToWorld = GeoreferenceFile.read(imageFilePath);
			// Without a world file, the georeference stored in the image itself is used.
			if (pixelsToWorld == null) pixelsToWorld = imageTransform;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			crs = DataSetCRS.getResourceCRS(imageFilePath);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (invalidValue == null) {
			invalidValue = FeatureAttributes.MISSING_VALUE;
		}
		
		// The fields are set directly on an empty DEM, so each one the constructors normally set
		// must be assigned here.
		DEM dem = new DEM();
		dem.image = image;
		dem.rasterWidth = width;
		dem.rasterHeight = height;
		if (rasterHeightArrayDouble != null) {
			dem.rasterSamples = rasterHeightArrayDouble;
		}
		if (rasterHeightArrayFloat != null) {
			dem.rasterSamplesFloat = rasterHeightArrayFloat;
		}
		dem.pixelsToWorld = pixelsToWorld;
		// As in the constructors, worldToPixels stays unset if the transform cannot be inverted.
		try {
			dem.worldToPixels = dem.pixelsToWorld.createInverse();
		} catch (Exception e) {
		}
		dem.rasterCRS = crs;
		dem.invalidValue = invalidValue;
		
		return dem;
	}

	/**
	 * Returns the CRS (coordinate reference system).
	 * 
	 * @return the crs.
	 */
	public String getCRS() {
		return rasterCRS;
	}

	/**
	 * Retrieves the coordinates of the top left pixel in world coordinates.
	 * These coordinates are stored internally in a variable to save
	 * unneeded calculations. They are only calculated when the method is
	 * first called.
	 * 
	 * @return coordinates of the top left pixel in world coordinates.
	 */
	protected Point2D.Double getTopLeftWorld() {
		// The value is computed once and cached. Later changes to pixelsToWorld are not reflected
		// in it.
		if (topLeftWorld == null) {
			topLeftWorld = new Point2D.Double();
			pixelsToWorld.transform(new Point2D.Double(0, 0), topLeftWorld);
		}
		return topLeftWorld;
		
	}

	/**
	 * Sets the filename of this DEM.
	 * 
	 * @param filename the filename.
	 */
	protected void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Returns the transformation from pixel positions to world coordinates.
	 * 
	 * @return the transformation.
	 */
	public AffineTransform getPixelsToWorldTransformation() {
		return pixelsToWorld;
	}

	/**
	 * Returns the transformation from world coordinates to pixel positions.
	 * 
	 * @return the transformation.
	 */
	public AffineTransform getWorldToPixelsTransformation() {
		return worldToPixels;
	}

	/**
	 * Returns the raster width.
	 * 
	 * @return the width in pixels.
	 */
	public int getRasterWidth() {
		return rasterWidth;
	}

	/**
	 * Returns the raster height.
	 * 
	 * @return the height in pixels.
	 */
	public int getRasterHeight() {
		return rasterHeight;
	}

	/**
	 * Returns the raster samples regarding the height of each pixel.
	 * 
	 * @return the samples, or null if not loaded.
	 */
	public double[] getRasterSamples() {
		return rasterSamples;
	}


	/**
	 * Returns the raster samples regarding the height of each pixel, stored as floats.
	 * 
	 * @return the samples, or null if not loaded.
	 */
	protected float[] getRasterSamplesFloat() {
		return rasterSamplesFloat;
	}
	
}
