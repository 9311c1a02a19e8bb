/*
 * Stores image tiles as raw, uncompressed bytes, for two data paths: packed int pixels
 * (compress/decompress) and sample rasters (compressRaster/decompressRaster). On the int path the
 * file's bits per pixel picks the byte layout. A pixel takes 4 bytes, 3 bytes or one palette-index
 * byte, or at one bit per pixel the bits are packed most significant first. The decoder reads that
 * same layout back from the tile's stored location and copies a sub-rectangle into a strided
 * array. The raster path copies samples into a ByteRaster through toByteRaster and writes its
 * buffer. decodeTileToRaster wraps the stored bytes in a ByteRaster again to copy samples out, and
 * ZLIBCompressed reuses both static helpers.
 */
package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.bitsource.DefaultBitSource;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.util.ColorMap;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.util.Properties;

/**
 * Compression type 1, uncompressed
 *
 */
public final class Uncompressed implements Compression {

	/**
	 * Type id returned by getCompressionType and stored in each CompressionRecord built here.
	 */
	public static final int TYPE = 1;
	private Statistics statistics = new Statistics();
	/**
	 * One output stream per thread, so concurrent compress calls on a shared instance never write
	 * into the same stream, while calls on one thread reuse it.
	 */
	private ThreadLocal<ArrayOutputStream> streamCache = new ThreadLocal<ArrayOutputStream>();

	/**
	 * Create
	 */
	public Uncompressed() {
		super();
	}

	public final int getCompressionType() {
		return TYPE;
	}

	/**
	 * Returns false whatever the type, because the tile's content is carried in the stream and the
	 * records built here pass 0 as compression info.
	 */
	public final boolean usesCompressionInfo(int type) {
		return false;
	}

	public final Statistics getStatistics() {
		return this.statistics;
	}

	public final CompressionRecord compress(OIFWriteOptions options,
			Properties properties, FileRecord fileRecord, ImageRecord imageRecord, int[] data, int dataWidth, int dataHeight, int maxSize) throws Exception {
		ArrayOutputStream out;
		{
			// The first call on a thread creates and caches the stream, and later calls reset the
			// cached one so that earlier tile bytes are dropped.
			ArrayOutputStream tmp = this.streamCache.get();
			if (tmp == null) {
				tmp = new ArrayOutputStream();
				this.streamCache.set(tmp);
			} else {
				tmp.reset();
			}
			out = tmp;
		}
		// Fetch relevant properties
		final int pixelSize = fileRecord.getBitsPerPixel();
		// Check size
		final int byteSize;
		{
			// Size is rounded up to whole bytes. For example, 10x10 pixels at 24 bits is 2400
			// bits, so ((2400-1)/8)+1 = 300 bytes, and 3x2 pixels at 1 bit is 6 bits, giving 1
			// byte.
			final int bitSize = dataWidth * dataHeight * pixelSize;
			byteSize = ((bitSize - 1) / 8) + 1;
		}
		// A negative maxSize means no limit. Otherwise a tile larger than maxSize yields an empty
		// CompressionRecord instead of data.
		if (maxSize >= 0) {
			if (maxSize < byteSize) {
				return new CompressionRecord();
			}
		}
		// Encode by size
		if (pixelSize == 32) {
			int i = 0;
			// Write all
			for (int y = 0; y < dataHeight; y++) {
				for (int x = 0; x < dataWidth; x++) {
					final int abgr = data[i];
					// Bytes go out from the top down (bits 24-31, 16-23, 8-15, 0-7), the order in
					// which the 32-bit decoder rebuilds a, r, g, b.
					out.write(abgr >> 24);
					out.write(abgr >> 16);
					out.write(abgr >> 8);
					out.write(abgr);
					i++;
				}
			}
		} else if (pixelSize == 24) {
			int i = 0;
			// Write all
			for (int y = 0; y < dataHeight; y++) {
				for (int x = 0; x < dataWidth; x++) {
					final int abgr = data[i];
					// The top byte is dropped, so only three bytes per pixel are stored, and the
					// 24-bit decoder sets alpha to 0xFF.
					out.write(abgr >> 16);
					out.write(abgr >> 8);
					out.write(abgr);
					i++;
				}
			}
		} else if (pixelSize == 8) {
			// Get color map
			int[] colorMap = fileRecord.getColorMap();
			if (colorMap == null) {
				throw new RuntimeException("Uncompressed : Expected color map for pixel size " + pixelSize);
			}
			int colorMapSize = fileRecord.getColorCount();
			int i = 0;
			// Write all
			for (int y = 0; y < dataHeight; y++) {
				for (int x = 0; x < dataWidth; x++) {
					final int abgr = data[i];
					// Each pixel becomes a single byte holding its position in the first
					// colorMapSize palette entries, which the 8-bit decoder looks up again in the
					// file's colour map.
					out.write(ColorMap.indexOf(abgr, colorMap, colorMapSize));
					i++;
				}
			}
		} else if (pixelSize == 1) {
			final int threshold = options.getThreshold();
			// The threshold applies to the average channel, so it is tripled to compare against
			// r+g+b. For example, threshold 128 gives 384, and pixel (200,100,100) sums to 400,
			// which sets the bit.
			final int abgrThreshold = threshold * 3;
			// Buffer
			int buffer = 0;
			int bufferIndex = 0;
			int i = 0;
			// Write all
			for (int y = 0; y < dataHeight; y++) {
				for (int x = 0; x < dataWidth; x++) {
					// Fetch pixel, bit
					final int abgr = data[i];
					final int r = (abgr >> 16) & 0xFF;
					final int g = (abgr >> 8) & 0xFF;
					final int b = abgr & 0xFF;
					final int sum = r + g + b;
					final boolean bit = (sum >= abgrThreshold);
					// Fill buffer
					if (bufferIndex == 8) {
						out.write(buffer);
						buffer = 0;
						bufferIndex = 0;
					}
					// Write bit
					{
						// New bits enter at the low end and earlier bits move up, so the first
						// pixel ends in the most significant bit.
						buffer = buffer << 1;
						if (bit) {
							buffer = buffer | 0x01;
						}
						bufferIndex++;
					}
					i++;
				}
			}
			// Write remainder of buffer
			if (bufferIndex > 0) {
				// Leftover bits are shifted to the top of the last byte, so 3 bits 101 become
				// 10100000. Rows are not padded, so bits run on across row ends.
				out.write(buffer << (8 - bufferIndex));
			}
		} else {
			throw new RuntimeException("Uncompressed : Unsupported pixel size " + pixelSize);
		}
		// Compression info is 0, since the pixels travel in the stream.
		return new CompressionRecord(TYPE, 0L, out);
	}

