package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.OutputStream;

/**
 * Versioned oif file record.
 *
 */
public final class FileRecord
{
	// Public constants

	/**
	 * OMI file format version 2.
	 *
	 */
	public static final int VERSION_2 = 2;

	/**
	 * OMI file format version 3.
	 *
	 */
	public static final int VERSION_3 = 3;

	/**
	 * OMI file format version 4.
	 *
	 */
	public static final int VERSION_4 = 4;

	/**
	 * The 'encode height as rgb' flag.
	 *
	 */
	public static final int FLAG_ENCODE_HEIGHT_AS_RGB = 0x0001;

	/**
	 * The 'compression info' flag.
	 * OMI format versions prior to 4 always contain compression information.
	 *
	 */
	public static final int FLAG_COMPRESSION_INFO = 0x0002;

	/**
	 * The 'tilemap' flag.
	 *
	 */
	public static final int FLAG_TILEMAP = 0x0004;



	// Instance members

	private long fileLength;
	private int version;
	private int sampleDataType;
	private int samplesPerPixel;
	private int bitsPerPixel;
	private int singleCodec;
	private int flags;
	private int transparentColor;
	private int [] colorMap;
	private double rasterInvalid;
	private double rasterMin;
	private double rasterMax;
	private double rasterOffset;
	private int licenseType;
	private ImageRecord [] imageRecords;
	private FileRange fileRange;



	// Constructors

	/**
	 * Create a new file record.
	 *
	 * @param fileLength File length.
	 * @param version File format version.
	 */
	public FileRecord (long fileLength, int version)
	{
		this.fileLength       = fileLength;
		this.version          = version;
		this.bitsPerPixel     = 0;
		this.samplesPerPixel  = 0;
		this.sampleDataType   = 0;
		this.singleCodec      = 0;
		this.flags            = 0;
		this.transparentColor = 0;
		this.colorMap         = null;
		this.rasterInvalid    = 0.0;
		this.rasterMin        = 0.0;
		this.rasterMax        = 0.0;
		this.rasterOffset     = 0.0;
		this.licenseType      = 0;
		this.imageRecords     = null;
		this.fileRange        = null;
	}



	// Properties

	/**
	 * Get the file range of the file record.
	 *
	 * @return File range, or null if not known yet.
	 */
	public final FileRange
		getFileRange()
	{
		return (fileRange);
	}

	/**
	 * Set the file range of the file record.
	 *
	 * @param fileRange File range.
	 */
	public final void
		setFileRange (FileRange fileRange)
	{
		this.fileRange = fileRange;
	}

	/**
	 * Get the file length.
	 *
	 * @return File length.
	 */
	public final long
		getFileLength()
	{
		return (fileLength);
	}

	/**
	 * Get the file format version.
	 *
	 * @return File format version.
	 */
	public final int
		getVersion()
	{
		return (version);
	}

	/**
	 * Set the file format version.
	 *
	 * @param version File format version.
	 */
	public final void
		setVersion (int version)
	{
		this.version = version;
	}

	/**
	 * Get the number of bits per pixel.
	 *
	 * @return Number of bits per pixel.
	 */
	public final int
		getBitsPerPixel()
	{
		return (bitsPerPixel);
	}

	/**
	 * Set the number of bits per pixel.
	 *
	 * @param bitsPerPixel Number of bits per pixel.
	 */
	public final void
		setBitsPerPixel (int bitsPerPixel)
	{
		this.bitsPerPixel = bitsPerPixel;
	}

	/**
	 * Get the number of samples per pixel.
	 *
	 * @return Number of samples per pixel.
	 */
	public final int
		getSamplesPerPixel()
	{
		return (samplesPerPixel);
	}

	/**
	 * Set the number of samples per pixel.
	 *
	 * @param samplesPerPixel Number of samples per pixel.
	 */
	public final void
		setSamplesPerPixel (int samplesPerPixel)
	{
		this.samplesPerPixel = samplesPerPixel;
	}

	/**
	 * Get the sample data type.
	 *
	 * @return Sample data type.
	 */
	public final int
		getSampleDataType()
	{
		return (sampleDataType);
	}

