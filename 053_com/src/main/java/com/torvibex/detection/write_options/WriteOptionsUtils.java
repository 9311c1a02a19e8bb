package com.torvibex.detection.write_options;

import java.io.File;
import java.util.TreeMap;

/**
 * Utility that allows to create or read a write-options file without having to
 * give the prefix string.
 */
public final class WriteOptionsUtils {

	/**
	 * Creates a write.options.ini file with the given options.
	 * 
	 * @param parent
	 *            Directory of the file.
	 * @param wopts
	 *            The options for writing the features/points. The key should
	 *            be the name of the option (GeoTIFF, XYZ, ...). If the map is
	 *            null, nothing is written.
	 */
	public static void createWriteOptionsFile(File parent,
			TreeMap<String, Object> wopts) {
		// A null prefix selects the plain "write.options.ini" file in the folder.
		WriteOptions.createWriteOptionsFile(parent, null, wopts);
	}

	/**
	 * Creates a write.options.ini file with the given parameters.
	 * 
	 * @param parent
	 *            Directory of the file.
	 * @param prefix
	 *            Prefix to use to identify the write-options file.
	 * @param wopts
	 *            The options for writing the features/points. The key should
	 *            be the name of the option (GeoTIFF, XYZ, ...). If the map is
	 *            null, nothing is written.
	 */
	public static void createWriteOptionsFileWithPrefix(File parent,
			String prefix, TreeMap<String, Object> wopts) {
		// A null prefix here behaves the same as createWriteOptionsFile.
		WriteOptions.createWriteOptionsFile(parent, prefix, wopts);
	}

	/**
	 * Reads the write.options.ini file in a tree-map if the file exists.
	 * 
	 * @param parent
	 *            Folder of the write-options file.
	 * @return Returns a tree-map containing the options. The key is the name of
	 *         the option (GeoTIFF, XYZ, ...), the value its string value.
	 */
	public static TreeMap<String, Object> readWriteOptions(File parent) {
		// This reads only the unprefixed file. It returns null, not an empty map, when the folder
		// or file is missing or reading fails.
		return WriteOptions.readWriteOptions(parent, null);
	}

	/**
	 * Reads the write.options.ini file in a tree-map if the file exists.
	 * 
	 * @param parent
	 *            Folder of the write-options file.
	 * @param prefix
	 *            Prefix that identifies the write-options file wanted.
	 * @return Returns a tree-map containing the options. The key is the name of
	 *         the option (GeoTIFF, XYZ, ...), the value its string value.
	 */
	public static TreeMap<String, Object> readWriteOptionsWithPrefix(
			File parent, String prefix) {
		// Null is returned when the folder or the prefixed file is missing, or when reading fails.
		return WriteOptions.readWriteOptions(parent, prefix);
	}

	/**
	 * Gets the value of an option given as parameter.
	 * 
	 * @param parent
	 *            Folder where the file is stored.
	 * @param optionName
	 *            The option wanted.
	 * @return The value of the option if there is one.
	 */
	public static String getOptionValue(File parent, String optionName) {
		// Null covers an absent option, a missing folder or file, and a read error alike. Callers
		// cannot tell these apart.
		return WriteOptions.getOptionValue(parent, null, optionName);
	}

	/**
	 * Gets the value of an option given as parameter.
	 * 
	 * @param parent
	 *            Folder where the file is stored.
	 * @param prefix
	 *            Prefix to identify the write-options file.
	 * @param optionName
	 *            The option wanted.
	 * @return The value of the option if there is one.
	 */
	public static String getOptionValueWithPrefix(File parent, String prefix,
			String optionName) {
		// The prefix must be the one used when the file was created, or null is returned.
		return WriteOptions.getOptionValue(parent, prefix, optionName);
	}
}
