/*
 * Deflates tile data with a zlib header. The int path builds raw bytes with
 * MapCompressed.encodeRaw and reads them back through MapCompressed.decodeRaw, and the raster path
 * reuses Uncompressed.toByteRaster and decodeTileToRaster. Unlike Uncompressed, neither compress
 * method checks maxSize. Each call allocates its own buffers rather than sharing a per-thread
 * stream. The compressed bytes are kept in the stream and compression info is 0.
 */
package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.Compressions;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.util.Properties;

/**
 * Compression type 5, deflate, include zlib header
 *
 */
public final class ZLIBCompressed implements Compression {

	public static final int TYPE = 5;
	private Statistics statistics = new Statistics();

	/**
	 * Create
	 */
	public ZLIBCompressed() {
		super();
	}

	public final int getCompressionType() {
		return TYPE;
	}

	/**
	 * Returns false, because the deflated bytes are kept in the stream.
	 */
	public final boolean usesCompressionInfo(int type) {
		return false;
	}

	public final Statistics getStatistics() {
		return this.statistics;
	}

	public final CompressionRecord compress(OIFWriteOptions options,
			Properties properties, FileRecord fileRecord, ImageRecord imageRecord, int[] data, int dataWidth, int dataHeight, int maxSize) throws Exception {
		// Get uncompressed
		final ArrayOutputStream rawOut = new ArrayOutputStream(1024);
		// Raw bytes are written into a buffer that starts at 1024 bytes and holds the same layout
		// MapCompressed uses.
		MapCompressed.encodeRaw(rawOut, fileRecord, options, data, dataWidth, dataHeight);
		// Encode
		final byte[] b = Compressions.encodeZLIB(rawOut.getArray(), 0, rawOut.getSize(), false, true);
		// The compressed array is wrapped with its full length as the stream content.
		final ArrayOutputStream out = new ArrayOutputStream(b, b.length);
		return new CompressionRecord(TYPE, 0L, out);
	}

	public void decompress(RandomItemInput in, FileRecord fileRecord,
			ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord,
			int dataX, int dataY, int dataWidth, int dataHeight, int[] data,
			int dataOffset, int dataStride) throws Exception {
		// Read complete tile
		final long dataLocation = tileRecord.getDataLocation();
		final int dataSize = tileRecord.getDataSize();
		final byte[] ba;
		{
			// Reads the stored deflated bytes for the whole tile.
			ba = in.readPart(dataLocation, dataSize, "ZLIB tile").toByteArray();
		}
		final int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
		final int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);
		// Fetch relevant properties
		final int pixelSize = fileRecord.getBitsPerPixel();
		// Pixel sizes other than 32, 24, 8 and 1 are rejected before any decompression.
		if (pixelSize == 32 || pixelSize == 24 || pixelSize == 8 || pixelSize == 1) {
			// uses same decoding scheme as MapCompressed
			final byte[] decomp = Compressions.decodeZLIB(ba, 0, dataSize);
			// decodeRaw does the windowing into data with the given offset and stride.
			MapCompressed.decodeRaw(fileRecord, imageRecord, tileX, tileY, dataX, dataY, dataWidth, dataHeight, data, dataOffset, dataStride, decomp);
		} else {
			throw new RuntimeException("ZLIBCompressed : Unsupported pixel size " + pixelSize);
		}
	}

	public final CompressionRecord compressRaster(OIFWriteOptions options,
			Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			ImageSampleModel sampleModel, ImageSampleRaster raster, int maxSize) throws Exception {
		// Convert to uncompressed tile data
		final ByteRaster byteRaster = Uncompressed.toByteRaster(raster, sampleModel);
		// Encode
		final byte[] b = Compressions.encodeZLIB(byteRaster.getByteBuffer(), 0, byteRaster.getByteBufferSize(), false, true);
		final ArrayOutputStream out = new ArrayOutputStream(b, b.length);
		return new CompressionRecord(TYPE, 0L, out);
	}

	/**
	 * Reads and inflates the whole tile, then copies the requested window into raster at the
	 * cursor position, as for uncompressed raster tiles.
	 */
	public void decompressRaster(RandomItemInput in, FileRecord fileRecord,
			ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord,
			int dataX, int dataY, int dataWidth, int dataHeight,
			ImageSampleModel sampleModel, ImageSampleRaster raster, RasterCursor cursor) throws Exception {
		// Read complete tile
		final long dataLocation = tileRecord.getDataLocation();
		final int dataSize = tileRecord.getDataSize();
		final byte[] ba;
		{
			ba = in.readPart(dataLocation, dataSize, "ZLIB tile").toByteArray();
		}
		// Decompress
		final byte[] decomp = Compressions.decodeZLIB(ba, 0, dataSize);
		// Decode as uncompressed raster data
		Uncompressed.decodeTileToRaster(imageRecord, tileX, tileY, decomp, dataX, dataY, dataWidth, dataHeight, sampleModel, raster, cursor);
	}
}