	/**
	 * Set the sample data type.
	 *
	 * @param sampleDataType Sample data type.
	 */
	public final void
		setSampleDataType (int sampleDataType)
	{
		this.sampleDataType = sampleDataType;
	}

	/**
	 * Get the single codec directive.
	 *
	 * @return Single codec directive.
	 */
	public final int
		getSingleCodec()
	{
		return (singleCodec);
	}

	/**
	 * Set the single codec directive.
	 *
	 * @param singleCodec Single codec directive.
	 */
	public final void
		setSingleCodec (int singleCodec)
	{
		this.singleCodec = singleCodec;
	}

	/**
	 * Test whether the file record has compression information.
	 *
	 * @return Compression information presence.
	 */
	public final boolean
		hasCompressionInfo()
	{
		if (version == VERSION_4)
		{
			return (Version4.hasCompressionInfo(this));
		}
		else
		{
			return (Version3.hasCompressionInfo(this));
		}
	}

	/**
	 * Get the flags.
	 *
	 * @return Flags.
	 */
	public final int
		getFlags()
	{
		return (flags);
	}

	/**
	 * Set the flags.
	 *
	 * @param flags Flags.
	 */
	public final void
		setFlags (int flags)
	{
		this.flags = flags;
	}

	/**
	 * Get the transparent color.
	 *
	 * @return Transparent color.
	 */
	public final int
		getTransparentColor()
	{
		return (transparentColor);
	}

	/**
	 * Set the transparent color.
	 *
	 * @param transparentColor Transparent color.
	 */
	public final void
		setTransparentColor (int transparentColor)
	{
		this.transparentColor = transparentColor;
	}

	/**
	 * Get the color map.
	 *
	 * @return ARGB int array, or null if not present.
	 */
	public final int []
		getColorMap()
	{
		return (colorMap);
	}

	/**
	 * Set the color map.
	 *
	 * @param colorMap ARGB int array, or null if not present.
	 */
	public final void
		setColorMap (int [] colorMap)
	{
		this.colorMap = colorMap;
	}

	/**
	 * Get the color count.
	 *
	 * @return Color count.
	 */
	public final int
		getColorCount()
	{
		if (colorMap == null)
		{
			return (0);
		}

		return (colorMap.length);
	}

	/**
	 * Get the invalid raster value.
	 *
	 * @return Invalid raster value. 0.0 if none.
	 */
	public final double
		getRasterInvalid()
	{
		return (rasterInvalid);
	}

	/**
	 * Set the invalid raster value.
	 *
	 * @param rasterInvalid Invalid raster value. 0.0 if none.
	 */
	public final void
		setRasterInvalid (double rasterInvalid)
	{
		this.rasterInvalid = rasterInvalid;
	}

	/**
	 * Get the minimum raster value.
	 *
	 * @return Minimum raster value.
	 */
	public final double
		getRasterMin()
	{
		return (rasterMin);
	}

	/**
	 * Set the minimum raster value.
	 *
	 * @param rasterMin Minimum raster value.
	 */
	public final void
		setRasterMin (double rasterMin)
	{
		this.rasterMin = rasterMin;
	}

	/**
	 * Get the maximum raster value.
	 *
	 * @return Maximum raster value.
	 */
	public final double
		getRasterMax()
	{
		return (rasterMax);
	}

	/**
	 * Set the maximum raster value.
	 *
	 * @param rasterMax Maximum raster value.
	 */
	public final void
		setRasterMax (double rasterMax)
	{
		this.rasterMax = rasterMax;
	}

	/**
	 * Get the raster offset.
	 *
	 * @return Raster offset. 0.0 if none.
	 */
	public final double
		getRasterOffset()
	{
		return (rasterOffset);
	}

	/**
	 * Set the raster offset.
	 *
	 * @param rasterOffset Raster offset. 0.0 if none.
	 */
	public final void
		setRasterOffset (double rasterOffset)
	{
		this.rasterOffset = rasterOffset;
	}

