package com.torvibex.tool.io;

/**
 * A file that is written in parts, for example a multi-part upload to a cloud store. Parts are
 * written in order and joined at the end; an unfinished upload can be continued after the last
 * part written.
 */
public abstract class PartialFile {
	/** The file name. */
	protected final String fileName;
	/** The size of the whole file. */
	protected final long fileSize;
	/** The size of each part but the last. */
	protected final int partSize;
	/** The number of parts. */
	protected final int partCount;

	/**
	 * Constructor.
	 */
	protected PartialFile(String fileName, long fileSize, int partSize, int partCount) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.partSize = partSize;
		this.partCount = partCount;
	}

	/**
	 * Gets the number of parts of a file: the file size divided by the part size, rounded up.
	 */
	public static int getFilePartCount(long fileSize, int partSize) {
		return (int) ((fileSize + partSize - 1) / partSize);
	}

	/**
	 * Gets the size of a part: the part size, or what is left for the last part.
	 */
	public static int getFilePartSize(long fileSize, int partSize, int partIndex) {
		long left = fileSize - (long) partIndex * partSize;
		return (int) Math.max(0, Math.min(partSize, left));
	}

	/**
	 * Answers whether the whole file has been written.
	 */
	public abstract boolean isComplete() throws Exception;

	/**
	 * Gets the index of the last part written, or -1 if none.
	 */
	public abstract int getLastPartIndex() throws Exception;

	/**
	 * Writes a part.
	 * @param partIndex the index of the part (the next after {@link #getLastPartIndex()}).
	 * @param offset the position of the part in the file.
	 * @param partData the data, of the size {@link #getFilePartSize} gives.
	 */
	public abstract void writePart(int partIndex, long offset, byte[] partData) throws Exception;

	/**
	 * Joins the written parts into the file.
	 */
	public abstract void joinParts() throws Exception;

	/**
	 * Writes the whole file at once, without parts.
	 */
	public abstract void writeWhole(byte[] data) throws Exception;
}
