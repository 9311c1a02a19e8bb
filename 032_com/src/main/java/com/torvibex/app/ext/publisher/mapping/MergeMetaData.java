package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Merges the metadata from the dataset to the metadata of the main dataset.
 */
public final class MergeMetaData {
	
	private MergeMetaData() {

	}
	
	
	/**
	 * Sum a list of string values as long.
	 * @param list The list with values that will be summed
	 * @return The string value
	 */
	private static String sumLongs(ArrayList<String> list) {
		// Parses each value as a long with 0 as the fallback, so an unparsable entry adds nothing.
		// Example: "3", "x", "4" gives "7"; an empty list gives "0".
		long totalValue = 0;
		for ( String value : list ) {
			totalValue += Numbers.getLong(value.toString(), 0);
		}
		return "" + totalValue;
	}

	
	/**
	 * Sum a list of string values as double.
	 * @param list The list with values that will be summed
	 * @return The string value
	 */
	private static String sumDoubles(ArrayList<String> list) {
		// Parses each value as a double with 0.0 as the fallback. The result uses Java's double
		// text, so "2" plus "3" gives "5.0", not "5".
		double totalValue = 0.0;
		for ( String value : list ) {
			totalValue += Numbers.getDouble(value, 0.0);
		}
		return "" + totalValue;
	}
	
	
	/**
	 * create a boolean where and of all entries in a list of string values
	 * @param list list of string values (true or false)
	 * @return The string of all values of the list
	 */
	private static String allTrue(ArrayList<String> list) {
		// Compares case-insensitively with "true". Any other text, such as "yes" or "1", makes the
		// result "false". An empty list gives "true".
		boolean b = true;
		for ( String value : list ) {
			if ( !value.equalsIgnoreCase("true")) {
				b = false;
			}
		}
		return "" + b;
	}

	
	/**
	 * Find the largest value as a double
	 * @param list The list from which the largest value will be selected
	 * @return The string value
	 */
	private static String maxDoubles(ArrayList<String> list) {
		// list.get(0) throws on an empty list. getMergedProperty only calls this with two or more
		// values. A value that falls back to 0.0 is compared like any other.
		double value = Numbers.getDouble(list.get(0), 0.0);
		for ( String ss : list ) {
			value = Math.max(value, Numbers.getDouble(ss, 0.0));
		}
		return "" + value;
	}

	
	/**
	 * Find the smallest value as a double
	 * @param list The list from which the smallest value will be selected
	 * @return The string value
	 */
	private static String minDoubles(ArrayList<String> list) {
		// Same preconditions as maxDoubles. Example: "-3.5", "2" gives "-3.5".
		double value = Numbers.getDouble(list.get(0), 0.0);
		for ( String ss : list ) {
			value = Math.min(value, Numbers.getDouble(ss, 0.0));
		}
		return "" + value;
	}

	
	/**
	 * Merges a metadata property from a list of datasets into a single property.
	 * @param list The list with datasets to merge the property from
	 * @param name The name of the metadata property
	 * @return The string value of the metadata property
	 */
	private static String getMergedProperty(ArrayList<Resource> list, String name) {

		// Datasets without the property are skipped, not counted as zero, so the sums and extremes
		// cover only the datasets that have it.
		ArrayList<String> valueList = new ArrayList<String>();
		for ( Resource resource : list) {
			String value = resource.resource_metadata.getProperty(name);
			if ( value !=null ) {
				valueList.add(value);
			}
		}
		
		// Null tells mergeMetaData to leave the property out entirely.
		if ( valueList.size() == 0 ) {
			return null;
		}
		
		// A single value is passed through as written, so its text keeps its own form (e.g. "5",
		// not "5.0").
		if ( valueList.size() == 1 ) {
			return valueList.get(0);
		}

		// Counts and lengths are added. Flags end up true only if every dataset says true. Bounds
		// take the outer extreme, so the merged box encloses every dataset's box.
		if ( name.equals("panorama1_image_count") ) {
			return sumLongs(valueList);
		}
		if ( name.equals("panorama2_image_count") ) {
			return sumLongs(valueList);
		}
		if ( name.equals("panorama2_image_count") ) {
			return sumLongs(valueList);
		}
		if ( name.equals("panorama3_image_count") ) {
			return sumLongs(valueList);
		}
		if ( name.equals("panorama_position_count") ) {
			return sumLongs(valueList);
		}
		if ( name.equals("panorama_timestamp") ) {
			return allTrue(valueList);
		}
		if ( name.equals("planar1_image_count")) {
			return sumLongs(valueList);
		}
		if ( name.equals("planar2_image_count")) {
			return sumLongs(valueList);
		}
		if ( name.equals("planar3_image_count")) {
			return sumLongs(valueList);
		}
		if ( name.equals("planar4_image_count")) {
			return sumLongs(valueList);
		}
		if ( name.equals("planar_position_count")) {
			return sumLongs(valueList);
		}
		if ( name.equals("planar_timestamp")) {
			return allTrue(valueList);
		}
		if ( name.equals("pointcloud_intensity")) {
			return allTrue(valueList);
		}
		if ( name.equals("pointcloud_point_count")) {
			return sumLongs(valueList);
		}
		if ( name.equals("pointcloud_rgb")) {
			return allTrue(valueList);
		}
		if ( name.equals("pointcloud_timestamp")) {
			return allTrue(valueList);
		}
		if ( name.equals("trajectory_length")) {
			return sumDoubles(valueList);
		}
		if ( name.equals("trajectory_timestamp")) {
			return allTrue(valueList);
		}
		if ( name.equals("wgsbounds_maxx")) {
			return maxDoubles(valueList);
		}
		if ( name.equals("wgsbounds_maxy")) {
			return maxDoubles(valueList);
		}
		if ( name.equals("wgsbounds_maxz")) {
			return maxDoubles(valueList);
		}
		if ( name.equals("wgsbounds_minx")) {
			return minDoubles(valueList);
		}
		if ( name.equals("wgsbounds_miny")) {
			return minDoubles(valueList);
		}
		if ( name.equals("wgsbounds_minz")) {
			return minDoubles(valueList);
		}
		// Any other name, such as crs* or version*, takes the first value in dataSets order.
		return valueList.get(0);
		
		
	}

	
	/**
	 * Merge the metadata of a list of datasets into a new property.
	 * @param mainDataSet The dataset that receives the merged metadata
	 * @param dataSets A list with datasets from which the metadata will be put in to a properties file
	 * @param update Updates the actual data set (true) or just creates the property file (false)
	 * @param overwrite Overwrites an existing property in the main dataset (true) or not (false)
	 * @return Returns the properties file with merged metadata
	 */
	public static Properties mergeMetaData(Resource mainDataSet, 
			ArrayList<Resource> dataSets, boolean update, boolean overwrite) {
		
		// With no datasets, the main dataset is left untouched and no bound sources are linked.
		if ( dataSets.size() == 0 ) {
			return new Properties();
		}
		
		
		// The TreeSet removes names that several datasets share and visits them in sorted order.
		TreeSet<String> propertyNames = new TreeSet<String>();
		for ( Resource resource : dataSets ) {
			Iterator<String> iterator = resource.resource_metadata.stringPropertyNames().iterator();
			while (iterator.hasNext() ) {
				String name = iterator.next();
				// Only names with these prefixes are merged; all other metadata is ignored. Some
				// prefixes have no underscore, so "planar" also matches any longer name starting
				// with it.
				if ( Strings.startsWith(name, "wgsbounds_") ) {
					propertyNames.add(name);
					continue;
				}
				if ( Strings.startsWith(name, "planar") ) {
					propertyNames.add(name);
					continue;
				}
				if ( Strings.startsWith(name, "panorama") ) {
					propertyNames.add(name);
					continue;
				}
				if ( Strings.startsWith(name, "trajectory_") ) {
					propertyNames.add(name);
					continue;
				}
				if ( Strings.startsWith(name, "pointcloud_") ) {
					propertyNames.add(name);
					continue;
				}
				if ( Strings.startsWith(name, "crs") ) {
					propertyNames.add(name);
					continue;
				}
				if ( Strings.startsWith(name, "version") ) {
					propertyNames.add(name);
					continue;
				}
			}			
		}
		
		
		// The returned Properties always gets every merged value. The main dataset is changed only
		// when update is set. An existing value is replaced only when overwrite is also set.
		Properties properties = new Properties();	
		for ( String name : propertyNames) {
			String value = getMergedProperty(dataSets, name);
			if ( value != null ) {
				properties.setProperty(name, value);
				if ( update ) {
					String oldValue = mainDataSet.resource_metadata.getProperty(name);
					if ( oldValue == null || overwrite ) {
						mainDataSet.resource_metadata.setProperty(name,  value);
					}
				}
			}
		}

		
		// Records which dataset supplied each merged bound, under "<name>_resource_id". This runs
		// whatever the update flag is.
		linkMatchingResource(dataSets, "wgsbounds_minx", properties.getProperty("wgsbounds_minx"), mainDataSet, overwrite);
		linkMatchingResource(dataSets, "wgsbounds_miny", properties.getProperty("wgsbounds_miny"), mainDataSet, overwrite);
		linkMatchingResource(dataSets, "wgsbounds_minz", properties.getProperty("wgsbounds_minz"), mainDataSet, overwrite);
		
		linkMatchingResource(dataSets, "wgsbounds_maxx", properties.getProperty("wgsbounds_maxx"), mainDataSet, overwrite);
		linkMatchingResource(dataSets, "wgsbounds_maxy", properties.getProperty("wgsbounds_maxy"), mainDataSet, overwrite);
		linkMatchingResource(dataSets, "wgsbounds_maxz", properties.getProperty("wgsbounds_maxz"), mainDataSet, overwrite);
		
		return properties;
	}

	
	/**
	 * Search for datasets that match a specific property value in their metadata
	 * and set the data set ID to the matching dataset
	 * @param dataSets The list of datasets to search in
	 * @param propertyName The name of the metadata property (without the _resource_id extension)
	 * @param propertyValue The value of the metadata property
	 * @param mainDataSet The dataset that receives the ID of the matching dataset
	 * @param overwrite Replace the metadata value if it already exists (true) or not (false)
	 * @return <code>Resource</code> the selected dataset
	 */
	private static Resource linkMatchingResource(ArrayList<Resource> dataSets, String propertyName,
			String propertyValue, Resource mainDataSet, boolean overwrite) {
		
		// The match is by text or by numeric value against the merged value. When several datasets
		// hold the same extreme, the last one in the list wins.
		Resource selectedDataSet = null;
		for ( Resource resource : dataSets ) {
			if ( resource.resource_metadata.getProperty(propertyName) !=null ) {
				String ss = resource.resource_metadata.getProperty(propertyName);
				if ( Strings.equals(ss, propertyValue)
						|| Numbers.getDouble(ss, 0.0) == Numbers.getDouble(propertyValue, 0.0)) {
					selectedDataSet = resource;
				}
			}
		}
		if ( selectedDataSet != null ) {
			Message.print("MergeMetaData", propertyName + " (" + propertyValue + "): " + selectedDataSet.name + ": " + selectedDataSet.file);
			String ss = mainDataSet.resource_metadata.getProperty(propertyName);
			// Whether to write is decided by the bound property itself, not by any existing
			// "_resource_id" entry.
			if ( ss == null || overwrite || Strings.equals(ss, propertyValue) ) {
				mainDataSet.resource_metadata.setProperty(propertyName + "_resource_id",  selectedDataSet.id.toString());
			}
		}
		return selectedDataSet;
	}
	

}