	/**
	 * Get the license type.
	 *
	 * @return License type.
	 */
	public final int
		getLicenseType()
	{
		return (licenseType);
	}

	/**
	 * Set the license type.
	 *
	 * @param licenseType License type.
	 */
	public final void
		setLicenseType (int licenseType)
	{
		this.licenseType = licenseType;
	}

	/**
	 * Test if the file is really a raster.
	 *
	 * @return Test result.
	 */
	public final boolean
		isTypeRaster()
	{
		int bitsPerSample;

		bitsPerSample = 0;
		if (samplesPerPixel != 0)
		{
			bitsPerSample = bitsPerPixel / samplesPerPixel;
		}

		if (bitsPerSample > 8)
		{
			return (true);
		}
		if (rasterInvalid != 0.0)
		{
			return (true);
		}

		return (false);
	}

	/**
	 * Test if two sample and color models match an OMI raster.
	 *
	 * @param sampleModel First model, may be null
	 * @param colorModel Second model, may be null
	 * @return True if it is an OMI raster.
	 */
	public static boolean
		isTypeRaster2 (ImageSampleModel sampleModel, ImageColorModel colorModel)
	{
		Double missingValue;

		if (sampleModel == null)
		{
			return (false);
		}
		if (sampleModel.getBitsPerSample() > 8)
		{
			return (true);
		}

		if (colorModel != null)
		{
			missingValue = colorModel.getMissingValue();
		}
		else
		{
			missingValue = null;
		}
		if ((missingValue != null)&&(missingValue.doubleValue() != 0.0))
		{
			return (true);
		}

		return (false);
	}

	/**
	 * Get the sample model.
	 *
	 * @return Sample model.
	 */
	public final ImageSampleModel
		getSampleModel()
	{
		ImageSampleModel sampleModel;

		if (version == VERSION_2)
		{
			return (StandardModels.SM_4BAND_8BIT_PACKED);
		}
		else if (version >= VERSION_3)
		{
			sampleModel = new ImageSampleModel
				(samplesPerPixel, 1, sampleDataType, 0, false);
		}
		else
		{
			throw new IllegalArgumentException
				("FileRecord : Unsupported version " + version);
		}

		if (isTypeRaster() == false)
		{
			// Ignore, if we are not assuming a raster layer
			return (StandardModels.SM_4BAND_8BIT_PACKED);
		}

		return (sampleModel);
	}

	/**
	 * Create a new color model.
	 * The captured sample arguments must be compatible with the
	 * current object.
	 *
	 * @param sampleModel Captured sample model. Can be null.
	 * @return New color model. Not null.
	 */
	public final ImageColorModel
		createColorModel (ImageSampleModel sampleModel)
	{
		ImageColorModel colorModel;
		Double missingValue;

		colorModel = ImageColorModel.createDefault (sampleModel);
		if (isTypeRaster())
		{
			missingValue = null;
			if (rasterInvalid != 0.0)
			{
				missingValue = rasterInvalid;
			}
			colorModel = new ImageColorModel
				(colorModel.getBandNames(),
				colorModel.getColorTable(), null, missingValue,
				colorModel.hasThematicSamples());
		}

		return (colorModel);
	}

	/**
	 * Get the image record count.
	 *
	 * @return Image record count.
	 */
	public final int
		getImageRecordCount()
	{
		return (imageRecords.length);
	}

	/**
	 * Get the specified image record.
	 *
	 * @param i Image record index.
	 * @return Image record. 
	 */
	public final ImageRecord
		getImageRecord (int i)
	{
		return (imageRecords [i]);
	}

	/**
	 * Set all the image records.
	 *
	 * @param imageRecords Image records.
	 */
	public final void
		setImageRecords (ImageRecord [] imageRecords)
	{
		this.imageRecords = imageRecords;
	}

