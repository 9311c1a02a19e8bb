package com.torvibex.toolx.image.ext.oif;

import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Puts compressed tiles into the write queue in tile order (row by row), holding back the tiles
 * that are compressed before the ones that precede them.
 */
final class SaveTileSequencer
{
	private final LinkedBlockingDeque<TileRecordData> writeQueue;
	private final int tileCountX;
	private final HashMap<Long, TileRecordData> pending = new HashMap<Long, TileRecordData>();
	private long next;

	/**
	 * @param writeQueue the queue of the writer.
	 * @param tileCountX the number of tile columns of the level.
	 */
	SaveTileSequencer(final LinkedBlockingDeque<TileRecordData> writeQueue, final int tileCountX)
	{
		this.writeQueue = writeQueue;
		this.tileCountX = tileCountX;
	}

	/**
	 * Takes a compressed tile and queues every tile that is next in order.
	 * @param tile the tile.
	 * @throws InterruptedException if interrupted while queueing.
	 */
	final synchronized void add(final TileRecordData tile) throws InterruptedException
	{
		pending.put((long)tile.getTileY()*tileCountX+tile.getTileX(), tile);
		TileRecordData t;
		while ((t = pending.remove(next)) != null)
		{
			writeQueue.putLast(t);
			next++;
		}
	}
}
