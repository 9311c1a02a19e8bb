package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.Strings;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.io.OutputStream;
import java.util.Properties;

/**
 * This class manages compression of tiles.
 * It provides access to all compressors.
 *
 */
public final class CompressionManager {

	/**
	 * Gets the tile compression scheme based on type.
	 * @param compressionType The type.
	 * @return The compressor, null if not supported.
	 */
	public static Compression getCodec(int compressionType) {
		// Each call builds a fresh coder whose statistics are separate from those of the instances
		// a CompressionManager holds.
		if (compressionType == JPEGCompressed.TYPE) {
			return new JPEGCompressed();
		}
		else if (compressionType == MapCompressed.TYPE) {
			return new MapCompressed();
		}
		else if (compressionType == PNGCompressed.TYPE) {
			return new PNGCompressed();
		}
		else if (compressionType == Uncompressed.TYPE) {
			return new Uncompressed();
		}
		else if (compressionType == Uniform.TYPE) {
			return new Uniform();
		}
		else if (compressionType == ZLIBCompressed.TYPE) {
			return new ZLIBCompressed();
		}
		// Any type not listed, including 0 and negative values, yields null, so callers must check
		// the result before use.
		return null;
	}

	/** All-purpose default tile coders. */
	private Compression[] defaultCoders;

	/** Lossy coders. */
	private Compression[] lossyCoders;

	/** Raster coders. */
	private Compression[] rasterCoders;

	/** All tile coders. */
	private Compression[] allCoders;

	/**
	 * Selects the compressors to attempt encoding the tile.
	 * @param fileRecord The Raster properties.
	 * @param tileBitsPerPixel Data format of the tile, in bits per pixel.
	 * @param options The options used to write the file.
	 * @return List of coders.
	 */
	private Compression[] selectCoders(FileRecord fileRecord, int tileBitsPerPixel, OIFWriteOptions options) {

		// check if list of coders was set explicitly
		if (options.getAllowedCoders() != null) {
			// An explicit list wins over every other rule, including the raster flag and the bit
			// depth. An empty list means no coder is tried, and compress then throws.
			return options.getAllowedCoders();
		}

		// check if the Raster has the Raster flag
		if (fileRecord.isTypeRaster()) {
			// Raster files never get lossy coding, whatever the bit depth or lossy option.
			return rasterCoders;
		}

		// check if the Raster is correct for lossy coders
		boolean canUseLossy = false;

		// check color type
		if (tileBitsPerPixel == 24) {
			// can use lossy compression
			if (options.isLossyAllowed()) {
				// Lossy coding needs both 24 bits per pixel and the lossy option; 32-bit tiles
				// keep the default coders even when lossy is allowed.
				canUseLossy = true;
			}
		}

		// filter only available coders
		if (canUseLossy) {
			// The lossy list has no ZLIB entry, so if JPEG fails for a tile only Uniform remains.
			return lossyCoders;
		}
		// PNG and MapCompressed are in no list chosen here; they are used for writing only through
		// an explicit allowed-coder list.
		return defaultCoders;
	}

	/**
	 * Constructor.
	 */
	public CompressionManager() {

		// default coding
		defaultCoders = new Compression[2];
		// Every list holds its own instances, so a Uniform in defaultCoders keeps statistics apart
		// from the one in lossyCoders or rasterCoders. Uniform comes first in each list because a
		// zero-byte result ends the search, and on equal sizes the earlier coder is kept.
		defaultCoders[0] = new Uniform();
		defaultCoders[1] = new ZLIBCompressed();

		// lossy allowed
		lossyCoders = new Compression[2];
		lossyCoders[0] = new Uniform();
		lossyCoders[1] = new JPEGCompressed();

		// support raster
		rasterCoders = new Compression[3];
		rasterCoders[0] = new Uniform();
		rasterCoders[1] = new ZLIBCompressed();
		rasterCoders[2] = new Uncompressed();

		// allow decompression of any type
		allCoders = new Compression[6];
		// Decoding looks only in this list, so a type written by a coder missing here cannot be
		// read back. These instances are never used for encoding, so reading leaves write
		// statistics unchanged.
		allCoders[0] = new Uniform();
		allCoders[1] = new MapCompressed();
		allCoders[2] = new ZLIBCompressed();
		allCoders[3] = new JPEGCompressed();
		allCoders[4] = new PNGCompressed();
		allCoders[5] = new Uncompressed();
	}