	/**
	 * Test whether the file record has multiple resolutions.
	 *
	 * @return True if there is more than one resolution in this record.
	 */
	public final boolean
		isMultiResolution()
	{
		ImageRecord imageRecord;
		int count, width, height;
		int i;

		count = getImageRecordCount();
		if (count <= 1)
		{
			// If there is only one level, then it is pointless to
			// count a multiresolution
			return (false);
		}

		imageRecord = getImageRecord (0);
		width = imageRecord.getWidth();
		height = imageRecord.getHeight();

		for (i = 0; i < count; i++)
		{
			imageRecord = getImageRecord (i);
			if (imageRecord.getWidth() != width)
			{
				return (false);
			}
			if (imageRecord.getHeight() != height)
			{
				return (false);
			}
			width = Numbers.divInt (width, 2);
			height = Numbers.divInt (height, 2);
		}

		return (true);
	}



	// Static methods

	/**
	 * Get the size of the OMI file header.
	 *
	 * @param fileRecord Version specific file record.
	 * @return Size, in bytes.
	 */
	public static int
		getSize (FileRecord fileRecord)
	{
		if (fileRecord.getVersion() == VERSION_4)
		{
			return (Version4.getHeaderSize(fileRecord));
		}
		else
		{
			return (Version3.getHeaderSize(fileRecord));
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
	public static FileRecord
		read (String fileName, long fileLength, int version,
		long location, int length)
		throws Exception
	{
		if (version == VERSION_4)
		{
			return (Version4.readFileRecord (fileName, fileLength, version,
				location, length));
		}
		else
		{
			return (Version3.readRecord (fileName, fileLength, version,
				location, length));
		}
	}

	/**
	 * Write the header of an OMI file.
	 *
	 * @param fileRecord Version specific file record.
	 * @param fileContents File stream.
	 * @exception java.lang.Exception Exception.
	 * @return The number of bytes written.
	 */
	public static int
		write (FileRecord fileRecord, OutputStream fileContents)
		throws Exception
	{
		if (fileRecord.getVersion() == VERSION_4)
		{
			return (Version4.writeFileRecord (fileRecord, fileContents));
		}
		else
		{
			return (Version3.writeHeader (fileRecord, fileContents));
		}
	}

	/**
	 * Open an OMI file.
	 *
	 * @param fileName Source file name.
	 * @param formatName Format name. Must be 3 characters long.
	 * @return Version specific file record.
	 * @exception java.lang.Exception Exception.
	 */
	public static FileRecord
		openFile (String fileName, String formatName)
		throws Exception
	{
		FileRecord fileRecord;
		long fileLength, location;
		int version, length;
		byte [] buffer;
		FileBuffer fileBuffer;

		if (Strings.getLength (formatName) != 3)
		{
			Message.printWarning
				("FileRecord", "File '" + fileName +
				"' format name '" + formatName + "' should be 3 characters");
			return (null);
		}

		fileLength = FileSystem.getFileLength (fileName);
		if (Numbers.compareLong (fileLength,
			Numbers.intToLong (16)) < 0)
		{
			Message.printWarning
				("FileRecord", "File '" + fileName + "' too short (" +
				fileLength + ")");
			return (null);
		}
		buffer = FileSystem.readFilePart (fileName, 0L, 16);
		fileBuffer = new FileBuffer (buffer, 0);

		if ((fileBuffer.readByte() != Strings.charCodeAt (formatName, 0))
			||(fileBuffer.readByte() != Strings.charCodeAt (formatName, 1))
			||(fileBuffer.readByte() != Strings.charCodeAt (formatName, 2)))
		{
			Message.printWarning
				("FileRecord", "File '" + fileName + "' has invalid signature");
			return (null);
		}

		version = fileBuffer.readByte() - '0';
		if ((version != VERSION_2)&&(version != VERSION_3)&&(version != VERSION_4))
		{
			Message.printWarning
				("FileRecord", "File '" + fileName + "' has invalid version");
			return (null);
		}

		location = fileBuffer.readLong();
		length = fileBuffer.readInt();
		if ((Numbers.compareLong (location, 0L) == 0)
			||(length == 0))
		{
			Message.printWarning
				("FileRecord", "File '" + fileName +
				"' header has not been written fully");
			return (null);
		}

		fileRecord = FileRecord.read (fileName,
			fileLength, version, location, length);

		return (fileRecord);
	}
}
