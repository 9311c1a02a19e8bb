package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Surface implementation using a fixed-size raster grid to store the height
 * values of the surface.
 * 
 * 
 */
public final class SurfaceRaster extends Surface {

	/**
	 * The CRS of the raster's model
	 */
	private String crs;

	/**
	 * The geo-transform from the raster's pixel coordinates to world
	 * coordinates
	 */
	private AffineTransform geoTransform;

	/**
	 * The inverse geo-transform from world coordinates to the raster's pixel
	 * coordinates
	 */
	private AffineTransform inverseTransform;

	/**
	 * Raster width
	 */
	private int width;

	/**
	 * Raster height
	 */
	private int height;

	/**
	 * Raster samples
	 */
	private double[] samples;

	/**
	 * Sample value representing an invalid height value
	 */
	private double invalidHeight;

	/**
	 * Create a new raster surface. The pixel height values will be read from
	 * the supplied samples array. Pixels with invalid height values should be
	 * set to the supplied invalid height, which can then be used as the invalid
	 * height value by the surface methods.
	 * 
	 * @param crs
	 *            CRS of the raster data
	 * @param geoTransform
	 *            Geo-transform from the raster's pixel coordinates to world
	 *            coordinates
	 * @param width
	 *            Raster width, in pixels
	 * @param height
	 *            Raster height, in pixels
	 * @param samples
	 *            Pixel height values for the surface
	 * @param invalidHeight
	 *            Sample value representing an invalid height value
	 */
	public SurfaceRaster(String crs, AffineTransform geoTransform, int width,
			int height, double[] samples, double invalidHeight) {
		this.crs = crs;
		this.geoTransform = geoTransform;
		this.width = width;
		this.height = height;
		this.samples = samples;
		this.invalidHeight = invalidHeight;

		// Computed once, so every height lookup reuses the same world-to-pixel mapping.
		this.inverseTransform = Transforms.createInverse(geoTransform);
	}

	/**
	 * Strict variant: it needs all four neighbouring samples. For a width of 100, only x from 0 to
	 * 98 is accepted.
	 */
	public final double getSurfaceHeightLER(CRSCoordinate coordinate,
			double defaultHeight) throws Exception {
		// Convert coordinate into our CRS
		CRSCoordinate localCoordinate = coordinate.transformTo(crs);

		// Map coordinate into raster pixel coordinates
		Point2D.Double p = new Point2D.Double();
		p.x = localCoordinate.getCoordinate().getX();
		p.y = localCoordinate.getCoordinate().getY();
		inverseTransform.transform(p, p);

		// Check that coordinate lies within this raster
		int x = (int) p.x;
		int y = (int) p.y;
		// The (int) casts truncate toward zero, so pixel coordinates between -1 and 0 become 0 and
		// pass this check, with a negative u or v.
		if (x < 0 || y < 0 || x >= width - 1 || y >= height - 1) {
			// Outside of this raster
			return defaultHeight;
		}

		// For a pixel, align the samples with the pixel's corners
		double u = p.x - x;
		// u and v are offsets inside the pixel. For example, p=(3.25, 7.5) gives x=3, y=7, u=0.25,
		// v=0.5.
		double v = p.y - y;
		double uo = 1.0 - u;
		double vo = 1.0 - v;

		// Blend together the heights of the surrounding values
		double v00 = this.samples[x + this.width * y];
		double v10 = this.samples[x + 1 + this.width * y];
		double v11 = this.samples[x + 1 + this.width * (y + 1)];
		double v01 = this.samples[x + this.width * (y + 1)];

		// Any invalid neighbour returns invalidHeight rather than defaultHeight.
		if (v00 == this.invalidHeight)
			return this.invalidHeight;
		if (v10 == this.invalidHeight)
			return this.invalidHeight;
		if (v11 == this.invalidHeight)
			return this.invalidHeight;
		if (v01 == this.invalidHeight)
			return this.invalidHeight;

		// Bilinear weights that sum to 1. With u=0.25 and v=0.5 they are 0.375, 0.125, 0.125 and
		// 0.375.
		double result = uo * vo * v00 + u * vo * v10 + u * v * v11 + uo * v
				* v01;

		return result;
	}

