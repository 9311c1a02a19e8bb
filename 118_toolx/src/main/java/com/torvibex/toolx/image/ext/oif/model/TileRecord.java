package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.image.util.HeightAsColor;
import com.torvibex.tool.stream.EndianReader;
import com.torvibex.tool.stream.EndianWriter;

import java.io.OutputStream;

/**
 * An oif tile record.
 *
 */
public final class TileRecord
{
	// Public constants

	public static final int RAW_CODEC_TYPE = 1;
	public static final int SINGLE_COLOR_TYPE = 2;
	public static final int JPEG_CODEC_TYPE = 3;
	public static final int LZW_CODEC_TYPE = 4;
	public static final int ZLIB_CODEC_TYPE = 5;
	public static final int PNG_CODEC_TYPE = 6;



	// Instance members

	private long dataLocation;
	private int dataSize;
	private int compressionType;
	private long compressionInfo;



	// Constructors

	/**
	 * Create a new tile record.
	 *
	 * @param dataLocation Data location in the file.
	 * @param dataSize Size in the file, in bytes.
	 * @param compressionType Tile compression type.
	 * @param compressionInfo Tile compression info.
	 */
	public TileRecord (long dataLocation,
		int dataSize, int compressionType, long compressionInfo)
	{
		this.dataLocation = dataLocation;
		this.dataSize = dataSize;
		this.compressionType = compressionType;
		this.compressionInfo = compressionInfo;
	}



	// Static methods

	/**
	 * Get the OMI tile record size.
	 *
	 * @param fileRecord Version specific file record.
	 * @return Size, in bytes.
	 */
	public static int
		getSize (FileRecord fileRecord)
	{
		if (fileRecord.getVersion() == FileRecord.VERSION_4)
		{
			return (Version4.getTileRecordSize (fileRecord));
		}
		else
		{
			return (Version3.getTileRecordSize (fileRecord));
		}
	}

	/**
	 * Read the oif tile record from the file buffer.
	 *
	 * @param fileRecord Version specific file record.
	 * @param fileBuffer Version specific file buffer.
	 * @return Version specific tile record.
	 */
	public static TileRecord
		read (FileRecord fileRecord, FileBuffer fileBuffer)
	{
		if (fileRecord.getVersion() == FileRecord.VERSION_4)
		{
			return (Version4.readTileRecord (fileRecord, fileBuffer));
		}
		else
		{
			return (Version3.readTileRecord (fileRecord, fileBuffer));
		}
	}

	/**
	 * Read the oif tile record from the file buffer.
	 * This will update an existing tileRecord object.
	 *
	 * @param fileRecord Version specific file record.
	 * @param fileBuffer Version specific file buffer.
	 * @param tileRecord The tile record to be updated
	 */
	
	public static void readInto ( FileRecord	fileRecord,
								  FileBuffer	fileBuffer,
								  TileRecord	tileRecord)
	{
		if (fileRecord.getVersion() == FileRecord.VERSION_4)
		{
			Version4.fillTileRecord ( fileRecord, fileBuffer, tileRecord);
		}
		else
		{
			Version3.readTileRecordInto(fileRecord, fileBuffer, tileRecord);
		}
	}
	
	/**
	 * Write the tile record to the file.
	 *
	 * @param fileRecord Version specific file record.
	 * @param tileRecord Version specific tile record.
	 * @param fileContents File stream.
	 * @return The number of bytes written.
	 * @exception java.lang.Exception Exception.
	 */
	public static int
		write (FileRecord fileRecord, TileRecord tileRecord,
		OutputStream fileContents)
		throws Exception
	{
		if (fileRecord.getVersion() == FileRecord.VERSION_4)
		{
			return (Version4.writeTileRecord (fileRecord,
				tileRecord, fileContents));
		}
		else
		{
			return (Version3.writeTileRecord (fileRecord,
				tileRecord, fileContents));
		}
	}



	// Properties

	/**
	 * Get the data location.
	 *
	 * @return Data location.
	 */
	public final long
		getDataLocation()
	{
		return (dataLocation);
	}

	/**
	 * Set the data location.
	 *
	 * @param dataLocation Data location.
	 */
	public final void
		setDataLocation (long dataLocation)
	{
		this.dataLocation = dataLocation;
	}

