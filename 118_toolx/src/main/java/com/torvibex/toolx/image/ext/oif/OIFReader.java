package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;

import java.io.FileNotFoundException;

/**
 * Standard image reader to an Orbit Image File.
 * <P>
 * The version is read from the first four bytes of the file: a fixed
 * signature for version 1, else the three format characters followed by
 * a one digit version number.
 */

public final class OIFReader implements I_ImageReader
{
	/** The format name. */
	private String format;

	/** The file name, when opened by path. */
	private String fileName;

	/** The image input. */
	private RandomItemInput input;

	/** The reading lock when accessing item input. */
	private Object lock;

	/** The internal header version. */
	private int version;

	/** The Version 1 header. */
	private OIF1Info oif1Info;

	/** The file record. */
	private FileRecord fileRecord;

	/** The raster model. */
	private ImageSampleModel sampleModel;

	/** The color model. */
	private ImageColorModel colorModel;

	//##########################################################################
	//# INIT
	//##########################################################################

	/**
	 * Initialize a reader for given format.
	 * <P>
	 * @param format the format name.
	 */

	public OIFReader(final String format)
	{
		lock = new Object();
		// Exactly three characters are needed because the signature's first three bytes are
		// compared with the format name and the fourth holds the version digit.
		if (format.length() != 3)
			throw new IllegalArgumentException("OIFReader : "+
				"Format name '"+format+"' should be 3 characters");
		this.format = format;
	}

	/**
	 * Initialize a reader for 'OIF' format.
	 */

	public OIFReader()
	{
		this("OIF");
	}

	//##########################################################################
	//# IMAGE READER
	//##########################################################################

	/**
	 * Return the reader description, format followed by input description.
	 * <P>
	 * @return the description.
	 */

	public final String getDescription()
	{
		return "["+format+" Reader "+
			"to '"+input.getDescription()+"']";
	}

	/**
	 * Return the formats supported.
	 * <P>
	 * @return the formats.
	 */

	@Override
	public final ImageFormat[] getFormats()
	{
		return new ImageFormat[] {new ImageFormat("Orbit Image File", ""+format,
			false, false, false,
			true)};
	}

	/**
	 * Return the version of an 'OMI' file.
	 * <P>
	 * @param path the image path.
	 * @return the version.
	 * @throws Exception if the signature is invalid.
	 */

	public static int getVersion(final String path) throws Exception
	{
		final RandomAccessFileInput input;

		input = new RandomAccessFileInput(path);
		// The file is closed even when the signature is invalid.
		try
		{
			input.open();
			return readVersion(input, "OMI");
		}
		finally
		{
			input.close();
		}
	}

	/**
	 * Return the version read from the signature.
	 * <P>
	 * @param input the reader input.
	 * @param format the header format ("OMI" or "OIF").
	 * @return the version.
	 * @throws RuntimeException if the signature is invalid.
	 */

	private static int readVersion(final RandomItemInput input,
		final String format) throws Exception
	{
		final byte[] b1;
		int  v1, v2, v3, v4;

		b1 = input.readPart(0L, 4, "ImageRecord").toByteArray();
		v1 = b1[0]&0xFF; v2 = b1[1]&0xFF; v3 = b1[2]&0xFF; v4 = b1[3]&0xFF;
		// This fixed four-byte signature marks version 1, which has no format characters or
		// version digit.
		if (v1 == 76 && v2 == 69 && v3 == 79 && v4 == 73)
			return 1;
		// Any other file must start with the three format characters, otherwise it is rejected
		// with the raw signature bytes in the message.
		if (v1 != format.charAt(0) || v2 != format.charAt(1) ||
			v3 != format.charAt(2))
			throw new RuntimeException("OIFReader : Invalid input '"+
				input.getDescription()+"', length "+input.getLength()+
				", signature is "+v1+","+v2+","+v3+","+v4);
		// The fourth byte is an ASCII digit. Subtracting 48, the code of '0', gives its value, so
		// byte 50 yields version 2.
		return v4-48;
	}

	/**
	 * Open the OIF image, read record information.
	 * <P>
	 * @param path the fully-qualified path.
	 */

	@Override
	public final void open(final String path) throws Exception
	{
		if (FileSystem.exists(path) == false)
			throw new FileNotFoundException("OIFReader : "+
				"Unable to find file '"+path+"'");
		fileName = path;
		open(new RandomAccessFileInput(path));
	}