	@Override
	public final double getSurfaceHeight(CRSCoordinate coordinate,
			double defaultHeight) throws Exception {
		// Convert coordinate into our CRS
		CRSCoordinate localCoordinate = coordinate.transformTo(crs);

		// Map coordinate into raster pixel coordinates
		Point2D.Double p = new Point2D.Double();
		p.x = localCoordinate.getCoordinate().getX();
		p.y = localCoordinate.getCoordinate().getY();
		inverseTransform.transform(p, p);

		// Check that coordinate lies within this raster
		int x = (int) p.x;
		int y = (int) p.y;
		// Unlike the LER variant, the last row and column are accepted. Neighbours beyond the edge
		// stay invalid and so take the fallback below.
		if (x < 0 || y < 0 || x > width - 1 || y > height - 1) {
			// Outside of this raster
			return defaultHeight;
		}

		// For a pixel, align the samples with the pixel's corners
		double u = p.x - x;
		double v = p.y - y;
		double uo = 1.0 - u;
		double vo = 1.0 - v;

		// Blend together the heights of the surrounding values (if they
		// are valid)
		double v00 = invalidHeight;
		double v10 = invalidHeight;
		double v11 = invalidHeight;
		double v01 = invalidHeight;

		v00 = samples[x + width * y];
		if (x < width - 1) {
			v10 = samples[x + 1 + width * y];
		}
		if (x < width - 1 && y < height - 1) {
			v11 = samples[x + 1 + width * (y + 1)];
		}
		if (y < height - 1) {
			v01 = samples[x + width * (y + 1)];
		}

		// If any corner is invalid, no interpolation happens: the first valid sample in the order
		// v00, v10, v11, v01 is returned.
		if (v00 == invalidHeight || v10 == invalidHeight || v11 == invalidHeight
				|| v01 == invalidHeight) {
			// Blend using the only the first valid value found
			if (v00 != invalidHeight) {
				return v00;
			}
			if (v10 != invalidHeight) {
				return v10;
			}
			if (v11 != invalidHeight) {
				return v11;
			}
			if (v01 != invalidHeight) {
				return v01;
			}
		} else {
			double result = uo * vo * v00 + u * vo * v10 + u * v * v11 + uo
					* v * v01;
			return result;
		}

		// Reached only when all four samples are invalid.
		return defaultHeight;
	}

