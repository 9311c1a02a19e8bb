package com.torvibex.app.gps_photography.memo;

import java.util.HashMap;
import java.util.Map;

/**
 * Centralization storage for Memo's.
 * Maximum of five memo's.
 */
public class TextMemo {
	/**
	 * Module name.
	 */
	public static final String MODULE = "TextMemo";
	
	/** Memo' names. */
	private Map<Integer,String> names;
	/** Memo' values. */
	private Map<Integer,String[]> values;
	
	/**
	 * Create new memo storage factory.
	 */
	public TextMemo() {
		// Both maps use keys 1-5. setMemo keeps the same keys in both.
		this.names = new HashMap<Integer, String>();
		this.values = new HashMap<Integer, String[]>();
	}
	
	/**
	 * Get names for the memo fields.
	 * @return Return names.
	 */
	public String[] getNames() {
		// Order follows the HashMap, not the memo index. Use getMemoName for a given index.
		return this.names.values().toArray(new String[]{});
	}

	/**
	 * Get index number based on memo name.
	 * @param name Name of the memo.
	 * @return Return index number, -1 if not found.
	 */
	public int getNameIndex(String name) {
		for( int key : this.names.keySet() ) {
			String memoName = this.names.get(key);
			// Returns the first match in map iteration order.
			if( memoName.equals(name) == true ) {
				return key;
			}
		}
		return -1;
	}

	/**
	 * Return name of memo by index position.
	 * @param index Index position of the memo.
	 * @return Return name of memo by index position.
	 */
	public String getMemoName(int index) {
		// Valid indices are 1-5. Zero, negative or 6 and up return null.
		if( index <= 0 || index > 5 ) {
			return null;
		}
		return this.names.get(index);
	}

	/**
	 * Get values for the memo field at the given index.
	 * @param index Index position of the memo.
	 * @return Return values, or 'null' if not available.
	 */
	public String[] getMemoValues(int index) {
		if( index <= 0 || index > 5 ) {
			return null;
		}
		if( this.values.get(index) == null ) {
			return null;
		}
		return this.values.get(index);
	}
	
	/**
	 * Set memo.
	 * @param index Index number for the memo (1-5).
	 * @param name Name of memo.
	 * @param memoValues Values of memo (choices).
	 */
	public void setMemo(int index, String name, String[] memoValues) {
		if( index <= 0 || index > 5 ) {
			throw new RuntimeException("A memo file can only define 5 memo's.");
		}
		// A blank name or null values clears the slot instead of storing it, so names and values
		// always share the same keys.
		if( name == null || name.trim().equals("") == true || memoValues == null ) {
			this.names.remove(index);
			this.values.remove(index);
		}
		else {
			this.names.put(index,name);
			this.values.put(index, memoValues);
		}
	}
	
	/**
	 * Get memo stored in this factory.
	 * @return Returns maximum of five.
	 */
	public int size() {
		return this.names.size();
	}
	
	/**
	 * Get memo value based on column name.
	 * @param name Name of column from which to return the value.
	 * @param memoValues Selected memo values.
	 * @return Return value.
	 */
	public String getValue(String name, String[] memoValues) {
		if( memoValues == null ) {
			return "";
		}
		for( int key : this.names.keySet() ) {
			String columnName = this.names.get(key);
			// Memo indices start at 1 and memoValues at 0: memo 2 reads memoValues[1]. Null input
			// gives "", but an unmatched name gives null.
			if( columnName.equals(name) == true && (key-1) < memoValues.length ) {
				return memoValues[(key-1)];
			}
		}
		return null;
	}

	/**
	 * Get tags from comment field.
	 * @param value Text value, starts with GCM_TAG.
	 * @return Returns string array with tags.
	 */
	public static String[] getValues(String value) {
		if( value == null ) {
			return null;
		}
		// Check we start with tag if not we return null.
		if( value.trim().startsWith("GCM_TAG") == false ) {
			return null;
		}
		// Drop any leading whitespace so the offsets below start at 'GCM_TAG'.
		value = value.substring(value.indexOf("GCM_TAG"));
		// Only whitespace after 'GCM_TAG' and no tags : return null.
		if( value.length() < 8 || value.substring(8).trim().equals("") == true ) {
			return null;
		}
		// Split on the null character.
		return value.substring(8).split("\0");
	}
}