	/**
	 * Resets compression statistics.
	 * @param fileRecord The Raster properties.
	 * @param sampleModel The tiles sample model.
	 * @param tileBitsPerPixel Tile bits per pixel.
	 * @param options The options used to write the file.
	 */
	public final void resetStatistics(FileRecord fileRecord, ImageSampleModel sampleModel, int tileBitsPerPixel, OIFWriteOptions options) {
		// The list is picked by the same rules as compression, so the arguments must match those
		// used while writing, or the statistics of another list are reset. The sample model is not
		// used.
		Compression[] coders = selectCoders(fileRecord, tileBitsPerPixel, options);
		for (int i = 0; i < coders.length; i++) {
			coders[i].getStatistics().reset();
		}
	}

	/**
	 * Prints compression statistics.
	 * @param fileRecord The Raster properties.
	 * @param sampleModel The tiles sample model.
	 * @param tileBitsPerPixel Tile bits per pixel.
	 * @param options The options used to write the file.
	 */
	public final void printStatistics(FileRecord fileRecord, ImageSampleModel sampleModel, int tileBitsPerPixel, OIFWriteOptions options) {
		// Same selection rule as resetStatistics, so the same arguments are needed to print the
		// statistics that were collected.
		Compression[] coders = selectCoders(fileRecord, tileBitsPerPixel, options);
		for (int i = 0; i < coders.length; i++) {
			Message.print("CompressionManager","Coder '" + Strings.getClassName(coders[i]) + "' :");
			coders[i].getStatistics().print(tileBitsPerPixel);
		}
	}

	/**
	 * Searches the best compression for the data.
	 * If compression returns something of zero size, the search stops at that coder.
	 * @param options The options used to write the file.
	 * @param additionalProperties Additional properties.
	 * @param fileRecord The Raster properties.
	 * @param imageRecord The image description.
	 * @param tileData Tile data to encode.
	 * @param tileWidth Tile width.
	 * @param tileHeight Tile height.
	 * @param tileBitsPerPixel Data format of the tile, in bits per pixel.
	 * @return Best compressed data, returns null if no coder found.
	 */
	private CompressionRecord findBestCompression(OIFWriteOptions options, Properties additionalProperties, FileRecord fileRecord, ImageRecord imageRecord, int[] tileData, int tileWidth, int tileHeight, int tileBitsPerPixel) throws Exception {
		// Tries every selected coder in order and keeps the strictly smallest output, so earlier
		// coders win ties. A coder that throws is logged and skipped, so one failing coder does
		// not fail the tile.
		CompressionRecord best = null;

		int bestCoder = -1;

		Compression[] coders = selectCoders(fileRecord, tileBitsPerPixel, options);

		for (int i = 0; i < coders.length; i++) {
			// The size to beat is passed so a coder may give up early; -1 means nothing has
			// succeeded yet.
			try {
				// get best data size
				int bestSize = (best == null) ? -1 : best.getCompressionDataSize();

				// encode with given compressor and check size
				CompressionRecord cr = coders[i].compress(options, additionalProperties, fileRecord, imageRecord, tileData, tileWidth, tileHeight, bestSize);
				if (!cr.hasFailed()) {
					if ((best == null) || (cr.getCompressionDataSize() < best.getCompressionDataSize())) {
						best = cr;
						bestCoder = i;

						// found compression that gives 0 bytes, no need to look further
						if (best.getCompressionDataSize() == 0) {
							break;
						}
					}
				}
			}
			catch (Exception ex) {
				Message.printError("CompressionManager",ex,"Error while compressing tile data");
			}
		}

		// update statistics for success
		if (bestCoder >= 0) {
			// Only the winning coder is credited, with the tile's pixel count and its output size.
			// For example, a 256 x 256 tile coded to 1200 bytes adds 65536 pixels and 1200 bytes.
			coders[bestCoder].getStatistics().add(tileWidth * tileHeight, best.getCompressionDataSize());
		}
		return best;
	}

