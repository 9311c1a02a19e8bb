/*
 * Reads a text file of point samples and writes a one-band georeferenced raster beside it, next to
 * a georeference file. Input comes in one of three forms: delimited x/y/z columns, an ESRI ASCII
 * grid, or an NGS grid with a seven-field header. main picks the form from the type key of an ini
 * file. Each importer fills a sample array in row-major order, row 0 at the top. It then builds an
 * affine transform from the top-left corner and pixel sizes, and hands both to ImageWriteManager
 * and GeoreferenceFile. For the column form, findExtent makes a first pass over the file to size
 * the grid only when no raster size is configured.
 */
package com.torvibex.orbit.tool.image;

import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.image.raster.DoubleRaster;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.image.raster.IntRaster;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.start.Start;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Holds static entry points only; the private constructor keeps it from being instantiated.
 */
public final class ConvertTextToRaster
{
	private ConvertTextToRaster()
	{
	}

	/**
	 * Scans every line and writes the smallest and largest converted x/y into the caller's two
	 * points, which act as out parameters. Any bad number or missing column throws. An empty file
	 * leaves both points at whatever the caller put in them.
	 */
	private static void findExtent(String source_filename, final String delimiter, final int xcolno, final int ycolno, 
		final boolean lon_360_to_180, final boolean lat_inverse, Point2D.Double r_rmin, Point2D.Double r_rmax)
		throws Exception
	{
		int lineno = 0;

		BufferedReader reader = new BufferedReader(new TrackedFileReader(source_filename));

		try
			{

		String line;

		while ((line = reader.readLine()) != null)
			{
			++lineno;

			String[] tokens = line.split(delimiter);

			double x = Double.parseDouble(tokens[xcolno]);
			double y = Double.parseDouble(tokens[ycolno]);

			// The extent is taken in the same converted coordinates as the samples
			if (lon_360_to_180 && x >= 180.)
				x -= 360.0;

			if (lat_inverse)
				y = -y;

			// The first line seeds both corners, so the comparisons below never test against the
			// points' starting values.
			if (lineno == 1)
				{
				r_rmin.x = x;
				r_rmin.y = y;
				r_rmax.x = x;
				r_rmax.y = y;
				}

			if (x < r_rmin.x) r_rmin.x = x;
			if (y < r_rmin.y) r_rmin.y = y;
			if (x > r_rmax.x) r_rmax.x = x;
			if (y > r_rmax.y) r_rmax.y = y;

			// Progress is logged only every millionth line, to keep large files from flooding the
			// log.
			if (lineno % 1000000 == 0)
				Message.print("ConvertTextToRaster", "Checking line " + lineno);
			}
			}
		finally
			{
			reader.close();
			}

		Message.print("ConvertTextToRaster", "Checked all " + lineno + " lines");
		}

