package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.compression.CompressionManager;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Compresses the tiles of the compress queue with the best coder until it takes an end marker,
 * and hands them to the sequencer of the write queue.
 */
final class SaveCompressThread implements Runnable
{
	private final LinkedBlockingDeque<TileRecordData> compressQueue;
	private final CompressionManager compressionManager;
	private final Object[] setting;
	private final SaveTileSequencer sequencer;
	private final LinkedBlockingDeque<TileRecordData> writeQueue;

	/**
	 * @param compressQueue the queue of tiles to compress.
	 * @param compressionManager the coders.
	 * @param setting the compression parameters (options, properties, file record, image record,
	 *        bits per pixel, sample model).
	 * @param sequencer puts the compressed tiles in order into the write queue.
	 * @param writeQueue the queue of the writer, told of failures.
	 */
	SaveCompressThread(final LinkedBlockingDeque<TileRecordData> compressQueue,
		final CompressionManager compressionManager, final Object[] setting, final SaveTileSequencer sequencer,
		final LinkedBlockingDeque<TileRecordData> writeQueue)
	{
		this.compressQueue = compressQueue;
		this.compressionManager = compressionManager;
		this.setting = setting;
		this.sequencer = sequencer;
		this.writeQueue = writeQueue;
	}

	/**
	 * Compresses one tile, as colors or as raster samples.
	 * @param compressionManager the coders.
	 * @param setting the compression parameters.
	 * @param tile the tile, receiving its record and bytes.
	 * @throws Exception if no coder encodes the tile.
	 */
	static void compress(final CompressionManager compressionManager, final Object[] setting,
		final TileRecordData tile) throws Exception
	{
		if (tile.getImageData() != null)
			compressionManager.compress(setting, tile);
		else
			compressionManager.compressRaster(setting, tile);
	}

	@Override
	public void run()
	{
		try
		{
			for (;;)
			{
				final TileRecordData tile = compressQueue.takeFirst();
				if (tile.isEnd())
					return;
				try
				{
					compress(compressionManager, setting, tile);
					sequencer.add(tile);
				}
				catch (InterruptedException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					Message.printError("SaveCompressThread", e, "Error while compressing tile ("+
						tile.getTileX()+","+tile.getTileY()+")");
					writeQueue.putLast(TileRecordData.failed(e));
				}
			}
		}
		catch (InterruptedException e)
		{
			writeQueue.add(TileRecordData.failed(e));
		}
	}
}
