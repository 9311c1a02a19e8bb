package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.io.FileContents;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.OutputStream;

/**
 * OMI file format version 2 and 3 method delegate.
 *
 */
final class Version3
{
	// Constructors

	/**
	 * Prevent creation of a new object.
	 *
	 */
	private Version3()
	{
	}



	// Static methods

	/**
	 * Test whether the file record has compression information.
	 *
	 * @param fileRecord Version specific file record.
	 * @return Compression information presence.
	 */
	public static boolean
		hasCompressionInfo (FileRecord fileRecord)
	{
		return (true);
	}

	/**
	 * Get the size of the OMI file header.
	 *
	 * @param fileRecord Version specific file record.
	 * @return Size, in bytes.
	 */
	static int
		getHeaderSize (FileRecord fileRecord)
	{
		if (fileRecord.getVersion() == FileRecord.VERSION_2)
		{
			return (
				51 + (fileRecord.getColorCount() << 2) + 10
				+ (fileRecord.getImageRecordCount() * 12));
		}
		else if (fileRecord.getVersion() == FileRecord.VERSION_3)
		{
			return (
				16 + (fileRecord.getImageRecordCount() * 12));
		}
		else
		{
			throw new IllegalArgumentException
				("Version3 : Unsupported version " + fileRecord.getVersion());
		}
	}

	/**
	 * Read all the OMI file header and image records.
	 *
	 * @param fileName File name.
	 * @param fileLength File length, in bytes.
	 * @param version File format version.
	 * @param location File location.
	 * @param length File span length.
	 * @return Version specific file record.
	 * @exception java.lang.Exception Exception.
	 */
	static FileRecord
		readRecord (String fileName, long fileLength, int version,
		long location, int length)
		throws Exception
	{
		FileRecord fileRecord;
		FileBuffer fileBuffer;
		FileRange fileRanges [];
		FileContents fileContents;
		FileRange fileRange;
		byte [] buffer;
		long offset;
		int bitsPerPixel, count, colorCount, colorMap [], size, transparentColor;
		int samplesPerPixel, sampleDataType, extraSize;
		double rasterInvalid, rasterMin, rasterMax;
		int flags;
		ImageRecord imageRecords [];
		int i;

		fileBuffer = FileBuffer.readFromFile (fileName, location, length);
		if (version == FileRecord.VERSION_2)
		{
			if ((fileBuffer.readByte() != Strings.charCodeAt ("FR", 0))
				||(fileBuffer.readByte() != Strings.charCodeAt ("FR", 1)))
			{
				throw new RuntimeException
					("Version3 : File record at wrong file location");
			}

			fileBuffer.readShort();
			fileBuffer.readByte();
			fileBuffer.readByte();

			fileBuffer.readDouble();
			fileBuffer.readDouble();
			fileBuffer.readDouble();
			fileBuffer.readDouble();
			fileBuffer.readDouble();

			bitsPerPixel = fileBuffer.readByte();

			colorCount = fileBuffer.readInt();
			colorMap = null;
			if (colorCount > 0)
			{
				colorMap = fileBuffer.readInts (colorCount);
			}

			fileBuffer.readInt();

			transparentColor = fileBuffer.readInt();

			if (colorCount == 2)
			{
				// Remove alpha from the second entry of a one bit color map
				colorMap [1] &= 0x00ffffff;
			}

			fileRecord = new FileRecord (fileLength, version);
			fileRecord.setBitsPerPixel (bitsPerPixel);
			fileRecord.setTransparentColor (transparentColor);
			fileRecord.setColorMap (colorMap);

			count = fileBuffer.readShort();
			fileRanges = new FileRange [count];

			fileContents = new FileContents();
			for (i = 0; i < count; i++)
			{
				offset = fileBuffer.readLong();
				size = fileBuffer.readInt();

				fileRanges [i] = new FileRange (offset, size);
				fileContents.requestFilePart (fileName, fileLength, offset, size);
			}
			fileContents = FileSystem.readFileContents (fileContents);

			imageRecords = new ImageRecord [count];
			for (i = 0; i < count; i++)
			{
				fileRange = fileRanges [i];

				buffer = fileContents.readFilePart (fileName,
					fileRange.getOffset(), fileRange.getSize());

				imageRecords [i] = ImageRecord.read (fileRecord,
					new FileBuffer (buffer, 0));
			}
			fileRecord.setImageRecords (imageRecords);
		}
		else if (version == FileRecord.VERSION_3)
		{
			if ((fileBuffer.readByte() != Strings.charCodeAt ("FR", 0))
				||(fileBuffer.readByte() != Strings.charCodeAt ("FR", 1)))
			{
				throw new RuntimeException
					("Version3 : File record at wrong file location");
			}

			fileBuffer.readShort();
			fileBuffer.readByte();
			fileBuffer.readByte();

			samplesPerPixel = fileBuffer.readInt();
			sampleDataType = fileBuffer.readInt();
			bitsPerPixel = samplesPerPixel
				* ImageSampleModel.getBitsPerSampleDataType (sampleDataType);

			fileRecord = new FileRecord (fileLength, version);
			fileRecord.setSamplesPerPixel (samplesPerPixel);
			fileRecord.setSampleDataType (sampleDataType);
			fileRecord.setBitsPerPixel (bitsPerPixel);

			count = fileBuffer.readShort();
			fileRanges = new FileRange [count];

			fileContents = new FileContents();
			for (i = 0; i < count; i++)
			{
				offset = fileBuffer.readLong();
				size = fileBuffer.readInt();

				fileRanges [i] = new FileRange (offset, size);
				fileContents.requestFilePart (fileName, fileLength, offset, size);
			}
			fileContents = FileSystem.readFileContents (fileContents);

			imageRecords = new ImageRecord [count];
			for (i = 0; i < count; i++)
			{
				fileRange = fileRanges [i];

				buffer = fileContents.readFilePart (fileName,
					fileRange.getOffset(), fileRange.getSize());

				imageRecords [i] = ImageRecord.read (fileRecord,
					new FileBuffer (buffer, 0));
			}
			fileRecord.setImageRecords (imageRecords);

			Message.print ("Version3", "Opened OMI with " + count +
				" resolution levels");
			Message.print ("Version3", "Sample datatype is: " +
				ImageSampleModel.getSampleTypeDescription (sampleDataType));

			extraSize = fileBuffer.getLength() - getHeaderSize (fileRecord);
			if (extraSize >= 8 + 8 + 8 + 8 + 4)
			{
				fileBuffer.readDouble();

				rasterInvalid = fileBuffer.readDouble();
				rasterMin = fileBuffer.readDouble();
				rasterMax = fileBuffer.readDouble();
				flags = fileBuffer.readInt();

				Message.print ("Version3", "Read extra raster info");

				if ((flags & 2) != 0)
				{
					fileRecord.setRasterInvalid (rasterInvalid);
					Message.print ("Version3", "Raster missing value is " +
						rasterInvalid);
				}
				if ((flags & 4) != 0)
				{
					fileRecord.setRasterMin (rasterMin);
					fileRecord.setRasterMax (rasterMax);
					Message.print ("Version3", "Raster min-max is " +
						rasterMin + " to " + rasterMax);
				}
			}
		}
		else
		{
			fileRecord = null;
		}

		return (fileRecord);
	}

