package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.FastPixelGrabber;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Tile compression using PNG.
 * Supports 8-bit per channel.
 * 
 */
public final class PNGCompressed implements Compression {
	
	/** This compression type */
	public static final int TYPE = 6;
	
	/** Statistics */
	private Statistics statistics = new Statistics();
	
	/** Thread-local output stream */
	private ThreadLocal<ArrayOutputStream> threadStream = new ThreadLocal<ArrayOutputStream>();
	
	/**
	 * Constructor.
	 */
	public PNGCompressed() {
	}
	
	/**
	 * Gets how tile was compressed.
	 * @return The compression type, as stored on file.
	 */
	@Override
	public final int getCompressionType() {
		return TYPE;
	}
	
	/**
	 * Checks if the compression scheme uses compressionInfo data.
	 * @param compressionInfo The compression info as stored in tile records.
	 * @return Can be used.
	 */
	@Override
	public final boolean usesCompressionInfo(int compressionInfo) {
		// Only the lowest bit decides: 0 or 2 gives false, 1 or 3 gives true.
		return (compressionInfo & 1) != 0;
	}
	
	/**
	 * Gets the compression statistics.
	 * @return The statistics, as stored for the compression scheme associated with the compressor.
	 */
	@Override
	public final Statistics getStatistics() {
		return statistics;
	}
	
	/**
	 * Compresses an image tile.
	 * @param options The options used to write the file.
	 * @param additionalProperties Additional properties.
	 * @param fileRecord The Raster properties.
	 * @param imageRecord The image description.
	 * @param data Tile data to encode.
	 * @param width Tile width.
	 * @param height Tile height.
	 * @param bestSize Smallest size found so far, -1 if none.
	 * @return The new compression scheme, {@link CompressionRecord#hasFailed()} will be true if compression failed.
	 * @throws Exception On error.
	 */
	@Override
	public final CompressionRecord compress(OIFWriteOptions options, Properties additionalProperties, FileRecord fileRecord, ImageRecord imageRecord, int[] data, int width, int height, int bestSize) throws Exception {
		// One buffer per thread is reused across tiles, so concurrent calls on this shared
		// instance never share a stream. reset discards the previous tile's bytes.
		ArrayOutputStream ms = threadStream.get();
		if (ms == null) {
			ms = new ArrayOutputStream();
			threadStream.set(ms);
		}
		else {
			ms.reset();
		}
		
		// get bits per pixel
		int bpp = fileRecord.getBitsPerPixel();
		
		BufferedImage img;
		
		// check color depth
		if (bpp == 24) {
			// The bit depth comes from the file record, not the tile. 24 bits builds an RGB image
			// and 32 bits an ARGB image; other depths return a failed record, which the manager
			// skips.
			img = BufferedImageFactory.createRGBInt(width, height, data, false);
		}
		else if (bpp == 32) {
			img = BufferedImageFactory.createARGBInt(width, height, data, false);
		}
		else {
			return new CompressionRecord();
		}
		
		// write image (returns false if no PNG writer is registered)
		boolean failed = !ImageIO.write(img, "png", ms);
		if (failed) {
			// The manager catches this, logs it and tries the remaining coders, so a missing
			// writer only drops PNG as a candidate for the tile.
			throw new RuntimeException("PNGCompressed : Failed to find the ImageIO PNG compressor");
		}
		
		// encode Raster min-max
		long compressionInfo = 0L;
		// Min-max info is computed from the uncompressed pixels only when the RGB raster option is
		// set; otherwise the info stays 0.
		if (options.getRGBRaster()) {
			double[] rgbMinMax = TileRecord.calculateRGBRasterMinMax(data, width, height);
			compressionInfo = TileRecord.encodeRGBRasterMinMaxInfo(rgbMinMax);
		}
		
		// bestSize is ignored, so the full PNG is always produced.
		return new CompressionRecord(TYPE, compressionInfo, ms);
	}
	
