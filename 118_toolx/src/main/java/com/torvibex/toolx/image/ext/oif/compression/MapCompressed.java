package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.bitsource.DefaultBitSource;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.ColorMap;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.mapcompression.CompressorStream;
import com.torvibex.toolx.image.ext.oif.OIFWriteOptions;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.util.Properties;

/**
 * Compression type 4, LZW (TIFF conventions: codes from 9 to 12 bits, most significant bit
 * first). The pixels are first laid out as raw tile bytes, the layout ZLIB tiles share: ARGB or
 * RGB bytes for 32 and 24 bits, one color index (or gray level without color map) for 8 bits, and
 * bits packed row after row, 1 for light pixels, for 1 bit.
 */
public final class MapCompressed implements Compression {

	public static final int TYPE = 4;
	private static final int CLEAR_CODE = 256;
	private static final int END_CODE = 257;
	private Statistics statistics = new Statistics();

	/**
	 * Create
	 */
	MapCompressed() {
		super();
	}

	public final int getCompressionType() {
		return TYPE;
	}

	/**
	 * Tiles carry their data in the stream, so the compression info is not used.
	 */
	public final boolean usesCompressionInfo(int type) {
		return false;
	}

	public final Statistics getStatistics() {
		return this.statistics;
	}

	/**
	 * Writes the raw tile bytes of ARGB colors.
	 * @param out The stream receiving the bytes.
	 * @param fileRecord The file properties, giving the pixel size and color map.
	 * @param options The write options, giving the threshold of 1-bit pixels.
	 * @param data The colors, row by row.
	 * @param width The tile width.
	 * @param height The tile height.
	 */
	static void encodeRaw(ArrayOutputStream out, FileRecord fileRecord, OIFWriteOptions options, int[] data,
			int width, int height) {
		final int pixelSize = fileRecord.getBitsPerPixel();
		final int count = width * height;
		if (pixelSize == 32) {
			for (int i = 0; i < count; i++) {
				final int argb = data[i];
				out.write(argb >> 24);
				out.write(argb >> 16);
				out.write(argb >> 8);
				out.write(argb);
			}
		} else if (pixelSize == 24) {
			for (int i = 0; i < count; i++) {
				final int argb = data[i];
				out.write(argb >> 16);
				out.write(argb >> 8);
				out.write(argb);
			}
		} else if (pixelSize == 8) {
			final int[] colorMap = fileRecord.getColorMap();
			for (int i = 0; i < count; i++) {
				final int argb = data[i];
				if (colorMap != null) {
					out.write(ColorMap.indexOf(argb, colorMap, fileRecord.getColorCount()));
				} else {
					out.write(gray(argb));
				}
			}
		} else if (pixelSize == 1) {
			// The threshold applies to each of the three channels, so to three times their sum.
			final int threshold = options.getThreshold() * 3;
			int buffer = 0;
			int bits = 0;
			for (int i = 0; i < count; i++) {
				final int argb = data[i];
				final int sum = ((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF) + (argb & 0xFF);
				buffer = (buffer << 1) | ((sum >= threshold) ? 1 : 0);
				if (++bits == 8) {
					out.write(buffer);
					buffer = 0;
					bits = 0;
				}
			}
			if (bits > 0) {
				out.write(buffer << (8 - bits));
			}
		} else {
			throw new RuntimeException("MapCompressed : Unsupported pixel size " + pixelSize);
		}
	}

	/* The gray level of a color. */
	private static int gray(int argb) {
		return (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114 + 500) / 1000;
	}

	/**
	 * Decodes a window of raw tile bytes into ARGB colors.
	 * @param fileRecord The file properties, giving the pixel size and color map.
	 * @param imageRecord The image description.
	 * @param tileX The tile column.
	 * @param tileY The tile row.
	 * @param dataX The left column of the window in the tile.
	 * @param dataY The top row of the window in the tile.
	 * @param dataWidth The window width.
	 * @param dataHeight The window height.
	 * @param data The colors to decode into.
	 * @param dataOffset The index in data of the first window pixel.
	 * @param dataStride The row length of data.
	 * @param raw The raw tile bytes.
	 */
	static void decodeRaw(FileRecord fileRecord, ImageRecord imageRecord, int tileX, int tileY, int dataX,
			int dataY, int dataWidth, int dataHeight, int[] data, int dataOffset, int dataStride, byte[] raw) {
		final int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
		final int pixelSize = fileRecord.getBitsPerPixel();
		final int[] colorMap = fileRecord.getColorMap();
		for (int y = 0; y < dataHeight; y++) {
			final int first = (dataY + y) * tileWidth + dataX;
			int o = dataOffset + y * dataStride;
			if (pixelSize == 1) {
				final DefaultBitSource bits = new DefaultBitSource(raw, 1, first);
				final int black = (colorMap != null) ? colorMap[0] : 0xFF000000;
				final int white = (colorMap != null) ? colorMap[1] : 0xFFFFFFFF;
				for (int x = 0; x < dataWidth; x++) {
					data[o++] = (bits.next() == 0) ? black : white;
				}
				continue;
			}
			for (int x = 0; x < dataWidth; x++) {
				final int p = first + x;
				if (pixelSize == 32) {
					final int i = p * 4;
					data[o++] = ((raw[i] & 0xFF) << 24) | ((raw[i + 1] & 0xFF) << 16) | ((raw[i + 2] & 0xFF) << 8)
						| (raw[i + 3] & 0xFF);
				} else if (pixelSize == 24) {
					final int i = p * 3;
					data[o++] = 0xFF000000 | ((raw[i] & 0xFF) << 16) | ((raw[i + 1] & 0xFF) << 8) | (raw[i + 2] & 0xFF);
				} else if (pixelSize == 8) {
					final int v = raw[p] & 0xFF;
					data[o++] = (colorMap != null) ? colorMap[v] : (0xFF000000 | (v << 16) | (v << 8) | v);
				} else {
					throw new RuntimeException("MapCompressed : Unsupported pixel size " + pixelSize);
				}
			}
		}
	}

	/* LZW-compresses bytes. */
	private static ArrayOutputStream encodeLZW(byte[] raw, int size) throws Exception {
		final ArrayOutputStream out = new ArrayOutputStream(size / 2 + 16);
		final CompressorStream lzw = new CompressorStream(out, 8, 12, true);
		for (int i = 0; i < size; i++) {
			lzw.write(raw[i]);
		}
		lzw.close();
		return out;
	}

	/**
	 * Decompresses LZW data as {@link CompressorStream} writes it with TIFF conventions.
	 * @param in The compressed bytes.
	 * @param expected The number of bytes expected, used as initial capacity.
	 * @return The decompressed bytes.
	 */
	static byte[] decodeLZW(byte[] in, int expected) {
		final ArrayOutputStream out = new ArrayOutputStream(expected);
		final byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++) {
			table[i] = new byte[] {(byte) i};
		}
		int nextCode = END_CODE + 1;
		int codeSize = 9;
		int previous = -1;
		long bitBuffer = 0;
		int bitCount = 0;
		int index = 0;
		while (true) {
			while (bitCount < codeSize && index < in.length) {
				bitBuffer = (bitBuffer << 8) | (in[index++] & 0xFF);
				bitCount += 8;
			}
			if (bitCount < codeSize) {
				break;
			}
			final int code = (int) (bitBuffer >>> (bitCount - codeSize)) & ((1 << codeSize) - 1);
			bitCount -= codeSize;
			if (code == END_CODE) {
				break;
			}
			if (code == CLEAR_CODE) {
				nextCode = END_CODE + 1;
				codeSize = 9;
				previous = -1;
				continue;
			}
			final byte[] entry;
			if (previous < 0) {
				entry = table[code];
			} else {
				final byte[] prefix = table[previous];
				final byte[] added = new byte[prefix.length + 1];
				System.arraycopy(prefix, 0, added, 0, prefix.length);
				if (code < nextCode) {
					entry = table[code];
					added[prefix.length] = entry[0];
				} else {
					added[prefix.length] = prefix[0];
					entry = added;
				}
				if (nextCode < table.length) {
					table[nextCode++] = added;
				}
				// Codes grow one code early, as the TIFF convention has it.
				if (nextCode == (1 << codeSize) - 1 && codeSize < 12) {
					codeSize++;
				}
			}
			if (entry == null) {
				throw new RuntimeException("MapCompressed : Invalid LZW code " + code);
			}
			out.write(entry, 0, entry.length);
			previous = code;
		}
		return java.util.Arrays.copyOf(out.getArray(), out.getSize());
	}

