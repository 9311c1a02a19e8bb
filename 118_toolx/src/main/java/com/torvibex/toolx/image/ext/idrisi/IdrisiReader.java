/*
 * Reads a raster image whose binary data file has a companion header file with the "rdc"
 * extension. open() opens the data input, reads and logs the header, builds one ImageInfo from it
 * through buildImageInfo, and then rejects any header whose file type is not binary. Every getter
 * calls checkOpen first. getImage hands out IdrisiImage objects that keep this reader, and so its
 * shared lock and input, for reading pixel data later.
 */
package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;

/**
 * Reader for the Idrisi file format.
 *
 */

public final class IdrisiReader implements I_ImageReader {

	// TorviBex interface implementation

	/** Description of the image format that the Idrisi reader can read. */
	final static ImageFormat format = new ImageFormat(
			"Idrisi Image format", "rst", false, false, false, true);
	
	public final String getDescription() {
		return "[Idrisi Reader to '" + input.getDescription() + "']";
	}
	@Override
	public final ImageFormat[] getFormats() {
		return new ImageFormat [] {format};
	}	
	
	
	// Implementation support
	
	/** Lock for reading records from the data file */
	private Object lock = new Object();

	/** Holds the Idrisi header file. */
	private IdrisiInfo header;

	/** Holds the opened binary input file. */
	private RandomItemInput input;
	
	/** Holds info about the image. */
	private ImageInfo imageInfo;
	
	/** creates ImageInfo from IdrisiInfo */
	private static ImageInfo buildImageInfo(IdrisiInfo header, String description) throws Exception {
		// A missing COLUMNS or ROWS entry falls back to "0", which gives a zero-size image.
		int width = header.getInt(IdrisiInfo.COLUMNS, "0");
		int height = header.getInt(IdrisiInfo.ROWS, "0");
		
		String dataType = header.getString(IdrisiInfo.DATA_TYPE, null);
		if (dataType == null) throw new RuntimeException("IdrisiReader : No 'data type'"
				+ " in Indrisi header file of '" + description + "'");
		
		int nBands;
		int ppvType;
		String [] bandNames;
		int [] colorTable = null;
		// Only "byte" is compared case-sensitively; each other data type name matches in any case.
		if (dataType.equals("byte")) {
			nBands = 1;
			bandNames = new String [] {"Gray"};
			ppvType = 102;
		} else if (dataType.equalsIgnoreCase("integer")) {
			nBands =1;
			bandNames = new String [] {"Gray"};			
			ppvType = 105;			
		} else if (dataType.equalsIgnoreCase("real")) {
			nBands =1;
			bandNames = new String [] {"Gray"};			
			ppvType = 108;						
		} else if (dataType.equalsIgnoreCase("RGB8")) {
			nBands = 1;
			bandNames = new String [] {"ColorIndex"};
			ppvType = 102;
			colorTable = ColorTableStore.getColorTable();
		} else if (dataType.equalsIgnoreCase("RGB24")) {
			nBands = 3;
			bandNames = new String [] {"Red", "Green", "Blue"};
			ppvType = 102;
		}  else {
			throw new RuntimeException("IdrisiReader : Unknown 'data type' (" + dataType + ")"
					+ " in Indrisi header file of '" + description + "'");
		}
		
		// The sample type code picked above sets how each pixel value is stored; the other
		// arguments stay the same for every data type.
		ImageSampleModel sm = new ImageSampleModel(nBands, 1, ppvType, 0, false);

		String fvs = header.getString(IdrisiInfo.FLAG_VALUE, "none");
		Double background = null;
		Double missingData = null;
		
		if (!fvs.equalsIgnoreCase("none")) {
			// A flag value that is not a number throws NumberFormatException and makes open()
			// fail.
			Double val = new Double(fvs);
			String type = header.getString(IdrisiInfo.FLAG_DEFINITION, "none");
			// Only one of background or missingData is set, as the flag definition says. With an
			// unknown definition the value is only logged and dropped.
			if (type.equalsIgnoreCase("background")) {
				background = val;
			} else if (type.equalsIgnoreCase("missing data")) {
				missingData = val;					
			} else {
				Message.print("IdrisiReader", "Unknown flag value type '" + type + "'");
			}
		}
		
		for (int b=0; b<nBands; ++b) 
			Message.print("IdrisiReader", "Band" + b + " name is '" + bandNames[b] + "'");

		ImageColorModel cm = new ImageColorModel(bandNames, colorTable, background, missingData, false);

		AffineTransform transform;
		
		IdrisiInfo hdr = header;
		
		// get geo transform
		if (header.getString(IdrisiInfo.MIN_X, null) == null) {
			transform = null;
		} else {
			double x0 = hdr.getDouble(IdrisiInfo.MIN_X, "0.0");
			double y2 = hdr.getDouble(IdrisiInfo.MIN_Y, "0.0");
			double x1 = hdr.getDouble(IdrisiInfo.MAX_X, "0.0");
			double y0 = hdr.getDouble(IdrisiInfo.MAX_Y, "0.0");
			int bx = hdr.getInt(IdrisiInfo.COLUMNS, "0");
			int by = hdr.getInt(IdrisiInfo.ROWS, "0");
			// MIN_X and MAX_Y give the top-left corner, and the y scale is negative so that rows
			// run downward. For example, with x from 0 to 100 over 50 columns, pixels are 2 wide.
			// With y from 0 to 60 over 30 rows, m11 is -2, so pixel (0,0) maps to (0,60).
			double m00 = (x1 - x0) / bx;
			double m11 = -((y0-y2) / by);
			double m02 = x0;
			double m12 = y0;
			transform = new AffineTransform(m00, 0d, 0d, m11, m02, m12);
		}		
		AffineTransform itransform = null;
		if (transform != null) itransform = transform.createInverse();

		return new ImageInfo(0, width, height, 
				new double[] {1d},
				sm, cm, 
				null, null, null, transform, itransform, null);
		
	}
	