	/**
	 * Places each x/y/z line into one pixel of a grid filled with the missing sample, converts the
	 * grid to the configured sample type, and writes it. The grid's extent comes either from
	 * min.x/min.y plus raster_width/raster_height, or from a findExtent pass when both sizes are
	 * 0. If the later lines map to the same pixel, the last one wins.
	 */
	public static void importTextToRaster(String source_filename, String target_filename, Properties properties)
		throws Exception
	{
		Message.print("ConvertTextToRaster", "Source text file is '" + source_filename + "'");
		Message.print("ConvertTextToRaster", "Target raster file is '" + target_filename + "'");
		Message.print("ConvertTextToRaster", "Properties are " + properties);

		// Column indexes are zero-based positions in the split line; a missing key makes parseInt
		// throw.
		int xcolno = Integer.parseInt(properties.getProperty("x_column_index"));
		int ycolno = Integer.parseInt(properties.getProperty("y_column_index"));
		int zcolno = Integer.parseInt(properties.getProperty("z_column_index"));

		// The separator is given as a character code, such as 44 for a comma or 9 for a tab.
		// It is quoted because String.split treats its argument as a regular expression.
		String delimiter = Pattern.quote("" + (char)Integer.parseInt(properties.getProperty("column_separator")));

		// The sample position says where in its pixel each point lies; the extent pass accepts
		// only Center, TopLeft or BottomLeft.
		String sample_position = properties.getProperty("sample_position", "TopLeft");

		// Pixels that no line reaches keep this value, and it is also passed to the color model as
		// the missing value.
		double missing_sample = Double.parseDouble(properties.getProperty("missing_sample", "0.0"));

		Message.print("ConvertTextToRaster", "The missing sample is " + missing_sample);

		// 32-bit float samples unless configured otherwise
		int sample_type = 108;

		String s = properties.getProperty("sample_type", "");

		if (s.length() > 0)
			sample_type = ImageSampleModel.parseSampleTypeDescription(s);

		Message.print("ConvertTextToRaster", "The sample type is " + ImageSampleModel.getSampleTypeDescription(sample_type));

		Message.print("ConvertTextToRaster", "The sample position is '" + sample_position + "'");

		// Only the text "true", in any case, turns this on.
		boolean thematic_samples = properties.getProperty("thematic_samples", "false").equalsIgnoreCase("true");

		Message.print("ConvertTextToRaster", "Thematic samples? " + thematic_samples);

		double pixelsize_x = Double.parseDouble(properties.getProperty("pixelsize.x"));
		double pixelsize_y = Double.parseDouble(properties.getProperty("pixelsize.y"));

		Message.print("ConvertTextToRaster", "Pixelsize x is " + pixelsize_x);
		Message.print("ConvertTextToRaster", "Pixelsize y is " + pixelsize_y);

		// Leaving both sizes at 0 makes the extent come from the data instead of min.x/min.y.
		int image_width = Integer.parseInt(properties.getProperty("raster_width", "0"));
		int image_height = Integer.parseInt(properties.getProperty("raster_height", "0"));

		Message.print("ConvertTextToRaster", "Image width is " + image_width);
		Message.print("ConvertTextToRaster", "Image height is " + image_height);

		boolean ignore_outside = Boolean.parseBoolean(properties.getProperty("ignore_outside", "false"));
		long ignored_pixel_count = 0;

		Message.print("ConvertTextToRaster", "ignoreOutside? " + ignore_outside);

		boolean lon_360_to_180 = Boolean.parseBoolean(properties.getProperty("lon_360_to_180", "false"));

		Message.print("ConvertTextToRaster", "lon_360_to_180? " + lon_360_to_180);

		boolean lat_inverse = Boolean.parseBoolean(properties.getProperty("lat_inverse", "false"));

		Message.print("ConvertTextToRaster", "lat__inverse? " + lat_inverse);

		double rxmin;
		double rymin;
		double rxmax;
		double rymax;

		// Only when both sizes are 0 is the extent derived; a single nonzero size sends control to
		// the configured branch.
		if (image_width == 0 && image_height == 0)
			{
			Message.print("ConvertTextToRaster", "Finding extent of the source file");

			Point2D.Double rmin = new Point2D.Double();
			Point2D.Double rmax = new Point2D.Double();

			findExtent(source_filename, delimiter, xcolno, ycolno, lon_360_to_180, lat_inverse, rmin, rmax);

			Message.print("ConvertTextToRaster", "Min x is " + rmin.x);
			Message.print("ConvertTextToRaster", "Min y is " + rmin.y);
			Message.print("ConvertTextToRaster", "Max x is " + rmax.x);
			Message.print("ConvertTextToRaster", "Max y is " + rmax.y);

			rxmin = rmin.x;
			rymin = rmin.y;
			// One pixel is added to the maxima because a point marks one corner of its pixel, and
			// the last point's pixel still needs room. For example, x from 10 to 14 with pixel
			// size 1 gives rxmax 15 and a width of round(5.0) = 5.
			rxmax = rmax.x + pixelsize_x;
			rymax = rmax.y + pixelsize_y;

			double xround = (rxmax - rxmin) / pixelsize_x;
			double yround = (rymax - rymin) / pixelsize_y;

			Message.print("ConvertTextToRaster", "Fractional image width is " + xround);
			Message.print("ConvertTextToRaster", "Fractional image height is " + yround);

			// Rounding absorbs floating-point noise in the division; points that are not on the
			// pixel grid can still make this off by one.
			image_width = (int)Math.round(xround);
			image_height = (int)Math.round(yround);

			Message.print("ConvertTextToRaster", "New image width is " + image_width);
			Message.print("ConvertTextToRaster", "New image height is " + image_height);

			// The extent is moved so that, together with the per-point shifts in the read loop,
			// the highest y lands in row 0 and the lowest x in column 0. With Center, rxmin
			// becomes minx - 0.5*dx, and a point at minx shifted by -0.5*dx gives offset 0.
			if (sample_position.equalsIgnoreCase("Center"))
				{
				rxmin -= 0.5 * pixelsize_x;
				rxmax -= 0.5 * pixelsize_x;
				rymin -= 0.5 * pixelsize_y;
				rymax -= 0.5 * pixelsize_y;
				}
			else
			if (sample_position.equalsIgnoreCase("TopLeft"))
				{
				// For TopLeft, rymax ends up exactly at the data's max y, so a point at max y
				// gives a row offset of 0 without any shift in the loop.
				rymin -= pixelsize_y;
				rymax -= pixelsize_y;
				}
			else
			if (sample_position.equalsIgnoreCase("BottomLeft"))
				{
				// This is OK without adjustment
				}
			else
				throw new RuntimeException("ConvertTextToRaster : Invalid sample position '" + sample_position + "'");
			}
		else
			{
			// In the configured case, the extent runs from min.x/min.y over the given number of
			// pixels, and sample_position is not checked here. Any value other than Center or
			// TopLeft is then treated like BottomLeft below.
			rxmin = Double.parseDouble(properties.getProperty("min.x", "0.0"));
			rymin = Double.parseDouble(properties.getProperty("min.y", "0.0"));

			rxmax = rxmin + (image_width * pixelsize_x);
			rymax = rymin + (image_height * pixelsize_y);
			}

		Message.print("ConvertTextToRaster", "Creating raster:");
		Message.print("ConvertTextToRaster", "minX = " + rxmin);
		Message.print("ConvertTextToRaster", "minY = " + rymin);
		Message.print("ConvertTextToRaster", "DX = " + pixelsize_x);
		Message.print("ConvertTextToRaster", "DY = " + pixelsize_y);
		Message.print("ConvertTextToRaster", "Width = " + image_width);
		Message.print("ConvertTextToRaster", "Height = " + image_height);
		Message.print("ConvertTextToRaster", "maxX = " + rxmax);
		Message.print("ConvertTextToRaster", "maxY = " + rymax);

		// Row-major grid of width*height doubles, later converted to the output sample type.
		double[] test_samples = new double[image_height * image_width];

		// Sentinel bounds that any real z replaces. They cover every parsed line, including lines
		// later skipped as outside.
		double zmin = 1.E100;
		double zmax = -1.E100;

		for (int i = 0; i < test_samples.length; i++)
			test_samples[i] = missing_sample;

		int lineno = 0;

		BufferedReader reader = new BufferedReader(new TrackedFileReader(source_filename));

		try
			{

		String line;

		while ((line = reader.readLine()) != null)
			{
			++lineno;

			String[] tokens = line.split(delimiter);

			double x = Double.parseDouble(tokens[xcolno]);
			double y = Double.parseDouble(tokens[ycolno]);
			double z = Double.parseDouble(tokens[zcolno]);

			if (lon_360_to_180 && x >= 180.)
				x -= 360.0;

			if (lat_inverse)
				y = -y;

			if (z < zmin) zmin = z;
			if (z > zmax) zmax = z;

			// Moves each point to the pixel's top-left corner, to match the extent shifts above.
			// For BottomLeft, and for any other position, y rises by one pixel.
			if (sample_position.equalsIgnoreCase("Center"))
				{
				x -= 0.5 * pixelsize_x;
				y += 0.5 * pixelsize_y;
				}
			else
			if (sample_position.equalsIgnoreCase("TopLeft"))
				{
				// No adjustment needed
				}
			else
				y += pixelsize_y;

			// Offsets in pixels from the left edge and down from the top edge; y is flipped
			// because rows grow downward while y grows upward.
			double pix_x_inc = (x - rxmin) / pixelsize_x;
			double pix_y_inc = (rymax - y) / pixelsize_y;

			if (lineno < 10)
				Message.print("ConvertTextToRaster", "L" + lineno + ": '" + line + "' at (" + pix_x_inc + "," + pix_y_inc + ")");

			int pix_x;
			int pix_y;

			if (ignore_outside)
				{
				// Adding 0.5 and flooring rounds to the nearest pixel.
				// Offsets below -0.5 land on a negative pixel and are ignored;
				// for example, -1.2 becomes floor(-0.7), which is -1.
				pix_x = (int)Math.floor(pix_x_inc + 0.5);
				pix_y = (int)Math.floor(pix_y_inc + 0.5);

				if (pix_x < 0 || pix_y < 0 || pix_x >= image_width || pix_y >= image_height)
					{
					++ignored_pixel_count;
					continue;
					}
				}
			else
				{
				// Without ignore_outside, points more than 0.1 pixel outside the grid log an error
				// and end the import at once. No raster is written in that case.
				if (pix_x_inc < -0.1 || pix_y_inc < -0.1 || pix_x_inc > image_width + 0.1 || pix_y_inc > image_height + 0.1)
					{
					Message.printError("ConvertTextToRaster", "Invalid pixel x,y: " + pix_x_inc + "," + pix_y_inc);
					return;
					}

				// Inside the range the offsets are at least -0.1, so the int cast of offset + 0.5
				// rounds to the nearest pixel. Clamping below pulls the edge values 0..0.1 beyond
				// the grid back onto the last row or column.
				pix_x = (int)(pix_x_inc + 0.5);
				pix_y = (int)(pix_y_inc + 0.5);

				if (pix_x < 0) pix_x = 0;
				else
				if (pix_x >= image_width) pix_x = image_width - 1;

				if (pix_y < 0) pix_y = 0;
				else
				if (pix_y >= image_height) pix_y = image_height - 1;
				}

			// Each row holds image_width samples, so (pix_y, pix_x) maps to this flat index.
			test_samples[pix_y * image_width + pix_x] = z;

			if (lineno % 1000000 == 0)
				Message.print("ConvertTextToRaster", "Imported line " + lineno);
			}
			}
		finally
			{
			reader.close();
			}

		if (ignored_pixel_count > 0)
			Message.print("ConvertTextToRaster", "Ignored " + ignored_pixel_count + " outside pixels");

		Message.print("ConvertTextToRaster", "Imported " + lineno + " lines for " + (image_width * image_height) + " pixels");
		Message.print("ConvertTextToRaster", "The minimum z is " + zmin);
		Message.print("ConvertTextToRaster", "The maximum z is " + zmax);

		// Counts pixels still equal to the missing value, which also includes pixels whose real z
		// equals it.
		long nmissing = 0;

		for (int i = 0; i < test_samples.length; i++)
			if (test_samples[i] == missing_sample)
				++nmissing;

		Message.print("ConvertTextToRaster", nmissing + " pixels have missing samples");

		ImageColorModel image_color_model = null;
		ImageSampleModel image_sample_model = null;
		ByteRaster byte_raster = null;
		IntRaster int_raster = null;
		FloatRaster float_raster = null;
		DoubleRaster double_raster = null;

		String[] band_names = { "Gray" };

		// One gray band whose missing value is the configured missing sample.
		image_color_model = new ImageColorModel(band_names, null, null, missing_sample, thematic_samples);

		// Convert the samples to the desired output

		if (sample_type == 102 || sample_type == 103)
			{
			Message.print("ConvertTextToRaster", "Converting samples to 8-bit integers");

			// The cast from double goes through int to byte, so values wrap modulo 256; 200.0
			// becomes the byte with bits 0xC8.
			byte[] samples = new byte[test_samples.length];

			for (int i = 0; i < test_samples.length; i++)
				samples[i] = (byte)test_samples[i];

			image_sample_model = new ImageSampleModel(1, 1, sample_type, 0, false);

			byte_raster = new ByteRaster(image_sample_model, image_color_model, image_width, image_height, samples);
			}
		else
		if (sample_type == 104 || sample_type == 105)
			{
			Message.print("ConvertTextToRaster", "Converting samples to 16-bit integers");

			// Two bytes per sample, low byte first and then high byte, after truncating each value
			// to int.
			byte[] samples = new byte[2 * test_samples.length];

			int j = 0;

			for (int i = 0; i < test_samples.length; i++)
				{
				int value = (int)test_samples[i];
				samples[j++] = (byte)(value & 0xff);
				samples[j++] = (byte)(value >> 8);
				}

			image_sample_model = new ImageSampleModel(1, 1, sample_type, 0, false);

			byte_raster = new ByteRaster(image_sample_model, image_color_model, image_width, image_height, samples);
			}
		else
		if (sample_type == 106 || sample_type == 107)
			{
			Message.print("ConvertTextToRaster", "Converting samples to 32-bit integers");

			int[] samples = new int[test_samples.length];

			for (int i = 0; i < test_samples.length; i++)
				samples[i] = (int)test_samples[i];

			image_sample_model = new ImageSampleModel(1, 1, sample_type, 3, false);

			int_raster = new IntRaster(image_sample_model, image_color_model, image_width, image_height, samples);
			}
		else
		if (sample_type == 108)
			{
			Message.print("ConvertTextToRaster", "Converting samples to 32-bit floats");

			float[] samples = new float[test_samples.length];

			for (int i = 0; i < test_samples.length; i++)
				samples[i] = (float)test_samples[i];

			image_sample_model = new ImageSampleModel(1, 1, sample_type, 4, false);

			float_raster = new FloatRaster(image_sample_model, image_color_model, image_width, image_height, samples);
			}
		else
		if (sample_type == 109)
			{
			image_sample_model = new ImageSampleModel(1, 1, sample_type, 5, false);

			double_raster = new DoubleRaster(image_sample_model, image_color_model, image_width, image_height,
				test_samples);
			}
		else
			throw new RuntimeException("ConvertTextToRaster : Invalid sample type " + sample_type);

		// Maps pixel (col, row) to world coordinates, with x = rxmin + col*dx and y = top -
		// row*dy. The top edge is rymin + height*dy, so row 0 is the northern edge.
		AffineTransform transform = new AffineTransform(pixelsize_x, 0, 0, -pixelsize_y, rxmin,
			rymin + image_height * pixelsize_y);

		Message.print("ConvertTextToRaster", "GeoTransform is " + transform);

		Properties write_properties = new Properties();

		ImageSampleRaster image_sample_raster = null;

		// Exactly one raster was built by the type switch above, since an unknown type throws;
		// whichever is set is written.
		if (byte_raster != null)
			image_sample_raster = byte_raster;
		else
		if (int_raster != null)
			image_sample_raster = int_raster;
		else
		if (float_raster != null)
			image_sample_raster = float_raster;
		else
			image_sample_raster = double_raster;

		// The writer receives the bits per sample under the key "pixelsize".
		write_properties.setProperty("pixelsize", "" + image_sample_raster.getSampleModel().getBitsPerSample());

		ImageWriteManager.setTransform(write_properties, transform);

		ImageWriteManager.write(target_filename,
			new RasterImage(image_sample_raster, image_sample_raster.getColorModel(), transform),
			write_properties, null);

		// A separate georeference file carries the same transform next to the target.
		GeoreferenceFile.write(target_filename, transform);
		}