	/**
	 * Write the OMI file header.
	 *
	 * @param fileRecord Version specific file record.
	 * @param fileContents File stream.
	 * @exception java.lang.Exception Exception.
	 * @return The number of bytes written.
	 */
	static int
		writeHeader (FileRecord fileRecord, OutputStream fileContents)
		throws Exception
	{
		int colorCount, colorMap [];
		int i, flags;

		if (fileRecord.getVersion() == FileRecord.VERSION_2)
		{
			FileBuffer.writeByte (fileContents, Strings.charCodeAt ("FR", 0));
			FileBuffer.writeByte (fileContents, Strings.charCodeAt ("FR", 1));
			FileBuffer.writeShort (fileContents, 0);
			FileBuffer.writeByte (fileContents, 0); // reserved1
			FileBuffer.writeByte (fileContents, 0); // reserved2
			FileBuffer.writeDouble (fileContents, 0.0);
			FileBuffer.writeDouble (fileContents, 0.0);
			FileBuffer.writeDouble (fileContents, 0.0);
			FileBuffer.writeDouble (fileContents, 0.0);
			FileBuffer.writeDouble (fileContents, 0.0);
			FileBuffer.writeByte (fileContents, fileRecord.getBitsPerPixel());
			colorCount = fileRecord.getColorCount();
			colorMap = fileRecord.getColorMap();
			FileBuffer.writeInt (fileContents, colorCount);
			if (colorCount > 0)
			{
				for (i = 0; i < colorCount; i++)
				{
					FileBuffer.writeInt (fileContents, colorMap [i]);
				}
			}
			FileBuffer.writeInt (fileContents, 0); // reservedA
			FileBuffer.writeInt (fileContents, fileRecord.getTransparentColor());
			FileBuffer.writeShort (fileContents, fileRecord.getImageRecordCount());

			for (i = 0; i < fileRecord.getImageRecordCount(); i++)
			{
				FileBuffer.writeLong (fileContents,
					fileRecord.getImageRecord (i).getFileRange().getOffset());
				FileBuffer.writeInt (fileContents,
					fileRecord.getImageRecord (i).getFileRange().getSize());
			}

			return (getHeaderSize (fileRecord));
		}
		else if (fileRecord.getVersion() == FileRecord.VERSION_3)
		{
			FileBuffer.writeByte (fileContents, Strings.charCodeAt ("FR", 0));
			FileBuffer.writeByte (fileContents, Strings.charCodeAt ("FR", 1));
			FileBuffer.writeShort (fileContents, 0);
			FileBuffer.writeByte (fileContents, 0); // reserved1
			FileBuffer.writeByte (fileContents, 0); // reserved2
			FileBuffer.writeInt (fileContents, fileRecord.getSamplesPerPixel());
			FileBuffer.writeInt (fileContents, fileRecord.getSampleDataType());
			FileBuffer.writeShort (fileContents, fileRecord.getImageRecordCount());

			for (i = 0; i < fileRecord.getImageRecordCount(); i++)
			{
				FileBuffer.writeLong (fileContents,
					fileRecord.getImageRecord (i).getFileRange().getOffset());
				FileBuffer.writeInt (fileContents,
					fileRecord.getImageRecord (i).getFileRange().getSize());
			}

			Message.print ("Version3", "Writing extra raster info");

			flags = 0;

			// Write extra information
			FileBuffer.writeDouble (fileContents, 0.0); // reserved
			Message.printDebug ("Version3", "Missing value is " +
				fileRecord.getRasterInvalid());
			if (fileRecord.getRasterInvalid() != 0.0)
			{
				FileBuffer.writeDouble (fileContents, fileRecord.getRasterInvalid());
				flags = 2;
			}
			else
			{
				FileBuffer.writeDouble (fileContents, 0.0);
			}
			Message.printDebug ("Version3", "MinMax is " +
				fileRecord.getRasterMin() + ".." +
				fileRecord.getRasterMax());
			if (fileRecord.getRasterMax() > fileRecord.getRasterMin())
			{
				FileBuffer.writeDouble (fileContents, fileRecord.getRasterMin());
				FileBuffer.writeDouble (fileContents, fileRecord.getRasterMax());
				flags |= 4;
			}
			else
			{
				FileBuffer.writeDouble (fileContents, 0.0);
				FileBuffer.writeDouble (fileContents, 0.0);
			}
			FileBuffer.writeInt (fileContents, flags);

			return (getHeaderSize (fileRecord) + 36);
		}
		else
		{
			throw new IllegalArgumentException
				("Version3 : Unsupported version " + fileRecord.getVersion());
		}
	}

