/*
 * Writes an image as a binary Idrisi raster data file plus its header file, which has the "rdc"
 * extension. write() runs writeData first, which streams the pixels row by row and stores the
 * chosen data type in a shared Properties. writeHeader then adds size, georeferencing, value range
 * and flag entries to those same properties and writes the header. Only writing to a named file is
 * supported; the stream and FileOutput variants refuse.
 */
package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.util.FloatHistogram;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class IdrisiWriter implements I_ImageWriter {

	/**
	 * Must run after writeData, because the DATA_TYPE entry it writes into outOptions is not set
	 * here.
	 */
	private static void writeHeader(String fileName, StandardImage input,
			Properties writeOptions, Properties outOptions) throws Exception {
		
		ImageSampleModel sm = input.getSampleModel();
		ImageColorModel cm = input.getColorModel();		
		int nBands = sm.getSamplesPerPixel();
		
		outOptions.setProperty(IdrisiInfo.FILE_FORMAT, "IDRISI Raster A.1");
		// The title is the second element that Files.split3 returns for the file name.
		outOptions.setProperty(IdrisiInfo.FILE_TITLE, Files.split3(fileName)[1]);
		outOptions.setProperty(IdrisiInfo.FILE_TYPE, "binary");
		outOptions.setProperty(IdrisiInfo.COLUMNS, "" + input.getWidth());
		outOptions.setProperty(IdrisiInfo.ROWS, "" + input.getHeight());
		
		// The transform given in the write options wins; next comes the image's own geo transform,
		// and last a default that maps pixel coordinates to plane coordinates.
		AffineTransform transform = ImageWriteManager.getTransform(writeOptions);
		if (transform == null) transform = input.getGeoTransform();
		if (transform == null) {
			// The default flips y so that row 0 is at the top. For a 4x3 image this gives MIN_X 0,
			// MAX_X 4, MIN_Y 3 + (-1)*3 = 0 and MAX_Y 3.
			transform = new AffineTransform(1d, 0d, 0d, -1d, 0d, input.getHeight());
		}
		
		outOptions.setProperty(IdrisiInfo.REF_SYSTEM, "plane");
		outOptions.setProperty(IdrisiInfo.REF_UNITS, "m");
		outOptions.setProperty(IdrisiInfo.UNIT_DIST, "1");        
        outOptions.setProperty(IdrisiInfo.MIN_X, "" + transform.getTranslateX());
        // The extent assumes a transform without rotation: only the scale and translation terms
        // are used, and RESOLUTION is the x scale alone.
        outOptions.setProperty(IdrisiInfo.MAX_X, "" + (transform.getTranslateX() + transform.getScaleX() * input.getWidth()));
        outOptions.setProperty(IdrisiInfo.MIN_Y, "" + (transform.getTranslateY() + transform.getScaleY() * input.getHeight()));
        outOptions.setProperty(IdrisiInfo.MAX_Y, "" + transform.getTranslateY());
        outOptions.setProperty(IdrisiInfo.POS_ERROR, "unknown");
        outOptions.setProperty(IdrisiInfo.RESOLUTION, "" + transform.getScaleX());
		
		double gmax = 0d;
		double gmin = 0d;
				
		String gmins = "";
		String gmaxs = "";
		
		for (int b=0; b<nBands; ++b) {
			
			// Get the statistics
			double [] mm = FloatHistogram.getMinMaxSampleValue(input, b, null);
			// A band with no statistics is recorded as min 0 and max 0.
			if (mm == null) mm = new double [2];
			
			if (b > 0) gmins += " ";
			if (b > 0) gmaxs += " ";
		
			gmins += mm[0];
			gmaxs += mm[1];
			// The first band seeds the overall range and later bands widen it. For band ranges
			// [2,9] and [5,12] this gives "2.0 5.0", "9.0 12.0", and overall 2.0 and 12.0.
			if (b == 0 || mm[0] < gmin) gmin = mm[0];
			if (b == 0 || mm[1] > gmax) gmax = mm[1];				
		}
		
		outOptions.setProperty(IdrisiInfo.BAND_MIN_VALUES, gmins);
		outOptions.setProperty(IdrisiInfo.BAND_MAX_VALUES, gmaxs);
		
		String gmin2 = "" + gmin;
		outOptions.setProperty(IdrisiInfo.MIN_VALUE, gmin2);
		
		String gmax2 = "" + gmax;
		outOptions.setProperty(IdrisiInfo.MAX_VALUE, gmax2);
		
		outOptions.setProperty(IdrisiInfo.VALUE_UNITS, "m");
		outOptions.setProperty(IdrisiInfo.VALUE_ERROR, "unknown");
        
        // A missing-data value takes priority over a background value. The reader turns these flag
        // entries back into the same color model fields.
        if (cm.getMissingValue() != null) {
        	outOptions.setProperty(IdrisiInfo.FLAG_VALUE, "" + cm.getMissingValue());
        	outOptions.setProperty(IdrisiInfo.FLAG_DEFINITION, "missing data");
        } else if (cm.getBackground() != null) {
        	outOptions.setProperty(IdrisiInfo.FLAG_VALUE, "" + cm.getBackground());
        	outOptions.setProperty(IdrisiInfo.FLAG_DEFINITION, "background");
        } else {
        	outOptions.setProperty(IdrisiInfo.FLAG_VALUE, "none");
        	outOptions.setProperty(IdrisiInfo.FLAG_DEFINITION, "none");
        }
        
        outOptions.setProperty(IdrisiInfo.LEGEND_CATS, "0");
        outOptions.setProperty(IdrisiInfo.COMMENT, "This file was created by TorviBex");
        
        IdrisiInfo.write(fileName, new IdrisiInfo(outOptions));
		
	}

	private static WriteStatus writeData(String fileName, StandardImage input,
			ProgressMonitor pm, Properties outOptions) throws Exception {

		int width = input.getWidth();
		int height = input.getHeight();
		
		// Get band array
		ImageSampleModel sm = input.getSampleModel();
		int nBands = sm.getSamplesPerPixel();
		ImageColorModel cm = input.getColorModel();

		int [] bnd;
		
		// Setup our output sample model
		int nOutBand;
		String drt;
		int ppvt;
		// One band keeps its sample type, grouped into three output codes. Three or more bands
		// become RGB24 from the bands named Red, Green and Blue in the color model. Two bands are
		// rejected.
		if (nBands == 1) {
			nOutBand = 1;
			bnd = new int [] {0};
			if (sm.getSampleDataType() == 101
					|| sm.getSampleDataType() == 102
					|| sm.getSampleDataType() == 103) {
				drt = "byte";
				ppvt = 102;
			} else if (sm.getSampleDataType() == 104 
						|| sm.getSampleDataType() == 105) {
				drt = "integer";
				ppvt = 105;
			} else {
				drt = "real";
				ppvt = 108;
			}
		} else if (nBands >= 3) {
			nOutBand = 3;
			bnd = new int [] {
					cm.getBandIndex("Red", 0),
					cm.getBandIndex("Green", 1),
					cm.getBandIndex("Blue", 2)
			};
			drt = "RGB24";
			ppvt = 102;
		} else {
			throw new RuntimeException("IdrisiWriter : Idrisi rasters only support 1-band"
					+ " or 3-band images, not " + input.getSampleModel());
		}
		
		// Update output options with the data type
		outOptions.setProperty(IdrisiInfo.DATA_TYPE, drt);
		
		// Create the output raster
		ImageSampleModel osm = new ImageSampleModel(nOutBand, 1, ppvt, 0, false);
		// One output row is created and reused for every scanline. Its backing array is cast to
		// bytes and written raw.
		ImageSampleRaster oras = osm.createRaster(width, 1, cm);
		RasterCursor ocurs = oras.createCursor();
		byte [] obuffer = (byte []) oras.getBuffer();
		
		// Number of bytes written per scanline
		final int buffWidth = width * nOutBand * (osm.getBitsPerSample()/8);
		
		// Setup for progress reporting
		if (pm != null) {
			// Progress runs from 0 to height-1 and is moved to each row once that row has been
			// written.
			pm.newTask("Idrisi Writing ...", 0d, height - 1);
		}		
		
		// Writing all the scanlines.		
        BufferedOutputStream bout = 
        	new BufferedOutputStream(FileSystem.openOutputStream(fileName), 0x1000);
		try {

		SampleValue sample = SampleValue.create(0d);
		SpecialSamples insp = input.getColorModel().getSpecialSamples();
		SpecialSamples oosp = new SpecialSamples();
				
		// For each row
		for (int row=0; row<height; ++row) {
			
			// Only one input row is grabbed at a time, and it is closed in the finally block even
			// when copying fails, so memory use does not grow with image height.
			ImageSampleRaster iras = input.grab(0, row, width, 1);
			try {
			RasterCursor icurs = iras.createCursor();
			icurs.setPosition(0, 0);
			ocurs.setPosition(0, 0);

			// For each pixel
			for (int col=0; col<width; ++col) {
				
				// For each output band
				for (int b=0; b<nOutBand; ++b) {
					// Samples are copied one at a time through a single SampleValue. bnd picks
					// which input band feeds each output band. Input special samples come from the
					// image; the output uses a fresh, empty SpecialSamples.
					iras.getSample(icurs, bnd[b], sample, insp);
					oras.setSample(ocurs, b, sample, oosp);
				}

				icurs.next();
				ocurs.next();
			}
			
			} finally {
			// release memory
			iras.close();
			}

			// write buffer
			bout.write(obuffer, 0, buffWidth);

			// update progress
			if (pm != null) {
				pm.position(row);
			}
		}
		
		} finally {
		// The stream is closed even when reading a row or writing fails.
		bout.close();
		}
		
		// Always returns null; write() ignores this result.
		return null;
	}
	
	
	
	@Override
	public final String getDescription() {
		return "Orbit Idrisi Writer";
	}
	
	@Override
	public final ImageFormat[] getFormats() {
		return new ImageFormat [] {IdrisiReader.format};
	}
	
	@Override
	public final WriteStatus canWrite(String fileName, int imageCount, int imageIndex) {
		// Always returns null for every file and image index.
		return null;
	}
	
	@Override
	public final void printPropertyInfo(String filename) {
		System.out.println("Writing Idrisi options not yet available");
	}
	
	@Override
	public final WriteOptionsEditor getWriteOptionsEditor(String filename) {
		return null;
	}
	
	@Override
	public final WriteStatus write(String filename, BufferedImage input,
			Properties writeOptions, ProgressMonitor pm) throws Exception {
		// Wraps the AWT image so it goes through the same StandardImage path.
		return write(filename, new WrapperBufferedImage(input),
				writeOptions, pm);
	}

	/** @param pm is the progress monitor. It is initialized by this method. */
	@Override
	public final WriteStatus write(String filename, StandardImage input,
			Properties writeOptions, ProgressMonitor pm) throws Exception {
		
		// Get data and header filenames
		String headerFileName = Files.replaceExtension(filename, "rdc");
		// The data file keeps the name given by the caller; only the header name gets the "rdc"
		// extension.
		String dataFileName = filename;
		
		Message.print("IdrisiWriter", "Writing data file '" + dataFileName + "'"
				+ " (" + input.getWidth() + "," + input.getHeight() + ")");

		// Write the data file
		Properties outOptions = new Properties();
		// Data goes first because it fills DATA_TYPE in outOptions, which writeHeader then writes
		// out. If the data fails, no header file is written.
		writeData(dataFileName, input, pm, outOptions);
		
		Message.print("IdrisiWriter", "Writing header file '" + headerFileName + "'");

		// write the header file
		writeHeader(headerFileName, input, writeOptions, outOptions);
		
		// Success
		return null;
	}
	
	@Override
	public final boolean canWriteStream(String filename) {
		// Matches writeStream below, which always returns a failure status.
		return false;
	}
	
	@Override
	public final WriteStatus writeStream(OutputStream output,
			StandardImage input, Properties writeOptions, ProgressMonitor pm)
			throws Exception {
		// Returns a status instead of throwing, unlike writeFileOutput, which throws.
		return new WriteStatus(6, 0, 
				"Cannot stream Idrisi output");
	}
	
	@Override
	public final boolean canWriteFileOutput(String filename) {
		return false;
	}
	
	@Override
	public final WriteStatus writeFileOutput(FileOutput output,
			StandardImage input, Properties writeOptions, ProgressMonitor pm)
			throws Exception {
		// Always throws; canWriteFileOutput returns false to match.
		throw new RuntimeException("IdrisiWriter : File output is not implemented");
	}
}
