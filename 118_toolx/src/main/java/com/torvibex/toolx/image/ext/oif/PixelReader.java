package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.compression.CompressionManager;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

/**
 * Reads a rectangle of a level of an oif file: for each tile it covers, the tile record is read
 * from the tile directory and the part of the tile is decoded by the coder of the tile. The tile
 * directory and tile data may lie in one input (a file) or two (the temporary outputs of a level
 * being written). Each input is read under its own lock.
 */
final class PixelReader
{
	/** Decoders of every compression type, shared: decoding keeps no state. */
	private static final CompressionManager DECODERS = new CompressionManager();

	private PixelReader()
	{
	}

	/* Reads the tile record of a tile. */
	private static TileRecord readTileRecord(final RandomItemInput directory, final FileRecord fileRecord,
		final ImageRecord imageRecord, final int tileX, final int tileY) throws Exception
	{
		final int size = TileRecord.getSize(fileRecord);
		final long location = imageRecord.getTileDirectoryLocation()
			+((long)tileY*imageRecord.getTileCountX()+tileX)*size;
		final byte[] bytes;
		synchronized (directory)
		{
			bytes = directory.readPart(location, size, "Tile record").toByteArray();
		}
		return TileRecord.read(fileRecord, new FileBuffer(bytes, 0));
	}

	/**
	 * Reads a rectangle as ARGB colors.
	 * @param directory the input holding the tile directory.
	 * @param data the input holding the tile data.
	 * @param fileRecord the file record.
	 * @param imageRecord the record of the level.
	 * @param x the left column in level pixels.
	 * @param y the top row in level pixels.
	 * @param width the rectangle width.
	 * @param height the rectangle height.
	 * @param argb receives the colors.
	 * @param offset the index in argb of the first pixel.
	 * @param scanSize the row length of argb.
	 * @throws Exception if reading fails.
	 */
	static void read(final RandomItemInput directory, final RandomItemInput data, final FileRecord fileRecord,
		final ImageRecord imageRecord, final int x, final int y, final int width, final int height,
		final int[] argb, final int offset, final int scanSize) throws Exception
	{
		final int tw = imageRecord.getTileWidth();
		final int th = imageRecord.getTileHeight();
		for (int ty = y/th; ty <= (y+height-1)/th; ty++)
		{
			for (int tx = x/tw; tx <= (x+width-1)/tw; tx++)
			{
				// The part of the rectangle in this tile.
				final int x0 = Math.max(x, tx*tw);
				final int y0 = Math.max(y, ty*th);
				final int x1 = Math.min(x+width, tx*tw+imageRecord.getTileWidthAtXY(tx, ty));
				final int y1 = Math.min(y+height, ty*th+imageRecord.getTileHeightAtXY(tx, ty));
				if (x1 <= x0 || y1 <= y0)
					continue;
				final TileRecord tileRecord = readTileRecord(directory, fileRecord, imageRecord, tx, ty);
				synchronized (data)
				{
					DECODERS.decompress(data, fileRecord, imageRecord, tx, ty, tileRecord,
						x0-tx*tw, y0-ty*th, x1-x0, y1-y0, argb, offset+(y0-y)*scanSize+(x0-x), scanSize);
				}
			}
		}
	}

	/**
	 * Reads a rectangle as raster samples.
	 * @param directory the input holding the tile directory.
	 * @param data the input holding the tile data.
	 * @param fileRecord the file record.
	 * @param imageRecord the record of the level.
	 * @param x the left column in level pixels.
	 * @param y the top row in level pixels.
	 * @param width the rectangle width.
	 * @param height the rectangle height.
	 * @param sampleModel the sample model of the file.
	 * @param raster receives the samples.
	 * @param cursor the raster position of the first pixel; it is moved.
	 * @throws Exception if reading fails.
	 */
	static void readRaster(final RandomItemInput directory, final RandomItemInput data,
		final FileRecord fileRecord, final ImageRecord imageRecord, final int x, final int y, final int width,
		final int height, final ImageSampleModel sampleModel, final ImageSampleRaster raster,
		final RasterCursor cursor) throws Exception
	{
		final int baseX = cursor.getX();
		final int baseY = cursor.getY();
		final int tw = imageRecord.getTileWidth();
		final int th = imageRecord.getTileHeight();
		for (int ty = y/th; ty <= (y+height-1)/th; ty++)
		{
			for (int tx = x/tw; tx <= (x+width-1)/tw; tx++)
			{
				final int x0 = Math.max(x, tx*tw);
				final int y0 = Math.max(y, ty*th);
				final int x1 = Math.min(x+width, tx*tw+imageRecord.getTileWidthAtXY(tx, ty));
				final int y1 = Math.min(y+height, ty*th+imageRecord.getTileHeightAtXY(tx, ty));
				if (x1 <= x0 || y1 <= y0)
					continue;
				final TileRecord tileRecord = readTileRecord(directory, fileRecord, imageRecord, tx, ty);
				cursor.setPosition(baseX+x0-x, baseY+y0-y);
				synchronized (data)
				{
					DECODERS.decompressRaster(data, fileRecord, imageRecord, tx, ty, tileRecord,
						x0-tx*tw, y0-ty*th, x1-x0, y1-y0, sampleModel, raster, cursor);
				}
			}
		}
	}
}
