package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;

/**
 * The next, half-size level of a color image being written, read from the tiles written for the
 * previous level: each pixel is the mean of 2x2 pixels, channel by channel.
 */
final class ScaledNextLevelImage extends RawIntARGBImage
{
	private final RandomItemInput directory;
	private final RandomItemInput data;
	private final FileRecord fileRecord;
	private final ImageRecord imageRecord;
	private final int width;
	private final int height;

	/**
	 * @param directory the tile directory of the previous level; closed with the image.
	 * @param data the tile data of the previous level; closed with the image.
	 * @param fileRecord the file record.
	 * @param imageRecord the record of the previous level.
	 * @param writeOptions the write options.
	 */
	ScaledNextLevelImage(final RandomItemInput directory, final RandomItemInput data, final FileRecord fileRecord,
		final ImageRecord imageRecord, final OIFWriteOptions writeOptions)
	{
		this.directory = directory;
		this.data = data;
		this.fileRecord = fileRecord;
		this.imageRecord = imageRecord;
		this.width = Numbers.divInt(imageRecord.getWidth(), 2);
		this.height = Numbers.divInt(imageRecord.getHeight(), 2);
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public void grabIntARGB(final int x, final int y, final int w, final int h, final int[] argb) throws Exception
	{
		final int sw = 2*w;
		final int[] source = new int[sw*2*h];
		PixelReader.read(directory, data, fileRecord, imageRecord, 2*x, 2*y, sw, 2*h, source, 0, sw);
		for (int j = 0; j < h; j++)
		{
			for (int i = 0; i < w; i++)
			{
				final int s = 2*j*sw+2*i;
				argb[j*w+i] = mean(source[s], source[s+1], source[s+sw], source[s+sw+1]);
			}
		}
	}

	/* The mean of four colors, channel by channel. */
	private static int mean(final int c1, final int c2, final int c3, final int c4)
	{
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8)
		{
			final int sum = ((c1 >>> shift) & 0xFF)+((c2 >>> shift) & 0xFF)+((c3 >>> shift) & 0xFF)
				+((c4 >>> shift) & 0xFF);
			result |= ((sum+2) >> 2) << shift;
		}
		return result;
	}

	/**
	 * Closes the inputs of the previous level when flushed.
	 */
	@Override
	public void close(final boolean flush)
	{
		if (!flush)
			return;
		try
		{
			directory.close();
			data.close();
		}
		catch (Exception e)
		{
			Message.printError("ScaledNextLevelImage", e, "Error while closing the previous level");
		}
	}
}
