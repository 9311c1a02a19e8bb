package com.torvibex.app.ext.panorama.util;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Maps the files of a project to other files to use in their place (such as the adjusted
 * photo locations of a trajectory adjustment instead of the original ones). A file without
 * mapping is used as it is.
 */
public final class ResourceMapper {

	// The mapped files, by file
	private final LinkedHashMap<String, String> mappedFileNames = new LinkedHashMap<String, String>();

	/*
	 * The key of a file name.
	 */
	private static String key(final String fileName) {
		return new File(fileName).getAbsolutePath().replace('\\', '/');
	}

	/**
	 * Map a file to another.
	 *
	 * @param fileName       file
	 * @param mappedFileName file to use in its place
	 */
	public synchronized void setMappedFileName(final String fileName, final String mappedFileName) {
		if (fileName == null || mappedFileName == null) return;
		mappedFileNames.put(key(fileName), mappedFileName);
	}

	/**
	 * Get the file to use for a file.
	 *
	 * @param fileName file
	 * @return the mapped file, or the file itself without mapping
	 */
	public synchronized String getMappedFileName(final String fileName) {
		if (fileName == null) return null;
		final String mapped = mappedFileNames.get(key(fileName));
		return mapped != null ? mapped : fileName;
	}

	/**
	 * Get the file to use for a file.
	 *
	 * @param file file
	 * @return the mapped file, or the file itself without mapping
	 */
	public File getMappedFileName(final File file) {
		if (file == null) return null;
		final String mapped = getMappedFileName(file.getPath());
		return mapped.equals(file.getPath()) ? file : new File(mapped);
	}

	/**
	 * Remove all mappings.
	 */
	public synchronized void clearMappedFileNames() {
		mappedFileNames.clear();
	}

	/** @return the number of mappings */
	public synchronized int sizeMappedFileNames() {
		return mappedFileNames.size();
	}
}
