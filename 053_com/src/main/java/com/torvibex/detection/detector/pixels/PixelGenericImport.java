package com.torvibex.detection.detector.pixels;

import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Reading of pixel annotations from local files: a table (CSV) with one annotation a row, or an
 * XML file whose elements hold the annotations.
 * <p>
 * The annotation values are named by tags: the photo file name, the camera name (optional),
 * and PixelX/PixelY (pixel coordinates, source option 0) or PixelMinX/PixelMinY/PixelMaxX/
 * PixelMaxY (pixel rectangles, source option 1). An import configuration file (properties, the
 * data file's path followed by ".import.ini") may map each tag to a column name, a column index
 * (tables without header line) or a node path (XML); it may also name the XML main elements
 * ("MainElement") and annotation elements ("Element"), the extra attributes ("Attribute1",
 * "Attribute2", ...), the constants ("Constant0", "Constant1", ...) and whether a table has a
 * header line ("Headers").
 */
public final class PixelGenericImport {

	/** Tag of the photo file name */
	private static final String FILE_NAME = PhotoAttributes.FILE_NAME.getName();
	/** Tag of the camera name */
	private static final String CAMERA_NAME = PhotoAttributes.CAMERA_NAME.getName();
	/** Tags of a pixel coordinate */
	private static final String[] COORDINATE = {"PixelX", "PixelY"};
	/** Tags of a pixel rectangle */
	private static final String[] RECTANGLE = {"PixelMinX", "PixelMinY", "PixelMaxX", "PixelMaxY"};
	/** Column holding the tags of an annotation */
	private static final String TAGS = "Tags";

	private PixelGenericImport() {
	}

	//------------------------------------------------------------------------//
	//  Tags                                                                  //
	//------------------------------------------------------------------------//

	/**
	 * Get the value tags of a source option.
	 */
	private static String[] getValueTags(int sourceOption) {
		return sourceOption == 1 ? RECTANGLE : COORDINATE;
	}

	/**
	 * Build the tags: file name, the camera name if asked, then the value tags.
	 */
	private static String[] buildTags(boolean withCamera, String[] valueTags) {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add(FILE_NAME);
		if (withCamera)
			tags.add(CAMERA_NAME);
		for (String tag : valueTags)
			tags.add(tag);
		return tags.toArray(new String[0]);
	}

	/**
	 * Get the tags of a pixel rectangle record: 5 (file name and bounds) or 6 (with camera name).
	 *
	 * @param size number of values
	 * @return tags
	 */
	public static String[] getTagsRectangle(int size) {
		return buildTags(size == 6, RECTANGLE);
	}

	/**
	 * Get the tags of a pixel coordinate record: 3 (file name, x, y) or 4 (with camera name).
	 *
	 * @param size number of values
	 * @return tags
	 */
	public static String[] getTagsCoordinate(int size) {
		return buildTags(size == 4, COORDINATE);
	}

	/**
	 * Find a name among names, ignoring case.
	 *
	 * @return index, or -1
	 */
	private static int indexOf(String[] names, String name) {
		if (names == null || name == null)
			return -1;
		for (int i = 0; i < names.length; i++) {
			if (name.equalsIgnoreCase(names[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Find the required columns among names: file name, camera name (if present) and the values
	 * of the source option, each looked up by its mapped name.
	 *
	 * @return the names as found, or null when a required one is missing
	 */
	private static String[] findRequired(int sourceOption, String[] names, Properties mapping) {
		ArrayList<String> found = new ArrayList<String>();
		for (String tag : buildTags(true, getValueTags(sourceOption))) {
			String name = mapping != null ? mapping.getProperty(tag, tag) : tag;
			int index = indexOf(names, name);
			if (index < 0) {
				if (tag.equals(CAMERA_NAME))
					continue;
				Message.printWarning("PixelGenericImport", "Required column '" + name + "' not found");
				return null;
			}
			found.add(names[index]);
		}
		return found.toArray(new String[0]);
	}

	/**
	 * Check the headers of a record list (for example a pixels-not-converted file).
	 *
	 * @param sourceOption 0 = pixel coordinates, 1 = pixel rectangles
	 * @param headers      headers
	 * @return the required headers (file name, camera name if present, values), or null
	 */
	public static String[] hasRequiredHeaders(int sourceOption, String[] headers) {
		return findRequired(sourceOption, headers, null);
	}

	/**
	 * Get the text value of a tag in a record.
	 */
	private static String getValue(String[] headers, String[] values, String tag) {
		int index = indexOf(headers, tag);
		if (index < 0 || values == null || index >= values.length)
			return null;
		String value = values[index];
		if (value == null || value.trim().length() == 0)
			return null;
		return value.trim();
	}

	/**
	 * Get the integer value of a tag in a record.
	 */
	private static int getIntValue(String[] headers, String[] values, String tag) {
		return (int) Math.round(Numbers.getDouble(getValue(headers, values, tag), -1));
	}

	/**
	 * @return the photo file name of a record, or null
	 */
	public static String getOrbitFileName(String[] headers, String[] values) {
		return getValue(headers, values, FILE_NAME);
	}

	/**
	 * @return the camera name of a record, or null
	 */
	public static String getOrbitCameraName(String[] headers, String[] values) {
		return getValue(headers, values, CAMERA_NAME);
	}

	/**
	 * @return the pixel x of a record, or -1
	 */
	public static int getX_Value(String[] headers, String[] values) {
		return getIntValue(headers, values, COORDINATE[0]);
	}

	/**
	 * @return the pixel y of a record, or -1
	 */
	public static int getY_Value(String[] headers, String[] values) {
		return getIntValue(headers, values, COORDINATE[1]);
	}

	/**
	 * @return the minimum pixel x of a record, or -1
	 */
	public static int getMinX_Value(String[] headers, String[] values) {
		return getIntValue(headers, values, RECTANGLE[0]);
	}

	/**
	 * @return the minimum pixel y of a record, or -1
	 */
	public static int getMinY_Value(String[] headers, String[] values) {
		return getIntValue(headers, values, RECTANGLE[1]);
	}

	/**
	 * @return the maximum pixel x of a record, or -1
	 */
	public static int getMaxX_Value(String[] headers, String[] values) {
		return getIntValue(headers, values, RECTANGLE[2]);
	}

	/**
	 * @return the maximum pixel y of a record, or -1
	 */
	public static int getMaxY_Value(String[] headers, String[] values) {
		return getIntValue(headers, values, RECTANGLE[3]);
	}

	/**
	 * Get a pixel column of an image from a file value: absolute values are pixels, other values
	 * are fractions of the image width.
	 *
	 * @param absolute  absolute pixel values?
	 * @param value     file value
	 * @param dimension image size, or null
	 * @return pixel column
	 */
	public static int getX(boolean absolute, double value, Dimension dimension) {
		if (absolute || dimension == null)
			return (int) Math.round(value);
		return (int) Math.round(value * dimension.getWidth());
	}

	/**
	 * Get a pixel row of an image from a file value: absolute values are pixels, other values
	 * are fractions of the image height.
	 *
	 * @param absolute  absolute pixel values?
	 * @param value     file value
	 * @param dimension image size, or null
	 * @return pixel row
	 */
	public static int getY(boolean absolute, double value, Dimension dimension) {
		if (absolute || dimension == null)
			return (int) Math.round(value);
		return (int) Math.round(value * dimension.getHeight());
	}

	/**
	 * Checks if two images have the same format (file extension, ignoring case).
	 *
	 * @param fileName1 first file name
	 * @param fileName2 second file name
	 * @return same format?
	 */
	public static boolean sameImageFormat(String fileName1, String fileName2) {
		if (fileName1 == null || fileName2 == null)
			return false;
		String e1 = Files.getExtension(fileName1);
		String e2 = Files.getExtension(fileName2);
		return e1 == null ? e2 == null : e1.equalsIgnoreCase(e2);
	}

	//------------------------------------------------------------------------//
	//  Import configuration                                                  //
	//------------------------------------------------------------------------//

	/**
	 * Get the path of the import configuration file of a data file (the data file path with
	 * ".import.ini" added), whether it exists or not.
	 *
	 * @param file data file
	 * @return import configuration file
	 */
	public static File getImportFile2(File file) {
		return new File(file.getPath() + ".import.ini");
	}

	/**
	 * Get the import configuration file of a data file.
	 *
	 * @param file data file
	 * @return import configuration file, or null if it does not exist
	 */
	public static File getImportFile(File file) {
		File importFile = getImportFile2(file);
		return importFile.isFile() ? importFile : null;
	}

	/**
	 * Read the import configuration of a data file.
	 *
	 * @return properties, or null when there is none
	 */
	private static Properties getImportProperties(File file) {
		File importFile = getImportFile(file);
		if (importFile == null)
			return null;
		return Resources.getProperties(importFile.getPath());
	}

	/**
	 * Read numbered properties ("Attribute1", "Attribute2", ...) until one is missing.
	 */
	private static ArrayList<String> getNumbered(File importFile, String prefix, int first) {
		ArrayList<String> values = new ArrayList<String>();
		Properties properties = importFile != null ? Resources.getProperties(importFile.getPath()) : null;
		if (properties == null)
			return values;
		for (int i = first; ; i++) {
			String value = properties.getProperty(prefix + i);
			if (value == null)
				break;
			values.add(value.trim());
		}
		return values;
	}

	/**
	 * Get the node paths of the extra attributes ("Attribute1", "Attribute2", ...).
	 *
	 * @param importFile import configuration file
	 * @return node paths (empty if none)
	 */
	public static ArrayList<String> getAttributes(File importFile) {
		return getNumbered(importFile, "Attribute", 1);
	}

	/**
	 * Get the node paths of the constants ("Constant0", "Constant1", ...).
	 *
	 * @param importFile import configuration file
	 * @return node paths (empty if none)
	 */
	public static ArrayList<String> getConstants(File importFile) {
		return getNumbered(importFile, "Constant", 0);
	}

	//------------------------------------------------------------------------//
	//  Tables                                                                //
	//------------------------------------------------------------------------//

	/**
	 * Checks if a local table file has a header line: as its import configuration says
	 * ("Headers"), else if its first line names the file name column.
	 *
	 * @param file table file
	 * @return has headers?
	 */
	public static boolean hasLocalFileHeaders(File file) {
		Properties properties = getImportProperties(file);
		if (properties != null && properties.getProperty("Headers") != null)
			return Numbers.getBoolean(properties.getProperty("Headers"), true);
		String name = properties != null ? properties.getProperty(FILE_NAME, FILE_NAME) : FILE_NAME;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line = reader.readLine();
			return line != null && line.toLowerCase().contains(name.toLowerCase());
		} catch (Exception e) {
			Message.printError("PixelGenericImport", e, "Error while read " + file.getPath());
			return false;
		}
	}

	/**
	 * Get the column names of a table.
	 *
	 * @param table table
	 * @return names, or null on error
	 */
	public static String[] getColumnNames(I_Table table) {
		try {
			ColumnDefinition[] columns = table.getColumnDefinitions();
			String[] names = new String[columns.length];
			for (int i = 0; i < columns.length; i++)
				names[i] = columns[i].getName();
			return names;
		} catch (Exception e) {
			Message.printError("PixelGenericImport", e, "Error while get column names.");
			return null;
		}
	}

	/**
	 * Find the required columns of a table with header line, mapped by the import configuration
	 * of its file (if any).
	 *
	 * @param sourceOption 0 = pixel coordinates, 1 = pixel rectangles
	 * @param columnNames  column names of the table
	 * @param file         table file
	 * @return column names of file name, camera name (if present) and values, or null
	 */
	public static String[] hasRequiredColumnNames(int sourceOption, String[] columnNames, File file) {
		return findRequired(sourceOption, columnNames, getImportProperties(file));
	}

	/**
	 * Find the required columns of a table without header line: their 0-based indexes given by
	 * the import configuration of its file.
	 *
	 * @param sourceOption 0 = pixel coordinates, 1 = pixel rectangles
	 * @param file         table file
	 * @return indexes of file name, camera name (if configured) and values, or null
	 */
	public static int[] hasRequiredColumnIndexes(int sourceOption, File file) {
		Properties properties = getImportProperties(file);
		if (properties == null)
			return null;
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		for (String tag : buildTags(true, getValueTags(sourceOption))) {
			int index = Numbers.getInteger(properties.getProperty(tag), -1);
			if (index < 0) {
				if (tag.equals(CAMERA_NAME))
					continue;
				Message.printWarning("PixelGenericImport", "No column index for '" + tag + "'");
				return null;
			}
			indexes.add(index);
		}
		int[] result = new int[indexes.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = indexes.get(i);
		return result;
	}

	/**
	 * Read all rows of a table, with the values of the given columns.
	 *
	 * @param table       table
	 * @param columnNames columns
	 * @return rows
	 */
	public static ArrayList<Object[]> getAllDataRecords(I_Table table, String[] columnNames) {
		ArrayList<Object[]> records = new ArrayList<Object[]>();
		try {
			I_QueryResult result = table.query(0, new ColumnFilter(columnNames), null, null);
			while (result.next())
				records.add(result.getObjects());
			result.close();
		} catch (Exception e) {
			Message.printError("PixelGenericImport", e, "Error while read data records.");
		}
		return records;
	}

	/**
	 * Get the tags of an annotation row (its "Tags" column).
	 *
	 * @param columnNames column names
	 * @param values      row values
	 * @return tags, or null
	 */
	public static String getOptionalTags(String[] columnNames, Object[] values) {
		int index = indexOf(columnNames, TAGS);
		if (index < 0 || values == null || index >= values.length || values[index] == null)
			return null;
		String tags = values[index].toString().trim();
		return tags.length() == 0 ? null : tags;
	}

	//------------------------------------------------------------------------//
	//  XML                                                                   //
	//------------------------------------------------------------------------//

	/**
	 * Get the node paths of the required values: file name, camera name (if configured) and
	 * the values of the source option.
	 *
	 * @param sourceOption 0 = pixel coordinates, 1 = pixel rectangles
	 * @param properties   import configuration
	 * @param strict       a missing path gives null; else the tag itself is used as path
	 * @return node paths, or null
	 */
	public static String[] getNodePaths(int sourceOption, Properties properties, boolean strict) {
		ArrayList<String> paths = new ArrayList<String>();
		for (String tag : buildTags(true, getValueTags(sourceOption))) {
			String path = properties.getProperty(tag);
			if (path == null || path.trim().length() == 0) {
				if (tag.equals(CAMERA_NAME))
					continue;
				if (strict) {
					Message.printWarning("PixelGenericImport", "No node path for '" + tag + "'");
					return null;
				}
				path = tag;
			}
			paths.add(path.trim());
		}
		return paths.toArray(new String[0]);
	}

	/**
	 * Get the keys at a path from a root key; the path may start with the root's own name.
	 */
	private static DataKey[] getKeysWithPath(DataKey root, String path) {
		String[] parts = path.split("/");
		if (parts.length > 0 && parts[0].equalsIgnoreCase(root.getName())) {
			if (parts.length == 1)
				return new DataKey[]{root};
			return root.getChildrenWithPath(path.substring(path.indexOf('/') + 1));
		}
		return root.getChildrenWithPath(path);
	}

	/**
	 * Get the main elements of an XML document (configuration "MainElement").
	 *
	 * @param properties import configuration
	 * @param root       document root
	 * @return main elements, or null when none are configured or found
	 */
	public static DataKey[] getMainElements(Properties properties, DataKey root) {
		String path = properties.getProperty("MainElement");
		if (path == null || path.trim().length() == 0)
			return null;
		DataKey[] keys = getKeysWithPath(root, path.trim());
		return keys.length == 0 ? null : keys;
	}

	/**
	 * Get the annotation elements of a main element (configuration "Element").
	 *
	 * @param properties  import configuration
	 * @param mainElement main element
	 * @return elements, or null when none are configured or found
	 */
	public static DataKey[] getElements(Properties properties, DataKey mainElement) {
		String path = properties.getProperty("Element");
		if (path == null || path.trim().length() == 0)
			return null;
		DataKey[] keys = mainElement.getChildrenWithPath(path.trim());
		return keys.length == 0 ? null : keys;
	}

	/**
	 * Get the text at a node path of an element.
	 *
	 * @param key          element
	 * @param path         node path
	 * @param defaultValue value when the node is missing or empty
	 * @return text
	 */
	public static String getStringValue(DataKey key, String path, String defaultValue) {
		if (key == null || path == null)
			return defaultValue;
		DataKey node = key.getChildWithPath(path);
		if (node == null || node.getValue() == null || node.getValue().trim().length() == 0)
			return defaultValue;
		return node.getValue().trim();
	}

	/**
	 * Get the text at a node path of an element, or else at that path from the document root.
	 *
	 * @param key          element
	 * @param path         node path
	 * @param root         document root
	 * @param defaultValue value when the node is missing or empty in both
	 * @return text
	 */
	public static String getStringValue2(DataKey key, String path, DataKey root, String defaultValue) {
		String value = getStringValue(key, path, null);
		if (value != null)
			return value;
		if (root == null || path == null)
			return defaultValue;
		for (DataKey node : getKeysWithPath(root, path)) {
			if (node.getValue() != null && node.getValue().trim().length() > 0)
				return node.getValue().trim();
		}
		return defaultValue;
	}

	/**
	 * Get the number at a node path of an element.
	 *
	 * @param key          element
	 * @param path         node path
	 * @param defaultValue value when the node is missing or not a number
	 * @return number
	 */
	public static double getDoubleValue(DataKey key, String path, double defaultValue) {
		return Numbers.getDouble(getStringValue(key, path, null), defaultValue);
	}
}