	/**
	 * Create a surface from a raster image file.
	 * 
	 * @param path
	 *            Path to the raster image
	 * @return Created surface
	 * @throws Exception
	 *             If the image file could not be read
	 */
	public static SurfaceRaster createFromRaster(String path) throws Exception {
		// Use the image file's CRS as our internal CRS
		String crs = DataSetCRS.getResourceCRS(path);
		Message.print("SurfaceRaster", "Creating raster in CRS " + crs);

		// Read the image file, using the geo-transform associated with the
		// image file as the image's geo-transform
		FileImage fileImage = new FileImage(path);
		int width = fileImage.getWidth();
		int height = fileImage.getHeight();

		// A separate georeference file takes precedence over the image's own geo-transform.
		AffineTransform geoTransform = GeoreferenceFile.read(path);
		if (geoTransform == null) {
			geoTransform = fileImage.getGeoTransform();
		}

		// Try to determine what the "invalid height" is (i.e., pixels that
		// represent areas where the surface height is not known or undefined)
		SpecialSamples specialSamples = fileImage.getColorModel()
				.getSpecialSamples();
		// Starting guess: the missing sample, else the background sample, else TIN.INVALID_HEIGHT.
		double invalidHeight = TIN.INVALID_HEIGHT;
		if (specialSamples.hasMissingSample()) {
			invalidHeight = specialSamples.getMissingSample();
		} else if (specialSamples.hasBackgroundSample()) {
			invalidHeight = specialSamples.getBackgroundSample();
		}

		// Read samples
		double[] samples = new double[width * height];
		int srcRow = 0;
		double minHeight = invalidHeight;
		SampleValue sample = SampleValue.create(0.0);
		for (int y = 0; y < height; y++) {
			// Rows are read one at a time and each row raster is closed before the next is
			// grabbed.
			ImageSampleRaster fileRaster = fileImage.grab(0, srcRow, width, 1);
			RasterCursor cursor = fileRaster.createCursor();
			cursor.setPosition(0, 0);
			for (int x = 0; x < width; x++) {
				fileRaster.getSample(cursor, 0, sample, specialSamples);
				cursor.next();
				double value = sample.getValue();
				// Row-major layout (y * width + x), the same indexing the height lookups use.
				samples[srcRow * width + x] = value;
				if (value < minHeight) {
					minHeight = value;
				}
			}

			fileRaster.close();
			srcRow++;
		}

		// Without a declared missing or background sample, the guess above is replaced by the
		// lowest sample value, or kept if no sample is lower.
		// Every pixel at that value is then treated as invalid.
		if (!specialSamples.hasMissingSample() && !specialSamples.hasBackgroundSample()) {
			invalidHeight = minHeight;
			Message.printWarning("SurfaceRaster", "Assuming " + invalidHeight
					+ " is the invalid height for '" + path + "'");
		}

		// Create the surface
		return new SurfaceRaster(crs, geoTransform, width, height, samples,
				invalidHeight);
	}

