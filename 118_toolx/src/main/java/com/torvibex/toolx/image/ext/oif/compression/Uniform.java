/*
 * Encodes a tile whose pixels all hold one value by storing that value in the record's compression
 * info, with no pixel bytes. compress compares every int pixel with the first, while
 * compressRaster asks RasterTools.isFilled and stores the fill value's double bits. A tile that is
 * not uniform gets an empty CompressionRecord. Decoding writes the stored value into every pixel
 * of the requested window.
 */
package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.raster.RasterTools;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.util.Properties;

/**
 * Compression type 2, uniform
 * 
 *
 */
public final class Uniform implements Compression {

	public static final int TYPE = 2;
	private Statistics statistics = new Statistics();

	/**
	 * Create
	 */
	Uniform() {
		super();
	}

	public final int getCompressionType() {
		return TYPE;
	}

	public final boolean usesCompressionInfo(int type) {
		// Returns true whatever the type, because the tile's only content is the value kept in
		// compression info.
		return true;
	}

	public final Statistics getStatistics() {
		return this.statistics;
	}

	public final CompressionRecord compress(OIFWriteOptions options,
			Properties properties, FileRecord fileRecord,
			ImageRecord imageRecord, int[] data, int dataWidth, int dataHeight, int maxSize) throws Exception {
		// Check uniform
		final int val = data[0];
		// The scan stops at the first pixel that differs from data[0].
		final int len = dataWidth * dataHeight;
		for (int i = 1; i < len; i++) {
			if (data[i] != val) {
				return new CompressionRecord();
			}
		}
		// The int pixel is widened to long for compression info, and decompress narrows it back.
		return new CompressionRecord(TYPE, val, null);
	}

	public void decompress(RandomItemInput in, FileRecord fileRecord, ImageRecord imageRecord,
			int tileX, int tileY,
			TileRecord tileRecord,
			int dataX, int dataY, int dataWidth, int dataHeight,
			int[] data, int dataOffset, int dataStride) throws Exception {
		// Fill passed data array
		final int val = (int)tileRecord.getCompressionInfo();
		// Loop
		final int diff = dataStride - dataWidth;
		// Only the window is filled, and diff moves dataOffset over the rest of each stride.
		for (int y = 0; y < dataHeight; y++) {
			for (int x = 0; x < dataWidth; x++) {
				data[dataOffset] = val;
				dataOffset++;
			}
			dataOffset += diff;
		}
	}

	public final CompressionRecord compressRaster(OIFWriteOptions options,
			Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			ImageSampleModel sampleModel, ImageSampleRaster raster, int maxSize) throws Exception {
		// Sample data types 108 and 109 are never stored as uniform and always get an empty
		// record.
		if (sampleModel.getSampleDataType() == 108) {
			return new CompressionRecord();
		} else if (sampleModel.getSampleDataType() == 109) {
			return new CompressionRecord();
		}
		// Check uniform
		final SampleValue fillValue = RasterTools.isFilled(raster);
		if (fillValue == null) {
			return new CompressionRecord();
		}
		final double val = fillValue.getValue();
		// The fill value's bit pattern goes into the long, and decompressRaster turns it back with
		// longBitsToDouble.
		return new CompressionRecord(TYPE, Numbers.doubleToLongBits(val), null);
	}

	/**
	 * Fills dataWidth x dataHeight pixels at the cursor's position. dataX and dataY do not matter,
	 * since every pixel of the tile holds the same value.
	 */
	public void decompressRaster(RandomItemInput in, FileRecord fileRecord,
			ImageRecord imageRecord, int tileX, int tileY,
			TileRecord tileRecord,
			int dataX, int dataY, int dataWidth, int dataHeight,
			ImageSampleModel sampleModel, ImageSampleRaster raster, RasterCursor cursor) throws Exception {
		// Fill passed data array
		final double val = Numbers.longBitsToDouble(tileRecord.getCompressionInfo());
		// Fill data
		RasterTools.fillPart(raster, cursor.getX(), cursor.getY(), dataWidth, dataHeight, SampleValue.create(val));
	}
}
