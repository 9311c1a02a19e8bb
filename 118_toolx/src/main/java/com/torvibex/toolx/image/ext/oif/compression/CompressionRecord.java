package com.torvibex.toolx.image.ext.oif.compression;

/**
 * The result of compressing a tile: the compression type and info for its tile record and the
 * compressed bytes, or a failure when the coder could not (or would not) encode the tile.
 */
public final class CompressionRecord {

	private final boolean failed;
	private final int compressionType;
	private final long compressionInfo;
	private final ArrayOutputStream compressionData;

	/**
	 * Create a failed record.
	 */
	public CompressionRecord() {
		this.failed = true;
		this.compressionType = 0;
		this.compressionInfo = 0L;
		this.compressionData = null;
	}

	/**
	 * Create a record.
	 * @param compressionType The compression type.
	 * @param compressionInfo The compression info.
	 * @param compressionData The compressed bytes, or null when the info says it all.
	 */
	public CompressionRecord(int compressionType, long compressionInfo, ArrayOutputStream compressionData) {
		this.failed = false;
		this.compressionType = compressionType;
		this.compressionInfo = compressionInfo;
		this.compressionData = compressionData;
	}

	/**
	 * @return True when the tile was not encoded.
	 */
	public boolean hasFailed() {
		return failed;
	}

	/**
	 * @return The compression type.
	 */
	public int getCompressionType() {
		return compressionType;
	}

	/**
	 * @return The compression info.
	 */
	public long getCompressionInfo() {
		return compressionInfo;
	}

	/**
	 * @return The compressed bytes, or null.
	 */
	public ArrayOutputStream getCompressionData() {
		return compressionData;
	}

	/**
	 * @return The number of compressed bytes.
	 */
	public int getCompressionDataSize() {
		return (compressionData == null) ? 0 : compressionData.getSize();
	}
}