	/**
	 * Compresses an image tile.
	 * @param options The options used to write the file.
	 * @param additionalProperties Additional properties.
	 * @param out The stream receiving the compressed data.
	 * @param fileRecord The Raster properties.
	 * @param imageRecord The image description.
	 * @param tileX Tile coordinate horizontal position, left to right.
	 * @param tileY Tile coordinate vertical position (row index), top to bottom.
	 * @param outTileRecord The tile description, updated with compression info.
	 * @param tileData Tile data to encode.
	 * @param tileWidth Tile width.
	 * @param tileHeight Tile height.
	 * @param tileBitsPerPixel Tile bits per pixel.
	 */
	public final void compress(OIFWriteOptions options, Properties additionalProperties, OutputStream out, FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, TileRecord outTileRecord, int[] tileData, int tileWidth, int tileHeight, int tileBitsPerPixel) throws Exception {
		CompressionRecord cr = findBestCompression(options, additionalProperties, fileRecord, imageRecord, tileData, tileWidth, tileHeight, tileBitsPerPixel);

		// didn't find a compressor
		if (cr == null) {
			// Reached when every selected coder failed or threw, and always when the explicit
			// allowed-coder list is empty.
			throw new RuntimeException("CompressionManager : Found no compressor for tile (" + tileX + "," + tileY + ")");
		}

		// update output record
		outTileRecord.setCompressionType(cr.getCompressionType());
		outTileRecord.setCompressionInfo(cr.getCompressionInfo());

		// write data
		int size = cr.getCompressionDataSize();
		// The size is stored even when it is zero. A zero-size tile writes no bytes and is
		// described only by its compression type and info.
		outTileRecord.setDataSize(size);
		if (size > 0) {
			// Only the first size bytes of the buffer are written, since the backing array may be
			// longer. JPEG and PNG reuse one buffer per thread, so this write must happen before
			// the same coder compresses again on this thread.
			out.write(cr.getCompressionData().getArray(), 0, size);
		}
	}

	/**
	 * Compresses an image tile.
	 * @param tileX Tile coordinate horizontal position, left to right.
	 * @param tileY Tile coordinate vertical position (row index), top to bottom.
	 * @param compressionData Compression parameters: options, additional properties, file record, image record, tile bits per pixel.
	 * @param tileData Tile data to encode.
	 * @param tileWidth Tile width.
	 * @param tileHeight Tile height.
	 * @param outTileRecord The tile description, updated with compression info.
	 * @param out Output stream for compressed data.
	 */
	public final void compress(int tileX, int tileY, Object[] compressionData, int[] tileData, int tileWidth, int tileHeight, TileRecord outTileRecord, OutputStream out) throws Exception {
		// Layout of compressionData: 0 options, 1 additional properties, 2 file record, 3 image
		// record, 4 bits per pixel as an Integer. A null at index 4 fails on unboxing.
		OIFWriteOptions options = (OIFWriteOptions) compressionData[0];
		Properties additionalProperties = (Properties) compressionData[1];
		FileRecord fileRecord = (FileRecord) compressionData[2];
		ImageRecord imageRecord = (ImageRecord) compressionData[3];
		int bitsPerPixel = (Integer) compressionData[4];

		compress(options, additionalProperties, out, fileRecord, imageRecord, tileX, tileY, outTileRecord, tileData, tileWidth, tileHeight, bitsPerPixel);
	}

	/**
	 * Compresses an image tile.
	 * @param compressionData Compression parameters: options, additional properties, file record, image record, tile bits per pixel.
	 * @param tileRecordData Structure to hold image data and receive the tile record and compressed data.
	 */
	public final void compress(Object[] compressionData, TileRecordData tileRecordData) throws Exception {
		// Built from zero arguments; compress fills in only the compression type, info and data
		// size.
		TileRecord outTileRecord = new TileRecord(0L, 0, 0, 0L);
		// Collects the tile bytes in memory, and they are handed to tileRecordData together with
		// the record.
		ArrayOutputStream out = new ArrayOutputStream(0);
		compress(tileRecordData.getTileX(), tileRecordData.getTileY(),
			compressionData,
			tileRecordData.getImageData(), tileRecordData.getWidth(), tileRecordData.getHeight(),
			outTileRecord, out
		);
		tileRecordData.setRecord(outTileRecord, out.getArray());
	}

