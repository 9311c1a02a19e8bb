package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.FastPixelGrabber;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * Tile compression using JPEG.
 * Supports only 24-bit RGB tiles, when lossy compression is allowed.
 *
 */
public final class JPEGCompressed implements Compression {

	/** This compression type */
	public static final int TYPE = 3;

	/** Statistics */
	private Statistics statistics = new Statistics();

	/** Thread-local output stream */
	private ThreadLocal<ArrayOutputStream> threadStream = new ThreadLocal<ArrayOutputStream>();

	/**
	 * Constructor.
	 */
	public JPEGCompressed() {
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
		// Tile records written by this coder always carry 0 as compression info.
		return false;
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
		// instance never write into the same stream. reset drops the previous tile's bytes, which
		// must already have been written out.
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

		// check color depth
		if (bpp == 24) {
		}
		else {
			// Tests the file's bit depth, not the tile bit depth the manager used to pick this
			// coder. Anything other than 24 returns a failed record, which the manager skips.
			return new CompressionRecord();
		}

		// is not allowed
		if (!options.isLossyAllowed()) {
			// Checked again here because an explicit allowed-coder list can include JPEG even when
			// the lossy option is off.
			return new CompressionRecord();
		}

		// default quality
		float quality = 0.8f;

		// get lossy quality, 0-2 and convert to 0.0-1.0
		int lossyQuality = options.getLossyQuality();
		// A lower lossyQuality gives higher JPEG quality: 0 gives 0.9, 1 gives 0.8 and 2 gives
		// 0.6. Any other value keeps 0.8.
		if (lossyQuality == 2) {
			quality = 0.6f;
		}
		else if (lossyQuality == 1) {
			quality = 0.8f;
		}
		else if (lossyQuality == 0) {
			quality = 0.9f;
		}

		// get additional property, has higher priority
		String qualityValue = Strings.getProperty(additionalProperties, "JPEGQuality", null);
		// A JPEGQuality property is a percentage from 10 to 100 and overrides the option; for
		// example, "75" gives 0.75. Values outside the range, and text that parses to the 0.0
		// default, are ignored.
		if (qualityValue != null) {
			double check = Numbers.getDouble(qualityValue, 0.0);
			if (check >= 10.0 && check <= 100.0) {
				quality = (float) (check / 100.0);
			}
		}

		BufferedImage img = BufferedImageFactory.createRGBInt(width, height, data, false);
		ImageUtil.encodeJPEG(img, quality, ms);
		// bestSize is not used, so the full JPEG is produced even when it cannot beat the current
		// best.
		return new CompressionRecord(TYPE, 0L, ms);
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
		byte[] tempMem = in.readPart(location, size, "JPG tile").toByteArray();
		BufferedImage image = ImageUtil.decodeJPEG(tempMem, 0, size);

		// check image dimension
		int acctualWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
		int acctualHeight = imageRecord.getTileHeightAtXY(tileX, tileY);
		// The decoded size must equal the tile size the image record gives for (tileX, tileY). Any
		// mismatch throws instead of copying a partial region, and startX and startY are relative
		// to the tile.
		if (image.getWidth() == acctualWidth && image.getHeight() == acctualHeight) {
			FastPixelGrabber.getRGB(image, startX, startY, readWidth, readHeight, data, offset, scanSize);
		}
		else {
			throw new RuntimeException("JPEGCompressed : Decompressed image has size (" + image.getWidth() + "," + image.getHeight() + "), expected (" + acctualWidth + "," + acctualHeight + ")");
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
		throw new RuntimeException("JPEGCompressed : JPEG raster compression not implemented");
	}

}