	/**
	 * Open the image input, read the header.
	 * <P>
	 * @param input the input to read.
	 */

	@Override
	public final void open(final RandomItemInput input) throws Exception
	{
		this.input = input;
		// The input is opened before the lock is taken. The header reads below run under the lock
		// shared with the images.
		this.input.open();
		synchronized (lock)
		{
			version = readVersion(this.input, format);
			Message.print("OIFReader", format+" file '"+
				this.input.getDescription()+"' is version "+version);
			// Version 1 files fill only oif1Info and leave fileRecord unset, so OIFImage, which
			// reads the file record, is built only for other versions.
			if (version == 1)
			{
				oif1Info = OIF1Image.readInfo(this.input);
				sampleModel = StandardModels.SM_4BAND_8BIT_PACKED;
				colorModel = StandardModels.CM_ARGB;
			}
			else
			{
				final int licenseType;
				fileRecord = FileRecord.openFile(this.input.hasFile(),
					format);
				sampleModel = fileRecord.getSampleModel();
				colorModel = fileRecord.createColorModel(sampleModel);
				licenseType = fileRecord.getLicenseType();
				// The license check runs after the record and models are read, as the last step of
				// opening.
				Resources.isOpenAllowed(this.input.getDescription(),
					licenseType, true);
			}
		}
	}

	/**
	 * Return whether an 'OMI' file may be opened under the current license.
	 * Version 1 files are always allowed.
	 * <P>
	 * @param name the file full name.
	 * @return whether the file license allows the read.
	 */

	public static boolean hasValidLicenseType(final String name)
		throws Exception
	{
		final FileRecord fileRecord;
		final RandomAccessFileInput input;
		final int version;

		input = new RandomAccessFileInput(name);
		input.open();
		if ((version = readVersion(input, "OMI")) == 1)
		{
			input.close();
			return true;
		}
		fileRecord = FileRecord.openFile(input.hasFile(), "OMI");
		input.close();
		return Resources.isOpenAllowed(name, fileRecord.getLicenseType(),
			false);
	}

	/**
	 * Return the license type for a specified 'OMI' file.
	 * <P>
	 * @param name the file full name.
	 * @return the file license.
	 */

	public static int getLicenseType(final String name)
		throws Exception
	{
		final FileRecord fileRecord;
		final RandomAccessFileInput input;
		final int version;

		input = new RandomAccessFileInput(name);
		input.open();
		if ((version = readVersion(input, "OMI")) == 1)
		{
			input.close();
			// Version 1 files have no file record to read a license type from, so a fixed type is
			// returned.
			return 105;
		}
		fileRecord = FileRecord.openFile(input.hasFile(), "OMI");
		input.close();
		return fileRecord.getLicenseType();
	}

	/**
	 * Close this reader and release the file if opened by path.
	 */

	@Override
	public final void close()
	{
		if (input == null)
			return;
		try
		{
			// A failing close is only reported. The input is still dropped, and a file opened by
			// path is still released.
			input.close();
		}
		catch (Exception exc)
		{
			Message.printError("OIFReader", exc, "Error while closing input");
		}
		input = null;
		if (fileName != null)
			FileSystem.releaseFile(fileName);
	}

	//##########################################################################
	//# IMAGE MODEL
	//##########################################################################

	/**
	 * Return the number of images.
	 * <P>
	 * @return the images count as one.
	 */

	@Override
	public final int getImageCount() throws Exception
	{
		return 1;
	}

	/**
	 * Return the image information, multi-level.
	 * <P>
	 * @param index the image index.
	 * @return the image information.
	 */

	@Override
	public final ImageInfo getImageInfo(final int index) throws Exception
	{
		if (version == 1)
		{
			OIF1Image.getPixelBitSize(oif1Info.pixelType);
			return new ImageInfo(
				index,
				oif1Info.width, oif1Info.height,
				new double[] {1.}, oif1Info.sampleModel,
				oif1Info.colorModel, null,
				null, null, null,
				null, null);
		}
		final double[] dmyScales;
		ImageSampleModel sampleModel;
		ImageColorModel colorModel;
		final ImageRecord ir0;
		double scale;

		// There is one scale per file record, each half the one before it. For example, 3 records
		// give {1, 0.5, 0.25}.
		dmyScales = new double[fileRecord.getImageRecordCount()];
		scale = 1.;
		for (int dl=0; dl<dmyScales.length; dl++)
		{
			dmyScales[dl] = scale;
			scale *= 0.5;
		}
		fileRecord.getBitsPerPixel();
		// Non-raster files are delivered as packed ARGB. Raster files keep the models read from
		// the file.
		sampleModel = StandardModels.SM_4BAND_8BIT_PACKED;
		fileRecord.getBitsPerPixel();
		colorModel = StandardModels.CM_ARGB;
		if (fileRecord.isTypeRaster())
		{
			sampleModel = this.sampleModel;
			colorModel = this.colorModel;
		}
		ir0 = fileRecord.getImageRecord(0);
		return new ImageInfo(
			index,
			ir0.getWidth(), ir0.getHeight(),
			dmyScales, sampleModel,
			colorModel, null, null,
			null, null,
			null, null);
	}