	public final CompressionRecord compress(OIFWriteOptions options,
			Properties properties, FileRecord fileRecord, ImageRecord imageRecord, int[] data, int dataWidth,
			int dataHeight, int maxSize) throws Exception {
		final ArrayOutputStream raw = new ArrayOutputStream(dataWidth * dataHeight * 4);
		encodeRaw(raw, fileRecord, options, data, dataWidth, dataHeight);
		return new CompressionRecord(TYPE, 0L, encodeLZW(raw.getArray(), raw.getSize()));
	}

	public void decompress(RandomItemInput in, FileRecord fileRecord,
			ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord,
			int dataX, int dataY, int dataWidth, int dataHeight, int[] data,
			int dataOffset, int dataStride) throws Exception {
		final byte[] compressed = in.readPart(tileRecord.getDataLocation(), tileRecord.getDataSize(), "LZW tile").toByteArray();
		final int tileWidth = imageRecord.getTileWidthAtXY(tileX, tileY);
		final int tileHeight = imageRecord.getTileHeightAtXY(tileX, tileY);
		final byte[] raw = decodeLZW(compressed, (tileWidth * tileHeight * fileRecord.getBitsPerPixel() + 7) / 8);
		decodeRaw(fileRecord, imageRecord, tileX, tileY, dataX, dataY, dataWidth, dataHeight, data, dataOffset,
			dataStride, raw);
	}

	public final CompressionRecord compressRaster(OIFWriteOptions options,
			Properties properties, FileRecord fileRecord, ImageRecord imageRecord,
			ImageSampleModel sampleModel, ImageSampleRaster raster, int maxSize) throws Exception {
		final ByteRaster byteRaster = Uncompressed.toByteRaster(raster, sampleModel);
		final ArrayOutputStream out = encodeLZW(byteRaster.getByteBuffer(), byteRaster.getByteBufferSize());
		byteRaster.close();
		return new CompressionRecord(TYPE, 0L, out);
	}

	public void decompressRaster(RandomItemInput in, FileRecord fileRecord,
			ImageRecord imageRecord, int tileX, int tileY, TileRecord tileRecord,
			int dataX, int dataY, int dataWidth, int dataHeight,
			ImageSampleModel sampleModel, ImageSampleRaster raster, RasterCursor cursor) throws Exception {
		final byte[] compressed = in.readPart(tileRecord.getDataLocation(), tileRecord.getDataSize(), "LZW tile").toByteArray();
		final int size = imageRecord.getTileWidthAtXY(tileX, tileY) * imageRecord.getTileHeightAtXY(tileX, tileY)
			* sampleModel.getBitsPerPixel() / 8;
		Uncompressed.decodeTileToRaster(imageRecord, tileX, tileY, decodeLZW(compressed, size), dataX, dataY,
			dataWidth, dataHeight, sampleModel, raster, cursor);
	}
}