	/**
	 * Splits on single spaces only; runs of spaces yield no empty tokens, but tabs stay inside a
	 * token.
	 */
	private static ArrayList<String> tokenize(String line)
		{
		StringTokenizer tokenizer = new StringTokenizer(line, " ", false);
		ArrayList<String> tokens = new ArrayList<String>();

		while (tokenizer.hasMoreTokens())
			tokens.add(tokenizer.nextToken());

		return tokens;
		}

	/**
	 * Parses a space-separated ESRI ASCII grid header followed by row-major values, stores them as
	 * 32-bit floats, and writes the raster. NCOLS and NROWS must come before NODATA_VALUE, because
	 * that field ends the header and sizes the array from them.
	 */
	private static void importEsriAsciiRaster(String source_filename, String target_filename)
		throws Exception
		{
		int ncols = 0, nrows = 0;
		double xllcenter = 0, yllcenter = 0;
		// Set to 1 by either XLLCENTER or YLLCENTER, which then overrides both corner values.
		int has_center_lon_lat = 0;
		double xllcorner = 0, yllcorner = 0;
		double cellsize = 0, nodata = 0;
		long nnodata = 0;
		double test_min = 1.e100, test_max = -1.e100;
		boolean invert_y = false;

		int lineno = 0;
		int next_pixel = 0;
		boolean header = true;

		float[] values = null;

		BufferedReader reader = new BufferedReader(FileSystem.readTextFile(source_filename));

		String line;

		while ((line = reader.readLine()) != null)
			{
			++lineno;

			ArrayList<String> tokens = tokenize(line);

			if (header)
				{
				Message.print("ConvertTextToRaster", "Line " + lineno + ": '" + line + "' (" + tokens.size() + " parts)");

				// Header lines with fewer than two tokens are skipped without a warning.
				if (tokens.size() >= 2)
					{
					String id = tokens.get(0).trim();
					String v = tokens.get(1).trim();

					if (id.equalsIgnoreCase("NCOLS"))
						ncols = Integer.parseInt(v);
					else
					if (id.equalsIgnoreCase("NROWS"))
						nrows = Integer.parseInt(v);
					else
					if (id.equalsIgnoreCase("XLLCENTER"))
						{
						xllcenter = Double.parseDouble(v);
						has_center_lon_lat = 1;
						}
					else
					if (id.equalsIgnoreCase("YLLCENTER"))
						{
						yllcenter = Double.parseDouble(v);
						has_center_lon_lat = 1;
						}
					else
					if (id.equalsIgnoreCase("XLLCORNER"))
						xllcorner = Double.parseDouble(v);
					else
					if (id.equalsIgnoreCase("YLLCORNER"))
						yllcorner = Double.parseDouble(v);
					else
					if (id.equalsIgnoreCase("CELLSIZE"))
						cellsize = Double.parseDouble(v);
					else
					if (id.equalsIgnoreCase("NODATA_VALUE"))
						nodata = Double.parseDouble(v);
					else
					if (id.equalsIgnoreCase("INVERTY"))
						{
						invert_y = v.equalsIgnoreCase("true");
						}
					else
						Message.printWarning("ConvertTextToRaster", "Unknown header field '" + id + " with value '" + v + "'");

					// The NODATA_VALUE field ends the header
					if (id.equalsIgnoreCase("NODATA_VALUE"))
						{
						// Any header lines after this one are read as sample values.
						header = false;

						values = new float[nrows * ncols];

						Message.print("ConvertTextToRaster", "Reading " + (ncols * nrows) + " pixels");
						Message.print("ConvertTextToRaster", "InvertY ? " + invert_y + " (true if first row contains south samples)");
						}
					}
				}
			else
				{
				// Values may be spread over lines in any way, because next_pixel runs across line
				// breaks.
				for (String token : tokens)
					{
					// Extra values past ncols*nrows are counted but not stored, so the count check
					// after the loop can report them.
					if (next_pixel < values.length)
						{
						double z = Double.parseDouble(token);

						// Cells equal to NODATA_VALUE are kept in the array but excluded from the
						// min/max shown in the log.
						if (z == nodata)
							++nnodata;
						else
							{
							if (z < test_min)
								test_min = z;

							if (z > test_max)
								test_max = z;
							}

						// The row and column come from the running index; for example, with ncols
						// 4, index 9 gives row 2, column 1.
						int y = next_pixel / ncols;
						int x = next_pixel - y * ncols;

						// INVERTY true means the file's first row is the southern one, so rows are
						// mirrored into top-down order.
						if (invert_y)
							y = nrows - 1 - y;

						values[y * ncols + x] = (float)z;
						}

					++next_pixel;
					}
				}
			}

		reader.close();

		// A short or long file only draws a warning; unfilled cells stay 0.
		if (next_pixel != ncols * nrows)
			Message.printWarning("ConvertTextToRaster", "Expected " + (ncols * nrows) + " pixels instead " + next_pixel);

		Message.print("ConvertTextToRaster", "Read " + next_pixel + " pixels (" + nnodata + " nodata values)");

		// At most the first ten pixels are printed.
		for (int i = 0; i < 10 && i < values.length; i++)
			Message.print("ConvertTextToRaster", "Pixel " + i + " is " + values[i]);

		Message.print("ConvertTextToRaster", "Min sample is " + test_min);
		Message.print("ConvertTextToRaster", "Max sample is " + test_max);

		ImageSampleModel image_sample_model = new ImageSampleModel(1, 1, 108, 4, false);

		ImageColorModel image_color_model = new ImageColorModel(new String[] { "Gray" }, null, null, nodata, false);

		FloatRaster image_raster = new FloatRaster(image_sample_model, image_color_model, ncols, nrows, values);

		// Center coordinates are moved half a cell to reach the lower-left corner; for example,
		// center 100.5 with cell size 1 gives corner 100.
		double img_min_x = xllcorner; if (has_center_lon_lat != 0) img_min_x = xllcenter - 0.5 * cellsize;
		double img_min_y = yllcorner; if (has_center_lon_lat != 0) img_min_y = yllcenter - 0.5 * cellsize;

		// Square cells of cellsize; the translation is the top-left corner, nrows cells above the
		// lower-left corner.
		AffineTransform transform = new AffineTransform(cellsize, 0, 0, -cellsize, img_min_x,
			img_min_y + nrows * cellsize);

		Message.print("ConvertTextToRaster", "GeoTransform is " + transform);

		Properties write_properties = new Properties();

		write_properties.setProperty("pixelsize", "" + ((ImageSampleRaster)image_raster).getSampleModel().getBitsPerSample());

		ImageWriteManager.setTransform(write_properties, transform);

		ImageWriteManager.write(target_filename,
			new RasterImage((ImageSampleRaster)image_raster, ((ImageSampleRaster)image_raster).getColorModel(), transform),
			write_properties, null);

		GeoreferenceFile.write(target_filename, transform);
		}