	/**
	 * Return the coarsest level whose scale stays higher or equal to the
	 * zoom factor.
	 * <P>
	 * @param zoom the zoom factor.
	 * @param levels the number of levels.
	 * @return the level.
	 */

	private static int levelForZoom(final double zoom, final int levels)
	{
		int  dl;
		double dz;

		// A zero or negative zoom has no matching level and would never stop halving, so it is
		// rejected.
		if (zoom <= 0.)
			throw new IllegalArgumentException("OIFReader : "+
				"Invalid zoom factor "+zoom);
		// The loop descends while the next coarser scale still reaches the zoom, and it stops at
		// the last level. For example, zoom 0.3 gives level 1 and zoom 0.25 gives level 2. Zoom 1
		// or more gives level 0.
		for (dl=0, dz=1.; dz*0.5 >= zoom && dl+1<levels; dz *= 0.5, dl++)
			;
		return dl;
	}

	//##########################################################################
	//# IMAGE MODEL
	//##########################################################################

	/**
	 * Return the full image.
	 * <P>
	 * @return the image.
	 */

	@Override
	public final StandardImage getImage(final int index) throws Exception
	{
		if (version == 1)
			return new OIF1Image(this, oif1Info, 0, 0,
				oif1Info.width, oif1Info.height);

		final ImageRecord ir0;

		ir0 = fileRecord.getImageRecord(0);
		return new OIFImage(this, 0, 0, 0, ir0.getWidth(), ir0.getHeight());
	}

	/**
	 * Return the image selected region to read.
	 * <BR>The level is selected from the zoom factor given in
	 * <CODE>meanFactorUsed</CODE>, which is then set to the scale of that
	 * level.
	 * <P>
	 * @return the image.
	 */

	@Override
	public final StandardImage getImage(final int index,
		final int offsetX, final int offsetY, final int width, final int height,
		MDouble meanFactorUsed) throws Exception
	{
		final int level;

		// Version 1 files have a single level, so the region is read at full scale and the factor
		// is reported as 1.
		if (version == 1)
		{
			if (meanFactorUsed != null)
				meanFactorUsed.set(1.D);
			return new OIF1Image(this, oif1Info, offsetX, offsetY,
				width, height);
		}
		// With no zoom given, level 0 is used. The local holder means the caller sees no chosen
		// scale.
		if (meanFactorUsed == null)
			meanFactorUsed = new MDouble(1.D);
		level = levelForZoom(
			/*zoom:*/meanFactorUsed.get(),
			fileRecord.getImageRecordCount());
		// The caller gets the actual scale of the chosen level, which can be coarser than nothing
		// but never finer than needed. For example, zoom 0.3 is reported back as 0.5.
		meanFactorUsed.set(1./(1<<level));
		return new OIFImage(this, level, offsetX, offsetY, width, height);
	}

	//##########################################################################
	//# PACKAGE INTERFACE
	//##########################################################################

	/**
	 * Return the image reading lock.
	 * <P>
	 * @return the reading lock.
	 */

	final Object getLock()
	{
		return lock;
	}

	/**
	 * Return the image input.
	 * <P>
	 * @return the input.
	 */

	final RandomItemInput getInput()
	{
		return input;
	}

	/**
	 * Return the file record.
	 * <P>
	 * @return the record.
	 */

	public final FileRecord getFileRecord()
	{
		return fileRecord;
	}

	/**
	 * Return the raster sample model.
	 * <P>
	 * @return the model.
	 */

	public final ImageSampleModel getFileSampleModel()
	{
		return sampleModel;
	}

	/**
	 * Return the colour model.
	 * <P>
	 * @return the model.
	 */

	public final ImageColorModel getFileColorModel()
	{
		return colorModel;
	}
}
