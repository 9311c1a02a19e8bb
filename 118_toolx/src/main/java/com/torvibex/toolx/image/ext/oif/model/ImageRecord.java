package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomAccessFileInput;

import java.io.OutputStream;

/**
 * An oif image record: one resolution level, its tile grid and where its tile directory and
 * tile data lie. A level may cover only part of its full extent (a tilemap level), placed at an
 * offset within it. Tiles of the last column and row are cut off by the level edge.
 */
public final class ImageRecord
{
	// Instance members

	private final int width;
	private final int height;
	private final int tileWidth;
	private final int tileHeight;
	private final double offsetX;
	private final double offsetY;
	private final double levelWidth;
	private final double levelHeight;
	private long tileDirectoryLocation;
	private int tileDirectoryRecordSize;
	private long tileDataLocation;
	private FileRange fileRange;



	// Constructors

	/**
	 * Create a new image record.
	 *
	 * @param width Image width.
	 * @param height Image height.
	 * @param tileWidth Tile width.
	 * @param tileHeight Tile height.
	 * @param offsetX Horizontal offset of the image in the level extent.
	 * @param offsetY Vertical offset of the image in the level extent.
	 * @param levelWidth Width of the level extent.
	 * @param levelHeight Height of the level extent.
	 * @param tileDirectoryLocation Location of the tile directory.
	 * @param tileDirectoryRecordSize Size of one tile record of the directory.
	 * @param tileDataLocation Location of the tile data.
	 */
	public ImageRecord (int width, int height, int tileWidth, int tileHeight,
		double offsetX, double offsetY, double levelWidth, double levelHeight,
		long tileDirectoryLocation, int tileDirectoryRecordSize, long tileDataLocation)
	{
		this.width = width;
		this.height = height;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.levelWidth = levelWidth;
		this.levelHeight = levelHeight;
		this.tileDirectoryLocation = tileDirectoryLocation;
		this.tileDirectoryRecordSize = tileDirectoryRecordSize;
		this.tileDataLocation = tileDataLocation;
		this.fileRange = null;
	}



	// Static methods

	/**
	 * Get the size of an image record in the file. Version 4 keeps the image records inside the
	 * file record, so they take no room of their own.
	 *
	 * @param fileRecord Version specific file record.
	 * @return Size, in bytes.
	 */
	public static int
		getSize (FileRecord fileRecord)
	{
		if (fileRecord.getVersion() == FileRecord.VERSION_4)
		{
			return (Version4.getUnusedSize());
		}
		return (Version3.getImageRecordSize (fileRecord));
	}

	/**
	 * Read an image record.
	 *
	 * @param fileRecord Version specific file record.
	 * @param fileBuffer Buffer holding the record.
	 * @return Image record.
	 */
	public static ImageRecord
		read (FileRecord fileRecord, FileBuffer fileBuffer)
	{
		return (Version3.readImageRecord (fileRecord, fileBuffer));
	}

	/**
	 * Write an image record. Nothing is written for version 4.
	 *
	 * @param fileRecord Version specific file record.
	 * @param imageRecord Image record.
	 * @param fileContents File stream.
	 * @return The number of bytes written.
	 * @exception java.lang.Exception If writing fails.
	 */
	public static int
		write (FileRecord fileRecord, ImageRecord imageRecord, OutputStream fileContents)
		throws Exception
	{
		if (fileRecord.getVersion() == FileRecord.VERSION_4)
		{
			return (Version4.getUnusedSize());
		}
		return (Version3.writeImageRecord (fileRecord, imageRecord, fileContents));
	}



	// Properties

	/**
	 * @return Image width.
	 */
	public final int getWidth()
	{
		return (width);
	}

	/**
	 * @return Image height.
	 */
	public final int getHeight()
	{
		return (height);
	}

	/**
	 * @return Tile width.
	 */
	public final int getTileWidth()
	{
		return (tileWidth);
	}

	/**
	 * @return Tile height.
	 */
	public final int getTileHeight()
	{
		return (tileHeight);
	}

	/**
	 * @return Horizontal offset of the image in the level extent.
	 */
	public final double getOffsetX()
	{
		return (offsetX);
	}