	/**
	 * Reads a seven-field NGS header with origin, steps and counts, then values that run from
	 * south to north, and writes them as a north-up float raster. A missing or malformed header
	 * logs a message and returns without writing.
	 */
	private static void importNgsRaster(String source_filename, String target_filename)
		throws Exception
		{
		Message.print("ConvertTextToRaster", "Processing NGS text file '" + source_filename + "'");

		BufferedReader reader = new BufferedReader(FileSystem.readTextFile(source_filename));

		String line = reader.readLine();

		if (line == null)
			{
			reader.close();
			Message.print("ConvertTextToRaster", "Unable to read header line from NGS text file '" + source_filename + "'");
			return;
			}

		ArrayList<String> tokens = tokenize(line);

		if (tokens.size() != 7)
			{
			reader.close();
			Message.print("ConvertTextToRaster", "Invalid header line (" + tokens.size() +
				" parts) from NGS text file '" + source_filename + "'");
			return;
			}

		// Header order is latitude origin, longitude origin, latitude step, longitude step,
		// latitude count, longitude count, then the seventh field.
		double lat0 = Double.parseDouble(tokens.get(0));
		double lon0 = Double.parseDouble(tokens.get(1));
		double dlat = Double.parseDouble(tokens.get(2));
		double dlon = Double.parseDouble(tokens.get(3));
		int nlat = Integer.parseInt(tokens.get(4));
		int nlon = Integer.parseInt(tokens.get(5));
		int nsamp = Integer.parseInt(tokens.get(6));

		double test_min = 1.e100, test_max = -1.e100;
		// This grid format carries no nodata field, so the writer's standard missing value is used
		// instead.
		double nodata = WriteOptions.MISSING_VALUE_D;

		Message.print("ConvertTextToRaster", "minLat = " + lat0);
		Message.print("ConvertTextToRaster", "minLon = " + lon0);
		Message.print("ConvertTextToRaster", "stepLat = " + dlat);
		Message.print("ConvertTextToRaster", "stepLon = " + dlon);
		Message.print("ConvertTextToRaster", "height = " + nlat);
		Message.print("ConvertTextToRaster", "width = " + nlon);

		// Convert lon from [0,360) to [-180,180)

		if (lon0 >= 180.0)
			lon0 -= 360.0;

		// Width is the longitude count and height is the latitude count.
		float[] values = new float[nlon * nlat];

		int next_pixel = 0;

		while ((line = reader.readLine()) != null)
			{
			tokens = tokenize(line);

			for (String token : tokens)
				{
				if (next_pixel < values.length)
					{
					double z = Double.parseDouble(token);

					if (z < test_min)
						test_min = z;

					if (z > test_max)
						test_max = z;

					// Each file row is mirrored into its top-down row; with nlat 3, file row 0
					// lands in raster row 2.
					int y = next_pixel / nlon;
					int x = next_pixel - y * nlon;

					// The first row holds the southernmost samples
					values[(nlat - 1 - y) * nlon + x] = (float)z;
					}

				++next_pixel;
				}
			}

		reader.close();

		if (next_pixel != nlon * nlat)
			Message.printWarning("ConvertTextToRaster", "Expected " + (nlon * nlat) + " pixels instead of " + next_pixel);

		Message.print("ConvertTextToRaster", "Read " + next_pixel + " pixels");

		for (int i = 0; i < 10 && i < values.length; i++)
			Message.print("ConvertTextToRaster", "Pixel " + i + " is " + values[i]);

		Message.print("ConvertTextToRaster", "Min sample is " + test_min);
		Message.print("ConvertTextToRaster", "Max sample is " + test_max);

		ImageSampleModel image_sample_model = new ImageSampleModel(1, 1, 108, 4, false);

		ImageColorModel image_color_model = new ImageColorModel(new String[] { "Gray" }, null, null, nodata, false);

		FloatRaster image_raster = new FloatRaster(image_sample_model, image_color_model, nlon, nlat, values);

		double img_min_x = lon0;
		double img_min_y = lat0;

		// Longitude step along x, negative latitude step along y, anchored at the northern edge
		// lat0 + nlat*dlat.
		AffineTransform transform = new AffineTransform(dlon, 0, 0, -dlat, img_min_x,
			img_min_y + nlat * dlat);

		Message.print("ConvertTextToRaster", "GeoTransform is " + transform);

		Properties write_properties = new Properties();

		write_properties.setProperty("pixelsize", "" + ((ImageSampleRaster)image_raster).getSampleModel().getBitsPerSample());

		ImageWriteManager.setTransform(write_properties, transform);

		ImageWriteManager.write(target_filename,
			new RasterImage((ImageSampleRaster)image_raster, ((ImageSampleRaster)image_raster).getColorModel(), transform),
			write_properties, null);

		GeoreferenceFile.write(target_filename, transform);
		}