	/**
	 * Searches the best Raster compression for the data.
	 * If compression returns something of zero size, the search stops at that coder.
	 * @param options The options used to write the file.
	 * @param additionalProperties Additional properties.
	 * @param fileRecord The Raster properties.
	 * @param imageRecord The image description.
	 * @param sampleModel Sample model of the tiles.
	 * @param rasterData Raster data to compress.
	 * @return Best compressed data, returns null if no coder found.
	 */
	private CompressionRecord findBestRasterCompression(OIFWriteOptions options, Properties additionalProperties, FileRecord fileRecord, ImageRecord imageRecord, ImageSampleModel sampleModel, ImageSampleRaster rasterData) throws Exception {
		// Unlike selectCoders, this ignores the bit depth, the lossy option and the raster flag:
		// rasterCoders is used unless an explicit list is set.
		CompressionRecord best = null;

		// find best compressor from allowed
		int bestCoder = -1;

		Compression[] coders = rasterCoders;
		// check if list of coders was set explicitly
		if (options.getAllowedCoders() != null) {
			coders = options.getAllowedCoders();
		}

		for (int i = 0; i < coders.length; i++) {
			// Same early-exit hint as for tiles: -1 until some coder has succeeded.
			try {
				// get best data size
				int bestSize = (best == null) ? -1 : best.getCompressionDataSize();

				// encode with given compressor and check size
				CompressionRecord cr = coders[i].compressRaster(options, additionalProperties, fileRecord, imageRecord, sampleModel, rasterData, bestSize);
				if (!cr.hasFailed()) {
					if ((best == null) || (cr.getCompressionDataSize() < best.getCompressionDataSize())) {
						best = cr;
						bestCoder = i;

						// found compression that gives 0 bytes, no need to look further
						if (best.getCompressionDataSize() == 0) {
							break;
						}
					}
				}
			}
			catch (Exception ex) {
				Message.printError("CompressionManager",ex,"Error while compressing tile data");
			}
		}

		// update statistics for success
		if (bestCoder >= 0) {
			// Credits the pixels of the whole raster; for example, 512 x 256 counts 131072.
			coders[bestCoder].getStatistics().add(rasterData.getWidth() * rasterData.getHeight(), best.getCompressionDataSize());
		}
		return best;
	}

	/**
	 * Compresses an image tile.
	 * @param options The options used to write the file.
	 * @param additionalProperties Additional properties.
	 * @param out The stream receiving the compressed data.
	 * @param fileRecord The Raster properties.
	 * @param imageRecord The image description.
	 * @param tileX Tile coordinate horizontal position, left to right.
	 * @param tileY Tile coordinate vertical position (row index), top to bottom.
	 * @param outTileRecord The tile description, updated with compression info.
	 * @param sampleModel Sample model of the tiles.
	 * @param rasterData Raster data to compress.
	 */
	public final void compressRaster(OIFWriteOptions options, Properties additionalProperties, OutputStream out, FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, TileRecord outTileRecord, ImageSampleModel sampleModel, ImageSampleRaster rasterData) throws Exception {
		CompressionRecord cr = findBestRasterCompression(options, additionalProperties, fileRecord, imageRecord, sampleModel, rasterData);

		// didn't find a compressor
		if (cr == null) {
			throw new RuntimeException("CompressionManager : Found no compressor for tile (" + tileX + "," + tileY + ")");
		}

		// update output record
		outTileRecord.setCompressionType(cr.getCompressionType());
		outTileRecord.setCompressionInfo(cr.getCompressionInfo());

		// write data
		int size = cr.getCompressionDataSize();
		outTileRecord.setDataSize(size);
		if (size > 0) {
			out.write(cr.getCompressionData().getArray(), 0, size);
		}
	}

