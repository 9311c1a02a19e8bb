package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.WriteOptions;
import com.torvibex.toolx.image.ext.oif.compression.Compression;

/**
 * The options an {@link OIFWriter} writes a file with, as the coders need them.
 */
public final class OIFWriteOptions
{
	/** The coders allowed, null for the writer's choice. */
	private Compression[] allowedCoders;

	/** True when lossy coders may be used. */
	private boolean lossyAllowed;

	/** The lossy quality: 0 best, 1 average, 2 smallest. */
	private int lossyQuality = 1;

	/** True when the pixels are heights encoded as colors. */
	private boolean rgbRaster;

	/** The gray level from which 1-bit pixels are light. */
	private int threshold = WriteOptions.THRESHOLD_DARK;

	/** True when reduced levels are written too. */
	private boolean multiResolution;

	/**
	 * @return the coders allowed, or null for the writer's choice.
	 */
	public final Compression[] getAllowedCoders()
	{
		return allowedCoders;
	}

	/**
	 * @param allowedCoders the coders allowed, or null for the writer's choice.
	 */
	public final void setAllowedCoders(final Compression[] allowedCoders)
	{
		this.allowedCoders = allowedCoders;
	}

	/**
	 * @return true when lossy coders may be used.
	 */
	public final boolean isLossyAllowed()
	{
		return lossyAllowed;
	}

	/**
	 * @param lossyAllowed true when lossy coders may be used.
	 */
	public final void setLossyAllowed(final boolean lossyAllowed)
	{
		this.lossyAllowed = lossyAllowed;
	}

	/**
	 * @return the lossy quality: 0 best, 1 average, 2 smallest.
	 */
	public final int getLossyQuality()
	{
		return lossyQuality;
	}

	/**
	 * @param lossyQuality the lossy quality: 0 best, 1 average, 2 smallest.
	 */
	public final void setLossyQuality(final int lossyQuality)
	{
		this.lossyQuality = lossyQuality;
	}

	/**
	 * @return true when the pixels are heights encoded as colors.
	 */
	public final boolean getRGBRaster()
	{
		return rgbRaster;
	}

	/**
	 * @param rgbRaster true when the pixels are heights encoded as colors.
	 */
	public final void setRGBRaster(final boolean rgbRaster)
	{
		this.rgbRaster = rgbRaster;
	}

	/**
	 * @return the gray level (0..255) from which 1-bit pixels are light.
	 */
	public final int getThreshold()
	{
		return threshold;
	}

	/**
	 * @param threshold the gray level (0..255) from which 1-bit pixels are light.
	 */
	public final void setThreshold(final int threshold)
	{
		this.threshold = threshold;
	}

	/**
	 * @return true when reduced levels are written too.
	 */
	public final boolean isMultiResolution()
	{
		return multiResolution;
	}

	/**
	 * @param multiResolution true when reduced levels are written too.
	 */
	public final void setMultiResolution(final boolean multiResolution)
	{
		this.multiResolution = multiResolution;
	}
}
