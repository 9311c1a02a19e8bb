package com.torvibex.detection.write_options;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Provides methods to create a write.options.ini file and read it. Prefixes
 * are used to distinguish several write-options files in the same folder.
 */
public final class WriteOptions {

	/**
	 * Creates a write.options.ini file with the given file parameters.
	 * 
	 * @param parent
	 *            Directory of the file.
	 * @param prefix
	 *            Prefix to identify the write-options file.
	 * @param wopts
	 *            The options for writing the features/points. The key should
	 *            be the name of the option (GeoTIFF, XYZ, ...). If the map is
	 *            null, nothing is written.
	 */
	protected static void createWriteOptionsFile(File parent, String prefix,
			TreeMap<String, Object> wopts) {
		// A null map returns before any file is touched, so an existing file keeps its content.
		if (parent == null || wopts == null) {
			return;
		}
		try {
			// The directory is not created. If it is absent, the call writes nothing.
			if (!parent.exists()) {
				return;
			}
			// The name rule must match the one in readWriteOptions and getOptionValue, or the
			// written file will not be found. A null prefix gives "write.options.ini"; prefix
			// "dem" gives "dem.write.options.ini".
			String fileName = "write.options.ini";
			if (prefix != null) {
				fileName = prefix + ".write.options.ini";
			}
			File file = new File(parent, fileName);
			Properties props = new Properties();
			Set<String> keys = wopts.keySet();
			for (String key : keys) {
				Object val = wopts.get(key);
				// Properties rejects null values, so a null option is stored as an empty string
				// and reads back as "".
				String valStr = "";
				if (val != null) {
					valStr = val.toString();
				}
				props.put(key, valStr);
			}
			Resources.setProperties(file.getPath(), props, "Orbit Write Options");
		} catch (Exception e) {
			Message.printError(WriteOptions.class.getSimpleName(), e,
					"Error while creating write-options file.");
		}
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
	protected static TreeMap<String, Object> readWriteOptions(File parent,
			String prefix) {
		if (parent == null) {
			return null;
		}
		try {
			if (!parent.exists()) {
				return null;
			}
			String fileName = "write.options.ini";
			if (prefix != null) {
				fileName = prefix + ".write.options.ini";
			}
			File file = new File(parent, fileName);
			if (!file.exists()) {
				return null;
			}
			Properties props = Resources.getProperties(file.getPath());
			if (props == null) {
				return null;
			}
			TreeMap<String, Object> map = new TreeMap<String, Object>();
			Set<Object> keys = props.keySet();
			for (Object key : keys) {
				String str = key.toString();
				// Every value comes back as a String whatever type was written. For example, an
				// Integer 5 reads back as "5".
				map.put(str, props.getProperty(str, null));
			}
			return map;
		} catch (Exception e) {
			Message.printError(WriteOptions.class.getSimpleName(), e,
					"Error while reading write-options file.");
			return null;
		}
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
	protected static String getOptionValue(File parent, String prefix,
			String optionName) {
		if (parent == null || optionName == null) {
			return null;
		}
		try {
			if (!parent.exists()) {
				return null;
			}
			String fileName = "write.options.ini";
			if (prefix != null) {
				fileName = prefix + ".write.options.ini";
			}
			File file = new File(parent, fileName);
			if (!file.exists()) {
				return null;
			}
			Properties props = Resources.getProperties(file.getPath());
			if (props == null) {
				return null;
			}
			// Properties.get ignores any defaults table, so only keys present in the file are
			// found.
			Object val = props.get(optionName);
			if (val == null) {
				return null;
			}
			return val.toString();
		} catch (Exception e) {
			Message.printError(WriteOptions.class.getSimpleName(), e,
					"Error while getting option-value.");
			return null;
		}
	}
}
