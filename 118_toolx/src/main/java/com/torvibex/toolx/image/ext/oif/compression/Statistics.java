package com.torvibex.toolx.image.ext.oif.compression;

import com.torvibex.tool.message.Message;

/**
 * Counts the tiles a coder won while a file is written, with their pixels and bytes. Threads
 * saving tiles update it at the same time.
 */
public final class Statistics {

	private long tiles;
	private long pixels;
	private long bytes;

	/**
	 * Clears the counts.
	 */
	public synchronized void reset() {
		tiles = 0;
		pixels = 0;
		bytes = 0;
	}

	/**
	 * Counts a tile.
	 * @param tilePixels The number of pixels of the tile.
	 * @param tileBytes The number of compressed bytes.
	 */
	public synchronized void add(int tilePixels, int tileBytes) {
		tiles++;
		pixels += tilePixels;
		bytes += tileBytes;
	}

	/**
	 * Prints the counts and the compression ratio.
	 * @param bitsPerPixel The bits of an uncompressed pixel.
	 */
	public synchronized void print(int bitsPerPixel) {
		double raw = pixels * (double) bitsPerPixel / 8.0;
		String ratio = (bytes > 0) ? String.format("%.1f", raw / bytes) : "-";
		Message.print("Statistics", " > " + tiles + " tiles, " + pixels + " pixels, " + bytes + " bytes (ratio " + ratio + ")");
	}
}
