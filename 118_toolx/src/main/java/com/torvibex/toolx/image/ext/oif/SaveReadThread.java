package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Reads the tiles of a level being written, taking tile numbers from a shared counter, and
 * queues them for compression. Color images are read as ARGB colors, rasters as samples, whose
 * range (of normal samples) is gathered in a shared minimum and maximum.
 */
final class SaveReadThread implements Runnable
{
	private final ImageRecord imageRecord;
	private final WriteBufferARGB buffer;
	private final StandardImage image;
	private final LongCounter tileCounter;
	private final LinkedBlockingDeque<TileRecordData> compressQueue;
	private final double[] minMax;
	private final LinkedBlockingDeque<TileRecordData> writeQueue;
	private final CountDownLatch done = new CountDownLatch(1);

	/**
	 * @param level the level written.
	 * @param imageRecord the record of the level.
	 * @param buffer the colors of a color image, or null for a raster.
	 * @param image the raster, or null for a color image.
	 * @param tileCounter the number of the next tile to read, shared by the readers.
	 * @param compressQueue the queue of tiles to compress.
	 * @param minMax the range of the raster samples, shared; {0,-1} while empty.
	 * @param writeQueue the queue of the writer, told of failures.
	 */
	SaveReadThread(final int level, final ImageRecord imageRecord, final WriteBufferARGB buffer,
		final StandardImage image, final LongCounter tileCounter,
		final LinkedBlockingDeque<TileRecordData> compressQueue, final double[] minMax,
		final LinkedBlockingDeque<TileRecordData> writeQueue)
	{
		this.imageRecord = imageRecord;
		this.buffer = buffer;
		this.image = image;
		this.tileCounter = tileCounter;
		this.compressQueue = compressQueue;
		this.minMax = minMax;
		this.writeQueue = writeQueue;
	}

	/**
	 * Reads one tile.
	 * @param imageRecord the record of the level.
	 * @param buffer the colors of a color image, or null for a raster.
	 * @param image the raster, or null for a color image.
	 * @param tileX the tile column.
	 * @param tileY the tile row.
	 * @param minMax the range of the raster samples, updated; {0,-1} while empty.
	 * @return the tile.
	 * @throws Exception if reading fails.
	 */
	static TileRecordData readTile(final ImageRecord imageRecord, final WriteBufferARGB buffer,
		final StandardImage image, final int tileX, final int tileY, final double[] minMax) throws Exception
	{
		final int x = tileX*imageRecord.getTileWidth();
		final int y = tileY*imageRecord.getTileHeight();
		final int w = imageRecord.getTileWidthAtXY(tileX, tileY);
		final int h = imageRecord.getTileHeightAtXY(tileX, tileY);
		if (buffer != null)
			return new TileRecordData(tileX, tileY, w, h, buffer.read(x, y, w, h));
		final ImageSampleRaster raster = image.grab(x, y, w, h);
		updateMinMax(raster, minMax);
		return new TileRecordData(tileX, tileY, raster);
	}

	/* Widens the shared range with the normal samples of a raster. */
	private static void updateMinMax(final ImageSampleRaster raster, final double[] minMax)
	{
		final SpecialSamples specials = raster.getColorModel().getSpecialSamples();
		final int bands = raster.getSampleModel().getSamplesPerPixel();
		final SampleValue sample = SampleValue.create(0.0);
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		final RasterCursor c = raster.createCursor();
		c.setPosition(0, 0);
		for (int i = raster.getWidth()*raster.getHeight(); i > 0; i--)
		{
			for (int b = 0; b < bands; b++)
			{
				raster.getSample(c, b, sample, specials);
				if (!sample.isNormal() || Double.isNaN(sample.getValue()))
					continue;
				min = Math.min(min, sample.getValue());
				max = Math.max(max, sample.getValue());
			}
			c.next();
		}
		if (min > max)
			return;
		synchronized (minMax)
		{
			if (minMax[0] > minMax[1])
			{
				minMax[0] = min;
				minMax[1] = max;
			}
			else
			{
				minMax[0] = Math.min(minMax[0], min);
				minMax[1] = Math.max(minMax[1], max);
			}
		}
	}

	@Override
	public void run()
	{
		try
		{
			final int countX = imageRecord.getTileCountX();
			final long count = (long)countX*imageRecord.getTileCountY();
			for (long index = tileCounter.next(); index < count; index = tileCounter.next())
			{
				final int tileX = (int)(index%countX);
				final int tileY = (int)(index/countX);
				try
				{
					compressQueue.putLast(readTile(imageRecord, buffer, image, tileX, tileY, minMax));
				}
				catch (InterruptedException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					Message.printError("SaveReadThread", e, "Error while reading tile ("+tileX+","+tileY+")");
					writeQueue.putLast(TileRecordData.failed(e));
				}
			}
		}
		catch (InterruptedException e)
		{
			writeQueue.add(TileRecordData.failed(e));
		}
		finally
		{
			done.countDown();
		}
	}

	/**
	 * Waits until the thread has read its last tile.
	 * @throws InterruptedException if interrupted while waiting.
	 */
	final void waitForCompletion() throws InterruptedException
	{
		done.await();
	}
}
