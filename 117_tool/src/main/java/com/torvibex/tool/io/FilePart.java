package com.torvibex.tool.io;

/**
 * A part of a file to read: the file name, the offset and the length, and after reading the
 * data (which is shorter than the length where the file ends early).
 */
public final class FilePart {
	private final String fileName;
	private final long offset;
	private final int length;
	private byte[] data;

	/**
	 * Describes a part to read.
	 */
	public FilePart(String fileName, long offset, int length) {
		this.fileName = fileName;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Gets the file name.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Gets the position of the part in the file.
	 */
	public long getOffset() {
		return offset;
	}

	/**
	 * Gets the requested number of bytes.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Gets the data read, or null if the part has not been read.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Sets the data read.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
}