	/**
	 * Get the OMI image record size.
	 *
	 * @param fileRecord Version specific file record.
	 * @return Size, in bytes.
	 */
	static int
		getImageRecordSize (FileRecord fileRecord)
	{
		if ((fileRecord.getVersion() == FileRecord.VERSION_2)
			||(fileRecord.getVersion() == FileRecord.VERSION_3))
		{
			return (26);
		}
		else
		{
			throw new IllegalArgumentException
				("Version3 : Unsupported version " + fileRecord.getVersion());
		}
	}

	/**
	 * Read the oif image record from the file buffer.
	 *
	 * @param fileRecord Version specific file record.
	 * @param fileBuffer Version specific file buffer.
	 * @return Version specific image record.
	 */
	static ImageRecord
		readImageRecord (FileRecord fileRecord, FileBuffer fileBuffer)
	{
		int width, height, tileWidth, tileHeight;
		long tileDirectoryLocation;

		if ((fileRecord.getVersion() == FileRecord.VERSION_2)
			||(fileRecord.getVersion() == FileRecord.VERSION_3))
		{
			if ((fileBuffer.readByte() != Strings.charCodeAt ("IR", 0))
				||(fileBuffer.readByte() != Strings.charCodeAt ("IR", 1)))
			{
				throw new RuntimeException
					("Version3 : Image record at wrong file location");
			}

			width = fileBuffer.readInt();
			height = fileBuffer.readInt();
			tileWidth = fileBuffer.readInt();
			tileHeight = fileBuffer.readInt();
			tileDirectoryLocation = fileBuffer.readLong();

			return (new ImageRecord (width, height, tileWidth, tileHeight,
				0.0, 0.0, width, height, tileDirectoryLocation,
				TileRecord.getSize (fileRecord), 0L));
		}
		else
		{
			throw new RuntimeException
				("Version3 : Unsupported version " + fileRecord.getVersion());
		}
	}