	/**
	 * Converts the file named by the "file" argument into a raster with the same base name. Any
	 * exception is logged and the process exits with status 1; success exits with 0.
	 */
	public static void main(String[] args)
		{
		try
			{
			Arguments arguments = new Arguments(args);

			Start.init(arguments);

			String source_filename = arguments.getValue("file");
			// The target keeps the source's base name and takes the extension "raster.omi".
			String target_filename = Files.replaceExtension(source_filename, "raster.omi");

			// A shared text_to_raster.ini in the source's directory takes priority over a per-file
			// "import.ini".
			String ini_path = new File(new File(source_filename).getParentFile(), "text_to_raster.ini").getPath();

			if (!(new File(ini_path)).exists())
				ini_path = Files.replaceExtension(source_filename, "import.ini");

			Properties properties = Resources.getProperties(ini_path);

			// Any type other than the two named grid formats, including the default "normal", uses
			// the column importer with these properties.
			String type = properties.getProperty("type", "normal");

			if (type.equals("esri_ascii_raster"))
				importEsriAsciiRaster(source_filename, target_filename);
			else
			if (type.equals("us_ngs_raster"))
				importNgsRaster(source_filename, target_filename);
			else
				importTextToRaster(source_filename, target_filename, properties);

			Message.print("ConvertTextToRaster", "Done");

			Start.exit(0);
			}
		catch (Exception e)
			{
			Message.printError("ConvertTextToRaster", e, "Error while creating raster from text");

			Start.exit(1);
			}
		}
	}
