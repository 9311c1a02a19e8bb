package com.torvibex.toolx.storage;

/**
 * The source of a {@link FileStorageCache}: a file store that answers each question straight
 * from its storage, without caching. File names are full names, with the store's prefix.
 */
public interface CacheContentProvider {

	/**
	 * Lists the names of the files under a directory (or name prefix).
	 */
	String[] listFilesNonCached(String directoryName);

	/**
	 * Lists the names of the direct children (files and sub-directories) of a directory.
	 */
	String[] listChildrenNonCached(String directoryName);

	/**
	 * Answers whether a file exists.
	 */
	boolean fileExistsNonCached(String fileName);

	/**
	 * Gets the length of a file in bytes.
	 */
	long getFileLengthNonCached(String fileName);

	/**
	 * Gets the time of the last change of a file, in milliseconds.
	 */
	long getFileLastModifiedNonCached(String fileName);

	/**
	 * Reads a part of a file.
	 * @param fileName the file.
	 * @param fileOffset the position of the first byte.
	 * @param contentLength the number of bytes, all inside the file.
	 * @return the bytes read.
	 */
	byte[] readFileNonCached(String fileName, long fileOffset, int contentLength) throws Exception;
}