	/**
	 * Write the image record to the file.
	 *
	 * @param fileRecord Version specific file record.
	 * @param imageRecord Version specific image record.
	 * @param fileContents File stream.
	 * @exception java.lang.Exception Exception.
	 * @return The number of bytes written.
	 */
	static int
		writeImageRecord (FileRecord fileRecord, ImageRecord imageRecord,
		OutputStream fileContents)
		throws Exception
	{
		if ((fileRecord.getVersion() == FileRecord.VERSION_2)
			||(fileRecord.getVersion() == FileRecord.VERSION_3))
		{
			FileBuffer.writeByte (fileContents, Strings.charCodeAt ("IR", 0));
			FileBuffer.writeByte (fileContents, Strings.charCodeAt ("IR", 1));
			FileBuffer.writeInt (fileContents, imageRecord.getWidth());
			FileBuffer.writeInt (fileContents, imageRecord.getHeight());
			FileBuffer.writeInt (fileContents, imageRecord.getTileWidth());
			FileBuffer.writeInt (fileContents, imageRecord.getTileHeight());
			FileBuffer.writeLong (fileContents, imageRecord.getTileDirectoryLocation());

			return (getImageRecordSize (fileRecord));
		}
		else
		{
			throw new RuntimeException
				("Version3 : Unsupported version " + fileRecord.getVersion());
		}
	}

	/**
	 * Get the OMI tile record size.
	 *
	 * @param fileRecord Version specific file record.
	 * @return Size, in bytes.
	 */
	static int
		getTileRecordSize (FileRecord fileRecord)
	{
		if (fileRecord.getVersion() == FileRecord.VERSION_2)
		{
			return (8 + 4 + 2 + 4);
		}
		else if (fileRecord.getVersion() == FileRecord.VERSION_3)
		{
			return (8 + 4 + 2 + 8);
		}
		else
		{
			throw new IllegalArgumentException
				("Version3 : Unsupported version " + fileRecord.getVersion());
		}
	}

	/**
	 * Read the oif tile record from the file buffer.
	 *
	 * @param fileRecord Version specific file record.
	 * @param fileBuffer Version specific file buffer.
	 * @return Version specific tile record.
	 */
	static TileRecord
		readTileRecord (FileRecord fileRecord, FileBuffer fileBuffer)
	{
		return (Version3.readTileRecordInto(fileRecord,fileBuffer,new TileRecord(0,0,0,0)));
	}

	/**
	 * Read the oif tile record from the file buffer.
	 * This will update an existing tileRecord object.
	 *
	 * @param fileRecord Version specific file record.
	 * @param fileBuffer Version specific file buffer.
	 * @param tileRecord The tile record to be updated
	 * @return The updated tile record.
	 */
	static TileRecord readTileRecordInto (FileRecord fileRecord, FileBuffer fileBuffer, TileRecord tileRecord)
	{
		long dataLocation, compressionInfo;
		int dataSize, compressionType, info4;

		if (fileRecord.getVersion() == FileRecord.VERSION_2)
		{
			dataLocation = fileBuffer.readLong();
			dataSize = fileBuffer.readInt();
			compressionType = fileBuffer.readShort();
			info4 = fileBuffer.readInt();

			tileRecord.setDataLocation(dataLocation);
			tileRecord.setDataSize(dataSize);
			tileRecord.setCompressionType(compressionType);
			tileRecord.setCompressionInfo(Numbers.intToLong (info4));
			
			return (tileRecord);
		}
		else if (fileRecord.getVersion() == FileRecord.VERSION_3)
		{
			dataLocation = fileBuffer.readLong();
			dataSize = fileBuffer.readInt();
			compressionType = fileBuffer.readShort();
			compressionInfo = fileBuffer.readLong();

			tileRecord.setDataLocation(dataLocation);
			tileRecord.setDataSize(dataSize);
			tileRecord.setCompressionType(compressionType);
			tileRecord.setCompressionInfo(compressionInfo);
			
			return (tileRecord);
		}
		else
		{
			throw new IllegalArgumentException
				("Version3 : Unsupported version " + fileRecord.getVersion());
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
	static int
		writeTileRecord (FileRecord fileRecord, TileRecord tileRecord,
		OutputStream fileContents)

		throws Exception
	{
		if (fileRecord.getVersion() == FileRecord.VERSION_2)
		{
			FileBuffer.writeLong (fileContents, tileRecord.getDataLocation());
			FileBuffer.writeInt (fileContents, tileRecord.getDataSize());
			FileBuffer.writeShort (fileContents, tileRecord.getCompressionType());
			FileBuffer.writeInt (fileContents, Numbers.longToInt (tileRecord.getCompressionInfo()));

			return (getTileRecordSize (fileRecord));
		}
		else if (fileRecord.getVersion() == FileRecord.VERSION_3)
		{
			FileBuffer.writeLong (fileContents, tileRecord.getDataLocation());
			FileBuffer.writeInt (fileContents, tileRecord.getDataSize());
			FileBuffer.writeShort (fileContents, tileRecord.getCompressionType());
			FileBuffer.writeLong (fileContents, tileRecord.getCompressionInfo());

			return (getTileRecordSize (fileRecord));
		}
		else
		{
			throw new IllegalArgumentException
				("Version3 : Unsupported version " + fileRecord.getVersion());
		}
	}
}
