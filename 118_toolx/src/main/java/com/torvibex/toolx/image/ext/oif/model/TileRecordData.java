package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.image.ImageSampleRaster;

/**
 * A tile on its way through the threads that save an oif level: its pixels (ARGB colors or
 * raster samples), then its tile record and compressed bytes. A tile without pixels and without
 * record marks the end of a queue; one with a failure tells that the save failed.
 */
public final class TileRecordData
{
	private final int tileX;
	private final int tileY;
	private final int width;
	private final int height;
	private int[] imageData;
	private ImageSampleRaster rasterData;
	private TileRecord record;
	private byte[] data;
	private Exception failure;

	/**
	 * Create the end marker of a queue.
	 */
	public TileRecordData()
	{
		this (-1, -1, 0, 0);
	}

	private TileRecordData (int tileX, int tileY, int width, int height)
	{
		this.tileX = tileX;
		this.tileY = tileY;
		this.width = width;
		this.height = height;
	}

	/**
	 * Create a tile of ARGB colors.
	 *
	 * @param tileX Tile column.
	 * @param tileY Tile row.
	 * @param width Tile width.
	 * @param height Tile height.
	 * @param imageData Colors, row by row.
	 */
	public TileRecordData (int tileX, int tileY, int width, int height, int[] imageData)
	{
		this (tileX, tileY, width, height);
		this.imageData = imageData;
	}

	/**
	 * Create a tile of raster samples.
	 *
	 * @param tileX Tile column.
	 * @param tileY Tile row.
	 * @param rasterData Samples.
	 */
	public TileRecordData (int tileX, int tileY, ImageSampleRaster rasterData)
	{
		this (tileX, tileY, rasterData.getWidth(), rasterData.getHeight());
		this.rasterData = rasterData;
	}

	/**
	 * Create the marker of a failed save.
	 *
	 * @param failure Why the save failed.
	 * @return Marker.
	 */
	public static TileRecordData failed (Exception failure)
	{
		TileRecordData marker = new TileRecordData();
		marker.failure = failure;
		return (marker);
	}

	/**
	 * @return Tile column.
	 */
	public final int getTileX()
	{
		return (tileX);
	}

	/**
	 * @return Tile row.
	 */
	public final int getTileY()
	{
		return (tileY);
	}

	/**
	 * @return Tile width.
	 */
	public final int getWidth()
	{
		return (width);
	}

	/**
	 * @return Tile height.
	 */
	public final int getHeight()
	{
		return (height);
	}

	/**
	 * @return Colors, or null for a raster tile.
	 */
	public final int[] getImageData()
	{
		return (imageData);
	}

	/**
	 * @return Samples, or null for a color tile.
	 */
	public final ImageSampleRaster getRasterData()
	{
		return (rasterData);
	}

	/**
	 * Store the compressed tile and release its pixels.
	 *
	 * @param record Tile record, with compression type, info and data size.
	 * @param data Compressed bytes, at least the data size of the record.
	 */
	public final void setRecord (TileRecord record, byte[] data)
	{
		this.record = record;
		this.data = data;
		this.imageData = null;
		if (rasterData != null)
		{
			rasterData.close();
			rasterData = null;
		}
	}

	/**
	 * @return Tile record, or null before compression.
	 */
	public final TileRecord getRecord()
	{
		return (record);
	}

	/**
	 * @return Compressed bytes, or null before compression.
	 */
	public final byte[] getData()
	{
		return (data);
	}

	/**
	 * @return Why the save failed, or null.
	 */
	public final Exception getFailure()
	{
		return (failure);
	}

	/**
	 * @return True for the end marker of a queue (and for a failure marker).
	 */
	public final boolean isEnd()
	{
		return (imageData == null && rasterData == null && record == null);
	}
}
