package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.images.RawIntARGBImage;

/**
 * Hands out the ARGB colors of the tiles of an image being written, to one thread at a time.
 */
final class WriteBufferARGB
{
	private final RawIntARGBImage image;

	/**
	 * @param image the image of ARGB colors.
	 */
	WriteBufferARGB(final RawIntARGBImage image)
	{
		this.image = image;
	}

	/**
	 * Reads the colors of a rectangle.
	 * @param x the left column.
	 * @param y the top row.
	 * @param width the rectangle width.
	 * @param height the rectangle height.
	 * @return the colors, row by row.
	 * @throws Exception if reading fails.
	 */
	final synchronized int[] read(final int x, final int y, final int width, final int height) throws Exception
	{
		final int[] argb = new int[width*height];
		image.grabIntARGB(x, y, width, height, argb);
		return argb;
	}
}
