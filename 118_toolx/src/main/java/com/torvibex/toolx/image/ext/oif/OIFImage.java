package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImageMR;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.ColorMap;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;

import java.awt.geom.Point2D;

/**
 * {@link com.torvibex.tool.image.StandardImage Standard image} on an
 * Orbit Image File.
 * <P>
 * @see OIFReader
 */

public final class OIFImage extends StandardImageMR
{
	/** The OIF reader. */
	private OIFReader reader;

	/** The image level offset in reader OIF file. */
	private int levelOffset;

	/** The base image record. */
	private ImageRecord imageRecord;

	/** The x pixel offset in base image. */
	private int offsetX;

	/** The y pixel offset in base image. */
	private int offsetY;

	/** The base image pixel width. */
	private int width;

	/** The base image pixel height. */
	private int height;

	/** The scale of the level offset. */
	private double scale;

	/** The file color map. */
	private int[] colorMap;

	//##########################################################################
	//# INIT
	//##########################################################################

	/**
	 * Create an image with specified offset, size and level offset.
	 * <P>
	 * @param reader the reader.
	 * @param levelOffset the level offset in reader OIF file.
	 * @param offsetX the x pixel offset in level-0 image of reader OIF file.
	 * @param offsetY the y pixel offset in level-0 image of reader OIF file.
	 * @param width the pixel width in level-0 image of reader OIF file.
	 * @param height the pixel height in level-0 image of reader OIF file.
	 */

	public OIFImage(final OIFReader reader,
		final int levelOffset, final int offsetX, final int offsetY,
		final int width, final int height)
	{
		this.reader = reader;
		this.levelOffset = levelOffset;
		// The record for the selected level is looked up before the checks below, which test only
		// the level-0 record.
		imageRecord = this.reader.getFileRecord().getImageRecord(levelOffset);
		ImageRecord ir = this.reader.getFileRecord().getImageRecord(0);
		// Offsets and sizes are in level-0 pixels, whatever the level offset, so they are checked
		// against the level-0 record. A level is scaled only when it is read.
		if (offsetX < 0)
			throw new IllegalArgumentException("OIFImage : Illegal x "+
				offsetX);
		if (offsetX >= ir.getWidth())
			throw new IllegalArgumentException("OIFImage : Illegal x "+
				offsetX+", max is "+ir.getWidth());
		if (offsetY < 0)
			throw new IllegalArgumentException("OIFImage : Illegal y "+
				offsetY);
		if (offsetY >= ir.getHeight())
			throw new IllegalArgumentException("OIFImage : Illegal y "+
				offsetY+", max is "+ir.getHeight());
		if (width <= 0)
			throw new IllegalArgumentException("OIFImage : Illegal width "+
				width);
		if (offsetX+width > ir.getWidth())
			throw new IllegalArgumentException("OIFImage : Illegal x+width "+
				(offsetX+width)+", max is "+ir.getWidth());
		if (height <= 0)
			throw new IllegalArgumentException("OIFImage : Illegal height "+
				height);
		if (offsetY+height > ir.getHeight())
			throw new IllegalArgumentException("OIFImage : Illegal y+height "+
				(offsetY+height)+", max is "+ir.getHeight());
		// Fields are assigned only after every check passes, so a rejected request leaves no
		// partly set image.
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
		// Level n is half the size of level n-1 on each axis, so this is 1/2^levelOffset: offset 2
		// gives 0.25.
		scale = 1./(1<<this.levelOffset);
		colorMap = this.reader.getFileRecord().getColorMap();
	}

	//##########################################################################
	//# IMAGE
	//##########################################################################

	/**
	 * Close this image, nothing is released since the input belongs to
	 * the reader.
	 * <P>
	 * @param freeInput ignored.
	 */

	@Override
	public final void close(final boolean freeInput)
	{
	}

	//##########################################################################
	//# IMAGE
	//##########################################################################

	/**
	 * Return the image resource name, <CODE>null</CODE> if the reader has
	 * no input.
	 * <P>
	 * @return the resource name.
	 */