	/**
	 * Compresses an image tile.
	 * @param tileX Tile coordinate horizontal position, left to right.
	 * @param tileY Tile coordinate vertical position (row index), top to bottom.
	 * @param compressionData Compression parameters: options, additional properties, file record, image record, (unused), sample model.
	 * @param rasterData Raster data to compress.
	 * @param outTileRecord The tile description, updated with compression info.
	 * @param out Output stream for compressed data.
	 */
	public final void compressRaster(int tileX, int tileY, Object[] compressionData, ImageSampleRaster rasterData, TileRecord outTileRecord, OutputStream out) throws Exception {
		// Index 4 is skipped and the sample model comes from index 5, so the array needs at least
		// six entries.
		OIFWriteOptions options = (OIFWriteOptions) compressionData[0];
		Properties additionalProperties = (Properties) compressionData[1];
		FileRecord fileRecord = (FileRecord) compressionData[2];
		ImageRecord imageRecord = (ImageRecord) compressionData[3];
		ImageSampleModel sampleModel = (ImageSampleModel) compressionData[5];

		compressRaster(options, additionalProperties, out, fileRecord, imageRecord, tileX, tileY, outTileRecord, sampleModel, rasterData);
	}

	/**
	 * Compresses an image tile.
	 * @param compressionData Compression parameters: options, additional properties, file record, image record, (unused), sample model.
	 * @param tileRecordData Structure to hold Raster data and receive compressed data.
	 */
	public final void compressRaster(Object[] compressionData, TileRecordData tileRecordData) throws Exception {
		TileRecord outTileRecord = new TileRecord(0L, 0, 0, 0L);
		ArrayOutputStream out = new ArrayOutputStream(0);
		compressRaster(tileRecordData.getTileX(), tileRecordData.getTileY(),
			compressionData,
			tileRecordData.getRasterData(),
			outTileRecord, out
		);
		tileRecordData.setRecord(outTileRecord, out.getArray());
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
	 * @param outTileData Tile data to decode into.
	 * @param outOffset Offset into the output data.
	 * @param outScanSize Scan line size of the output data.
	 */
	public final void decompress(RandomItemInput in, FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord, int startX, int startY, int readWidth, int readHeight, int[] outTileData, int outOffset, int outScanSize) throws Exception {
		int compressionType = tileRecord.getCompressionType();

		// Linear search by stored type. The first coder whose type matches does the decoding, and
		// an unknown type throws rather than leaving the output untouched.
		Compression[] coders = allCoders;
		for (int i = 0; i < coders.length; i++) {
			Compression coder = coders[i];
			if (coder.getCompressionType() == compressionType) {
				coder.decompress(in, fileRecord, imageRecord, tileX, tileY, tileRecord, startX, startY, readWidth, readHeight, outTileData, outOffset, outScanSize);
				return;
			}
		}
		throw new RuntimeException("CompressionManager : Unsupported compression type " + compressionType);
	}

	/**
	 * Decompresses an image tile to Raster data.
	 * @param in The input to read the tile data from.
	 * @param fileRecord The Raster description.
	 * @param imageRecord The image description.
	 * @param tileX Tile coordinate horizontal position, left to right.
	 * @param tileY Tile coordinate vertical position (row index), top to bottom.
	 * @param tileRecord The tile description.
	 * @param startX The start x position to read from the tile.
	 * @param startY The start y position to read from the tile.
	 * @param readWidth The tile width to read.
	 * @param readHeight The tile height to read.
	 * @param sampleModel Sample model of the tiles.
	 * @param outTileData Tile data to decode into.
	 * @param rc Raster cursor for the decoded data.
	 */
	public final void decompressRaster(RandomItemInput in, FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord, int startX, int startY, int readWidth, int readHeight, ImageSampleModel sampleModel, ImageSampleRaster outTileData, RasterCursor rc) throws Exception {
		int compressionType = tileRecord.getCompressionType();

		// Same lookup as decompress; the JPEG and PNG coders always throw here.
		Compression[] coders = allCoders;
		for (int i = 0; i < coders.length; i++) {
			Compression coder = coders[i];
			if (coder.getCompressionType() == compressionType) {
				coder.decompressRaster(in, fileRecord, imageRecord, tileX, tileY, tileRecord, startX, startY, readWidth, readHeight, sampleModel, outTileData, rc);
				return;
			}
		}
		throw new RuntimeException("CompressionManager : Unsupported compression type " + compressionType);
	}

}
