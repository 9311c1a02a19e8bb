package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.WriteProgress;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Writes the compressed tiles of a level as the write queue gives them, in tile order: the bytes
 * to the tile data and the record to the tile directory. It stops at the first failure or when
 * the progress monitor cancels.
 */
final class SaveWriteThread implements Runnable
{
	private final FileRecord fileRecord;
	private final ImageRecord imageRecord;
	private final LinkedBlockingDeque<TileRecordData> writeQueue;
	private final CountedOutputStream dataOut;
	private final long dataStart;
	private final CountedOutputStream directoryOut;
	private final ProgressMonitor monitor;
	private volatile boolean saved;

	/**
	 * @param fileRecord the file record.
	 * @param imageRecord the record of the level.
	 * @param writeQueue the compressed tiles in order, or failures.
	 * @param dataOut the tile data output.
	 * @param dataStart the count of the tile data output where the level's tile data starts.
	 * @param directoryOut the tile directory output.
	 * @param progress the write progress.
	 * @param monitor the progress monitor, or null.
	 */
	SaveWriteThread(final FileRecord fileRecord, final ImageRecord imageRecord,
		final LinkedBlockingDeque<TileRecordData> writeQueue, final CountedOutputStream dataOut,
		final long dataStart, final CountedOutputStream directoryOut, final WriteProgress progress,
		final ProgressMonitor monitor)
	{
		this.fileRecord = fileRecord;
		this.imageRecord = imageRecord;
		this.writeQueue = writeQueue;
		this.dataOut = dataOut;
		this.dataStart = dataStart;
		this.directoryOut = directoryOut;
		this.monitor = monitor;
	}

	/**
	 * Writes one compressed tile: its bytes, then its record with their location.
	 * @param fileRecord the file record.
	 * @param tile the compressed tile.
	 * @param dataOut the tile data output.
	 * @param dataStart the count of the output where the level's tile data starts.
	 * @param directoryOut the tile directory output.
	 * @throws Exception if writing fails.
	 */
	static void writeTile(final FileRecord fileRecord, final TileRecordData tile,
		final CountedOutputStream dataOut, final long dataStart, final CountedOutputStream directoryOut)
		throws Exception
	{
		final TileRecord record = tile.getRecord();
		record.setDataLocation(dataOut.getCount()-dataStart);
		if (record.getDataSize() > 0)
			dataOut.write(tile.getData(), 0, record.getDataSize());
		TileRecord.write(fileRecord, record, directoryOut);
	}

	@Override
	public void run()
	{
		saved = false;
		try
		{
			final long count = (long)imageRecord.getTileCountX()*imageRecord.getTileCountY();
			for (long i = 0; i < count; i++)
			{
				final TileRecordData tile = writeQueue.takeFirst();
				if (tile.getFailure() != null)
					return;
				writeTile(fileRecord, tile, dataOut, dataStart, directoryOut);
				if (monitor != null && monitor.position(i))
					return;
			}
			saved = true;
		}
		catch (Exception e)
		{
			Message.printError("SaveWriteThread", e, "Error while writing tiles");
		}
	}

	/**
	 * @return true when every tile was written.
	 */
	final boolean isSaved()
	{
		return saved;
	}
}