	public final String getResourceName()
	{
		RandomItemInput input;

		if ((input = reader.getInput()) == null)
			return null;
		return input.hasFile();
	}

	//##########################################################################
	//# IMAGES
	//##########################################################################

	/**
	 * Return the number of mip mapped levels from this image level.
	 * <P>
	 * @return the levels count.
	 */

	@Override
	public final int getLevelCount()
	{
		// Only the levels from the level offset onward count as this image's levels. With 5
		// records and level offset 2 this gives 3.
		return reader.getFileRecord().getImageRecordCount()-levelOffset;
	}

	/**
	 * Return the image record associated to the specified level.
	 * <P>
	 * @param level the image level.
	 * @return the image record.
	 */

	public final ImageRecord getLevelImageRecord(final int level)
	{
		// Levels passed in are relative to this image, so the level offset is added to reach the
		// file record.
		return reader.getFileRecord().getImageRecord(levelOffset+level);
	}

	//##########################################################################
	//# IMAGES
	//##########################################################################

	/**
	 * Return the image offset for specified level.
	 * <P>
	 * @return the image offset.
	 */

	@Override
	public final Point2D.Double getImageOffset(final int level)
	{
		final double  vx, vy;

		vx = reader.getFileRecord().getImageRecord(levelOffset+level).
			getOffsetX();
		vy = reader.getFileRecord().getImageRecord(levelOffset+level).
			getOffsetY();
		return new Point2D.Double(vx, vy);
	}

	/**
	 * Return the image dimension for current offset and scale, eventually
	 * truncated.
	 * <P>
	 * @return the image dimension as a 2D point.
	 */

	@Override
	public final Point2D.Double getImageSize(final int level)
	{
		final double  ss;
		final int  vw, vh;

		// The size is the level-0 region divided by 2^(levelOffset+level) and floored. For
		// example, width 1001 at total level 1 gives 500.
		ss = 1./(1<<(levelOffset+level));
		vw = (int)Math.floor(width*ss);
		vh = (int)Math.floor(height*ss);
		return new Point2D.Double(vw, vh);
	}

	//##########################################################################
	//# IMAGES
	//##########################################################################

	/**
	 * Return the level extent.
	 * <P>
	 * @return the level extent.
	 */

	@Override
	public final Point2D.Double getLevelExtent(final int level)
	{
		final double dx, dy;

		dx = reader.getFileRecord().getImageRecord(levelOffset+level).
			getLevelWidth();
		dy = reader.getFileRecord().getImageRecord(levelOffset+level).
			getLevelHeight();
		return new Point2D.Double(dx, dy);
	}

	/**
	 * Return the tile size at specified level.
	 * <P>
	 * @return the tile size as a 2D point.
	 */

	public final Point2D.Double getTileSize(final int level)
	{
		final int  vw, vh;

		vw = reader.getFileRecord().getImageRecord(levelOffset+level).
			getTileWidth();
		vh = reader.getFileRecord().getImageRecord(levelOffset+level).
			getTileHeight();
		return new Point2D.Double(vw, vh);
	}

	/**
	 * Return the level sample model.
	 * <P>
	 * @param level the desired level.
	 */

	public final ImageSampleModel getLevelSampleModel(final int level)
	{
		// Every level shares the reader's sample model, so the level is ignored.
		return reader.getFileSampleModel();
	}

	/**
	 * Return the level color model.
	 * <P>
	 * @param level the desired level.
	 */

	public final ImageColorModel getLevelColorModel(final int level)
	{
		return reader.getFileColorModel();
	}

	//##########################################################################
	//# IMAGES
	//##########################################################################

	/**
	 * Return the image pixels as integers in the color model.
	 * <P>
	 * @param level the desired level, 0<=level<NLEVELS.
	 * @param x the x-offset in pixels.
	 * @param y the y-offset in pixels.
	 * @param rw the region width in pixels.
	 * @param rh the region height in pixels.
	 * @param argb the image pixels (must be rw*rh long).
	 */