	public void decompress(RandomItemInput in, FileRecord fileRecord,
			ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord,
			int dataX, int dataY, int dataWidth, int dataHeight, int[] data,
			int dataOffset, int dataStride) throws Exception {
		// Read complete tile
		final byte[] buffer;
		{
			// The whole stored tile is read, even when only a window of it is requested.
			byte[] tmpBuffer = in.readPart(tileRecord.getDataLocation(), tileRecord.getDataSize(), "Uncompressed tile").toByteArray();
			buffer = tmpBuffer;
		}
		// The tile's width is the length of a stored row, which sets the start offset and the step
		// between rows.
		final int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
		final int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);
		// Fetch relevant properties
		final int pixelSize = fileRecord.getBitsPerPixel();
		// Decode to ARGB depending on size
		if (pixelSize == 32) {
			// Decode ARGB non-colormap
			int i = ((dataY * tileWidth) + dataX) * 4;
			// The read offset starts at ((dataY*tileWidth)+dataX)*4. After each window row it
			// skips the rest of the stored row, so with tileWidth 64 and dataWidth 16 it skips
			// (64-16)*4 = 192 bytes.
			final int tileOffMax = (tileWidth - dataWidth) * 4;
			// Moves the destination from the end of a copied row to the start of the next one
			// within dataStride.
			final int dataOff = dataStride - dataWidth;
			// Write all
			for (int y = 0; y < dataHeight; y++) {
				for (int x = 0; x < dataWidth; x++) {
					final int a = ((int)buffer[i]) & 0xFF;
					final int r = ((int)buffer[i + 1]) & 0xFF;
					final int g = ((int)buffer[i + 2]) & 0xFF;
					final int b = ((int)buffer[i + 3]) & 0xFF;
					data[dataOffset] = (a << 24) | (r << 16) | (g << 8) | b;
					i += 4;
					dataOffset++;
				}
				i += tileOffMax;
				dataOffset += dataOff;
			}
		} else if (pixelSize == 24) {
			// Decode RGB non-colormap
			int i = ((dataY * tileWidth) + dataX) * 3;
			final int tileOffMax = (tileWidth - dataWidth) * 3;
			final int dataOff = dataStride - dataWidth;
			// Write all
			for (int y = 0; y < dataHeight; y++) {
				for (int x = 0; x < dataWidth; x++) {
					final int r = ((int)buffer[i]) & 0xFF;
					final int g = ((int)buffer[i + 1]) & 0xFF;
					final int b = ((int)buffer[i + 2]) & 0xFF;
					// Alpha is forced opaque because 24-bit tiles store none.
					data[dataOffset] = 0xFF000000 | (r << 16) | (g << 8) | b;
					i += 3;
					dataOffset++;
				}
				i += tileOffMax;
				dataOffset += dataOff;
			}
		} else if (pixelSize == 8) {
			// Fetch color map
			final int[] colorMap = fileRecord.getColorMap();
			if (colorMap == null) {
				throw new RuntimeException("Uncompressed : Expected color map for pixel size " + pixelSize);
			}
			// With one byte per pixel, the pixel index is also the byte offset.
			int i = (dataY * tileWidth) + dataX;
			final int tileOffMax = tileWidth - dataWidth;
			final int dataOff = dataStride - dataWidth;
			// Write all
			for (int y = 0; y < dataHeight; y++) {
				for (int x = 0; x < dataWidth; x++) {
					final int index = ((int)buffer[i]) & 0xFF;
					// An unsigned byte limits the index to 0..255, and the colour comes straight
					// from the file's colour map.
					data[dataOffset] = colorMap[index];
					i++;
					dataOffset++;
				}
				i += tileOffMax;
				dataOffset += dataOff;
			}
		} else if (pixelSize == 1) {
			// Fetch colors
			final int[] colorMap;
			{
				final int[] tmpColorMap = fileRecord.getColorMap();
				if (tmpColorMap == null) {
					throw new RuntimeException("Uncompressed : Expected color map for pixel size " + pixelSize);
				}
				colorMap = tmpColorMap;
			}
			final int color1;
			final int color2;
			{
				// Bit 0 maps to the first colour-map entry and bit 1 to the second. The encoder
				// sets the bit for pixels at or above the threshold.
				color1 = colorMap[0];
				color2 = colorMap[1];
			}
			// Get bit offset
			int i = (dataY * tileWidth) + dataX;
			// At one bit per pixel, i counts both pixels and bit positions.
			final int dataOff = dataStride - dataWidth;
			// Bit loop
			for (int y = 0; y < dataHeight; y++) {
				// A fresh bit source at position i is built for each row, because stored rows are
				// not byte-aligned.
				final DefaultBitSource bs = new DefaultBitSource(buffer, 1, i);
				for (int x = 0; x < dataWidth; x++) {
					final int bit = bs.next();
					final int abgr = (bit == 0) ? color1 : color2;
					data[dataOffset] = abgr;
					dataOffset++;
				}
				// Moves i by a full stored row of tileWidth bits to reach the next row's first
				// requested pixel.
				i += tileWidth;
				dataOffset += dataOff;
			}
		} else {
			throw new RuntimeException("Uncompressed : Unsupported pixel size " + pixelSize);
		}
	}

	/**
	 * Copies every sample of every pixel from the raster into a new ByteRaster of the same size,
	 * laid out by the given sample model and keeping the source colour model. The sample count
	 * comes from the target model.
	 */
	static ByteRaster toByteRaster(ImageSampleRaster raster, ImageSampleModel sampleModel) {
		ImageSampleModel sourceSampleModel = raster.getSampleModel();
		int width = raster.getWidth();
		int height = raster.getHeight();
		int samplesPerPixel = sampleModel.getSamplesPerPixel();
		ByteRaster byteRaster = new ByteRaster(sampleModel, raster.getColorModel(), width, height, null);
		RasterCursor cur = byteRaster.createCursor();
		RasterCursor srcCur = raster.createCursor();
		SampleValue sampleValue = SampleValue.create(0.0d);
		SpecialSamples specialSamples = new SpecialSamples();
		// Write
		for (int y = 0; y < height; y++) {
			// Both cursors are placed at the start of each row rather than relying on next() to
			// wrap.
			srcCur.setPosition(0, y);
			cur.setPosition(0, y);
			for (int x = 0; x < width; x++) {
				for (int sample = 0; sample < samplesPerPixel; sample++) {
					// One SampleValue and one SpecialSamples object are reused to carry each
					// sample from source to target.
					raster.getSample(srcCur, sample, sampleValue, specialSamples);
					byteRaster.setSample(cur, sample, sampleValue, specialSamples);
				}
				srcCur.next();
				cur.next();
			}
		}
		return byteRaster;
	}

	public final CompressionRecord compressRaster(OIFWriteOptions options,
			Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			ImageSampleModel sampleModel, ImageSampleRaster raster, int maxSize) throws Exception {
		ArrayOutputStream out;
		{
			ArrayOutputStream tmp = this.streamCache.get();
			if (tmp == null) {
				tmp = new ArrayOutputStream();
				this.streamCache.set(tmp);
			} else {
				tmp.reset();
			}
			out = tmp;
		}
		// Fetch relevant properties
		final int rasterWidth = raster.getWidth();
		final int rasterHeight = raster.getHeight();
		final int byteSize;
		{
			final int samplesPerPixel = sampleModel.getSamplesPerPixel();
			// Byte size is width x height x samples x bytes per sample, so 256x256 pixels with one
			// 16-bit sample gives 131072 bytes. The same figure bounds the write below.
			byteSize = rasterWidth * rasterHeight * samplesPerPixel * (sampleModel.getBitsPerSample() >> 3);
		}
		// Same limit as compress: a negative maxSize means no limit, and an oversized tile gives
		// an empty record.
		if (maxSize >= 0) {
			if (maxSize < byteSize) {
				return new CompressionRecord();
			}
		}
		// Encode value array
		final ByteRaster byteRaster = toByteRaster(raster, sampleModel);
		// Write
		out.write(byteRaster.getByteBuffer(), 0, byteSize);
		// The ByteRaster is closed only after its buffer has been copied into the stream.
		byteRaster.close();
		// Create compression record
		return new CompressionRecord(TYPE, 0L, out);
	}

	/**
	 * Treats data as a full tile laid out by sampleModel and copies the window starting at (dataX,
	 * dataY), of size dataWidth x dataHeight, into raster from the cursor's current position. The
	 * cursor is left after the last copied pixel.
	 */
	static void decodeTileToRaster(ImageRecord imageRecord, int tileX, int tileY, byte[] data,
			int dataX, int dataY, int dataWidth, int dataHeight,
			ImageSampleModel sampleModel, ImageSampleRaster raster, RasterCursor cursor) {
		final int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
		final int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);
		// Create buffer raster
		final ByteRaster buffer = new ByteRaster(sampleModel, null, tileWidth, tileHeight, data);
		final RasterCursor bufferCursor = buffer.createCursor();
		// Get parameters
		final int samplesCount = sampleModel.getSamplesPerPixel();
		// The cursor's start is captured before the loop, so each row restarts at the same x and
		// one y further down.
		final int dataOffsetX = cursor.getX();
		final int dataOffsetY = cursor.getY();
		final SampleValue sampleValue = SampleValue.create(0.0d);
		final SpecialSamples specialSamples = new SpecialSamples();
		// Fill data
		for (int y = 0; y < dataHeight; y++) {
			bufferCursor.setPosition(dataX, dataY + y);
			cursor.setPosition(dataOffsetX, dataOffsetY + y);
			for (int x = 0; x < dataWidth; x++) {
				// Get pixel
				for (int i = 0; i < samplesCount; i++) {
					buffer.getSample(bufferCursor, i, sampleValue, specialSamples);
					raster.setSample(cursor, i, sampleValue, specialSamples);
				}
				// Increase offsets
				bufferCursor.next();
				// Step
				cursor.next();
			}
		}
	}

	/**
	 * Reads the tile's stored bytes and hands them to decodeTileToRaster with the same window and
	 * cursor.
	 */
	public void decompressRaster(RandomItemInput in, FileRecord fileRecord,
			ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord,
			int dataX, int dataY, int dataWidth, int dataHeight,
			ImageSampleModel sampleModel, ImageSampleRaster raster, RasterCursor cursor) throws Exception {
		// Read tile
		final byte[] buffer;
		{
			final byte[] tmpBuffer = in.readPart(tileRecord.getDataLocation(), tileRecord.getDataSize(), "Uncompressed tile").toByteArray();
			buffer = tmpBuffer;
		}
		// Decode
		decodeTileToRaster(imageRecord, tileX, tileY, buffer, dataX, dataY, dataWidth, dataHeight, sampleModel, raster, cursor);
	}
}
