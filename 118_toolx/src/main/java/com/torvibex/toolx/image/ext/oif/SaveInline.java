package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteProgress;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.toolx.image.ext.oif.compression.CompressionManager;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

/**
 * Writes the tiles of a level on the calling thread: each tile is read, compressed and written in
 * turn, row by row.
 */
final class SaveInline
{
	private final long dataStart;
	private final double[] minMax = {0, -1};

	/**
	 * @param dataStart the count of the tile data output where the level's tile data starts.
	 */
	SaveInline(final long dataStart)
	{
		this.dataStart = dataStart;
	}

	/**
	 * Writes the tiles of a level.
	 * @param level the level.
	 * @param imageRecord the record of the level.
	 * @param buffer the colors of a color image, or null for a raster.
	 * @param image the raster, or null for a color image.
	 * @param compressionManager the coders.
	 * @param setting the compression parameters.
	 * @param fileRecord the file record.
	 * @param dataOut the tile data output.
	 * @param directoryOut the tile directory output.
	 * @param progress the write progress.
	 * @param monitor the progress monitor, or null.
	 * @return false when the monitor cancelled the write.
	 * @throws Exception if reading, compressing or writing fails.
	 */
	final boolean writeTiles(final int level, final ImageRecord imageRecord, final WriteBufferARGB buffer,
		final StandardImage image, final CompressionManager compressionManager, final Object[] setting,
		final FileRecord fileRecord, final CountedOutputStream dataOut, final CountedOutputStream directoryOut,
		final WriteProgress progress, final ProgressMonitor monitor) throws Exception
	{
		int index = 0;
		for (int ty = 0; ty < imageRecord.getTileCountY(); ty++)
		{
			for (int tx = 0; tx < imageRecord.getTileCountX(); tx++)
			{
				final TileRecordData tile = SaveReadThread.readTile(imageRecord, buffer, image, tx, ty, minMax);
				SaveCompressThread.compress(compressionManager, setting, tile);
				SaveWriteThread.writeTile(fileRecord, tile, dataOut, dataStart, directoryOut);
				if (monitor != null && monitor.position(index))
					return false;
				index++;
			}
		}
		return true;
	}

	/**
	 * @return the range of the normal raster samples written, or null when none.
	 */
	final double[] getMinMax()
	{
		return (minMax[0] > minMax[1]) ? null : minMax.clone();
	}
}