	/**
	 * Decompresses an image tile.
	 * @param in The input to read the tile data from.
	 * @param fileRecord The Raster properties.
	 * @param imageRecord The image description.
	 * @param tileX Tile coordinate horizontal position, left to right.
	 * @param tileY Tile coordinate vertical position (row index), top to bottom.
	 * @param tileRecord The tile description.
	 * @param startX The start x position to read from the tile.
	 * @param startY The start y position to read from the tile.
	 * @param readWidth The tile width to read.
	 * @param readHeight The tile height to read.
	 * @param data Tile data to decode into.
	 * @param offset Offset into the output data.
	 * @param scanSize Scan line size of the output data.
	 * @throws Exception On error.
	 */
	@Override
	public final void decompress(RandomItemInput in, FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord, int startX, int startY, int readWidth, int readHeight, int[] data, int offset, int scanSize) throws Exception {
		long location = tileRecord.getDataLocation();
		int size = tileRecord.getDataSize();
		
		// Reads exactly the recorded size from the recorded location.
		byte[] tempMem = in.readPart(location, size, "PNG tile").toByteArray();
		
		// read image into memory (returns null if no reader can decode the data)
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(tempMem, 0, size));
		// ImageIO.read gives null when no installed reader recognises the bytes, so null becomes
		// an error that reports the location and size.
		if (image == null) {
			throw new RuntimeException("PNGCompressed : Failed to read PNG tile at " + location + " size " + size);
		}
		
		// check image dimension
		int acctualWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
		int acctualHeight = imageRecord.getTileHeightAtXY(tileX, tileY);
		// The decoded size must equal the tile size the image record gives for (tileX, tileY), and
		// any mismatch throws. startX and startY are relative to the tile.
		if (image.getWidth() == acctualWidth && image.getHeight() == acctualHeight) {
			FastPixelGrabber.getRGB(image, startX, startY, readWidth, readHeight, data, offset, scanSize);
		}
		else {
			throw new RuntimeException("PNGCompressed : Decompressed image has size (" + image.getWidth() + "," + image.getHeight() + "), expected (" + acctualWidth + "," + acctualHeight + ")");
		}
	}
	
	/**
	 * Compresses an image tile; not supported for Raster data.
	 * @param options The options used to write the file.
	 * @param additionalProperties Additional properties.
	 * @param fileRecord The Raster properties.
	 * @param imageRecord The image description.
	 * @param sampleModel Sample model of the tiles.
	 * @param data Raster data to compress.
	 * @param bestSize Smallest size found so far, -1 if none.
	 * @return A failed compression record.
	 * @throws Exception On error.
	 */
	@Override
	public final CompressionRecord compressRaster(OIFWriteOptions options, Properties additionalProperties, FileRecord fileRecord, ImageRecord imageRecord, ImageSampleModel sampleModel, ImageSampleRaster data, int bestSize) throws Exception {
		// A failed record makes the raster search move on to the next coder.
		return new CompressionRecord();
	}
	
	/**
	 * Decompresses an image tile to Raster data; not supported.
	 * @param in The input to read the tile data from.
	 * @param fileRecord The Raster properties.
	 * @param imageRecord The image description.
	 * @param tileX Tile coordinate horizontal position, left to right.
	 * @param tileY Tile coordinate vertical position (row index), top to bottom.
	 * @param tileRecord The tile description.
	 * @param startX The start x position to read from the tile.
	 * @param startY The start y position to read from the tile.
	 * @param readWidth The tile width to read.
	 * @param readHeight The tile height to read.
	 * @param sampleModel Sample model of the tiles.
	 * @param data Tile data to decode into.
	 * @param rc Raster cursor for the decoded data.
	 * @throws Exception Always.
	 */
	@Override
	public final void decompressRaster(RandomItemInput in, FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord, int startX, int startY, int readWidth, int readHeight, ImageSampleModel sampleModel, ImageSampleRaster data, RasterCursor rc) throws Exception {
		throw new RuntimeException("PNGCompressed : PNG raster compression not implemented");
	}
	
}