	public final void grabARGB(final int level, final int x, final int y,
		final int rw, final int rh, final int[] argb) throws Exception
	{
		int  px, py;
		final int  iw, ih;

		iw = getWidth();
		ih = getHeight();
		// The region is checked against this image's width and height, not the level-0 size given
		// to the constructor.
		if (x < 0)
			throw new RuntimeException("OIFImage : Illegal x "+x);
		if (x >= iw)
			throw new RuntimeException("OIFImage : Illegal x "+x+
				", max is "+iw);
		if (y < 0)
			throw new RuntimeException("OIFImage : Illegal y "+y);
		if (y >= ih)
			throw new RuntimeException("OIFImage : Illegal y "+y+
				", max is "+ih);
		if (rw <= 0)
			throw new RuntimeException("OIFImage : Illegal width "+rw);
		if (x+rw > iw)
			throw new RuntimeException("OIFImage : Illegal x+width "+
				(x+rw)+", max is "+iw);
		if (rh <= 0)
			throw new RuntimeException("OIFImage : Illegal height "+rh);
		if (y+rh > ih)
			throw new RuntimeException("OIFImage : Illegal y+height "+
				(y+rh)+", max is "+ih);
		// Files that are not raster typed are decoded straight to packed ARGB. Raster files go
		// through the sample model and the default conversion.
		if (reader.getFileRecord().isTypeRaster() == false)
		{
			final RandomItemInput input;
			final ImageRecord ir;
			final int level2;
			final double scale;

			level2 = levelOffset+level;
			ir = reader.getFileRecord().
				getImageRecord(level2);
			// The level-0 offset is scaled down to the read level and then the region offset is
			// added. For example, offsetX 1001 at total level 2 gives floor(250.25)=250, so
			// px=250+x.
			scale = 1./(1<<level2);
			px = (int)Math.floor(offsetX*scale)+x;
			py = (int)Math.floor(offsetY*scale)+y;
			input = reader.getInput();
			PixelReader.read(input, input,
				reader.getFileRecord(), ir, px, py,
				rw, rh, argb, 0, rw);
			// Pixels equal to the file's transparent colour are marked after decoding, so they
			// must already be in the buffer.
			ColorMap.setTransparentPixel(argb, rw, rh,
				reader.getFileRecord().getTransparentColor());
		}
		else
		{
			final ImageSampleRaster raster;

			raster = grabLevel(level, x, y, rw, rh);
			try
			{
				BufferedImages.toARGB(raster, argb);
			}
			finally
			{
				raster.close();
			}
		}
	}

	/**
	 * Return the level pixels as in the sample model.
	 * <P>
	 * @param level the level to render.
	 * @param x the x-offset in pixels.
	 * @param y the y-offset in pixels.
	 * @param rw the region width in pixels.
	 * @param rh the region height in pixels.
	 */

	public final ImageSampleRaster grabLevel(final int level, final int x,
		final int y, final int rw, final int rh) throws Exception
	{
		final ImageSampleRaster render;

		// The raster is created at the requested size. Both branches below fill it from its
		// top-left corner.
		render = getSampleModel().createRaster(rw, rh, getColorModel());
		if (reader.getFileRecord().isTypeRaster() == false)
		{
			// The cast needs the render buffer to be an int array holding one packed ARGB value
			// per pixel.
			grabARGB(level, x, y, rw, rh, (int[])render.getBuffer());
		}
		else
		{
			final RandomItemInput input;
			final ImageRecord ir;
			final RasterCursor c;
			final int level2;
			final double scale;
			int  px, py;

			level2 = levelOffset+level;
			ir = reader.getFileRecord().
				getImageRecord(level2);
			// Same level scaling as in grabARGB: the level-0 offset is floored at the read level
			// before the region offset is added.
			scale = 1./(1<<level2);
			px = (int)Math.floor(offsetX*scale)+x;
			py = (int)Math.floor(offsetY*scale)+y;
			c = render.createCursor();
			// Writing starts at the raster origin, and the file position is carried separately by
			// px and py.
			c.setPosition(0, 0);
			input = reader.getInput();
			PixelReader.readRaster(input, input,
				reader.getFileRecord(), ir, px, py,
				rw, rh, getSampleModel(), render, c);
		}
		return render;
	}
}