	@Override
	public final void open(String fileName) throws Exception {		
		// Checking first gives a clear message instead of whatever error the file input would
		// raise.
		if (!FileSystem.exists(fileName)) {
			throw new RuntimeException("IdrisiReader : Unable to find file '" + fileName + "'");
		}
		open(new RandomAccessFileInput(fileName));	
	}

	@Override
	public final void open(RandomItemInput input) throws Exception {
		this.input = input;
		// The input is opened before its description is read, and the header name is built from
		// that description.
		this.input.open();			
		String description = this.input.getDescription();
		// Get the filenames
		String headerFileName = Files.replaceExtension(description, "rdc");
		// read the header
		this.header = IdrisiInfo.read(headerFileName);
		// A null header means it could not be read.
		if (header == null) {
			throw new RuntimeException("IdrisiReader : Failed to open Idrisi header file '" 
						+ headerFileName + "'");		
		}
			
		Message.print("IdrisiReader", "Opened Idrisi image '" 
				+ description + "'");
		
		// dump header
		String [] keys = new String [] 
		    {IdrisiInfo.FILE_TITLE, IdrisiInfo.DATA_TYPE, IdrisiInfo.FILE_TYPE, IdrisiInfo.COLUMNS, IdrisiInfo.ROWS}; 
		for (int i=0; i<keys.length; ++i) {
			Message.print("IdrisiReader", keys[i] + " : '" + header.getString(keys[i], null) + "'");
		}
				
		// Create the image info
		imageInfo = buildImageInfo(header, description);			
		
		// Check that the datatype is binary
		String ftype = header.getString(IdrisiInfo.FILE_TYPE, "unkown");
		if (!ftype.equalsIgnoreCase("binary")) {
			throw new RuntimeException("IdrisiReader : Only 'binary' Indrisi file types are supported, "
					+ "not '" + ftype + "'");
		}
		
	}
	
	
	@Override
	public final void close() throws Exception {
		// Closing twice is harmless because input is set to null after the first close. Errors
		// while closing are logged, not thrown.
		if (input == null) return;
		try {
			input.close();
		} catch (Exception e) {
			Message.printError("IdrisiReader", e, "Error while closing input");
		}
		input = null;
	}

	/**
	 * Returns the object that IdrisiImage instances lock on while reading records through the
	 * shared input.
	 */
	final Object getLock() {
		return lock;
	}
	
	final RandomItemInput getInput() throws Exception {
		return input;
	}
	
	private void checkOpen() throws RuntimeException {
		// header is set only when open() succeeds, so it marks the reader as open.
		if (header == null) {
			throw new RuntimeException("IdrisiReader : This reader is not open");
		}		
	}
	
	@Override
	public final int getImageCount() throws Exception {
		checkOpen();
		// An Idrisi raster always holds exactly one image, so imageIndex is ignored here and in
		// the other getters.
		return 1;
	}
	
	@Override
	public final ImageInfo getImageInfo(int imageIndex) throws Exception {
		checkOpen();
		return imageInfo;
	}
	
	@Override
	public final StandardImage getImage(int imageIndex) throws Exception {
		checkOpen();
		// Asks for the whole raster, from (0,0) and sized by the header's column and row counts.
		return getImage(imageIndex, 0, 0,
				header.getInt(IdrisiInfo.COLUMNS, "0"), 
				header.getInt(IdrisiInfo.ROWS, "0"), null);
	}
	
	@Override
	public final StandardImage getImage(int imageIndex, int x, int y, int w,
			int h, MDouble scale) throws Exception {
		checkOpen();
		// No subsampling is done, so the scale reported back is always 1.
		if (scale != null) scale.set(1d);
		
		return new IdrisiImage(this, header, x, y, w, h, imageInfo);
	}		
		
}
