package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.util.Properties;

/**
 * A tile coder of oif files: it encodes tiles of ARGB colors or of raster samples, and decodes a
 * window of a stored tile. The coders of a manager are shared by the threads that save a file.
 */
public interface Compression {

	/**
	 * @return The compression type, as stored in tile records.
	 */
	int getCompressionType();

	/**
	 * @param flags The file flags (or, for some coders, the compression info of a tile).
	 * @return True when the tile records of this coder carry compression info.
	 */
	boolean usesCompressionInfo(int flags);

	/**
	 * @return The statistics of the tiles this coder won.
	 */
	Statistics getStatistics();

	/**
	 * Compresses a tile of ARGB colors.
	 * @param options The options used to write the file.
	 * @param additionalProperties Additional properties.
	 * @param fileRecord The file properties.
	 * @param imageRecord The image description.
	 * @param data The colors, row by row.
	 * @param width The tile width.
	 * @param height The tile height.
	 * @param bestSize The smallest size found so far, -1 if none.
	 * @return The compressed tile; {@link CompressionRecord#hasFailed()} when not encoded.
	 * @throws Exception On error.
	 */
	CompressionRecord compress(OIFWriteOptions options, Properties additionalProperties, FileRecord fileRecord,
			ImageRecord imageRecord, int[] data, int width, int height, int bestSize) throws Exception;

	/**
	 * Decompresses a window of a tile into ARGB colors.
	 * @param in The input holding the tile data.
	 * @param fileRecord The file properties.
	 * @param imageRecord The image description.
	 * @param tileX The tile column.
	 * @param tileY The tile row.
	 * @param tileRecord The tile description.
	 * @param startX The left column of the window in the tile.
	 * @param startY The top row of the window in the tile.
	 * @param readWidth The window width.
	 * @param readHeight The window height.
	 * @param data The colors to decode into.
	 * @param offset The index in data of the first window pixel.
	 * @param scanSize The row length of data.
	 * @throws Exception On error.
	 */
	void decompress(RandomItemInput in, FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY,
			TileRecord tileRecord, int startX, int startY, int readWidth, int readHeight, int[] data, int offset,
			int scanSize) throws Exception;

	/**
	 * Compresses a tile of raster samples.
	 * @param options The options used to write the file.
	 * @param additionalProperties Additional properties.
	 * @param fileRecord The file properties.
	 * @param imageRecord The image description.
	 * @param sampleModel The sample model of the file.
	 * @param raster The samples.
	 * @param bestSize The smallest size found so far, -1 if none.
	 * @return The compressed tile; {@link CompressionRecord#hasFailed()} when not encoded.
	 * @throws Exception On error.
	 */
	CompressionRecord compressRaster(OIFWriteOptions options, Properties additionalProperties,
			FileRecord fileRecord, ImageRecord imageRecord, ImageSampleModel sampleModel, ImageSampleRaster raster,
			int bestSize) throws Exception;

	/**
	 * Decompresses a window of a tile into raster samples, starting at the cursor position.
	 * @param in The input holding the tile data.
	 * @param fileRecord The file properties.
	 * @param imageRecord The image description.
	 * @param tileX The tile column.
	 * @param tileY The tile row.
	 * @param tileRecord The tile description.
	 * @param startX The left column of the window in the tile.
	 * @param startY The top row of the window in the tile.
	 * @param readWidth The window width.
	 * @param readHeight The window height.
	 * @param sampleModel The sample model of the file.
	 * @param raster The raster to decode into.
	 * @param cursor The raster position of the first window pixel.
	 * @throws Exception On error.
	 */
	void decompressRaster(RandomItemInput in, FileRecord fileRecord, ImageRecord imageRecord, int tileX,
			int tileY, TileRecord tileRecord, int startX, int startY, int readWidth, int readHeight,
			ImageSampleModel sampleModel, ImageSampleRaster raster, RasterCursor cursor) throws Exception;
}