	/**
	 * @return Vertical offset of the image in the level extent.
	 */
	public final double getOffsetY()
	{
		return (offsetY);
	}

	/**
	 * @return Width of the level extent.
	 */
	public final double getLevelWidth()
	{
		return (levelWidth);
	}

	/**
	 * @return Height of the level extent.
	 */
	public final double getLevelHeight()
	{
		return (levelHeight);
	}

	/**
	 * @return Number of tile columns.
	 */
	public final int getTileCountX()
	{
		return ((width + tileWidth - 1) / tileWidth);
	}

	/**
	 * @return Number of tile rows.
	 */
	public final int getTileCountY()
	{
		return ((height + tileHeight - 1) / tileHeight);
	}

	/**
	 * @param tileX Tile column.
	 * @param tileY Tile row.
	 * @return Width of the tile, cut off by the image edge.
	 */
	public final int getTileWidthAtXY (int tileX, int tileY)
	{
		return (Math.min (tileWidth, width - tileX * tileWidth));
	}

	/**
	 * @param tileX Tile column.
	 * @param tileY Tile row.
	 * @return Height of the tile, cut off by the image edge.
	 */
	public final int getTileHeightAtXY (int tileX, int tileY)
	{
		return (Math.min (tileHeight, height - tileY * tileHeight));
	}

	/**
	 * @return Location of the tile directory.
	 */
	public final long getTileDirectoryLocation()
	{
		return (tileDirectoryLocation);
	}

	/**
	 * @param tileDirectoryLocation Location of the tile directory.
	 */
	public final void setTileDirectoryLocation (long tileDirectoryLocation)
	{
		this.tileDirectoryLocation = tileDirectoryLocation;
	}

	/**
	 * @return Size of one tile record of the directory.
	 */
	public final int getTileDirectoryRecordSize()
	{
		return (tileDirectoryRecordSize);
	}

	/**
	 * @param tileDirectoryRecordSize Size of one tile record of the directory.
	 */
	public final void setTileDirectoryRecordSize (int tileDirectoryRecordSize)
	{
		this.tileDirectoryRecordSize = tileDirectoryRecordSize;
	}

	/**
	 * @return Location of the tile data.
	 */
	public final long getTileDataLocation()
	{
		return (tileDataLocation);
	}

	/**
	 * @param tileDataLocation Location of the tile data.
	 */
	public final void setTileDataLocation (long tileDataLocation)
	{
		this.tileDataLocation = tileDataLocation;
	}

	/**
	 * @return File range of the record, or null if not known yet.
	 */
	public final FileRange getFileRange()
	{
		return (fileRange);
	}

	/**
	 * @param fileRange File range of the record.
	 */
	public final void setFileRange (FileRange fileRange)
	{
		this.fileRange = fileRange;
	}

	/**
	 * Read the tile records of tiles that follow each other in a row.
	 *
	 * @param input Open input on the file.
	 * @param fileRecord Version specific file record.
	 * @param tileX Column of the first tile.
	 * @param tileY Row of the tiles.
	 * @param count Number of tiles.
	 * @return Tile records.
	 * @exception java.lang.Exception If reading fails.
	 */
	public final TileRecord[] getTiles (RandomAccessFileInput input, FileRecord fileRecord,
		int tileX, int tileY, int count)
		throws Exception
	{
		int size = TileRecord.getSize (fileRecord);
		long location = tileDirectoryLocation + ((long)tileY * getTileCountX() + tileX) * size;
		byte[] bytes;
		synchronized (input)
		{
			bytes = input.readPart (location, size * count, "Tile directory").toByteArray();
		}
		FileBuffer buffer = new FileBuffer (bytes, 0);
		TileRecord[] tiles = new TileRecord [count];
		for (int i = 0; i < count; i++)
		{
			tiles [i] = TileRecord.read (fileRecord, buffer);
		}
		return (tiles);
	}

	@Override
	public String toString()
	{
		return ("ImageRecord[" + width + "x" + height + ",tile " + tileWidth + "x" + tileHeight +
			",offset (" + offsetX + "," + offsetY + "),level (" + levelWidth + "," + levelHeight +
			"),directory " + tileDirectoryLocation + ",data " + tileDataLocation + "]");
	}
}