	/**
	 * Get the data size.
	 *
	 * @return Data size.
	 */
	public final int
		getDataSize()
	{
		return (dataSize);
	}

	/**
	 * Set the data size.
	 *
	 * @param dataSize Data size.
	 */
	public final void
		setDataSize (int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * Get the compression type.
	 *
	 * @return Compression type.
	 */
	public final int
		getCompressionType()
	{
		return (compressionType);
	}

	/**
	 * Set the compression type.
	 *
	 * @param compressionType Compression type.
	 */
	public final void
		setCompressionType (int compressionType)
	{
		this.compressionType = compressionType;
	}

	/**
	 * Get the compression type name.
	 *
	 * @param type Compression type.
	 * @return Compression type name.
	 */
	public static String
		getCompressionTypeName (int type)
	{
		if (type == RAW_CODEC_TYPE)
		{
			return ("uncompressed");
		}
		else if (type == SINGLE_COLOR_TYPE)
		{
			return ("single_color");
		}
		else if (type == JPEG_CODEC_TYPE)
		{
			return ("jpeg");
		}
		else if (type == LZW_CODEC_TYPE)
		{
			return ("lzw");
		}
		else if (type == ZLIB_CODEC_TYPE)
		{
			return ("zlib");
		}
		else if (type == PNG_CODEC_TYPE)
		{
			return ("png");
		}
		else
		{
			return ("" + type);
		}
	}

	/**
	 * Get the compression information.
	 *
	 * @return Compression information.
	 */
	public final long
		getCompressionInfo()
	{
		return (compressionInfo);
	}

	/**
	 * Set the compression information.
	 *
	 * @param compressionInfo Compression information.
	 */
	public final void
		setCompressionInfo (long compressionInfo)
	{
		this.compressionInfo = compressionInfo;
	}



	// Static methods

	/**
	 * Calculate the minimum/maximum raster values from RGB encoded
	 * height rasters. 
	 *
	 * @param rgbEncodeds RGB encoded height raster. Not null.
	 * @param width Image width.
	 * @param height Image height.
	 * @return Two element double array containing minimum and maximum.
	 */
	public static double []
		calculateRGBRasterMinMax (int [] rgbEncodeds,
		int width, int height)
	{
		int i, j, k;
		double min, max;
		double z;

		z = HeightAsColor.toHeight (rgbEncodeds [0]);
		min = z;
		max = z;
		i = 0;
		for (j = 0; j < height; j++)
		{
			for (k = 0; k < width; k++)
			{
				z = HeightAsColor.toHeight (rgbEncodeds [i++]);
				if (z < min)
				{
					min = z;
				}
				if (z > max)
				{
					max = z;
				}
			}
		}

		return (new double [] {min, max});
	}

	/**
	 * Encode the minimum/maximum raster value into an arbitrary long,
	 * to be stored in the compression information.
	 *
	 * @param rgbMinMax RGB raster min-max.
	 * @return Encoded value.
	 */
	public static long
		encodeRGBRasterMinMaxInfo (double [] rgbMinMax)
	{
		byte [] bytes;

		bytes = new byte [8];
		EndianWriter.LITTLE.writeBufferFloat (bytes, 0, (float)rgbMinMax [0]);
		EndianWriter.LITTLE.writeBufferFloat (bytes, 4, (float)rgbMinMax [1]);

		return (EndianReader.LITTLE.readBufferLong (bytes, 0));
	}

	/**
	 * Decode the minimum/maximum raster value from an arbitrary long,
	 * stored in the compression information.
	 *
	 * @param encoded Encoded value.
	 * @return RGB raster min-max.
	 */
	public static float []
		decodeRGBRasterMinMaxInfo (long encoded)
	{
		byte [] bytes;
		float min, max;

		bytes = new byte [8];
		EndianWriter.LITTLE.writeBufferLong (bytes, 0, encoded);
		min = EndianReader.LITTLE.readBufferFloat (bytes, 0);
		max = EndianReader.LITTLE.readBufferFloat (bytes, 4);

		return (new float [] {min, max});
	}
}