	/**
	 * Create a surface from a TIN.
	 * 
	 * @param dataset
	 *            Dataset containing the TIN
	 * @param geoTransform
	 *            Geo-transform from raster pixel coordinates to world
	 *            coordinates
	 * @param width
	 *            Raster width, in pixels
	 * @param height
	 *            Raster height, in pixels
	 * @param invalidHeight
	 *            Sample height representing invalid height values
	 * @return Created surface
	 * @throws Exception
	 */
	public static SurfaceRaster createFromTIN(I_DataSet dataset,
			AffineTransform geoTransform, int width, int height,
			double invalidHeight) throws Exception {
		// Use the data set's CRS as our internal CRS
		String crs = dataset.getDataSetDescription().getCRS();
		Message.print("SurfaceRaster", "Creating TIN raster in CRS " + crs);

		// java.awt throws NoninvertibleTransformException here if the transform is singular.
		AffineTransform inverseTransform = geoTransform.createInverse();
		Message.print("SurfaceRaster", "Raster geo-transform is "
				+ geoTransform);
		Message.print("SurfaceRaster", "Raster size (" + width + "," + height
				+ ")");
		Message.print("SurfaceRaster", "Invalid height is " + invalidHeight);

		// Only the first model definition of the dataset is read.
		Model model = dataset.getModel(dataset.getModelDefinitions()[0].getId());

		// Initialise samples to invalid height value
		double[] samples = new double[width * height];
		// Pixels not covered by any triangle keep invalidHeight.
		for (int i = 0; i < samples.length; i++) {
			samples[i] = invalidHeight;
		}

		// Keep track of how many pixels we have had to check and colour
		SpatialBounds bounds = new SpatialBounds();
		Point2D.Double bMax = new Point2D.Double();
		Point2D.Double bMin = new Point2D.Double();
		Point2D.Double worldCoord = new Point2D.Double();
		OPoint3D worldCoord3 = OPoint3D.create();
		int totalPixels = 0;
		int coloredPixels = 0;

		// Process each object in the data set
		for (int o = 0; o < model.getObjectCount(); o++) {
			// Each object is treated as a triangle made from the first three coordinates of its
			// first part.
			SPart part = model.getObject(o).getSpatialObject().getPath().getPart(0);
			bounds.clear();
			bounds.addCoordinate(part.getCoordinate(0));
			bounds.addCoordinate(part.getCoordinate(1));
			bounds.addCoordinate(part.getCoordinate(2));

			// Calculate the bounds of the raster pixels covered by this
			// triangle
			bMax.x = bounds.getMinX();
			bMax.y = bounds.getMaxY();
			inverseTransform.transform(bMax, bMax);
			int minX = (int) bMax.x;
			int minY = (int) bMax.y;

			bMin.x = bounds.getMaxX();
			bMin.y = bounds.getMinY();
			inverseTransform.transform(bMin, bMin);
			// The +1 and the inclusive loops below widen the range to cover partially touched
			// pixels.
			int maxX = 1 + (int) bMin.x;
			int maxY = 1 + (int) bMin.y;

			// Coarse rejection only; triangles that overlap partly are clipped pixel by pixel
			// below.
			if (minX > width || maxX < 0 || minY > height || maxY < 0) {
				// Triangle lies outside of the raster
				continue;
			}

			// Create a plane for projecting coordinates onto the triangle
			OPoint3D fp0 = new OPoint3D(part.getCoordinate(0).getX(), part
					.getCoordinate(0).getY(), 0.0, false);
			OPoint3D fp1 = new OPoint3D(part.getCoordinate(1).getX(), part
					.getCoordinate(1).getY(), 0.0, false);
			OPoint3D fp2 = new OPoint3D(part.getCoordinate(2).getX(), part
					.getCoordinate(2).getY(), 0.0, false);
			OPlane3D pixelPlane = new OPlane3D(fp0, fp1, fp2);

			// Create a plane describing the height of the triangle
			OPlane3D heightPlane = OPlane3D.fromCoordinates(part
					.getCoordinate(0), part.getCoordinate(1), part
					.getCoordinate(2));

			for (int py = minY; py <= maxY; py++) {
				for (int px = minX; px <= maxX; px++) {
					// This count also includes candidate pixels outside the raster.
					totalPixels++;

					// Check that the pixel is within the raster
					if (px < 0 || px >= width || py < 0 || py >= height) {
						continue;
					}

					// Get the raster pixel centre
					worldCoord.x = 0.5 + px;
					worldCoord.y = 0.5 + py;
					geoTransform.transform(worldCoord, worldCoord);

					// Find the logical coordinates of this pixel in relation to
					// the triangle - this is done by calculating the projection
					// distance of the world coordinates onto the triangle
					worldCoord3.setXYZ(worldCoord.x, worldCoord.y, 0.0);
					pixelPlane.getProjectionTo(worldCoord3, worldCoord3);

					boolean inside = false;
					if (worldCoord3.getX() < 0.0) {
						inside = false;
					} else if (worldCoord3.getX() > 1.0) {
						inside = false;
					} else if (worldCoord3.getY() < 0.0) {
						inside = false;
					} else if (worldCoord3.getY() > 1.0) {
						inside = false;
					} else if ((worldCoord3.getX() + worldCoord3.getY()) > 1.0) {
						// Edges count as inside, so a pixel on a shared edge is written by each
						// triangle and the last one processed wins.
						inside = false;
					} else {
						inside = true;
					}

					if (inside) {
						// Calculate the barycentric coordiantes of the logical
						// coordinates relative to the triangle
						double u = worldCoord3.getX();
						double v = worldCoord3.getY();
						double w = 1.0 - u - v;

						// Calculate the height of this pixel as a weighted sum
						// of the vertex heights
						double vh0 = heightPlane.getPoint0().getZ() * w;
						double vh1 = heightPlane.getPoint1().getZ() * u;
						double vh2 = heightPlane.getPoint2().getZ() * v;
						double vh = vh0 + vh1 + vh2;

						samples[py * width + px] = vh;
						coloredPixels++;
					}
				}
			}
		}

		Message.print("SurfaceRaster", "Checked " + totalPixels + "/"
				+ (width * height) + " pixels");
		Message.print("SurfaceRaster", "Filled " + coloredPixels + "/"
				+ (width * height) + " pixels");

		// Create the surface
		return new SurfaceRaster(crs, geoTransform, width, height, samples,
				invalidHeight);
	}
}
