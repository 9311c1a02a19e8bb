package com.torvibex.tool.io;

/**
 * A range of bytes in a file: an offset and a size.
 */
public final class FileRange {
	private final long offset;
	private final int size;

	/**
	 * Constructor.
	 * @param offset the position of the first byte.
	 * @param size the number of bytes.
	 */
	public FileRange(long offset, int size) {
		this.offset = offset;
		this.size = size;
	}

	/**
	 * Gets the position of the first byte.
	 */
	public long getOffset() {
		return offset;
	}

	/**
	 * Gets the number of bytes.
	 */
	public int getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "[" + offset + "," + (offset + size) + ")";
	}
}
